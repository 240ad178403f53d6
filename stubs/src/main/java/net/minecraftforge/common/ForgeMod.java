// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

/** Forge's own attributes, registered under the forge namespace when this class loads. */
public class ForgeMod {
    private static final ResourceKey<Registry<Attribute>> ATTRIBUTES = ResourceKey.m_135788_(new ResourceLocation("attribute"));
    public static final RegistryObject<Attribute> BLOCK_REACH = attribute("block_reach", new Attribute("forge.block_reach", 4.5, 0.0, 1024.0));
    public static final RegistryObject<Attribute> ENTITY_REACH = attribute("entity_reach", new Attribute("forge.entity_reach", 3.0, 0.0, 1024.0));

    private static RegistryObject<Attribute> attribute(String name, Attribute attribute) {
        ResourceLocation id = new ResourceLocation("forge", name);
        Registry.m_122965_(BuiltInRegistries.registry(ATTRIBUTES), id, attribute);
        return RegistryObject.create(id, ATTRIBUTES, "forge");
    }
}
