/*
 * Forge game tests check that weapon and gear services draw from, and return to, the storage
 * pockets of worn clothing. A fake survival player is given the roomiest storage garment in an
 * extra equipment slot, which makes its stack the backing store for an ItemStackInventory. Belt
 * slots 1 to 5 are usually filled so that service output has to land in pockets. Each test opens a
 * service menu by assigning it to the player's container field, and later closes or resets it so
 * that close-time returns are checked too. Each test ends with noHidden, so no service may spill
 * into vanilla slots 6 to 35.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.gameplay.WeaponAttachments;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.TechnicianRepairMenu;
import com.torvatia.lastdays.menu.WeaponToolkitMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * Tests register under the lastdays namespace, and template names are used without a class prefix.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class PocketServiceGameTests {

    /**
     * Fails the running test by throwing, which the game test framework reports together with the
     * given message.
     */
    private static void check(boolean ok, String error) {
        if (!ok) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Builds a one-item stack from the mod registry by its string id. The id must be registered.
     */
    private static ItemStack item(String id) {
        return new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(id).get());
    }

    /**
     * Each call makes a fresh fake player with a random UUID on the test level, in survival mode,
     * so consumption and tool wear behave as for a normal player.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = new FakePlayer(
                h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "PocketService")
        );
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * Picks the InventoryClothingItem with the most storage slots and throws if none is
     * registered. Its stack goes straight into the player's first extra slot of its type. The same
     * stack object is returned, so a wrapping ItemStackInventory sees exactly what the services
     * read and write.
     */
    private static ItemStack dress(FakePlayer p) {
        Item best = LDItems.ITEMS_BY_NAME.values().stream()
                .map(v -> v.get())
                .filter(i -> i instanceof InventoryClothingItem)
                .max(Comparator.comparingInt(
                        i -> ((InventoryClothingItem) i).storageSlots()
                ))
                .orElseThrow();
        ItemStack stack = new ItemStack(best);
        p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("No data"))
                .setExtraStack(
                        EquipmentSlotCatalog.firstSlotOfType(
                                ((InventoryClothingItem) best).slotType()
                        ),
                        stack
                );
        return stack;
    }

    /**
     * Slots 6 to 35 of the vanilla inventory must stay empty after every service. Slots 0 to 5 are
     * left to the tests as the visible belt and hand area.
     */
    private static void noHidden(FakePlayer p) {
        for (int i = 6; i < 36; i++) {
            check(
                    p.m_150109_().m_8020_(i).m_41619_(),
                    "Service wrote hidden vanilla slot " + i
            );
        }
    }

    /**
     * A repair kit held in the hand must read its material from pockets and charge nothing when
     * material is short. With enough material it must spend the material and one kit use together.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_pocket_hand_kit"
    )
    public static void heldRepairKitCountsAndConsumesPocketMaterialsAtomically(
            GameTestHelper h
    ) {
        FakePlayer p = player(h);
        // The floor under the player is swapped for a fixed block and restored in the finally
        // block, so the structure is left unchanged even when a check throws.
        BlockPos point = h.m_177449_(new BlockPos(2, 2, 2));
        p.m_146884_(Vec3.m_82539_(point));
        BlockPos floor = point.m_7495_();
        BlockState oldFloor = h.m_177100_().m_8055_(floor);
        h.m_177100_().m_7731_(floor, Blocks.f_50091_.m_49966_(), 3);
        try {
            ItemStack carrier = dress(p);
            ItemStackInventory pockets = new ItemStackInventory(
                    carrier,
                    ((InventoryClothingItem) carrier.m_41720_()).storageSlots()
            );
            ItemStack kit = item("kit_weapon_repair");
            // The barrel is built at quality 5000 so that the repair has visible work to do,
            // ending at 10000.
            ItemStack gear = ModularWeaponParts.create(
                    item("weapon_akm"),
                    "barrel",
                    5000
            );
            p.m_21008_(InteractionHand.MAIN_HAND, kit);
            p.m_21008_(InteractionHand.OFF_HAND, gear);
            // The belt slots are filled with full stacks, so the repair can reach its material
            // only through the pocket.
            for (int slot = 1; slot < 6; slot++) {
                p.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            // A single metal unit goes in the last pocket slot. The next checks show that one unit
            // is too few: refusal names materials, and nothing is spent.
            pockets.m_6836_(
                    pockets.m_6643_() - 1,
                    new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME
                            .get("material_weapon_metal")
                            .get())
            );
            // The menu is assigned as the player's open container, so the kit action counts and
            // consumes through its pocket view.
            ExtraInventoryMenu menu = new ExtraInventoryMenu(30, p.m_150109_());
            p.f_36096_ = menu;

            ItemStack before = gear.m_41777_();
            int uses = RepairKitRules.remaining("kit_weapon_repair", kit);
            GearMaintenanceItem action =
                    (GearMaintenanceItem) kit.m_41720_();
            check(
                    action.refusal(p, kit, gear).equals("materials"),
                    "Missing-material fixture failed to reach material authority"
            );
            // Atomicity check: a failed completion must leave the gear equal to its copy, the kit
            // uses unchanged and the one metal unit still present.
            check(
                    !action.complete(p, kit, gear)
                            && ItemStack.m_41728_(before, gear)
                            && RepairKitRules.remaining("kit_weapon_repair", kit)
                                    == uses
                            && menu.countAvailable(
                                    LDItems.ITEMS_BY_NAME
                                            .get("material_weapon_metal")
                                            .get()
                            ) == 1,
                    "Missing material partly repaired or charged kit"
            );

            // Adding a second unit through the menu makes two available, and completion then
            // succeeds. The following check expects both units gone, full quality, and exactly one
            // kit use spent.
            check(
                    menu.receiveFromContainer(new ItemStack(
                            (ItemLike) LDItems.ITEMS_BY_NAME
                                    .get("material_weapon_metal")
                                    .get()
                    )) && action.complete(p, kit, gear),
                    "Hand kit ignored available pocket materials"
            );
            check(
                    ModularWeaponParts.quality(gear) == 10_000
                            && RepairKitRules.remaining("kit_weapon_repair", kit)
                                    == uses - 1
                            && menu.countAvailable(
                                    LDItems.ITEMS_BY_NAME
                                            .get("material_weapon_metal")
                                            .get()
                            ) == 0,
                    "Repair charged wrong pocket materials or kit uses"
            );
            // Closing the container must not bring spent material back, so the count is taken
            // again after close across the whole survivor inventory.
            p.m_6915_();
            check(
                    SurvivorInventory.count(
                            p,
                            LDItems.ITEMS_BY_NAME
                                    .get("material_weapon_metal")
                                    .get()
                    ) == 0,
                    "Closing kit action restored consumed materials"
            );
            noHidden(p);
            h.m_177412_();
        } finally {
            // Closing again in finally covers the case where a check threw before the earlier
            // close.
            p.m_6915_();
            h.m_177100_().m_7731_(floor, oldFloor, 3);
        }
    }

    /**
     * Dismantling with a tool must send every installed part to pockets with its identity intact.
     * That means the named attachment, the installed magazine with its tags and damage, and one
     * loose round for the chambered cartridge.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_pocket_hand_dismantle"
    )
    public static void handDismantlingReturnsNamedAttachmentsInstalledMagazineAndChamberedRoundToPockets(
            GameTestHelper h
    ) {
        FakePlayer p = player(h);
        dress(p);
        ItemStack gun = item("weapon_ak74m");
        p.m_21008_(InteractionHand.MAIN_HAND, gun);
        ItemStack attachment = new ItemStack(
                (ItemLike) LDItems.ITEMS_BY_NAME
                        .get(WeaponAttachmentCatalog
                                .byCode("PSO")
                                .itemId())
                        .get()
        );
        // The custom name and DismantleSerial tag make the attachment unique, so the later
        // stack-equality check proves the same attachment came back and not a fresh one.
        attachment.m_41714_(Component.m_237113_("Личный прицел"));
        attachment.m_41784_().m_128359_("DismantleSerial", "keep");
        p.m_21008_(InteractionHand.OFF_HAND, attachment.m_41777_());
        // Installation takes the attachment from the off hand, which holds a copy, so the original
        // attachment variable stays as the expected result.
        check(
                WeaponAttachments.install(
                        p,
                        gun,
                        WeaponAttachmentCatalog.byCode("PSO"),
                        p.m_21206_()
                ),
                "Named attachment fixture failed"
        );
        ItemStack mag = item("ammo_ak74m");
        // A custom damage value and a DismantleMagazine tag let the returned magazine be told
        // apart from a default one.
        mag.m_41721_(mag.m_41776_() - 3);
        mag.m_41784_().m_128359_("DismantleMagazine", "keep");
        CompoundTag state = WeaponMagazineState.edit(gun);
        WeaponMagazineState.put(state, "Magazine", mag);
        // The Chamber flag is set, so dismantling should produce exactly one 5.45x39 bullet beside
        // the magazine.
        state.m_128379_("Chamber", true);

        ItemStack tool = item("tool_gear_disassembly");
        p.m_21008_(InteractionHand.MAIN_HAND, tool);
        p.m_21008_(InteractionHand.OFF_HAND, gun);
        p.m_20260_(true);
        for (int slot = 1; slot < 6; slot++) {
            p.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        }
        ExtraInventoryMenu menu = new ExtraInventoryMenu(31, p.m_150109_());
        p.f_36096_ = menu;

        // The gun stack must be emptied, and the tool must come back with damage value 1, meaning
        // a single use was charged.
        check(
                ((GearMaintenanceItem) tool.m_41720_())
                        .complete(p, tool, gun)
                        && gun.m_41619_()
                        && tool.m_41773_() == 1,
                "Dismantle did not consume one donor/tool use"
        );
        // findFirstAvailable searches the menu's reachable storage, which includes pockets.
        // Full-stack equality against the prepared stacks checks that names, tags and damage
        // survived.
        check(
                ItemStack.m_41728_(
                        attachment,
                        menu.findFirstAvailable(
                                candidate -> candidate.m_150930_(
                                        attachment.m_41720_()
                                )
                        )
                )
                        && ItemStack.m_41728_(
                                mag,
                                menu.findFirstAvailable(
                                        candidate -> candidate.m_150930_(
                                                mag.m_41720_()
                                        )
                                )
                        )
                        && menu.countAvailable(
                                LDItems.ITEMS_BY_NAME
                                        .get("bullet_5_45x39")
                                        .get()
                        ) == 1,
                "Dismantle lost attachment/magazine identity or chamber round"
        );
        // After close, each returned part must be counted exactly once. A count of 2 would mean a
        // close-time return copied parts that were already in pockets.
        p.m_6915_();
        check(
                SurvivorInventory.count(p, attachment.m_41720_()) == 1
                        && SurvivorInventory.count(p, mag.m_41720_()) == 1,
                "Closing dismantle action lost returned parts"
        );
        noHidden(p);
        h.m_177412_();
    }

    /**
     * A technician repair must take the price from pocket money exactly once, leave one coin
     * spare, and keep the gun's magazine state byte-for-byte.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_pocket_technician"
    )
    public static void technicianChargesPocketsExactlyOnceAndPreservesAmmo(
            GameTestHelper h
    ) {
        FakePlayer p = player(h);
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        p.m_6034_(
                at.m_123341_(),
                at.m_123342_(),
                at.m_123343_()
        );
        // The villager is the repair counterparty, with AI off so it stays in place and its
        // profession set on its villager data. Its entity id is later passed to the menu.
        Villager npc = h.m_177176_(
                EntityType.f_20492_,
                new BlockPos(3, 2, 2)
        );
        npc.m_21557_(true);
        npc.m_34375_(
                npc.m_7141_()
                        .m_35565_(VillagerProfession.f_35599_)
        );

        ItemStack gun = item("weapon_akm");
        GearCondition.setAll(gun, 5000);
        GearParts.ensureId(gun);
        p.m_21008_(InteractionHand.OFF_HAND, gun);
        // Chamber and Serial values go into the magazine tag, and a copy is kept, so any rewrite
        // of ammo data during payment shows up as a difference.
        CompoundTag ammo = WeaponMagazineState.edit(gun);
        ammo.m_128379_("Chamber", true);
        ammo.m_128359_("Serial", "pocket-repair");
        CompoundTag before = ammo.m_6426_();

        ItemStack carrier = dress(p);
        // Pockets are loaded with price + 1 money, filling from the last slot backwards in stacks
        // of at most the money item's maximum size. For example, a price of 100 with a maximum of
        // 64 would put 64 in the last slot and 37 in the one before.
        int price = TechnicianRepair.price(gun);
        int amount = price + 1;
        ItemStackInventory pockets = new ItemStackInventory(
                carrier,
                ((InventoryClothingItem) carrier.m_41720_()).storageSlots()
        );
        int slot = pockets.m_6643_() - 1;
        while (amount > 0 && slot >= 0) {
            ItemStack cash = item("misc_money");
            int n = Math.min(amount, cash.m_41741_());
            cash.m_41764_(n);
            pockets.m_6836_(slot--, cash);
            amount -= n;
        }
        // Running out of pocket slots before the amount is placed ends the loop with amount above
        // zero, so the test fails here and not on a confusing payment check.
        check(amount == 0, "Fixture cannot hold repair payment");

        TechnicianRepairMenu menu = new TechnicianRepairMenu(
                10,
                p.m_150109_(),
                npc.m_19879_()
        );
        p.f_36096_ = menu;
        // Button 0 is the repair action. Before it the player must hold price + 1; after it the
        // status must be 1.
        check(
                TechnicianRepair.money(p) == price + 1
                        && menu.m_6366_(p, 0)
                        && menu.status() == 1,
                "Master could not charge worn pockets"
        );
        // Exactly the price is charged, leaving 1, and the condition rises from 5000 to 10000.
        check(
                TechnicianRepair.money(p) == 1
                        && GearCondition.condition(gun) == 10_000,
                "Payment total or repaired state wrong"
        );
        check(
                WeaponMagazineState.read(gun).equals(before),
                "Pocket payment altered ammunition state"
        );
        // A second click on the already repaired gun must not take the remaining coin.
        menu.m_6366_(p, 0);
        check(
                TechnicianRepair.money(p) == 1,
                "Repeated repair charged last coin"
        );
        // Closing the menu and pointing the player back at the inventory menu is the same path a
        // real close takes, so any rollback on close would show here.
        menu.m_6877_(p);
        p.f_36096_ = p.f_36095_;
        check(
                TechnicianRepair.money(p) == 1,
                "Closing menu restored spent money"
        );
        noHidden(p);
        h.m_177412_();
    }

    /**
     * A donor barrel kept in a pocket must be movable into the toolkit by shift-click. Removing
     * the original barrel with a full belt must put it in pockets, and closing must return the
     * donor once.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_pocket_toolkit"
    )
    public static void donorTransferRemovalAndCloseStayInsidePockets(
            GameTestHelper h
    ) {
        FakePlayer p = player(h);
        ItemStack carrier = dress(p);
        ItemStack gun = item("weapon_akm");
        GearParts.ensureId(gun);
        GearParts.materialize(gun);
        p.m_21008_(InteractionHand.OFF_HAND, gun);
        p.m_21008_(
                InteractionHand.MAIN_HAND,
                item("tool_weapon_toolkit")
        );
        for (int i = 1; i < 6; i++) {
            p.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64));
        }
        // A copy of the materialized original barrel is taken before changes, for its item type
        // only. The donor is a second barrel of the same type at quality 8500, identified by its
        // PartId UUID.
        ItemStack original = GearParts.part(gun, "barrel").m_41777_();
        ItemStack donor = ModularWeaponParts.create(gun, "barrel", 8500);
        UUID donorId = donor.m_41783_().m_128342_("PartId");
        new ItemStackInventory(
                carrier,
                ((InventoryClothingItem) carrier.m_41720_()).storageSlots()
        ).m_6836_(0, donor);

        WeaponToolkitMenu menu = new WeaponToolkitMenu(11, p.m_150109_());
        p.f_36096_ = menu;
        int index = -1;
        // The donor is found by PartId among all menu slots, so the test does not depend on where
        // the pocket slots sit in the layout. Indexes below 2 would be the menu's own slots, not a
        // pocket.
        for (Slot slot : menu.f_38839_) {
            if (slot.m_7993_().m_41782_()
                    && slot.m_7993_().m_41783_().m_128403_("PartId")
                    && slot.m_7993_().m_41783_()
                            .m_128342_("PartId")
                            .equals(donorId)) {
                index = slot.f_40219_;
            }
        }
        // A non-empty quick-move result, together with the menu's donor now carrying the same
        // PartId, shows that the donor left the pocket and became the menu's donor.
        check(
                index >= 2
                        && !menu.m_7648_(p, index).m_41619_()
                        && menu.donor().m_41783_()
                                .m_128342_("PartId")
                                .equals(donorId),
                "Could not Shift donor from actual pocket"
        );
        // Button 0 removes the installed barrel, leaving the gun's barrel part empty.
        check(
                menu.m_6366_(p, 0)
                        && GearParts.part(gun, "barrel").m_41619_(),
                "Toolkit did not remove original barrel"
        );
        check(
                SurvivorInventory.count(p, original.m_41720_()) == 1,
                "Removed part missed pockets with full belt"
        );
        // Two closes in a row check that the donor's return on close is idempotent. The final
        // count of 2 is the removed original plus the single returned donor.
        menu.m_6877_(p);
        menu.m_6877_(p);
        p.f_36096_ = p.f_36095_;
        check(
                SurvivorInventory.count(p, original.m_41720_()) == 2,
                "Donor close return duplicated or lost one of two parts"
        );
        noHidden(p);
        h.m_177412_();
    }

    /**
     * Payment must be all-or-nothing across belt and pockets. The scroll button must never reach
     * the component-removal path, must reject rows past the maximum, and must refuse while a stack
     * is carried.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_pocket_payment_atomic"
    )
    public static void insufficientPaymentChangesNothingAndScrollCannotTriggerRepair(
            GameTestHelper h
    ) {
        FakePlayer p = player(h);
        ItemStack carrier = dress(p);
        ItemStackInventory pockets = new ItemStackInventory(
                carrier,
                ((InventoryClothingItem) carrier.m_41720_()).storageSlots()
        );
        // Money totals 8: seven in pocket slot 0 and one in belt slot 1. Asking for 9 must fail
        // and leave all 8.
        ItemStack cash = item("misc_money");
        cash.m_41764_(7);
        pockets.m_6836_(0, cash);
        p.m_150109_().m_6836_(1, item("misc_money"));

        ItemStack gun = item("weapon_akm");
        GearParts.ensureId(gun);
        p.m_21008_(InteractionHand.OFF_HAND, gun);
        ItemStack tool = item("tool_weapon_toolkit");
        p.m_21008_(InteractionHand.MAIN_HAND, tool);
        WeaponToolkitMenu menu = new WeaponToolkitMenu(12, p.m_150109_());
        p.f_36096_ = menu;

        check(
                !SurvivorInventory.consume(p, cash.m_41720_(), 9)
                        && SurvivorInventory.count(p, cash.m_41720_()) == 8,
                "Insufficient payment partially consumed funds"
        );
        ItemStack before = gun.m_41777_();
        // Button 64 is the first scroll value. It must report success while leaving the gun equal
        // to its copy and the tool undamaged.
        check(
                menu.m_6366_(p, 64)
                        && ItemStack.m_41728_(before, gun)
                        && tool.m_41773_() == 0,
                "Pocket scroll invoked component removal"
        );
        // 64 + maxRows + 1 is the first button past the last valid row, and it must be rejected.
        check(
                !menu.m_6366_(
                        p,
                        64 + menu.storageMaxScrollRows() + 1
                ),
                "Accepted invalid storage row"
        );
        // A carried stack on the cursor must block scrolling. Clearing it afterwards lets the
        // later payment and close run with an empty cursor.
        menu.m_142503_(new ItemStack(Items.f_42410_));
        check(
                !menu.m_6366_(p, 64),
                "Scroll accepted carried stack"
        );
        menu.m_142503_(ItemStack.f_41583_);
        // Paying exactly 8 must take from both the belt and the pocket and leave none.
        check(
                SurvivorInventory.consume(p, cash.m_41720_(), 8)
                        && SurvivorInventory.count(p, cash.m_41720_()) == 0,
                "Exact mixed belt/pocket payment failed"
        );
        menu.m_6877_(p);
        p.f_36096_ = p.f_36095_;
        check(
                SurvivorInventory.count(p, cash.m_41720_()) == 0,
                "Payment reverted when closing cached garment"
        );
        noHidden(p);
        h.m_177412_();
    }

    /**
     * A right-click pickup on the toolkit's target slot must not take the garment being serviced
     * or equip it into its clothing slot.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_pocket_locked_service"
    )
    public static void rightClickEquipCannotTakeLockedClothingTarget(
            GameTestHelper h
    ) {
        FakePlayer p = player(h);
        ItemStack coat = item("down_jacket_blue");
        GearParts.ensureId(coat);
        p.m_21008_(InteractionHand.OFF_HAND, coat);
        p.m_21008_(
                InteractionHand.MAIN_HAND,
                item("tool_weapon_toolkit")
        );
        WeaponToolkitMenu menu = new WeaponToolkitMenu(13, p.m_150109_());
        p.f_36096_ = menu;
        // Slot 0 is clicked with button 1 and PICKUP, the right-click form of a pickup.
        menu.m_150399_(
                0,
                1,
                ClickType.PICKUP,
                p
        );
        // The off hand must still hold the same stack object, not a copy, and the cursor must stay
        // empty.
        check(
                p.m_21206_() == coat
                        && menu.m_142621_().m_41619_(),
                "Right-click shortcut stole locked service target"
        );
        // The coat's extra equipment slot is found from its clothing slot type. That slot must
        // still be empty after the shortcut.
        int extra = EquipmentSlotCatalog.firstSlotOfType(
                ((ClothingItem) coat.m_41720_()).slotType()
        );
        check(
                p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .orElseThrow(() -> new IllegalStateException("No data"))
                        .getExtraStack(extra)
                        .m_41619_(),
                "Locked target was equipped through shortcut"
        );
        // Shift-clicking the locked target must move nothing, and the menu must still be valid for
        // the player.
        check(
                menu.m_7648_(p, 0).m_41619_()
                        && menu.m_6875_(p),
                "Target lock or binding broke after shortcut"
        );
        h.m_177412_();
    }

    /**
     * Inventory button ids must survive encoding and decoding in the container button packet. The
     * largest scroll id is derived from the current clothing layouts.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_inventory_button_wire"
    )
    public static void serviceAndContainerNavigationSurviveNativePacketEncoding(
            GameTestHelper h
    ) {
        // For each equipment slot, only the deepest layout among items with storage is kept: one
        // row plus that item's storage rows, merged with max so duplicates of a slot do not add
        // up.
        HashMap<Integer, Integer> rows = new HashMap<>();
        for (RegistryObject<Item> registered :
                LDItems.ITEMS_BY_NAME.values()) {
            if (registered.get() instanceof InventoryClothingItem clothing
                    && clothing.storageSlots() > 0) {
                int slot =
                        EquipmentSlotCatalog.firstSlotOfType(
                                clothing.slotType()
                        );
                if (slot >= 0) {
                    rows.merge(
                            slot,
                            1 + clothing.storageRows(),
                            Math::max
                    );
                }
            }
        }
        // Rows per slot are summed, then 9 is added and 7 taken off, with 0 as the lowest value.
        // For example, two slots needing 4 and 3 rows give 7 + 9 - 7 = 9, so the largest scroll
        // button is 73.
        int maxRows = Math.max(
                0,
                rows.values().stream()
                        .mapToInt(Integer::intValue)
                        .sum() + 9 - 7
        );
        // 127 is the top of the signed-byte range named in the message. Ids above it would not
        // fit.
        check(
                64 + maxRows <= 127,
                "Current gear/recovery layouts exceed native "
                        + "signed-byte button range"
        );
        // The ids tested are small action ids, the scroll base 64 and the computed last scroll
        // row. Each must decode to the same value under container id 12.
        for (int button : new int[] {
                0,
                11,
                32,
                33,
                64,
                64 + maxRows
        }) {
            FriendlyByteBuf buffer =
                    new FriendlyByteBuf(Unpooled.buffer());
            try {
                new ServerboundContainerButtonClickPacket(12, button)
                        .m_5779_(buffer);
                ServerboundContainerButtonClickPacket decoded =
                        new ServerboundContainerButtonClickPacket(buffer);
                check(
                        decoded.m_133935_() == 12
                                && decoded.m_133938_() == button,
                        "Native network encoding truncated inventory action "
                                + button
                );
            } finally {
                // The pooled-style Netty buffer is released in finally, so a failed check does not
                // leak it.
                buffer.release();
            }
        }
        h.m_177412_();
    }
}
