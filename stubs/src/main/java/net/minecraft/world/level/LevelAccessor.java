// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.LevelData;

public interface LevelAccessor extends CommonLevelAccessor {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    boolean m_7471_(BlockPos pos, boolean moving);
    boolean m_46953_(BlockPos pos, boolean drop, Entity breaker);
    boolean m_7967_(Entity entity);
    void m_186460_(BlockPos pos, Block block, int delay);
    RandomSource m_213780_();
    MinecraftServer m_7654_();
    LevelData m_6106_();
    ChunkSource m_7726_();
    DifficultyInstance m_6436_(BlockPos pos);

    default boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return m_7731_(pos, state, flags); }
    default boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); }
    default Difficulty m_46791_() { return m_6106_().m_5472_(); }
    default long m_46468_() { return m_6106_().m_6792_(); }
    default MinecraftServer getServer() { return m_7654_(); }
    default LevelData getLevelData() { return m_6106_(); }
    default long getDayTime() { return m_46468_(); }
}
