// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;

// The steps a chunk goes through while generating, in order.
public class ChunkStatus {
    private static final List<String> ORDER = List.of("empty", "structure_starts", "structure_references", "biomes", "noise", "surface", "carvers", "features", "initialize_light", "light", "spawn", "full");
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");
    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    public boolean m_62427_(ChunkStatus other) { return ORDER.indexOf(name) >= ORDER.indexOf(other.name); }

    @Override public String toString() { return name; }
}
