/*
 * Game tests for maintenance kits, the disassembly tool and part items, run on a fake player who
 * holds the tool in the main hand and the target gear in the off hand. Condition is measured on a
 * 0 to 10000 scale. The tests check repair thresholds, material cost, save round trips, wear and
 * jam chance, interrupted or swapped uses, clothing warmth, structural cutoffs, and what
 * disassembly returns. Each test fails by throwing from check and ends by marking itself passed.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.GameTestEntityChunks;
import com.torvatia.lastdays.gameplay.ThermalSurvival;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.ItemStatCatalog;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class GearMaintenanceGameTests {
    /**
     * Fails the running test by throwing with the given reason whenever the condition is false.
     */
    static void check(boolean value, String reason) {
        if (!value) {
            throw new IllegalStateException(reason);
        }
    }

    /**
     * Looks up a registered item by its short name and wraps it in a one-item stack.
     */
    static ItemStack item(String id) {
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get());
    }

    /**
     * For every weapon and clothing kit tier, checks the refusal just below the kit's minimum,
     * success at exactly the minimum, the material cost and persistence after a save. It then
     * checks firing wear, jam chance, a target swapped mid-use and condition stamping on found
     * loot.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void repairThresholdsOwnershipAndPersistence(GameTestHelper h) {
        var p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "RepairTest"));
        // Six rounds (two gear kinds times three tiers), each starting from a cleared inventory so
        // that costs from one round don't carry into the next.
        for (String kind : new String[] {"weapon", "clothing"}) {
            for (String tier : new String[] {"service", "repair", "restore"}) {
                p.m_150109_().m_6211_();
                ItemStack gear = item(kind.equals("weapon") ? "weapon_akm" : "t_shirt");
                ItemStack kit = item("kit_" + kind + "_" + tier);
                GearMaintenanceItem action = (GearMaintenanceItem) kit.m_41720_();
                // Condition goes one point under the kit's minimum, so the first attempt sits just
                // outside the allowed range. With a minimum of 0 this sets -1 and the refusal
                // check is skipped.
                int threshold = action.minimum();
                GearCondition.setAll(gear, threshold - 1);
                p.m_21008_(InteractionHand.MAIN_HAND, kit);
                p.m_21008_(InteractionHand.OFF_HAND, gear);
                // Six units of the matching material go into slot 1, so the cost can be read back
                // as the count left there.
                p.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME
                        .get(kind.equals("weapon") ? "material_weapon_metal"
                                : "material_fabric").get(), 6));
                if (threshold > 0) {
                    check(!action.complete(p, kit, gear),
                            "Kit repaired below its threshold");
                }
                // A refused repair must leave the single kit and all 6 materials untouched.
                check(kit.m_41613_() == 1 && p.m_150109_().m_8020_(1).m_41613_() == 6,
                        "Rejected repair consumed resources");
                GearCondition.setAll(gear, threshold);
                // At exactly the threshold the repair must succeed, raise condition to the 10000
                // maximum and use up the one kit.
                check(action.complete(p, kit, gear),
                        "Boundary repair refused");
                check(GearCondition.condition(gear) == 10000 && kit.m_41619_(),
                        "Repair did not reach 100% or duplicated kit");
                // Expected cost per tier: service takes no material (6 left), repair takes 2 (4
                // left) and restore takes all 6.
                check(p.m_150109_().m_8020_(1).m_41613_()
                        == (tier.equals("service") ? 6 : tier.equals("repair") ? 4 : 0),
                        "Wrong material cost");
                // Saves the gear to NBT and rebuilds it, so the repaired condition must be stored
                // in the stack tag.
                ItemStack restored = ItemStack.m_41712_(gear.m_41739_(new CompoundTag()));
                check(GearCondition.condition(restored) == 10000,
                        "Repair lost on save");
            }
        }

        // A worn, unoiled and dirty rifle gives a baseline jam chance from the base rate 0.002,
        // and servicing must lower that chance.
        ItemStack weapon = item("weapon_m4a1");
        GearCondition.setAll(weapon, 1500);
        GearCondition.set(weapon, "oil", 0);
        GearCondition.set(weapon, "dirt", 9000);
        double bad = GearCondition.jamProbability(weapon, 0.002D);
        GearCondition.service(weapon);
        check(GearCondition.jamProbability(weapon, 0.002D) < bad,
                "Service did not improve reliability");
        int before = GearCondition.condition(weapon);
        // One shot must lower overall condition and leave oil at 9990. The test therefore expects
        // service to leave oil at 10000 and each shot to cost 10.
        GearCondition.shot(weapon);
        check(GearCondition.condition(weapon) < before
                && GearCondition.value(weapon, "oil") == 9990,
                "Firing does not cause wear");

        // With the inventory cleared there is no material, so the restore kit must refuse and stay
        // at count 1.
        ItemStack kit = item("kit_weapon_restore");
        GearMaintenanceItem action = (GearMaintenanceItem) kit.m_41720_();
        GearCondition.setAll(weapon, 1500);
        p.m_150109_().m_6211_();
        p.m_21008_(InteractionHand.MAIN_HAND, kit);
        p.m_21008_(InteractionHand.OFF_HAND, weapon);
        check(!action.complete(p, kit, weapon) && kit.m_41613_() == 1,
                "Missing materials consumed kit");
        // Starts a service use on the held weapon, then swaps a different pistol into the off hand
        // before the use finishes. Finishing must neither charge the kit nor change the original
        // weapon from 8000.
        GearCondition.setAll(weapon, 8000);
        kit = item("kit_weapon_service");
        action = (GearMaintenanceItem) kit.m_41720_();
        p.m_21008_(InteractionHand.MAIN_HAND, kit);
        action.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
        p.m_21008_(InteractionHand.OFF_HAND, item("weapon_pm"));
        action.m_5922_(kit, h.m_177100_(), p);
        check(kit.m_41613_() == 1 && GearCondition.condition(weapon) == 8000,
                "Swapped target was repaired or charged");

        ItemStack loot = item("weapon_jng90");
        // Stamping found loot with the level's random source must put this rifle's frame between
        // 1000 and 3000.
        GearCondition.stampFound(loot, h.m_177100_().f_46441_);
        check(GearCondition.value(loot, "frame") >= 1000
                && GearCondition.value(loot, "frame") <= 3000,
                "Elite weapon escaped its intended structural range");
        // A second stamp must keep the existing values instead of rolling new ones.
        int saved = GearCondition.condition(loot);
        GearCondition.stampFound(loot, h.m_177100_().f_46441_);
        check(GearCondition.condition(loot) == saved,
                "Existing condition rerolled");
        // Marks the test passed; any failed check would already have thrown.
        h.m_177412_();
    }

    /**
     * Covers a cancelled timed use, warmth scaling with clothing condition, and refusal to
     * dismantle a container that still holds items.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void interruptionAndEquipmentProtection(GameTestHelper h) {
        var p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ServiceCancel"));
        ItemStack gear = item("weapon_pm");
        ItemStack kit = item("kit_weapon_service");
        GearCondition.setAll(gear, 8000);
        p.m_21008_(InteractionHand.MAIN_HAND, kit);
        p.m_21008_(InteractionHand.OFF_HAND, gear);
        GearMaintenanceItem action = (GearMaintenanceItem) kit.m_41720_();
        // Begins a timed use, interrupts it and then finishes it. The kit and the 8000 condition
        // must stay unchanged.
        action.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
        GearMaintenanceItem.interrupt(p);
        action.m_5922_(kit, h.m_177100_(), p);
        check(kit.m_41613_() == 1 && GearCondition.condition(gear) == 8000,
                "Interrupted service consumed kit or repaired");

        // Puts the coat in the first extra slot of its clothing slot type. Setting condition to
        // 5000 must halve the warmth it gives, compared by integer division of the full value.
        LastDaysPlayerData data = new LastDaysPlayerData();
        ItemStack coat = item("down_jacket_blue");
        int slot = EquipmentSlotCatalog.firstSlotOfType(
                ((ClothingItem) coat.m_41720_()).slotType());
        data.setExtraStack(slot, coat);
        int full = ThermalSurvival.clothing(data).warmth();
        GearCondition.setAll(coat, 5000);
        check(ThermalSurvival.clothing(data).warmth() == full / 2,
                "Damaged clothing retains full insulation");

        // Picks the first clothing entry that has storage slots; orElseThrow fails the test if the
        // catalog has none.
        String storageId = ItemStatCatalog.clothing().entrySet().stream()
                .filter(e -> e.getValue().storageSlots() > 0)
                .findFirst()
                .orElseThrow()
                .getKey();
        ItemStack storage = item(storageId);
        // Stores one saved item stack in the container's ItemInventory list, so the container is
        // not empty.
        ListTag contents = new ListTag();
        contents.add(new ItemStack(Items.f_42415_).m_41739_(new CompoundTag()));
        storage.m_41784_().m_128365_("ItemInventory", contents);
        ItemStack tool = item("tool_gear_disassembly");
        p.m_21008_(InteractionHand.MAIN_HAND, tool);
        p.m_21008_(InteractionHand.OFF_HAND, storage);
        // Sneaking is set as in the other dismantle attempts. The tool must refuse, and the
        // container stack must still exist.
        p.m_20260_(true);
        check(!((GearMaintenanceItem) tool.m_41720_()).complete(p, tool, storage)
                && !storage.m_41619_(),
                "Dismantling destroyed container contents");
        h.m_177412_();
    }

    /**
     * Runs the disassembly check through GameTestEntityChunks.runRegion, passing the absolute
     * position of (2, 2, 2) and 16.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_hand_dismantle_drop")
    public static void disassemblyReturnsAmmoAndDonorQuality(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16,
                () -> disassembly(h));
    }

    private static void disassembly(GameTestHelper h) {
        var p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "DonorTest"));
        // Places the player at the test point, so drops and the 6-block search box below are
        // centred there.
        BlockPos point = h.m_177449_(new BlockPos(2, 2, 2));
        p.m_146884_(Vec3.m_82539_(point));
        ItemStack gun = item("weapon_akm");
        // Condition 900 makes the AKM a wreck, and every part recovered from it is expected to
        // carry exactly this quality.
        GearCondition.setAll(gun, 900);
        ItemStack tool = item("tool_gear_disassembly");
        GearMaintenanceItem action = (GearMaintenanceItem) tool.m_41720_();
        p.m_21008_(InteractionHand.MAIN_HAND, tool);
        p.m_21008_(InteractionHand.OFF_HAND, gun);
        p.m_20260_(true);
        // Loads a tagged magazine and a chambered round into the donor, so disassembly must return
        // both. The DonorSerial tag identifies the same magazine afterwards.
        CompoundTag state = WeaponMagazineState.edit(gun);
        ItemStack mag = item("ammo_akm");
        mag.m_41784_().m_128359_("DonorSerial", "owned");
        WeaponMagazineState.put(state, "Magazine", mag);
        state.m_128379_("Chamber", true);

        check(action.complete(p, tool, gun), "Wreck could not be dismantled");
        // The donor stack must be used up, and the tool's damage value must be exactly 1.
        check(gun.m_41619_() && tool.m_41773_() == 1,
                "Disassembly did not consume donor exactly once");
        int parts = 0;
        int mags = 0;
        int bullets = 0;
        // Gathers the output from both the main inventory list and item entities within 6 blocks,
        // so each item counts once wherever it landed.
        List<ItemEntity> dropped =
                h.m_177100_().m_45976_(ItemEntity.class,
                        p.m_20191_().m_82400_(6.0D));
        ArrayList<ItemStack> owned = new ArrayList<>(p.m_150109_().f_35974_);
        for (var entity : dropped) owned.add(entity.m_32055_());
        for (ItemStack s : owned) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
            // Any part_weapon_ item must keep the donor's 900 quality and its ak762 family.
            if (id != null && id.m_135815_().startsWith("part_weapon_")) {
                parts++;
                check(s.m_41783_().m_128451_("PartQuality") == 900
                                && s.m_41783_().m_128461_("DonorFamily").equals("ak762"),
                        "Dismantling upgraded parts or lost platform");
            }
            if (s.m_150930_(mag.m_41720_())) {
                mags++;
                check(s.m_41783_().m_128461_("DonorSerial").equals("owned"),
                        "Magazine NBT lost");
            }
            if (s.m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_7_62x39").get())) {
                bullets += s.m_41613_();
            }
        }
        // Expects six parts, the original magazine and one loose 7.62x39 bullet from the chamber.
        check(parts == 6 && mags == 1 && bullets == 1,
                "Parts/ammunition lost or duplicated between belt and ground");
        // Inventory slots 6 to 35 must stay empty.
        for (int slot = 6; slot < 36; slot++) {
            check(p.m_150109_().m_8020_(slot).m_41619_(),
                    "Dismantling used hidden slots");
        }
        // The emptied donor stack must not be dismantled a second time.
        check(!action.complete(p, tool, gun), "Empty donor dismantled twice");
        ItemStack restored = item("weapon_akm");
        GearCondition.setAll(restored, 1500);
        // The stack from item() is replaced at once by a barrel that ModularWeaponParts.create
        // builds from the restored rifle at quality 6000.
        ItemStack part = item("part_weapon_barrel");
        part = ModularWeaponParts.create(restored, "barrel", 6000);
        p.m_21008_(InteractionHand.MAIN_HAND, part);
        p.m_21008_(InteractionHand.OFF_HAND, restored);
        // Fitting the barrel must set only the barrel to 6000 and leave the action at 1500.
        check(((GearMaintenanceItem) part.m_41720_()).complete(p, part, restored)
                        && GearCondition.value(restored, "barrel") == 6000
                        && GearCondition.value(restored, "action") == 1500,
                "Individual part did not retain donor quality");
        // Removes the collected drops from the level before the test passes.
        dropped.forEach(Entity::m_146870_);
        h.m_177412_();
    }

    /**
     * Checks that a frame below 1000 blocks ordinary kits and part replacement, that the capital
     * kit restores even frame 0, and that dismantling such a wreck returns the same barrel at its
     * quality.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void structuralBoundaryCapitalRepairAndSalvage(GameTestHelper h) {
        var p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "StructuralBoundary"));
        ItemStack gun = item("weapon_akm");
        GearCondition.setAll(gun, 8500);
        // Frame 999 is one point below 1000, the 10% structural cutoff named in the failure
        // messages.
        GearCondition.set(gun, "frame", 999);
        p.m_150109_().m_6836_(1, new ItemStack(
                LDItems.ITEMS_BY_NAME.get("material_weapon_metal").get(), 6));
        // Neither the general service kit nor the rifle-specific repair kit may repair the frame,
        // and neither may spend the kit or the 6 materials.
        for (String id : new String[] {"kit_weapon_service",
                "kit_weapon_repair_rifle76239"}) {
            ItemStack kit = item(id);
            check(!((GearMaintenanceItem) kit.m_41720_()).complete(p, kit, gun),
                    "Kit revived a structural base below 10%: " + id);
            check(kit.m_41613_() == 1 && GearCondition.value(gun, "frame") == 999
                            && p.m_150109_().m_8020_(1).m_41613_() == 6,
                    "Rejected structural repair consumed resources");
        }
        // A near-perfect 9500 barrel built from this gun must also be refused.
        ItemStack donor = ModularWeaponParts.create(gun, "barrel", 9500);
        check(!((GearMaintenanceItem) donor.m_41720_()).complete(p, donor, gun)
                        && donor.m_41613_() == 1,
                "Replacement revived an irreparable structural base");
        // At frame 0 the rifle restoration kit must still bring the frame back to 10000.
        GearCondition.set(gun, "frame", 0);
        ItemStack restoration = item("kit_weapon_restore_rifle76239");
        check(((GearMaintenanceItem) restoration.m_41720_()).complete(p, restoration, gun)
                        && GearCondition.value(gun, "frame") == 10000,
                "Capital kit did not restore the zero-percent structural base");

        GearCondition.set(gun, "frame", 999);
        GearCondition.set(gun, "barrel", 8500);
        // Records the barrel's PartId so that the dismantled barrel can be matched to this exact
        // part.
        UUID serial = ModularWeaponParts.part(gun, "barrel").m_41783_().m_128342_("PartId");
        ItemStack tool = item("tool_gear_disassembly");
        p.m_20260_(true);
        check(((GearMaintenanceItem) tool.m_41720_()).complete(p, tool, gun) && gun.m_41619_(),
                "Below-10% wreck could not be dismantled");
        int recovered = 0;
        // Only the main inventory is scanned. Exactly one stack with that PartId must appear,
        // still at quality 8500.
        for (ItemStack part : p.m_150109_().f_35974_) {
            if (part.m_41782_() && part.m_41783_().m_128403_("PartId")
                    && part.m_41783_().m_128342_("PartId").equals(serial)) {
                recovered++;
                check(ModularWeaponParts.quality(part) == 8500,
                        "Dismantling destroyed useful donor quality");
            }
        }
        check(recovered == 1, "Dismantling lost or duplicated the physical donor barrel");
        h.m_177412_();
    }
}
