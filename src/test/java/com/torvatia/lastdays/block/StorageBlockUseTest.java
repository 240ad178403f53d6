/*
 * Checks the wooden chest from a player's side: loot rolled from its table on first open, quick
 * moves in both directions, a distance check, a player-placed chest that starts empty and drops
 * its contents, and the lock-picking menu that WorldLocks and LockMenu run for a marked chest.
 * Chests come from chest(), which sets the block into the world instead of having a player place
 * it. Each test reads its results from the chest's inventory, the player's open menu and the chat
 * lines that HostStart runs return.
 */
package com.torvatia.lastdays.block;

import static com.torvatia.lastdays.TestPlayers.item;
import static com.torvatia.lastdays.TestPlayers.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.WorldLocks;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.menu.LockMenu;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.registry.LDBlocks;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class StorageBlockUseTest {
    // A wooden chest set into the world (as world generation does) in front of the player.
    private static StorageBlockEntity chest(ServerPlayer player) {
        return (StorageBlockEntity) player.m_284548_().m_7702_(CampBlocksTest.set(player, "block_wooden_chest"));
    }

    /**
     * Gathers the name of every entry in every pool of a loot table JSON read from the classpath,
     * so that rolled items can be checked against it. A table file that is missing, or an entry
     * without a name field, makes this throw.
     */
    private static Set<String> lootNames(String table) throws Exception {
        Set<String> names = new HashSet<>();
        try (var in = new InputStreamReader(StorageBlockUseTest.class.getResourceAsStream("/data/lastdays/loot_tables/" + table + ".json"), StandardCharsets.UTF_8)) {
            for (JsonElement pool : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("pools"))
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) names.add(entry.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    /**
     * Menu indices differ from inventory indices, so this scans for the slot backed by the
     * player's own inventory at the given index and fails the test if none matches.
     */
    private static int menuSlot(AbstractContainerMenu menu, ServerPlayer player, int inventorySlot) {
        for (int i = 0; i < menu.f_38839_.size(); i++)
            if (menu.m_38853_(i).f_40218_ == player.m_150109_() && menu.m_38853_(i).m_150661_() == inventorySlot) return i;
        throw new AssertionError("no menu slot for inventory slot " + inventorySlot);
    }

    @Test
    void worldChestRollsItsLootTableOnFirstOpenAndItemsQuickMoveBothWays() throws Exception {
        ServerPlayer player = TestPlayers.join("Looter", 740, 60);
        StorageBlockEntity chest = chest(player);
        assertTrue(chest.inventory().m_7983_());
        // The first use opens the menu and rolls the loot table into the empty inventory.
        use(player, chest.m_58899_());
        StorageBlockMenu menu = (StorageBlockMenu) player.f_36096_;
        assertFalse(chest.inventory().m_7983_(), "no loot was rolled");
        String table = ((StorageBlock) chest.m_58900_().m_60734_()).generatedLootTable().m_135815_();
        Set<String> house = lootNames(table);
        // Every rolled stack must be named in the table, and slot ends up as the last non-clothing
        // stack, which is the one quick-moved below.
        int slot = -1;
        for (int i = 0; i < chest.inventory().m_6643_(); i++) {
            ItemStack stack = chest.inventory().m_8020_(i);
            if (stack.m_41619_()) continue;
            assertTrue(house.contains(ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString()), stack + " is not from " + table);
            if (!(stack.m_41720_() instanceof ClothingItem)) slot = i;
        }
        // A copy is kept because the quick move empties the original slot.
        ItemStack looted = chest.inventory().m_8020_(slot).m_41777_();
        menu.m_150399_(slot, 0, ClickType.QUICK_MOVE, player);
        assertTrue(chest.inventory().m_8020_(slot).m_41619_());
        // This relies on the player holding none of that item beforehand, so the inventory count
        // equals the count moved.
        assertEquals(looted.m_41613_(), player.m_150109_().m_18947_(looted.m_41720_()));
        player.m_150109_().m_6211_();
        // Five items in inventory slot 1 go the other way, through the menu index that menuSlot
        // finds for that slot.
        player.m_150109_().m_6836_(1, new ItemStack(Items.f_42398_, 5));
        menu.m_150399_(menuSlot(menu, player, 1), 0, ClickType.QUICK_MOVE, player);
        assertEquals(5, chest.inventory().m_18947_(Items.f_42398_));
        assertTrue(player.m_150109_().m_8020_(1).m_41619_());
    }

    @Test
    void chestRollsOnceRefusesAFarPlayerAndAPlacedChestStartsLootedAndDropsItsContentsWhenBroken() throws Exception {
        ServerPlayer player = TestPlayers.join("Hoarder", 780, 60);
        StorageBlockEntity chest = chest(player);
        use(player, chest.m_58899_());
        // Closing, clearing and reopening shows that the roll is not repeated once the chest has
        // been opened.
        player.m_6915_();
        chest.inventory().m_6211_();
        use(player, chest.m_58899_());
        AbstractContainerMenu menu = player.f_36096_;
        assertTrue(menu instanceof StorageBlockMenu);
        assertTrue(chest.inventory().m_7983_(), "an opened chest rolled its table again");
        chest.inventory().m_6836_(0, item("item_rag"));
        // Twelve blocks along -z at y 64 puts the player out of the menu's range, so the menu
        // reports itself invalid and a quick move leaves the rag where it is.
        player.m_6034_(player.m_20185_(), 64, player.m_20189_() - 12);
        assertFalse(menu.m_6875_(player));
        menu.m_150399_(0, 0, ClickType.QUICK_MOVE, player);
        assertFalse(chest.inventory().m_8020_(0).m_41619_(), "a far player took an item");
        // Back to the old z before the menu is closed.
        player.m_6034_(player.m_20185_(), 64, player.m_20189_() + 12);
        player.m_6915_();

        BlockPos floor = player.m_20183_().m_7918_(0, -1, 2), placed = floor.m_7494_();
        player.m_284548_().m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
        ItemStack held = new ItemStack(LDBlocks.BLOCK_ITEMS_BY_NAME.get("block_wooden_chest").get());
        // The custom name on the item must carry over to the placed block entity.
        held.m_41714_(Component.m_237113_("Stash"));
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        use(player, floor);
        assertTrue(held.m_41619_(), "the chest item was not used up");
        StorageBlockEntity own = (StorageBlockEntity) player.m_284548_().m_7702_(placed);
        assertEquals("Stash", own.m_5446_().getString());
        use(player, placed);
        assertTrue(player.f_36096_ instanceof StorageBlockMenu);
        assertTrue(own.inventory().m_7983_(), "a player's own chest rolled loot");
        player.m_6915_();
        own.inventory().m_6836_(3, item("item_rag"));
        // Breaking with drops on must spill the inventory, so the rag shows up as an item entity
        // within one block of the chest.
        player.m_284548_().m_46953_(placed, true, player);
        List<ItemEntity> drops = player.m_284548_().m_45976_(ItemEntity.class, new AABB(placed).m_82400_(1));
        assertTrue(drops.stream().anyMatch(d -> d.m_32055_().m_150930_(item("item_rag").m_41720_())), "contents were lost");
        // The drops are removed so they do not linger in the world for later tests.
        drops.forEach(ItemEntity::m_146870_);
    }

    @Test
    void lockedChestWantsAToolAndIsPickedOnlyByThePlayerHoldingTheCrowbar() throws Exception {
        var start = TestPlayers.start();
        ServerPlayer picker = TestPlayers.join("Picker", 760, 0), other = TestPlayers.join("Onlooker", 761, 0);
        StorageBlockEntity chest = chest(picker);
        // Marks the chest as locked at difficulty 1, the value LockMenu later reports.
        WorldLocks.markCache(chest, 1);
        start.run("tick 0");
        use(picker, chest.m_58899_());
        assertEquals(List.of("[Picker] " + Component.m_237115_("lock.lastdays.need_tool").getString()), start.run("tick 0"));
        // No menu opened, because the open menu is still the player's inventory menu.
        assertSame(picker.f_36095_, picker.f_36096_);
        assertTrue(chest.inventory().m_7983_(), "a locked chest rolled loot");

        ItemStack crowbar = item("item_crowbar");
        picker.m_21008_(InteractionHand.MAIN_HAND, crowbar);
        use(picker, chest.m_58899_());
        LockMenu lock = (LockMenu) picker.f_36096_;
        assertEquals(1, lock.difficulty);
        // Another player cannot use the picker's lock menu or press its button 101.
        assertFalse(lock.m_6875_(other));
        assertFalse(lock.m_6366_(other, 101));
        // Button 101 is pressed once per tick until result leaves 0, for at most 100 ticks, and
        // result 1 means the lock was picked.
        for (int i = 0; i < 100 && lock.result() == 0; i++) {
            assertTrue(lock.m_6366_(picker, 101));
            start.run("tick 1");
        }
        assertEquals(1, lock.result());
        assertFalse(WorldLocks.locked(chest));
        // Picking with the crowbar costs it 2 damage and closes the lock menu.
        assertEquals(2, crowbar.m_41773_());
        assertNotSame(lock, picker.f_36096_);
        // With an empty hand, the unlocked chest opens as storage and rolls its loot on that first
        // open.
        picker.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        use(picker, chest.m_58899_());
        assertTrue(picker.f_36096_ instanceof StorageBlockMenu);
        assertFalse(chest.inventory().m_7983_());
    }

    @Test
    void pickingStopsWhenThePickerIsHurt() throws Exception {
        var start = TestPlayers.start();
        ServerPlayer picker = TestPlayers.join("Clumsy", 780, 0);
        StorageBlockEntity chest = chest(picker);
        // Difficulty 3 with a lockpick in hand, which LockMenu reports as tool 1.
        WorldLocks.markCache(chest, 3);
        start.run("tick 60");
        picker.m_21008_(InteractionHand.MAIN_HAND, item("item_lockpick"));
        use(picker, chest.m_58899_());
        LockMenu lock = (LockMenu) picker.f_36096_;
        assertEquals(3, lock.difficulty);
        assertEquals(1, lock.tool);
        start.run("tick 0");
        // One point of damage while picking ends it: a chat line reports the interruption, the
        // menu closes and the chest stays locked.
        picker.m_6469_(picker.m_269291_().m_269264_(), 1F);
        assertTrue(start.run("tick 0").contains("[Clumsy] " + Component.m_237115_("lock.lastdays.interrupted").getString()));
        assertSame(picker.f_36095_, picker.f_36096_);
        assertTrue(WorldLocks.locked(chest));
        // Health goes back to its maximum for later tests.
        picker.m_21153_(picker.m_21233_());
    }
}
