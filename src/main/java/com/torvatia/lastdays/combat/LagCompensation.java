/*
 * Keeps a short per-level history of bounding boxes for living entities, recorded at the end of
 * each server level tick. A shooter's ray can then be tested against where targets were about one
 * latency ago. onLevelTick appends snapshots, trims them by count and age, and drops the histories
 * of entities that no longer resolve or that fail m_6084_. findHistoricalEntityHit turns the
 * shooter's f_8943_ into a rewind tick count, takes each entity's snapshot nearest that time, and
 * returns the closest intersection with the inflated box.
 */
package com.torvatia.lastdays.combat;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class LagCompensation {
    /**
     * The outer map is keyed by dimension key and the inner map by m_19879_. Each deque holds
     * snapshots oldest-first, appended at the tail.
     */
    private static final Map<ResourceKey<Level>, Map<Integer, ArrayDeque<Snapshot>>> HISTORY = new HashMap<>();

    private LagCompensation() {
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_ || !(event.level instanceof ServerLevel level)) {
            return;
        }

        long gameTime = level.m_46467_();
        Map<Integer, ArrayDeque<Snapshot>> levelHistory = HISTORY.computeIfAbsent(level.m_46472_(), ignored -> new HashMap<>());
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
                continue;
            }

            ArrayDeque<Snapshot> snapshots = levelHistory.computeIfAbsent(entity.m_19879_(), ignored -> new ArrayDeque<>());
            snapshots.addLast(new Snapshot(gameTime, entity.m_20191_()));
            int historyTicks = CombatSettings.lagCompensation().historyTicks();
            // Trims by both count and age. With historyTicks 20 at gameTime 1000, a snapshot from
            // tick 979 is removed (age 21) and one from 980 is kept.
            while (snapshots.size() > historyTicks || !snapshots.isEmpty() && gameTime - snapshots.peekFirst().gameTime > historyTicks) {
                snapshots.removeFirst();
            }
        }

        // Runs after the recording loop, so ids that no longer resolve through m_6815_, or that
        // fail m_6084_, lose their whole history.
        levelHistory.entrySet().removeIf(entry -> {
            Entity current = level.m_6815_(entry.getKey());
            return current == null || !current.m_6084_();
        });
    }

    public static EntityHitResult findHistoricalEntityHit(ServerLevel level, ServerPlayer shooter, Vec3 start, Vec3 end, AABB searchBox) {
        int rewindTicks = rewindTicks(shooter);
        if (rewindTicks <= 0) {
            return null;
        }

        Map<Integer, ArrayDeque<Snapshot>> levelHistory = HISTORY.get(level.m_46472_());
        if (levelHistory == null || levelHistory.isEmpty()) {
            return null;
        }

        long targetTime = level.m_46467_() - rewindTicks;
        Entity bestEntity = null;
        Vec3 bestLocation = null;
        double bestDistance = Double.MAX_VALUE;
        for (var entry : levelHistory.entrySet()) {
            Entity entity = level.m_6815_(entry.getKey());
            if (entity == null || entity == shooter || entity.m_5833_() || !entity.m_6084_() || !entity.m_6087_()) {
                continue;
            }

            Snapshot snapshot = snapshotAt(entry.getValue(), targetTime);
            // The unexpanded snapshot box must touch searchBox before the costlier clip against
            // the inflated box is tried.
            if (snapshot == null || !snapshot.bounds.m_82381_(searchBox)) {
                continue;
            }

            Optional<Vec3> hit = snapshot.bounds.m_82400_(CombatSettings.lagCompensation().historicalHitboxInflate()).m_82371_(start, end);
            if (hit.isEmpty()) {
                continue;
            }

            // The nearest hit by start.m_82557_ wins. On a tie the first one found is kept, and
            // HashMap iteration order is unspecified.
            double distance = start.m_82557_(hit.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                bestEntity = entity;
                bestLocation = hit.get();
            }
        }

        return bestEntity == null ? null : new EntityHitResult(bestEntity, bestLocation);
    }

    /**
     * Walks from newest to oldest, keeping the smallest time difference, and stops at the first
     * snapshot at or before targetTime. For snapshots 95–100 and a target of 97, the differences
     * 3, 2, 1 and 0 give 97. If every snapshot is newer than the target, the oldest is returned.
     */
    private static Snapshot snapshotAt(ArrayDeque<Snapshot> snapshots, long targetTime) {
        Snapshot best = null;
        long bestDelta = Long.MAX_VALUE;
        Iterator<Snapshot> iterator = snapshots.descendingIterator();
        while (iterator.hasNext()) {
            Snapshot snapshot = iterator.next();
            long delta = Math.abs(snapshot.gameTime - targetTime);
            if (delta < bestDelta) {
                best = snapshot;
                bestDelta = delta;
            }
            if (snapshot.gameTime <= targetTime) {
                break;
            }
        }
        return best;
    }

    private static int rewindTicks(ServerPlayer shooter) {
        if (shooter.f_8943_ <= CombatSettings.lagCompensation().minLatencyMillis()) {
            return 0;
        }

        // f_8943_ is treated as milliseconds. With latencyTickMillis 50, 120 ms gives ceil(2.4) =
        // 3, which is then capped at maxRewindTicks.
        int ticks = (int) Math.ceil(shooter.f_8943_ / (double) CombatSettings.lagCompensation().latencyTickMillis());
        return Math.max(0, Math.min(CombatSettings.lagCompensation().maxRewindTicks(), ticks));
    }

    private record Snapshot(long gameTime, AABB bounds) {}
}
