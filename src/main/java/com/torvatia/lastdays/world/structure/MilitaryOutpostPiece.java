/*
 * Places an 18 by 16 field outpost once an 8-high volume is clear. Inside a sandbag ring open to
 * the north it sets a walled hut in the south-west, an open tent in the south-east with beds and
 * personal boxes, and a sandbagged storage corner in the north-west. It ends with a sign near the
 * entrance. Foundation, sandbag and tent blocks come from the military_outpost palette chosen with
 * random.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;

public final class MilitaryOutpostPiece implements StructurePiece {
    public static final int WIDTH = 18;
    public static final int DEPTH = 16;

    @Override
    public Map<String, String> generationParameters() {
        return Map.of("layoutVersion", "2");
    }

    @Override
    public boolean place(StructurePlacer p, RandomSource random) {
        if (!p.hasClearVolume(WIDTH, 8, DEPTH)) return false;
        StructurePalette palette = StructurePalette.named("military_outpost", random);
        p.box(0,-1,0,WIDTH-1,-1,DEPTH-1,palette.block("foundation"));
        p.box(0,0,0,WIDTH-1,0,DEPTH-1,Blocks.f_50546_.m_49966_());
        // Кольцо мешков с песком по краю, с проходом в северной стороне.
        for (int x = 0; x < WIDTH; x++) { for (int z : new int[]{0,DEPTH-1}) if (z != 0 || x < 7 || x > 10) p.set(x,1,z,palette.block("sandbag")); }
        // Side walls skip z 0 and DEPTH-1, already covered by the loop above.
        for (int z = 1; z < DEPTH-1; z++) for (int x : new int[]{0,WIDTH-1}) p.set(x,1,z,palette.block("sandbag"));
        p.box(7,0,0,9,0,DEPTH-1,Blocks.f_49994_.m_49966_());
        // The path is 3 wide at x 7..9 while the gap and these steps span x 7..10; the steps sit
        // at z -1, north of the footprint and outside the checked volume.
        for (int x = 7; x <= 10; x++) p.set(x,0,-1,Blocks.f_50157_.m_49966_().m_61124_(StairBlock.f_56841_,Direction.SOUTH));
        // Hut walls x 1..7, z 8..14, y 1..3, emptied inside and roofed at y 4; the door at (5,1,8)
        // is in its north wall.
        p.hollowBox(1,1,8,7,3,14,Blocks.f_50741_.m_49966_(),Blocks.f_50016_.m_49966_());
        p.clear(2,1,9,6,3,13); p.box(1,4,8,7,4,14,Blocks.f_50403_.m_49966_());
        RuralFixtures.door(p,5,1,8,Direction.NORTH);
        p.set(1,2,11,Blocks.f_50185_.m_49966_());
        RuralFixtures.table(p,3,1,10); RuralFixtures.lamp(p,3,2,10);
        RuralFixtures.cache(p,2,1,12,"block_medical_box","military_medical",Direction.EAST);
        RuralFixtures.cache(p,2,1,9,"block_utility_crate","military_workshop",Direction.EAST);
        MilitaryInteriors.bed(p,6,1,11);
        // Poles at the corners x 10/16, z 8/14 hold the roof at y 4; the sides stay open.
        for (int x : new int[]{10,16}) for (int z : new int[]{8,14}) p.box(x,1,z,x,3,z,Blocks.f_50479_.m_49966_());
        p.box(10,4,8,16,4,14,palette.block("tent"));
        MilitaryInteriors.bed(p,11,1,10); MilitaryInteriors.bed(p,14,1,10);
        for (int x : new int[]{11,15}) RuralFixtures.cache(p,x,1,13,"block_room_box","military_personal",Direction.NORTH);
        // The sandbag L along z 1 and x 1 closes off the chest at (3,1,3) and the locked crate at
        // (4,1,5).
        p.box(1,1,1,6,1,1,palette.block("sandbag")); p.box(1,1,2,1,1,6,palette.block("sandbag"));
        RuralFixtures.cache(p,3,1,3,"block_military_chest","military",Direction.SOUTH); p.setLockedLoot(4,1,5,StructureBlocks.facing(StructureBlocks.modBlock("block_military_armory"),Direction.EAST),"lastdays:storage/military_armory",2);
        RuralFixtures.cache(p,12,1,3,"block_military_chest","military_ammunition",Direction.SOUTH);
        p.box(13,1,5,16,1,5,palette.block("sandbag")); RuralFixtures.cache(p,16,1,12,"block_food_crate","military_kitchen",Direction.WEST);
        RuralFixtures.label(p,10,1,1,"ПОЛЕВОЙ ПОСТ","Штаб / медпункт","Склад — слева");
        return true;
    }
}
