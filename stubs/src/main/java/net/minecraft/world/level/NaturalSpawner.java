// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.ForgeEventFactory;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    // First creatures of a new chunk: while a 10% roll passes, a weighted pick of the biome's creatures spawns a group on the surface;
    // each must pass its type's spawn rule, and a mob is finalized (Forge's FinalizeSpawn, which may cancel it) before it is added.
    public static void m_220450_(ServerLevelAccessor level, Holder<Biome> biome, ChunkPos chunk, RandomSource random) {
        List<MobSpawnSettings.SpawnerData> spawners = biome.m_203334_().m_47518_().m_151798_(MobCategory.CREATURE).m_146338_();
        int total = spawners.stream().mapToInt(s -> s.weight).sum();
        if (total <= 0) return;
        while (random.m_188501_() < 0.1F) {
            int pick = random.m_188503_(total);
            MobSpawnSettings.SpawnerData data = spawners.get(0);
            for (MobSpawnSettings.SpawnerData s : spawners) { if ((pick -= s.weight) < 0) { data = s; break; } }
            int count = data.f_48405_ + random.m_188503_(1 + data.f_48406_ - data.f_48405_);
            SpawnGroupData group = null;
            for (int i = 0; i < count; i++) {
                int x = chunk.m_45604_() + random.m_188503_(16), z = chunk.m_45605_() + random.m_188503_(16);
                BlockPos pos = new BlockPos(x, level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z), z);
                if (!level.m_8055_(pos).m_60795_() || !SpawnPlacements.m_217074_(data.f_48404_, level, MobSpawnType.CHUNK_GENERATION, pos, random)) continue;
                Entity entity = data.f_48404_.m_20615_(level.m_6018_());
                if (entity == null) continue;
                entity.m_7678_(x + 0.5, pos.m_123342_(), z + 0.5, random.m_188501_() * 360.0F, 0.0F);
                if (entity instanceof Mob mob)
                    group = ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(pos), MobSpawnType.CHUNK_GENERATION, group, null);
                level.m_7967_(entity);
            }
        }
    }
}
