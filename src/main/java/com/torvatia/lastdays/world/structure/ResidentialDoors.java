/*
 * Places a two-high iron door with a wall block beside its upper half and a wall-mounted button on
 * each face of that block.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Железная входная дверь с кнопками по обе стороны стены. */
public final class ResidentialDoors
{
    private ResidentialDoors()
    {

    }

    public static void iron(StructurePlacer placer,int x,int y,int z,
                            Direction facing,DoorHingeSide hinge,Direction frameSide,
                            BlockState wall)
    {
        // Both halves share the same facing and hinge and differ only in which half they are.
        BlockState door=StructureBlocks.modBlock("block_iron_door")
            .m_61124_(DoorBlock.f_52726_,facing).m_61124_(DoorBlock.f_52728_,hinge);
        placer.set(x,y,z,door.m_61124_(DoorBlock.f_52730_,DoubleBlockHalf.LOWER));
        placer.set(x,y+1,z,door.m_61124_(DoorBlock.f_52730_,DoubleBlockHalf.UPPER));
        // The frame block sits one step toward frameSide at y+1, and each button goes one step
        // from it along facing or its opposite. For example, a door at (0,y,0) facing NORTH with
        // frameSide EAST gets its frame at (1,y+1,0) and buttons at (1,y+1,-1) and (1,y+1,1).
        int wx=x+frameSide.m_122429_(), wz=z+frameSide.m_122431_();
        placer.set(wx,y+1,wz,wall);
        for (Direction side : new Direction[]{facing,facing.m_122424_()})
        {
            BlockState button=Blocks.f_50124_.m_49966_()
                .m_61124_(FaceAttachedHorizontalDirectionalBlock.f_53179_, AttachFace.WALL)
                .m_61124_(FaceAttachedHorizontalDirectionalBlock.f_54117_,side);
            placer.set(wx+side.m_122429_(),y+1,wz+side.m_122431_(),button);
        }
    }
}
