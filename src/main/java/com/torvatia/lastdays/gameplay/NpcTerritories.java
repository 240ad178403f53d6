/*
 * Saved per-level data that records where and when NPC city sites were used, so that new sites
 * stay away from recent ones. Positions are grouped into grid cells of RADIUS blocks, keyed the
 * way chunk positions are packed; each cell maps a packed block position to the tick it was
 * recorded. ready scans only the 3x3 cells around a position, which covers every point within
 * RADIUS horizontally. available first runs ready, then scans the level's entities for living NPCs
 * of an ordinary city whose origin is nearby. record prunes entries older than a day of ticks
 * before adding a new one, and marks the data dirty so it is saved.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved record of recently used NPC city sites, bucketed into a coarse grid. */
public final class NpcTerritories extends SavedData {
    /**
     * Serves as both the cell size and the distance limit; because the cell is as wide as the
     * radius, the 3x3 neighbourhood covers every near position.
     */
    public static final int RADIUS = 96;
    /**
     * One day in minutes, the cap on the site cooldown.
     */
    public static final int MAX_MINUTES = 24 * 60;
    /**
     * Cell key to a map from packed block position to recorded tick.
     */
    private final Map<Long, Map<Long, Long>> buckets = new HashMap<>();

    public static NpcTerritories get(ServerLevel level) {
        return level.m_8895_().m_164861_(NpcTerritories::load, NpcTerritories::new, "lastdays_npc_territories");
    }

    /**
     * floorDiv keeps negative coordinates in the correct cell: -1 maps to cell -1, not 0.
     */
    private static int cell(int coordinate) { return Math.floorDiv(coordinate, RADIUS); }
    private static long key(BlockPos position) { return ChunkPos.m_45589_(cell(position.m_123341_()), cell(position.m_123343_())); }

    /**
     * Horizontal distance only; Y is ignored. Differences of exactly 96 count as near, while 97 on
     * one axis does not.
     */
    static boolean near(BlockPos left, BlockPos right) {
        double x = (double) left.m_123341_() - right.m_123341_();
        double z = (double) left.m_123343_() - right.m_123343_();
        return x * x + z * z <= (double) RADIUS * RADIUS;
    }

    /** Checks both time and geometry before an entity population check is spent. */
    public boolean ready(BlockPos position, long tick, int minutes) {
        // Minutes are clamped to 5..1440 and converted at 20 ticks per second, so 30 minutes gives
        // 36000 ticks.
        int bounded = Math.max(5, Math.min(MAX_MINUTES, minutes));
        long limit = bounded * 20L * 60L;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            Map<Long, Long> bucket = buckets.get(ChunkPos.m_45589_(cell(position.m_123341_()) + dx, cell(position.m_123343_()) + dz));
            if (bucket == null) continue;
            for (var entry : bucket.entrySet()) {
                long age = tick - entry.getValue();
                if (age < limit && near(position, BlockPos.m_122022_(entry.getKey()))) return false;
            }
        }
        return true;
    }

    public boolean available(ServerLevel level, BlockPos position) {
        // The grid and time check runs first; the scan over every entity runs only when that check
        // passes.
        if (!ready(position, level.m_46467_(), LastDaysRules.bounded(level, LastDaysRules.NPC_SITE_MINUTES, 5, MAX_MINUTES))) return false;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof HumanNpc npc && npc.m_6084_() && npc.city().ordinary()
                    && npc.city().origin() != null && near(position, npc.city().origin())) return false;
        }
        return true;
    }

    public void record(BlockPos position, long tick) {
        // 24*60*60*20 is 1728000 ticks. Older entries are removed from every cell and empty cells
        // dropped, so the saved list only holds the last day.
        long expiry = tick - 24L * 60L * 60L * 20L;
        buckets.values().forEach(bucket -> bucket.values().removeIf(time -> time < expiry));
        buckets.values().removeIf(Map::isEmpty);
        // Negative ticks are stored as 0; recording the same position again overwrites its time.
        buckets.computeIfAbsent(key(position), ignored -> new HashMap<>()).put(position.m_121878_(), Math.max(0L, tick));
        m_77762_();
    }

    public static NpcTerritories load(CompoundTag tag) {
        NpcTerritories result = new NpcTerritories();
        // Entries without long (type 4) Position and Time values are skipped; duplicate positions
        // keep the latest time.
        for (Tag value : tag.m_128437_("Sites", 10)) {
            CompoundTag entry = (CompoundTag) value;
            if (!entry.m_128425_("Position", 4) || !entry.m_128425_("Time", 4)) continue;
            BlockPos position = BlockPos.m_122022_(entry.m_128454_("Position"));
            result.buckets.computeIfAbsent(key(position), ignored -> new HashMap<>())
                .merge(position.m_121878_(), Math.max(0L, entry.m_128454_("Time")), Math::max);
        }
        return result;
    }

    /**
     * Replaces all contents with the parsed tag and marks the data dirty so the restored state is
     * saved.
     */
    void restore(CompoundTag tag) {
        buckets.clear();
        buckets.putAll(load(tag).buckets);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // All cells are flattened into one Sites list; load recomputes each cell from the stored
        // position.
        ListTag sites = new ListTag();
        buckets.values().forEach(bucket -> bucket.forEach((position, time) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Position", position);
            entry.m_128356_("Time", time);
            sites.add(entry);
        }));
        tag.m_128365_("Sites", sites);
        return tag;
    }
}
