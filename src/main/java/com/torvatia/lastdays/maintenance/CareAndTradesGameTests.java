/*
 * Game tests for repair kits and for the specialist villager trades that sell them. Each test
 * builds its own fixtures and fails through check, which throws IllegalStateException with a
 * message. The first test goes through every weapon class in the rules. It applies oil and
 * cleaning kits and asserts exact condition values and remaining charges. It also asserts refusal
 * on red or destroyed parts, detached parts and empty slots, then covers patch kits, the
 * full-condition cap and an interrupted held use. The second test runs MaintenanceTrades over
 * empty level maps for three professions, varies the villager UUID to reach every kit class, and
 * runs the native payment and stock logic on each offer.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class CareAndTradesGameTests {
    /**
     * Throwing rather than returning a flag means the first failed condition aborts the whole game
     * test with the given message.
     */
    static void check(boolean ok, String message) { if (!ok) {
        throw new IllegalStateException(message);
    } }
    /**
     * Builds a one-item stack from the mod's name-keyed item table, so every id used in these
     * tests must match a registered item name.
     */
    static ItemStack item(String id) { return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get()); }

    // Light oil care applies a fixed dose per charge, keeps part identity and
    // ammo, and refuses red or destroyed parts, detached components and
    // missing slots.
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void lightCareAmountsChargesAndDestroyedParts(GameTestHelper h) {
        // A fake player with a random UUID is the user for every care action in this test.
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "LightCare"));
        // Covers every key of the weaponClasses object in the rules with the same exact
        // expectations, so adding a weapon class extends the test automatically.
        for (var entry : GearCondition.RULES.getAsJsonObject("weaponClasses").entrySet()) {
            ItemStack gun = item(entry.getKey());
            // Worked numbers: all components start at 8,000, with oil at 0 and dirt at 9,000. One
            // oil use must give overall condition and frame 8,400, oil 3,000 and dirt 7,000, and
            // leave 4 charges on the kit.
            GearCondition.setAll(gun, 8_000);
            GearCondition.set(gun, "oil", 0);
            GearCondition.set(gun, "dirt", 9_000);
            // The barrel's PartId is recorded so that later checks can prove care kept the same
            // physical part instead of swapping it.
            java.util.UUID serial = ModularWeaponParts.part(gun, "barrel").m_41783_().m_128342_("PartId");
            CompoundTag ammo = WeaponMagazineState.edit(gun);
            ammo.m_128359_("CarePayload", "preserve");
            // Copies the magazine tag after adding a marker entry; the later equality check shows
            // that care left the ammo state untouched.
            CompoundTag saved = ammo.m_6426_();
            ItemStack oil = item("kit_weapon_oil");
            var action = (GearMaintenanceItem) oil.m_41720_();
            check(action.complete(p, oil, gun)
                    && GearCondition.condition(gun) == 8_400
                    && GearCondition.value(gun, "frame") == 8_400
                    && GearCondition.value(gun, "oil") == 3_000
                    && GearCondition.value(gun, "dirt") == 7_000
                    && RepairKitRules.remaining("kit_weapon_oil", oil) == 4,
                    "Oil dose/charge incorrect: " + entry.getKey());
            check(ModularWeaponParts.part(gun, "barrel").m_41783_().m_128342_("PartId").equals(serial)
                    && WeaponMagazineState.read(gun).equals(saved), "Oil changed part identity or ammo");

            // Continues from the oiled state: the cleaning kit must raise condition from 8,400 to
            // 9,200 and cut dirt from 7,000 to 1,000.
            ItemStack cleaning = item("kit_weapon_cleaning");
            check(((GearMaintenanceItem) cleaning.m_41720_()).complete(p, cleaning, gun)
                    && GearCondition.condition(gun) == 9_200
                    && GearCondition.value(gun, "dirt") == 1_000, "Cleaner dose incorrect");

            // A high average must not allow cheap care to paper over a
            // mechanically critical part.
            GearCondition.setAll(gun, 10_000);
            // All other components are at 10,000, so the average stays high, yet a trigger at
            // 1,000 must still block oil and leave the charge count at 4.
            GearCondition.set(gun, "trigger", 1_000);
            check(!action.complete(p, oil, gun)
                    && RepairKitRules.remaining("kit_weapon_oil", oil) == 4,
                    "Green average hid a red mechanism from light care");
            ItemStack service = item("kit_weapon_service");
            // For the service kit the refusal key itself is compared, and it must be "threshold"
            // rather than any other reason.
            check(((GearMaintenanceItem) service.m_41720_()).refusal(p, service, gun).equals("threshold"),
                    "Full cheap service hid a red component behind the average");
            // A value of 0 marks the trigger destroyed. Oil must refuse it, and calling
            // GearCondition.care directly with the oil kit's rule object must throw and leave the
            // trigger at 0.
            GearCondition.set(gun, "trigger", 0);
            check(!action.complete(p, oil, gun), "Oil resurrected destroyed trigger");
            boolean directRefused = false;
            try { GearCondition.care(gun, GearCondition.RULES.getAsJsonObject("kits")
                    .getAsJsonObject("kit_weapon_oil")); }
            catch (IllegalStateException expected) { directRefused = true; }
            check(directRefused && GearCondition.value(gun, "trigger") == 0,
                    "Direct care API revived destroyed part");

            // The detached barrel must refuse oil and keep quality 10,000. The gun now has no
            // barrel, so oil on the gun must also fail.
            ItemStack removed = ModularWeaponParts.remove(gun, "barrel");
            check(!action.complete(p, oil, removed)
                    && ModularWeaponParts.quality(removed) == 10_000,
                    "Oil fully repaired a detached component");
            check(!action.complete(p, oil, gun), "Oil filled missing slot");
        }

        // Patch kits on clothing apply a fixed dose per use and have a finite
        // number of charges.
        ItemStack coat = item("t_shirt");
        // Patch worked numbers: from 8,000 each use adds 600, giving 8,600 and then 9,200. One
        // charge remains after the first use, so the second use empties the kit stack.
        GearCondition.setAll(coat, 8_000);
        ItemStack patch = item("kit_clothing_patch");
        var stitching = (GearMaintenanceItem) patch.m_41720_();
        check(stitching.complete(p, patch, coat) && GearCondition.condition(coat) == 8_600
                && RepairKitRules.remaining("kit_clothing_patch", patch) == 1,
                "Patch first dose incorrect");
        // The second patch uses up the kit.
        check(stitching.complete(p, patch, coat) && GearCondition.condition(coat) == 9_200
                && patch.m_41619_(), "Patch charges infinite");

        // Care is capped at full condition and refused on an already full weapon.
        ItemStack gun = item("weapon_pm");
        // From 9,900 a full oil dose would overshoot, so the result must be exactly 10,000. A
        // second use on the now-full gun must fail without spending a charge.
        GearCondition.setAll(gun, 9_900);
        ItemStack oil = item("kit_weapon_oil");
        var action = (GearMaintenanceItem) oil.m_41720_();
        check(action.complete(p, oil, gun) && GearCondition.condition(gun) == 10_000,
                "Care overshot condition cap");
        check(!action.complete(p, oil, gun)
                && RepairKitRules.remaining("kit_weapon_oil", oil) == 4,
                "Full clean weapon wasted oil");

        // Interrupting a held use must neither apply care nor spend a charge.
        GearCondition.setAll(gun, 8_000);
        // The oil goes in the main hand and the gun in the off hand, which is the layout the
        // held-use path reads before the use is started, interrupted and then finished.
        p.m_21008_(InteractionHand.MAIN_HAND, oil);
        p.m_21008_(InteractionHand.OFF_HAND, gun);
        action.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
        GearMaintenanceItem.interrupt(p);
        action.m_5922_(oil, h.m_177100_(), p);
        // After the interruption neither the 8,000 condition nor the 4 charges may change, even
        // though the finish callback still ran.
        check(GearCondition.condition(gun) == 8_000
                && RepairKitRules.remaining("kit_weapon_oil", oil) == 4,
                "Cancelled care charged a use");
        // Reached only when every check above passed, so the test is marked successful.
        h.m_177412_();
    }

    // Specialist trades offer class-correct unused kits at prices within
    // native stack limits, with limited stock.
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void specialistKitTradeClassesPricesAndStock(GameTestHelper h) {
        // The villager is created in the test level only as input to the trade listings and to the
        // class choice; it is never added to the world here.
        Villager npc = EntityType.f_20492_.m_20615_(h.m_177100_());
        check(npc != null, "Could not create trade fixture");
        for (VillagerProfession profession : List.of(
                VillagerProfession.f_35599_, VillagerProfession.f_35586_,
                VillagerProfession.f_35593_)) {
            // The first profession in the list is the weapon specialist; the other two are
            // expected to sell clothing kits.
            boolean weapon = profession == VillagerProfession.f_35599_;
            Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> map = new Int2ObjectOpenHashMap<>();
            // Each level from 1 to 5 starts with an empty list, so the test can count exactly what
            // MaintenanceTrades adds per level.
            for (int level = 1; level <= 5; level++) map.put(level, new ArrayList<>());
            MaintenanceTrades.trades(new VillagerTradesEvent(map, profession));
            // Levels 1, 4 and 5 must each receive exactly one listing.
            check(map.get(1).size() == 1 && map.get(4).size() == 1 && map.get(5).size() == 1,
                    "Missing specialist trade tiers");
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < MaintenanceTrades.classes(weapon).size(); i++) {
                // The villager UUID becomes (0, i) for each i below the class count.
                // specialistClass derives the class from the villager, and every class must turn
                // up across these UUIDs.
                npc.m_20084_(new java.util.UUID(0, i));
                String klass = MaintenanceTrades.specialistClass(npc, weapon);
                seen.add(klass);
                for (int level = 4; level <= 5; level++) {
                    boolean restore = level == 5;
                    // Example: a weapon specialist whose class is x expects kit_weapon_repair_x at
                    // level 4 and kit_weapon_restore_x at level 5.
                    String id = "kit_" + (weapon ? "weapon" : "clothing") + "_"
                            + (restore ? "restore" : "repair") + "_" + klass;
                    // The listing builds the offer for the current villager, so the kit class
                    // follows whichever UUID was just set.
                    MerchantOffer offer = map.get(level).get(0).m_213663_(npc, h.m_177100_().f_46441_);
                    // The result must be one fresh kit: 3 charges for a repair kit and 2 for a
                    // restore kit.
                    check(offer.m_45368_().m_150930_(item(id).m_41720_())
                            && offer.m_45368_().m_41613_() == 1
                            && RepairKitRules.remaining(id, offer.m_45368_()) == (restore ? 2 : 3),
                            "Wrong class or used kit in specialist stock");
                    // Total price is the sum of both cost stacks: 64 for repair and 128 for
                    // restore. Since each stack is capped at 64, a restore offer must fill both
                    // stacks.
                    int price = offer.m_45358_().m_41613_() + offer.m_45364_().m_41613_();
                    check(price == (restore ? 128 : 64)
                            && offer.m_45358_().m_41613_() <= 64
                            && offer.m_45364_().m_41613_() <= 64,
                            "Trade payment exceeds native stack limits");

                    // Exercise the native payment check rather than merely
                    // reading the cost stacks.
                    ItemStack a = offer.m_45358_().m_41777_();
                    // Exact copies of the cost stacks are passed to the offer's payment method,
                    // which must accept them and shrink both to empty.
                    ItemStack b = offer.m_45364_().m_41777_();
                    check(offer.m_45361_(a, b) && a.m_41619_() && b.m_41619_(),
                            "Native trade did not consume exact currency");
                    // A repair offer is used twice and a restore offer once, after which it must
                    // report no stock left.
                    for (int use = 0; use < (restore ? 1 : 2); use++)
                        offer.m_45374_();
                    check(offer.m_45380_(), "Advanced kit stock unlimited");
                }
            }
            // Two classes mapping to the same offer would leave the set smaller than the class
            // list.
            check(seen.size() == MaintenanceTrades.classes(weapon).size(),
                    "Some kit classes never offered");
        }

        // Unrelated professions such as farmers get no repair trades.
        Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> unrelated = new Int2ObjectOpenHashMap<>();
        for (int level = 1; level <= 5; level++) unrelated.put(level, new ArrayList<>());
        // The same empty five-level map is given to a profession outside the three above.
        MaintenanceTrades.trades(new VillagerTradesEvent(unrelated, VillagerProfession.f_35590_));
        // Every level list must still be empty afterwards.
        check(unrelated.values().stream().allMatch(List::isEmpty),
                "Repair trades leaked into unrelated professions");
        h.m_177412_();
    }
}
