// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public interface LevelData {
    long m_6793_();
    long m_6792_();
    boolean m_6533_();
    boolean m_6534_();
    boolean m_5466_();
    Difficulty m_5472_();
    GameRules m_5470_();
}
