/*
 * Game tests for how survivors pick up ground items, how worn pocket storage stays in step with
 * open menus, how chest menus are paged and adapted, how death and respawn treat worn carriers,
 * and how the survivor belt limits hotbar selection. Each test builds fresh fake survival players,
 * often dresses one in a pocketed clothing item, drops an item entity at a fixed test position,
 * performs the action and checks the result with require, which throws to fail the test. After
 * pickups, noHidden confirms that nothing landed outside the six belt slots. The death tests
 * snapshot the game rules before changing them and restore them in finally, so later tests see the
 * original rules even when a check throws.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.WorldContainerMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.player.LastDaysPlayerEvents;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivorPickupGameTests {
    /**
     * Failing by exception lets the game test framework report the message as the test failure.
     */
    private static void require(boolean ok, String error) {
        if (!ok) throw new IllegalStateException(error);
    }

    /**
     * Each call gives a new random UUID, so the players in one test never share an identity.
     * Survival mode is set because the belt, pocket and chest adaptations are exercised for
     * survival players.
     */
    private static FakePlayer player(GameTestHelper h) {
        var p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "PickupCheck"));
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    // Equips the first registered clothing item with at least eight pocket slots.
    private static ItemStack dress(FakePlayer p) {
        // Candidates are taken in the registry map's iteration order, and orElseThrow fails the
        // test outright when no registered item has eight or more pockets.
        var item = LDItems.ITEMS_BY_NAME.values().stream().map(r -> r.get())
                .filter(i -> i instanceof InventoryClothingItem c && c.storageSlots() >= 8)
                .findFirst().orElseThrow();
        var stack = new ItemStack(item);
        // The stack goes into the first equipment slot of the item's own slot type through the
        // player data capability. The same instance is returned, so callers can wrap it and read
        // or write its pockets.
        p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No data"))
                .setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) item).slotType()), stack);
        return stack;
    }

    private static ItemEntity drop(GameTestHelper h, ItemStack stack) {
        // The position is relative to the test structure and is converted to world coordinates
        // before spawning.
        var at = h.m_177449_(new BlockPos(2, 2, 2));
        var item = new ItemEntity(h.m_177100_(), at.m_123341_(), at.m_123342_(), at.m_123343_(), stack);
        // This is the same call the access test uses to lift a pickup delay, so a fresh drop can
        // be collected at once.
        item.m_32061_();
        return item;
    }

    /**
     * Slots 0 to 5 are the survivor belt, so an item anywhere from 6 through 35 means a pickup
     * spilled into main inventory slots that a survivor does not use.
     */
    private static void noHidden(FakePlayer p) {
        for (int slot = 6; slot < 36; slot++)
            require(p.m_150109_().m_8020_(slot).m_41619_(), "Inserted hidden vanilla slot " + slot);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_pickup_capacity")
    public static void nativeTouchLeavesPartialRemainderAndSecondPlayerCanTakeIt(GameTestHelper h) {
        var first = player(h);
        var second = player(h);
        var carrier = dress(first);
        // Writes through this wrapper go into the worn carrier's stack.
        var pockets = new ItemStackInventory(carrier, ((InventoryClothingItem) carrier.m_41720_()).storageSlots());
        for (int slot = 0; slot < pockets.m_6643_(); slot++)
            pockets.m_6836_(slot, new ItemStack(Items.f_42410_, slot == 0 ? 63 : 64));
        // Filling all six belt slots leaves the one free space in pocket 0 as the only place a
        // pickup can go.
        for (int slot = 0; slot < 6; slot++) first.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        var item = drop(h, new ItemStack(Items.f_42410_, 8));
        // Worked case: eight dropped, one fills pocket 0 from 63 to 64, and seven must stay on the
        // ground as the same entity.
        item.m_6123_(first);
        require(!item.m_213877_() && item.m_32055_().m_41613_() == 7, "Native pickup did not leave seven on ground");
        // The carrier is read back from the capability rather than from the local stack, to prove
        // the partial pickup was saved to player data.
        var saved = first.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No data"))
                .getExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) carrier.m_41720_()).slotType()));
        require(new ItemStackInventory(saved, pockets.m_6643_()).m_8020_(0).m_41613_() == 64, "Partial pickup was not saved");
        // A second touch by the now-full player must leave the remainder untouched.
        item.m_6123_(first);
        require(item.m_32055_().m_41613_() == 7, "Full player consumed ground remainder");
        // The second player has empty belt slots, so all seven should land in slot 0 and the
        // entity should be removed.
        item.m_6123_(second);
        require(item.m_213877_() && second.m_150109_().m_8020_(0).m_41613_() == 7, "Second player could not collect remainder");
        noHidden(first); noHidden(second);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_pickup_access")
    public static void pickupRespectsOwnerDelayAndCreativeInventory(GameTestHelper h) {
        var owner = player(h);
        var stranger = player(h);
        var item = drop(h, new ItemStack(Items.f_42415_, 3));
        // Marks the drop as belonging to the owner, so the stranger's touch must leave it on the
        // ground.
        item.m_266426_(owner.m_20148_());
        item.m_6123_(stranger);
        require(!item.m_213877_() && stranger.m_150109_().m_7983_(), "Stole owner-restricted drop");
        // A delay of 20 must block even the owner until it is lifted again.
        item.m_32010_(20);
        item.m_6123_(owner);
        require(owner.m_150109_().m_7983_(), "Ignored pickup delay");
        item.m_32061_();
        item.m_6123_(owner);
        require(item.m_213877_() && owner.m_150109_().m_8020_(0).m_41613_() == 3, "Owner could not recover drop");
        var creative = player(h);
        creative.m_143403_(GameType.CREATIVE);
        // Belt slots are filled so the pickup has to go past them. Creative must still use the
        // normal inventory and put the item in slot 6, which is why noHidden is not applied to the
        // creative player.
        for (int slot = 0; slot < 6; slot++) creative.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        var free = drop(h, new ItemStack(Items.f_42616_, 2));
        free.m_6123_(creative);
        require(free.m_213877_() && creative.m_150109_().m_8020_(6).m_150930_(Items.f_42616_), "Creative lost normal inventory pickup");
        noHidden(owner); noHidden(stranger);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_pickup_open_menu")
    public static void openMenuAndCursorReturnUseSamePocketState(GameTestHelper h) {
        var p = player(h);
        dress(p);
        var menu = new ExtraInventoryMenu(1, p.m_150109_());
        // Sets the open menu directly, so the pickup must write into this menu's live pocket slots
        // instead of the saved carrier.
        p.f_36096_ = menu;
        var item = drop(h, new ItemStack(Items.f_42410_, 9));
        item.m_6123_(p);
        int apples = -1;
        // Keeps the last matching slot index and stays -1 when no slot holds the item.
        for (int i = 0; i < menu.f_38839_.size(); i++) if (menu.m_38853_(i).m_7993_().m_150930_(Items.f_42410_)) apples = i;
        require(apples >= 0 && menu.m_38853_(apples).m_7993_().m_41613_() == 9, "Pickup used stale capability instead of open pockets");
        // Moves the whole stack onto the cursor, so closing with a held stack is tested.
        menu.m_150399_(apples, 0, ClickType.PICKUP, p);
        // Closing must return the cursor stack to the pockets; the reopened menu then counts
        // exactly nine in total.
        menu.m_6877_(p);
        // Restores the player's own inventory menu, as a normal close would.
        p.f_36096_ = p.f_36095_;
        var reopened = new ExtraInventoryMenu(2, p.m_150109_());
        int count = 0;
        for (Slot slot : reopened.f_38839_) if (slot.m_7993_().m_150930_(Items.f_42410_)) count += slot.m_7993_().m_41613_();
        require(count == 9 && menu.m_142621_().m_41619_(), "Closing cursor lost or duplicated pocket items");
        noHidden(p);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_search_pages")
    public static void doubleChestPagesPreserveItemsAndInvalidation(GameTestHelper h) {
        var p = player(h);
        // 54 slots is a double chest, which the menu shows as two pages of 27.
        var storage = new SimpleContainer(54);
        storage.m_6836_(53, new ItemStack(Items.f_42415_, 4));
        boolean[] valid = {true};
        // The predicate reads the shared array, so the test can invalidate the menu later by
        // flipping valid[0].
        var menu = new WorldContainerMenu(1, p.m_150109_(), storage, who -> valid[0]);
        // Button 33 selects the second page and button 32 selects the first. On page two, menu
        // slot 26 maps to source slot 27 + 26 = 53.
        require(menu.externalSlotCount() == 27 && menu.externalPages() == 2 && menu.m_6366_(p, 33), "Double chest did not page");
        require(menu.m_38853_(26).m_7993_().m_41613_() == 4, "Second page mapped wrong source slot");
        menu.m_150399_(26, 0, ClickType.PICKUP, p);
        // Page changes are refused while the cursor holds a stack, so a held item cannot be
        // carried between pages.
        require(!menu.m_6366_(p, 32), "Changed page with cursor stack");
        menu.m_150399_(0, 0, ClickType.PICKUP, p);
        // Dropping into menu slot 0 of page two writes source slot 27 and must leave slot 53
        // empty, with no copy.
        require(storage.m_8020_(27).m_41613_() == 4 && storage.m_8020_(53).m_41619_(), "Page drag duplicated source");
        valid[0] = false;
        // Once validity is false, both the quick-move and the page change must refuse.
        require(menu.m_7648_(p, 0).m_41619_() && !menu.m_6366_(p, 32), "Invalidated source still writable");
        valid[0] = true;
        menu.m_6366_(p, 32);
        // The whole first page is filled, and source 27 already holds the moved stack, so the
        // first free source slot is 28 on the hidden page.
        for (int slot = 0; slot < 27; slot++) storage.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 3));
        // Index size minus six is treated as player slot 0, as the checks on that slot afterwards
        // show. A shift-click from it must deposit onto the hidden second page.
        menu.m_7648_(p, menu.f_38839_.size() - 6);
        require(p.m_150109_().m_8020_(0).m_41619_() && storage.m_8020_(28).m_41613_() == 3, "Shift deposit ignored free slots on hidden page");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_search_native_open")
    public static void realVanillaOpenAdaptsAndBalancesOpenClose(GameTestHelper h) {
        var p = player(h);
        int[] opens = {0};
        // Counts open and close callbacks, so any unbalanced call leaves the counter above or
        // below zero.
        var storage = new SimpleContainer(54) {
            @Override public void m_5856_(Player who) { opens[0]++; }
            @Override public void m_5785_(Player who) { opens[0]--; }
        };
        var title = Component.m_237113_("Native chest");
        // Opens the stock chest menu through the normal path. In survival it must be swapped for
        // WorldContainerMenu, with exactly one open callback.
        p.m_5893_(new SimpleMenuProvider((id, inventory, who) -> ChestMenu.m_39246_(id, inventory, storage), title));
        require(p.f_36096_ instanceof WorldContainerMenu && opens[0] == 1, "Native chest not adapted or opener count leaked");
        p.m_6915_();
        require(opens[0] == 0, "Closing adapted chest leaked opener count");
        p.m_143403_(GameType.CREATIVE);
        // In creative the same provider must produce an unchanged ChestMenu.
        p.m_5893_(new SimpleMenuProvider((id, inventory, who) -> ChestMenu.m_39246_(id, inventory, storage), title));
        require(p.f_36096_.getClass() == ChestMenu.class, "Creative native chest was replaced");
        p.m_6915_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_pocket_death")
    public static void deathClosesLivePocketsBeforeDropsAndCannotRestoreThem(GameTestHelper h) {
    ServerLevel world = h.m_177100_();
    var rules = LastDaysRules.rules(world);
    GameRules snapshot = rules.m_46202_();
    try {
        LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.LOCAL);
        // The keepInventory rule is turned off, so the worn carrier must drop on death.
        rules.m_46170_(GameRules.f_46133_).m_46246_(false, world.m_7654_());
        var p = player(h);
        dress(p);
        int[] opens = {0};
        var chest = new SimpleContainer(9) {
            @Override public void m_5856_(Player who) { opens[0]++; }
            @Override public void m_5785_(Player who) { opens[0]--; }
        };
        var menu = new WorldContainerMenu(1, p.m_150109_(), chest, who -> true);
        p.f_36096_ = menu;
        // Nine items go into the live pockets through the open menu, and then two are removed in
        // the slot. The open pockets then hold seven, which differs from anything saved earlier.
        menu.receiveFromContainer(new ItemStack(Items.f_42410_, 9));
        var apples = menu.f_38839_.stream()
                .filter(slot -> slot.m_7993_().m_150930_(Items.f_42410_))
                .findFirst()
                .orElseThrow();
        apples.m_7993_().m_41774_(2);
        // Health is set to zero before the drops handler is called directly, simulating the moment
        // of death.
        p.m_21153_(0.0F);
        var drops = new ArrayList<ItemEntity>();
        SurvivalEvents.drops(new LivingDropsEvent(
                p,
                p.m_269291_().m_287172_(),
                drops,
                0,
                false
        ));
        // The handler must close the open menu itself and release the container once, bringing the
        // counter back to 0.
        require(p.f_36096_ == p.f_36095_ && opens[0] == 0, "Death did not close the searched container exactly once");
        require(drops.size() == 1, "Death lost or duplicated worn carrier");
        var carrier = drops.get(0).m_32055_();
        var pockets = new ItemStackInventory(carrier, ((InventoryClothingItem) carrier.m_41720_()).storageSlots());
        int count = 0;
        for (int slot = 0; slot < pockets.m_6643_(); slot++) {
            if (pockets.m_8020_(slot).m_150930_(Items.f_42410_)) count += pockets.m_8020_(slot).m_41613_();
        }
        // Seven in the dropped carrier proves the live pocket state was flushed before dropping,
        // not an older snapshot.
        require(count == 7, "Death dropped a stale pocket snapshot");
        // A second, late close must neither change the counter nor write pocket contents back into
        // player data.
        menu.m_6877_(p);
        require(opens[0] == 0, "Repeated close unbalanced container openers");
        var data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("No data"));
        for (int slot = 0; slot < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; slot++) {
            require(data.getExtraStack(slot).m_41619_(), "Late close resurrected death loot");
        }
        var respawn = player(h);
        // The clone after death must not copy any worn items to the respawned player.
        LastDaysPlayerEvents.ForgeBus.clonePlayerData(
                new PlayerEvent.Clone(respawn, p, true)
        );
        var restored = respawn.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("No data"));
        for (int slot = 0; slot < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; slot++) {
            require(restored.getExtraStack(slot).m_41619_(), "Respawn duplicated worn loot");
        }
        h.m_177412_();
    } finally {
        rules.m_46176_(snapshot, world.m_7654_());
    }
}

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_pocket_death_keep")
    public static void keepInventoryRetainsLatestOpenPockets(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        var rules = LastDaysRules.rules(world);
        GameRules snapshot = rules.m_46202_();
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.LOCAL);
            // With keepInventory on, nothing drops, and the respawned player must keep the latest
            // live pocket state.
            rules.m_46170_(GameRules.f_46133_).m_46246_(true, world.m_7654_());
            var p = player(h);
            dress(p);
            var menu = new ExtraInventoryMenu(1, p.m_150109_());
            p.f_36096_ = menu;
            menu.receiveFromContainer(new ItemStack(Items.f_42410_, 9));
            menu.f_38839_.stream()
                    .filter(slot -> slot.m_7993_().m_150930_(Items.f_42410_))
                    .findFirst()
                    .orElseThrow()
                    .m_7993_()
                    .m_41774_(2);
            p.m_21153_(0.0F);
            var drops = new ArrayList<ItemEntity>();
            SurvivalEvents.drops(new LivingDropsEvent(
                    p,
                    p.m_269291_().m_287172_(),
                    drops,
                    0,
                    false
            ));
            // Closing after the death event must not add a second copy to the kept pockets.
            menu.m_6877_(p);
            require(drops.isEmpty(), "keepInventory dropped worn equipment");
            var respawn = player(h);
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(
                    new PlayerEvent.Clone(respawn, p, true)
            );
            var reopened = new ExtraInventoryMenu(2, respawn.m_150109_());
            // Seven, not nine or fourteen, shows the kept pockets match the edited live state
            // exactly once.
            require(
                    reopened.countAvailable(Items.f_42410_) == 7,
                    "keepInventory restored stale or duplicated pockets"
            );
            h.m_177412_();
        } finally {
            rules.m_46176_(snapshot, world.m_7654_());
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_survivor_belt")
    public static void beltSelectionMatchesSixSlotsWithoutMovingRecoveryBelongings(GameTestHelper h) {
        var p = player(h);
        p.m_150109_().m_6836_(8, new ItemStack(Items.f_42415_, 3));
        // Slot 8 lies outside the six belt slots; enforce must reset the selection to 0 but leave
        // the three items in slot 8 in place.
        p.m_150109_().f_35977_ = 8;
        SurvivorBelt.enforce(p);
        require(p.m_150109_().f_35977_ == 0 && p.m_150109_().m_8020_(8).m_41613_() == 3, "Survival selected hidden slot or moved recovery belongings");
        p.m_150109_().f_35977_ = 5;
        SurvivorBelt.enforce(p);
        require(p.m_150109_().f_35977_ == 5, "Sixth belt slot was rejected");
        // Wrapping is checked at both ends: from 0 a delta of 1 gives 5, from 5 a delta of -1
        // gives 0, and a zero delta keeps the slot.
        require(SurvivorBelt.scroll(0, 1.0) == 5 && SurvivorBelt.scroll(5, -1.0) == 0 && SurvivorBelt.scroll(3, 0.0) == 3, "Wheel did not wrap six belt slots");
        p.m_143403_(GameType.CREATIVE);
        // Creative and spectator must keep a selection outside the belt, so enforce applies only
        // in survival here.
        p.m_150109_().f_35977_ = 8;
        SurvivorBelt.enforce(p);
        require(p.m_150109_().f_35977_ == 8, "Creative lost its nine-slot selection");
        p.m_143403_(GameType.SPECTATOR);
        SurvivorBelt.enforce(p);
        require(p.m_150109_().f_35977_ == 8, "Spectator selection was replaced");
        h.m_177412_();
    }
}
