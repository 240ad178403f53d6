/*
 * Keeps a per-level saved registry of container locations, each classed as base, dungeon, workshop
 * or signal from its loot table path, and answers nearest-site queries over them. observe is fed
 * storage block entities. It merges each one into a nearby site of the same kind or adds a new
 * site, then marks the data dirty so the save method writes it. load reads the list back using the
 * same kind-plus-packed-position key. Each entry keeps a stored defender count, and the queries
 * replace it with a live count when the container is loaded.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

public final class TaskSites extends SavedData {
    public record Site(BlockPos pos, String kind, int defenders) {}
    private final Map<String, Site> sites = new LinkedHashMap<>();

    /**
     * Fetches this level's instance from its saved-data storage under "lastdays_task_sites",
     * creating an empty one when nothing has been saved yet.
     */
    public static TaskSites get(ServerLevel world) { return world.m_8895_().m_164861_(TaskSites::load, TaskSites::new, "lastdays_task_sites"); }
    public static void observe(ServerLevel world, StorageBlockEntity source) {
        // Only world containers whose block is a StorageBlock are recorded; anything else leaves
        // the registry untouched.
        if (!source.isWorldContainer() || !(source.m_58900_().m_60734_() instanceof StorageBlock storage)) return;
        ResourceLocation table = source.lootTable(storage.generatedLootTable());
        if (table == null) return;
        String name = table.m_135815_(); ArrayList<String> kinds = new ArrayList<>();
        if (name.contains("military")) kinds.add("base");
        // A sewer, metro or underground table counts as a dungeon only when the container has no
        // sewer site or that site is a reward one.
        if ((name.contains("sewer") || name.contains("metro") || name.contains("underground")) && (source.sewerSite() == null || source.sewerSite().reward())) kinds.add("dungeon");
        if (StoryRecipe.workshop(table)) kinds.add("workshop");
        if (StoryRecipe.signal(table)) kinds.add("signal");
        TaskSites data = get(world); BlockPos pos = source.m_58899_();
        for (String kind : kinds) {
            // An existing site of the same kind within 96 blocks and 16 levels counts as this one.
            int current = defenders(world, source); Map.Entry<String, Site> found = data.sites.entrySet().stream().filter(e -> e.getValue().kind.equals(kind) && Math.abs(e.getValue().pos.m_123342_() - pos.m_123342_()) < 16 && e.getValue().pos.m_123331_(pos) < 96 * 96).findFirst().orElse(null);
            if (found != null) {
                Site old = found.getValue();
                // A match is rewritten only when it is this exact position with a changed defender
                // count, or when its stored count is unknown (negative) and a real count is now
                // known; the entry then moves here. For example, an old base at (0,64,0) with -1
                // and a new container at (50,70,0) with 3 leave one base at (50,70,0) with 3.
                if ((old.pos.equals(pos) && old.defenders != current) || old.defenders < 0 && current >= 0) { data.sites.remove(found.getKey()); data.sites.put(kind + ":" + pos.m_121878_(), new Site(pos.m_7949_(), kind, current)); data.m_77762_(); }
                continue;
            }
            // Adding stops at 2048 entries, but merges into existing sites still happen.
            if (data.sites.size() >= 2048) break;
            data.sites.put(kind + ":" + pos.m_121878_(), new Site(pos.m_7949_(), kind, current)); data.m_77762_();
        }
    }
    /**
     * Containers with a sewer site ask SewerEncounters at the site origin, and all others ask
     * DungeonStores; callers treat a negative result as unknown.
     */
    private static int defenders(ServerLevel world, StorageBlockEntity source) {
        return source.sewerSite() != null ? SewerEncounters.remainingDefenders(world, source.sewerSite().origin()) : DungeonStores.remainingDefenders(world, source);
    }
    public int defenders(ServerLevel world, Site site) {
        // A live count is used only when the chunk is already loaded and the block entity is still
        // a storage one; otherwise the stored count is returned.
        if (world.m_46805_(site.pos()) && world.m_7702_(site.pos()) instanceof StorageBlockEntity source) {
            int current = defenders(world, source); if (current >= 0) return current;
        }
        return site.defenders();
    }
    /**
     * Looks up the exact kind and position key, so a nearby but different container returns -1.
     */
    public int remainingAt(ServerLevel world, BlockPos pos, String kind) { Site site = sites.get(kind + ":" + pos.m_121878_()); return site == null ? -1 : defenders(world, site); }
    public Site nearestCombat(ServerLevel world, BlockPos near, String kind) {
        // Keeps sites within 4096 blocks whose count is not zero, so unknown (-1) sites still
        // qualify while cleared ones drop out, then takes the closest by squared distance.
        return sites.values().stream().filter(s -> s.kind.equals(kind) && existsIfLoaded(world, s) && s.pos.m_123331_(near) <= 4096 * 4096 && defenders(world, s) != 0).min(Comparator.comparingDouble(s -> s.pos.m_123331_(near))).orElse(null);
    }
    private static boolean existsIfLoaded(ServerLevel world, Site site) {
        // The chunk is only read if already loaded, so a site in an unloaded chunk passes instead
        // of being loaded or dropped.
        LevelChunk chunk = world.m_7726_().m_7131_(site.pos().m_123341_() >> 4, site.pos().m_123343_() >> 4);
        return chunk == null || chunk.m_7702_(site.pos()) instanceof StorageBlockEntity s && s.isWorldContainer();
    }
    public Site nearestAvailable(ServerLevel world, BlockPos from, String kind, BlockPos avoid, int avoidDistance) {
        // Like nearestCombat without the defender filter; sites closer than avoidDistance to avoid
        // are skipped, compared squared, e.g. 200 becomes 40000.
        return sites.values().stream().filter(s -> s.kind.equals(kind) && existsIfLoaded(world, s) && s.pos.m_123331_(from) <= 4096 * 4096 && (avoid == null || s.pos.m_123331_(avoid) >= avoidDistance * avoidDistance)).min(Comparator.comparingDouble(s -> s.pos.m_123331_(from))).orElse(null);
    }
    public Site nearest(BlockPos from, String kind) { return nearest(from, kind, null, 0); }
    public Site nearest(BlockPos from, String kind, BlockPos avoid, int avoidDistance) { return sites.values().stream().filter(s -> s.kind.equals(kind) && s.pos.m_123331_(from) <= 4096 * 4096 && (avoid == null || s.pos.m_123331_(avoid) >= avoidDistance * avoidDistance)).min(Comparator.comparingDouble(s -> s.pos.m_123331_(from))).orElse(null); }
    @Override public CompoundTag m_7176_(CompoundTag tag) { ListTag list = new ListTag(); for (Site site : sites.values()) { CompoundTag value = new CompoundTag(); value.m_128356_("Pos", site.pos.m_121878_()); value.m_128359_("Kind", site.kind); value.m_128405_("Defenders", site.defenders); list.add(value); } tag.m_128365_("Sites", list); return tag; }
    public static TaskSites load(CompoundTag tag) {
        TaskSites data = new TaskSites();
        // Only the four known kinds are read, up to 2048; a missing Defenders int becomes -1 and
        // other values are clamped to -1..7, and duplicate positions collapse into one key.
        for (Tag value : tag.m_128437_("Sites", 10)) { CompoundTag site = (CompoundTag) value; String kind = site.m_128461_("Kind"); if (data.sites.size() < 2048 && Set.of("base", "dungeon", "workshop", "signal").contains(kind)) { BlockPos pos = BlockPos.m_122022_(site.m_128454_("Pos")); data.sites.put(kind + ":" + pos.m_121878_(), new Site(pos, kind, site.m_128425_("Defenders", 3) ? Math.max(-1, Math.min(7, site.m_128451_("Defenders"))) : -1)); } }
        return data;
    }
}
