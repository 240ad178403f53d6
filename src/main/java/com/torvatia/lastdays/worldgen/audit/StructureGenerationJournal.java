/*
 * Keeps a per-level journal of settlement template placements and planning rows, stored as saved
 * data. placement and plans build or receive tags and queue the real update on the server
 * executor, where record stores each chunk result under its site key and links that chunk to the
 * site in chunkSites. chunkSave events feed serialized, which marks chunks as saved. A save can
 * arrive before or after a placement record, so both paths check the shared chunkSites and
 * serializedChunks sets. snapshot works out a status for each site and is what m_7176_ writes, and
 * load rebuilds both chunk indexes from those rows.
 */
package com.torvatia.lastdays.worldgen.audit;

import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Small durable ledger for settlement-template placement attempts and planning observations.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class StructureGenerationJournal extends SavedData {
    public static final int SCHEMA = 1;
    /**
     * Site rows keyed by key(). TreeMap keeps snapshot output sorted by key. Each row holds a
     * Chunks compound whose entries are named "cx,cz".
     */
    private final Map<String, CompoundTag> structures = new TreeMap<>();
    private final Map<String, CompoundTag> planning = new TreeMap<>();
    /**
     * Key and status pairs already warned about, so each pair logs only once. This set is not
     * saved, so after a reload the same pair can warn again.
     */
    private final Set<String> loggedFailures = new HashSet<>();
    /**
     * Packed positions of chunks seen by chunkSave. record uses it to mark a chunk as saved when
     * the save came before the placement.
     */
    private final Set<Long> serializedChunks = new HashSet<>();
    /**
     * Reverse index from a packed chunk position to site keys. Every key here is also put in
     * structures, and serialized depends on that when it calls structures.get without a null
     * check.
     */
    private final Map<Long, Set<String>> chunkSites = new HashMap<>();

    private StructureGenerationJournal() {
    }

    @SubscribeEvent
    public static void chunkSave(ChunkDataEvent.Save event) {
        // Skips events from non-server levels and chunks that fail the m_62427_ check against
        // f_62326_.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !event.getChunk().m_6415_().m_62427_(ChunkStatus.f_62326_)) {
            return;
        }
        ChunkPos pos = event.getChunk().m_7697_();
        // Deferred to the server executor. The generator check runs inside the task, so the
        // journal is only fetched or created for levels using PNWChunkGenerator.
        level.m_7654_().execute(() -> {
            if (level.m_7726_().m_8481_() instanceof PNWChunkGenerator) {
                get(level).serialized(pos.f_45578_, pos.f_45579_);
            }
        });
    }

    private void serialized(int cx, int cz) {
        long key = ChunkPos.m_45589_(cx, cz);
        serializedChunks.add(key);
        for (String id : chunkSites.getOrDefault(key, Set.of())) {
            CompoundTag chunk = structures.get(id).m_128469_("Chunks").m_128469_(cx + "," + cz);
            // Flips only once per chunk, so repeated saves do not call m_77762_ again.
            if (!chunk.m_128471_("FullSaveObserved")) {
                chunk.m_128379_("FullSaveObserved", true);
                m_77762_();
            }
        }
    }

    public static StructureGenerationJournal get(ServerLevel level) {
        return level.m_8895_().m_164861_(StructureGenerationJournal::load,
                StructureGenerationJournal::new, "lastdays_structure_generation");
    }

    private static String key(PNWSettlementInfo s) {
        // For example, template "cabin" at 100, 64, -32 gives "cabin:100:64:-32". Two attempts of
        // the same template at the same origin share one row.
        return s.templateId() + ":" + s.x() + ":" + s.y() + ":" + s.z();
    }

    public static void placement(ServerLevel level, long seed, PNWSettlementInfo settlement,
            int minX, int minZ, int maxX, int maxZ, CompoundTag chunk) {
        CompoundTag meta = new CompoundTag();
        meta.m_128359_("Key", key(settlement));
        meta.m_128359_("Type", settlement.settlementType());
        meta.m_128359_("Template", settlement.templateId());
        meta.m_128356_("Seed", seed);
        meta.m_128385_("Origin", new int[] { settlement.x(), settlement.y(), settlement.z() });
        meta.m_128385_("Bounds", new int[] { minX, minZ, maxX, maxZ });
        meta.m_128405_("Schema", SCHEMA);
        // Counts chunk columns the bounds cover. floorDiv keeps negatives right: minX -5 and maxX
        // 20 give -1 to 1, so 3 columns. With minZ 0 and maxZ 15 that is 1 row, so 3 expected
        // chunks.
        meta.m_128405_("ExpectedChunks",
                (Math.floorDiv(maxX, 16) - Math.floorDiv(minX, 16) + 1)
                        * (Math.floorDiv(maxZ, 16) - Math.floorDiv(minZ, 16) + 1));
        CompoundTag copy = chunk.m_6426_();
        // The journal is changed only inside the queued task, which keeps all map updates on the
        // executor and never on the calling thread.
        level.m_7654_().execute(() -> get(level).record(meta, copy));
    }

    public static void plans(ServerLevel level, List<CompoundTag> plans) {
        // Empty input returns without queuing a task or calling m_77762_.
        if (plans.isEmpty()) {
            return;
        }
        List<CompoundTag> copy = plans.stream().map(CompoundTag::m_6426_).toList();
        level.m_7654_().execute(() -> {
            StructureGenerationJournal journal = get(level);
            for (CompoundTag plan : copy) {
                // A later plan with the same Key replaces the earlier one.
                journal.planning.put(plan.m_128461_("Key"), plan);
            }
            journal.m_77762_();
        });
    }

    private void record(CompoundTag meta, CompoundTag chunk) {
        // Only the first record for a key builds the row from meta, so later attempts keep the
        // first Seed, Bounds and ExpectedChunks and only add or replace chunks.
        CompoundTag site = structures.computeIfAbsent(meta.m_128461_("Key"),
                ignored -> {
                    CompoundTag row = meta.m_6426_();
                    row.m_128365_("Chunks", new CompoundTag());
                    return row;
                });
        int cx = chunk.m_128451_("ChunkX");
        int cz = chunk.m_128451_("ChunkZ");
        long slot = ChunkPos.m_45589_(cx, cz);
        // Set from serializedChunks because the chunk may already have been saved. Otherwise
        // serialized sets it later through chunkSites.
        chunk.m_128379_("FullSaveObserved", serializedChunks.contains(slot));
        // Recording the same chunk again replaces its entry, so counts never include duplicates.
        site.m_128469_("Chunks").m_128365_(cx + "," + cz, chunk);
        chunkSites.computeIfAbsent(slot, ignored -> new HashSet<>()).add(meta.m_128461_("Key"));
        site.m_128356_("ObservedAt", System.currentTimeMillis());
        m_77762_();
        String status = chunk.m_128461_("Status");
        // Any status other than PLACED or NO_WRITES counts as a failure, here and in status().
        if (!Set.of("PLACED", "NO_WRITES").contains(status)
                && loggedFailures.add(meta.m_128461_("Key") + ":" + status)) {
            LastDaysMod.LOGGER.warn(
                    "Structure generation {} {} origin={} chunk={},{} details={}",
                    meta.m_128461_("Template"), status, Arrays.toString(meta.m_128465_("Origin")),
                    chunk.m_128451_("ChunkX"), chunk.m_128451_("ChunkZ"),
                    chunk.m_128437_("Details", Tag.TAG_COMPOUND));
        }
    }

    public static String status(CompoundTag record) {
        CompoundTag chunks = record.m_128469_("Chunks");
        int writes = 0;
        int failedChunks = 0;
        int fullSaved = 0;
        for (String key : chunks.m_128431_()) {
            CompoundTag chunk = chunks.m_128469_(key);
            writes += chunk.m_128451_("NonAirWrites");
            if (chunk.m_128471_("FullSaveObserved")) {
                fullSaved++;
            }
            if (!Set.of("PLACED", "NO_WRITES").contains(chunk.m_128461_("Status"))) {
                failedChunks++;
            }
        }
        // Checks run in order. With 4 expected chunks, all 4 PLACED with writes and 3 marked as
        // saved, the first three checks pass and the result is AWAITING_FULL_CHUNKS. One failed
        // chunk with no writes anywhere gives REFUSED_OR_ERROR.
        if (failedChunks > 0) {
            return writes > 0 ? "PARTIAL_WITH_FAILURES" : "REFUSED_OR_ERROR";
        }
        if (writes == 0) {
            return "NO_CONFIRMED_BLOCKS";
        }
        // Fewer recorded chunks than the bounds cover means some chunks in the footprint were
        // never observed.
        if (chunks.m_128440_() < record.m_128451_("ExpectedChunks")) {
            return "PARTIAL";
        }
        if (fullSaved < record.m_128451_("ExpectedChunks")) {
            return "AWAITING_FULL_CHUNKS";
        }
        return "FOOTPRINT_COMPLETED";
    }

    public CompoundTag snapshot() {
        CompoundTag root = new CompoundTag();
        root.m_128405_("Schema", SCHEMA);
        root.m_128359_("Scope", "Observed placement writes and FULL chunk serialization. No legacy reconstruction, terrain loading, disk fsync or visual validation.");
        ListTag list = new ListTag();
        for (CompoundTag stored : structures.values()) {
            CompoundTag row = stored.m_6426_();
            // Status and the two counts are worked out on the duplicate each time, so stored rows
            // keep only raw data, even though saved rows contain these fields too.
            row.m_128359_("Status", status(row));
            row.m_128405_("ObservedChunks", row.m_128469_("Chunks").m_128440_());
            int full = 0;
            for (String chunk : row.m_128469_("Chunks").m_128431_()) {
                if (row.m_128469_("Chunks").m_128469_(chunk).m_128471_("FullSaveObserved")) {
                    full++;
                }
            }
            row.m_128405_("FullSaveObservedChunks", full);
            list.add(row);
        }
        root.m_128365_("Structures", list);
        ListTag plans = new ListTag();
        planning.values().forEach(row -> plans.add(row.m_6426_()));
        root.m_128365_("Planning", plans);
        return root;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128391_(snapshot());
        return tag;
    }

    public static StructureGenerationJournal load(CompoundTag tag) {
        StructureGenerationJournal journal = new StructureGenerationJournal();
        // Rebuilds chunkSites and serializedChunks from saved chunk entries, so saves that arrive
        // after a reload still update the right sites.
        for (Tag tagEntry : tag.m_128437_("Structures", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) tagEntry;
            String key = row.m_128461_("Key");
            // Rows without a key cannot be indexed and are dropped.
            if (key.isEmpty()) {
                continue;
            }
            journal.structures.put(key, row.m_6426_());
            for (String chunk : row.m_128469_("Chunks").m_128431_()) {
                CompoundTag observed = row.m_128469_("Chunks").m_128469_(chunk);
                long slot = ChunkPos.m_45589_(observed.m_128451_("ChunkX"), observed.m_128451_("ChunkZ"));
                journal.chunkSites.computeIfAbsent(slot, ignored -> new HashSet<>()).add(key);
                if (observed.m_128471_("FullSaveObserved")) {
                    journal.serializedChunks.add(slot);
                }
            }
        }
        for (Tag tagEntry : tag.m_128437_("Planning", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) tagEntry;
            // Planning rows without a key are dropped, just like structure rows.
            if (!row.m_128461_("Key").isEmpty()) {
                journal.planning.put(row.m_128461_("Key"), row.m_6426_());
            }
        }
        return journal;
    }
}
