/*
 * Closes the city grid's dead ends with turnarounds and forecourts. all gives the fixed list for a
 * layout variant, and active drops the end that coincides with the regional gate. place paves each
 * remaining end row by row, using active when a world is present and all otherwise.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.worldgen.CityRegionalRoads;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Turnarounds and forecourts that close off the city's street ends. */
public final class CityStreetEnds {
    /**
     * (dx,dz) is the outward unit step. px and pz move along it and shift across the other axis.
     * For End(-112,-54,-1,0), px(3,2) is -115 and pz(3,2) is -52.
     */
    public record End(int x,int z,int dx,int dz,String type,int driveMin,int driveMax,int halfWidth){
        public int px(int along,int across){return x+dx*along+(dz!=0?across:0);} public int pz(int along,int across){return z+dz*along+(dx!=0?across:0);}
        public int length(){return type.equals("turnaround")?7:1;}
    }
    private static End turn(int x,int z,int dx,int dz,int low,int high){return new End(x,z,dx,dz,"turnaround",low,high,9);}
    private static End court(int x,int z,int dx,int dz,int half){return new End(x,z,dx,dz,"forecourt",0,0,half);}
    /**
     * Ten ends are shared by every variant. Variants 0 and 3 add a north forecourt at x 72, and
     * variants 1 and 3 add a south one at x -72, placed at z 88 for variant 3 and 94 otherwise.
     */
    public static List<End> all(int variant){List<End> out=new ArrayList<>(List.of(turn(-112,-54,-1,0,-6,6),turn(112,-54,1,0,-6,6),
            turn(-112,54,-1,0,-6,6),turn(112,54,1,0,-6,6),court(-72,-94,0,-1,7),turn(0,-94,0,-1,-6,6),court(0,94,0,1,7),
            court(72,94,0,1,7),court(-112,0,-1,0,10),court(112,0,1,0,10)));
        if(variant==0||variant==3)out.add(court(72,-94,0,-1,7)); if(variant==1||variant==3)out.add(court(-72,variant==3?88:94,0,1,7));return List.copyOf(out);}
    /**
     * An end is removed only when both its offset x and z match the gate; a match on one axis
     * keeps it.
     */
    public static List<End> active(long seed,int x,int z){CityRegionalRoads.Point gate=CityRegionalRoads.gate(seed,x,z);
        return all(CityPiece.variantFor(seed,x,z)).stream().filter(e->x+e.x()!=gate.x()||z+e.z()!=gate.z()).toList();}
    /**
     * With a world, the variant argument is ignored and active recomputes the variant from the
     * seed and origin.
     */
    public static void place(StructurePlacer p,int variant){List<End> ends=all(variant);if(p.world()!=null){BlockPos origin=p.at(0,0,0);
        ChunkGenerator generator=p.world().m_6018_().m_7726_().m_8481_();
        long seed=generator instanceof PNWChunkGenerator pnw?pnw.configuredSeed():p.world().m_7328_();
        ends=active(seed,origin.m_123341_(),origin.m_123343_());}
        for(End e:ends)for(int along=1;along<=e.length();along++)for(int across=-e.halfWidth();across<=e.halfWidth();across++){
            // The drive strip covers rows 1 to 4 of a turnaround between driveMin and driveMax.
            // Every other paved cell gets a border block at y 0, and row 4 of the drive gets a
            // different block at y -1.
            int x=e.px(along,across),z=e.pz(along,across);boolean drive=e.type().equals("turnaround")&&along<=4&&across>=e.driveMin()&&across<=e.driveMax();
            p.box(x,-4,z,x,-2,z,Blocks.f_50069_.m_49966_());
            p.set(x,-1,z,drive?StructureBlocks.modBlock("block_asphalt0"):Blocks.f_50470_.m_49966_());
            p.clear(x,0,z,x,8,z);if(!drive)p.set(x,0,z,StructureBlocks.modBlock("block_border"));if(drive&&along==4)p.set(x,-1,z,Blocks.f_50542_.m_49966_());}}
}
