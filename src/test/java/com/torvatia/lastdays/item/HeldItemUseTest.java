/*
 * Checks two held items used in the world: the flashlight, which fills a beam of light blocks and
 * removes them when it is turned off or put away, and the grenade, which is thrown, spent and
 * explodes after its fuse. lit() tests a single cell at y 65 for the flashlight light block. Each
 * test joins its player at its own x and places blocks at exact coordinates from there, with the
 * beam and the throw running along +z.
 */
package com.torvatia.lastdays.item;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.entity.LegacyGrenadeEntity;
import com.torvatia.lastdays.registry.LDBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class HeldItemUseTest {
    // Puts the stack in the main hand and uses it as the server does for a right click.
    private static InteractionResult use(ServerPlayer player, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack.m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_();
    }

    private static boolean lit(ServerLevel level, int x, int z) {
        return level.m_8055_(new BlockPos(x, 65, z)).m_60713_(LDBlocks.FLASHLIGHT_LIGHT.get());
    }

    @Test
    void flashlightLightsTheBeamWhileOnAndClearsItWhenOff() throws Exception {
        ServerPlayer player = TestPlayers.join("Torch", 330, 0);
        ServerLevel level = player.m_284548_();
        ItemStack torch = item("item_flashlight");
        // After 4 ticks the beam covers the cells from z 0 out to z 16.
        use(player, torch);
        TestPlayers.start().run("tick 4");
        assertTrue(lit(level, 330, 0) && lit(level, 330, 3) && lit(level, 330, 7) && lit(level, 330, 16));
        // A second use switches it off and clears the ON tag at once; the beam blocks are gone 4
        // ticks later.
        use(player, torch);
        assertFalse(torch.m_41783_().m_128471_(LegacyFlashlightItem.ON));
        TestPlayers.start().run("tick 4");
        assertFalse(lit(level, 330, 0) || lit(level, 330, 3) || lit(level, 330, 7) || lit(level, 330, 16));
    }

    @Test
    void flashlightBeamStopsShortOfAWallAndNeverReplacesIt() throws Exception {
        ServerPlayer player = TestPlayers.join("Wall", 340, 0);
        ServerLevel level = player.m_284548_();
        // A block at z 5 stands in the beam's path.
        level.m_7731_(new BlockPos(340, 65, 5), Blocks.f_50069_.m_49966_(), 3);
        use(player, item("item_flashlight"));
        // The lit flashlight moves to the off hand and the main hand is left empty, to check that
        // the beam also follows the off hand.
        player.m_21008_(InteractionHand.OFF_HAND, player.m_21205_());
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        TestPlayers.start().run("tick 4");
        assertTrue(lit(level, 340, 3) && lit(level, 340, 4), "an offhand flashlight lit nothing before the wall");
        // The wall block itself is not replaced, and the cell beyond it at z 7 stays unlit.
        assertTrue(level.m_8055_(new BlockPos(340, 65, 5)).m_60713_(Blocks.f_50069_));
        assertFalse(lit(level, 340, 7), "the beam went through the wall");
        // Putting the flashlight away clears the beam within 4 ticks.
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        TestPlayers.start().run("tick 4");
        assertFalse(lit(level, 340, 4));
    }

    @Test
    void grenadeIsThrownSpentAndExplodesAfterItsFuse() throws Exception {
        ServerPlayer player = TestPlayers.join("Thrower", 350, 0);
        ServerLevel level = player.m_284548_();
        // A row at y 63 from z 1 to z 13 lies under the path of the throw.
        for (int z = 1; z < 14; z++) level.m_7731_(new BlockPos(350, 63, z), Blocks.f_50069_.m_49966_(), 3);
        ItemStack grenades = item("item_grenade_f1");
        grenades.m_41764_(3);
        // A survival throw reports CONSUME and spends one of the three grenades.
        assertEquals(InteractionResult.CONSUME, use(player, grenades));
        assertEquals(2, grenades.m_41613_());
        assertTrue(player.m_36335_().m_41519_(grenades.m_41720_()));
        // The box spans x 345 to 356 and z -20 to 16, wide enough to catch the grenade in flight.
        AABB area = new AABB(345, 55, -20, 356, 70, 16);
        List<LegacyGrenadeEntity> thrown = level.m_45976_(LegacyGrenadeEntity.class, area);
        assertEquals(1, thrown.size());
        TestPlayers.start().run("tick 20");
        LegacyGrenadeEntity grenade = thrown.get(0);
        assertTrue(grenade.m_20189_() > 3, "the grenade did not fly along the look");
        level.m_7731_(new BlockPos(350, 63, -14), Blocks.f_50069_.m_49966_(), 3);
        // The thrower moves onto a block at z -14, away from the blast, and a zombie is placed one
        // block past the grenade.
        player.m_6021_(350.5, 64, -13.5);
        Zombie victim = EntityType.f_20501_.m_20615_(level);
        victim.m_6034_(grenade.m_20185_(), 64, grenade.m_20189_() + 1);
        level.m_7967_(victim);
        // 31 more ticks, 51 since the throw, are enough for the fuse to run out and for the blast
        // to hurt the zombie.
        TestPlayers.start().run("tick 31");
        assertTrue(grenade.m_213877_(), "the fuse did not run out");
        assertTrue(victim.m_21223_() < victim.m_21233_(), "the blast hurt nothing");
        victim.m_146870_();

        // With this flag set the throw counts as creative: a grenade flies but the stack stays at
        // 2.
        player.m_150110_().f_35937_ = true;
        use(player, grenades);
        player.m_150110_().f_35937_ = false;
        assertEquals(2, grenades.m_41613_(), "a creative throw used up a grenade");
        // Only one grenade is in the box because the first was removed when it exploded.
        List<LegacyGrenadeEntity> creative = level.m_45976_(LegacyGrenadeEntity.class, area);
        assertEquals(1, creative.size(), "the creative throw threw nothing");
        creative.get(0).m_146870_();
    }
}
