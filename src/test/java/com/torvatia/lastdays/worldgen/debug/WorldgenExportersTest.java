/*
 * Runs the worldgen debug exporters the way they are launched and checks the files they write. The
 * preview and navigation tests call each tool's main method and parse its JSON output. The voxel
 * tests share one server with the pnw:post_nuclear_world levels at seed 42, built lazily by
 * pnwServer. They drive VoxelWorldExporter through its server-started handler, and capture sets
 * the lastdays.voxel.* system properties that handler reads. All output goes under
 * target/test-run/exporters.
 */
package com.torvatia.lastdays.worldgen.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import example.HostStart;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldLoader;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.Test;

class WorldgenExportersTest {
    private static final Path OUT = Path.of("target/test-run/exporters");
    /**
     * Built on first use and then reused by both voxel tests, so the levels are created once per
     * run.
     */
    private static MinecraftServer pnw;

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Synchronized so that tests running in parallel cannot build two servers.
     */
    private static synchronized MinecraftServer pnwServer() throws Exception {
        if (pnw == null) {
            HostStart.boot();
            pnw = new MinecraftServer(OUT.resolve("pnw/world"), true);
            WorldLoader.createLevels(pnw, new ResourceLocation("pnw:post_nuclear_world"), 42L);
        }
        return pnw;
    }

    /** Server start with the voxel properties given (x, z, radius, miny, maxy, output), as a server started with -Dlastdays.voxel.* would run it. */
    private static void capture(MinecraftServer server, Map<String, String> properties) {
        properties.forEach((key, value) -> System.setProperty("lastdays.voxel." + key, value));
        try {
            VoxelWorldExporter.started(new ServerStartedEvent(server));
        } finally {
            // Only the keys that were passed are cleared, so a key that was left out (as in the
            // missing-z case) is simply absent afterwards rather than carried over.
            properties.keySet().forEach(key -> System.clearProperty("lastdays.voxel." + key));
        }
    }

    @Test
    void worldPreviewWritesTheSampledGridAndPlan() throws Exception {
        Path file = OUT.resolve("preview/preview.json");
        // With centre (100, -100), 64 as half-width and 16 as spacing, the grid spans 36..164 by
        // -164..-36: 9 points per side, 81 cells. The first and last cells show the order runs
        // from the low corner to the high one.
        WorldPreviewExporter.main(new String[] {"5", "100", "-100", "64", "16", file.toString()});
        JsonObject preview = json(file);
        assertEquals("5", preview.get("seed").getAsString());
        JsonArray cells = preview.getAsJsonArray("cells");
        assertEquals(81, cells.size());
        assertEquals(List.of(36, -164), List.of(cells.get(0).getAsJsonObject().get("x").getAsInt(), cells.get(0).getAsJsonObject().get("z").getAsInt()));
        assertEquals(List.of(164, -36), List.of(cells.get(80).getAsJsonObject().get("x").getAsInt(), cells.get(80).getAsJsonObject().get("z").getAsInt()));
        for (JsonElement e : preview.getAsJsonArray("objects")) {
            JsonObject o = e.getAsJsonObject();
            JsonArray b = o.getAsJsonArray("bounds");
            // Only x is checked against its bounds entries (index 0 and 2).
            assertTrue(b.get(0).getAsInt() <= o.get("x").getAsInt() && o.get("x").getAsInt() <= b.get(2).getAsInt(), o.toString());
        }
    }

    @Test
    void worldPreviewRefusesOutOfRangeGrids() {
        // Each row departs from a valid request in one way: half-width 15, spacing 0, spacing 65
        // against half-width 64, half-width 2048 at spacing 1, or a centre coordinate of 29999990
        // on x or of -29999990 on z.
        for (String[] args : new String[][] {{"5", "0", "0", "15", "8"}, {"5", "0", "0", "64", "0"}, {"5", "0", "0", "64", "65"},
                {"5", "0", "0", "2048", "1"}, {"5", "29999990", "0", "64", "8"}, {"5", "0", "-29999990", "64", "8"}}) {
            Path file = OUT.resolve("refused/" + String.join("_", args) + ".json");
            String[] full = {args[0], args[1], args[2], args[3], args[4], file.toString()};
            assertThrows(IllegalArgumentException.class, () -> WorldPreviewExporter.main(full), String.join(" ", args));
            // The refusal must come before anything is written.
            assertFalse(Files.exists(file));
        }
        // A non-numeric seed surfaces as the number parse error itself.
        assertThrows(NumberFormatException.class, () -> WorldPreviewExporter.main(new String[] {"five", "0", "0", "64", "8", "x.json"}));
    }

    @Test
    void navigationAuditListsPlannedSitesNearestFirst() throws Exception {
        Path file = Files.createDirectories(OUT.resolve("navigation")).resolve("sites.json");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The tool's console output is captured so its one-line summary can be compared; the real
        // stream is restored in finally even if main throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            NavigationPlanningAudit.main(new String[] {"12345", "300", "-200", file.toString()});
        } finally {
            System.setOut(out);
        }
        JsonArray sites = json(file).getAsJsonArray("sites");
        assertFalse(sites.isEmpty());
        double last = -1;
        long airfields = 0;
        for (JsonElement e : sites) {
            JsonObject s = e.getAsJsonObject();
            assertTrue(Set.of("airfield", "city", "village", "gas_station").contains(s.get("settlementType").getAsString()));
            // Distance from the query point (300, -200); sites must come in non-decreasing order,
            // and last starts at -1 so the first site always passes.
            double distance = Math.hypot(s.get("x").getAsInt() - 300, s.get("z").getAsInt() + 200);
            assertTrue(distance >= last);
            last = distance;
            if (s.get("settlementType").getAsString().equals("airfield")) airfields++;
        }
        assertEquals("PLANNED SITES " + sites.size() + " AIRFIELDS " + airfields, printed.toString(StandardCharsets.UTF_8).strip());
        // Without the fourth argument (the output path), main fails on the missing array element.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> NavigationPlanningAudit.main(new String[] {"12345", "0", "0"}));
    }

    @Test
    void voxelCaptureAtServerStartWritesTheGeneratedBlocks() throws Exception {
        MinecraftServer server = pnwServer();
        Path file = OUT.resolve("voxel/capture.json");
        Files.deleteIfExists(file);
        capture(server, Map.of("x", "0", "z", "0", "radius", "8", "miny", "60", "maxy", "90", "output", file.toString()));
        JsonObject voxels = json(file);
        assertTrue(voxels.getAsJsonObject("settlementPlanning").get("passed").getAsBoolean());
        // Radius 8 around (0, 0) with y from 60 to 90 gives the box -8..8 by 60..90 by -8..8.
        assertEquals("[-8,60,-8,8,90,8]", voxels.get("bounds").toString());
        List<String> palette = voxels.getAsJsonArray("palette").asList().stream().map(JsonElement::getAsString).toList();
        assertEquals("minecraft:air", palette.get(0));
        JsonArray runs = voxels.getAsJsonArray("runs");
        long total = 0, solid = 0;
        // runs is a flat list of (palette index, length) pairs. Palette index 0 is air, so any
        // other index counts toward the solid total.
        for (int i = 0; i < runs.size(); i += 2) {
            total += runs.get(i + 1).getAsInt();
            if (runs.get(i).getAsInt() != 0) solid += runs.get(i + 1).getAsInt();
        }
        // 17 = 2 * 8 + 1 columns on each horizontal axis and 31 = 90 - 60 + 1 layers, for 8959
        // blocks in all.
        assertEquals(17L * 17 * 31, total);
        assertEquals(voxels.get("nonAirBlocks").getAsLong(), solid);
        String first = palette.get(runs.get(0).getAsInt());
        // The first run must start at the low corner (-8, 60, -8). Its palette entry, cut at the
        // first '[' to drop block state, must equal the registry id of the block found there.
        String block = BuiltInRegistries.f_256975_.m_7981_(server.m_129783_().m_8055_(new BlockPos(-8, 60, -8)).m_60734_()).toString();
        assertEquals(block, first.split("\\[")[0]);
    }

    @Test
    void voxelCaptureRefusalsLeaveTheOutputAlone() throws Exception {
        Path file = OUT.resolve("voxel/refused.json");
        Files.createDirectories(file.getParent());
        // The file is pre-filled with "old", so the test can see whether any of the captures below
        // overwrote it.
        Files.writeString(file, "old");
        Map<String, String> good = Map.of("x", "0", "z", "0", "radius", "8", "miny", "60", "maxy", "90", "output", file.toString());
        // A server on which WorldLoader.createLevels never ran must be refused even with valid
        // properties.
        capture(new MinecraftServer(OUT.resolve("flat/world"), true), good);
        MinecraftServer server = pnwServer();
        // Each row changes one property of the valid set: radius 7 or 161, miny -65, maxy 320,
        // miny 91 (above maxy 90), or a non-numeric x.
        for (String[] change : new String[][] {{"radius", "7"}, {"radius", "161"}, {"miny", "-65"}, {"maxy", "320"}, {"miny", "91"}, {"x", "east"}}) {
            // The valid map came from Map.of, which cannot be changed, so each case edits a copy.
            Map<String, String> bad = new java.util.HashMap<>(good);
            bad.put(change[0], change[1]);
            capture(server, bad);
        }
        Map<String, String> missing = new java.util.HashMap<>(good);
        missing.remove("z");
        capture(server, missing);
        assertEquals("old", Files.readString(file));
    }
}
