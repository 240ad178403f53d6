/*
 * Builds an apartment block 26 wide and 17 deep with four blocks per floor, from two mirrored
 * sections. When rotated, every write goes through TurnedPlacer. place raises the shell, slabs and
 * roof rails, calls section for each half (stairwell, doors, windows and two apartments per
 * floor), then exterior for pillars, balconies and a roof style chosen from the wall block.
 * ApartmentFacadeWear runs last, because it only replaces cells that still hold the wall block.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

/// Apartment block made from two 13-block-wide sections with a configurable number of floors,
/// optionally turned a quarter turn.
public final class ApartmentBlockPiece implements StructurePiece {
    public static final int SECTIONS = 2;
    public static final int SECTION_WIDTH = 13;
    /**
     * This gives a width of 26: section 0 covers local x 0..12 and section 1 covers 13..25.
     */
    public static final int WIDTH = SECTIONS * SECTION_WIDTH;
    public static final int DEPTH = 17;

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private final int floors;
    private final boolean rotated;

    public ApartmentBlockPiece(int floors, boolean rotated) {
        this.floors = floors;
        this.rotated = rotated;
    }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // Floor slabs lie on every fourth layer, so with 3 floors the height is 12, there are
        // slabs at y=4, 8 and 12, and the top slab at y=12 is the roof.
        int height = floors * 4;
        // The volume reaches height+5 so that roof rails, stair houses and the gable up to
        // height+4 fit. When rotated, width and depth are swapped to match the turned footprint.
        if (!placer.hasClearVolume(rotated ? DEPTH : WIDTH, height + 5, rotated ? WIDTH : DEPTH)) return false;
        StructurePlacer field = rotated ? new TurnedPlacer(placer, 0, 0, 0) : placer;

        // The wall block decides the roof style in exterior and the wear style in
        // ApartmentFacadeWear, because both compare against these same three blocks.
        BlockState wall = switch (random.m_188503_(3)) {
            case 0 -> Blocks.f_50076_.m_49966_();
            case 1 -> Blocks.f_50498_.m_49966_();
            default -> Blocks.f_50287_.m_49966_();
        };
        BlockState slab = Blocks.f_50470_.m_49966_();
        field.hollowBox(0, 0, 0, WIDTH - 1, height, DEPTH - 1, wall, AIR);
        field.box(0, -1, 0, WIDTH - 1, 0, DEPTH - 1, slab);
        // This slab strip lies in front of the z = DEPTH-1 wall, under the balconies and the
        // entrance.
        field.box(0, -1, DEPTH, WIDTH - 1, -1, DEPTH + 1, slab);
        for (int y = 4; y <= height; y += 4) field.box(0, y, 0, WIDTH - 1, y, DEPTH - 1, slab);
        // The partition two blocks thick at x 12..13 divides the sections and stops below the roof
        // slab.
        field.box(SECTION_WIDTH - 1, 1, 0, SECTION_WIDTH, height - 1, DEPTH - 1, wall);

        // Each section gets a placer shifted by 13 in x, so section code uses local x 0..12.
        for (int section = 0; section < SECTIONS; ++section)
            section(field.offset(section * SECTION_WIDTH, 0, 0), height, wall, random);

        field.box(0, height + 1, 0, WIDTH - 1, height + 1, 0, railX());
        field.box(0, height + 1, DEPTH - 1, WIDTH - 1, height + 1, DEPTH - 1, railX());
        field.box(0, height + 1, 0, 0, height + 1, DEPTH - 1, railZ());
        field.box(WIDTH - 1, height + 1, 0, WIDTH - 1, height + 1, DEPTH - 1, railZ());
        // The corners are set after the straight rails so that they replace them with two-sided
        // connections.
        field.set(0, height + 1, 0, cornerRail(Direction.EAST, Direction.SOUTH));
        field.set(WIDTH - 1, height + 1, 0, cornerRail(Direction.WEST, Direction.SOUTH));
        field.set(0, height + 1, DEPTH - 1, cornerRail(Direction.EAST, Direction.NORTH));
        field.set(WIDTH - 1, height + 1, DEPTH - 1, cornerRail(Direction.WEST, Direction.NORTH));
        exterior(field, height, wall);
        // This must stay last: wear replaces only cells still holding the wall block, so doors,
        // windows and pillars set earlier are left alone.
        ApartmentFacadeWear.apply(field, floors, wall);
        return true;
    }

    private void exterior(StructurePlacer field, int height, BlockState wall) {
        // This is the same three-way mapping as the wall choice in place: 0, 1 or 2 by wall block.
        int wallStyle = wall.m_60713_(Blocks.f_50076_) ? 0 : wall.m_60713_(Blocks.f_50498_) ? 1 : 2;
        BlockState pillar = (wallStyle == 0 ? Blocks.f_50287_ : wallStyle == 1 ? Blocks.f_50298_ : Blocks.f_50498_).m_49966_();
        for (int level = 0; level < floors; ++level) {
            int y = level * 4;
            // Corner and partition-edge pillars stand at x 0, 12, 13 and 25 on both long faces, at
            // the y+1..y+3 layers of each floor.
            for (int x : new int[]{0, 12, 13, 25}) for (int z : new int[]{0, 16}) field.box(x, y + 1, z, x, y + 3, z, pillar);
            for (int section = 0; section < SECTIONS; ++section)
                for (int x : new int[]{1, 2, 3, 9, 10, 11}) for (int z : new int[]{0, 16}) field.set(section * SECTION_WIDTH + x, y + 1, z, pillar);
            // The ground floor has no balconies. Balconies start on the second floor at y = 4.
            if (level == 0) continue;
            // Each section has two balconies, at local x 2 and 10, each three wide and reaching
            // two blocks out past DEPTH-1, with a door in the wall behind.
            for (int section = 0; section < SECTIONS; ++section) for (int local : new int[]{2, 10}) {
                int x = section * SECTION_WIDTH + local;
                field.box(x - 1, y, DEPTH, x + 1, y, DEPTH + 1, Blocks.f_50470_.m_49966_());
                field.box(x - 1, y + 1, DEPTH + 1, x + 1, y + 1, DEPTH + 1, railX());
                for (int side : new int[]{-1, 1}) {
                    field.set(x + side, y + 1, DEPTH, railZ());
                    field.set(x + side, y + 1, DEPTH + 1, cornerRail(side < 0 ? Direction.EAST : Direction.WEST, Direction.NORTH));
                }
                door(field, x, y + 1, DEPTH - 1, Direction.SOUTH, DoorHingeSide.LEFT);
            }
        }

        // For style 0 each section gets a small roof house, hollow and 4 x 3 x 5, with a door on
        // its east side. Style 1 gets a block cluster, and style 2 gets a gable over the whole
        // width.
        if (wallStyle == 0) for (int section = 0; section < SECTIONS; ++section) {
            int sx = section * SECTION_WIDTH;
            field.hollowBox(sx + 1, height + 1, 1, sx + 4, height + 3, 5, wall, AIR);
            field.box(sx + 2, height + 1, 2, sx + 3, height + 3, 4, AIR);
            field.set(sx + 2, height + 1, 2, Blocks.f_50256_.m_49966_());
            field.box(sx + 1, height + 4, 1, sx + 4, height + 4, 5, Blocks.f_50470_.m_49966_());
            door(field, sx + 4, height + 1, 4, Direction.EAST, DoorHingeSide.LEFT);
        } else if (wallStyle == 1) for (int section = 0; section < SECTIONS; ++section) {
            int sx = section * SECTION_WIDTH;
            field.box(sx + 2, height + 1, 2, sx + 3, height + 2, 4, Blocks.f_50075_.m_49966_());
            field.box(sx + 2, height + 3, 2, sx + 3, height + 3, 4, Blocks.f_50405_.m_49966_());
        } else {
            for (int z = 1; z <= 6; ++z) {
                // level runs 1, 2, 3, 3, 2, 1 for z = 1..6. This builds a symmetric gable, with
                // stairs facing south on the rising half and north on the falling half.
                int level = Math.min(z, 7 - z);
                BlockState step = Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_, z <= 3 ? Direction.SOUTH : Direction.NORTH);
                field.box(1, height + level, z, WIDTH - 2, height + level, z, step);
                // The end columns are filled under each stair step above the first, which closes
                // the gable ends.
                for (int x : new int[]{1, WIDTH - 2}) if (level > 1) field.box(x, height + 1, z, x, height + level - 1, z, wall);
            }
            field.box(1, height + 4, 3, WIDTH - 2, height + 4, 4, Blocks.f_50403_.m_49966_());
        }
        // These coordinates are for the whole building, not a section, because field is not offset
        // here.
        field.set(10, height + 1, 14, StructureBlocks.facing(StructureBlocks.modBlock("block_utility_crate"), Direction.NORTH));
    }

    private void section(StructurePlacer field, int height, BlockState wall, RandomSource random) {
        // This column at x 4..8, z 9..11 is cut through every slab, up to three above the roof, to
        // form the stairwell.
        field.box(4, 1, 9, 8, height + 3, 11, AIR);
        for (int level = 0; level < floors; ++level) {
            int y = level * 4;
            field.box(3, y+1, 8, 3, y+3, 11, wall);
            field.box(9, y+1, 8, 9, y+3, 11, wall);
            field.box(4, y+1, 8, 8, y+3, 8, wall);
            field.box(4, y+1, 12, 4, y+3, 15, wall);
            field.box(8, y+1, 12, 8, y+3, 15, wall);
            field.box(6, y+1, 1, 6, y+3, 7, wall);
            field.box(1, y+1, 6, 5, y+3, 6, wall);
            field.box(7, y+1, 6, 11, y+3, 6, wall);
            field.box(5, y+1, 12, 7, y+3, 12, AIR);
            // The iron door alternates between the left and right apartment from floor to floor
            if (level % 2 == 0) {
                ResidentialDoors.iron(field, 4, y+1, 13, Direction.EAST, DoorHingeSide.LEFT, Direction.SOUTH, wall);
                door(field, 8, y+1, 13, Direction.WEST, DoorHingeSide.RIGHT);
            } else {
                door(field, 4, y+1, 13, Direction.EAST, DoorHingeSide.LEFT);
                ResidentialDoors.iron(field, 8, y+1, 13, Direction.WEST, DoorHingeSide.RIGHT, Direction.SOUTH, wall);
            }
            door(field, 2, y+1, 6, Direction.SOUTH, DoorHingeSide.LEFT);
            door(field, 10, y+1, 6, Direction.SOUTH, DoorHingeSide.RIGHT);
            for (int x : new int[]{1, 2, 3, 9, 10, 11}) for (int yy : new int[]{2, 3}) for (int z : new int[]{0, DEPTH - 1}) {
                // Each window cell has a 1-in-12 draw to be left open, except on the protected
                // side, where it always gets the window block.
                boolean breach = random.m_188503_(12) == 0;
                boolean protectedApartment = level % 2 == 0 ? x < 6 : x > 6;
                field.set(x, y + yy, z, breach && !protectedApartment ? AIR : Blocks.f_50058_.m_49966_());
            }
            // There are two flights per floor: one climbs north at x 4..5 from z 11, the other
            // climbs south at x 7..8 from z 10.
            for (int step = 0; step < 2; ++step) {
                field.box(4, y+1+step, 11-step, 5, y+1+step, 11-step, stairs(Direction.NORTH));
                field.box(7, y+3+step, 10+step, 8, y+3+step, 10+step, stairs(Direction.SOUTH));
            }
            field.box(4, y+2, 9, 8, y+2, 9, Blocks.f_50387_.m_49966_());
            field.set(6, y+3, 8, Blocks.f_50681_.m_49966_()); field.box(6, y+3, 10, 6, y+5, 11, railZ());
            // The left and right apartments are filled after the walls and doors, so their
            // furniture takes the place of anything in the same cells.
            apartment(field, y, false, level, random); apartment(field, y, true, level, random);
            field.set(6, y+3, 14, Blocks.f_50386_.m_49966_());
        }
        // The double entrance door is only on the ground floor at y=1, with a stair step outside
        // it and a canopy at y=4.
        door(field, 5, 1, DEPTH - 1, Direction.SOUTH, DoorHingeSide.RIGHT); door(field, 6, 1, DEPTH - 1, Direction.SOUTH, DoorHingeSide.LEFT);
        field.box(5, 0, DEPTH, 6, 0, DEPTH, stairs(Direction.NORTH)); field.box(4, 4, DEPTH, 7, 4, DEPTH + 1, Blocks.f_50222_.m_49966_());
        // The block beside the entrance depends on the floor count, with one block for more than
        // four floors.
        field.set(4, 2, DEPTH - 1, floors > 4 ? Blocks.f_50499_.m_49966_() : Blocks.f_50501_.m_49966_());
        // The rails at height+1 fence the stairwell opening in the roof.
        field.box(6, height+1, 10, 6, height+1, 11, railZ()); field.box(3, height+1, 8, 9, height+1, 8, railX());
        field.box(3, height+1, 9, 3, height+1, 12, railZ()); field.box(9, height+1, 9, 9, height+1, 12, railZ()); field.box(4, height+1, 12, 6, height+1, 12, railX());
        field.set(3, height+1, 8, cornerRail(Direction.EAST, Direction.SOUTH)); field.set(9, height+1, 8, cornerRail(Direction.WEST, Direction.SOUTH));
        field.set(3, height+1, 12, cornerRail(Direction.EAST, Direction.NORTH)); field.set(2, height+1, 3, Blocks.f_50075_.m_49966_());
    }

    private static void apartment(StructurePlacer field, int y, boolean right, int level, RandomSource random) {
        // left and right mirror each other around local x 6. The foot of the bed is at the outer
        // column and the head one step inward, and furniture faces toward the middle.
        int west = right ? 11 : 1, east = right ? 11 : 1, head = right ? 10 : 2;
        Direction facing = right ? Direction.WEST : Direction.EAST;
        int x0 = right ? 7 : 1, x1 = right ? 11 : 5;
        // The room floor (z 1..7) uses block_tile_4 to block_tile_9, and the kitchen floor (z
        // 8..15) further down uses block_tile_0 to block_tile_3.
        field.box(x0, y, 1, x1, y, 7, StructureBlocks.modBlock("block_tile_" + (4 + random.m_188503_(6))));
        field.box(right ? 9 : 1, y, 8, right ? 11 : 3, y, 15, StructureBlocks.modBlock("block_tile_" + random.m_188503_(4)));
        // The bed block and the shelf kind change with floor parity, so stacked apartments differ
        // from each other.
        BlockState bed = (level % 2 == 0 ? Blocks.f_50028_ : Blocks.f_50025_).m_49966_().m_61124_(BedBlock.f_54117_, facing);
        field.set(east, y+1, 3, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT)); field.set(head, y+1, 3, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        field.setLoot(west, y+1, 4, StructureBlocks.facing(StructureBlocks.modBlock("block_room_box"), facing), "lastdays:storage/house");
        if (level % 2 == 0) field.setLoot(right ? 9 : 3, y+1, 1, StructureBlocks.facing(StructureBlocks.modBlock("block_shelving"), Direction.SOUTH), "lastdays:storage/house");
        else field.setLoot(right ? 9 : 3, y+1, 1, StructureBlocks.facing(StructureBlocks.modBlock("block_rack"), Direction.SOUTH), "lastdays:storage/house");
        field.setLoot(right ? 8 : 4, y+1, 5, StructureBlocks.facing(StructureBlocks.modBlock("block_suitcase"), facing.m_122424_()), "lastdays:storage/residential_clothing");
        field.set(west, y+1, 14, StructureBlocks.facing(StructureBlocks.modBlock("block_fridge"), facing));
        field.set(east, y+1, 13, Blocks.f_50094_.m_49966_().m_61124_(AbstractFurnaceBlock.f_48683_, facing));
        field.setLoot(east, y+1, 12, StructureBlocks.facing(StructureBlocks.modBlock("block_kitchen_box_2"), facing), "lastdays:storage/house");
        field.setLoot(east, y+3, 12, StructureBlocks.facing(StructureBlocks.modBlock("block_kitchen_box_1"), facing), "lastdays:storage/house");
        field.set(east, y+1, 10, Blocks.f_152476_.m_49966_());
        field.set(east, y+1, 8, Blocks.f_50284_.m_49966_().m_61124_(StairBlock.f_56841_, facing));
        field.set(right ? 10 : 2, y+1, 12, Blocks.f_50343_.m_49966_()); field.set(east, y+2, 4, Blocks.f_50247_.m_49966_());
    }

    private static BlockState railX() { return cornerRail(Direction.EAST, Direction.WEST); }
    private static BlockState railZ() { return cornerRail(Direction.NORTH, Direction.SOUTH); }
    private static BlockState cornerRail(Direction first, Direction second) {
        BlockState rail = Blocks.f_50183_.m_49966_();
        // Each direction turns on its own connection flag. Passing the same direction twice yields
        // a rail connected on one side only.
        for (Direction side : new Direction[]{first, second}) {
            BooleanProperty property = switch (side) {
                case NORTH -> BlockStateProperties.f_61368_;
                case SOUTH -> BlockStateProperties.f_61370_;
                case EAST -> BlockStateProperties.f_61369_;
                case WEST -> BlockStateProperties.f_61371_;
                // A vertical direction has no rail flag, so it fails here at once.
                default -> throw new IllegalArgumentException("Horizontal railing direction required");
            };
            rail = rail.m_61124_(property, true);
        }
        return rail;
    }
    private static BlockState stairs(Direction facing) { return Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, facing); }
    private static void door(StructurePlacer field, int x, int y, int z, Direction facing, DoorHingeSide hinge) {
        // Both halves share facing and hinge. The upper half goes one block above the lower half,
        // so two cells must be free.
        BlockState base = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, facing).m_61124_(DoorBlock.f_52728_, hinge);
        field.set(x, y, z, base.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        field.set(x, y+1, z, base.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
    }

    /**
     * This maps local (x, y, z) to delegate (16-z-tz, y+ty, x+tx), a quarter turn of the 17-deep
     * footprint. For example, local (0,0,0) becomes (16,0,0) and (25,0,16) becomes (0,0,25).
     */
    private static final class TurnedPlacer extends StructurePlacer {
        private final StructurePlacer delegate;
        private final int tx, ty, tz;
        TurnedPlacer(StructurePlacer delegate, int tx, int ty, int tz) { super(delegate.world(), BlockPos.f_121853_); this.delegate = delegate; this.tx=tx; this.ty=ty; this.tz=tz; }
        /**
         * States are turned clockwise on write so that facings turn with the layout.
         */
        @Override public void set(int x, int y, int z, BlockState state) { delegate.set(16-z-tz, y+ty, x+tx, state.m_60717_(Rotation.CLOCKWISE_90)); }
        @Override public void setLoot(int x, int y, int z, BlockState state, String table) { delegate.setLoot(16-z-tz, y+ty, x+tx, state.m_60717_(Rotation.CLOCKWISE_90), table); }
        /**
         * On read the state is turned counterclockwise, so callers such as ApartmentFacadeWear see
         * it in the piece's own frame.
         */
        @Override public BlockState get(int x, int y, int z) { return delegate.get(16-z-tz, y+ty, x+tx).m_60717_(Rotation.COUNTERCLOCKWISE_90); }
        /**
         * Offsets build up in the translation, so offset(13,0,0) from section placement moves the
         * delegate's z by 13.
         */
        @Override public StructurePlacer offset(int x, int y, int z) { return new TurnedPlacer(delegate, tx+x, ty+y, tz+z); }
    }
}
