/*
 * Places two iron doors side by side from the held block item onto stone, then checks the first
 * door's facing and upper half, the hinge each door picks, and that a use on the upper half opens
 * the door.
 */
package com.torvatia.lastdays.block;

import static com.torvatia.lastdays.TestPlayers.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.registry.LDBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

class IronDoorTest {
    @Test
    void placedDoorStandsWholeOpensByItsUpperHalfAndADoorBesideItMirrorsTheHinge() throws Exception {
        ServerPlayer player = TestPlayers.join("Doorman", 1180, 0);
        ServerLevel level = player.m_284548_();
        BlockPos floor = player.m_20183_().m_7918_(0, -1, 2);
        // dx runs 0 then -1, so the second door goes one block to -x of the first and is placed
        // next to an existing door.
        for (int dx = 0; dx >= -1; dx--) {
            level.m_7731_(floor.m_7918_(dx, 0, 0), Blocks.f_50069_.m_49966_(), 3);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(LDBlocks.BLOCK_ITEMS_BY_NAME.get("block_iron_door").get()));
            use(player, floor.m_7918_(dx, 0, 0));
        }
        BlockState first = level.m_8055_(floor.m_7494_()), beside = level.m_8055_(floor.m_7918_(-1, 1, 0));
        // Both doors are placed from the same standing spot, two blocks along +z, and the first
        // one faces SOUTH.
        assertEquals(Direction.SOUTH, first.m_61143_(DoorBlock.f_52726_));
        assertEquals(DoubleBlockHalf.UPPER, level.m_8055_(floor.m_6630_(2)).m_61143_(DoorBlock.f_52730_));
        assertEquals(DoorHingeSide.LEFT, first.m_61143_(DoorBlock.f_52728_));
        // The door placed beside takes the other hinge, so the pair mirrors.
        assertEquals(DoorHingeSide.RIGHT, beside.m_61143_(DoorBlock.f_52728_));
        // The use is aimed at the upper half, two above the floor, yet the lower half's state must
        // read open.
        use(player, floor.m_6630_(2));
        assertTrue(level.m_8055_(floor.m_7494_()).m_61143_(DoorBlock.f_52727_), "the lower half stayed shut");
    }
}
