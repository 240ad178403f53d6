// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings f_48326_ = new MobSpawnSettings(Map.of());
    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedRandomList<SpawnerData>> spawners) { this.spawners = spawners; }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) { return m_151798_(category); }
    public WeightedRandomList<SpawnerData> m_151798_(MobCategory category) { return spawners.getOrDefault(category, WeightedRandomList.m_146332_(List.of())); }

    public static class SpawnerData {
        public final EntityType<?> f_48404_;
        public final EntityType<?> type;
        public final int weight;
        public final int f_48405_;
        public final int f_48406_;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            // Keeps the given type as is; vanilla's SpawnerData swaps any MISC-category entity
            // type for the pig.
            this.f_48404_ = this.type = type; this.weight = weight; f_48405_ = minCount; f_48406_ = maxCount;
        }
    }
}
