/*
 * Checks that a player who dies in the zombie role, with its respawn point set at a tent, comes
 * back when its next console command runs. It must return as a new body at the tent, no longer a
 * zombie, with spawn grace. SPAWN_GRACE is set to 10 through LifeRules only for the length of the
 * try block.
 */
package com.torvatia.lastdays.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.registry.LDBlocks;
import example.HostStart;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class RespawnTest {
    @Test
    void aDeadPlayerComesBackAtItsTentAsANewHumanLifeOnItsNextConsoleLine() throws Exception {
        HostStart start = TestPlayers.start();
        ServerPlayer player = TestPlayers.join("Reborn", 1200, 0);
        ServerLevel level = player.m_284548_();
        BlockPos tent = player.m_20183_().m_7918_(0, 0, 3);
        // A 13 by 13 stone floor one block below the tent.
        for (BlockPos p : BlockPos.m_121940_(tent.m_7918_(-6, -1, -6), tent.m_7918_(6, -1, 6))) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(tent, LDBlocks.BLOCKS_BY_NAME.get("block_tent").get().m_49966_(), 3);
        player.m_9158_(level.m_46472_(), tent, 0F, false, false);
        TestPlayers.data(player).setZombieRole(true);
        try (LifeRules rules = new LifeRules().set(LastDaysRules.SPAWN_GRACE, 10)) {
            start.run("tick 60");
            player.m_6074_();
            assertTrue(player.m_21224_());
            // Running a command as the dead player is what brings it back, and the lookup then
            // finds a different ServerPlayer.
            start.run("as Reborn /lastdays rules");
            ServerPlayer next = start.server().m_6846_().m_11255_("Reborn");
            assertNotSame(player, next);
            assertTrue(next.m_6084_());
            // The expected spot is whatever Player's respawn lookup for the tent returns, so the
            // test does not hard-code a position.
            assertEquals(Player.m_36130_(level, tent, 0F, false, false).orElseThrow(), next.m_20182_());
            assertEquals(tent, next.m_8961_());
            assertFalse(TestPlayers.data(next).zombieRole(), "the zombie life outlived the death");
            assertTrue(TestPlayers.data(next).spawnGraceTicks() > 0, "no spawn grace after the respawn");
        }
    }
}
