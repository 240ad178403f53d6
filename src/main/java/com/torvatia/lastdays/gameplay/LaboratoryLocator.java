/*
 * Finds laboratory origins for a player's story GPS without blocking the server thread. request
 * throttles each player per level with a pending set and a 200-tick cooldown, then runs find. Back
 * on the server thread it rechecks the player's story state and takes the first candidate whose
 * anchor chunk is unloaded or still holds the matching marked container. find merges the observed
 * sites from LaboratoryEncounters with laboratory settlements planned around the player and keeps
 * the 12 nearest within 8192 blocks. It then reads each anchor chunk's stored data and drops fully
 * generated chunks that lack the marker.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.world.structure.LaboratoryLayout;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Async personal GPS lookup for sparse deterministic laboratory complexes. */
public final class LaboratoryLocator {
    /**
     * Per-level lookup state: players with a search in flight, and the game time before which each
     * player may not search again.
     */
    private static final class SearchState {
        final Set<UUID> pending = new HashSet<>();
        final Map<UUID, Long> next = new HashMap<>();
    }
    /**
     * Keyed weakly by level, so state for an unloaded level can be dropped.
     */
    private static final Map<ServerLevel, SearchState> STATES = new WeakHashMap<>();
    private static SearchState state(ServerLevel world) { return STATES.computeIfAbsent(world, k -> new SearchState()); }
    private LaboratoryLocator() {}

    public static boolean pending(ServerPlayer player) { return state(player.m_284548_()).pending.contains(player.m_20148_()); }

    public static void request(ServerPlayer player) {
        ServerLevel world = player.m_284548_(); long now = world.m_46467_(); UUID id = player.m_20148_(); SearchState search = state(world);
        // With no stored time the default lets a player's first request through.
        if (search.pending.contains(id) || now < search.next.getOrDefault(id, Long.MIN_VALUE)) return;
        // The cooldown is set before any work, so failed or rejected lookups also wait 200 ticks.
        search.next.put(id, now + 200L); search.pending.add(id);
        BlockPos here = player.m_20183_(); StoryProgress personal = StoryService.progress(player); LaboratoryProgress chapter = personal.laboratory();
        if (!(world.m_7726_().m_8481_() instanceof PNWChunkGenerator generator)) { search.pending.remove(id); player.m_5661_(Component.m_237113_("Сигнал лаборатории принимается только на карте Last Days."), true); return; }
        // The result is handled on the server executor, and pending is cleared first so every
        // outcome frees the player for the next request.
        find(world, here).whenComplete((candidates, error) -> world.m_7654_().execute(() -> {
            search.pending.remove(id);
            // Any change since the request, such as removal, death, another level, replaced
            // progress, lost GPS, or a chapter that is complete, already located or not yet heard,
            // discards the result.
            if (player.m_213877_() || !player.m_6084_() || player.m_284548_() != world || !StoryService.enabled(player)
                    || StoryService.progress(player) != personal || !LaboratoryStory.hasGps(player)
                    || chapter.complete() || chapter.origin() != null || !chapter.heard()) return;
            BlockPos chosen = null;
            // On error no candidate is chosen and the not-found message is sent; candidates arrive
            // nearest first, so the nearest passing one wins.
            if (error == null) for (BlockPos candidate : candidates) {
                // A loaded anchor chunk must still hold the container marked for this candidate.
                BlockPos at = candidate.m_121955_(LaboratoryLayout.ANCHOR); LevelChunk loaded = world.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4);
                // An unloaded anchor chunk is accepted unchecked, since its container cannot be
                // inspected here.
                if (loaded == null || (loaded.m_7702_(at) instanceof StorageBlockEntity storage && LaboratoryEncounters.marked(storage) && LaboratoryEncounters.origin(storage).equals(candidate))) { chosen = candidate; break; }
            }
            // Stores the origin together with the level's dimension id, then syncs the story
            // group.
            if (chosen != null) { chapter.locate(chosen, world.m_46472_().m_135782_().toString()); StoryGroups.get(player).changed(); StoryGroups.get(player).syncMembers(player); player.m_5661_(Component.m_237113_("GPS: координаты комплекса расшифрованы. Откройте журнал; метка ведёт ко входу."), false); } else {
                player.m_5661_(Component.m_237113_("GPS: подходящего комплекса в этом районе не найдено. Продвиньтесь дальше по карте и повторите поиск."), false);
            }
            StoryService.send(player, false);
        }));
    }

    public static CompletableFuture<List<BlockPos>> find(ServerLevel world, BlockPos here) {
        // Outside the custom generator only already observed sites can be returned, and the result
        // is immediate.
        if (!(world.m_7726_().m_8481_() instanceof PNWChunkGenerator generator)) return CompletableFuture.completedFuture(LaboratoryEncounters.get(world).known());
        // Read on the calling thread before the async step starts.
        List<BlockPos> known = LaboratoryEncounters.get(world).known();
        return CompletableFuture.supplyAsync(() -> {
            // Plan the surrounding 3 x 3 laboratory regions so their settlements are known.
            int spacing = PNWSettlementType.LABORATORY.getChunkSpacing(), cx = here.m_123341_() >> 4, cz = here.m_123343_() >> 4;
            // Plans the player's region and its eight neighbours, each one laboratory spacing away
            // in chunks.
            for (int[] offset : new int[][] {{0,0},{-1,0},{1,0},{0,-1},{0,1},{-1,-1},{1,-1},{-1,1},{1,1}}) generator.planNavigationRegion(cx + offset[0] * spacing, cz + offset[1] * spacing);
            ArrayList<BlockPos> candidates = new ArrayList<>(known);
            PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream().filter(s -> s.templateId().equals("laboratory"))
                    .map(s -> new BlockPos(s.x(), s.y(), s.z())).forEach(candidates::add);
            // Distances are squared, so 8192.0 * 8192.0 is an 8192-block radius, and at most 12
            // origins are kept, nearest first.
            return candidates.stream().distinct().filter(p -> p.m_123331_(here) < 8192.0 * 8192.0).sorted(Comparator.comparingDouble(p -> p.m_123331_(here))).limit(12).toList();
        }, Util.m_183991_()).thenCompose(candidates -> {
            ArrayList<CompletableFuture<BlockPos>> checks = new ArrayList<>();
            for (BlockPos origin : candidates) {
                BlockPos at = origin.m_121955_(LaboratoryLayout.ANCHOR);
                // Only the Status string and the block_entities list are collected from each
                // stored chunk.
                CollectFields visitor = new CollectFields(new FieldSelector(StringTag.f_129288_, "Status"), new FieldSelector(ListTag.f_128714_, "block_entities"));
                checks.add(world.m_7726_().m_196555_().m_196358_(new ChunkPos(at), visitor).handle((unused, e) -> {
                    // A failed read drops the candidate, while a result that is not a compound
                    // keeps it.
                    if (e != null) return null;
                    Tag nbt = visitor.m_197713_();
                    if (!(nbt instanceof CompoundTag tag)) return origin;
                    String status = tag.m_128461_("Status");
                    // Chunks that are not fully generated stay candidates.
                    if (!status.equals("full") && !status.equals("minecraft:full")) return origin;
                    // A fully generated chunk keeps the candidate only if a block entity at the
                    // anchor position carries the marker with this origin.
                    for (Tag value : tag.m_128437_("block_entities", 10)) {
                        CompoundTag tile = (CompoundTag) value;
                        if (tile.m_128451_("x") == at.m_123341_() && tile.m_128451_("y") == at.m_123342_()
                                && tile.m_128451_("z") == at.m_123343_()
                                && tile.m_128469_("ForgeData").m_128469_(LaboratoryEncounters.MARKER).m_128454_("Origin") == origin.m_121878_()
                                && tile.m_128469_("ForgeData").m_128425_(LaboratoryEncounters.MARKER, 10)) return origin;
                    }
                    return null;
                }));
            }
            // Joins in candidate order and drops nulls, so the nearest-first order from the first
            // step is kept.
            return CompletableFuture.allOf(checks.toArray(CompletableFuture[]::new)).thenApply(unused -> checks.stream().map(CompletableFuture::join).filter(Objects::nonNull).toList());
        });
    }
}
