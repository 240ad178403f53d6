/*
 * Holds small helpers that rural pieces call to place single fixtures in local coordinates. Each
 * helper places its blocks through the placer's set, box or setLoot. label sets the sign block
 * first, and fills its text only when a world is attached, the placer accepts a write there, and
 * the block entity at that spot is a SignBlockEntity. cache builds the loot table id from a fixed
 * prefix plus the table argument.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Shared fixtures for the rural structure pieces. */
final class RuralFixtures {
    private RuralFixtures() {
    }

    static void door(StructurePlacer placer, int x, int floor, int z, Direction facing) {
        // Both halves share the facing, and the hinge keeps the value of the block's default
        // state. The upper half goes at floor + 1.
        BlockState base = Blocks.f_50484_.m_49966_().m_61124_(DoorBlock.f_52726_, facing);
        placer.set(x, floor, z, base.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        placer.set(x, floor + 1, z, base.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
    }

    static void table(StructurePlacer placer, int x, int floor, int z) {
        placer.set(x, floor, z, Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP));
    }

    static void lamp(StructurePlacer placer, int x, int y, int z) {
        placer.set(x, y, z, Blocks.f_50681_.m_49966_());
    }

    static void chimney(StructurePlacer placer, int x, int floor, int z, int topY) {
        // The column runs from floor to topY inclusive, and the cap sits one block above it at
        // topY + 1.
        placer.box(x, floor, z, x, topY, z, Blocks.f_50076_.m_49966_());
        placer.set(x, topY + 1, z, Blocks.f_50604_.m_49966_());
    }

    static void label(StructurePlacer placer, int x, int y, int z, String... lines) {
        // Every label uses the same rotation value, so the text is written only after the block is
        // set and its block entity exists.
        placer.set(x, y, z, Blocks.f_50095_.m_49966_()
                .m_61124_(StandingSignBlock.f_56987_, 8));
        if (placer.world() != null && placer.acceptsWrite(x, y, z)
                && placer.world().m_46805_(placer.at(x, y, z))
                && placer.world().m_7702_(placer.at(x, y, z)) instanceof SignBlockEntity sign) {
            StructureNotice.initialize(sign, lines);
        }
    }

    static void cache(StructurePlacer placer, int x, int y, int z, String container, String table, Direction facing) {
        // The table argument is appended to the prefix, so a table of "kitchen" becomes
        // "lastdays:storage/kitchen". container names a block of this mod.
        placer.setLoot(x, y, z, StructureBlocks.facing(StructureBlocks.modBlock(container), facing),
                "lastdays:storage/" + table);
    }
}
