// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.material;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

// A fluid kind; the vanilla ones register under minecraft:<name>, with the water and lava tags bound.
public class Fluid {
    static final Registry<Fluid> REGISTRY = BuiltInRegistries.registry(Registries.FLUID);
    static final Fluid EMPTY = register("empty");
    static final Fluid WATER = register("water");
    static final Fluid FLOWING_WATER = register("flowing_water");
    static final Fluid LAVA = register("lava");
    static final Fluid FLOWING_LAVA = register("flowing_lava");

    static {
        REGISTRY.m_205997_(Map.of(
                FluidTags.f_13131_, List.of(REGISTRY.m_263177_(WATER), REGISTRY.m_263177_(FLOWING_WATER)),
                FluidTags.f_13132_, List.<Holder<Fluid>>of(REGISTRY.m_263177_(LAVA), REGISTRY.m_263177_(FLOWING_LAVA))));
    }

    private static Fluid register(String name) { return Registry.m_122965_(REGISTRY, new ResourceLocation("minecraft", name), new Fluid()); }

    @Override public String toString() { return "Fluid{" + REGISTRY.m_7981_(this) + "}"; }
}
