// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.storage;

// A path inside a world's save folder.
public final class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");
    public static final LevelResource f_78176_ = new LevelResource("playerdata");
    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; }
}
