/*
 * Loads the weapon animation registry JSON once, when the class loads, and answers lookups on it.
 * Items map to a family and a presentation resource; families carry motion, handling, an optional
 * mechanism and resource paths keyed by role. Lookups use the "items" section and, except in
 * firearmEnabled, fall back to "experimentalItems". handlingData reads the family's handling JSON
 * and the item's presentation JSON and passes both to WeaponHandlingProfiles.resolve.
 */
package com.torvatia.lastdays.combat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.WeaponHandlingProfiles;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class WeaponAnimationCatalog {
  public record Family(String motion, String handling) {}
  public record Entry(String family, String presentation) {}
  /**
   * Built during static initialization, so a missing or unreadable registry makes the class fail
   * to load.
   */
  private static final JsonObject DATA = read();

  private WeaponAnimationCatalog() {}

  /**
   * Returns null when the section or the item is absent. An item present without a family or
   * presentation field throws instead.
   */
  private static Entry entry(String section, String item) {
    JsonObject entries = DATA.getAsJsonObject(section);
    JsonObject e = entries == null ? null : entries.getAsJsonObject(item);
    return e == null
        ? null
        : new Entry(e.get("family").getAsString(), e.get("presentation").getAsString());
  }
  public static Entry forItem(String item) {
    return entry("items", item);
  }

  public static Entry forPresentation(String item) {
    Entry certified = forItem(item);
    return certified != null ? certified : entry("experimentalItems", item);
  }

  /**
   * Unknown items give "unsupported", and a family without a mechanism key gives "firearm". The
   * family named by the entry must exist in "families".
   */
  public static String mechanism(String item) {
    Entry entry = forPresentation(item);
    if (entry == null) return "unsupported";
    JsonObject family =
        DATA.getAsJsonObject("families").getAsJsonObject(entry.family());
    return family.has("mechanism") ? family.get("mechanism").getAsString() : "firearm";
  }

  public static boolean firearmEnabled(String item) {
    // Only certified items qualify, so an experimental item is never firearm-enabled here, while
    // manualBoltEnabled accepts it through forPresentation.
    return forItem(item) != null && (mechanism(item).equals("firearm") || mechanism(item).equals("manual_bolt"));
  }

  public static boolean manualBoltEnabled(String item) {
    return forPresentation(item) != null && mechanism(item).equals("manual_bolt");
  }

  /**
   * role is a key inside the family object. Unknown items or roles throw IllegalArgumentException
   * rather than returning null.
   */
  public static String mechanismPath(String item, String role) {
    Entry entry = forPresentation(item);
    if (entry == null) throw new IllegalArgumentException("Unknown weapon: " + item);
    JsonObject family =
        DATA.getAsJsonObject("families").getAsJsonObject(entry.family());
    if (!family.has(role)) throw new IllegalArgumentException("Missing mechanism role: " + item + "/" + role);
    return family.get(role).getAsString();
  }

  public static Family family(String name) {
    JsonObject e = DATA.getAsJsonObject("families").getAsJsonObject(name);
    return new Family(e.get("motion").getAsString(), e.get("handling").getAsString());
  }

  public static JsonObject handlingData(String item) {
    Entry entry = forPresentation(item);
    if (entry == null) throw new IllegalArgumentException("Unknown weapon: " + item);
    return WeaponHandlingProfiles.resolve(
        readResource(family(entry.family()).handling()), readResource(entry.presentation()));
  }

  public static JsonObject readResource(String path) {
    // Paths are relative to /assets/lastdays/. The IllegalStateException for a missing stream is
    // caught by the same catch and wrapped again as "Unable to load".
    try (InputStream stream = WeaponAnimationCatalog.class.getResourceAsStream("/assets/lastdays/" + path)) { if (stream == null) throw new IllegalStateException("Missing animation resource: " + path); return new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), JsonObject.class); } catch (Exception e) { throw new IllegalStateException("Unable to load " + path, e); }
  }

  private static JsonObject read() {
    try (InputStream stream = WeaponAnimationCatalog.class.getResourceAsStream("/assets/lastdays/viewmodels/weapon-animation-catalog.json")) { if (stream == null) throw new IllegalStateException("Missing weapon animation registry"); return new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), JsonObject.class); } catch (Exception e) { throw new IllegalStateException("Unable to load weapon animation registry", e); }
  }
}
