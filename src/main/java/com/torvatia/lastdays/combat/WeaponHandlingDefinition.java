/*
 * Builds a weapon's timing data from its resolved handling JSON: feed flags, bullet id, jam
 * chance, compatible magazine ids, and named clips whose event and sound times are turned from
 * seconds into ticks. forItem and forWeapon cache definitions per item id in a concurrent map, so
 * each item's data is parsed at most once; fromData builds an uncached one. boltResumeTicks pairs
 * a clip's bolt_unlock event with the cycle_bolt clip to find where a manual bolt cycle resumes.
 */
package com.torvatia.lastdays.combat;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.ManualBoltState;
import com.torvatia.lastdays.item.WeaponItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;

/** Feed mechanics and clip timings of a weapon, read from its resolved handling data. */
public final class WeaponHandlingDefinition {
  public record Event(int tick, String type) {}

  public record SoundCue(int tick, String sound, float volume, float pitch) {}

  public record Clip(
      int durationTicks,
      List<Event> events,
      List<SoundCue> sounds) {}

  private static final Map<String, WeaponHandlingDefinition> DEFINITIONS = new ConcurrentHashMap<>();

  /**
   * Resolved during class initialization, so a missing weapon_ak74m catalog entry or resource
   * stops this class from loading. WeaponMagazineState.compatible(ItemStack) uses it as its
   * default definition.
   */
  public static final WeaponHandlingDefinition AK74M = forItem("weapon_ak74m");

  public static WeaponHandlingDefinition forItem(String item) {
    return DEFINITIONS.computeIfAbsent(
        item, key -> new WeaponHandlingDefinition(WeaponAnimationCatalog.handlingData(key)));
  }

  public static WeaponHandlingDefinition forWeapon(ItemStack weapon) {
    // The cast is unchecked, so the stack's item must be a WeaponItem.
    return forItem(((WeaponItem) weapon.m_41720_()).itemId());
  }

  public static WeaponHandlingDefinition fromData(JsonObject data) {
    return new WeaponHandlingDefinition(data);
  }

  private final Map<String, Clip> clips = new LinkedHashMap<>();
  /**
   * Filled only by the constructor, in compatibleMagazines array order.
   */
  public final List<String> magazineIds = new ArrayList<>();
  public final String bulletId;
  public final double jamProbability;
  public final boolean beltFeed;
  public final boolean manualBolt;

  private WeaponHandlingDefinition(JsonObject data) {
    JsonObject mechanics = data.getAsJsonObject("mechanics");
    // feedSystem is optional; when it is absent or neither "belt" nor "manual_bolt", both flags
    // stay false. bullet, jamProbabilityPerTrigger and compatibleMagazines are required.
    beltFeed = mechanics.has("feedSystem") && mechanics.get("feedSystem").getAsString().equals("belt");
    manualBolt = mechanics.has("feedSystem") && mechanics.get("feedSystem").getAsString().equals("manual_bolt");
    bulletId = mechanics.get("bullet").getAsString();
    jamProbability = mechanics.get("jamProbabilityPerTrigger").getAsDouble();
    mechanics
        .getAsJsonArray("compatibleMagazines")
        .forEach(value -> magazineIds.add(value.getAsString()));
    data.getAsJsonObject("clips")
        .entrySet()
        .forEach(
            entry -> {
              JsonObject clip = entry.getValue().getAsJsonObject();
              List<Event> events = new ArrayList<>();
              clip.getAsJsonArray("events")
                  .forEach(
                      value -> {
                        JsonObject e = value.getAsJsonObject();
                        // Events keep their JSON order; boltResumeTicks depends on this by taking
                        // the first bolt_unlock.
                        events.add(new Event(ticks(e.get("time").getAsDouble()), e.get("type").getAsString()));
                      });
              List<SoundCue> sounds = new ArrayList<>();
              // soundCues may be absent, but each cue present needs time, sound, volume and pitch.
              if (clip.has("soundCues"))
                clip.getAsJsonArray("soundCues")
                    .forEach(
                        value -> {
                          JsonObject cue = value.getAsJsonObject();
                          sounds.add(
                              new SoundCue(
                                  ticks(cue.get("time").getAsDouble()),
                                  cue.get("sound").getAsString(),
                                  cue.get("volume").getAsFloat(),
                                  cue.get("pitch").getAsFloat()));
                        });
              // The LinkedHashMap keeps clip order from the JSON; the event and sound lists are
              // stored as unmodifiable copies.
              clips.put(entry.getKey(), new Clip(ticks(clip.get("duration").getAsDouble()), List.copyOf(events), List.copyOf(sounds)));
            });
  }

  /**
   * Returns 0 if either clip or either first bolt_unlock event is missing. Otherwise it passes
   * elapsed, this clip's unlock tick, cycle_bolt's unlock tick and cycle_bolt's duration to
   * ManualBoltState.resumeTicks.
   */
  public int boltResumeTicks(String action, int elapsed) {
    Clip current = clip(action);
    Clip cycle = clip("cycle_bolt");
    if (current == null || cycle == null) return 0;
    var unlock = current.events().stream().filter(e -> e.type().equals("bolt_unlock")).findFirst();
    var origin = cycle.events().stream().filter(e -> e.type().equals("bolt_unlock")).findFirst();
    if (unlock.isEmpty() || origin.isEmpty()) return 0;
    return ManualBoltState.resumeTicks(elapsed, unlock.get().tick(), origin.get().tick(), cycle.durationTicks());
  }

  public Clip clip(String name) {
    return clips.get(name);
  }

  private static int ticks(double seconds) {
    // Rounds seconds up to 20-per-second ticks, with 1e-6 of slack so float noise just above a
    // whole tick does not add one. E.g. 0.5 s gives ceil(9.999999) = 10, 0.51 s gives
    // ceil(10.199999) = 11, and 0 gives 0.
    return (int) Math.ceil(seconds * 20D - 1.0E-6);
  }
}
