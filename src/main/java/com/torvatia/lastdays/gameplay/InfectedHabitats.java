/*
 * Loads infected habitat profiles from a bundled JSON resource and uses them to decide which
 * generated storage containers act as infected spawn sources, what mix and group size they give,
 * and when they may spawn again. Profiles are read and checked once at class load, and loot tables
 * are then mapped to profiles by name. profile() picks a habitat by the container's loot table,
 * sourcesNear() gathers candidates in loaded chunks around a player, and ready() and markCluster()
 * share a game-time stamp in each container's persistent data that enforces the cooldown.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.InfectedEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class InfectedHabitats {
    /**
     * Persistent-data key holding the game time of the last population; ready() reads it and
     * markCluster() writes it.
     */
    private static final String LAST = "LastDaysInfectedSpawnAt";

    /**
     * group and nearbyLimit bound the spawn counts, cooldownSeconds is the refill delay, and
     * normal, runner and screamer are percentage weights that add up to 100.
     */
    record Profile(String name, int group, int nearbyLimit, int cooldownSeconds,
                   int normal, int runner, int screamer) {
        InfectedEntity.Kind choose(RandomSource random) {
            // Roll from 0 to 99 against cumulative weights; with normal 60 and runner 25, rolls
            // 0–59 give NORMAL, 60–84 RUNNER and 85–99 SCREAMER.
            int roll = random.m_188503_(100);
            return roll < normal ? InfectedEntity.Kind.NORMAL
                    : roll < normal + runner ? InfectedEntity.Kind.RUNNER : InfectedEntity.Kind.SCREAMER;
        }
    }

    private static final Map<String, Profile> PROFILES = new HashMap<>();
    private static final Map<ResourceLocation, Profile> TABLES = new HashMap<>();

    static {
        try (InputStream input = InfectedHabitats.class.getResourceAsStream(
                "/assets/lastdays/content/infected_habitats.json")) {
            if (input == null) throw new IllegalStateException("Missing infected habitats");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            root.getAsJsonObject("profiles").entrySet().forEach(entry -> {
                JsonObject row = entry.getValue().getAsJsonObject();
                Profile p = new Profile(entry.getKey(), row.get("group").getAsInt(),
                        row.get("nearbyLimit").getAsInt(), row.get("cooldownSeconds").getAsInt(),
                        row.get("normal").getAsInt(), row.get("runner").getAsInt(),
                        row.get("screamer").getAsInt());
                // Any out-of-range value fails class loading: group 1–4, nearbyLimit from group up
                // to 8, cooldown 0–3600 seconds, and non-negative weights adding up to 100.
                if (p.group < 1 || p.group > 4 || p.nearbyLimit < p.group || p.nearbyLimit > 8
                        || p.cooldownSeconds < 0 || p.cooldownSeconds > 3_600
                        || p.normal < 0 || p.runner < 0 || p.screamer < 0
                        || p.normal + p.runner + p.screamer != 100)
                    throw new IllegalStateException("Invalid infected habitat " + entry.getKey());
                PROFILES.put(entry.getKey(), p);
            });
            if (!PROFILES.containsKey("ambient"))
                throw new IllegalStateException("Missing ambient infected profile");
            // Tables map a loot-table id to a profile name; profiles are read first so every name
            // can be resolved, and an unknown name is fatal.
            root.getAsJsonObject("tables").entrySet().forEach(entry -> {
                Profile profile = PROFILES.get(entry.getValue().getAsString());
                if (profile == null)
                    throw new IllegalStateException("Unknown infected habitat " + entry.getKey());
                TABLES.put(ResourceLocation.parse(entry.getKey()), profile);
            });
        } catch (IOException error) { throw new IllegalStateException(error); }
    }

    private InfectedHabitats() {}

    static Profile ambient() { return PROFILES.get("ambient"); }

    static Profile profile(StorageBlockEntity source) {
        // Only generated world containers outside shelters, sewer sites and dungeon stores are habitats.
        if (!source.isWorldContainer() || source.shelterPlot() != null || source.sewerSite() != null
                || DungeonStores.marked(source)
                || !(source.m_58900_().m_60734_() instanceof StorageBlock storage)) return null;
        // Tables without an entry give null, so the container is not a habitat.
        return TABLES.get(source.lootTable(storage.generatedLootTable()));
    }

    static boolean ready(StorageBlockEntity source, long now) {
        Profile profile = profile(source);
        if (profile == null) return false;
        CompoundTag data = source.getPersistentData();
        long previous = data.m_128454_(LAST);
        // With no stamp the source is ready. A stamp later than now also counts as ready, so it
        // cannot block spawning for good. Otherwise the elapsed ticks must reach cooldown × 20;
        // for 120 s with a stamp at 1000, the source is ready from tick 3400.
        return !data.m_128441_(LAST) || now < previous || now - previous >= profile.cooldownSeconds() * 20L;
    }

    static List<StorageBlockEntity> sourcesNear(ServerLevel world, Player player) {
        ArrayList<StorageBlockEntity> result = new ArrayList<>();
        // Shifting block coordinates by 4 gives chunk coordinates; the scan covers an 11x11 chunk
        // square around the player.
        int cx = player.m_146903_() >> 4;
        int cz = player.m_146907_() >> 4;
        // Only already loaded chunks are scanned, with a block-entity budget per chunk.
        for (int x = cx - 5; x <= cx + 5; ++x) for (int z = cz - 5; z <= cz + 5; ++z) {
            LevelChunk chunk = world.m_7726_().m_7131_(x, z);
            if (chunk == null) continue;
            int inspected = 0;
            for (BlockEntity tile : chunk.m_62954_().values()) {
                // At most 128 block entities are examined per chunk, so a chunk crowded with block
                // entities cannot stall the scan.
                if (++inspected > 128) break;
                if (tile instanceof StorageBlockEntity source && profile(source) != null) {
                    double distance = player.m_20238_(Vec3.m_82512_(source.m_58899_()));
                    // Keeps sources between 24 and 80 blocks away (squared 576 to 6400): close
                    // enough to matter, but never spawning in the player's view.
                    if (distance < 24.0D * 24.0D || distance > 80.0D * 80.0D) continue;
                    if (CampData.get(world).shelterAt(world, source.m_58899_()) == null
                            && !WorldEvents.reserved(world, source.m_58899_())) result.add(source);
                }
            }
        }
        // Vertical offset counts four times in squared terms, as if it were doubled, so same-floor
        // sources sort first: 10 blocks horizontally scores 100, while 3 blocks vertically adds
        // 36.
        result.sort(Comparator.comparingDouble((StorageBlockEntity source) -> {
            double dy = source.m_58899_().m_123342_() - player.m_20186_();
            return player.m_20238_(Vec3.m_82512_(source.m_58899_())) + dy * dy * 4.0D;
        }).thenComparingLong(source -> source.m_58899_().m_121878_()));
        return result;
    }

    static List<BlockPos> floors(ServerLevel world, StorageBlockEntity source, RandomSource random) {
        return SpawnSafety.nearbyFloors(world, source.m_58899_(), random);
    }

    /**
     * Stamps every source within 12 blocks (squared 144) and 2 blocks of height of the anchor, so
     * nearby furniture in the same room cannot be used to skip its cooldown.
     */
    static void markCluster(List<StorageBlockEntity> sources, StorageBlockEntity anchor, long now) {
        for (StorageBlockEntity source : sources) {
            if (Math.abs(source.m_58899_().m_123342_() - anchor.m_58899_().m_123342_()) <= 2
                    && source.m_58899_().m_123331_(anchor.m_58899_()) <= 144.0D) {
                source.getPersistentData().m_128356_(LAST, now);
                source.m_6596_();
            }
        }
    }
}
