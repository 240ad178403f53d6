// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    // First creatures of a new chunk: while a 10% roll passes, a weighted pick of the biome's creatures spawns a group on the surface.
    public static void m_220450_(ServerLevelAccessor level, Holder<Biome> biome, ChunkPos chunk, RandomSource random) {
        List<MobSpawnSettings.SpawnerData> spawners = biome.m_203334_().m_47518_().m_151798_(MobCategory.CREATURE).m_146338_();
        int total = spawners.stream().mapToInt(s -> s.weight).sum();
        if (total <= 0) return;
        while (random.m_188501_() < 0.1F) {
            int pick = random.m_188503_(total);
            MobSpawnSettings.SpawnerData data = spawners.get(0);
            for (MobSpawnSettings.SpawnerData s : spawners) { if ((pick -= s.weight) < 0) { data = s; break; } }
            int count = data.f_48405_ + random.m_188503_(1 + data.f_48406_ - data.f_48405_);
            for (int i = 0; i < count; i++) {
                int x = chunk.m_45604_() + random.m_188503_(16), z = chunk.m_45605_() + random.m_188503_(16);
                int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                Entity entity = data.f_48404_.m_20615_(level.m_6018_());
                if (entity == null || !level.m_8055_(new BlockPos(x, y, z)).m_60795_()) continue;
                entity.m_7678_(x + 0.5, y, z + 0.5, random.m_188501_() * 360.0F, 0.0F);
                level.m_7967_(entity);
            }
        }
    }
}
