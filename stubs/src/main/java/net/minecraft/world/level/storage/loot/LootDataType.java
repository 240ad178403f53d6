// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.storage.loot;

// A kind of loot data, read from data/<namespace>/<directory>/<path>.json.
public class LootDataType<T> {
    public static final LootDataType<LootTable> f_278413_ = new LootDataType<>("loot_tables");
    private final String directory;

    private LootDataType(String directory) { this.directory = directory; }

    public String m_278763_() { return directory; }
}
