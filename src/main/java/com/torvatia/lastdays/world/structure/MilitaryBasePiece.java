/*
 * Builds a fenced military base on a 129 by 113 block site around the placer's origin. place()
 * checks the whole site is clear, then lays the ground and roads. For each BUILDINGS entry it
 * draws the building with room() and adds a strip from its door to the road grid, then finishes
 * with perimeter(). room() always works in the building's local coordinates, with the doorway in
 * its z = 0 wall; south-facing entries reach it through a HalfTurnStructurePlacer, and their paths
 * start from the z + depth edge.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.block.LegacyIronDoorBlock;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class MilitaryBasePiece implements StructurePiece {
    public static final int MIN_X = -64;
    public static final int MAX_X = 64;
    public static final int MIN_Z = -56;
    public static final int MAX_Z = 56;

    @Override
    public Map<String, String> generationParameters() {
        return Map.of("layoutVersion", "4");
    }

    /**
     * x and z are the footprint's minimum corner relative to the site centre; width runs along x
     * and depth along z, and table is appended to lastdays:storage/ for the room's two main loot
     * blocks.
     */
    public record Building(String purpose, int x, int z, int width, int depth, boolean southFacing, String table) {}

    public static final List<Building> BUILDINGS = List.of(
            new Building("workshop", -58, -46, 25, 19, true, "military_workshop"),
            new Building("checkpoint", 38, -50, 13, 11, false, "military"),
            new Building("kitchen", -30, -27, 19, 15, true, "military_kitchen"),
            new Building("medical", 14, -29, 19, 15, true, "military_medical"),
            new Building("headquarters", 36, -26, 21, 15, true, "military"),
            new Building("barrack", -58, 12, 31, 13, false, "military"),
            new Building("barrack", 24, 14, 31, 13, false, "military"),
            new Building("armory", -58, 36, 23, 15, false, "military_site_armory"),
            new Building("ammunition", 30, 36, 25, 15, false, "military_ammunition"),
            new Building("signals", 8, -48, 17, 13, false, "military")
    );

    @Override
    public boolean place(StructurePlacer p, RandomSource random) {
        // Checks 129 x 14 x 113 from the minimum corner before any block is set, so a refusal
        // leaves nothing placed.
        if (!p.offset(MIN_X, 0, MIN_Z).hasClearVolume(MAX_X - MIN_X + 1, 14, MAX_Z - MIN_Z + 1)) return false;
        p.box(MIN_X, -1, MIN_Z, MAX_X, -1, MAX_Z, Blocks.f_50546_.m_49966_());
        // Roads 7 wide cross at the origin; the paths at x -20..-16 and 16..20 run z 4..50, and
        // the z 31..35 strips join them to the armory and ammunition doors.
        p.box(-3, 0, MIN_Z, 3, 0, MAX_Z, StructureBlocks.modBlock("block_asphalt0"));
        p.box(MIN_X, 0, -3, MAX_X, 0, 3, StructureBlocks.modBlock("block_asphalt0"));
        p.box(-20, 0, 4, -16, 0, 50, Blocks.f_50546_.m_49966_());
        p.box(16, 0, 4, 20, 0, 50, Blocks.f_50546_.m_49966_());
        p.box(-48, 0, 31, -16, 0, 35, Blocks.f_50546_.m_49966_());
        p.box(16, 0, 31, 44, 0, 35, Blocks.f_50546_.m_49966_());
        for (Building b : BUILDINGS) {
            StructurePlacer room = p.offset(b.x(), 0, b.z());
            if (b.southFacing()) room = new HalfTurnStructurePlacer(room, b.width(), b.depth());
            room(room, b, random);
            // Door centre in world x, by integer division: kitchen -30 + 19 / 2 = -21.
            int doorX = b.x() + b.width() / 2;
            // North of the road, an entry that is not south-facing gets a 3-deep strip just north
            // of it from x 3 to doorX + 1 (checkpoint: x 3..45, z -53..-51), and a south-facing
            // one gets a 3-wide strip from z + depth to z -4. The barracks, at 0 <= z < 30, get
            // one from z 4 to z - 1. The armory and ammunition at z 36 get none, as their doors at
            // x -47 and 42 already meet the z 31..35 strips.
            if (b.z() < 0 && !b.southFacing()) p.box(3, 0, b.z() - 3, doorX + 1, 0, b.z() - 1, Blocks.f_50546_.m_49966_());
            else if (b.z() < 0) p.box(doorX - 1, 0, b.z() + b.depth(), doorX + 1, 0, -4, Blocks.f_50546_.m_49966_());
            else if (b.z() < 30) p.box(doorX - 1, 0, 4, doorX + 1, 0, b.z() - 1, Blocks.f_50546_.m_49966_());
            else if (b.purpose().equals("signals")) p.box(-1, 0, 4, 1, 0, b.z() - 1, Blocks.f_50546_.m_49966_());
        }
        perimeter(p);
        return true;
    }

    /**
     * Posts sit on a ring two blocks inside the site edge, each a base block under a three-high
     * column; the north line at z -54 is open for |x| < 5 and the south line at z 54 for |x| < 3,
     * where the road along z passes.
     */
    private static void perimeter(StructurePlacer p) {
        for (int x = MIN_X + 2; x <= MAX_X - 2; x++) {
            for (int z : new int[]{MIN_Z + 2, MAX_Z - 2}) {
                if (Math.abs(x) >= (z < 0 ? 5 : 3)) { p.set(x, 0, z, Blocks.f_50222_.m_49966_()); p.box(x, 1, z, x, 3, z, Blocks.f_50183_.m_49966_()); }
            }
        }
        // East and west lines run z -53..53, leaving the corners to the lines above, and stay open
        // for |z| <= 3 for the road along x.
        for (int z = MIN_Z + 3; z <= MAX_Z - 3; z++) for (int x : new int[]{MIN_X + 2, MAX_X - 2}) if (Math.abs(z) > 3) { p.set(x, 0, z, Blocks.f_50222_.m_49966_()); p.box(x, 1, z, x, 3, z, Blocks.f_50183_.m_49966_()); }
    }

    /**
     * A refused volume throws rather than returning false, and whatever place() has already set
     * stays in the world.
     */
    private static void room(StructurePlacer p, Building b, RandomSource random) {
        int w = b.width(), d = b.depth();
        if (!p.hasClearVolume(w, 13, d)) throw new IllegalStateException("Military room refused reserved plot: " + b.purpose());
        p.box(0, -1, 0, w-1, 0, d-1, Blocks.f_50222_.m_49966_());
        p.hollowBox(0, 1, 0, w-1, 4, d-1, Blocks.f_50222_.m_49966_(), Blocks.f_50016_.m_49966_());
        p.clear(1, 1, 1, w-2, 4, d-2);
        p.box(0, 5, 0, w-1, 5, d-1, Blocks.f_50222_.m_49966_());
        // Paired wall blocks at y 2 in both z walls every 4 from x 2 (w 19: 2-3, 6-7, 10-11,
        // 14-15) go in before the doorway is cleared, so the doorway overwrites any within
        // w/2-1..w/2+1.
        for (int x = 2; x < w-2; x += 4) for (int z : new int[]{0,d-1}) { p.set(x,2,z,Blocks.f_50058_.m_49966_()); p.set(x+1,2,z,Blocks.f_50058_.m_49966_()); }
        p.clear(w/2-1,1,0,w/2+1,3,0);
        // The armory fills the doorway back in and sets a locked door, lower half at y 1 and upper
        // at y 2.
        if (b.purpose().equals("armory")) {
            p.box(w/2-1, 1, 0, w/2+1, 3, 0, Blocks.f_50222_.m_49966_());
            BlockState door = StructureBlocks.modBlock("block_iron_door").m_61124_(DoorBlock.f_52726_, Direction.NORTH).m_61124_(LegacyIronDoorBlock.LOCKED, true);
            p.set(w/2, 1, 0, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER)); p.set(w/2, 2, 0, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        }
        for (int x = 1; x < w-1; x++) if (random.m_188503_(5) == 0) p.set(x,1,d-1,Blocks.f_50224_.m_49966_());
        String s; switch (b.purpose()) { case "armory" -> s = "block_military_armory"; case "medical" -> s = "block_medical_box"; case "kitchen" -> s = "block_food_crate"; case "workshop" -> s = "block_utility_crate"; default -> s = "block_military_chest"; }
        BlockState box = StructureBlocks.modBlock(s);
        // The first loot block is always open; the second, at w-3, is locked for armory,
        // ammunition and headquarters, with a last argument of 3 for the armory and 2 otherwise.
        p.setLoot(2,1,d-3,box,"lastdays:storage/" + b.table());
        if (!b.purpose().equals("armory") && !b.purpose().equals("ammunition") && !b.purpose().equals("headquarters")) p.setLoot(w-3,1,d-3,box,"lastdays:storage/" + b.table());
        else p.setLockedLoot(w-3,1,d-3,box,"lastdays:storage/" + b.table(), b.purpose().equals("armory") ? 3 : 2);
        p.set(w/2,5,d/2,Blocks.f_50386_.m_49966_());
        // The kitchen's food cache sits on its plank counter at y 2, z d-6. Barracks get a bed
        // pair and personal box every 5 columns from x 2 while x < w-3 (w 31: x 2 to 27). Armory
        // and ammunition caches run every 5 from x 5 while x < w-4. The signals mast rises y
        // 6..11, inside room()'s 13-high check.
        if (b.purpose().equals("workshop")) {
            p.set(2,1,2,Blocks.f_50091_.m_49966_()); p.set(4,1,2,Blocks.f_50322_.m_49966_());
            MilitaryInteriors.cache(p,2,1,d/2,"block_utility_crate","military_workshop",Direction.EAST);
            MilitaryInteriors.cache(p,w-3,1,d/2,"block_wooden_chest","vehicle_parts",Direction.WEST);
            p.box(w-7,0,2,w-5,0,d-5,Blocks.f_50494_.m_49966_());
        } else if (b.purpose().equals("medical")) {
            MilitaryInteriors.cache(p,2,1,d/2,"block_medical_box","military_medical",Direction.EAST); MilitaryInteriors.bed(p,2,1,3); MilitaryInteriors.bed(p,w-3,1,3);
            p.box(w/2-1,5,d/2,w/2+1,5,d/2,Blocks.f_50504_.m_49966_()); p.box(w/2,5,d/2-1,w/2,5,d/2+1,Blocks.f_50504_.m_49966_());
        } else if (b.purpose().equals("kitchen")) { p.box(1,1,2,2,1,d-5,StructureBlocks.modBlock("block_planks")); p.box(w-6,1,3,w-3,1,4,Blocks.f_50398_.m_49966_()); p.set(2,2,2,Blocks.f_50619_.m_49966_()); MilitaryInteriors.cache(p,2,2,d-6,"block_food_crate","military_kitchen",Direction.EAST); }
        else if (b.purpose().equals("barrack")) for (int x = 2; x < w-3; x += 5) { BlockState bed = Blocks.f_50021_.m_49966_().m_61124_(BedBlock.f_54117_,Direction.SOUTH); for (int z : new int[]{2,d-5}) { p.set(x,1,z,bed.m_61124_(BedBlock.f_49440_,BedPart.FOOT)); p.set(x,1,z+1,bed.m_61124_(BedBlock.f_49440_,BedPart.HEAD)); } p.setLoot(x+2,1,2,StructureBlocks.modBlock("block_room_box"),"lastdays:storage/military_personal"); }
        else if (b.purpose().equals("armory") || b.purpose().equals("ammunition")) { p.box(1,1,2,2,2,4,Blocks.f_50183_.m_49966_()); p.box(w-3,1,2,w-2,2,4,Blocks.f_50183_.m_49966_()); String supplies = b.purpose().equals("armory") ? "military_site_armory" : "military_ammunition"; for (int x = 5; x < w-4; x += 5) MilitaryInteriors.cache(p,x,1,d-3,"block_military_chest",supplies,Direction.NORTH); MilitaryInteriors.cache(p,2,1,d/2,"block_utility_crate","military_workshop",Direction.EAST); }
        else if (b.purpose().equals("headquarters") || b.purpose().equals("checkpoint")) { p.box(3,1,3,w-4,1,4,Blocks.f_50398_.m_49966_()); for (int x=4; x<w-4; x+=4) p.set(x,1,6,StructureBlocks.modBlock("block_chair")); MilitaryInteriors.cache(p,2,1,d/2,"block_room_box","military_personal",Direction.EAST); }
        else if (b.purpose().equals("signals")) { p.box(2,1,2,5,1,3,Blocks.f_50470_.m_49966_()); p.set(3,2,2,Blocks.f_50261_.m_49966_()); MilitaryInteriors.cache(p,w-3,1,d/2,"block_utility_crate","military_workshop",Direction.WEST); p.box(w/2,6,d/2,w/2,11,d/2,Blocks.f_50183_.m_49966_()); p.lineX(w/2-2,w/2+2,10,d/2,Blocks.f_50183_.m_49966_()); }
    }
}
