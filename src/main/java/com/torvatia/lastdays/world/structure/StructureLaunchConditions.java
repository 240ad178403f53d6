/*
 * Decides whether the ground at a structure origin can take a city or an airfield by sampling
 * fixed offsets on an 8 by 8 area through the placer. Each failing test returns the result of
 * placer.reject with a reason code and the offending offset, so the first failure ends the check
 * and names it. City checks run in order: foundation and clearance, then asphalt at the corners,
 * then support. hasValidLaunchSite applies only the city rules.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class StructureLaunchConditions {
    /**
     * The corners of the 8 by 8 area, at offsets 0 and 7.
     */
    private static final int[][] CITY_CORNER_CHECKS = {{0, 0}, {7, 0}, {0, 7}, {7, 7}};
    /**
     * The 2 by 2 block at the origin plus the diagonal out to (7,7).
     */
    private static final int[][] CITY_FLAT_CHECKS = {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {6, 6}, {7, 7}};
    private static final int[][] AIRFIELD_CORNER_CHECKS = {{0, 0}, {7, 0}, {0, 7}, {7, 7}};
    /**
     * Resolved when the class initializes, so the mod blocks must be resolvable by then or
     * initialization fails with modBlock's exception.
     */
    private static final BlockState POST_NUCLEAR_DIRT = StructureBlocks.modBlock("block_dirt");
    private static final BlockState POST_NUCLEAR_GRASS = StructureBlocks.modBlock("block_grass");

    private StructureLaunchConditions() {
    }

    public static boolean hasValidLaunchSite(StructurePlacer placer) {
        return hasValidCityLaunchSite(placer);
    }

    public static boolean hasValidCityLaunchSite(StructurePlacer placer) {
        // && stops at the first failing check, so later checks never run and only one reason is
        // reported.
        return hasFlatFoundation(placer, CITY_FLAT_CHECKS)
                && hasNoNearbyAsphalt(placer, CITY_CORNER_CHECKS)
                && isGroundStable(placer, CITY_CORNER_CHECKS);
    }

    /**
     * Checks each corner at y 0 for water and the cell above it at y 1 with m_60795_, then checks
     * only the far corner (7,-1,7) for asphalt.
     */
    public static boolean hasValidAirfieldLaunchSite(StructurePlacer placer) {
        for (int[] point : AIRFIELD_CORNER_CHECKS) {
            BlockState ground = placer.get(point[0], 0, point[1]);
            if (isWaterBlock(ground)) return placer.reject("airfield_launch_water", point[0], 0, point[1]);
            if (!placer.get(point[0], 1, point[1]).m_60795_()) return placer.reject("airfield_launch_obstructed", point[0], 1, point[1]);
        }
        // Passes when that block is not asphalt; otherwise the result is whatever reject returns.
        return !isAsphalt(placer.get(7, -1, 7)) || placer.reject("airfield_launch_asphalt", 7, -1, 7);
    }

    /**
     * The block below each point must be suitable ground, and the point itself must pass m_60795_.
     * A point that fails both is reported only as bad ground.
     */
    private static boolean hasFlatFoundation(StructurePlacer placer, int[][] checks) {
        for (int[] point : checks) {
            if (!isSuitableCityGround(placer.get(point[0], -1, point[1]))) {
                return placer.reject("city_launch_ground", point[0], -1, point[1]);
            }
            if (!placer.get(point[0], 0, point[1]).m_60795_()) {
                return placer.reject("city_launch_obstructed", point[0], 0, point[1]);
            }
        }
        return true;
    }

    private static boolean hasNoNearbyAsphalt(StructurePlacer placer, int[][] checks) {
        for (int[] point : checks) {
            if (isAsphalt(placer.get(point[0], -1, point[1]))) {
                return placer.reject("city_launch_asphalt", point[0], -1, point[1]);
            }
        }
        return true;
    }

    /**
     * Checks each corner's support and the block one step further along z. Example: for corner
     * (0,7) it reads (0,-1,7) and (0,-1,8), one past the 8 by 8 area. Missing support is reported
     * at the corner even when only the z+1 block is at fault, while solidity failures name the
     * exact cell. Water is tested last, so it only catches blocks that passed the solidity checks.
     */
    private static boolean isGroundStable(StructurePlacer placer, int[][] checks) {
        for (int[] point : checks) {
            BlockState support = placer.get(point[0], -1, point[1]);
            BlockState secondary = placer.get(point[0], -1, point[1] + 1);
            if (support.m_60795_() || secondary.m_60795_()) {
                return placer.reject("city_launch_no_support", point[0], -1, point[1]);
            }
            if (!placer.isTopSurfaceSolid(point[0], -1, point[1])) {
                return placer.reject("city_launch_unstable_support", point[0], -1, point[1]);
            }
            if (!placer.isTopSurfaceSolid(point[0], -1, point[1] + 1)) {
                return placer.reject("city_launch_unstable_support", point[0], -1, point[1] + 1);
            }
            if (isWaterBlock(support) || isWaterBlock(secondary)) {
                return placer.reject("city_launch_water", point[0], -1, point[1]);
            }
        }
        return true;
    }

    /**
     * Accepts any block in the BlockTags set or one of five specific blocks, two of them the mod's
     * own dirt and grass. Matching is by block, not by state.
     */
    private static boolean isSuitableCityGround(BlockState ground) {
        return ground.m_204336_(BlockTags.f_144274_)
                || ground.m_60713_(Blocks.f_50440_)
                || ground.m_60713_(Blocks.f_50546_)
                || ground.m_60713_(Blocks.f_50599_)
                || ground.m_60713_(POST_NUCLEAR_DIRT.m_60734_())
                || ground.m_60713_(POST_NUCLEAR_GRASS.m_60734_());
    }

    private static boolean isWaterBlock(BlockState state) {
        // Tests the fluid state carried by the block state against a fluid tag, rather than
        // testing the block itself.
        return state.m_60819_().m_205070_(FluidTags.f_13131_);
    }

    private static boolean isAsphalt(BlockState state) {
        // Resolves the asphalt block on every call and compares by block, so any state of it
        // matches.
        return state.m_60713_(StructureBlocks.modBlock("block_asphalt0").m_60734_());
    }
}
