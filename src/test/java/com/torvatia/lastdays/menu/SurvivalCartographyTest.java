/*
 * Checks the survival cartography table menu: a scale-0 map with two paper in inputs 0 and 1
 * offers a scaled map in slot 2, and taking it spends the map and one paper. A map already at
 * scale 4 is offered nothing.
 */
package com.torvatia.lastdays.menu;

import static com.torvatia.lastdays.TestPlayers.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class SurvivalCartographyTest {
    @Test
    void scalingAMapAtTheTableUsesTheMapAndPaperButAFullyScaledMapIsOfferedNothing() throws Exception {
        ServerPlayer player = TestPlayers.join("Cartographer", 1160, 0);
        BlockPos table = player.m_20183_().m_7918_(0, 0, 1);
        player.m_284548_().m_7731_(table, Blocks.f_50621_.m_49966_(), 3);
        use(player, table);
        SurvivalProcessingMenu menu = (SurvivalProcessingMenu) player.f_36096_;
        ItemStack map = MapItem.m_42886_(player.m_284548_(), 0, 0, (byte) 0, true, false);
        menu.m_38853_(0).m_269060_(map);
        menu.m_38853_(1).m_269060_(new ItemStack(Items.f_42516_, 2));
        // Quick-moving output slot 2 takes the scaled map into inventory slot 0.
        assertFalse(menu.m_7648_(player, 2).m_41619_());
        assertTrue(menu.m_38853_(0).m_7993_().m_41619_(), "the map stayed in the table");
        assertEquals(1, menu.m_38853_(1).m_7993_().m_41613_());
        ItemStack scaled = player.m_150109_().m_8020_(0);
        // The scaled result is a separate map from the original, at scale 1.
        assertNotEquals(MapItem.m_151131_(map), MapItem.m_151131_(scaled));
        assertEquals(1, MapItem.m_42853_(scaled, player.m_284548_()).f_77890_);
        menu.m_38853_(0).m_269060_(MapItem.m_42886_(player.m_284548_(), 0, 0, (byte) 4, true, false));
        assertTrue(menu.m_38853_(2).m_7993_().m_41619_(), "a map at the largest scale was offered scaling");
        // Closing returns the scale-4 map and the remaining paper, so two maps and one paper are
        // counted.
        player.m_6915_();
        assertEquals(2, SurvivorInventory.count(player, Items.f_42573_));
        assertEquals(1, SurvivorInventory.count(player, Items.f_42516_));
    }
}
