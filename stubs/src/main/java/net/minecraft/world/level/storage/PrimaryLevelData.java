// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

// The level data a server keeps: clock, weather, difficulty and game rules.
public class PrimaryLevelData implements ServerLevelData {
    private final GameRules gameRules;
    private long gameTime, dayTime;
    private boolean raining, thundering, hardcore;
    private int clearTime, rainTime, thunderTime;
    /**
     * Difficulty starts at NORMAL and every other field at zero or false here, whereas Minecraft
     * fills them from the world's settings and saved data.
     */
    private Difficulty difficulty = Difficulty.NORMAL;

    public PrimaryLevelData(GameRules gameRules) { this.gameRules = gameRules; }

    @Override public long m_6793_() { return gameTime; }
    @Override public long m_6792_() { return dayTime; }
    @Override public boolean m_6533_() { return raining; }
    @Override public boolean m_6534_() { return thundering; }
    @Override public boolean m_5466_() { return hardcore; }
    @Override public Difficulty m_5472_() { return difficulty; }
    @Override public GameRules m_5470_() { return gameRules; }
    @Override public void m_5557_(boolean raining) { this.raining = raining; }
    @Override public void m_6253_(long gameTime) { this.gameTime = gameTime; }
    @Override public void m_6247_(long dayTime) { this.dayTime = dayTime; }
    @Override public int m_6537_() { return clearTime; }
    @Override public int m_6531_() { return rainTime; }
    @Override public int m_6558_() { return thunderTime; }
    @Override public void m_6393_(int ticks) { clearTime = ticks; }
    @Override public void m_6399_(int ticks) { rainTime = ticks; }
    @Override public void m_6398_(int ticks) { thunderTime = ticks; }
    @Override public void m_5565_(boolean thundering) { this.thundering = thundering; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public void setHardcore(boolean hardcore) { this.hardcore = hardcore; }
}
