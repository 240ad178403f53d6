// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;

/** The spawn rule (placement, heightmap, predicate) of each entity type. */
public final class SpawnPlacements {
    public enum Type { ON_GROUND, IN_WATER, NO_RESTRICTIONS, IN_LAVA }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> { boolean m_217080_(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random); }

    private record Data(Heightmap.Types heightmap, Type placement, SpawnPredicate<?> predicate) { }
    private static final Map<EntityType<?>, Data> DATA = new ConcurrentHashMap<>();

    private SpawnPlacements() { }

    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean m_217074_(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        Data d = DATA.get(type);
        boolean rule = d == null || ((SpawnPredicate<T>) d.predicate).m_217080_(type, level, reason, pos, random);
        return net.minecraftforge.event.ForgeEventFactory.checkSpawnPlacements(type, level, reason, pos, random, rule);
    }
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) { return m_217074_(type, level, reason, pos, random); }

    @SuppressWarnings("unchecked")
    public static <T extends Entity> void merge(EntityType<T> type, Type placement, Heightmap.Types heightmap, SpawnPredicate<T> predicate, SpawnPlacementRegisterEvent.Operation op) {
        // A type with no rule of its own has the default one: anywhere, always allowed.
        Data old = DATA.getOrDefault(type, new Data(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Type.NO_RESTRICTIONS, (t, l, r, p, rnd) -> true));
        if (op == SpawnPlacementRegisterEvent.Operation.REPLACE) {
            if (placement == null || heightmap == null) throw new IllegalArgumentException("Placement and heightmap are needed for a new rule of " + type);
            DATA.put(type, new Data(heightmap, placement, predicate));
            return;
        }
        SpawnPredicate<T> prev = (SpawnPredicate<T>) old.predicate;
        SpawnPredicate<T> merged = op == SpawnPlacementRegisterEvent.Operation.OR
                ? (t, l, r, p, rnd) -> prev.m_217080_(t, l, r, p, rnd) || predicate.m_217080_(t, l, r, p, rnd)
                : (t, l, r, p, rnd) -> prev.m_217080_(t, l, r, p, rnd) && predicate.m_217080_(t, l, r, p, rnd);
        DATA.put(type, new Data(heightmap != null ? heightmap : old.heightmap, placement != null ? placement : old.placement, merged));
    }
}
