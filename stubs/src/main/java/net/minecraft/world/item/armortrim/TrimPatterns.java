// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TrimPatterns {
    private TrimPatterns() { }

    static final ResourceKey<Registry<TrimPattern>> REGISTRY_KEY = ResourceKey.m_135788_(new ResourceLocation("trim_pattern"));
    /**
     * Only coast exists in this stub; Minecraft declares a key for every vanilla trim pattern.
     */
    public static final ResourceKey<TrimPattern> f_265901_ = reg("coast");

    private static ResourceKey<TrimPattern> reg(String name) {
        ResourceKey<TrimPattern> key = ResourceKey.m_135785_(REGISTRY_KEY, new ResourceLocation(name));
        BuiltInRegistries.<TrimPattern>registry(REGISTRY_KEY).register(key, new TrimPattern());
        return key;
    }
}
