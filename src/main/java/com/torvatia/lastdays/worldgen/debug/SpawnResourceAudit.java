/*
 * Once per server run, when the system property lastdays.spawnResourceAudit names an output file,
 * surveys resources around world spawn and writes a JSON report there. It refuses to run outside a
 * directory carrying the exact ownership marker. It then loads the chunks within the radius and
 * finds a safe standing start. A breadth-first walk over safe standing cells from that start is
 * the reference for reachable water, rain collectors and containers. Every world container in
 * range has its loot rolled and counted by category. Analysis errors become passed=false in the
 * report; the server is always told to stop after the write attempt.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlacer;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlanner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Dev-only snapshot of resources near world spawn for the disposable audit fixture. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class SpawnResourceAudit {
    /**
     * Set before any work, so a failed run is not retried on later ticks of the same JVM.
     */
    private static boolean done;

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        String property = System.getProperty("lastdays.spawnResourceAudit");
        // The property doubles as the output path. Only the END phase of a tick triggers the run,
        // after that tick's world work.
        if (property == null || done || event.phase != TickEvent.Phase.END) return;
        done = true;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Path run = Path.of("").toAbsolutePath().normalize();
        // This guard throws before the report try block, so nothing is written and the finally
        // that stops the server is never reached.
        if (!run.getFileName().toString().startsWith("spawn-resource-audit-")
                || !Files.exists(run.resolve(".owned-spawn-audit")))
            throw new IllegalStateException("Spawn audit refuses non-fixture directory");
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        try {
            // The marker must match byte for byte, trailing newline included.
            expect(Files.readString(run.resolve(".owned-spawn-audit")).equals(
                    "Disposable Last Days spawn audit\n"), "Wrong ownership marker");
            ServerLevel level = server.m_129783_();
            expect(level.m_7726_().m_8481_() instanceof PNWChunkGenerator,
                    "Expected native Last Days world");
            PNWChunkGenerator generator = (PNWChunkGenerator) level.m_7726_().m_8481_();
            BlockPos origin = level.m_220360_();
            // Defaults to 112 blocks. Values outside 16..160 fail the audit rather than being
            // clamped.
            int radius = Integer.getInteger("lastdays.spawnResourceRadius", 112);
            expect(radius >= 16 && radius <= 160, "Audit radius outside bounded16..160");
            report.put("seed", level.m_7328_());
            report.put("generatorSeed", generator.configuredSeed());
            report.put("worldSpawn", xyz(origin));
            report.put("radius", radius);
            GameRules rules = LastDaysRules.rules(level);
            report.put("rules", Map.of("enabled", rules.m_46207_(LastDaysRules.ENABLED),
                    "vanillaHostiles", rules.m_46207_(LastDaysRules.VANILLA_HOSTILES),
                    "infected", rules.m_46207_(LastDaysRules.INFECTED),
                    "aggressiveWolves", rules.m_46207_(LastDaysRules.AGGRESSIVE_WOLVES),
                    "aggressiveBears", rules.m_46207_(LastDaysRules.AGGRESSIVE_BEARS)));

            List<LevelChunk> chunks = new ArrayList<>();
            // floorDiv keeps negative coordinates in the right chunk. With origin x = -5 and
            // radius 112 it covers chunk x -8 through 6, 15 columns.
            for (int cx = Math.floorDiv(origin.m_123341_() - radius, 16);
                    cx <= Math.floorDiv(origin.m_123341_() + radius, 16); cx++)
                for (int cz = Math.floorDiv(origin.m_123343_() - radius, 16);
                        cz <= Math.floorDiv(origin.m_123343_() + radius, 16); cz++)
                    chunks.add(level.m_6325_(cx, cz));
            report.put("fullChunks", chunks.size());

            BlockPos start = null;
            // Rings grow to 16. Each ring rescans its whole square, inner cells included. Each
            // column tries the spawn Y first and then the heightmap surface. The break leaves only
            // the z loop; the start == null guards stop the outer loops.
            for (int ring = 0; ring <= 16 && start == null; ring++)
                for (int x = -ring; x <= ring && start == null; x++)
                    for (int z = -ring; z <= ring; z++) {
                        BlockPos candidate = origin.m_7918_(x, 0, z);
                        if (SpawnSafety.safeAt(level, candidate)) { start = candidate; break; }
                        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                candidate.m_123341_(), candidate.m_123343_());
                        candidate = new BlockPos(candidate.m_123341_(), surface, candidate.m_123343_());
                        if (SpawnSafety.safeAt(level, candidate)) { start = candidate; break; }
                    }
            expect(start != null, "No safe standing point near ordinary world spawn");
            report.put("analysisStart", xyz(start));

            HashSet<BlockPos> open = new HashSet<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            open.add(start); queue.add(start);
            // Breadth-first search confined to the radius square and capped at 150,000 cells. For
            // each horizontal direction it takes the first new safe cell among level, one up and
            // one down, in that order. A neighbour already visited does not stop the later steps
            // from being tried.
            while (!queue.isEmpty() && open.size() < 150_000) {
                BlockPos current = queue.remove();
                for (Direction direction : Direction.Plane.HORIZONTAL)
                    for (int step : new int[] {0, 1, -1}) {
                        BlockPos adjacent = current.m_121945_(direction).m_7918_(0, step, 0);
                        if (Math.abs(adjacent.m_123341_() - origin.m_123341_()) <= radius
                                && Math.abs(adjacent.m_123343_() - origin.m_123343_()) <= radius
                                && !open.contains(adjacent) && SpawnSafety.safeAt(level, adjacent)) {
                            open.add(adjacent); queue.add(adjacent); break;
                        }
                    }
            }
            report.put("openTerrainStandingCells", open.size());
            // True when the cap stopped the search with cells still queued.
            report.put("navigationTruncated", !queue.isEmpty());

            HashSet<BlockPos> rainfill = new HashSet<>();
            HashSet<BlockPos> collectors = new HashSet<>();
            // Both the feet level and the block below each reachable cell's horizontal neighbours
            // are checked. A cell counts if it is a source of the FluidTags water tag or is the
            // block collected here as a rain collector.
            for (BlockPos feet : open) for (Direction direction : Direction.Plane.HORIZONTAL)
                for (int dy : new int[] {0, -1}) {
                    BlockPos probe = feet.m_121945_(direction).m_7918_(0, dy, 0);
                    FluidState fluid = level.m_6425_(probe);
                    if (fluid.m_205070_(FluidTags.f_13131_) && fluid.m_76170_()) rainfill.add(probe);
                    if (level.m_8055_(probe).m_60713_(Blocks.f_152476_)) collectors.add(probe);
                }
            java.util.Optional<BlockPos> nearestRainfill = rainfill.stream()
                    .min(java.util.Comparator.comparingDouble(pos -> pos.m_123331_(origin)));
            report.put("reachableWaterSourceCells", rainfill.size());
            nearestRainfill.ifPresent(pos -> report.put("nearestReachableWater", xyz(pos)));
            report.put("reachableWaterCauldrons", collectors.size());
            // Sums each collector's LayeredCauldronBlock level property, reported as bottle fills.
            report.put("rainwaterBottleFills", collectors.stream().mapToInt(
                    pos -> level.m_8055_(pos).m_61143_(LayeredCauldronBlock.f_153514_)).sum());
            collectors.stream().min(java.util.Comparator.comparingDouble(
                    pos -> pos.m_123331_(origin)))
                    .ifPresent(pos -> report.put("nearestRainCollector", xyz(pos)));
            // Loot cells of survival sites in the square are exempt from the depth cutoff applied
            // to containers below.
            List<SurvivalSitePlanner.Site> scattered = generator.survivalSitesInBounds(
                    origin.m_123341_() - radius, origin.m_123341_() + radius,
                    origin.m_123343_() - radius, origin.m_123343_() + radius);
            HashSet<BlockPos> ordinarySurfaceLoot = new HashSet<>();
            for (SurvivalSitePlanner.Site site : scattered) for (SurvivalSitePlacer.Cell cell
                    : SurvivalSitePlacer.cells(site))
                if (cell.loot() != null) ordinarySurfaceLoot.add(cell.pos());
            report.put("offRoadPlacement", OffRoadSurvivalProbe.check(level, generator,
                    origin.m_123341_() - radius, origin.m_123341_() + radius,
                    origin.m_123343_() - radius, origin.m_123343_() + radius));
            // Counts collectors where the check on the block directly above passes.
            report.put("uncoveredRainCollectors",
                    collectors.stream().filter(pos -> level.m_45527_(pos.m_7494_())).count());

            ArrayList<Map<String, Object>> sources = new ArrayList<>();
            TreeMap<String, Integer> totals = new TreeMap<>();
            TreeMap<String, Integer> reachableTotals = new TreeMap<>();
            // Only block entities that are StorageBlockEntity world containers are counted, and
            // only inside the radius square; the chunk list alone can reach past it.
            for (LevelChunk chunk : chunks) for (BlockEntity raw : chunk.m_62954_().values())
                if (raw instanceof StorageBlockEntity storage && storage.isWorldContainer()) {
                    BlockPos pos = raw.m_58899_();
                    if (Math.abs(pos.m_123341_() - origin.m_123341_()) > radius
                            || Math.abs(pos.m_123343_() - origin.m_123343_()) > radius) continue;
                    int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                            pos.m_123341_(), pos.m_123343_());
                    // Skips containers more than 12 below the world-surface height unless they are
                    // survival-site loot cells. With surface 70, a container at Y 57 is skipped.
                    if (pos.m_123342_() < surface - 12 && !ordinarySurfaceLoot.contains(pos)) continue;
                    boolean standable = false;
                    boolean reachable = false;
                    // A container is standable if any horizontal neighbour at the same level, one
                    // below or one above is safe, and reachable if such a cell was found by the
                    // walk.
                    for (Direction direction : Direction.Plane.HORIZONTAL)
                        for (int step : new int[] {0, -1, 1}) {
                            BlockPos stand = pos.m_121945_(direction)
                                    .m_7918_(0, step, 0);
                            if (SpawnSafety.safeAt(level, stand)) {
                                standable = true;
                                if (open.contains(stand)) reachable = true;
                            }
                        }
                    StorageBlock block = (StorageBlock) storage.m_58900_().m_60734_();
                    // Rolls the container's generated loot table in the live world before its
                    // inventory is read.
                    storage.tryGenerateLoot(level, block.generatedLootTable());
                    TreeMap<String, Integer> items = new TreeMap<>();
                    TreeMap<String, Integer> categories = new TreeMap<>();
                    // Categories overlap: a non-crossbow weapon counts under both weapon and
                    // firearm, and a stack counts toward every category it meets.
                    for (int slot = 0; slot < storage.inventory().m_6643_(); slot++) {
                        ItemStack held = storage.inventory().m_8020_(slot);
                        if (held.m_41619_()) continue;
                        String id = BuiltInRegistries.f_257033_
                                .m_7981_(held.m_41720_()).toString();
                        items.merge(id, held.m_41613_(), Integer::sum);
                        if (held.m_41614_()) categories.merge("food", held.m_41613_(), Integer::sum);
                        if (held.m_41720_() instanceof RefillableWaterItem
                                && RefillableWaterItem.filled(held))
                            categories.merge("filledWater", held.m_41613_(), Integer::sum);
                        if (held.m_41720_() instanceof ClothingItem)
                            categories.merge("clothing", held.m_41613_(), Integer::sum);
                        if (held.m_41720_() instanceof WeaponItem weapon) {
                            categories.merge("weapon", held.m_41613_(), Integer::sum);
                            if (!weapon.itemId().equals("weapon_crossbow"))
                                categories.merge("firearm", held.m_41613_(), Integer::sum);
                        }
                    }
                    // Totals cover every counted container, while reachableTotals covers only
                    // containers connected to the walk.
                    for (Map.Entry<String, Integer> entry : categories.entrySet()) {
                        totals.merge(entry.getKey(), entry.getValue(), Integer::sum);
                        if (reachable) reachableTotals.merge(entry.getKey(),
                                entry.getValue(), Integer::sum);
                    }
                    // Distance is the rounded straight-line distance from world spawn.
                    sources.add(Map.of("pos", xyz(pos),
                            "distance", Math.round(Math.sqrt(pos.m_123331_(origin))),
                            "table", String.valueOf(storage.lootTable(null)),
                            "safeAdjacentStand", standable,
                            "openTerrainConnected", reachable,
                            "items", items, "categories", categories));
                }
            // Sorted nearest first, so the report lists closest containers first.
            sources.sort(java.util.Comparator.comparingLong(source -> ((Number)
                    source.get("distance")).longValue()));
            report.put("sources", sources);
            report.put("contents", totals);
            report.put("openTerrainConnectedContents", reachableTotals);
            report.put("smallSites", scattered);
            report.put("passed", true);
            report.put("scope", "Fresh actual dedicated-world spawn, FULL chunks, one natural roll "
                    + "per generated container. No actors/items supplied, rerolls or terrain edits. "
                    + "Static standing-cell connectivity excludes opening doors, swimming and "
                    + "jumping gaps; not a human survival route or universal seed guarantee.");
        } catch (Exception error) {
            report.put("passed", false);
            report.put("error", error.toString());
            LastDaysMod.LOGGER.error("Spawn resource audit failed", error);
        }
        // A write failure is rethrown wrapped. In every case the finally calls m_7570_(false) on
        // the server.
        try {
            Path output = Path.of(property);
            Files.createDirectories(output.toAbsolutePath().getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception error) { throw new RuntimeException(error); }
        finally { server.m_7570_(false); }
    }

    private static int[] xyz(BlockPos pos) {
        return new int[] {pos.m_123341_(), pos.m_123342_(), pos.m_123343_()};
    }
    /**
     * Aborts the audit with the message through an IllegalStateException, which the analysis catch
     * records.
     */
    private static void expect(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
