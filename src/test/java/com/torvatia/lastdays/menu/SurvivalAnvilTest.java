/*
 * Checks the survival anvil menu end to end: a damaged tool and three of its material go into the
 * inventory, move into the anvil by quick-move, and are repaired for a level cost, and the unused
 * material comes back when the menu closes. belt() maps an inventory slot to the menu slot that
 * shows it and fails if the menu does not show it.
 */
package com.torvatia.lastdays.menu;

import static com.torvatia.lastdays.TestPlayers.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class SurvivalAnvilTest {
    private static int belt(SurvivalAnvilMenu menu, ServerPlayer player, int slot) {
        for (Slot visible : menu.f_38839_) if (visible.f_40218_ == player.m_150109_() && visible.m_150661_() == slot) return visible.f_40219_;
        throw new AssertionError("belt slot " + slot + " not shown");
    }

    @Test
    void anvilRepairsAToolWithItsMaterialFromThePocketsAndChargesTheLevels() throws Exception {
        ServerPlayer player = TestPlayers.join("Smith", 1140, 0);
        BlockPos anvil = player.m_20183_().m_7918_(0, 0, 1);
        player.m_284548_().m_7731_(anvil, Blocks.f_50322_.m_49966_(), 3);
        ItemStack sword = new ItemStack(Items.f_42383_);
        sword.m_41721_(100);
        player.m_150109_().m_6836_(0, sword);
        player.m_150109_().m_6836_(1, new ItemStack(Items.f_42416_, 3));
        player.f_36078_ = 10;
        use(player, anvil);
        SurvivalAnvilMenu menu = (SurvivalAnvilMenu) player.f_36096_;
        // The tool moves first, then the material; the cost is read after one tick.
        menu.m_7648_(player, belt(menu, player, 0));
        menu.m_7648_(player, belt(menu, player, 1));
        TestPlayers.start().run("tick 1");
        assertEquals(2, menu.m_39028_(), "two of three ingots mend 100 damage");
        assertTrue(!menu.m_7648_(player, 2).m_41619_());
        // Taking the result charges the cost: 10 levels become 8.
        assertEquals(8, player.f_36078_);
        // Closing the menu returns the unused material, leaving one tool and one piece of
        // material.
        player.m_6915_();
        assertEquals(1, SurvivorInventory.count(player, Items.f_42383_));
        assertEquals(1, SurvivorInventory.count(player, Items.f_42416_));
    }
}
