/*
 * Runs three in-world game tests of the modular weapon part system in the "weapon_test_empty"
 * structure. Each test builds real stacks through the item registry and calls ModularWeaponParts
 * and GearCondition directly. Bench work goes through GearMaintenanceItem.complete, with a fake
 * player standing at a fixed structure position. Each test places a block under the player partway
 * through, so bench calls before that point must be refused and calls after it must succeed. The
 * order inside each test matters because the same part stack is changed step by step.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ModularPartsGameTests {
    static ItemStack item(String id) { return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get()); }
    /**
     * Throwing with the message is the only way a check fails, and it ends the test at that step.
     */
    static void check(boolean v, String m) { if (!v) throw new IllegalStateException(m); }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void detachedRecoveryAndReassembly(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "PartBench"));
        // The structure-relative (2,2,2) is turned into a world position and the player is moved
        // there; the block placed later goes at pos.m_7495_(), under the player.
        BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2)); p.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // 2000 out of 10000 is 20%, so each +2000 filing traces 20% → 40% → 60%.
        ItemStack gun = item("weapon_akm"); GearCondition.set(gun, "barrel", 2000);
        ItemStack barrel = ModularWeaponParts.remove(gun, "barrel"); barrel.m_41784_().m_128359_("PartSerial", "recovered");
        ItemStack file = item("tool_part_file"); GearMaintenanceItem action = (GearMaintenanceItem) file.m_41720_();
        // No block has been placed under the player yet, so the file must refuse.
        check(!action.complete(p, file, barrel), "Part filed without a workbench");
        h.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50091_.m_49966_(), 3);
        check(action.complete(p, file, barrel) && ModularWeaponParts.quality(barrel) == 4000, "First filing did not reach 40%");
        check(action.complete(p, file, barrel) && ModularWeaponParts.quality(barrel) == 6000, "Second filing did not reach 60%");
        // The barrel is already at 6000, and the file may not raise it further.
        check(!action.complete(p, file, barrel), "Filing bypassed 60% ceiling");
        // The kit needs metal in inventory slot 1, so two units are put there first.
        ItemStack kit = item("kit_weapon_repair"); p.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("material_weapon_metal").get(), 2));
        // The kit takes the detached barrel from 6000 to 10000, past the file's ceiling.
        check(((GearMaintenanceItem) kit.m_41720_()).complete(p, kit, barrel) && ModularWeaponParts.quality(barrel) == 10000, "Detached part could not be fully restored");
        // The barrel slot was removed earlier, so replace must return an empty old stack and use
        // up the incoming barrel, and the weapon's barrel condition must follow the part.
        check(ModularWeaponParts.replace(gun, "barrel", barrel).m_41619_() && barrel.m_41619_() && GearCondition.value(gun, "barrel") == 10000, "Restored part lost or duplicated during assembly");
        // The serial was written only after removal, so finding it again shows that the same part
        // NBT went back into the weapon.
        check(ModularWeaponParts.part(gun, "barrel").m_41783_().m_128461_("PartSerial").equals("recovered"), "Restoration lost physical identity");
        ItemStack destroyed = ModularWeaponParts.create(gun, "barrel", 0);
        // A part at quality 0 must stay at 0 under the file.
        check(!action.complete(p, file, destroyed) && ModularWeaponParts.quality(destroyed) == 0, "File resurrected a destroyed barrel");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void physicalPartsOwnershipPersistenceAndFailure(GameTestHelper h) {
        ItemStack gun = item("weapon_ak74m");
        check(ModularWeaponParts.slots(gun).size() == 6, "Gas rifle does not have six slots");
        check(ModularWeaponParts.slots(item("weapon_pm")).size() == 5, "Pistol has imaginary gas system");
        // Old-style condition with only "action" 4300 and "spring" 6100 and no barrel key;
        // legacyValue reads trigger from action and gas from spring.
        CompoundTag legacy = new CompoundTag(); legacy.m_128405_("action", 4300); legacy.m_128405_("spring", 6100); gun.m_41784_().m_128365_("LastDaysCondition", legacy);
        check(GearCondition.value(gun, "trigger") == 4300 && GearCondition.value(gun, "gas") == 6100, "Old saves lost component condition");
        // remove materializes the gun first, so every slot becomes a stored part, and then it
        // takes the barrel out and sets the barrel condition to 0.
        ItemStack removed = ModularWeaponParts.remove(gun, "barrel"); removed.m_41784_().m_128359_("PartSerial", "same-part");
        check(ModularWeaponParts.missing(gun) && GearCondition.value(gun, "barrel") == 0, "Removed barrel was recreated");
        // Saves the gun to NBT and loads it back, to show that the missing barrel survives a
        // reload.
        ItemStack restored = ItemStack.m_41712_(gun.m_41739_(new CompoundTag())); check(ModularWeaponParts.missing(restored), "Missing barrel lost on reload");
        // service is expected to throw while a part is missing.
        boolean refused = false; try { GearCondition.service(restored); } catch (IllegalStateException e) { refused = true; }
        check(refused && ModularWeaponParts.missing(restored), "Kit conjured missing barrel");
        ItemStack old = ModularWeaponParts.replace(restored, "barrel", removed);
        check(old.m_41619_() && removed.m_41619_() && !ModularWeaponParts.missing(restored), "Reinsertion duplicated component");
        check(ModularWeaponParts.part(restored, "barrel").m_41783_().m_128461_("PartSerial").equals("same-part"), "Actual component NBT was replaced by a quality number");
        ItemStack donor = item("weapon_ak74n"); GearCondition.set(donor, "barrel", 8500);
        ItemStack incoming = ModularWeaponParts.remove(donor, "barrel"); old = ModularWeaponParts.replace(restored, "barrel", incoming);
        // The reinstalled barrel came from a save with no barrel key, so legacyValue gave it
        // 10000; swapping in the donor's 8500 barrel must hand back that 10000 part.
        check(ModularWeaponParts.quality(old) == 10000 && incoming.m_41619_() && GearCondition.value(restored, "barrel") == 8500, "Replacement erased old component or refused a deliberate downgrade");
        // These three checks depend on the fit strings in weapon_part_fits.json for the listed
        // weapon ids.
        check(!ModularWeaponParts.compatible(item("weapon_aks74u"), "barrel", old), "Long AK barrel accepted by short AK");
        check(ModularWeaponParts.compatible(item("weapon_aks74u"), "action", ModularWeaponParts.part(restored, "action")), "Shared AK bolt rejected");
        check(!ModularWeaponParts.compatible(item("weapon_m4a1"), "barrel", old), "AK barrel accepted by AR platform");
        GearCondition.set(restored, "action", 9999); GearCondition.set(restored, "spring", 9999);
        // At 9999 on action and spring, the 4-tick cooldown must stay exactly 4.
        check(GearCondition.cooldown(restored, 4) == 4, "Minor wear changed cadence by a full tick");
        double good = GearCondition.spreadMultiplier(restored);
        GearCondition.set(restored, "barrel", 1000); check(GearCondition.spreadMultiplier(restored) > good, "Worn barrel has no accuracy effect");
        GearCondition.set(restored, "action", 1000); check(GearCondition.cooldown(restored, 4) > 4, "Worn bolt has no cycle-rate effect");
        GearCondition.setAll(restored, 10000); double before = GearCondition.jamProbability(restored, 0.002);
        // With every slot at 10000 except a trigger at 0, the jam chance must rise more than 0.1
        // above the full-condition value for base 0.002.
        GearCondition.set(restored, "trigger", 0); check(GearCondition.jamProbability(restored, 0.002) > before + 0.1, "Dead trigger hidden by otherwise good condition");
        refused = false; try { GearCondition.service(restored); } catch (IllegalStateException e) { refused = true; }
        check(refused && GearCondition.value(restored, "trigger") == 0, "Destroyed trigger repaired by oil");
        // Stamps 32 fresh AKMs with the level's random source and counts the slots at 6000 or
        // more; at least one across all of them must pass.
        int green = 0; for (int i = 0; i < 32; i++) { ItemStack found = item("weapon_akm"); GearCondition.stampFound(found, h.m_177100_().f_46441_);
            for (String slot : ModularWeaponParts.slots(found)) if (GearCondition.value(found, slot) >= 6000) green++; }
        check(green > 0, "Wrecked donors never contain useful parts");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void benchToolCostsCeilingsAndCancellation(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "BenchTools"));
        BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2)); p.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // The part's PartId UUID is kept so that the test can later show bench work did not
        // replace it.
        ItemStack gun = item("weapon_akm"), part = ModularWeaponParts.create(gun, "barrel", 2000); UUID serial = part.m_41783_().m_128342_("PartId");
        ItemStack paper = item("tool_part_sandpaper"); paper.m_41764_(2); GearMaintenanceItem sanding = (GearMaintenanceItem) paper.m_41720_();
        // Away from the bench, both sheets and the 2000 quality must be left as they were.
        check(!sanding.complete(p, paper, part) && paper.m_41613_() == 2 && ModularWeaponParts.quality(part) == 2000, "Sanding away from bench changed resources");
        h.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50091_.m_49966_(), 3);
        // Sanding adds 1000 and uses up exactly one of the two sheets.
        check(sanding.complete(p, paper, part) && paper.m_41613_() == 1 && ModularWeaponParts.quality(part) == 3000, "Sanding did not consume exactly one sheet");
        // The file adds 2000, taking the part to 5000, and its m_41773_ value must go up by
        // exactly 1.
        ItemStack file = item("tool_part_file"); check(((GearMaintenanceItem) file.m_41720_()).complete(p, file, part) && file.m_41773_() == 1 && ModularWeaponParts.quality(part) == 5000, "File dose or durability incorrect");
        ItemStack vise = item("tool_part_vise"); GearMaintenanceItem clamping = (GearMaintenanceItem) vise.m_41720_();
        // The vise needs metal in the inventory, so it must refuse here without any m_41773_ cost.
        check(!clamping.complete(p, vise, part) && vise.m_41773_() == 0 && ModularWeaponParts.quality(part) == 5000, "Vise worked without supporting metal");
        p.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("material_weapon_metal").get(), 2));
        // The vise adds 1000 up to a 6000 ceiling, costing one metal and one m_41773_ step.
        check(clamping.complete(p, vise, part) && vise.m_41773_() == 1 && p.m_150109_().m_8020_(1).m_41613_() == 1 && ModularWeaponParts.quality(part) == 6000, "Vise ceiling or resource cost incorrect");
        // At its 6000 ceiling the vise must refuse and leave the metal and its own count
        // untouched.
        check(!clamping.complete(p, vise, part) && vise.m_41773_() == 1 && p.m_150109_().m_8020_(1).m_41613_() == 1, "Ceiling rejection consumed resources");
        check(part.m_41783_().m_128342_("PartId").equals(serial), "Bench treatment replaced physical part identity");
        ItemStack destroyed = ModularWeaponParts.create(gun, "barrel", 0); check(!sanding.complete(p, paper, destroyed) && paper.m_41613_() == 1, "Sandpaper revived destroyed part");
        ItemStack cancelled = ModularWeaponParts.create(gun, "barrel", 2000); p.m_21008_(InteractionHand.MAIN_HAND, paper); p.m_21008_(InteractionHand.OFF_HAND, cancelled);
        // Starts use of the sandpaper with the part in the off hand, moves the player ten blocks
        // off the bench, and then runs the later use callbacks.
        sanding.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND); p.m_6034_(pos.m_123341_() + 10, pos.m_123342_(), pos.m_123343_()); sanding.m_5929_(h.m_177100_(), p, paper, 50); sanding.m_5922_(paper, h.m_177100_(), p);
        check(paper.m_41613_() == 1 && ModularWeaponParts.quality(cancelled) == 2000, "Leaving bench committed or consumed interrupted work");
        h.m_177412_();
    }
}
