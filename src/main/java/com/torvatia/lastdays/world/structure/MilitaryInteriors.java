/*
 * Placement helpers used by the military pieces, each setting one or a few block states through a
 * StructurePlacer at the given coordinates; the loot helpers prefix the table with
 * lastdays:storage/ and turn the block toward the given direction.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class MilitaryInteriors {
    private MilitaryInteriors() {}

    /**
     * Foot at z and head at z+1, both facing south, so the bed takes the given block and the one
     * south of it.
     */
    static void bed(StructurePlacer p, int x, int y, int z) {
        BlockState bed = Blocks.f_50021_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH);
        p.set(x,y,z,bed.m_61124_(BedBlock.f_49440_,BedPart.FOOT));
        p.set(x,y,z+1,bed.m_61124_(BedBlock.f_49440_,BedPart.HEAD));
    }

    static void cache(StructurePlacer p, int x, int y, int z, String block, String table, Direction front) {
        p.setLoot(x,y,z,StructureBlocks.facing(StructureBlocks.modBlock(block),front),"lastdays:storage/" + table);
    }

    /**
     * Always an armory crate with a last argument of 2, whereas MilitaryBasePiece's armory passes
     * 3.
     */
    static void locked(StructurePlacer p, int x, int y, int z, String table, Direction front) {
        p.setLockedLoot(x,y,z,StructureBlocks.facing(StructureBlocks.modBlock("block_military_armory"),front),"lastdays:storage/" + table,2);
    }

    /**
     * Two leaves at x and x+1, hinged left and right, each two blocks tall from y.
     */
    static void doubleDoor(StructurePlacer p, int x, int y, int z, Direction front) {
        BlockState door = Blocks.f_50484_.m_49966_().m_61124_(DoorBlock.f_52726_,front);
        for (int i = 0; i < 2; i++) { BlockState leaf = door.m_61124_(DoorBlock.f_52728_,i == 0 ? DoorHingeSide.LEFT : DoorHingeSide.RIGHT); p.set(x+i,y,z,leaf.m_61124_(DoorBlock.f_52730_,DoubleBlockHalf.LOWER)); p.set(x+i,y+1,z,leaf.m_61124_(DoorBlock.f_52730_,DoubleBlockHalf.UPPER)); }
    }

    static void light(StructurePlacer p, int x, int y, int z) {
        p.set(x,y,z,Blocks.f_50681_.m_49966_());
    }
}
