/*
 * Runs a one-shot census of mobs created during native chunk generation, active only when the
 * lastdays.wildlifeGenerationAudit system property names an output file. The FinalizeSpawn handler
 * counts CHUNK_GENERATION spawns by entity type and by biome into shared concurrent maps. The
 * END-phase server tick handler runs a staged sequence: on its first pass it picks a center and
 * requests every chunk within 160 blocks, then it waits 40 more ticks, then it counts mobs within
 * 176 blocks and writes those counts and its checks to a JSON report. The static generated and
 * done flags and the ticks counter carry that sequence from one tick to the next.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * One-time native chunk-generation census in a disposable audit world without players.
 * Chunks around a center are loaded, then the CHUNK_GENERATION spawns, their biomes
 * and the mobs still loaded in the area are written to a report.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class WildlifeGenerationAudit {
    private static final String OUTPUT = System.getProperty("lastdays.wildlifeGenerationAudit");
    /**
     * Keyed by entity type id; ConcurrentHashMap with LongAdder values lets increments arrive from
     * several threads without a lock, and snapshot later turns them into plain sums.
     */
    private static final Map<String, LongAdder> GENERATED = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> BIOMES = new ConcurrentHashMap<>();
    /**
     * generated flips once the chunks have been requested and done once the report has been
     * attempted; after done is set, every later tick returns at once.
     */
    private static boolean generated;
    private static boolean done;
    private static int ticks;
    private static int centerX;
    private static int centerZ;

    @SubscribeEvent
    public static void natural(MobSpawnEvent.FinalizeSpawn event) {
        // Spawns of any other type are ignored, so both maps count only chunk-generation
        // finalizations.
        if (OUTPUT == null || event.getSpawnType() != MobSpawnType.CHUNK_GENERATION) return;
        String id = BuiltInRegistries.f_256780_.m_7981_(event.getEntity().m_6095_()).toString();
        GENERATED.computeIfAbsent(id, ignored -> new LongAdder()).increment();
        // When the biome lookup yields no key, the spawn is tallied under "unknown".
        String biome = event.getLevel().m_204166_(event.getEntity().m_20183_())
            .m_203543_().map(key -> key.m_135782_().toString()).orElse("unknown");
        BIOMES.computeIfAbsent(biome, ignored -> new LongAdder()).increment();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (OUTPUT == null || done || event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel world = server.m_129783_();
        Path root = Path.of("").toAbsolutePath().normalize();
        // This guard sits before the try block and runs on every tick until done, so a wrong
        // working directory or a missing marker file throws out of the handler instead of
        // producing a failed report.
        if (!root.getFileName().toString().startsWith("wildlife-generation-audit-")
                || !Files.exists(root.resolve(".owned-wildlife-audit"))) {
            throw new IllegalStateException("Refuses non-fixture wildlife audit");
        }

        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        try {
            // The marker content must match exactly, including the trailing newline.
            require(Files.readString(root.resolve(".owned-wildlife-audit"))
                .equals("Disposable native wildlife generation audit\n"), "Wrong ownership marker");
            require(server.m_7416_() == 0, "Audit must contain no players");
            require(world.m_7726_().m_8481_() instanceof PNWChunkGenerator, "Wrong generator");
            if (!generated) {
                // Defaults come from the world position returned by m_220360_; the
                // lastdays.wildlifeX and lastdays.wildlifeZ properties override them.
                centerX = Integer.getInteger("lastdays.wildlifeX", world.m_220360_().m_123341_());
                centerZ = Integer.getInteger("lastdays.wildlifeZ", world.m_220360_().m_123343_());
                if (Boolean.getBoolean("lastdays.wildlifeCold")) {
                    // Diagnostic only: bounded search of the actual biome-source answer
                    // nearest to the world origin, without altering spawn data.
                    BiomeSource biomes = world.m_7726_().m_8481_().m_62218_();
                    Climate.Sampler sampler = world.m_7726_().m_214994_().m_224579_();
                    long best = Long.MAX_VALUE; boolean found = false;
                    // Grid of 65 by 65 points from -4096 to 4096 in steps of 128. Strict < keeps
                    // the first point found among ties: (-128, 0) is visited before (0, -128) and
                    // wins, although both have squared distance 16384.
                    for (int x = -4096; x <= 4096; x += 128) for (int z = -4096; z <= 4096; z += 128) {
                        long distance = (long) x * x + (long) z * z;
                        // Distance is tested first, so the biome query is skipped for points no
                        // closer than the current best; block coordinates are divided by four (x
                        // >> 2, z >> 2) and 20 is passed as the vertical argument.
                        if (distance < best && biomes.m_203407_(x >> 2, 20, z >> 2, sampler)
                            .m_203543_().map(key -> key.m_135782_().toString().equals("pnw:pnw_mountains")).orElse(false)) {
                            best = distance; centerX = x; centerZ = z; found = true;
                        }
                    }
                    require(found, "No cold biome in bounded diagnostic search");
                }
                // Shift binds looser than subtraction, so the bounds are (centerX - 160) >> 4 and
                // (centerX + 160) >> 4; with centerX 100 that is chunks -4 to 16, which is 21
                // columns.
                for (int x = centerX - 160 >> 4; x <= centerX + 160 >> 4; x++) {
                    for (int z = centerZ - 160 >> 4; z <= centerZ + 160 >> 4; z++) {
                        world.m_6325_(x, z);
                        // This per-chunk call is made only with the cold flag set, the case the
                        // report records as coldChunksKeptLoaded.
                        if (Boolean.getBoolean("lastdays.wildlifeCold")) world.m_8602_(x, z, true);
                    }
                }
                generated = true;
                // Returning here means tick counting starts only on the next tick.
                return;
            }
            // Waits 40 ticks after the chunk requests, and the census runs on the 40th.
            if (++ticks < 40) return;
            TreeMap<String, Integer> loaded = new TreeMap<>();
            for (Entity entity : world.m_8583_()) {
                // The box reaches 176 blocks, one chunk wider than the 160-block generation
                // radius; only Mob instances count, keyed by entity type id.
                if (entity instanceof Mob && Math.abs(entity.m_20185_() - centerX) <= 176
                        && Math.abs(entity.m_20189_() - centerZ) <= 176) {
                    loaded.merge(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString(), 1, Integer::sum);
                }
            }
            report.put("coldRegionSearch", Boolean.getBoolean("lastdays.wildlifeCold"));
            report.put("coldChunksKeptLoaded", Boolean.getBoolean("lastdays.wildlifeCold"));
            report.put("seed", world.m_7328_());
            report.put("center", new int[]{centerX, centerZ});
            report.put("radius", 160);
            report.put("players", server.m_7416_());
            report.put("naturalChunkGenerationFinalizations", snapshot(GENERATED));
            report.put("generationBiomes", snapshot(BIOMES));
            report.put("loadedMobsInArea", loaded);
            report.put("scope", "Actual native CHUNK_GENERATION events and subsequently loaded mobs; no players, commands, staged mobs or modified biome spawn weights. Events include initial spawn-area generation beyond the bounded loaded census.");
            report.put("passed", true);
        } catch (Exception error) {
            report.put("passed", false);
            report.put("error", error.toString());
            LastDaysMod.LOGGER.error("Native wildlife audit failed", error);
        }
        // Set before writing, so a failing write cannot make later ticks run the census again.
        done = true;
        try {
            Path output = Path.of(OUTPUT);
            Files.createDirectories(output.toAbsolutePath().getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception error) {
            throw new RuntimeException(error);
        } finally {
            // Runs whether or not the write succeeded.
            server.m_7570_(false);
        }
    }

    /**
     * Copies the current LongAdder sums into a TreeMap, so the report keys come out sorted and
     * later increments do not change the written values.
     */
    private static Map<String, Long> snapshot(Map<String, LongAdder> source) {
        TreeMap<String, Long> result = new TreeMap<>();
        source.forEach((key, value) -> result.put(key, value.sum()));
        return result;
    }

    /**
     * The IllegalStateException thrown here is caught in tick and recorded as the report error.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
