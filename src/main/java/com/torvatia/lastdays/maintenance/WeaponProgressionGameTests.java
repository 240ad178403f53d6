/*
 * Game tests for found-weapon condition, jam-free first use of simple guns, capital restoration
 * kits, and a gunsmith selling finite repair kits. Each test builds fresh item stacks through the
 * item registry by name, drives them through the maintenance, part and firing helpers, and fails
 * by throwing from check. Condition values use a 0–10000 scale, so 2000 and 6000 are the 20 and 60
 * percent repair floors the later tests probe. The tests that change the world's block or game
 * rules put them back in finally blocks, so a failed assertion does not leak state into other
 * tests.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.torvatia.lastdays.combat.WeaponHandlingDefinition;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.combat.WeaponMechanics;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.NpcSupplyTrades;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.menu.SurvivalMerchantMenu;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Early weapons require care without becoming ruined collectibles. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponProgressionGameTests {
  /**
   * Looks the id up in the registry map and calls get on the result, so an unregistered id fails
   * with an exception rather than giving an empty stack.
   */
  private static ItemStack item(String id) {
    return new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(id).get());
  }

  /**
   * Every assertion goes through here, so the first false condition ends the test with its
   * message.
   */
  private static void check(boolean value, String message) {
    if (!value) throw new IllegalStateException(message);
  }

  private static FakePlayer player(GameTestHelper h) {
    FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "WeaponProgress"));
    // Places the player at relative block (2, 2, 2), converted through the helper into the test
    // structure's coordinates.
    p.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2))));
    p.m_150110_().f_35937_ = false;
    return p;
  }

  /**
   * Puts n weapon-metal items in inventory slot 1. Later tests read slot 1 as empty to prove that
   * a repair took the whole stack, and each call replaces whatever an earlier call left there.
   */
  private static void metal(FakePlayer p, int n) {
    p.m_150109_().m_6836_(1, new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("material_weapon_metal").get(), n));
  }

  @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 200, m_177043_ = "lastdays_found_weapon_tiers")
  public static void everyWeaponHasGradedPersistentConditionAndBasicsAreDependable(GameTestHelper h) {
    // Keyed by tier; index 0 sums condition and index 1 counts samples, so their quotient is the
    // tier's mean condition.
    HashMap<String, long[]> totals = new HashMap<>();
    int basic = 0, standard = 0, deadElite = 0, usefulElite = 0;
    for (Map.Entry<String, JsonElement> entry : GearCondition.RULES.getAsJsonObject("weaponClasses").entrySet()) {
      // Seeded from the class id, so each weapon class gets its own repeatable sequence of 128
      // rolls.
      RandomSource random = RandomSource.m_216335_(29097L + entry.getKey().hashCode() * 31L);
      for (int n = 0; n < 128; n++) {
        ItemStack gun = item(entry.getKey());
        gun.m_41784_().m_128359_("OwnedSerial", "unchanged");
        GearCondition.stampFound(gun, random);
        String tier = FoundWeaponCondition.tier(gun);
        JsonArray range = FoundWeaponCondition.profile(gun).getAsJsonArray("frame");
        check(GearCondition.base(gun) >= range.get(0).getAsInt()
            && GearCondition.base(gun) <= range.get(1).getAsInt(), "Found frame escaped its tier: " + entry.getKey());
        check(ModularWeaponParts.materialized(gun) && !ModularWeaponParts.missing(gun),
            "Found weapon lacks owned physical components");
        check(!GearParts.defective(gun) && FoundWeaponCondition.dependable(gun),
            "Fresh loot weapon cannot fire reliably: " + entry.getKey());

        if (tier.equals("basic")) {
          basic++;
          check(GearCondition.base(gun) >= 9000 && GearCondition.condition(gun) >= 9000
              && !GearParts.defective(gun) && GearCondition.jamProbability(gun, 0.01) == 0.0,
              "Basic found weapon is ruined or unreliable");
        }
        if (tier.equals("standard")) {
          standard++;
          check(!GearParts.defective(gun) && GearCondition.base(gun) >= 6000,
              "Common rifle was generated as scrap");
        }
        // For elite finds, each part slot is scored separately: a zero-quality slot counts against
        // the distribution, and slots at 6000 or above count as useful.
        if (tier.equals("elite")) for (String slot : GearParts.slots(gun)) {
          int q = GearCondition.value(gun, slot);
          if (q == 0) deadElite++;
          if (q >= 6000) usefulElite++;
        }

        long[] total = totals.computeIfAbsent(tier, k -> new long[2]);
        total[0] += GearCondition.condition(gun);
        total[1]++;
        // Stamps a second time and requires the stack to be identical to the copy, so stamping
        // gear that has already been found must not reroll its parts or names.
        ItemStack saved = gun.m_41777_();
        GearCondition.stampFound(gun, random);
        check(ItemStack.m_41728_(saved, gun), "Found gear rerolled existing components or names");
        // Round-trips the stack through a CompoundTag to prove the rolled condition lives in saved
        // item data.
        check(ItemStack.m_41728_(gun, ItemStack.m_41712_(gun.m_41739_(new CompoundTag()))),
            "Found condition lost on native item save/load");
      }
    }
    // With 128 samples per class, 512 basic finds is 4 × 128 and 384 standard finds is 3 × 128, so
    // the tally must add up to exactly those multiples.
    check(basic == 512 && standard == 384 && deadElite == 0 && usefulElite > 100,
        "Missing practical basic/common/advanced condition distribution");
    // Starts above the 10000 maximum so the first tier always passes. Means must then strictly
    // fall from basic to elite, and a tier with no samples would make t null here.
    double previous = 10001;
    for (String tier : List.of("basic", "standard", "military", "elite")) {
      long[] t = totals.get(tier);
      double mean = (double) t[0] / t[1];
      check(mean < previous, "Stronger find became easier to maintain: " + tier);
      previous = mean;
      System.out.println("FOUND_WEAPON_TIER " + tier + " samples=" + t[1] + " meanCondition=" + mean);
    }
    h.m_177412_();
  }

  @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
      m_177043_ = "lastdays_basic_gun_reliability")
  public static void foundSimpleGunsFireTheirFirstAmmunitionWithoutJamsAndStillNeedCareLater(GameTestHelper h) {
    FakePlayer p = player(h);
    int shots = 0;
    // Three weapons with 16 seeded samples each, 48 guns in all.
    for (String id : List.of("weapon_pm", "weapon_glock17", "weapon_bm16")) for (int sample = 0; sample < 16; sample++) {
      ItemStack gun = item(id);
      GearCondition.stampFound(gun, RandomSource.m_216335_(817 + sample));
      p.m_21008_(InteractionHand.MAIN_HAND, gun);
      CompoundTag state = WeaponMagazineState.edit(gun);
      int rounds;
      // The break-action gun is loaded by filling both chambers and setting hammer mask 3, so
      // exactly two shots are expected.
      if (id.equals("weapon_bm16")) {
        state.m_128385_("BreakChambers", new int[] {1, 1});
        state.m_128405_("BreakHammerMask", 3);
        rounds = 2;
      } else {
        // Magazine-fed guns get the first magazine their handling definition lists; the round
        // count comes from that stack before it is modified, plus a chambered round.
        WeaponHandlingDefinition definition = WeaponHandlingDefinition.forWeapon(gun);
        ItemStack mag = item(definition.magazineIds.get(0));
        rounds = mag.m_41776_();
        mag.m_41721_(1);
        WeaponMagazineState.put(state, "Magazine", mag);
        state.m_128379_("Chamber", true);
      }
      for (int shot = 0; shot < rounds; shot++) {
        check(WeaponMechanics.fireRound(p, gun, 0f) == WeaponMechanics.Shot.FIRED,
            "Healthy simple find jammed before its first load was spent: " + id);
        shots++;
      }
      // One more trigger pull after the expected rounds must report EMPTY, so the load cannot
      // yield extra shots.
      check(WeaponMechanics.fireRound(p, gun, 0f) == WeaponMechanics.Shot.EMPTY, "Empty simple weapon invented a round");
      // Draining oil to 0 must leave a nonzero jam chance, so a reliable gun still needs
      // maintenance once neglected.
      GearCondition.set(gun, "oil", 0);
      check(GearCondition.jamProbability(gun, 0.002) > 0, "Simple weapon never needs maintenance after neglect");
    }
    System.out.println("BASIC_FOUND_GUNS nativeShots=" + shots + " reliabilityRoll=0 noJams=true");
    h.m_177412_();
  }

  @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_capital_zero_repair")
  public static void capitalRepairsZeroConditionButKeepsPhysicalOwnershipAndRefusesMissingMaterials(GameTestHelper h) {
    FakePlayer p = player(h);
    ItemStack gun = item("weapon_akm");
    // A gun with every part at 0 is the case only a capital kit may repair.
    GearCondition.setAll(gun, 0);
    // Part identities are recorded so the test can later prove that restoration repairs the
    // existing parts instead of swapping in new ones.
    HashMap<String, UUID> identities = new HashMap<>();
    for (String slot : GearParts.slots(gun)) {
      identities.put(slot, GearParts.part(gun, slot).m_41783_().m_128342_("PartId"));
    }
    ItemStack kit = item("kit_weapon_restore_rifle76239");
    GearMaintenanceItem action = (GearMaintenanceItem) kit.m_41720_();
    p.m_21008_(InteractionHand.MAIN_HAND, kit);
    p.m_21008_(InteractionHand.OFF_HAND, gun);

    metal(p, 5);
    ItemStack original = gun.m_41777_();
    // Five metal is not enough: the attempt must fail, leave the gun byte-for-byte unchanged, and
    // keep both remaining charges.
    check(!action.complete(p, kit, gun) && ItemStack.m_41728_(original, gun)
        && RepairKitRules.remaining("kit_weapon_restore_rifle76239", kit) == 2,
        "Insufficient capital materials changed ownership");
    metal(p, 6);
    // Each of these kits must refuse a gun at zero, either because its floor is above 0 or because
    // it fits a different weapon class.
    for (String cheap : List.of("kit_weapon_service", "kit_weapon_repair_rifle76239",
        "kit_weapon_restore_rifle556")) {
      ItemStack wrong = item(cheap);
      check(!((GearMaintenanceItem) wrong.m_41720_()).complete(p, wrong, gun)
          && ItemStack.m_41728_(original, gun), "Cheap or incompatible kit restored a dead gun");
    }
    check(action.minimum() == 0 && action.complete(p, kit, gun) && GearCondition.base(gun) == 10000
        && GearCondition.condition(gun) == 10000, "Capital kit did not restore from0");
    // Slot 1 must be empty afterwards, so the six metal were taken in full, and the kit drops from
    // 2 charges to 1.
    check(p.m_150109_().m_8020_(1).m_41619_()
        && RepairKitRules.remaining("kit_weapon_restore_rifle76239", kit) == 1,
        "Capital repair charged wrong materials/uses");
    for (Map.Entry<String, UUID> e : identities.entrySet()) {
      check(GearParts.part(gun, e.getKey()).m_41783_().m_128342_("PartId").equals(e.getValue()),
          "Capital kit replaced an owned physical component");
    }
    // The gun is now at full condition, so a second attempt must be refused and the charge count
    // must stay at 1.
    check(!action.complete(p, kit, gun) && RepairKitRules.remaining("kit_weapon_restore_rifle76239", kit) == 1,
        "Repeat repair consumed another charge");

    // With the barrel removed and the frame at 0, the last charge must restore the frame and use
    // up the kit, yet leave the barrel slot empty.
    ItemStack removed = GearParts.remove(gun, "barrel");
    GearCondition.set(gun, "frame", 0);
    metal(p, 6);
    check(action.complete(p, kit, gun) && kit.m_41619_() && GearCondition.base(gun) == 10000
        && GearParts.part(gun, "barrel").m_41619_(),
        "Capital repair minted a missing barrel or left frame unrecoverable");
    p.m_21008_(InteractionHand.MAIN_HAND, gun);
    WeaponMagazineState.edit(gun).m_128379_("Chamber", true);
    // A chambered round and a restored frame must still be BLOCKED while the barrel is missing.
    check(WeaponMechanics.fireRound(p, gun, 1f) == WeaponMechanics.Shot.BLOCKED,
        "Capital repair bypassed missing component firing guard");
    // The barrel removed earlier must fit back, with replace returning an empty stack and no part
    // left missing.
    check(GearParts.replace(gun, "barrel", removed).m_41619_() && !ModularWeaponParts.missing(gun),
        "Recovered frame did not accept its actual removed barrel");
    h.m_177412_();
  }

  /** Capital repair of a detached part only works at a workbench. */
  @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
      m_177043_ = "lastdays_capital_detached_repair")
  public static void rareKitRepairsAnOwnedZeroQualityPartAtTheBench(GameTestHelper h) {
    FakePlayer p = player(h);
    ItemStack gun = item("weapon_akm");
    ItemStack part = ModularWeaponParts.create(gun, "barrel", 0);
    UUID serial = part.m_41783_().m_128342_("PartId");
    ItemStack kit = item("kit_weapon_restore_rifle76239");
    GearMaintenanceItem action = (GearMaintenanceItem) kit.m_41720_();
    BlockPos point = p.m_20183_().m_7495_();
    // Saves the block so the finally clause can put it back even when a check throws.
    BlockState old = h.m_177100_().m_8055_(point);
    try {
      metal(p, 6);
      // The same kit and metal must fail on a loose part until the bench block is placed at point.
      check(!action.complete(p, kit, part), "Detached capital repair bypassed workbench");
      h.m_177100_().m_7731_(point, Blocks.f_50091_.m_49966_(), 3);
      // The part must reach quality 10000 and keep its PartId, so restoration works on the owned
      // part in place.
      check(action.complete(p, kit, part) && ModularWeaponParts.quality(part) == 10000
          && part.m_41783_().m_128342_("PartId").equals(serial),
          "Zero-quality physical part did not retain identity through restoration");
      check(RepairKitRules.remaining("kit_weapon_restore_rifle76239", kit) == 1
          && p.m_150109_().m_8020_(1).m_41619_(), "Detached capital repair charged incorrect uses/materials");
      h.m_177412_();
    } finally {
      h.m_177100_().m_7731_(point, old, 3);
    }
  }

  @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
      m_177043_ = "lastdays_bought_twenty_percent_repair")
  public static void ownGunsmithSellsFiniteClassKitsAndPurchasedKitRepairsAtTwentyPercent(GameTestHelper h) {
    ServerLevel world = h.m_177100_();
    GameRules rules = LastDaysRules.rules(world);
    // A copy of the current rules, written back in finally after the COOP preset is applied.
    GameRules previous = rules.m_46202_();
    FakePlayer p = player(h);
    HumanNpc npc = (HumanNpc) ((EntityType<?>) LDEntityTypes.NPC_TRADER.get()).m_20615_(world);
    try {
      LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
      npc.m_20084_(new UUID(0, 1));
      npc.m_146884_(p.m_20182_().m_82520_(1, 0, 0));
      npc.initializeGear();
      check(NpcSupplyTrades.profile(npc).id().equals("gunsmith"), "Expected real gunsmith profile");
      p.getCapability(LastDaysCapabilities.PLAYER_DATA)
          .orElseThrow(IllegalStateException::new).setKarma(75);
      MerchantOffers offers = npc.m_6616_();
      // For each class that MaintenanceTrades lists, some offer must sell that class's repair kit
      // with a limit of 1, the finite stock the message names.
      for (String klass : MaintenanceTrades.classes(true)) {
        check(offers.stream().anyMatch(o -> o.m_45368_()
            .m_150930_(LDItems.ITEMS_BY_NAME.get("kit_weapon_repair_" + klass).get())
            && o.m_45373_() == 1), "Own NPC has no purchasable finite kit for " + klass);
      }
      // Checks the NPC's trade profile itself, so no capital kit can appear in stock even if it
      // was filtered out of the offers list.
      check(NpcSupplyTrades.profile(npc).offers().stream().noneMatch(o -> RepairKitRules.capital(o.result())),
          "Rare restoration became ordinary gunsmith stock");

      // Exactly 64 coins; the later zero balance proves that one kit cost the whole stack.
      p.m_150109_().m_6836_(0, new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("misc_money").get(), 64));
      npc.m_7189_(p);
      npc.m_45301_(p, npc.m_5446_(), 0);
      check(p.f_36096_ instanceof SurvivalMerchantMenu, "Gunsmith purchase did not use shared inventory");
      SurvivalMerchantMenu menu = (SurvivalMerchantMenu) p.f_36096_;
      int index = -1;
      // Finds the first offer selling the rifle repair kit. The purchase uses this index, so it
      // must exist.
      for (int i = 0; i < offers.size(); i++) if (offers.get(i).m_45368_()
          .m_150930_(LDItems.ITEMS_BY_NAME.get("kit_weapon_repair_rifle76239").get())) {
        index = i;
        break;
      }
      check(index >= 0, "Missing rifle repair offer");
      menu.m_40063_(index);
      menu.m_40072_(index);
      // Taking from menu slot 2 completes the purchase, after which the offer must report it is
      // sold out.
      check(!menu.m_7648_(p, 2).m_41619_() && offers.get(index).m_45380_(),
          "Actual NPC kit purchase did not consume finite stock");
      p.m_6915_();
      check(SurvivorInventory.count(p, LDItems.ITEMS_BY_NAME.get("misc_money").get()) == 0,
          "NPC kit did not charge64 coins");
      // The kit is pulled out wherever it landed, which shows the purchase reached the player's
      // shared inventory.
      ItemStack kit = SurvivorInventory.extractFirstAvailable(p,
          s -> s.m_150930_(LDItems.ITEMS_BY_NAME.get("kit_weapon_repair_rifle76239").get()), 1);
      check(!kit.m_41619_(), "Purchased kit was not accessible");

      ItemStack gun = item("weapon_akm");
      GearCondition.setAll(gun, 1999);
      metal(p, 2);
      GearMaintenanceItem action = (GearMaintenanceItem) kit.m_41720_();
      // 1999 sits one below the 2000 floor (20 percent) and must be refused. The next step at
      // exactly 2000 must repair to full, leaving 2 charges.
      check(action.minimum() == 2000 && !action.complete(p, kit, gun),
          "Bought kit bypassed its20-percent lower bound");
      GearCondition.setAll(gun, 2000);
      check(action.complete(p, kit, gun) && GearCondition.condition(gun) == 10000
          && RepairKitRules.remaining("kit_weapon_repair_rifle76239", kit) == 2,
          "Purchased kit did not repair at20 percent exactly once");

      ItemStack service = item("kit_weapon_service");
      ItemStack basic = item("weapon_pm");
      // The same boundary check for the service kit, whose floor is 6000: 5999 is refused and 6000
      // repairs to 10000.
      GearCondition.setAll(basic, 5999);
      check(((GearMaintenanceItem) service.m_41720_()).minimum() == 6000
          && !((GearMaintenanceItem) service.m_41720_()).complete(p, service, basic),
          "Basic kit ignored60-percent boundary");
      GearCondition.setAll(basic, 6000);
      check(((GearMaintenanceItem) service.m_41720_()).complete(p, service, basic)
          && GearCondition.condition(basic) == 10000, "Basic kit did not repair from60 percent");
      h.m_177412_();
    } finally {
      // Cleanup runs even if a check throws: the container is closed, the NPC is removed, and the
      // saved rules are restored on the server.
      p.m_6915_();
      npc.m_146870_();
      rules.m_46176_(previous, world.m_7654_());
    }
  }
}
