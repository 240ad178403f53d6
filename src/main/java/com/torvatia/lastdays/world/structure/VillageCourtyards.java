/*
 * Plans and builds a small side yard next to a village plot. plan derives the yard's position,
 * width and use from the plot and style. It throws IllegalStateException when the yard would be
 * narrower than two cells or would overlap the public road strip or the vehicle bay. place then
 * paints a six-row ground layer at the yard's offset and adds features for the chosen use.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.SlabType;

final class VillageCourtyards {
    enum Use {WOODSHED, WORKYARD, REST}

    /**
     * bounds covers x through x + width - 1 and z through z + 5, the same cells that place fills.
     */
    record Yard(int x, int z, int width, Use use) {
        CitySurfacePaths.Rect bounds() {
            return new CitySurfacePaths.Rect(x, x + width - 1, z, z + 5);
        }
    }

    private VillageCourtyards() {
    }

    static Yard plan(VillagePiece.Plot plot, int style) {
        int x = plot.x() + 8, width = 3;
        // A yard starting west of the origin is cut to end at x = -2, clear of the road strip at x
        // -1 to 1. Plot x -11 gives x -3 and width 2, while plot x -10 gives width 1 and fails the
        // check below.
        if (x < 0 && x + width - 1 >= -1)
            width = -1 - x;
        // This case overrides the trimming above and puts a two-column yard at x 2 to 3.
        if (plot.x() == 5 && plot.z() > 0) {
            x = 2;
            width = 2;
        }
        if (width < 2) throw new IllegalStateException("No safe village side yard");
        // Use follows floorMod(style, 3), so style 4 and style -2 both give WORKYARD.
        Yard yard = new Yard(x, plot.z(), width, Use.values()[Math.floorMod(style, 3)]);
        CitySurfacePaths.Rect road = new CitySurfacePaths.Rect(
                -1, 1,
                VillagePiece.MIN_Z, VillagePiece.MAX_Z);
        CitySurfacePaths.Rect parking = new CitySurfacePaths.Rect(14, 18, 7, 13);
        if (yard.bounds().intersects(parking))
            throw new IllegalStateException("Village yard occupies vehicle bay");
        if (yard.bounds().intersects(road))
            throw new IllegalStateException("Village yard occupies public road");
        return yard;
    }

    static void place(StructurePlacer placer, Yard yard) {
        StructurePlacer local = placer.offset(yard.x(), 0, yard.z());
        int width = yard.width();
        for (int x = 0; x < width; x++) {
            for (int z = 0; z <= 5; z++) {
                // Rows z 0 to 2 get Blocks.f_50599_ and rows 3 to 5 get Blocks.f_49994_, one layer
                // below the yard surface.
                local.set(x, -1, z, (z >= 3 ? Blocks.f_49994_ : Blocks.f_50599_).m_49966_());
            }
        }
        // The switch covers all three Use values, so every yard gets features.
        switch (yard.use()) {
            case WOODSHED -> {
                for (int x = 0; x < width; x++) {
                    for (int z = 0; z < 2; z++) {
                        local.set(x, 0, z, Blocks.f_50000_.m_49966_()
                                .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
                    }
                }
                // Posts stand at both ends of row 0 under a roof at y 3 over rows 0 to 2; with
                // width 2 the posts sit side by side.
                local.box(0, 1, 0, 0, 2, 0, Blocks.f_50479_.m_49966_());
                local.box(width - 1, 1, 0, width - 1, 2, 0, Blocks.f_50479_.m_49966_());
                local.box(0, 3, 0, width - 1, 3, 2, Blocks.f_50403_.m_49966_());
                local.set(0, 0, 4, Blocks.f_49999_.m_49966_());
            }
            case WORKYARD -> {
                local.box(0, 0, 0, width - 1, 0, 0,
                        Blocks.f_50741_.m_49966_());
                local.set(0, 1, 0, Blocks.f_50276_.m_49966_());
                local.set(width - 1, 1, 0, Blocks.f_50681_.m_49966_());
                local.set(0, 0, 2, Blocks.f_50091_.m_49966_());
                local.set(width - 1, 0, 4, Blocks.f_50715_.m_49966_());
                local.set(width - 1, 0, 2, Blocks.f_152476_.m_49966_()
                        .m_61124_(LayeredCauldronBlock.f_153514_, 2));
            }
            case REST -> {
                for (int x = 0; x < width; x++) {
                    local.set(x, 0, 0, Blocks.f_50269_.m_49966_()
                            .m_61124_(StairBlock.f_56841_, Direction.NORTH));
                }
                local.box(0, 0, 2, width - 1, 0, 2,
                        Blocks.f_50398_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP));
                local.set(0, 1, 2, Blocks.f_50276_.m_49966_());
                local.set(width - 1, 0, 5, Blocks.f_50050_.m_49966_()
                        .m_61124_(LeavesBlock.f_54419_, true));
            }
        }
    }
}
