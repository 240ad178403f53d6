/*
 * Runs WeaponViewModelExporter.main in its full, mechanism and authoring modes, each writing JSON
 * to its own file under target/test-run/viewmodels, and checks the meshes, magazines and traces
 * each one produces.
 */
package com.torvatia.lastdays.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class WeaponViewModelExporterTest {
    private static final Path OUT = Path.of("target/test-run/viewmodels");

    private static JsonObject export(String file, String... args) throws Exception {
        Path out = OUT.resolve(file);
        // Deleting first means a file left by an earlier run cannot pass for this run's output.
        Files.deleteIfExists(out);
        String[] all = new String[args.length + 1];
        // The output path always goes first, followed by the mode's own arguments.
        all[0] = out.toString();
        System.arraycopy(args, 0, all, 1, args.length);
        WeaponViewModelExporter.main(all);
        return JsonParser.parseString(Files.readString(out)).getAsJsonObject();
    }

    /** The three modes of the exporter's main, as the README runs them with -Dexec.mainClass. */
    @Test
    void eachModeWritesItsMeshes() throws Exception {
        JsonObject full = export("aks74u.json", "weapon_aks74u");
        assertTrue(full.getAsJsonObject("meshes").keySet().containsAll(List.of("body", "magazine", "magazine_ak74", "sourceMagazine", "bolt")));
        assertEquals(Set.of("ammo_ak74m", "ammo_ak74"), full.getAsJsonObject("groundMagazines").keySet());
        JsonObject mechanism = export("mechanism.json", "--mechanism", "weapon_ak74m");
        assertEquals(Set.of("body", "bolt"), mechanism.getAsJsonObject("meshes").keySet());
        JsonObject authoring = export("authoring.json", "--authoring", "weapon_ak74m", "viewmodels/ak545-handling.json");
        assertTrue(authoring.get("authoring").getAsBoolean());
        // Authoring mode must produce as many traces as the full export does.
        assertEquals(full.getAsJsonArray("traces").size(), authoring.getAsJsonArray("traces").size());
    }
}
