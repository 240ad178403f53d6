/*
 * Game test that drives real repair-kit items through GearMaintenanceItem.complete against weapon
 * and clothing stacks, failing by throwing from check. One fake player's inventory is reused
 * throughout, so slot 1 is refilled with six weapon-metal before each kit that draws materials.
 * Each weapon listed in the weaponClasses rules is tried with its own class kit, a wrong-class
 * kit, three charged uses and a detached barrel. Fixed AKM cases then cover the structural frame,
 * and clothingClasses covers armor tiers.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Verifies compatibility classes and finite uses of repair kits. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class RepairKitClassGameTests {
    /**
     * An id missing from the registry map gives null and fails the test with an exception rather
     * than yielding an empty stack.
     */
    static ItemStack item(String id) {
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get());
    }

    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void calibreClassesAndFiniteKitCharges(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(
                UUID.randomUUID(), "KitClasses"));
        for (var entry : GearCondition.RULES.getAsJsonObject("weaponClasses").entrySet()) {
            ItemStack gun = item(entry.getKey());
            GearCondition.setAll(gun, 5_000);
            String klass = entry.getValue().getAsString();
            String id = "kit_weapon_repair_" + klass;
            ItemStack kit = item(id);
            GearMaintenanceItem action = (GearMaintenanceItem)kit.m_41720_();
            // Clearing first keeps leftovers from the previous weapon out of slot 1, so the counts
            // below see exactly six metal.
            player.m_150109_().m_6211_();
            player.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME
                    .get("material_weapon_metal").get(), 6));
            // Every class except rifle556 is paired with the rifle556 kit, and rifle556 with
            // pistol918, so the wrong kit always differs from the right one.
            String wrongId = "kit_weapon_repair_" + (klass.equals("rifle556")
                    ? "pistol918" : "rifle556");
            ItemStack wrong = item(wrongId);
            // A refused repair must leave both the one-item kit stack and the six metal untouched.
            check(!((GearMaintenanceItem)wrong.m_41720_())
                    .complete(player, wrong, gun)
                    && wrong.m_41613_() == 1
                    && player.m_150109_().m_8020_(1).m_41613_() == 6,
                    "Wrong kit class consumed resources");
            for (int use = 0; use < 3; use++) {
                GearCondition.setAll(gun, 5_000);
                check(action.complete(player, kit, gun)
                        && GearCondition.condition(gun)
                        == 10_000, "Class kit rejected registered weapon "
                        + entry.getKey());
                // Remaining charges must read 2, 1, 0 after uses 0, 1, 2, which holds only for a
                // kit defined with three uses.
                check(RepairKitRules.remaining(id, kit) == 2 - use,
                        "Kit charges not finite");
            }
            // After the third use the kit stack must be gone and slot 1 emptied, so no charge or
            // material outlives three repairs.
            check(kit.m_41619_()
                    && player.m_150109_().m_8020_(1).m_41619_(),
                    "Three repairs lost/duplicated kit or materials");
            // A barrel detached at 6,000 must keep its donor weapon's class when matched against
            // kits.
            ItemStack part = ModularWeaponParts.create(gun, "barrel", 6_000);
            check(RepairKitRules.accepts(id, part)
                    && !RepairKitRules.accepts(wrongId, part),
                    "Detached component bypassed class restrictions");
        }
        // Green internals must never repair an entire weapon in one cheap step.
        ItemStack ruined = item("weapon_akm");
        // Every part is at 9,500 except the frame at 1,500; the service kit must refuse and leave
        // both the kit and the frame unchanged.
        GearCondition.setAll(ruined, 9_500);
        GearCondition.set(ruined, "frame", 1_500);
        ItemStack service = item("kit_weapon_service");
        check(!((GearMaintenanceItem)service.m_41720_())
                .complete(player, service, ruined) && service.m_41613_() == 1
                        && GearCondition.value(ruined, "frame") == 1_500,
                "Green internals allowed cheap restoration of ruined base");
        // Reverse case: all parts perfect but the frame at 1,000, and the restore kit with six
        // metal must bring the frame to 10,000.
        ItemStack perfectInternals = item("weapon_akm");
        GearCondition.setAll(perfectInternals, 10_000);
        GearCondition.set(perfectInternals, "frame", 1_000);
        ItemStack restore = item("kit_weapon_restore_rifle76239");
        player.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME
                .get("material_weapon_metal").get(), 6));
        check(((GearMaintenanceItem)restore.m_41720_())
                .complete(player, restore, perfectInternals)
                && GearCondition.value(perfectInternals, "frame") == 10_000,
                "Perfect internals hid a damaged structural base from restoration");
        ItemStack fresh = item("weapon_akm");
        // Eight shots on a fresh weapon must take exactly 2 off the 10,000 frame, so the frame
        // wears in small steps.
        for (int shot = 0; shot < 8; shot++) GearCondition.shot(fresh);
        check(GearCondition.value(fresh, "frame") == 9_998,
                "Structural base does not wear gradually");
        for (String klass : new String[]{
                "light_clothing", "medium_armor", "heavy_armor"}) {
            // Picks the first clothingClasses entry of this class whose id is a registered item;
            // orElseThrow fails the test when there is none.
            String source = GearCondition.RULES.getAsJsonObject("clothingClasses")
                    .entrySet().stream()
                    .filter(e -> e.getValue().getAsString().equals(klass)
                    && LDItems.ITEMS_BY_NAME.containsKey(e.getKey()))
                    .findFirst().orElseThrow().getKey();
            ItemStack gear = item(source);
            // The result is discarded; the call only proves that the kit item is registered.
            item("kit_clothing_repair_" + klass);
            check(RepairKitRules.accepts("kit_clothing_repair_" + klass, gear),
                    "Clothing class does not match kit");
            // Light clothing is checked against the heavy kit, and both armor classes against the
            // light kit.
            String wrong = klass.equals("light_clothing")
                    ? "heavy_armor" : "light_clothing";
            check(!RepairKitRules.accepts("kit_clothing_repair_" + wrong, gear),
                    "Clothing tiers interchanged");
        }
        // Reached only when every check passed, and marks the test successful.
        helper.m_177412_();
    }
}
