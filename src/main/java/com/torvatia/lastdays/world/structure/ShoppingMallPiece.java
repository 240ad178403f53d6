/*
 * Builds a two-storey mall 38 by 26 blocks and 11 high. place clears the footprint and lays both
 * storeys from one wall plan: a central hall between two partitions, a wing on each side split
 * into north and south rooms, and double doors from the hall to the rooms. Slabs, roof rim,
 * entrances, tiles and a stairwell follow, then MallInteriors and the storage containers, which
 * describe also reports.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.PairedOpenings;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class ShoppingMallPiece implements StructurePiece {
    public static final int WIDTH = 38, DEPTH = 26, HEIGHT = 11;

    @Override public boolean place(StructurePlacer p, RandomSource random) {
        // Foundation at y -2 and -1, then the whole volume up to the roof is cleared.
        p.box(0, -2, 0, 37, -2, 25, Blocks.f_50069_.m_49966_());
        p.box(0, -1, 0, 37, -1, 25, Blocks.f_50470_.m_49966_());
        p.clear(0, 0, 0, 37, 10, 25);
        // Ground floor and upper floor share the same layout
        for (int y : new int[] { 0, 5 }) {
            p.box(0,y,0,37,y+3,0,Blocks.f_50076_.m_49966_()); p.box(0,y,25,37,y+3,25,Blocks.f_50076_.m_49966_());
            p.box(0,y,1,0,y+3,24,Blocks.f_50076_.m_49966_()); p.box(37,y,1,37,y+3,24,Blocks.f_50076_.m_49966_());
            p.box(15,y,1,15,y+3,24,Blocks.f_50542_.m_49966_()); p.box(22,y,1,22,y+3,24,Blocks.f_50542_.m_49966_());
            p.box(1,y,12,14,y+3,12,Blocks.f_50076_.m_49966_()); p.box(23,y,12,36,y+3,12,Blocks.f_50076_.m_49966_());
            for (int sx : new int[] { 2, 24 }) p.box(sx,y+1,0,sx+11,y+2,0,Blocks.f_50203_.m_49966_());
            // Doors at z 6..7 and 18..19 in both partitions, one into each wing room.
            for (int dx : new int[] { 15, 22 }) for (int dz : new int[] { 6, 18 }) door(p,dx,y,dz,Direction.EAST,true);
            // The wall at x 7 splits the south-west room, with its own door at z 14..15.
            p.box(7,y,13,7,y+3,24,Blocks.f_50542_.m_49966_()); door(p,7,y,14,Direction.EAST,true);
            p.box(2,y,3,6,y,3,Blocks.f_50472_.m_49966_()); p.box(2,y,15,4,y,15,Blocks.f_50741_.m_49966_());
            p.box(29,y,3,35,y,3,Blocks.f_50472_.m_49966_()); p.box(29,y,15,35,y,15,Blocks.f_50741_.m_49966_());
            for (int lx : new int[] { 17, 20 }) for (int lz : new int[] { 3, 11, 21 }) p.set(lx,y+3,lz,Blocks.f_50386_.m_49966_());
            for (int gx : new int[] { 15, 22 }) {
                p.box(gx,y+2,2,gx,y+2,4,(gx == 15 ? Blocks.f_50503_ : Blocks.f_50504_).m_49966_());
                p.box(gx,y+2,14,gx,y+2,16,(gx == 15 ? Blocks.f_50543_ : Blocks.f_50501_).m_49966_());
            }
        }
        // Slabs go after the loop, which leaves y 4 and 9 empty.
        p.box(0,4,0,37,4,25,Blocks.f_50470_.m_49966_()); p.box(0,9,0,37,9,25,Blocks.f_50470_.m_49966_());
        p.box(0,10,0,37,10,0,Blocks.f_50222_.m_49966_()); p.box(0,10,25,37,10,25,Blocks.f_50222_.m_49966_());
        p.box(0,10,1,0,10,24,Blocks.f_50222_.m_49966_()); p.box(37,10,1,37,10,24,Blocks.f_50222_.m_49966_());
        // The second box overwrites the first, leaving it only at x 14, 15, 22 and 23.
        p.box(14,8,0,23,8,0,Blocks.f_50501_.m_49966_()); p.box(16,8,0,21,8,0,Blocks.f_50542_.m_49966_());
        door(p,18,0,0,Direction.NORTH,false); door(p,31,0,25,Direction.SOUTH,false);
        // Tiles cover the foundation under the four wing rooms; the hall and the z 12 row keep the
        // plain layer.
        p.box(1,-1,1,14,-1,11,StructureBlocks.modBlock("block_tile_0")); p.box(23,-1,1,36,-1,11,StructureBlocks.modBlock("block_tile_1"));
        p.box(1,-1,13,14,-1,24,StructureBlocks.modBlock("block_tile_9")); p.box(23,-1,13,36,-1,24,StructureBlocks.modBlock("block_tile_8"));
        p.box(1,4,1,14,4,11,StructureBlocks.modBlock("block_tile_4")); p.box(1,4,13,14,4,24,StructureBlocks.modBlock("block_tile_5"));
        p.box(23,4,1,36,4,11,StructureBlocks.modBlock("block_tile_6")); p.box(23,4,13,36,4,24,StructureBlocks.modBlock("block_tile_7"));
        // Staircase to the upper floor
        p.clear(8,0,16,9,8,20);
        // Step i sits at y i, z 20-i, climbing from (0, 20) to (4, 16), level with the upper slab.
        for (int i=0;i<5;i++) p.box(8,i,20-i,9,i,20-i,Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        for (int x : new int[] { 7, 10 }) p.box(x,5,16,x,6,20,Blocks.f_50183_.m_49966_());
        p.set(35,0,5,StructureBlocks.facing(StructureBlocks.modBlock("block_fridge"),Direction.SOUTH)); p.set(3,0,21,Blocks.f_50322_.m_49966_()); p.set(4,0,21,Blocks.f_50091_.m_49966_());
        MallInteriors.place(p);
        // Entries with a loot key go through setLoot; here only the three clothing bins have one.
        for (Map<String, Object> item : storage()) {
            int[] at = (int[]) item.get("at");
            if (item.containsKey("loot")) p.setLoot(at[0],at[1],at[2],StructureBlocks.storagePlacement(item),(String)item.get("loot")); else p.set(at[0],at[1],at[2],StructureBlocks.storagePlacement(item));
        }
        return true;
    }
    // Places a two-wide double door, paired hinges on each leaf
    private static void door(StructurePlacer p,int x,int y,int z,Direction f,boolean along){for (int i=0;i<2;i++){int dx=x+(along?0:i),dz=z+(along?i:0);BlockState b=Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_,f).m_61124_(DoorBlock.f_52728_,PairedOpenings.hinge(f,i));p.set(dx,y,dz,b.m_61124_(DoorBlock.f_52730_,DoubleBlockHalf.LOWER));p.set(dx,y+1,dz,b.m_61124_(DoorBlock.f_52730_,DoubleBlockHalf.UPPER));}}
    /**
     * One container per wing room and storey: x 4 west, 33 east, z 5 north rooms, 18 south. New
     * maps are built on each call.
     */
    public static List<Map<String,Object>> storage(){return List.of(bin(4,0,5,"food_market_crate"),bin(4,0,18,"utility_crate"),bin(33,0,5,"medical_cabinet"),bin(33,0,18,"utility_crate"),clothingBin(4,5,5),bin(4,5,18,"food_market_crate"),clothingBin(33,5,5),clothingBin(33,5,18));}
    /**
     * Approach is two blocks toward the hall: x 4 gives 6, any other x gives 31.
     */
    private static Map<String,Object> clothingBin(int x,int y,int z){return Map.of("at",new int[]{x,y,z},"approach",new int[]{x==4?6:31,y,z},"placement","utility_crate","loot","lastdays:storage/civilian_outfitter");}
    private static Map<String,Object> bin(int x,int y,int z,String kind){return Map.of("at",new int[]{x,y,z},"approach",new int[]{x==4?6:31,y,z},"placement",kind);}
    /**
     * Entrance lies two blocks north of the main door and serviceEntrance one block south of the
     * service door; bounds and height are not offset by x and z.
     */
    public static Map<String,Object> describe(int x,int z){return Map.of("origin",new int[]{x,0,z},"entrance",new int[]{x+18,0,z-2},"serviceEntrance",new int[]{x+31,0,z+26},"bounds",new int[]{0,37,0,25},"height",HEIGHT,"storage",storage(),"rooms",List.of("grocery","hardware","pharmacy","loading","clothing","cafe","outdoor","staff"));}
}
