// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.dimension;

// f_63858_: natural (sky light, day cycle, beds work).
public record DimensionType(boolean f_63858_, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, -64, 384);
}
