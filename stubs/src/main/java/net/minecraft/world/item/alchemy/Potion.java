// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A potion kind, known by its registry id. */
public class Potion {
    static final Registry<Potion> REGISTRY = BuiltInRegistries.registry(ResourceKey.m_135788_(new ResourceLocation("potion")));
}
