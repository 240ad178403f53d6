// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

// A square border around the origin; the default one spans the whole world.
public class WorldBorder {
    private final double half;

    public WorldBorder() { this(29999984); }
    WorldBorder(double half) { this.half = half; }

    public boolean m_61935_(AABB box) { return box.f_82291_ > -half && box.f_82288_ < half && box.f_82293_ > -half && box.f_82290_ < half; }
}
