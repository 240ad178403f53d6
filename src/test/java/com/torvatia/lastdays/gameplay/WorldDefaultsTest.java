/*
 * Checks how a world's starting game rules are chosen at first start. state() reads the four rules
 * a preset decides, in the order INITIALIZED, ENABLED, PVP, DESTRUCTION. firstStart() runs
 * WorldDefaults.initialize on fresh rules and demands that it report initializing them. One test
 * runs the full start path from a rewritten config file on a new server, and the other calls
 * initialize directly across presets, server kinds, terrain and played time.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.gameplay.WorldDefaults.InitialPreset;
import example.HostStart;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldDefaultsTest {
    private static List<Boolean> state(GameRules rules) {
        return List.of(rules.m_46207_(LastDaysRules.INITIALIZED), rules.m_46207_(LastDaysRules.ENABLED),
            rules.m_46207_(LastDaysRules.PVP), rules.m_46207_(LastDaysRules.DESTRUCTION));
    }

    private static List<Boolean> firstStart(InitialPreset preset, long played, boolean dedicated, boolean lastDaysTerrain) {
        GameRules rules = new GameRules();
        assertTrue(WorldDefaults.initialize(rules, played, dedicated, preset, lastDaysTerrain));
        return state(rules);
    }

    @Test
    void configuredPresetAppliesAtFirstStartOfADedicatedWorld(@TempDir Path dir) throws Exception {
        HostStart.boot();
        ModConfig config = ModLoadingContext.get().configs().stream().filter(c -> c.getFileName().equals("lastdays-common.toml")).findFirst().orElseThrow();
        Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
        // The file is read first so that the finally block can write it back and reload it
        // whatever happens.
        String original = Files.readString(file);
        try {
            // Replaces whatever value the preset line holds with SERVER before the config is
            // reloaded.
            Files.writeString(file, original.replaceAll("initialDedicatedPreset = .*", "initialDedicatedPreset = \"SERVER\""));
            config.load();
            MinecraftServer server = new MinecraftServer(dir.resolve("world"), true);
            WorldDefaults.started(new ServerStartedEvent(server));
            GameRules rules = server.m_129783_().m_46469_();
            // This start enables the mode with PVP and without destruction, and it sets the loot
            // timer to 45.
            assertEquals(List.of(true, true, true, false), state(rules));
            assertEquals(45, rules.m_46215_(LastDaysRules.LOOT_MINUTES));
            // Switching PVP off and starting again shows that a second start leaves an initialized
            // world's rules alone.
            rules.m_46170_(LastDaysRules.PVP).m_46246_(false, server);
            WorldDefaults.started(new ServerStartedEvent(server));
            assertFalse(rules.m_46207_(LastDaysRules.PVP));
        } finally {
            Files.writeString(file, original);
            config.load();
        }
    }

    @Test
    void presetFollowsServerKindTerrainAndPlayedTime() {
        // Every row reports INITIALIZED. In these rows AUTO enables the mode only with the mod's
        // terrain, HARDCORE and COOP enable it without PVP, and SERVER leaves it off.
        assertEquals(List.of(true, false, false, true), firstStart(InitialPreset.SERVER, 1200L, true, false));
        assertEquals(List.of(true, true, true, false), firstStart(InitialPreset.AUTO, 0L, true, true));
        assertEquals(List.of(true, false, false, true), firstStart(InitialPreset.AUTO, 0L, true, false));
        assertEquals(List.of(true, true, false, true), firstStart(InitialPreset.HARDCORE, 0L, false, true));
        assertEquals(List.of(true, false, false, true), firstStart(InitialPreset.SERVER, 0L, false, false));
        assertEquals(List.of(true, true, false, false), firstStart(InitialPreset.COOP, 0L, true, false));
    }
}
