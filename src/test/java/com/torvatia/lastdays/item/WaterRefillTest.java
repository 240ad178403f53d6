/*
 * Checks that an empty flask fills only from water the player can see. useEmpty() builds a fresh
 * flask tagged WaterEmpty, uses it from the main hand and returns it for inspection. set() places
 * a block in the player's level.
 */
package com.torvatia.lastdays.item;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WaterRefillTest {
    private static ItemStack useEmpty(ServerPlayer player) {
        ItemStack flask = item("drink_flask");
        flask.m_41784_().m_128379_("WaterEmpty", true);
        player.m_21008_(InteractionHand.MAIN_HAND, flask);
        flask.m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        return flask;
    }

    private static void set(ServerPlayer player, BlockPos pos, Block block) { player.m_284548_().m_7731_(pos, block.m_49966_(), 3); }

    @Test
    void anEmptyFlaskFillsOnlyFromWaterItCanSee() throws Exception {
        ServerPlayer player = TestPlayers.join("Drinker", 800, 40);
        // Water goes one block up and three along z, and the wall goes in the cell two back toward
        // the player.
        BlockPos water = player.m_20183_().m_7918_(0, 1, 3);
        assertFalse(RefillableWaterItem.filled(useEmpty(player)), "filled with no water in sight");
        set(player, water, Blocks.f_49990_);
        set(player, water.m_7918_(0, 0, -2), Blocks.f_50069_);
        assertFalse(RefillableWaterItem.filled(useEmpty(player)), "filled through a wall");
        set(player, water.m_7918_(0, 0, -2), Blocks.f_50016_);
        // Once the wall is gone the flask fills, and water taken from the world counts as dirty.
        ItemStack flask = useEmpty(player);
        assertTrue(RefillableWaterItem.filled(flask) && RefillableWaterItem.dirty(flask));
        set(player, water, Blocks.f_50016_);
    }
}
