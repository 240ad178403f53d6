/*
 * Forge game tests that drive StorageBlockMenu clicks, shift-transfers, scrolling and hotkey swaps
 * against a nine-slot SimpleContainer and a FakePlayer. Most tests first call dress, which places
 * a storage garment into the player's capability data so its pockets show up as menu slots after
 * the box. Each check goes through require, which stops the test at the first failure. find
 * locates items by scanning menu slots from index 9 upward, so the box slots are skipped.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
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
public final class SurvivorInventoryGameTests {
    /**
     * Throwing is how a failed check is reported; code after a failed require does not run.
     */
    private static void require(boolean ok, String error) {
        if (!ok) throw new IllegalStateException(error);
    }

    private static FakePlayer player(GameTestHelper h) {
        // Each call gets a random UUID, so the two players created in the last test are distinct.
        var p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "InventoryCheck"));
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * Picks the first registered InventoryClothingItem that has at least eight storage slots, or
     * throws if there is none. It writes the garment into the first equipment slot of its type and
     * returns that slot index, which callers use to read the garment back.
     */
    private static int dress(FakePlayer p) {
        var carrier = LDItems.ITEMS_BY_NAME.values().stream().map(RegistryObject::get)
                .filter(i -> i instanceof InventoryClothingItem c && c.storageSlots() >= 8)
                .findFirst().orElseThrow();
        int eq = EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) carrier).slotType());
        p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing capability"))
                .setExtraStack(eq, new ItemStack(carrier));
        return eq;
    }

    /**
     * Returns the first slot index at or after from that holds the given item, or -1 if none does.
     */
    private static int find(AbstractContainerMenu menu, Item item, int from) {
        for (int i = from; i < menu.f_38839_.size(); i++) if (menu.m_38853_(i).m_7993_().m_150930_(item)) return i;
        return -1;
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_inventory_search")
    public static void normalClicksPartialStacksAndFilledClothesPersist(GameTestHelper h) {
        var p = player(h);
        int eq = dress(p);
        var box = new SimpleContainer(9);
        box.m_6836_(0, new ItemStack(Items.f_42410_, 12));
        var menu = new StorageBlockMenu(1, p.m_150109_(), box, null);
        // First garment pocket: after the box slots and the equipment slots
        int pocket = 9 + LastDaysPlayerData.EQUIPMENT_SLOT_COUNT + 4;
        require(menu.isStorageSlotActive(4), "Expected first garment pocket");
        menu.m_150399_(0, 0, ClickType.PICKUP, p);
        menu.m_150399_(pocket, 1, ClickType.PICKUP, p);
        // One of the twelve Items.f_42410_ should land in the pocket, and eleven should remain in
        // the count that m_142621_ reports.
        require(menu.m_38853_(pocket).m_7993_().m_41613_() == 1 && menu.m_142621_().m_41613_() == 11,
                "Right click did not put exactly one in pocket");
        // Picking the single item back out and dropping it into box slot 1 must empty the pocket,
        // not copy it.
        menu.m_150399_(0, 0, ClickType.PICKUP, p);
        menu.m_150399_(pocket, 0, ClickType.PICKUP, p);
        menu.m_150399_(1, 0, ClickType.PICKUP, p);
        require(menu.m_38853_(pocket).m_7993_().m_41619_() && box.m_8020_(1).m_41613_() == 1,
                "Taking pocket stack left duplicate in garment");
        menu.m_7648_(p, 0);
        require(box.m_8020_(0).m_41619_(), "Shift take did not use clothing storage");
        // The eleven items should now sit in a slot past the box (index 9 or higher), which is the
        // garment's pocket.
        int apple = find(menu, Items.f_42410_, 9);
        require(apple >= 0 && menu.m_38853_(apple).m_7993_().m_41613_() == 11, "Shift take lost contents");
        // Shift-moving the equipment slot (9 + eq) sends the filled garment into the box; the
        // pocket contents must travel inside its stack.
        menu.m_7648_(p, 9 + eq);
        var packed = box.m_8020_(0);
        require(packed.m_41720_() instanceof InventoryClothingItem, "Filled garment did not enter container");
        var contents = new ItemStackInventory(packed, ((InventoryClothingItem) packed.m_41720_()).storageSlots());
        require(contents.m_8020_(0).m_41613_() == 11, "Removing garment destroyed nested contents");
        menu.m_6877_(p);
        // A second menu on the same box checks that the garment and its nested items survive
        // moving back out.
        var reopened = new StorageBlockMenu(2, p.m_150109_(), box, null);
        require(reopened.m_7648_(p, 0).m_41720_() instanceof InventoryClothingItem,
                "Could not equip filled garment from box");
        require(find(reopened, Items.f_42410_, 9) >= 0, "Re-equipped garment lost contents");
        // Player inventory slots 6 to 35 must stay empty through all of these transfers.
        for (int i = 6; i < 36; i++) require(p.m_150109_().m_8020_(i).m_41619_(),
                "Search transfer inserted hidden vanilla slot");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_inventory_partial")
    public static void partialTransferCommitsAndFullInventoryLeavesRemainder(GameTestHelper h) {
        var p = player(h);
        int eq = dress(p);
        var data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing capability"));
        var carrier = data.getExtraStack(eq);
        var pockets = new ItemStackInventory(carrier, ((InventoryClothingItem) carrier.m_41720_()).storageSlots());
        // The pockets are filled so that exactly one item still fits: slot 0 holds 63 and every
        // other slot holds 64.
        for (int i = 0; i < pockets.m_6643_(); i++) pockets.m_6836_(i, new ItemStack(Items.f_42410_, i == 0 ? 63 : 64));
        // Filling slots 0 to 5 with 64 each leaves the garment's one free space as the only room.
        for (int i = 0; i < 6; i++) p.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64));
        var box = new SimpleContainer(9);
        box.m_6836_(0, new ItemStack(Items.f_42410_, 8));
        var menu = new StorageBlockMenu(1, p.m_150109_(), box, null);
        // With the box holding 8 and room for 1, the first shift transfer moves one item and
        // leaves 7.
        require(!menu.m_7648_(p, 0).m_41619_() && box.m_8020_(0).m_41613_() == 7,
                "Partial transfer did not leave seven in box");
        // The second transfer finds no room, returns empty, and must not drop the remaining 7.
        require(menu.m_7648_(p, 0).m_41619_() && box.m_8020_(0).m_41613_() == 7,
                "Full inventory consumed remainder");
        menu.m_6877_(p);
        // Reading the stack back from the capability after m_6877_ confirms that the merge was
        // written into the garment, making pocket slot 0 hold 64.
        var saved = data.getExtraStack(eq);
        require(new ItemStackInventory(saved, ((InventoryClothingItem) saved.m_41720_()).storageSlots())
                .m_8020_(0).m_41613_() == 64, "Partial pocket merge was not saved");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_inventory_recovery")
    public static void recoveryIsExtractionOnlyAndScrollKeepsCursor(GameTestHelper h) {
        var p = player(h);
        // Slot 35 lies in the range the menu does not show, so it can only be reached through
        // recovery scrolling.
        p.m_150109_().m_6836_(35, new ItemStack(Items.f_42616_, 5));
        var box = new SimpleContainer(9);
        var menu = new StorageBlockMenu(1, p.m_150109_(), box, null);
        require(menu.hasRecoveryItems() && menu.m_6366_(p, menu.storageMaxScrollRows()),
                "Cannot scroll to old hidden belongings");
        int slot = find(menu, Items.f_42616_, 9);
        // The recovery slot must refuse new items, so it cannot be used as extra storage.
        require(slot >= 0 && !menu.m_38853_(slot).m_5857_(new ItemStack(Items.f_41905_)),
                "Recovery allows free inventory expansion");
        // Taking the stack out must move all 5 and empty inventory slot 35.
        menu.m_150399_(slot, 0, ClickType.PICKUP, p);
        require(menu.m_142621_().m_41613_() == 5 && p.m_150109_().m_8020_(35).m_41619_(),
                "Recovery lost or duplicated original stack");
        // Scrolling is rejected while 5 items are still carried.
        require(!menu.m_6366_(p, 0) && menu.m_142621_().m_41613_() == 5, "Scroll accepted cursor stack");
        menu.m_150399_(0, 0, ClickType.PICKUP, p);
        require(box.m_8020_(0).m_41613_() == 5 && menu.m_142621_().m_41619_(), "Recovered stack could not enter box");
        // A hotkey swap with button 6 must not place the stack into player slot 6.
        menu.m_150399_(0, 6, ClickType.SWAP, p);
        require(p.m_150109_().m_8020_(6).m_41619_() && box.m_8020_(0).m_41613_() == 5,
                "Hotkey created hidden seventh belt slot");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_inventory_two_players")
    public static void twoPlayersCannotTakeSameContainerStack(GameTestHelper h) {
        var a = player(h); var b = player(h); dress(a); dress(b);
        var box = new SimpleContainer(9);
        box.m_6836_(0, new ItemStack(Items.f_42415_, 7));
        // Both menus wrap the same box, so a removal through one is seen by the other.
        var first = new StorageBlockMenu(1, a.m_150109_(), box, null);
        var second = new StorageBlockMenu(2, b.m_150109_(), box, null);
        first.m_7648_(a, 0);
        // The second shift transfer must get nothing, leaving the box empty.
        require(second.m_7648_(b, 0).m_41619_() && box.m_7983_(), "Second player took already removed stack");
        int pocket = find(first, Items.f_42415_, 9);
        require(pocket >= 0 && first.m_38853_(pocket).m_7993_().m_41613_() == 7
                        && find(second, Items.f_42415_, 9) < 0,
                "Shared storage duplicated loot between players");
        // After a's pocket stack is moved back into box slot 0, b can shift it into b's own
        // pockets, and it must then show only in b's menu.
        first.m_7648_(a, pocket);
        second.m_7648_(b, 0);
        require(find(first, Items.f_42415_, 9) < 0 && find(second, Items.f_42415_, 9) >= 0,
                "Pocket-to-box-to-other-player transfer failed");
        h.m_177412_();
    }
}
