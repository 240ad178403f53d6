// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core;

/** Quarter positions: biomes are stored per 4x4x4 block cell. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int m_175400_(int block) { return block >> 2; }

    public static int m_175402_(int quart) { return quart << 2; }
}
