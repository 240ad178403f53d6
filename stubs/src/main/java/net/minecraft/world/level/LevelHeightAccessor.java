// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int m_141928_();
    int m_141937_();

    default int m_151558_() { return m_141937_() + m_141928_(); }
    default int getMaxBuildHeight() { return m_151558_(); }
    default int getMinSection() { return m_141937_() >> 4; }
    default int getMaxSection() { return ((m_151558_() - 1) >> 4) + 1; }
    default boolean m_151562_(int y) { return y < m_141937_() || y >= m_151558_(); }
}
