/*
 * Tests how looted world containers refill under the LOOT_MINUTES and LOOT_RADIUS rules. A player
 * joins on a stone strip, storage blocks placed along it are marked as world containers, and loot
 * empties each one through the real container menu. Every placed block is cleared after the test.
 * The tests then tick the world and check which containers refilled and what their loot cycle
 * count is.
 */
package com.torvatia.lastdays.gameplay;

import static com.torvatia.lastdays.TestPlayers.tick;
import static com.torvatia.lastdays.TestPlayers.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.registry.LDBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LootRefreshTest {
    private final List<BlockPos> placed = new ArrayList<>();
    private ServerPlayer player;

    @AfterEach
    void removeChests() { placed.forEach(pos -> player.m_284548_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3)); }

    /** Joins the player on a stone strip 45 blocks long along +x. */
    private void join(String name, int x) throws Exception {
        player = TestPlayers.join(name, x, 1400);
        for (int dx = 0; dx <= 45; dx++) player.m_284548_().m_7731_(player.m_20183_().m_7918_(dx, -1, 0), Blocks.f_50069_.m_49966_(), 3);
    }

    /** A storage block set dx blocks along +x from the player and marked as world generation marks map containers. */
    private StorageBlockEntity worldStorage(String block, int dx) {
        // The block is set one step off the strip in z, so it sits beside the player's path.
        BlockPos pos = player.m_20183_().m_7918_(dx, 0, 1);
        player.m_284548_().m_7731_(pos, LDBlocks.BLOCKS_BY_NAME.get(block).get().m_49966_(), 3);
        placed.add(pos);
        StorageBlockEntity storage = (StorageBlockEntity) player.m_284548_().m_7702_(pos);
        storage.markWorldContainer();
        return storage;
    }

    /** The player opens the container from beside it, quick-moves out everything it holds and closes it. */
    private void loot(StorageBlockEntity storage) {
        BlockPos pos = storage.m_58899_();
        // Stands the player at the container's x centre, half a block back in z, so use can open
        // it from there.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() - 0.5);
        use(player, pos);
        for (int slot = 0; slot < storage.inventory().m_6643_(); slot++)
            if (!storage.inventory().m_8020_(slot).m_41619_()) player.f_36096_.m_150399_(slot, 0, ClickType.QUICK_MOVE, player);
        player.m_6915_();
        // Clearing the player's inventory means the next loot starts with an empty inventory.
        player.m_150109_().m_6211_();
        assertTrue(storage.inventory().m_7983_(), "the player could not empty the container");
    }

    @Test
    void aLootedWorldChestRefillsAfterTheRuleMinutesAndNotBefore() throws Exception {
        try (LifeRules rules = new LifeRules().set(LastDaysRules.LOOT_MINUTES, 1).set(LastDaysRules.LOOT_RADIUS, 8)) {
            join("Scavenger", 500);
            StorageBlockEntity chest = worldStorage("block_wooden_chest", 0);
            loot(chest);
            // Moving 20 blocks away takes the player outside the 8-block loot radius.
            player.m_6034_(player.m_20185_() + 20, player.m_20186_(), player.m_20189_());
            // 1150 ticks is just under the 1200 of one minute, so nothing may have refilled yet.
            tick(1150);
            assertTrue(chest.inventory().m_7983_(), "refilled before a minute had passed");
            assertEquals(0, chest.lootCycle());
            // 1150 + 450 = 1600 ticks, one minute plus room for its spread, by which time the
            // chest must have refilled once.
            tick(450);
            assertFalse(chest.inventory().m_7983_(), "not refilled after the minute and its spread");
            assertEquals(1, chest.lootCycle());
        }
    }

    @Test
    void medicalStoresWaitLongerAndWatchedOrRestockedChestsStayAsTheyAre() throws Exception {
        try (LifeRules rules = new LifeRules().set(LastDaysRules.LOOT_MINUTES, 1).set(LastDaysRules.LOOT_RADIUS, 8)) {
            join("Restocker", 600);
            // Medical box at dx 0, kept chest at 12, watched chest at 40; the player ends beside
            // the last one looted, the watched chest, inside the 8-block radius, while the others
            // are 28 and 40 blocks away.
            StorageBlockEntity medical = worldStorage("block_medical_box", 0), kept = worldStorage("block_wooden_chest", 12),
                watched = worldStorage("block_wooden_chest", 40);
            for (StorageBlockEntity storage : List.of(medical, kept, watched)) loot(storage);
            // An item put into slot 0 after looting stands for a player restocking the chest.
            kept.inventory().m_6836_(0, new ItemStack(Items.f_42415_));
            // The same 1600 ticks that refilled a plain chest in the first test.
            tick(1600);
            assertTrue(medical.inventory().m_7983_(), "a medical store refilled on the supply timer");
            assertEquals(0, kept.lootCycle(), "a chest holding a player's item was refilled");
            assertTrue(watched.inventory().m_7983_(), "a chest refilled under a player's eyes");
        }
    }
}
