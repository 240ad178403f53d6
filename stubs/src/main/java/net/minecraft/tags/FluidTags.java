// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = tag("water");
    public static final TagKey<Fluid> f_13132_ = tag("lava");

    private FluidTags() {
    }

    private static TagKey<Fluid> tag(String name) { return TagKey.m_203882_(Registries.FLUID, new ResourceLocation("minecraft", name)); }
}
