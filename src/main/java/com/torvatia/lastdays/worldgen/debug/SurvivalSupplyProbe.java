/*
 * Estimates how much survival supply the generated storage containers in a rectangular x/z area
 * hand out, without touching their real inventories. Containers are collected from the given
 * chunks in a fixed order and kept only if a nearby standing spot can see them. Each kept
 * container's loot table is then rolled SAMPLES times into scratch containers. Round i of every
 * container adds to one shared per-round tally, so each round models one complete district draw.
 * The per-resource minimum and maximum over those rounds, with per-container detail, form the
 * returned report.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Samples the loot of reachable generated containers and reports survival resource ranges for the district. */
public final class SurvivalSupplyProbe {
    /**
     * Number of independent draws per container, and also the number of district rounds whose
     * totals give the min and max.
     */
    private static final int SAMPLES = 32;

    private SurvivalSupplyProbe() { }

    public static Map<String, Object> check(ServerLevel level, Collection<LevelChunk> chunks,
            int minX, int maxX, int minZ, int maxZ) {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "SupplyAudit"));
        List<Map<String, Object>> points = new ArrayList<>();
        List<Map<String, Integer>> roundTotals = new ArrayList<>();
        // One tally per round, indexed the same as the draw loop, so roundTotals.get(i) sums draw
        // i of every container.
        for (int i = 0; i < SAMPLES; ++i) roundTotals.add(new TreeMap<>());
        int inaccessible = 0;

        // Bounds are inclusive on both ends, and sorting by packed position keeps the visiting
        // order stable between runs whatever order the chunks arrive in.
        List<StorageBlockEntity> storages = chunks.stream()
                .flatMap(chunk -> chunk.m_62954_().values().stream())
                .filter(block -> block instanceof StorageBlockEntity)
                .map(StorageBlockEntity.class::cast)
                .filter(block -> block.m_58899_().m_123341_() >= minX && block.m_58899_().m_123341_() <= maxX
                        && block.m_58899_().m_123343_() >= minZ && block.m_58899_().m_123343_() <= maxZ)
                .sorted(Comparator.comparingLong(block -> block.m_58899_().m_121878_()))
                .toList();
        for (StorageBlockEntity entity : storages) {
            // Containers that are not marked as world containers, are not a StorageBlock, or have
            // no generated table are skipped silently and do not count as inaccessible.
            if (!entity.isWorldContainer() || !(entity.m_58900_().m_60734_() instanceof StorageBlock storage)
                    || storage.generatedLootTable() == null) continue;
            BlockPos at = entity.m_58899_();
            BlockPos stance = stance(level, player, at);
            // A container with no usable standing spot is counted but never sampled, so it adds
            // nothing to the district ranges.
            if (stance == null) {
                ++inaccessible;
                continue;
            }
            LootTable table = level.m_7654_().m_278653_().m_278676_(entity.lootTable(storage.generatedLootTable()));
            // The loot context carries only the container's centre as origin; rolls do not depend
            // on a looting player.
            LootParams params = new LootParams.Builder(level)
                    .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(at))
                    .m_287235_(LootContextParamSets.f_81411_);
            TreeSet<String> seenResources = new TreeSet<>();
            for (int i = 0; i < SAMPLES; ++i) {
                // Each draw fills a new 27-slot container rather than the block entity, which
                // leaves the stored inventory unchanged.
                SimpleContainer preview = new SimpleContainer(27);
                // The seed mixes the world seed, the packed position and the round. Using i + 1
                // keeps the multiplier in play in round 0, so the same world, position and round
                // always give the same draw.
                long seed = level.m_7328_() ^ at.m_121878_() ^ (i + 1L) * -7046029254386353131L;
                table.m_287188_(preview, params, seed);
                for (int slot = 0; slot < preview.m_6643_(); ++slot) {
                    ItemStack stack = preview.m_8020_(slot);
                    if (stack.m_41619_()) continue;
                    String item = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                    // An item maps to at most one resource, and its full stack count is added, so
                    // a stack of three bandages adds 3 to bandage for that round.
                    for (String resource : resources(item)) {
                        roundTotals.get(i).merge(resource, stack.m_41613_(), Integer::sum);
                        seenResources.add(resource);
                    }
                }
            }
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("position", coords(at));
            point.put("standingPosition", coords(stance));
            point.put("table", entity.lootTable(storage.generatedLootTable()).toString());
            point.put("resourcesObserved", seenResources);
            points.add(point);
        }

        TreeMap<String, Object> districtRanges = new TreeMap<>();
        TreeSet<String> resources = new TreeSet<>();
        roundTotals.forEach(round -> resources.addAll(round.keySet()));
        for (String resource : resources) {
            // A resource missing from a round counts as 0 there, so anything absent from even one
            // round reports min 0.
            districtRanges.put(resource, Map.of(
                    "min", roundTotals.stream().mapToInt(round -> round.getOrDefault(resource, 0)).min().orElse(0),
                    "max", roundTotals.stream().mapToInt(round -> round.getOrDefault(resource, 0)).max().orElse(0)));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("accessibleContainers", points.size());
        result.put("containersWithoutAdjacentStandingPosition", inaccessible);
        result.put("samples", SAMPLES);
        result.put("districtResourceRanges", districtRanges);
        result.put("points", points);
        result.put("method", "generated marked world containers; collision-safe adjacent standing "
                + "position and block visibility; native deterministic independent loot draws; "
                + "inventories unchanged");
        result.put("limits", "Local access and district supply coverage only. Closed doors, route "
                + "continuity, enemies, travel time and two real clients require separate acceptance. "
                + "These draws do not describe the saved world's actual unopened loot.");
        return result;
    }

    private static List<Integer> coords(BlockPos pos) {
        return List.of(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * Returns the first standing spot found, searching y from -1 to 1 then x and z from -2 to 2
     * around the target. The target's own column is skipped, which leaves 72 candidates. A spot
     * must pass the level and SpawnSafety checks, fit the player without collision, and have a
     * clear line from eye to block centre. Null means no candidate passed. The player is left at
     * the last spot tried.
     */
    private static BlockPos stance(ServerLevel level, ServerPlayer player, BlockPos target) {
        for (int dy = -1; dy <= 1; ++dy) {
            for (int dx = -2; dx <= 2; ++dx) {
                for (int dz = -2; dz <= 2; ++dz) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos feet = target.m_7918_(dx, dy, dz);
                    if (!level.m_46832_(feet, target) || !SpawnSafety.safeAt(level, feet)) continue;
                    player.m_146884_(Vec3.m_82539_(feet));
                    if (!level.m_45786_(player)) continue;
                    BlockHitResult hit = level.m_45547_(new ClipContext(player.m_146892_(),
                            Vec3.m_82512_(target), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, player));
                    // A miss or a first hit on the target block itself counts as visible; fluids
                    // are ignored and only collision shapes block the ray.
                    if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(target)) return feet;
                }
            }
        }
        return null;
    }

    /**
     * Maps a registry id to the resource it supplies, or an empty list. Raw eggs are left out of
     * food, and other ids count for nothing.
     */
    private static List<String> resources(String item) {
        ArrayList<String> result = new ArrayList<>();
        if (item.equals("lastdays:drink_bottle_of_water") || item.equals("lastdays:drink_flask"))
            result.add("water");
        if (item.startsWith("lastdays:food_") && !item.equals("lastdays:food_raw_egg")) result.add("food");
        if (item.equals("lastdays:med_bandage")) result.add("bandage");
        if (item.equals("lastdays:med_splint")) result.add("splint");
        if (item.equals("lastdays:item_rag")) result.add("rag");
        if (item.equals("minecraft:stick")) result.add("stick");
        if (item.equals("lastdays:item_match")) result.add("matches");
        if (item.equals("lastdays:block_tent")) result.add("tent");
        if (item.equals("lastdays:block_bonfire")) result.add("bonfire");
        return result;
    }
}
