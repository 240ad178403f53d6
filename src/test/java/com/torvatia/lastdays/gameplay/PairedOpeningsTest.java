/*
 * Checks that using one trapdoor of a 2x2 group toggles all four together for one block type and
 * toggles none of them for another. lid lays four top-half, north-facing trapdoors in a square and
 * returns their positions, and open counts how many of those positions now report the open
 * property.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.properties.Half;
import org.junit.jupiter.api.Test;

class PairedOpeningsTest {
    /**
     * Fills the square at x 0..1 and z dz..dz+1 from the player's block, with x in the outer loop,
     * so the list runs (0,dz), (0,dz+1), (1,dz), (1,dz+1) and index 3 is the corner diagonal to
     * index 0.
     */
    private static List<BlockPos> lid(ServerPlayer player, Block block, int dz) {
        List<BlockPos> parts = new ArrayList<>();
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
            BlockPos pos = player.m_20183_().m_7918_(x, 0, dz + z);
            player.m_284548_().m_7731_(pos, block.m_49966_().m_61124_(TrapDoorBlock.f_57515_, Half.TOP).m_61124_(TrapDoorBlock.f_54117_, Direction.NORTH), 3);
            parts.add(pos);
        }
        return parts;
    }

    private static long open(ServerPlayer player, List<BlockPos> parts) {
        return parts.stream().filter(pos -> player.m_284548_().m_8055_(pos).m_61143_(TrapDoorBlock.f_57514_)).count();
    }

    @Test
    void aTwoByTwoWoodenHatchOpensAndClosesAsOneButIronStaysShut() throws Exception {
        ServerPlayer player = TestPlayers.join("Hatch", 780, 40);
        // The rules object stays open for the whole test and is closed by try-with-resources, so
        // every use below runs while it is active.
        try (LifeRules rules = new LifeRules()) {
            List<BlockPos> hatch = lid(player, Blocks.f_50216_, 1);
            // Opening from the far corner and closing from the near one shows the whole group
            // follows whichever part was used.
            TestPlayers.use(player, hatch.get(3));
            assertEquals(4, open(player, hatch));
            TestPlayers.use(player, hatch.get(0));
            assertEquals(0, open(player, hatch));
            // Same dz as the wooden hatch, so this overwrites the same four spots.
            List<BlockPos> iron = lid(player, Blocks.f_50376_, 1);
            TestPlayers.use(player, iron.get(0));
            assertEquals(0, open(player, iron));
            // The part is still the same block after the use, so the zero count means it stayed
            // shut and was not replaced.
            assertTrue(player.m_284548_().m_8055_(iron.get(0)).m_60713_(Blocks.f_50376_));
        }
    }
}
