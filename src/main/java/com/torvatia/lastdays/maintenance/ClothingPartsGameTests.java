/*
 * Game tests for modular clothing parts and for the condition of found weapons. PartId UUIDs are
 * read before and after each step to prove that a physical part is moved rather than copied or
 * lost. The tests cover several areas. One is reading a legacy condition tag, the thermal effect
 * of each component, and part compatibility. Another is toolkit extraction, bench and kit repair
 * of the detached lining, reinstalling it and dismantling. A seeded run checks the spread of
 * found-weapon parts, and a sweep confirms that every clothing profile has a repair class, a
 * price, slots and a fitting kit.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.gameplay.ThermalSurvival;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.ItemStatCatalog;
import com.torvatia.lastdays.menu.WeaponToolkitMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ClothingPartsGameTests {
    /**
     * Same lookup helper as in the other test class: the id must be a registered item name.
     */
    static ItemStack item(String id) { return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get()); }
    /**
     * Throws with the message so that a failed condition ends the game test.
     */
    static void check(boolean v, String m) { if (!v) throw new IllegalStateException(m); }

    // The older single-value condition format is still read without being
    // rewritten. Removing a layer drops only its own thermal effect, and one
    // dead lining does not break the healthy garment base.
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void clothingLegacyThermalAndPhysicalOwnership(GameTestHelper h) {
        // Writes a LastDaysCondition tag holding only a fabric value of 5,000. Reading it must
        // report 5,000 both overall and for the lining.
        ItemStack coat = item("raincoat_green");
        CompoundTag state = new CompoundTag();
        state.m_128405_("fabric", 5_000);
        coat.m_41784_().m_128365_("LastDaysCondition", state);
        // Serialized snapshot taken before any read; comparing it afterwards proves that reading
        // did not rewrite the legacy tag.
        CompoundTag saved = coat.m_41739_(new CompoundTag());
        check(GearCondition.condition(coat) == 5_000
                && GearCondition.value(coat, "lining") == 5_000
                && coat.m_41739_(new CompoundTag()).equals(saved),
                "Legacy clothing reads mutated or lost wear");

        GearCondition.setAll(coat, 10_000);
        LastDaysPlayerData data = new LastDaysPlayerData();
        // Places the coat in the first slot of its clothing slot type in fresh player data, so
        // ThermalSurvival.clothing treats it as worn.
        int slot = EquipmentSlotCatalog.firstSlotOfType(((ClothingItem) coat.m_41720_()).slotType());
        data.setExtraStack(slot, coat);
        // Baseline with every component at 10,000; both warmth and rain protection must be
        // positive for the selective checks below to mean anything.
        ThermalSurvival.Clothing full = ThermalSurvival.clothing(data);
        check(full.warmth() > 0 && full.rainProtection() > 0,
                "Coat has no supported thermal profile");

        // Removing the lining must drop warmth to 0 while rain protection stays at the baseline.
        // The seals step below checks the reverse.
        ItemStack lining = GearParts.remove(coat, "lining");
        java.util.UUID serial = lining.m_41783_().m_128342_("PartId");
        check(ThermalSurvival.clothing(data).warmth() == 0
                && ThermalSurvival.clothing(data).rainProtection() == full.rainProtection(),
                "Missing insulation did not selectively remove warmth");
        boolean refused = false;
        // GearCondition.service on a coat without its lining must throw, and the lining slot must
        // stay empty.
        try { GearCondition.service(coat); } catch (IllegalStateException expected) { refused = true; }
        check(refused && GearParts.part(coat, "lining").m_41619_(),
                "Whole kit conjured missing insulation");

        // The save and load round trip shows that the empty slot is stored, not regenerated on
        // load.
        ItemStack reloaded = ItemStack.m_41712_(coat.m_41739_(new CompoundTag()));
        check(GearParts.part(reloaded, "lining").m_41619_(), "Absent clothing component did not persist");
        // Reinstalling must return an empty stack and consume the supplied lining stack, and the
        // installed part must keep its original PartId.
        check(GearParts.replace(coat, "lining", lining).m_41619_()
                && lining.m_41619_()
                && GearParts.part(coat, "lining").m_41783_().m_128342_("PartId").equals(serial),
                "Reassembly lost or duplicated physical lining");

        ItemStack seals = GearParts.remove(coat, "seals");
        check(ThermalSurvival.clothing(data).rainProtection() == 0
                && ThermalSurvival.clothing(data).warmth() == full.warmth(),
                "Missing seals did not selectively remove rain protection");
        // The seals are put back so that the later checks start from a complete coat.
        GearParts.replace(coat, "seals", seals);

        // An outer part made for combat boots must be rejected for the coat's outer slot.
        ItemStack wrong = ModularClothingParts.create(item("boots_combat"), "outer", 9_000);
        check(!GearParts.compatible(coat, "outer", wrong),
                "Incompatible garment slot/type accepted");
        // A lining at 0 must make the coat defective without making the whole garment broken.
        GearCondition.set(coat, "lining", 0);
        check(GearParts.defective(coat) && !GearCondition.broken(coat),
                "One dead lining incorrectly destroyed healthy garment base");
        h.m_177412_();
    }

    // The toolkit extracts and reinstalls one physical clothing component,
    // sewing and the class repair kit improve the detached part, and the
    // disassembly tool dismantles only an empty garment.
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void clothingToolkitRecoveryCostsAndDisassembly(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ClothingToolkit"));
        // The player stands at a test-relative position with, below it, the block type that
        // DetachedPartRepair.workbench searches for.
        BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
        p.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        h.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50091_.m_49966_(), 3);

        ItemStack coat = item("down_jacket_blue");
        // Only the lining is worn, at 2,000, which gives the sewing and kit steps a measurable
        // starting point.
        GearCondition.setAll(coat, 10_000);
        GearCondition.set(coat, "lining", 2_000);
        GearParts.ensureId(coat);
        ItemStack toolkit = item("tool_weapon_toolkit");
        p.m_21008_(InteractionHand.MAIN_HAND, toolkit);
        p.m_21008_(InteractionHand.OFF_HAND, coat);
        WeaponToolkitMenu menu = new WeaponToolkitMenu(101, p.m_150109_());
        // The menu is set as the player's open container before the validity check and the button
        // clicks.
        p.f_36096_ = menu;
        // Toolkit buttons come in pairs per component row: id row*2 extracts and row*2+1 installs.
        // Each action adds one point of damage to the toolkit, so it reads 1 after extraction and
        // 2 after reinstalling.
        int row = menu.components().indexOf("lining");
        check(menu.m_6875_(p) && row >= 0, "Clothing did not bind shared toolkit");
        check(menu.m_6366_(p, row * 2) && GearParts.part(coat, "lining").m_41619_()
                && toolkit.m_41773_() == 1,
                "Toolkit did not extract clothing component");

        // The extracted lining is taken as the first stack in the main inventory that
        // DetachedPartRepair.supports accepts.
        ItemStack lining = p.m_150109_().f_35974_.stream()
                .filter(DetachedPartRepair::supports).findFirst().orElseThrow();
        java.util.UUID serial = lining.m_41783_().m_128342_("PartId");
        ItemStack file = item("tool_part_file");
        // A metal file must be refused because DetachedPartRepair.refusal allows only sewing on
        // parts tagged as cloth.
        check(!((GearMaintenanceItem) file.m_41720_()).complete(p, file, lining),
                "Metal file repairs cloth");
        ItemStack sewing = item("tool_part_sewing");
        var stitch = (GearMaintenanceItem) sewing.m_41720_();
        // Four fabric are placed in inventory slot 3; that slot must be empty once the class kit
        // has been used.
        p.m_150109_().m_6836_(3, new ItemStack(LDItems.ITEMS_BY_NAME.get("material_fabric").get(), 4));
        // Worked numbers: the lining goes from 2,000 to 4,000 and then 6,000, two uses that leave
        // the sewing tool at damage 2.
        check(stitch.complete(p, sewing, lining)
                && ModularWeaponParts.quality(lining) == 4_000
                && stitch.complete(p, sewing, lining)
                && ModularWeaponParts.quality(lining) == 6_000
                && sewing.m_41773_() == 2, "Sewing dose/cost incorrect");
        // The kit id is built from the coat's repair class. Using it must restore the detached
        // lining to 10,000 and leave 2 charges.
        String kitId = "kit_clothing_repair_" + RepairKitRules.classOf(coat);
        ItemStack kit = item(kitId);
        // The class repair kit restores the detached part fully, using the
        // fabric in the inventory and one charge.
        check(((GearMaintenanceItem) kit.m_41720_()).complete(p, kit, lining)
                && ModularWeaponParts.quality(lining) == 10_000
                && RepairKitRules.remaining(kitId, kit) == 2
                && p.m_150109_().m_8020_(3).m_41619_(), "Detached clothing kit class/material/charge incorrect");

        // The copy goes into menu slot 1, the donor slot, and the original is shrunk to empty so
        // the lining exists only once.
        ItemStack incoming = lining.m_41777_(); lining.m_41774_(1);
        menu.f_38839_.get(1).m_5852_(incoming);
        // Installing must empty the donor slot and put back the lining with the same PartId.
        check(menu.m_6366_(p, row * 2 + 1) && toolkit.m_41773_() == 2 && menu.donor().m_41619_()
                && GearParts.part(coat, "lining").m_41783_().m_128342_("PartId").equals(serial),
                "Clothing toolkit did not restore same physical donor");

        // Dismantling is refused while the garment still stores items, and
        // the repaired lining comes back exactly once.
        ItemStack tool = item("tool_gear_disassembly");
        p.m_20260_(true);
        p.m_21008_(InteractionHand.MAIN_HAND, tool);
        // The inventory is cleared so that the recovery count below sees only what dismantling
        // returns. The hands are set again after the clear.
        p.m_150109_().m_6211_();
        p.m_21008_(InteractionHand.MAIN_HAND, tool);
        p.m_21008_(InteractionHand.OFF_HAND, coat);
        // A one-item ItemInventory list makes the coat count as a garment that still stores items.
        ListTag inventory = new ListTag();
        inventory.add(new ItemStack(Items.f_42415_).m_41739_(new CompoundTag()));
        coat.m_41784_().m_128365_("ItemInventory", inventory);
        check(!((GearMaintenanceItem) tool.m_41720_()).complete(p, tool, coat),
                "Dismantling destroyed stored item");
        coat.m_41783_().m_128473_("ItemInventory");
        check(((GearMaintenanceItem) tool.m_41720_()).complete(p, tool, coat) && coat.m_41619_(),
                "Empty clothing could not be dismantled");
        // Counts stacks carrying the lining's PartId; exactly one means the repaired lining was
        // neither lost nor duplicated.
        int recovered = 0;
        for (ItemStack s : p.m_150109_().f_35974_)
            if (s.m_41782_() && s.m_41783_().m_128403_("PartId")
                    && s.m_41783_().m_128342_("PartId").equals(serial)) recovered++;
        check(recovered == 1, "Dismantling lost or duplicated repaired lining");
        h.m_177412_();
    }

    // Found weapons keep their structural base in range and supply a mix of
    // destroyed and usable parts.
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void donorDistributionIncludesDeadAndUsefulParts(GameTestHelper h) {
        // A fixed seed makes the 64 stamped weapons reproducible. Across all their slots, more
        // than 20 parts must be at 0 and more than 20 at 6,000 or higher.
        int dead = 0, green = 0;
        RandomSource random = RandomSource.m_216335_(47_991L);
        for (int i = 0; i < 64; i++) {
            ItemStack gun = item("weapon_jng90");
            // stampFound must keep the structural base between 1,000 and 3,000 inclusive for every
            // draw.
            GearCondition.stampFound(gun, random);
            check(GearCondition.base(gun) >= 1_000 && GearCondition.base(gun) <= 3_000,
                    "Found structural base changed allowed range");
            for (String slot : GearParts.slots(gun)) {
                int q = GearCondition.value(gun, slot);
                if (q == 0) dead++;
                if (q >= 6_000) green++;
            }
        }
        check(dead > 20 && green > 20, "Donors lack a practical destroyed/useful mix");
        h.m_177412_();
    }

    /**
     * For every clothing entry in ItemStatCatalog there must be a known repair class, a positive
     * technician price and at least one slot. For each slot, a new part at 8,500 must fit that
     * slot and be accepted by the class repair kit.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void allClothingProfilesHaveRepairClassesAndComponents(GameTestHelper h) {
        for (String id : ItemStatCatalog.clothing().keySet()) {
            ItemStack gear = item(id);
            String klass = RepairKitRules.classOf(gear);
            check(!klass.equals("unknown"), "Unclassified clothing profile: " + id);
            check(TechnicianRepair.price(gear) > 0 && !GearParts.slots(gear).isEmpty(),
                    "Missing clothing maintenance profile: " + id);
            for (String slot : GearParts.slots(gear)) {
                ItemStack part = ModularClothingParts.create(gear, slot, 8_500);
                check(GearParts.compatible(gear, slot, part)
                        && RepairKitRules.accepts("kit_clothing_repair_" + klass, part),
                        "Missing part/kit fit: " + id + "/" + slot);
            }
        }
        h.m_177412_();
    }
}
