// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/**
 * Only three fixed states exist here, with no flowing levels, whereas Minecraft has a state for
 * each fluid and level.
 */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY, false);
    public static final FluidState WATER = new FluidState(Fluid.WATER, true);
    public static final FluidState LAVA = new FluidState(Fluid.LAVA, true);

    private final Fluid type;
    private final boolean source;

    private FluidState(Fluid type, boolean source) { this.type = type; this.source = source; }

    public boolean m_76178_() { return type == Fluid.EMPTY; }
    public boolean m_76170_() { return source; }
    public boolean m_205070_(TagKey<Fluid> tag) { return Fluid.REGISTRY.tagged(tag, type); }

    @Override public String toString() { return type + (source ? "[source]" : ""); }
}
