/*
 * Tests that using a chest placed in the world opens a paged search menu for a survival player.
 * Each test joins a player through TestPlayers, builds a chest with doubleChest, uses it, and
 * reads the open menu from the player. The first test checks that a double chest has two pages,
 * that page buttons change which items the menu slots show, and that quick-moving takes items out
 * of the chest. The second checks that a creative player gets the plain ChestMenu, and that a
 * player moved away can neither take items nor keep the menu valid.
 */
package com.torvatia.lastdays.menu;

import static com.torvatia.lastdays.TestPlayers.item;
import static com.torvatia.lastdays.TestPlayers.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;
import org.junit.jupiter.api.Test;

class WorldContainerMenuTest {
    // A double chest (left half in front of the player, right half east of it, shown first); returns the left half.
    private static ChestBlockEntity doubleChest(ServerPlayer player) {
        BlockPos left = player.m_20183_().m_7918_(0, 0, 1);
        player.m_284548_().m_7731_(left, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51479_, ChestType.LEFT), 3);
        player.m_284548_().m_7731_(left.m_122029_(), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51479_, ChestType.RIGHT), 3);
        // Only the left half's block entity is returned. The tests fill its slots directly and use
        // its position to open the menu.
        return (ChestBlockEntity) player.m_284548_().m_7702_(left);
    }

    @Test
    void vanillaDoubleChestOpensAsAPagedSearchMenuWhoseItemsQuickMove() throws Exception {
        ServerPlayer player = TestPlayers.join("Searcher", 1100, 0);
        ChestBlockEntity chest = doubleChest(player);
        chest.m_6836_(5, item("item_rag").m_255036_(4));
        use(player, chest.m_58899_());
        WorldContainerMenu menu = (WorldContainerMenu) player.f_36096_;
        // The menu opens with menu slot 5 empty, although chest slot 5 holds the rags. Only after
        // the button for page index 1 is pressed does menu slot 5 show the four rags.
        assertEquals(2, menu.externalPages());
        assertTrue(menu.m_38853_(5).m_7993_().m_41619_());
        assertTrue(menu.m_6366_(player, StorageBlockMenu.PAGE_BUTTON_BASE + 1));
        assertEquals(4, menu.m_38853_(5).m_7993_().m_41613_());
        // Quick-moving menu slot 5 must empty the chest's own slot 5 and put all four rags in the
        // survivor inventory. This shows that the menu slot is backed by the chest.
        menu.m_150399_(5, 0, ClickType.QUICK_MOVE, player);
        assertTrue(chest.m_8020_(5).m_41619_());
        assertEquals(4, SurvivorInventory.count(player, item("item_rag").m_41720_()));
        // Button ids are PAGE_BUTTON_BASE plus a page index, so BASE + 2 asks for a third page,
        // which a two-page chest must refuse.
        assertFalse(menu.m_6366_(player, StorageBlockMenu.PAGE_BUTTON_BASE + 2), "a third page of a double chest");
        player.m_6915_();
    }

    @Test
    void creativePlayerKeepsTheVanillaChestMenuAndAFarPlayerCannotSearch() throws Exception {
        ServerPlayer player = TestPlayers.join("Builder", 1120, 0);
        ChestBlockEntity chest = doubleChest(player);
        // Creative mode is set inside try/finally, so a failed assertion still puts the player
        // back in survival before the second half runs.
        player.m_143403_(GameType.CREATIVE);
        try {
            use(player, chest.m_58899_());
            // This is an exact class check, so any subclass of ChestMenu would fail it as well.
            assertSame(ChestMenu.class, player.f_36096_.getClass());
            player.m_6915_();
        } finally {
            player.m_143403_(GameType.SURVIVAL);
        }
        use(player, chest.m_58899_());
        WorldContainerMenu menu = (WorldContainerMenu) player.f_36096_;
        chest.m_6836_(0, item("item_rag"));
        // Before the click, the player is moved to y 64 and twelve blocks toward negative z. The
        // quick move must then leave chest slot 0 filled, and the menu must report itself no
        // longer valid for that player.
        player.m_6034_(player.m_20185_(), 64, player.m_20189_() - 12);
        menu.m_150399_(0, 0, ClickType.QUICK_MOVE, player);
        assertFalse(chest.m_8020_(0).m_41619_(), "a far player searched the chest");
        assertFalse(menu.m_6875_(player));
    }
}
