/*
 * Runs the structure snapshot exporter two ways, through a Forge data run and through its main
 * method, and checks the JSON it writes under target/test-run/snapshots. dataRun sets the
 * exporter's options as system properties with the lastdays.structureSnapshot. prefix and posts
 * GatherDataEvent on the mod bus. It returns the generator's m_123917_ list, which the tests
 * compare with the exporter's provider name or expect to be empty. json and blockAt read written
 * files back for the assertions.
 */
package com.torvatia.lastdays.world.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import example.HostStart;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import net.minecraft.data.DataGenerator;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.Test;

class StructureSnapshotExporterTest {
    private static final Path OUT = Path.of("target/test-run/snapshots");

    /** A data run as Forge makes it: the event on the mod bus, then every provider added; the properties hold meanwhile. */
    private static List<String> dataRun(Map<String, String> properties) throws Exception {
        HostStart.boot();
        // System properties are JVM-wide, so they are set only for this run and removed in
        // finally, even when the run throws.
        properties.forEach((key, value) -> System.setProperty("lastdays.structureSnapshot." + key, value));
        try {
            DataGenerator generator = new DataGenerator();
            FMLJavaModLoadingContext.get().getModEventBus().post(new GatherDataEvent(generator));
            return generator.m_123917_();
        } finally {
            // Clears only the keys this call set, so the next dataRun starts without them.
            properties.keySet().forEach(key -> System.clearProperty("lastdays.structureSnapshot." + key));
        }
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void dataRunWritesOneSnapshotPerListedType() throws Exception {
        Path dir = OUT.resolve("data");
        // The type list "rural_camp, shelter" is split on its comma. The single provider's name
        // repeats the list, and the output directory gets one file per type, rural_camp.json and
        // shelter.json.
        assertEquals(List.of("Last Days structure snapshot: rural_camp, shelter"), dataRun(Map.of("type", "rural_camp, shelter", "output", dir.toString(), "seed", "7")));
        JsonObject camp = json(dir.resolve("rural_camp.json"));
        // Blocks in a snapshot are given relative to an origin of [0,0,0].
        assertEquals("[0,0,0]", camp.get("origin").toString());
        assertTrue(camp.getAsJsonArray("blocks").asList().stream().map(b -> b.getAsJsonObject().get("id").getAsString()).anyMatch(id -> id.startsWith("lastdays:")));
        assertTrue(json(dir.resolve("shelter.json")).getAsJsonArray("blocks").size() > 100);
    }

    @Test
    void mainWritesWhatTheDataRunWritesForTheSameTypeAndSeed() throws Exception {
        // With a single type, output names the file itself, data.json, rather than a directory.
        dataRun(Map.of("type", "metro_entrance", "output", OUT.resolve("same/data.json").toString(), "seed", "11"));
        // main takes type, seed and output path in that order; a fourth argument is accepted and
        // ignored.
        StructureSnapshotExporter.main(new String[] {"metro_entrance", "11", OUT.resolve("same/main.json").toString(), "ignored"});
        // Files.mismatch returns -1 only when the two files are identical byte for byte, so both
        // paths must format the snapshot the same way.
        assertEquals(-1L, Files.mismatch(OUT.resolve("same/data.json"), OUT.resolve("same/main.json")));
        assertTrue(Files.readString(OUT.resolve("same/main.json")).endsWith("}\n"));
    }

    @Test
    void seedListsCountsAndRefusals() throws Exception {
        Path dir = OUT.resolve("seeds");
        // seeds "1, 2" writes one file per seed, named seed-1 and seed-2 with no extension, and
        // countsOnly leaves the blocks list out.
        dataRun(Map.of("type", "metro_hall", "output", dir.toString(), "seeds", "1, 2", "countsOnly", "true"));
        for (String seed : new String[] {"seed-1", "seed-2"}) {
            JsonObject counts = json(dir.resolve(seed));
            assertFalse(counts.has("blocks"));
            assertTrue(counts.getAsJsonObject("blockCounts").entrySet().stream().mapToInt(e -> e.getValue().getAsInt()).sum() > 0);
            // Count keys hold no bracketed block-state properties.
            assertTrue(counts.getAsJsonObject("blockCounts").keySet().stream().noneMatch(id -> id.contains("[")));
        }

        Path none = OUT.resolve("none");
        // Without a type, or without an output, the run adds no provider and the list comes back
        // empty.
        assertEquals(List.of(), dataRun(Map.of("output", none.toString())));
        assertEquals(List.of(), dataRun(Map.of("type", "shelter")));

        // An unknown type fails inside the generator's run and reaches the caller wrapped in
        // CompletionException, whose cause names the type; no output directory is created.
        CompletionException unknown = assertThrows(CompletionException.class, () -> dataRun(Map.of("type", "nowhere", "output", none.toString())));
        assertInstanceOf(IllegalArgumentException.class, unknown.getCause());
        assertTrue(unknown.getCause().getMessage().contains("nowhere"));
        assertFalse(Files.exists(none));
        // A seed that is not a number surfaces as NumberFormatException itself, not wrapped.
        assertThrows(NumberFormatException.class, () -> dataRun(Map.of("type", "shelter", "output", none.toString(), "seed", "seven")));

        // With two arguments main throws IllegalArgumentException, and a non-numeric seed throws
        // NumberFormatException; in neither case is the output path created.
        assertThrows(IllegalArgumentException.class, () -> StructureSnapshotExporter.main(new String[] {"shelter", "1"}));
        assertThrows(NumberFormatException.class, () -> StructureSnapshotExporter.main(new String[] {"shelter", "x", none.toString()}));
        assertFalse(Files.exists(none));
    }

    /** The snapshot's block id at a position, or null where the snapshot holds air. */
    private static String blockAt(JsonObject snapshot, int x, int y, int z) {
        // A linear search over every block entry; the first entry at x,y,z wins, and no entry
        // gives null.
        return snapshot.getAsJsonArray("blocks").asList().stream().map(b -> b.getAsJsonObject())
            .filter(b -> b.get("x").getAsInt() == x && b.get("y").getAsInt() == y && b.get("z").getAsInt() == z)
            .map(b -> b.get("id").getAsString()).findFirst().orElse(null);
    }

    @Test
    void laboratoryKeepsEverySectorSignAndTheElbowCityItsFireStation() throws Exception {
        StructureSnapshotExporter.main(new String[] {"laboratory", "3", OUT.resolve("lab/laboratory.json").toString()});
        JsonObject lab = json(OUT.resolve("lab/laboratory.json"));
        // Sector n's sign stands at (x + 8, -17, z + 1) of its room; sectors 6 and 7 sit in the carved corridors.
        for (int[] sign : new int[][] {{110, 53}, {54, 81}})
            assertTrue(String.valueOf(blockAt(lab, sign[0], -17, sign[1])).startsWith("minecraft:oak_sign"), () -> java.util.Arrays.toString(sign));
        StructureSnapshotExporter.main(new String[] {"city_elbow", "3", OUT.resolve("lab/city_elbow.json").toString()});
        // The city_elbow snapshot, with the same seed 3, must hold the fire station block at
        // (83,0,-98).
        assertEquals("lastdays:block_house_creator_fire_station", blockAt(json(OUT.resolve("lab/city_elbow.json")), 83, 0, -98));
    }
}
