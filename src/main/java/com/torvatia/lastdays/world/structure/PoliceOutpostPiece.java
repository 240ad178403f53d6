/*
 * Builds a one-storey 12x10 outpost only if its 12x7x10 volume is clear, returning false and
 * placing nothing otherwise. Shell blocks come from a palette chosen with the random source, and
 * fixed fixtures follow: a front room behind a partition at z=5, a barred cell in one corner, and
 * a front double door with steps. generationParameters reports layoutVersion "2" for this layout.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Маленький пост милиции. */
public final class PoliceOutpostPiece implements StructurePiece
{
    public static final int WIDTH = 12;
    public static final int DEPTH = 10;

    @Override
    public Map<String, String> generationParameters()
    {
        return Map.of("layoutVersion", "2");
    }

    @Override
    public boolean place(StructurePlacer p, RandomSource r)
    {
        if (!p.hasClearVolume(WIDTH, 7, DEPTH)) return false;
        StructurePalette pal = StructurePalette.named("police_outpost", r);
        p.box(0,-1,0,WIDTH-1,-1,DEPTH-1,pal.block("foundation"));
        p.box(0,0,0,WIDTH-1,0,DEPTH-1,pal.block("floor"));
        p.hollowBox(0,1,0,WIDTH-1,3,DEPTH-1,pal.block("wall"),Blocks.f_50016_.m_49966_());
        p.clear(1,1,1,WIDTH-2,3,DEPTH-2);
        p.box(0,4,0,WIDTH-1,4,DEPTH-1,pal.block("roof"));
        for (int x : new int[]{2,7,9}) p.set(x,2,0,Blocks.f_50185_.m_49966_());
        p.set(0,2,6,Blocks.f_50185_.m_49966_());

        // Builds a partition wall across z=5 from x 1 to 7, with a two-high doorway cleared at x=4
        // before the door goes in.
        p.box(1,1,5,7,3,5,pal.block("wall"));
        p.clear(4,1,5,4,2,5);
        RuralFixtures.door(p,4,1,5,Direction.NORTH);
        for (int x : new int[]{1,2,6,7}) RuralFixtures.table(p,x,1,3);
        p.set(2,2,3,Blocks.f_50165_.m_49966_());
        // Интерьер v2: дежурное помещение, спальное место и складская зона.
        RuralFixtures.cache(p,1,1,1,"block_room_box","police_station",Direction.SOUTH);
        MilitaryInteriors.bed(p,1,1,6);
        RuralFixtures.cache(p,6,1,7,"block_medical_box","medical",Direction.NORTH);
        p.setLockedLoot(5,1,8,
            StructureBlocks.facing(StructureBlocks.placement("police_armory"),Direction.NORTH),
            "lastdays:storage/police_armory",2);
        // Only the ring where x is 8 or 10, or z is 5 or 8, is filled, which leaves x 9, z 6..7
        // open inside the cell.
        for (int x=8;x<=10;x++) for (int z=5;z<=8;z++)
            if (x==8||x==10||z==5||z==8) p.box(x,1,z,x,3,z,Blocks.f_50183_.m_49966_());
        // The door is placed after the ring, so its two halves replace the ring blocks at x=8,
        // z=6.
        BlockState door=StructureBlocks.modBlock("block_iron_door").m_61124_(DoorBlock.f_52726_,Direction.WEST);
        p.set(8,1,6,door.m_61124_(DoorBlock.f_52730_,DoubleBlockHalf.LOWER));
        p.set(8,2,6,door.m_61124_(DoorBlock.f_52730_,DoubleBlockHalf.UPPER));

        p.set(9,1,7,Blocks.f_50398_.m_49966_());
        RuralFixtures.table(p,9,1,2); RuralFixtures.lamp(p,9,2,2);

        MilitaryInteriors.doubleDoor(p,4,1,0,Direction.NORTH);
        // The steps sit outside the front wall at z=-1, in line with x 4 and 5 under the double
        // door.
        for (int x : new int[]{4,5}) p.set(x,0,-1,Blocks.f_50157_.m_49966_().m_61124_(StairBlock.f_56841_,Direction.SOUTH));
        RuralFixtures.label(p,7,1,1,"ПОЛИЦЕЙСКИЙ ПОСТ","Дежурная / камера",
            "Снаряжение под замком");
        return true;
    }
}
