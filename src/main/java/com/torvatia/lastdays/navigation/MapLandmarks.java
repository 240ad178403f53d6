/*
 * Fills a map stack's "Sites" list with nearby vehicle sites and generated settlements, and is
 * used by FieldNavigation.open. Known vehicle sites are published at once. Settlement candidates
 * are then checked against real block entities, in loaded chunks or from chunk data read off disk,
 * and the combined list is republished on the server thread once every check finishes. Digital
 * maps also start a laboratory search and rerun the whole update when it completes.
 */
package com.torvatia.lastdays.navigation;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.LaboratoryEncounters;
import com.torvatia.lastdays.gameplay.LaboratoryLocator;
import com.torvatia.lastdays.gameplay.VehicleSites;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class MapLandmarks {
    /**
     * x/z are the settlement or vehicle coordinates; markerX/markerZ are where a confirming block
     * entity is expected, e.g. a village at (100, 200) is checked at (121, 211), chunk (7, 13).
     */
    private record Site(String kind, int x, int z, int markerX, int markerZ) {}

    private MapLandmarks() {}

    /**
     * The synchronous updatePlanned runs for every map; for digital maps a second one runs after
     * the locator finishes, but only if the player still holds this exact stack instance.
     */
    public static void update(ServerPlayer player, ItemStack map) {
        if (FieldNavigation.data(map).m_128471_("Digital")) {
            LaboratoryLocator.find(player.m_284548_(), player.m_20183_())
                    .whenComplete((found, error) -> player.m_20194_().execute(() -> {
                        if (player.m_6084_() && (player.m_21205_() == map
                                || player.m_21206_() == map)) {
                            updatePlanned(player, map);
                        }
                    }));
        }
        updatePlanned(player, map);
    }

    /**
     * Anything outside the one dimension key compared here gets an empty site list.
     */
    private static void updatePlanned(ServerPlayer player, ItemStack map) {
        ServerLevel world = player.m_284548_();
        if (!world.m_46472_().equals(Level.f_46428_)) {
            publish(map, List.of());
            return;
        }
        // Vehicle sites within 8192 blocks (compared as squared distance), nearest first, at most
        // 6.
        List<Site> known = VehicleSites.get(world).knownLocations().stream()
                .filter(pos -> pos.m_123331_(player.m_20183_()) <= 8192.0 * 8192.0)
                .sorted(Comparator.comparingDouble(
                        pos -> pos.m_123331_(player.m_20183_())))
                .limit(6)
                .map(pos -> new Site("vehicle_site", pos.m_123341_(), pos.m_123343_(),
                        pos.m_123341_(), pos.m_123343_()))
                .toList();
        List<Site> printed = List.of();
        if (world.m_7726_().m_8481_()
                instanceof PNWChunkGenerator generator) {
            // Settlements only come from the mod's own generator; other generators leave this list
            // empty.
            printed = PNWSettlementDataStore.getInstance()
                    .getSettlements(generator.configuredSeed()).stream()
                    .filter(s -> Set.of("airfield", "military_base", "city", "village",
                            "gas_station", "laboratory").contains(s.settlementType()))
                    .filter(s -> Math.hypot(s.x() - player.m_20185_(), s.z() - player.m_20189_()) <= 8192)
                    .sorted(Comparator.comparingDouble(
                            s -> Math.hypot(s.x() - player.m_20185_(), s.z() - player.m_20189_())))
                    .toList().stream()
                    .collect(Collectors.collectingAndThen(Collectors.toList(), nearby -> {
                        ArrayList<PNWSettlementInfo> chosen = new ArrayList<>();
                        // Takes up to two of each listed kind in this priority order, so at most
                        // 10 places are reserved before the fill.
                        for (String kind : List.of("military_base", "airfield", "laboratory",
                                "city", "village")) {
                            nearby.stream().filter(s -> s.settlementType().equals(kind))
                                    .limit(2).forEach(chosen::add);
                        }
                        // The rest of the list, up to 16 in total, is filled with the nearest
                        // leftovers; gas stations appear only here.
                        nearby.stream().filter(s -> !chosen.contains(s))
                                .limit(Math.max(0, 16 - chosen.size())).forEach(chosen::add);
                        return chosen;
                    })).stream()
                    .map(s -> new Site(s.settlementType(), s.x(), s.z(),
                            s.x() + (s.settlementType().equals("laboratory") ? 3
                                    : s.settlementType().equals("military_base") ? -36
                                    : s.settlementType().equals("airfield") ? -34
                                    : s.settlementType().equals("gas_station") ? 23
                                    : s.settlementType().equals("village") ? 21 : 0),
                            s.z() + (s.settlementType().equals("laboratory") ? 8
                                    : s.settlementType().equals("military_base") ? -44
                                    : s.settlementType().equals("airfield") ? 24
                                    : s.settlementType().equals("gas_station") ? 11
                                    : s.settlementType().equals("village") ? 11 : 0)))
                    .toList();
        }
        // Vehicle sites are published before any check finishes, so the client has something to
        // show while checks run.
        publish(map, known);
        UUID id = FieldNavigation.data(map).m_128342_("Id");
        ResourceKey<Level> dimension = world.m_46472_();
        List<CompletableFuture<Site>> checks = new ArrayList<>();
        for (Site site : printed) {
            // A loaded chunk is checked directly and produces an already-completed future.
            LevelChunk loaded = world.m_7726_().m_7131_(
                    site.markerX >> 4, site.markerZ >> 4);
            if (loaded != null) {
                // Laboratories need a marked storage entity, military bases and cities a world
                // container, and other kinds a vehicle bay. All except cities must sit exactly at
                // the marker x/z, while a city matches anything in the chunk.
                boolean real = loaded.m_62954_().values().stream().anyMatch(tile ->
                        tile instanceof StorageBlockEntity storage && (site.kind.equals("laboratory")
                                ? LaboratoryEncounters.marked(storage)
                                : !site.kind.equals("military_base")
                                && !site.kind.equals("city") ? storage.vehicleBay() != null
                                : storage.isWorldContainer())
                                && (site.kind.equals("city") || tile.m_58899_().m_123341_() == site.markerX
                                && tile.m_58899_().m_123343_() == site.markerZ));
                checks.add(CompletableFuture.completedFuture(real ? site : null));
                continue;
            }
            // Unloaded chunk: read only the status and block entities from disk
            var visitor = new CollectFields(
                    new FieldSelector(StringTag.f_129288_, "Status"),
                    new FieldSelector(ListTag.f_128714_, "block_entities"));
            checks.add(world.m_7726_().m_196555_().m_196358_(
                    new ChunkPos(site.markerX >> 4, site.markerZ >> 4), visitor)
                    .handle((unused, error) -> {
                        // A failed read drops the site.
                        if (error != null) return null;
                        var root = visitor.m_197713_();
                        // If the read yields no compound, or the chunk is not at full status yet,
                        // the site is kept unconfirmed instead of being dropped.
                        if (!(root instanceof CompoundTag tag)) return site;
                        String status = tag.m_128461_("Status");
                        if (!status.equals("minecraft:full") && !status.equals("full")) {
                            return site;
                        }
                        for (Tag value : tag.m_128437_("block_entities", 10)) {
                            CompoundTag tile = (CompoundTag) value;
                            // The same rules apply to saved NBT: a ForgeData laboratory key, a
                            // WorldContainer flag (military also needs a military loot table
                            // prefix), or a VehicleBay key, plus the marker position except for
                            // cities.
                            if ((site.kind.equals("laboratory")
                                            ? tile.m_128469_("ForgeData")
                                                    .m_128441_("LastDaysLaboratory")
                                            : site.kind.equals("city")
                                            ? tile.m_128471_("WorldContainer")
                                            : site.kind.equals("military_base")
                                            ? tile.m_128471_("WorldContainer")
                                                    && tile.m_128461_("WorldLootTable")
                                                            .startsWith("lastdays:storage/military")
                                            : tile.m_128441_("VehicleBay"))
                                    && (site.kind.equals("city")
                                    || tile.m_128451_("x") == site.markerX && tile.m_128451_("z") == site.markerZ)) {
                                return site;
                            }
                        }
                        // A fully generated chunk with no matching entity means the settlement is
                        // not listed.
                        return null;
                    }));
        }
        // Runs once every check has completed, on the server executor, since chunk reads may
        // finish off-thread.
        CompletableFuture.allOf(checks.toArray(CompletableFuture[]::new))
                .thenRun(() -> world.m_7654_().execute(() -> {
                    // Stops if the player is gone, has changed dimension or no longer holds this
                    // stack, or if the map was rebuilt under a new Id, so stale results never
                    // overwrite newer data.
                    if (!player.m_6084_() || player.m_213877_()
                            || player.m_9236_().m_46472_() != dimension
                            || player.m_21205_() != map
                                    && player.m_21206_() != map
                            || !FieldNavigation.valid(FieldNavigation.data(map))
                            || !id.equals(FieldNavigation.data(map).m_128342_("Id"))) {
                        return;
                    }
                    // Confirmed airfields go first, then the vehicle sites, then the other
                    // confirmed settlements, each in their selection order.
                    List<Site> result = new ArrayList<>();
                    for (CompletableFuture<Site> check : checks) {
                        Site entry = check.join();
                        if (entry != null && entry.kind.equals("airfield")) result.add(entry);
                    }
                    result.addAll(known);
                    for (CompletableFuture<Site> check : checks) {
                        Site entry = check.join();
                        if (entry != null && !entry.kind.equals("airfield")) {
                            result.add(entry);
                        }
                    }
                    // Record equality removes duplicates, and the list is capped at 20; this
                    // replaces the earlier vehicle-only list.
                    publish(map, result.stream().distinct().limit(20).toList());
                    player.m_150109_().m_6596_();
                    FieldNavigation.send(player, map, false);
                }));
    }

    /**
     * Always replaces the whole Sites list, so an empty list clears the old entries.
     */
    private static void publish(ItemStack map, List<Site> sites) {
        ListTag rows = new ListTag();
        for (Site site : sites) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Kind", site.kind);
            // Laboratory entries are stored at the settlement position shifted by (+8, +2),
            // separate from the (+3, +8) marker offset used for checking.
            row.m_128405_("X", site.x + (site.kind.equals("laboratory") ? 8 : 0));
            row.m_128405_("Z", site.z + (site.kind.equals("laboratory") ? 2 : 0));
            rows.add(row);
        }
        FieldNavigation.data(map).m_128365_("Sites", rows);
    }
}
