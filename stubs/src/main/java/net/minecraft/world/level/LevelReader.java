// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends CollisionGetter {
    ChunkAccess m_6325_(int chunkX, int chunkZ);
    boolean m_7232_(int chunkX, int chunkZ);
    int m_6924_(Heightmap.Types type, int x, int z);
    Holder<Biome> m_204166_(BlockPos pos);
    DimensionType m_6042_();
    RegistryAccess m_9598_();
    int m_7445_();

    default ChunkAccess m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    default boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    default boolean m_46832_(BlockPos from, BlockPos to) {
        for (int x = Math.min(from.m_123341_(), to.m_123341_()) >> 4; x <= Math.max(from.m_123341_(), to.m_123341_()) >> 4; x++)
            for (int z = Math.min(from.m_123343_(), to.m_123343_()) >> 4; z <= Math.max(from.m_123343_(), to.m_123343_()) >> 4; z++)
                if (!m_7232_(x, z)) return false;
        return true;
    }
    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    default int m_5736_() { return 63; }
    default Holder<Biome> getBiome(BlockPos pos) { return m_204166_(pos); }
    default RegistryAccess registryAccess() { return m_9598_(); }

    // Sky visible: at or above the highest motion-blocking block of the column.
    default boolean m_45527_(BlockPos pos) { return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()); }

    // Light at pos: sky light (less the darkening) where the sky is open, else the light the block itself gives.
    default int m_45524_(BlockPos pos, int darkening) {
        int sky = m_6042_().f_63858_() && m_45527_(pos) ? 15 - m_7445_() - darkening : 0;
        return Math.max(0, Math.max(sky, m_8055_(pos).getLightEmission(this, pos)));
    }
    default int getRawBrightness(BlockPos pos, int darkening) { return m_45524_(pos, darkening); }
}
