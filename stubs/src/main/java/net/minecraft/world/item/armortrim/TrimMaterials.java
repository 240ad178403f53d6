// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TrimMaterials {
    private TrimMaterials() { }

    static final ResourceKey<Registry<TrimMaterial>> REGISTRY_KEY = ResourceKey.m_135788_(new ResourceLocation("trim_material"));
    /**
     * Only emerald exists in this stub; Minecraft declares a key for every vanilla trim material.
     */
    public static final ResourceKey<TrimMaterial> f_266071_ = reg("emerald");

    private static ResourceKey<TrimMaterial> reg(String name) {
        ResourceKey<TrimMaterial> key = ResourceKey.m_135785_(REGISTRY_KEY, new ResourceLocation(name));
        BuiltInRegistries.<TrimMaterial>registry(REGISTRY_KEY).register(key, new TrimMaterial());
        return key;
    }
}
