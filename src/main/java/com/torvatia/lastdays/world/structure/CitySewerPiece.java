/*
 * Builds a drainage network relative to the placer origin in fixed stages. Wall shells go down
 * first, then the channels, junction decks and rooms are carved into them. Manhole shafts, the
 * links to the metro and underpass, the treatment plant, the outfall and the loot bins follow, and
 * the channel water is laid again after them. The static DRAINS, HATCHES and ACCESS tables drive
 * both placement and the reservation and describe methods, so editing one table shifts the built
 * layout and the reported footprints together. The result of place is the result of the final
 * dungeon placement.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.PairedOpenings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;

/** Underground drainage network with manholes, a treatment plant and a pump outfall. */
public final class CitySewerPiece implements StructurePiece {
    /**
     * FLOOR is the walking level of every channel; shells span y -14 to -7, and the water trench
     * sits below FLOOR at -14 and -13.
     */
    public static final int FLOOR=-12; private static final BlockState AIR=Blocks.f_50016_.m_49966_(), WALL=Blocks.f_50223_.m_49966_();
    /**
     * An axis-aligned centerline whose endpoints may come in either order, so every user takes min
     * and max. vertical() tests only x1==x2, so a segment running along z counts as vertical.
     */
    private record Drain(int x1,int z1,int x2,int z2){boolean vertical(){return x1==x2;}}
    /**
     * trunkZ sets where the surface approach path ends in manhole and how far north the surface
     * reservation extends.
     */
    private record Hatch(int x,int z,int trunkZ){}
    private static final List<Drain> DRAINS=List.of(
            new Drain(-122,-74,72,-74),new Drain(-92,-14,72,-14),new Drain(-92,64,84,64),
            new Drain(-92,-96,-92,80),new Drain(0,-96,0,80),new Drain(72,-96,72,80),
            new Drain(-122,-96,-122,-74),new Drain(84,64,84,80));
    /**
     * Order matters: place gives rooms only to the first four entries. The last two have trunkZ
     * -96 and 80, which makes manhole skip their approach paths.
     */
    private static final List<Hatch> HATCHES=List.of(new Hatch(-112,-86,-74),new Hatch(-10,-86,-74),
            new Hatch(-112,22,34),new Hatch(68,22,34),new Hatch(-126,-103,-96),new Hatch(78,80,80));
    /**
     * Each entry is the dry passage for the hatch at the same index, and its second endpoint lies
     * on a trunk drain, where a deck is later placed.
     */
    private static final List<Drain> ACCESS=List.of(new Drain(-112,-86,-112,-74),new Drain(-10,-86,-10,-74),
            new Drain(-112,22,-92,22),new Drain(68,22,72,22),new Drain(-126,-103,-122,-103),new Drain(78,80,84,80));

    @Override public boolean place(StructurePlacer p,RandomSource random){
        // Shells are laid before any carving, so the later air boxes hollow them out instead of
        // being overwritten. Rooms with radius 4 give a 7 by 7 interior around each of the first
        // four hatches.
        for(Drain d:DRAINS)shell(p,d);for(Drain d:ACCESS)shell(p,d);for(Hatch h:HATCHES.subList(0,4))room(p,h.x(),h.z(),4,4);
        room(p,-122,-96,10,12);room(p,84,80,10,10);
        // Only trunk drains get water; access passages are carved dry.
        for(Drain d:DRAINS)carve(p,d,true);for(Drain d:ACCESS)carve(p,d,false);
        // Decks go at the nine crossings of the three vertical trunks (x -92, 0, 72) with the
        // three horizontal ones (z -74, -14, 64), plus the two corner joints. They cover the open
        // trench at FLOOR with a solid floor.
        for(int x:new int[]{-92,0,72})for(int z:new int[]{-74,-14,64})deck(p,x,z);deck(p,-122,-74);deck(p,84,64);
        for(Drain d:ACCESS)deck(p,d.x2(),d.z2());
        PedestrianUnderpassPiece.corridors(p,new int[]{-6,0,0,0,-12},new int[]{-6,2,-6,-2,-12},
                new int[]{-3,-10,-12,-10,-20},new int[]{-12,-10,-12,-12,-20});
        PedestrianUnderpassPiece.stairs(p,-6,-2,0,-1,-12,-1,8);
        PedestrianUnderpassPiece.corridors(p,new int[]{-98,-40,-98,-33,-6},new int[]{-98,-33,-108,-33,-6},
                new int[]{-108,-33,-108,-30,-6},new int[]{-110,-24,-92,-24,-12});
        PedestrianUnderpassPiece.stairs(p,-108,-30,0,1,-6,-1,6);
        p.box(-102,-5,-42,-82,-3,-37,AIR); p.box(-93,-11,-28,-91,-8,-20,AIR); p.box(-1,-11,-4,1,-8,4,AIR);
        treatmentPlant(p); outfall(p); for(Hatch hatch:HATCHES)manhole(p,hatch); gate(p,-110,-5,-32,6); gate(p,-8,-11,0,6);
        // Chooses the loot table from the role: any role containing "medical" gets
        // sewer_first_aid, maintenance_supplies gets sewer_supplies, and anything else gets
        // sewer_tools. For example, treatment_spares falls through to sewer_tools.
        for(Map<String,Object> bin:surfaceStorage()){int[] at=(int[])bin.get("at");String role=(String)bin.get("role");
            String table=role.contains("medical")?"sewer_first_aid":role.equals("maintenance_supplies")?"sewer_supplies":"sewer_tools";
            p.setLoot(at[0],at[1],at[2],StructureBlocks.placement((String)bin.get("placement")),"lastdays:storage/"+table);}
        // Re-lays the trench along every trunk centerline after the corridors, stairs and boxes,
        // so any of them that cut through y -14 or -13 leave no gap in the water.
        for(Drain d:DRAINS)for(int x=Math.min(d.x1(),d.x2());x<=Math.max(d.x1(),d.x2());x++)
            for(int z=Math.min(d.z1(),d.z2());z<=Math.max(d.z1(),d.z2());z++){p.set(x,-14,z,Blocks.f_220864_.m_49966_());
                p.set(x,-13,z,Blocks.f_49990_.m_49966_());}
        escapeLadders(p);
        // The service wing's result is ignored; only the dungeon placement decides the return
        // value.
        p.placePiece(new SewerServiceWingPiece(),random);
        return p.placePiece(new SewerDungeonPiece(),random);
    }

    /**
     * Puts ladder pairs every 12 blocks along each trunk, starting 6 blocks in and stopping before
     * the last 3. For a drain running z -96 to 80, the candidates are i = -90, -78, … up to 66. A
     * spot is used only if both FLOOR and FLOOR+1 pass the first state test and the support block
     * (one step toward +x or +z) passes the second test at FLOOR and FLOOR-1.
     */
    private static void escapeLadders(StructurePlacer p){
        for(Drain d:DRAINS){int from=d.vertical()?Math.min(d.z1(),d.z2()):Math.min(d.x1(),d.x2());
            int to=d.vertical()?Math.max(d.z1(),d.z2()):Math.max(d.x1(),d.x2());
            for(int i=from+6;i<to-3;i+=12){int x=d.vertical()?d.x1():i,z=d.vertical()?i:d.z1();
                if(!p.get(x,FLOOR,z).m_60795_()||!p.get(x,FLOOR+1,z).m_60795_())continue;
                // The facing points away from the support block at +x for vertical drains (WEST)
                // and at +z for horizontal ones (NORTH).
                Direction facing=d.vertical()?Direction.WEST:Direction.NORTH;int sx=x+(d.vertical()?1:0),sz=z+(d.vertical()?0:1);
                if(!p.get(sx,FLOOR,sz).m_280555_()||!p.get(sx,FLOOR-1,sz).m_280555_())continue;
                p.set(x,FLOOR-1,z,Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_,facing).m_61124_(LadderBlock.f_54338_,true));
                p.set(x,FLOOR,z,Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_,facing));}}
    }

    /**
     * The wall box reaches 2 blocks to each side of the centerline but not past the endpoints, and
     * spans y -14 to -7.
     */
    private static void shell(StructurePlacer p,Drain d){p.box(Math.min(d.x1(),d.x2())+(d.vertical()?-2:0),-14,Math.min(d.z1(),d.z2())+(d.vertical()?0:-2),
        Math.max(d.x1(),d.x2())+(d.vertical()?2:0),-7,Math.max(d.z1(),d.z2())+(d.vertical()?0:2),WALL);}
    /**
     * Gives a 3-wide floor at FLOOR with air from FLOOR+1 to -8. When wet is set, the centerline
     * gets water at -13 and is opened at FLOOR, leaving one dry ledge on each side, which matches
     * innerWidth 3 and dryWidth 1 in describe.
     */
    private static void carve(StructurePlacer p,Drain d,boolean wet){
        int minX=Math.min(d.x1(),d.x2())+(d.vertical()?-1:0),maxX=Math.max(d.x1(),d.x2())+(d.vertical()?1:0),
            minZ=Math.min(d.z1(),d.z2())+(d.vertical()?0:-1),maxZ=Math.max(d.z1(),d.z2())+(d.vertical()?0:1);
        p.box(minX,FLOOR,minZ,maxX,FLOOR,maxZ,Blocks.f_50224_.m_49966_());
        p.box(minX,FLOOR+1,minZ,maxX,-8,maxZ,AIR);
        if(wet)for(int x=Math.min(d.x1(),d.x2());x<=Math.max(d.x1(),d.x2());x++)for(int z=Math.min(d.z1(),d.z2());z<=Math.max(d.z1(),d.z2());z++){
            p.set(x,-14,z,Blocks.f_220864_.m_49966_());p.set(x,-13,z,Blocks.f_49990_.m_49966_());p.set(x,FLOOR,z,AIR);
            // floorMod keeps negative sums in the range 0 to 11. For example, at x -92, z -88 the
            // sum is -180, so this cell gets a ceiling block.
            if(Math.floorMod(x+z,12)==0)p.set(x,-7,z,Blocks.f_50386_.m_49966_());}
    }
    /**
     * Rebuilds a 7 by 7 junction from y -12 up. This replaces the trench opening at FLOOR with a
     * solid floor but leaves the water at -13.
     */
    private static void deck(StructurePlacer p,int x,int z){p.box(x-3,-12,z-3,x+3,-7,z+3,WALL);p.box(x-3,FLOOR,z-3,x+3,FLOOR,z+3,Blocks.f_152555_.m_49966_());
        p.box(x-3,FLOOR+1,z-3,x+3,-8,z+3,AIR);p.set(x,-7,z,Blocks.f_50386_.m_49966_());}
    /**
     * The interior is 2*r-1 wide on each axis; radius 4 gives 7 blocks.
     */
    private static void room(StructurePlacer p,int x,int z,int rx,int rz){p.box(x-rx,-14,z-rz,x+rx,-7,z+rz,WALL);p.box(x-rx+1,FLOOR,z-rz+1,x+rx-1,FLOOR,z+rz-1,Blocks.f_152555_.m_49966_());p.box(x-rx+1,FLOOR+1,z-rz+1,x+rx-1,-8,z+rz-1,AIR);p.set(x,-7,z,Blocks.f_50386_.m_49966_());}
    /**
     * Sinks a 2 by 2 shaft at (x..x+1, z..z+1) inside a 4 by 4 casing that runs from FLOOR-1 to
     * the surface. Both columns get a west-facing ladder on x+1, and each cell has a top-half
     * trapdoor whose facing hatchFacing picks from offset 0 or 1. A 7 by 7 area above the lid is
     * cleared, and the x-1 column is opened from FLOOR+1 to -9.
     */
    private static void manhole(StructurePlacer p,Hatch h){
        if(h.trunkZ()!=-96&&h.trunkZ()!=80)
            PedestrianUnderpassPiece.approach(p,h.x(),h.z()-2,h.x(),CityRoadNetwork.metroCurbZ(h.trunkZ()-7));
        p.box(h.x()-3,-1,h.z()-3,h.x()+3,0,h.z()+3,Blocks.f_50470_.m_49966_());p.box(h.x()-1,FLOOR-1,h.z()-1,h.x()+2,0,h.z()+2,Blocks.f_50222_.m_49966_());
        p.box(h.x(),FLOOR+1,h.z(),h.x()+1,-1,h.z()+1,AIR);p.box(h.x()-3,1,h.z()-3,h.x()+3,3,h.z()+3,AIR);
        for(int z=h.z();z<=h.z()+1;z++){p.box(h.x()+1,FLOOR+1,z,h.x()+1,-1,z,Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_,Direction.WEST));
            for(int x=h.x();x<=h.x()+1;x++)p.set(x,0,z,Blocks.f_50221_.m_49966_().m_61124_(TrapDoorBlock.f_57515_,Half.TOP).m_61124_(TrapDoorBlock.f_54117_,PairedOpenings.hatchFacing(x-h.x())));}
        p.box(h.x()-1,FLOOR+1,h.z(),h.x()-1,-9,h.z()+1,AIR);
    }
    /**
     * Lays a base row at y-1 and a row of two-high north-facing doors along +x. Hinges alternate
     * LEFT and RIGHT, so neighbouring doors pair up.
     */
    private static void gate(StructurePlacer p,int x,int y,int z,int width){p.box(x,y-1,z,x+width-1,y-1,z,Blocks.f_50470_.m_49966_());
        for(int i=0;i<width;i++){BlockState door=Blocks.f_50488_.m_49966_().m_61124_(DoorBlock.f_52726_,Direction.NORTH).m_61124_(DoorBlock.f_52728_,
            i%2==0?DoorHingeSide.LEFT:DoorHingeSide.RIGHT);p.set(x+i,y,z,door.m_61124_(DoorBlock.f_52730_,DoubleBlockHalf.LOWER));
            p.set(x+i,y+1,z,door.m_61124_(DoorBlock.f_52730_,DoubleBlockHalf.UPPER));}}
    /**
     * Builds the surface treatment yard: a pad, a cleared volume, a hollow building entered
     * through a 2-wide gate at z -98, and two 9 by 9 tanks at z -108 and -96. The 2 by 2 trapdoors
     * at x -126..-125, z -103..-102 cap the hatch listed at (-126,-103).
     */
    private static void treatmentPlant(StructurePlacer p){p.box(-134,-1,-110,-110,0,-84,Blocks.f_50222_.m_49966_());p.box(-134,1,-110,-110,8,-84,AIR);
        p.hollowBox(-132,0,-108,-122,6,-98,Blocks.f_50224_.m_49966_(),AIR);p.box(-132,0,-108,-122,0,-98,Blocks.f_50470_.m_49966_());
        p.box(-125,1,-98,-124,2,-98,AIR);gate(p,-125,1,-98,2);
        for(int z:new int[]{-108,-96}){p.box(-120,0,z,-112,2,z+8,Blocks.f_50497_.m_49966_());p.box(-119,1,z+1,-113,1,z+7,Blocks.f_49990_.m_49966_());
            p.box(-119,2,z+1,-113,3,z+7,AIR);p.lineX(-120,-112,4,z+4,Blocks.f_50075_.m_49966_());}
        for(int x=-126;x<=-125;x++)for(int z=-103;z<=-102;z++)p.set(x,0,z,Blocks.f_50221_.m_49966_().m_61124_(TrapDoorBlock.f_57515_,Half.TOP).m_61124_(TrapDoorBlock.f_54117_,PairedOpenings.hatchFacing(x+126)));}
    /**
     * Builds the pump yard: a pad, a walled housing, and a water channel running from z 89 to 98
     * between two flanking walls. The trapdoors cap the hatch listed at (78,80).
     */
    private static void outfall(StructurePlacer p){p.box(74,-1,70,94,0,92,Blocks.f_50224_.m_49966_());p.box(74,1,70,94,5,92,AIR);
        p.box(83,0,83,89,3,89,Blocks.f_50223_.m_49966_());p.box(84,1,84,88,2,89,AIR);p.box(84,0,89,88,0,98,Blocks.f_49990_.m_49966_());
        p.box(83,0,89,83,1,98,Blocks.f_220864_.m_49966_());p.box(89,0,89,89,1,98,Blocks.f_220864_.m_49966_());
        for(int x=78;x<=79;x++)for(int z=80;z<=81;z++)p.set(x,0,z,Blocks.f_50221_.m_49966_().m_61124_(TrapDoorBlock.f_57515_,Half.TOP).m_61124_(TrapDoorBlock.f_54117_,PairedOpenings.hatchFacing(x-78)));}
    /**
     * Boxes are given as min x, max x, min z, max z. For hatch (-112,-86,-74), z runs from
     * min(-90,-82) = -90 to -81.
     */
    public static List<MetroPiece.SurfaceReserve> surfaceReservations(){List<MetroPiece.SurfaceReserve> result=new ArrayList<>();
        for(Hatch h:HATCHES)result.add(new MetroPiece.SurfaceReserve(h.x()-5,h.x()+6,Math.min(h.z()-4,h.trunkZ()-8),h.z()+5));
        result.add(new MetroPiece.SurfaceReserve(-112,-94,-44,-6));
        result.add(new MetroPiece.SurfaceReserve(-135,-109,-111,-83));result.add(new MetroPiece.SurfaceReserve(73,95,69,99));return result;}
    /**
     * Drains are padded by 4 and access passages by 3, enough to cover the 2-wide shell. The
     * surface boxes and the dungeon and service wing reservations are added as well.
     */
    public static List<MetroPiece.SurfaceReserve> undergroundReservations(){List<MetroPiece.SurfaceReserve> result=new ArrayList<>();
        for(Drain d:DRAINS)result.add(new MetroPiece.SurfaceReserve(Math.min(d.x1(),d.x2())-4,Math.max(d.x1(),d.x2())+4,
            Math.min(d.z1(),d.z2())-4,Math.max(d.z1(),d.z2())+4));
        for(Drain d:ACCESS)result.add(new MetroPiece.SurfaceReserve(Math.min(d.x1(),d.x2())-3,Math.max(d.x1(),d.x2())+3,Math.min(d.z1(),d.z2())-3,Math.max(d.z1(),d.z2())+3));
        result.addAll(surfaceReservations());result.addAll(SewerDungeonLayout.accessReservations());
        result.addAll(SewerServiceWingPiece.reservations());return result;}
    /**
     * Lists storage in a fixed order (surface bins, dungeon caches, service wing) and returns it
     * as an unmodifiable copy.
     */
    public static List<Map<String,Object>> storage(){ArrayList<Map<String,Object>> result=new ArrayList<>(surfaceStorage());
        for(SewerDungeonLayout.Cache cache:SewerDungeonLayout.CACHES)result.add(cache.describe());
        result.addAll(SewerServiceWingPiece.storage());return List.copyOf(result);}
    private static List<Map<String,Object>> surfaceStorage(){return List.of(bin(-131,-106,-130,-106,-128,-96,"utility_crate","treatment_tools"),
        bin(-130,-105,-129,-105,-128,-96,"medical_cabinet","treatment_medical"),bin(-115,-87,-114,-87,-114,-86,"shelter_cache","maintenance_supplies"),
        bin(91,87,90,87,88,76,"utility_crate","pump_tools"),bin(-120,-88,-119,-88,-128,-96,"utility_crate","treatment_spares"),
        bin(-117,-88,-116,-88,-128,-96,"medical_cabinet","cache_medical"));}
    /**
     * All three points sit at FLOOR+1. "at" is where the container goes, and the other two are
     * only recorded in the map.
     */
    private static Map<String,Object> bin(int x,int z,int ax,int az,int rx,int rz,String placement,String role){
        return Map.of("at",new int[]{x,FLOOR+1,z},"approach",new int[]{ax,FLOOR+1,az},"anchor",new int[]{rx,FLOOR+1,rz},"placement",placement,"role",role);}
    /**
     * Reports the layout as ordered key-value data. Only drains and hatches are derived from the
     * tables. The other values are written out by hand and must be updated alongside the placement
     * code they mirror.
     */
    public static Map<String,Object> describe(){List<Map<String,Object>> drains=DRAINS.stream()
            .map(d->Map.<String,Object>of("x1",d.x1(),"z1",d.z1(),"x2",d.x2(),"z2",d.z2())).toList();
        List<Map<String,Object>> hatches=HATCHES.stream().map(h->Map.<String,Object>of("x",h.x(),"z",h.z(),
            "surface",new int[]{h.x()+3,1,h.z()},"bottom",new int[]{h.x()-2,FLOOR+1,h.z()})).toList();
        Map<String,Object> result=new LinkedHashMap<>();result.put("dungeon",SewerDungeonLayout.describe());
        result.put("serviceWings",SewerServiceWingPiece.CENTERS);result.put("serviceRooms",6);result.put("serviceDefenders",6);
        result.put("floorY",FLOOR);result.put("innerWidth",3);result.put("dryWidth",1);
        result.put("waterY",-13);result.put("height",4);result.put("drains",drains);result.put("hatches",hatches);
        result.put("destinations",List.of(Map.of("type","treatment","target",new int[]{-128,FLOOR+1,-96}),
                Map.of("type","pump_outfall","target",new int[]{88,FLOOR+1,76})));
        result.put("metroLink",Map.of("stairs",new int[]{-6,-12,-2,0,-1,8},"doors",new int[]{-8,FLOOR+1,0,6},
                "metro",new int[]{-12,FLOOR-7,-14}));
        result.put("rooms",List.of(new int[]{-132,-112,-108,-84},new int[]{74,94,70,90}));
        result.put("underpassLink",Map.of("stairs",new int[]{-108,-6,-30,0,1,6},"doors",new int[]{-110,-5,-32,6},"top",new int[]{-100,-5,-40}));
        result.put("bounds",new int[]{-136,96,-112,99});return result;}
}
