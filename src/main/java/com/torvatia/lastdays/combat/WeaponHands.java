/*
 * Sorts weapons and hand setups for combat rules. The one-handed WeaponItem ids in
 * weapon_hands.json mark pistols, and the akimbo (pistols in both m_21205_ and m_21206_),
 * pistol-with-shield and two-handed checks build on that. It also keeps a per-stack shot cooldown
 * in stack NBT under NextHandShot, as an absolute value of the world's m_46467_ clock.
 */
package com.torvatia.lastdays.combat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.item.WeaponItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

public final class WeaponHands {
  /**
   * Loaded during class initialization; a missing catalog makes the class fail to load.
   */
  private static final Set<String> PISTOLS = load();

  private WeaponHands() {}

  private static Set<String> load() {
    try (InputStream in =
        WeaponHands.class.getResourceAsStream("/assets/lastdays/content/weapon_hands.json")) {
      // Only IOException is wrapped below, so this exception and any JSON parse error propagate
      // unchanged.
      if (in == null) throw new IllegalStateException("Missing weapon hands catalog");
      JsonObject root =
          JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
              .getAsJsonObject();
      HashSet<String> set = new HashSet<>();
      root.getAsJsonArray("oneHanded").forEach(v -> set.add(v.getAsString()));
      return Set.copyOf(set);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static boolean pistol(ItemStack stack) {
    return stack.m_41720_() instanceof WeaponItem gun && PISTOLS.contains(gun.itemId());
  }

  public static boolean akimbo(Player player) {
    return pistol(player.m_21205_()) && pistol(player.m_21206_());
  }

  public static boolean twoHanded(ItemStack stack) {
    // Non-pistol WeaponItems, bows and crossbows count; a pistol never does.
    return stack.m_41720_() instanceof WeaponItem && !pistol(stack)
        || stack.m_41720_() instanceof BowItem
        || stack.m_41720_() instanceof CrossbowItem;
  }

  public static boolean operable(Player player, ItemStack weapon) {
    // Compares by identity, so it must be the very stack object in a hand. The m_21206_ stack is
    // only operable as part of an akimbo pair.
    return player.m_21205_() == weapon
        || player.m_21206_() == weapon && akimbo(player);
  }

  public static boolean supportBusy(Player player) {
    // True for a pistol in m_21205_ when m_41619_ is false for the m_21206_ stack.
    return pistol(player.m_21205_()) && !player.m_21206_().m_41619_();
  }

  public static boolean shield(Player player) {
    return player.m_21206_().m_41720_() instanceof ShieldItem && pistol(player.m_21205_());
  }

  public static boolean cooling(Player player, ItemStack weapon) {
    // A stack failing m_41782_ is never cooling; otherwise it cools until m_46467_ reaches the
    // stored value.
    return weapon.m_41782_() && weapon.m_41783_().m_128454_("NextHandShot") > player.m_9236_().m_46467_();
  }

  public static void cooldown(Player player, ItemStack weapon, int ticks) {
    // Stores the time of the next allowed shot, with ticks raised to at least 1. E.g. at time 1000
    // with ticks 0 it stores 1001, so cooling is true at 1000 and false from 1001.
    weapon.m_41784_().m_128356_("NextHandShot", player.m_9236_().m_46467_() + Math.max(1, ticks));
  }

  public static boolean pairBusy(Player player) {
    return akimbo(player) && (WeaponMagazineState.busy(player.m_21205_()) || WeaponMagazineState.busy(player.m_21206_()));
  }
}
