/*
 * Maps a storage block's generated loot table to a weighted mix of NPC kinds, read once from a
 * bundled JSON resource. Profiles give per-kind weights that must be non-negative and total 100,
 * and tables name a profile for each loot-table id; any parse error fails class loading. profile
 * admits only world containers that are not sewer sites or dungeon stores and sit in a
 * StorageBlock, then looks up the table. isAnchor, allows and choose all answer from that lookup,
 * giving false or null when it finds nothing.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.JsonParser;
import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Generated loot purpose decides a settlement's population. Item contents are ordinary copyable
 * loot and never become durable ownership.
 */
public final class NpcHabitats {
  private record Profile(Map<HumanNpc.Kind, Integer> weights) {
    /**
     * Walks kinds in enum order, subtracting weights from a roll in [0, total). With weights 60
     * and 40 for the first two kinds, a roll of 70 drops to 10 and then to -30, picking the
     * second. A kind with weight 0 can never push the roll below zero, so it is never picked.
     */
    HumanNpc.Kind choose(RandomSource random) {
      int total = weights.values().stream().mapToInt(Integer::intValue).sum();
      int roll = random.m_188503_(total);
      for (var kind : HumanNpc.Kind.values()) {
        roll -= weights.getOrDefault(kind, 0);
        if (roll < 0) return kind;
      }
      // Reached only if no weight brought the roll below zero; read rejects totals other than 100.
      throw new IllegalStateException("Empty NPC habitat");
    }
  }

  /**
   * Built during class initialisation, so a malformed or missing resource makes the first use of
   * the class fail.
   */
  private static final Map<ResourceLocation, Profile> TABLES = read();

  private NpcHabitats() {}

  private static Map<ResourceLocation, Profile> read() {
    try (var input = NpcHabitats.class.getResourceAsStream(
        "/assets/lastdays/content/npc_habitats.json")) {
      if (input == null) throw new IllegalStateException("Missing NPC habitats");
      var root = JsonParser.parseReader(
          new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
      var profiles = new HashMap<String, Profile>();
      root.getAsJsonObject("profiles").entrySet().forEach(entry -> {
        var weights = new EnumMap<HumanNpc.Kind, Integer>(HumanNpc.Kind.class);
        entry.getValue().getAsJsonObject().entrySet().forEach(weight -> {
          int value = weight.getValue().getAsInt();
          if (value < 0) throw new IllegalStateException("Negative NPC habitat weight");
          // Keys are upper-cased to match enum constant names; a key naming no kind makes valueOf
          // throw.
          weights.put(HumanNpc.Kind.valueOf(weight.getKey().toUpperCase(Locale.ROOT)),
              value);
        });
        // Requiring exactly 100 also keeps choose from drawing over an empty or zero range.
        if (weights.values().stream().mapToInt(Integer::intValue).sum() != 100)
          throw new IllegalStateException("NPC habitat weights must sum to 100");
        profiles.put(entry.getKey(), new Profile(Map.copyOf(weights)));
      });
      var tables = new HashMap<ResourceLocation, Profile>();
      root.getAsJsonObject("tables").entrySet().forEach(entry -> {
        // All profiles are parsed before any table is resolved, so a table may name any profile in
        // the file.
        var profile = profiles.get(entry.getValue().getAsString());
        if (profile == null) throw new IllegalStateException("Unknown NPC habitat profile");
        tables.put(ResourceLocation.parse(entry.getKey()), profile);
      });
      return Map.copyOf(tables);
    } catch (IOException error) {
      throw new IllegalStateException(error);
    }
  }

  @Nullable private static Profile profile(StorageBlockEntity storage) {
    // Sewer sites and dungeon-marked stores are excluded even when their table is listed, as is
    // storage whose block is not a StorageBlock.
    if (!storage.isWorldContainer() || storage.sewerSite() != null
        || DungeonStores.marked(storage)
        || !(storage.m_58900_().m_60734_() instanceof StorageBlock block)) return null;
    // lootTable receives the block's generated table. In the tests, a chest marked without a table
    // still gets a profile admitting survivors but not military.
    var table = storage.lootTable(block.generatedLootTable());
    // Tables missing from the resource, such as trash bins or fridges, yield no profile.
    return table == null ? null : TABLES.get(table);
  }

  public static boolean isAnchor(StorageBlockEntity storage) {
    return profile(storage) != null;
  }

  public static boolean allows(HumanNpc.Kind kind, StorageBlockEntity storage) {
    var profile = profile(storage);
    // A kind absent from the profile counts as weight 0 and is not allowed.
    return profile != null && profile.weights().getOrDefault(kind, 0) > 0;
  }

  @Nullable public static HumanNpc.Kind choose(StorageBlockEntity storage, RandomSource random) {
    var profile = profile(storage);
    return profile == null ? null : profile.choose(random);
  }
}
