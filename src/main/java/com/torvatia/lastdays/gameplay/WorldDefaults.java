/*
 * Applies a gameplay preset once per world when the server starts. The started handler collects
 * the overworld's game rules, game time, server type, configured preset and whether the generator
 * is PNWChunkGenerator, and initialize picks the effective preset from these. The
 * LastDaysRules.INITIALIZED rule is what limits this to a single run, and it is set whether or not
 * a preset was applied.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.worldgen.PNWChunkGenerator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class WorldDefaults {
    public enum InitialPreset { OFF, LOCAL, COOP, SERVER, HARDCORE, AUTO }

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.EnumValue<InitialPreset> PRESET;

    static {
        var b = new ForgeConfigSpec.Builder();
        PRESET = b.comment(
                "Initial gameplay preset for a new, unplayed dedicated-server world only.",
                "Existing worlds and presets chosen during world creation are preserved.",
                "AUTO enables SERVER for the Last Days terrain generator and leaves ordinary Minecraft worlds unchanged.",
                "Does not select the terrain generator; configure world generation separately.")
            .defineEnum("initialDedicatedPreset", InitialPreset.AUTO);
        SPEC = b.build();
    }

    private WorldDefaults() {}

    public static boolean initialize(GameRules rules, long playedTicks, boolean dedicatedServer, InitialPreset preset) {
        // Without terrain information, AUTO on a dedicated server resolves to OFF, and any
        // non-dedicated world also resolves to OFF.
        return initialize(rules, playedTicks, dedicatedServer, preset, false);
    }

    public static boolean initialize(GameRules rules, long playedTicks,
                                     boolean dedicatedServer, InitialPreset preset, boolean lastDaysTerrain) {
        // Returns false and leaves the rules untouched once an earlier start has run this.
        if (rules.getBoolean(LastDaysRules.INITIALIZED)) {
            return false;
        }
        // Non-dedicated servers ignore the configured preset and get LOCAL on Last Days terrain or
        // OFF otherwise. For example, a dedicated server with AUTO on PNW terrain resolves to
        // SERVER.
        InitialPreset effective = dedicatedServer ? preset
                : (lastDaysTerrain ? InitialPreset.LOCAL : InitialPreset.OFF);
        if (effective == InitialPreset.AUTO) {
            effective = lastDaysTerrain ? InitialPreset.SERVER : InitialPreset.OFF;
        }
        // A world that has already run (playedTicks above 0) gets no preset but is still marked
        // initialized, so no later start will apply one.
        if (playedTicks == 0L && effective != InitialPreset.OFF) {
            // Relies on LastDaysRules.Preset having constants named LOCAL, COOP, SERVER and
            // HARDCORE; AUTO and OFF never reach this line.
            LastDaysRules.apply(rules, LastDaysRules.Preset.valueOf(effective.name()));
        }
        rules.getRule(LastDaysRules.INITIALIZED).set(true, null);
        return true;
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        // The overworld's game time serves as the played-ticks count, so only a world that has not
        // yet ticked reads 0.
        initialize(level.getGameRules(), level.getGameTime(), server.isDedicatedServer(), PRESET.get(),
                level.getChunkSource().getGenerator() instanceof PNWChunkGenerator);
    }
}
