/*
 * Game tests that drive the weapon toolkit menu with a fake player holding the toolkit in the main
 * hand and a weapon in the off hand. Each test asserts removal, installation, rejection and
 * lock-out outcomes through check, which throws on the first failed condition. The tests detect
 * lost or duplicated parts by counting inventory stacks that carry a given PartId UUID. A test
 * reaches m_177412_ on the helper only if no check threw.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.menu.WeaponToolkitMenu;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Game tests for the weapon toolkit menu.
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponToolkitGameTests {
    /**
     * Builds a fresh stack from the registry entry that LDItems.ITEMS_BY_NAME holds under the
     * given name.
     */
    static ItemStack item(String id) {return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get());}
    /**
     * A false condition becomes an IllegalStateException carrying the explanation, which fails the
     * running test.
     */
    static void check(boolean ok, String explanation) {if (!ok) throw new IllegalStateException(explanation);}
    /**
     * Each call uses a new random UUID, so every test gets its own profile.
     */
    static FakePlayer player(GameTestHelper helper) {return new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "Toolkit"));}

    /**
     * Sums stack counts over the inventory list, but only for stacks whose tag has a PartId equal
     * to id; the key is checked before it is read. One stack of one matching part gives 1; a
     * duplicated part would give 2.
     */
    static int owned(FakePlayer player, UUID id) {
        int count = 0;
        for (ItemStack stack : player.m_150109_().f_35974_)
            if (stack.m_41782_() && stack.m_41783_().m_128403_("PartId") && stack.m_41783_().m_128342_("PartId").equals(id)) count += stack.m_41613_();
        return count;
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void menuRemovalInstallationAndIdentityGuards(GameTestHelper helper) {
        FakePlayer player = player(helper);
        ItemStack tool = item("tool_weapon_toolkit");
        ItemStack gun = item("weapon_ak74m");
        // The barrel is set to 2000 so that the later installation can show the new part brings
        // its own 8500 condition.
        GearCondition.set(gun, "barrel", 2_000);
        WeaponMagazineState.ensureId(gun);
        player.m_21008_(InteractionHand.MAIN_HAND, tool);
        player.m_21008_(InteractionHand.OFF_HAND, gun);

        // Ammunition and weapon action state must stay unchanged while the
        // removal and, afterwards, installation use the off-hand weapon.
        ItemStack ammo = item("ammo_ak74m"); ammo.m_41784_().m_128359_("Serial", "retained");
        CompoundTag state = WeaponMagazineState.edit(gun);
        WeaponMagazineState.put(state, "Magazine", ammo); state.m_128379_("Chamber", true);
        // This is the reference magazine and chamber state, taken before any menu action.
        CompoundTag ammoBefore = state.m_6426_();
        // The removed part's identity is read now so its copies can be counted afterwards.
        UUID oldId = ModularWeaponParts.part(gun, "barrel").m_41783_().m_128342_("PartId");
        WeaponToolkitMenu menu = new WeaponToolkitMenu(1, player.m_150109_());
        // Slot 0 holds the target weapon: the player must not be able to take from it, and it must
        // refuse another weapon.
        check(menu.m_6875_(player) && !menu.m_38853_(0).m_8010_(player) && !menu.m_38853_(0).m_5857_(item("weapon_pm")), "Target slot is not locked");
        // Button ids below and above the valid range must be refused without adding to the tool's
        // m_41773_ count.
        check(!menu.m_6366_(player, -1) && !menu.m_6366_(player, 999) && tool.m_41773_() == 0, "Invalid button charged tool");

        // Button 0 empties the barrel, and exactly one stack with the old PartId must reach the
        // inventory.
        check(menu.m_6366_(player, 0) && ModularWeaponParts.part(gun, "barrel").m_41619_() && owned(player, oldId) == 1, "Removal lost/duplicated old part");
        // Each successful operation raises the tool's m_41773_ by exactly one.
        check(tool.m_41773_() == 1, "Removal did not spend one operation");
        // Clicking removal again cannot remove a non-existent part.
        menu.m_6366_(player, 0); check(owned(player, oldId) == 1 && tool.m_41773_() == 1, "Repeated removal duplicated part or charged tool");

        // Wrong model is rejected; a compatible model's part is installed with
        // its own condition instead of the removed part's old condition.
        ItemStack wrong = ModularWeaponParts.create(item("weapon_m4a1"), "barrel", 8_500);
        // Slot 1 is the donor slot and button 1 installs from it; a barrel from another model must
        // stay in the slot, cost nothing, and leave the part missing.
        menu.m_38853_(1).m_5852_(wrong); menu.m_6366_(player, 1);
        check(!wrong.m_41619_() && tool.m_41773_() == 1 && ModularWeaponParts.missing(gun), "Wrong donor consumed or installed");
        // A barrel made for a related model is accepted for this weapon.
        ItemStack incoming = ModularWeaponParts.create(item("weapon_ak74n"), "barrel", 8_500);
        UUID incomingId = incoming.m_41783_().m_128342_("PartId");
        menu.m_38853_(1).m_5852_(incoming);
        check(menu.m_6366_(player, 1) && incoming.m_41619_() && GearCondition.value(gun, "barrel") == 8_500, "Compatible donor not installed");
        // The installed part keeps the donor's PartId, and the second operation brings the count
        // to 2.
        check(ModularWeaponParts.part(gun, "barrel").m_41783_().m_128342_("PartId").equals(incomingId) && tool.m_41773_() == 2, "Install changed identity/cost");
        check(WeaponMagazineState.read(gun).equals(ammoBefore), "Toolkit altered ammunition/weapon action state");

        // Switching the original target item locks the interface immediately, and
        // closing it returns the pending donor only once.
        ItemStack pending = ModularWeaponParts.create(gun, "trigger", 6_500); UUID pendingId = pending.m_41783_().m_128342_("PartId");
        // The off-hand weapon is replaced while a trigger donor waits in the donor slot.
        menu.m_38853_(1).m_5852_(pending); ItemStack swapped = item("weapon_pm"); WeaponMagazineState.ensureId(swapped); player.m_21008_(InteractionHand.OFF_HAND, swapped);
        // The old menu must now be invalid and must refuse button 2.
        check(!menu.m_6875_(player) && !menu.m_6366_(player, 2), "Old menu mutated a swapped target");
        // Closing twice checks that the donor is handed back only once.
        menu.m_6877_(player); menu.m_6877_(player); check(owned(player, pendingId) == 1, "Closing returned donor more than once");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void menuBlockedActionsAndDonorShiftTransfer(GameTestHelper helper) {
        FakePlayer player = player(helper);
        ItemStack tool = item("tool_weapon_toolkit");
        ItemStack gun = item("weapon_akm"); WeaponMagazineState.ensureId(gun);
        player.m_21008_(InteractionHand.MAIN_HAND, tool); player.m_21008_(InteractionHand.OFF_HAND, gun);
        // The menu is built only after both hands are filled.
        WeaponToolkitMenu menu = new WeaponToolkitMenu(2, player.m_150109_());
        // An ongoing reload disables changes.
        WeaponMagazineState.edit(gun).m_128359_("Action", "reload_empty"); menu.m_6366_(player, 0);
        check(tool.m_41773_() == 0 && !ModularWeaponParts.missing(gun), "Toolkit removed part during reload");
        // The Action key is removed so the later steps run without the reload block.
        WeaponMagazineState.edit(gun).m_128473_("Action");
        // Shift moves a donor into the donor slot and back into the inventory,
        // and never moves the locked weapon.
        ItemStack donor = ModularWeaponParts.create(gun, "barrel", 7_500); UUID id = donor.m_41783_().m_128342_("PartId");
        player.m_150109_().m_6836_(1, donor);
        // Finds the menu slot backed by player inventory slot 1 and shift-moves it. The stack must
        // leave that inventory slot and appear in the donor slot with the same PartId.
        check(!menu.m_7648_(player, menu.f_38839_.stream().filter(slot -> slot.f_40218_ == player.m_150109_() && slot.m_150661_() == 1).findFirst().orElseThrow().f_40219_).m_41619_()
                && player.m_150109_().m_8020_(1).m_41619_() && menu.donor().m_41783_().m_128342_("PartId").equals(id), "Shift transfer to donor lost identity");
        // Shift-moving menu slot 1 sends the donor back, leaving exactly one stack with its
        // identity.
        check(!menu.m_7648_(player, 1).m_41619_() && menu.donor().m_41619_() && owned(player, id) == 1, "Shift transfer back duplicated donor");
        // Slot 0 holds the locked weapon, so shift-moving it must return an empty stack.
        check(menu.m_7648_(player, 0).m_41619_(), "Shift transfer moved locked weapon");
        // A missing toolkit invalidates the menu before any change.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        check(!menu.m_6875_(player) && !menu.m_6366_(player, 0), "Missing toolkit allowed operation"); menu.m_6877_(player);
        helper.m_177412_();
    }
}
