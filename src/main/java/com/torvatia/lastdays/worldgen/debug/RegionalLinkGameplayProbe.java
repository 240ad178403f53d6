/*
 * Walks a probe player along regional road links to show they can be travelled without jump input.
 * For each link it builds seven parallel lanes, offset -3 to 3 across the direction of travel, and
 * uses feet to find the road surface under each cell. It then moves between consecutive points in
 * both directions through StairWalkingProbe.walk. Failures surface as exceptions from feet or
 * walk, so the result always reports passed as true.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.worldgen.CityRegionalRoads;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RegionalLinkGameplayProbe {
    public static Map<String, Object> check(ServerLevel level, List<CityRegionalRoads.Link> links) {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "RoadLinkProbe"));
        // This value is reported back as stepHeight in the result.
        player.m_274367_(0.6F);
        int count = 0;
        for (CityRegionalRoads.Link link : links) {
            for (int offset = -3; offset <= 3; offset++) {
                Vec3 previous = null;
                List<CityRegionalRoads.Cell> cells = link.cells();
                for (int i = 0; i < cells.size(); i++) {
                    CityRegionalRoads.Cell cell = cells.get(i);
                    // The last cell pairs with its predecessor. A single-cell link pairs with
                    // itself (index max(0, -1) = 0), so it counts as not horizontal.
                    CityRegionalRoads.Cell next = cells.get(i + 1 < cells.size() ? i + 1 : Math.max(0, i - 1));
                    boolean horizontal = cell.x() != next.x();
                    // The lane offset goes across the travel axis: on z when x changes between
                    // cells, otherwise on x. At a bend the lanes therefore turn with the road.
                    Vec3 point = feet(level, cell.x() + (horizontal ? 0 : offset), cell.z() + (horizontal ? offset : 0), cell.floor());
                    if (previous != null) {
                        StairWalkingProbe.walk(player, previous, point);
                        StairWalkingProbe.walk(player, point, previous);
                        // Two walks per segment, so a 10-cell link gives 9 segments × 7 lanes × 2
                        // = 126.
                        count += 2;
                    }
                    previous = point;
                }
            }
        }
        return Map.of("passed", true, "links", links.size(), "laneWalks", count, "jumpInput", false,
                "stepHeight", player.m_274421_(), "method", "native Entity.move, seven lanes in both directions including grade changes and bend");
    }

    private static Vec3 feet(ServerLevel level, int x, int z, double expectedFloor) {
        // Scans down from one above the rounded-up floor to one below the rounded-down floor. For
        // 64.5 it checks y 66 down to 63, and the first match from the top wins.
        for (int y = (int) Math.ceil(expectedFloor) + 1; y >= Math.floor(expectedFloor) - 1.0; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
            if (id.contains("block_asphalt") || id.equals("minecraft:polished_blackstone_slab")) {
                VoxelShape shape = state.m_60812_(level, pos);
                // The point is centred in the column and raised by the block shape's Y value from
                // m_83297_ above the block's base y.
                return new Vec3(x + 0.5D, y + shape.m_83297_(Direction.Axis.Y), z + 0.5D);
            }
        }
        throw new IllegalStateException("Missing road link floor at " + x + "," + z);
    }
}
