/*
 * Boots a second MinecraftServer whose levels are built from the pnw:post_nuclear_world preset.
 * Against it the tests check the mod's chunk generator and biome source, the worldgen and
 * structure commands, the structure journal, the generator codec and stray-dog spawning. The
 * server, the start it came from and the placed site's journal row live in static fields that are
 * filled once. world() builds the server, placedSite() generates and saves the nearest planned
 * site, and later tests reuse both, so whatever one test loads stays in the world for the next.
 * Commands go through the start's dispatcher with a source bound to this server, and one m_5705_
 * pass with an always-true supplier follows each command or batch of chunk loads.
 */
package com.torvatia.lastdays.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.torvatia.lastdays.entity.DogEntity;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.worldgen.audit.StructureGenerationJournal;
import example.HostStart;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** A second server whose overworld is made from the pnw:post_nuclear_world preset as the start does with -Dlevel-type. */
class PostNuclearWorldTest {
    /**
     * The preset id, which is also the key the codec test uses to read the world_preset files.
     */
    private static final ResourceLocation PRESET = new ResourceLocation("pnw:post_nuclear_world");
    private static HostStart start;
    private static MinecraftServer server;
    /**
     * The journal row of the site placedSite generated; null until the first call, then reused.
     */
    private static CompoundTag placed;

    /**
     * synchronized and null-checked so the server is created at most once. The 0L passed below is
     * not the generator's seed; the tests read 424242 from the preset.
     */
    private static synchronized ServerLevel world() throws Exception {
        if (server == null) {
            start = HostStart.boot();
            server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("pnw/world"), true);
            WorldLoader.createLevels(server, PRESET, 0L);
            server.m_5705_(() -> true);
        }
        return server.m_129783_();
    }

    private static PNWChunkGenerator generator() throws Exception {
        return assertInstanceOf(PNWChunkGenerator.class, world().m_7726_().m_8481_());
    }

    private static int height(int x, int z) throws Exception {
        return height(generator(), x, z);
    }

    private static int height(PNWChunkGenerator generator, int x, int z) throws Exception {
        // The generator is passed in so that a decoded or reseeded one can be asked too, with the
        // level and m_214994_ still taken from the preset world.
        return generator.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, world(), world().m_7726_().m_214994_());
    }

    /** Runs a command of the start's dispatcher in the preset world, as the console or as entity; returns what was sent back. */
    private static List<String> run(Entity as, String command) throws Exception {
        List<String> out = new ArrayList<>();
        ServerLevel level = world();
        // Replies are collected in out through the source's callback. The source has permission
        // level 4, the preset level and server, and as as its entity; null runs it as the console
        // at Vec3.f_82478_.
        start.server().m_129892_().m_230957_(new CommandSourceStack(m -> out.add(m.getString()), Vec3.f_82478_, level, 4, "Server",
                Component.m_237113_("Server"), server, as), command);
        server.m_5705_(() -> true);
        return out;
    }

    private static List<CompoundTag> journal(String list) throws Exception {
        return StructureGenerationJournal.get(world()).snapshot().m_128437_(list, Tag.TAG_COMPOUND).stream().map(CompoundTag.class::cast).toList();
    }

    /** Generates every chunk of the planned site nearest to spawn and saves the level; returns the site's journal row. */
    private static synchronized CompoundTag placedSite() throws Exception {
        if (placed != null) return placed;
        // Picks the PLANNED row nearest to 0,0; orElseThrow fails the caller when nothing is
        // planned.
        CompoundTag plan = journal("Planning").stream().filter(r -> r.m_128461_("Status").equals("PLANNED"))
                .min((a, b) -> Integer.compare(distance(a), distance(b))).orElseThrow();
        int[] origin = plan.m_128465_("Origin");
        // The origin's chunk is loaded first so that site can find the Structures row and its
        // Bounds. >> 4 turns a block coordinate into a chunk coordinate, e.g. -16..-1 into -1.
        world().m_6325_(origin[0] >> 4, origin[2] >> 4);
        server.m_5705_(() -> true);
        int[] bounds = site(plan).m_128465_("Bounds");
        // Bounds hold minX, minZ, maxX and maxZ, and every chunk between them is loaded; x
        // 1000..1040, for example, gives chunks 62..65.
        for (int cx = bounds[0] >> 4; cx <= bounds[2] >> 4; cx++) for (int cz = bounds[1] >> 4; cz <= bounds[3] >> 4; cz++) world().m_6325_(cx, cz);
        // Saving is needed because the summary and export tests expect the site's chunks marked
        // fully saved and its status FOOTPRINT_COMPLETED.
        server.m_195514_(true, true, true);
        server.m_5705_(() -> true);
        return placed = site(plan);
    }

    private static int distance(CompoundTag plan) {
        int[] origin = plan.m_128465_("Origin");
        // The Manhattan distance of the origin from 0,0 in x and z, ignoring y: (300, 70, -40)
        // gives 340.
        return Math.abs(origin[0]) + Math.abs(origin[2]);
    }

    private static CompoundTag site(CompoundTag plan) throws Exception {
        // The key is the template followed by the origin's three ints, all joined by colons, e.g.
        // T:10:70:-5 for template T at (10,70,-5).
        String key = plan.m_128461_("Template") + ":" + Arrays.stream(plan.m_128465_("Origin")).mapToObj(String::valueOf).reduce((a, b) -> a + ":" + b).orElseThrow();
        return journal("Structures").stream().filter(r -> r.m_128461_("Key").equals(key)).findFirst().orElseThrow();
    }

    @Test
    void presetWorldGeneratesItsSpawnChunksThroughTheModsGenerator() throws Exception {
        ServerLevel level = world();
        PNWBiomeSource biomes = assertInstanceOf(PNWBiomeSource.class, generator().m_62218_());
        // The preset's seed, 424242, reaches both the generator and the biome source, not the 0L
        // given to createLevels.
        assertEquals(424242L, generator().configuredSeed());
        assertEquals(424242L, biomes.seed());
        // x and z -16..31 cover the 3 by 3 chunks -1..1 around spawn. Each column needs its chunk
        // present, a block at the generator's height that fails m_60795_, and Blocks.f_50752_ at
        // m_141937_.
        for (int x = -16; x < 32; x++) for (int z = -16; z < 32; z++) {
            assertNotNull(level.m_7726_().m_7131_(x >> 4, z >> 4));
            assertFalse(level.m_8055_(new BlockPos(x, height(x, z), z)).m_60795_(), "terrain at " + x + "," + z);
            assertTrue(level.m_8055_(new BlockPos(x, level.m_141937_(), z)).m_60713_(Blocks.f_50752_));
        }
        BlockPos spawn = level.m_220360_();
        // Spawn sits one block above the generator's surface height at 0,0.
        assertEquals(new BlockPos(0, height(0, 0) + 1, 0), spawn);
        Holder<Biome> biome = level.m_204166_(spawn);
        assertEquals("pnw", biome.m_203543_().orElseThrow().m_135782_().m_135827_());
        // y >> 2 turns the spawn's block height into the biome source's quarter-block coordinate,
        // and the source must give the same biome the level holds.
        assertEquals(biomes.m_203407_(0, spawn.m_123342_() >> 2, 0, level.m_7726_().m_214994_().m_224579_()), biome);
    }

    @Test
    void sampleReportsTheSpawnColumn() throws Exception {
        BlockPos spawn = world().m_220360_();
        // Run as the console, whose position is 0,0, so the sample reads the spawn column.
        List<String> out = run(null, "/pnw worldgen sample");
        assertTrue(out.contains("Position: 0," + spawn.m_123342_() + ",0"), out::toString);
        assertTrue(out.contains("Height: " + height(0, 0)), out::toString);
        assertTrue(out.contains("Biome: " + world().m_204166_(spawn).m_203543_().orElseThrow().m_135782_()), out::toString);
        assertTrue(out.contains("Generator: PNWChunkGenerator | source=PNWBiomeSource"), out::toString);
    }

    @Test
    void scanWritesItsJsonAndCsv() throws Exception {
        List<String> out = run(null, "/pnw worldgen scan 64 16");
        // Radius 64 and step 16 give 2*64/16+1 = 9 points per side, 81 in all. Every point's biome
        // is counted, so the biome counts also sum to 81.
        assertTrue(out.contains("[PNW worldgen full] scanned points=81 radius=64 step=16"), out::toString);
        // The Saved line lists the JSON path and the CSV path separated by " | ".
        String[] files = out.stream().filter(l -> l.startsWith("Saved: ")).findFirst().orElseThrow().substring(7).split(" \\| ");
        Path json = Path.of(files[0]), csv = Path.of(files[1]);
        assertTrue(json.startsWith(FMLPaths.GAMEDIR.get().toAbsolutePath()), json::toString);
        JsonObject result = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
        assertEquals(81, result.get("totalPoints").getAsInt());
        assertEquals("PNWBiomeSource", result.get("biomeSource").getAsString());
        assertEquals(81, result.getAsJsonObject("biomeCounts").entrySet().stream().mapToInt(e -> e.getValue().getAsInt()).sum());
        assertTrue(result.getAsJsonObject("biomeCounts").keySet().stream().allMatch(id -> id.startsWith("pnw:")));
        assertTrue(result.get("minHeight").getAsInt() <= height(0, 0) && height(0, 0) <= result.get("maxHeight").getAsInt());
        // The CSV's second line starts with mode, point count, radius and step.
        assertTrue(Files.readAllLines(csv).get(1).startsWith("full,81,64,16,"));
        // The radius argument is capped at 10000, and the parser's error comes back as command
        // output.
        assertTrue(run(null, "/pnw worldgen scan 10001 16").contains("Integer must not be more than 10000, found 10001"));
    }

    @Test
    void settlementScanCountsThePlannedSettlementAround() throws Exception {
        int[] origin = placedSite().m_128465_("Origin");
        ServerPlayer scout = new ServerPlayer(server, world(), new GameProfile(UUID.randomUUID(), "Scout"));
        // The scout stands at the site's origin, so the scan is centred there; radius 256 and step
        // 32 give 17 points per side, 289 in all.
        scout.m_6034_(origin[0], origin[1], origin[2]);
        List<String> out = run(scout, "/pnw worldgen settlements 256 32");
        assertTrue(out.contains("[PNW worldgen settlements] scanned points=289 radius=256 step=32"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Settlement points=") && !l.startsWith("Settlement points=0 ")), out::toString);
        assertTrue(out.contains("PASS: settlements not in water [settlements in water check] -> PASS"), out::toString);
        // Nothing is planned near the world's spawn.
        assertTrue(run(null, "/pnw worldgen settlements 256 32").contains("Settlement points=0 (0.00%)"));
        // Backs the zero count from spawn by requiring every PLANNED origin to lie more than 320
        // from 0,0 in x plus z.
        assertTrue(journal("Planning").stream().filter(r -> r.m_128461_("Status").equals("PLANNED")).allMatch(r -> distance(r) > 320));
    }

    @Test
    void summaryReportsPlannedAndPlacedSites() throws Exception {
        CompoundTag site = placedSite();
        List<String> out = run(null, "/ldstructures summary");
        // planned is counted from the journal and must equal the place-chosen count that the
        // Russian-language summary line prints.
        long planned = journal("Planning").stream().filter(r -> r.m_128461_("Status").equals("PLANNED")).count();
        assertTrue(planned > 0);
        assertTrue(out.stream().anyMatch(l -> l.contains("план: место выбрано=" + planned + ",")), out::toString);
        // The expected row is built from the site's template and origin followed by its chunk
        // counts: every expected chunk processed and fully saved, e.g. 4/4 and FULL 4 for a
        // four-chunk site.
        String row = site.m_128461_("Template") + " " + Arrays.toString(site.m_128465_("Origin")) + " · площадь обработана, готовые чанки сохранены · чанки ";
        int chunks = site.m_128451_("ExpectedChunks");
        assertTrue(out.contains(row + chunks + "/" + chunks + " · FULL сохранение " + chunks), out::toString);
        // At least one of the site's chunks must have recorded a write of something other than
        // air.
        assertTrue(site.m_128469_("Chunks").m_128431_().stream().mapToInt(c -> site.m_128469_("Chunks").m_128469_(c).m_128451_("NonAirWrites")).sum() > 0);
        // Filtered to village, the summary leaves this site's row out.
        assertFalse(run(null, "/ldstructures summary village").stream().anyMatch(l -> l.startsWith(row)));
    }

    @Test
    void exportWritesTheJournal() throws Exception {
        CompoundTag site = placedSite();
        List<String> out = run(null, "/ldstructures export");
        // The first reply is a fixed Russian prefix followed by the report path, which must lie
        // under the preset world's lastdays-reports folder.
        Path report = Path.of(out.get(0).substring("Отчёт записан: ".length()));
        assertTrue(report.startsWith(FMLPaths.GAMEDIR.get().toAbsolutePath().resolve("pnw/world/lastdays-reports")), report::toString);
        String text = Files.readString(report);
        // The report must hold the site's key, the completed status and the overworld dimension.
        assertTrue(text.contains("Key:\"" + site.m_128461_("Key") + "\""), text);
        assertTrue(text.contains("Status:\"FOOTPRINT_COMPLETED\""));
        assertTrue(text.contains("Dimension:\"minecraft:overworld\""));
    }

    @Test
    void generatorCodecReadsThePresetWithItsDefaultsAndRefusesUnknownBiomes() throws Exception {
        // The preset world first: the codec looks its biomes up in the registries the start fills.
        PNWChunkGenerator preset = generator();
        // The generator body is deep-copied from the preset data, so the edits to body below leave
        // that data alone.
        JsonObject body = WorldLoader.read("worldgen/world_preset").get(PRESET).getAsJsonObject("dimensions")
                .getAsJsonObject("minecraft:overworld").getAsJsonObject("generator").deepCopy();
        PNWChunkGenerator decoded = PNWChunkGenerator.CODEC.parse(JsonOps.INSTANCE, body).result().orElseThrow();
        // Nine points on the diagonal x = z, from -512 to 512 in steps of 128, must match the
        // preset's own generator.
        for (int x = -512; x <= 512; x += 128) assertEquals(height(preset, x, x), height(decoded, x, x));
        // Edits to body pile up: base_variance -3 stays in for the reseed and for the
        // unknown-biome parse below.
        body.addProperty("base_variance", -3);
        decoded = PNWChunkGenerator.CODEC.parse(JsonOps.INSTANCE, body).result().orElseThrow();
        JsonObject encoded = PNWChunkGenerator.CODEC.encodeStart(JsonOps.INSTANCE, decoded).result().orElseThrow().getAsJsonObject();
        // A base_variance of -3 comes back as 1 when encoded. The fields the body leaves unset
        // take their defaults: base level 70, seed 424242 and city biome pnw:pnw_city.
        assertEquals(1, encoded.get("base_variance").getAsInt());
        assertEquals(70, decoded.configuredBaseLevel());
        assertEquals(424242L, encoded.get("seed").getAsLong());
        assertEquals("pnw:pnw_city", encoded.getAsJsonObject("biome_source").get("city").getAsString());
        body.addProperty("seed", 7L);
        PNWChunkGenerator reseeded = PNWChunkGenerator.CODEC.parse(JsonOps.INSTANCE, body).result().orElseThrow();
        int differ = 0;
        // Compares 17 heights along z = 0 from -2048 to 2048 with the preset generator; at least
        // one must differ under seed 7.
        for (int x = -2048; x <= 2048; x += 256) if (height(x, 0) != height(reseeded, x, 0)) differ++;
        assertNotEquals(0, differ);
        body.getAsJsonObject("biome_source").addProperty("lake", "pnw:no_such_biome");
        // An unknown lake biome makes parse return an error, not a result, and the error names the
        // id.
        assertTrue(PNWChunkGenerator.CODEC.parse(JsonOps.INSTANCE, body).error().orElseThrow().message().contains("pnw:no_such_biome"));
    }

    /** Loads the 4 by 4 new chunks from chunk x,z with ldStrayDogs as given; returns the mobs that came with them. */
    private static List<Entity> newCreatures(int x, int z, boolean strayDogs) throws Exception {
        // The rule's value is kept in was and put back in finally, so callers after this one see
        // it unchanged.
        var rule = LastDaysRules.rules(world()).m_46170_(LastDaysRules.STRAY_DOGS);
        boolean was = rule.m_46223_();
        rule.m_46246_(strayDogs, server);
        try {
            for (int cx = x; cx < x + 4; cx++) for (int cz = z; cz < z + 4; cz++) world().m_6325_(cx, cz);
            server.m_5705_(() -> true);
        } finally {
            rule.m_46246_(was, server);
        }
        List<Entity> out = new ArrayList<>();
        // Keeps only the entities inside the 64 by 64 block square of those chunks; chunk x 300,
        // for example, gives blocks 4800..4863.
        for (Entity e : world().m_8583_())
            if (e.m_20185_() >= x * 16 && e.m_20185_() < x * 16 + 64 && e.m_20189_() >= z * 16 && e.m_20189_() < z * 16 + 64) out.add(e);
        return out;
    }

    @Test
    void strayDogsComeWithNewChunksOnlyWhileTheirRuleIsOn() throws Exception {
        // Fields whose new chunks bring stray dogs when the rule is on (with the rule on, the first square brings four).
        List<Entity> off = newCreatures(300, 300, false), on = newCreatures(304, 304, true);
        assertEquals(List.of(), off, "creatures came with new chunks while ldStrayDogs was off");
        assertFalse(on.isEmpty(), "no stray dog came while ldStrayDogs was on");
        // Every creature must be a DogEntity whose persistent data has LastDaysRankNatural set to
        // true.
        assertTrue(on.stream().allMatch(d -> d instanceof DogEntity && d.getPersistentData().m_128471_("LastDaysRankNatural")),
                "a new chunk's creature was not a stray dog finalized as a natural spawn");
    }

    @Test
    void journalStatusFollowsWritesFailuresAndSavedChunks() throws Exception {
        // Status comes from hand-built records. No chunks gives NO_CONFIRMED_BLOCKS, and one
        // placed, unsaved chunk of two expected gives PARTIAL. Both chunks with one unsaved gives
        // AWAITING_FULL_CHUNKS, and both saved gives FOOTPRINT_COMPLETED even though one had no
        // writes. A REFUSED chunk gives PARTIAL_WITH_FAILURES, and a lone EXCEPTION chunk gives
        // REFUSED_OR_ERROR.
        assertEquals("NO_CONFIRMED_BLOCKS", StructureGenerationJournal.status(record(2)));
        assertEquals("PARTIAL", StructureGenerationJournal.status(record(2, chunk("PLACED", 5, false))));
        assertEquals("AWAITING_FULL_CHUNKS", StructureGenerationJournal.status(record(2, chunk("PLACED", 5, true), chunk("NO_WRITES", 0, false))));
        assertEquals("FOOTPRINT_COMPLETED", StructureGenerationJournal.status(record(2, chunk("PLACED", 5, true), chunk("NO_WRITES", 0, true))));
        assertEquals("PARTIAL_WITH_FAILURES", StructureGenerationJournal.status(record(2, chunk("PLACED", 5, true), chunk("REFUSED", 0, true))));
        assertEquals("REFUSED_OR_ERROR", StructureGenerationJournal.status(record(1, chunk("EXCEPTION", 0, true))));
        // The journal survives a save and load with its rows and saved-chunk marks.
        CompoundTag site = placedSite();
        // m_7176_ writes the journal into a new tag, and load builds a fresh journal from that
        // tag. Its snapshot must keep the site's row with its status and the same number of
        // Planning rows.
        CompoundTag saved = StructureGenerationJournal.get(world()).m_7176_(new CompoundTag());
        CompoundTag reloaded = StructureGenerationJournal.load(saved).snapshot();
        assertTrue(reloaded.m_128437_("Structures", Tag.TAG_COMPOUND).stream().map(CompoundTag.class::cast)
                .anyMatch(r -> r.m_128461_("Key").equals(site.m_128461_("Key")) && r.m_128461_("Status").equals("FOOTPRINT_COMPLETED")));
        assertEquals(saved.m_128437_("Planning", Tag.TAG_COMPOUND).size(), reloaded.m_128437_("Planning", Tag.TAG_COMPOUND).size());
    }

    /**
     * Builds one chunk entry holding the three fields status reads: Status, NonAirWrites and
     * FullSaveObserved.
     */
    private static CompoundTag chunk(String status, int writes, boolean saved) {
        CompoundTag chunk = new CompoundTag();
        chunk.m_128359_("Status", status);
        chunk.m_128405_("NonAirWrites", writes);
        chunk.m_128379_("FullSaveObserved", saved);
        return chunk;
    }

    /**
     * Chunks are keyed "i,0" so each gets its own key. ExpectedChunks may be larger than the
     * number of entries given, as in the PARTIAL case.
     */
    private static CompoundTag record(int expected, CompoundTag... chunks) {
        CompoundTag record = new CompoundTag(), all = new CompoundTag();
        for (int i = 0; i < chunks.length; i++) all.m_128365_(i + ",0", chunks[i]);
        record.m_128365_("Chunks", all);
        record.m_128405_("ExpectedChunks", expected);
        return record;
    }
}
