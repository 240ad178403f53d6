/*
 * Places the metro entrance once in full, then again chunk by chunk in reverse order, and requires
 * the clipped build to reproduce exactly the same blocks. The area's block states and block entity
 * data are saved first, and flat terrain is laid before each build. StandaloneMetroAccessProbe
 * checks the result after each build. The saved area is restored in a finally block.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.world.structure.ClippedStructurePlacer;
import com.torvatia.lastdays.world.structure.MetroEntrancePiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.torvatia.lastdays.worldgen.debug.StandaloneMetroAccessProbe;

import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class StandaloneMetroGameTests {
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_standalone_metro")
    public static void suppliesHaveNativeStairRouteAndReturnAcrossChunkBoundaries(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(514, 2, 2));
        // base sits 13 blocks into its chunk on x and z, so the piece's box (x 0..6, z 0..20 from
        // base) spans two chunks in x and three in z. For example, z offsets 0..2, 3..18 and
        // 19..20 each fall into a different chunk.
        BlockPos base = new BlockPos(
                Math.floorDiv(at.m_123341_(), 16) * 16 + 13,
                180,
                Math.floorDiv(at.m_123343_(), 16) * 16 + 13);
        GameTestEntityChunks.runRegion(h, base.m_7918_(3, 0, 10), 32, 400, () -> {
            HashMap<BlockPos, BlockState> before = new HashMap<>();
            HashMap<BlockPos, CompoundTag> tiles = new HashMap<>();
            // The saved box is one block wider than the piece on each side in x and z, and reaches
            // 13 below base and 6 above. Each block entity's saved tag is kept alongside its
            // state.
            for (int x = -1; x <= 7; x++) {
                for (int z = -1; z <= 21; z++) {
                    for (int y = -13; y <= 6; y++) {
                        BlockPos pos = base.m_7918_(x, y, z);
                        before.put(pos, world.m_8055_(pos));
                        if (world.m_7702_(pos) != null) {
                            tiles.put(pos, world.m_7702_(pos).m_187480_());
                        }
                    }
                }
            }
            // Stone below the base level, air from it upwards
            Runnable pad = () -> before.keySet().forEach(pos -> world.m_7731_(pos,
                    pos.m_123342_() < base.m_123342_() ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2));
            try {
                pad.run();
                // The full build with a seed-42 random gives the reference layout captured in
                // expected.
                require(new MetroEntrancePiece().place(new StructurePlacer(world, base),
                        RandomSource.m_216335_(42L)), "Metro entrance refused prepared terrain");
                StandaloneMetroAccessProbe.check(world, base);
                HashMap<BlockPos, BlockState> expected = new HashMap<>();
                before.keySet().forEach(pos -> expected.put(pos, world.m_8055_(pos)));
                pad.run();
                // Chunks are walked from the highest x and z downward, the reverse of natural
                // order, so any dependence on build order would change the blocks.
                for (int cx = base.m_123341_() + 6 >> 4; cx >= base.m_123341_() >> 4; cx--) {
                    for (int cz = base.m_123343_() + 20 >> 4; cz >= base.m_123343_() >> 4; cz--) {
                        // A fresh seed-42 random per chunk is shared by the clipper and place, so
                        // each clipped run starts from the same random sequence as the full build.
                        RandomSource random = RandomSource.m_216335_(42L);
                        // Each clipper gets the chunk's x and z bounds plus the piece's own box, x
                        // from base to base + 6 and z from base to base + 20.
                        require(new MetroEntrancePiece().place(new ClippedStructurePlacer(
                                        world, base, cx * 16, cx * 16 + 15, cz * 16, cz * 16 + 15,
                                        base.m_123341_(), base.m_123341_() + 6, base.m_123343_(),
                                        base.m_123343_() + 20, random), random),
                                "Clipped metro refused reserved terrain");
                    }
                }
                // Every saved position must match the full build.
                require(expected.entrySet().stream().allMatch(e ->
                                e.getValue().equals(world.m_8055_(e.getKey()))),
                        "Reverse chunk order changed metro geometry");
                StandaloneMetroAccessProbe.check(world, base);
                h.m_177412_();
            } finally {
                // Restores the saved states with flag 2, then loads the saved tags into block
                // entities that exist after the restore.
                before.forEach((pos, state) -> world.m_7731_(pos, state, 2));
                tiles.forEach((pos, tag) -> {
                    if (world.m_7702_(pos) != null) {
                        world.m_7702_(pos).m_142466_(tag);
                    }
                });
            }
        });
    }
}
