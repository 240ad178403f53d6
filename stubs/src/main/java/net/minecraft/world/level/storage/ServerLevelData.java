// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends WritableLevelData {
    void m_6253_(long gameTime);
    void m_6247_(long dayTime);
    int m_6537_();
    int m_6531_();
    int m_6558_();
    void m_6393_(int ticks);
    void m_6399_(int ticks);
    void m_6398_(int ticks);
    void m_5565_(boolean thundering);

    default void setGameTime(long gameTime) { m_6253_(gameTime); }
}
