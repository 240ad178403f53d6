/*
 * Game tests for how ExtraInventoryMenu packs incoming items across the belt, clothing pockets and
 * backpack. field() builds a survival fake player wearing an outwear item with pockets and a
 * backpack whose far cell already holds 59 of one item. It then attaches the menu to that player.
 * The tests feed stacks through receiveFromContainer or planReceipt. They check that partial
 * stacks are topped up before any empty pocket is used, that a plan changes nothing until
 * committed, and that a renamed stack stays separate.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class PocketPackingGameTests {
    private static void check(boolean ok, String reason) {
        if (!ok) {
            throw new IllegalStateException(reason);
        }
    }

    /**
     * first and last are the extra-equipment indices of the first OUTWEAR and first BACKPACK
     * slots; lastCell is the backpack cell prefilled in field().
     */
    private record Field(FakePlayer player, int first, int last, int lastCell,
                         ExtraInventoryMenu menu) {
        /**
         * Builds a fresh pocket view over whatever stack the slot holds now, so each check reads
         * live contents. A slot whose item is not an InventoryClothingItem fails the cast.
         */
        ItemStackInventory contents(int slot) {
            ItemStack carrier = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(() -> new IllegalStateException("Missing player data"))
                    .getExtraStack(slot);
            return new ItemStackInventory(carrier,
                    ((InventoryClothingItem) carrier.m_41720_()).storageSlots());
        }
    }

    private static Field field(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(
                UUID.randomUUID(), "PackingCheck"));
        player.m_143403_(GameType.SURVIVAL);
        LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing player data"));
        int first = EquipmentSlotCatalog.firstSlotOfType(EquipmentSlotType.OUTWEAR);
        int last = EquipmentSlotCatalog.firstSlotOfType(EquipmentSlotType.BACKPACK);
        int cell = -1;
        for (EquipmentSlotType type : List.of(
                EquipmentSlotType.OUTWEAR, EquipmentSlotType.BACKPACK)) {
            // Takes the first item in ITEMS_BY_NAME iteration order with the right slot type and
            // enough storage: at least 24 cells for a backpack, at least 1 for outwear. If none
            // match, orElseThrow stops the test.
            Item item = LDItems.ITEMS_BY_NAME.values().stream().map(RegistryObject::get)
                    .filter(candidate -> candidate instanceof InventoryClothingItem clothing
                            && clothing.slotType() == type
                            && clothing.storageSlots()
                            >= (type == EquipmentSlotType.BACKPACK ? 24 : 1))
                    .findFirst().orElseThrow();
            ItemStack stack = new ItemStack(item);
            ItemStackInventory pockets = new ItemStackInventory(stack,
                    ((InventoryClothingItem) item).storageSlots());
            // Only the backpack is prefilled, at pockets.m_6643_() minus one. The stack is written
            // through pockets before setExtraStack, and contents() later reads it back from there.
            if (type == EquipmentSlotType.BACKPACK) {
                cell = pockets.m_6643_() - 1;
                pockets.m_6836_(cell, new ItemStack(Items.f_42410_, 59));
            }
            data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(type), stack);
        }
        ExtraInventoryMenu menu = new ExtraInventoryMenu(1, player.m_150109_());
        player.f_36096_ = menu;
        return new Field(player, first, last, cell, menu);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_packing")
    public static void pickupMergesIntoOffscreenBackpackBeforeEmptyShirt(
            GameTestHelper helper) {
        Field f = field(helper);
        ItemStack incoming = new ItemStack(Items.f_42410_, 5);
        // Trace: 5 incoming merge into the 59 already in the backpack, making 64. The outwear
        // stays empty, and 64 is all the menu can count.
        check(f.menu.receiveFromContainer(incoming) && incoming.m_41619_(), "Receipt failed");
        check(f.contents(f.first).m_7983_()
                        && f.contents(f.last).m_8020_(f.lastCell).m_41613_() == 64,
                "Allocated a new shirt stack before filling off-screen backpack");
        check(f.menu.countAvailable(Items.f_42410_) == 64, "Items lost or duplicated");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_packing")
    public static void beltStackFillsBeforeAnyEmptyPocket(GameTestHelper helper) {
        Field f = field(helper);
        // Trace: belt slot 0 holds 62, so 2 of the 7 incoming top it up to 64. The other 5 raise
        // the backpack cell from 59 to 64, for a total of 64 + 64 = 128 with the outwear
        // untouched.
        f.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 62));
        ItemStack incoming = new ItemStack(Items.f_42410_, 7);
        f.menu.receiveFromContainer(incoming);
        check(incoming.m_41619_()
                        && f.player.m_150109_().m_8020_(0).m_41613_() == 64
                        && f.contents(f.first).m_7983_(),
                "Empty pocket took precedence over belt merge");
        check(f.contents(f.last).m_8020_(f.lastCell).m_41613_() == 64
                        && f.menu.countAvailable(Items.f_42410_) == 128,
                "Wrong distributed receipt");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_packing")
    public static void rewardPlanMatchesPickupAndRetainsTaggedStacks(
            GameTestHelper helper) {
        Field f = field(helper);
        // The plan must report no overflow and leave the live backpack cell at 59. Only
        // plan.inventory().commit() applies it, and the result must match a direct pickup (59 + 5
        // = 64).
        ExtraInventoryMenu.ReceiptPlan plan = f.menu.planReceipt(
                List.of(new ItemStack(Items.f_42410_, 5)));
        check(plan != null && plan.overflow().isEmpty()
                && f.contents(f.last).m_8020_(f.lastCell).m_41613_() == 59,
                "Planning mutated live belongings");
        check(plan.inventory().commit() && f.contents(f.first).m_7983_()
                        && f.contents(f.last).m_8020_(f.lastCell).m_41613_() == 64,
                "Reward packing differs from pickup");

        // The renamed stack of 3 may not merge with the unnamed ones. The check therefore expects
        // it in the outwear's first cell, with the backpack cell still at 64.
        ItemStack named = new ItemStack(Items.f_42410_, 3);
        named.m_41714_(Component.m_237113_("Separate batch"));
        f.menu.receiveFromContainer(named);
        check(named.m_41619_() && f.contents(f.first).m_8020_(0).m_41788_()
                        && f.contents(f.last).m_8020_(f.lastCell).m_41613_() == 64,
                "Merged incompatible NBT");
        helper.m_177412_();
    }
}
