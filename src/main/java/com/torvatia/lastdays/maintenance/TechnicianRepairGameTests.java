/*
 * Game tests for an NPC repair service. The first test binds a repair menu to a damaged off-hand
 * weapon and a nearby villager, then checks four things: the quoted slot is locked, an unpaid
 * request changes nothing, a paid repair charges exactly the quote and keeps the ammo, tags and
 * part serial, and the quote stops working once the item is swapped or the player walks away. The
 * second test goes through every weapon class in the condition rules, checking how price grows
 * with damage, refusal reasons at the 10% boundary, which profession takes clothing and that baby
 * villagers give no service.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonElement;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.menu.TechnicianRepairMenu;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class TechnicianRepairGameTests {
    /**
     * A failed condition throws, which fails the surrounding game test with the given message.
     */
    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    private static ItemStack item(String id) { return new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(id).get()); }
    /**
     * Fills slots from 0 upward with stacks of at most 64, overwriting whatever they held, so 150
     * gives 64, 64 and 22 in slots 0 to 2; zero or a negative amount places nothing.
     */
    private static void money(FakePlayer player, int amount) {
        int slot = 0;
        while(amount > 0) { int count = Math.min(64, amount); ItemStack stack = item("misc_money"); stack.m_41764_(count); player.m_150109_().m_6836_(slot, stack); amount -= count; slot++; }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void technicianPaymentBindingAndPayload(GameTestHelper helper) {
        FakePlayer p = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "TechnicianCustomer"));
        // The player stands at the block centre next to the villager so the range check passes
        // until the player is moved later.
        BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2)); p.m_6034_(pos.m_123341_() + .5D, pos.m_123342_(), pos.m_123343_() + .5D);
        Villager npc = helper.m_177176_(EntityType.f_20492_, new BlockPos(3, 2, 2)); npc.m_34375_(npc.m_7141_().m_35565_(VillagerProfession.f_35599_)); npc.m_21557_(true);
        // Half condition (5000 of 10000), so a successful repair is expected to reach 10000.
        ItemStack gun = item("weapon_akm"); GearCondition.setAll(gun, 5000);
        UUID serial = ModularWeaponParts.part(gun, "barrel").m_41783_().m_128342_("PartId");
        // The snapshot with a marker payload is taken before any repair, so the later equality
        // check catches any change the repair makes to magazine state.
        CompoundTag ammo = WeaponMagazineState.edit(gun); ammo.m_128379_("Chamber", true); ammo.m_128359_("RepairPayload", "original-ammo"); CompoundTag savedAmmo = ammo.m_6426_();
        gun.m_41784_().m_128359_("PlayerGrip", "keep-grip"); p.m_21008_(InteractionHand.OFF_HAND, gun);
        // The price is read once here as the shown quote, and the funded repair must charge
        // exactly this amount.
        TechnicianRepairMenu menu = new TechnicianRepairMenu(91, p.m_150109_(), npc.m_19879_()); p.f_36096_ = menu; int price = menu.price();
        check(price > 0 && menu.m_6875_(p), "Technician menu did not bind real target/NPC");
        // The quoted slot must neither give up the gun nor accept a different weapon.
        check(!menu.f_38839_.get(0).m_8010_(p) && !menu.f_38839_.get(0).m_5857_(item("weapon_pm")), "Quoted target slot is movable");
        // Button 3 is refused and a shift-click on slot 0 moves nothing.
        check(!menu.m_6366_(p, 3) && menu.m_7648_(p, 0).m_41619_(), "Invalid button/target shift changed quote");
        // Without money, button 0 still answers, but status 2 and unchanged condition show that
        // nothing was charged or repaired.
        check(menu.m_6366_(p, 0) && menu.status() == 2 && GearCondition.condition(gun) == 5000, "Unfunded repair changed gear");
        // Funding price plus one and expecting exactly 1 left proves the charge equals the quote;
        // status 1 marks success.
        money(p, price + 1); check(menu.m_6366_(p, 0) && menu.status() == 1 && GearCondition.condition(gun) == 10000 && TechnicianRepair.money(p) == 1, "Repair did not charge exact shown price");
        check(WeaponMagazineState.read(gun).equals(savedAmmo) && gun.m_41783_().m_128461_("PlayerGrip").equals("keep-grip") && ModularWeaponParts.part(gun, "barrel").m_41783_().m_128342_("PartId").equals(serial), "NPC repair changed ammo/grip/part identity");
        // Pressing again after completion must not take the leftover coin.
        menu.m_6366_(p, 0); check(TechnicianRepair.money(p) == 1, "Repeated request charged completed repair twice");

        // The condition is reset and a new menu quotes the gun before it is swapped for an
        // identical-looking replacement.
        GearCondition.setAll(gun, 5000); menu = new TechnicianRepairMenu(92, p.m_150109_(), npc.m_19879_()); p.f_36096_ = menu;
        ItemStack replacement = item("weapon_akm"); GearCondition.setAll(replacement, 5000); p.m_21008_(InteractionHand.OFF_HAND, replacement);
        check(!menu.m_6875_(p) && !menu.m_6366_(p, 0), "Swapped target accepted old quote");
        p.m_21008_(InteractionHand.OFF_HAND, gun); menu = new TechnicianRepairMenu(93, p.m_150109_(), npc.m_19879_()); p.f_36096_ = menu;
        // Moving 20 blocks away must invalidate the menu.
        p.m_6034_(pos.m_123341_() + 20, pos.m_123342_(), pos.m_123343_());
        check(!menu.m_6875_(p) && !menu.m_6366_(p, 0), "Remote repair accepted away from NPC");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void technicianPriceClassesAndDestroyedBoundaries(GameTestHelper helper) {
        Villager npc = helper.m_177176_(EntityType.f_20492_, new BlockPos(2, 2, 2)); npc.m_34375_(npc.m_7141_().m_35565_(VillagerProfession.f_35599_)); npc.m_21557_(true);
        // Each weapon class key in the rules doubles as an item id.
        for(Map.Entry<String, JsonElement> entry : GearCondition.RULES.getAsJsonObject("weaponClasses").entrySet()) {
            ItemStack gun = item(entry.getKey()); GearCondition.setAll(gun, 9000); int light = TechnicianRepair.price(gun);
            GearCondition.setAll(gun, 1000); int severe = TechnicianRepair.price(gun);
            // Condition 1000 is exactly 10% and must still be quoted, at more than five times the
            // 9000 price.
            check(light > 0 && severe > light * 5 && TechnicianRepair.refusal(npc, gun).isEmpty(), "Technician lacks expensive class quote at exact 10%: " + entry.getKey());
            // A single part at 999, just below 10%, makes the whole item "broken".
            GearCondition.set(gun, "frame", 999); check(TechnicianRepair.refusal(npc, gun).equals("broken"), "Technician revives below-10% base");
            // A barrel at zero with the rest at 9000 is "defective", and removing the barrel
            // entirely gives the same reason.
            GearCondition.setAll(gun, 9000); GearCondition.set(gun, "barrel", 0); check(TechnicianRepair.refusal(npc, gun).equals("defective"), "Technician resurrects zero barrel");
            ModularWeaponParts.remove(gun, "barrel"); check(TechnicianRepair.refusal(npc, gun).equals("defective"), "Technician conjures missing component");
        }
        ItemStack coat = item("t_shirt"); GearCondition.setAll(coat, 5000);
        check(!TechnicianRepair.refusal(npc, coat).isEmpty(), "Weaponsmith accepted clothing");
        // After the villager changes profession, the same clothing must now be accepted and
        // priced.
        npc.m_34375_(npc.m_7141_().m_35565_(VillagerProfession.f_35593_));
        check(TechnicianRepair.refusal(npc, coat).isEmpty() && TechnicianRepair.price(coat) > 0, "Leatherworker cannot repair clothing");
        GearCondition.setAll(coat, 999); check(TechnicianRepair.refusal(npc, coat).equals("broken"), "NPC repairs scrap-only clothing");
        // Becoming a baby removes technician status.
        npc.m_6863_(true); check(!TechnicianRepair.technician(npc), "Baby villager provides repair service"); helper.m_177412_();
    }
}
