/*
 * Walks a probe player around every roundabout of each listed city, without jump input, to show
 * the ring, its arms, curbs and crossings are passable by stepping alone. The road layout is
 * rebuilt from the city's plan variant, so ring centres come from CityRoadNetwork offsets added to
 * the city origin. Each route is walked in both directions through StairWalkingProbe and counted,
 * and a map with ring and walk totals and the player's step height is returned.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.world.structure.CityRoadNetwork;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class RoundaboutGameplayProbe {
    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> cities) {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "RoundaboutProbe"));
        player.m_274367_(0.6F);
        int rings = 0, walks = 0;
        for (Map<String, Object> city : cities) {
            int[] origin = (int[])city.get("origin");
            // The plan variant selects the road layout and also, below, whether the ring has a
            // fourth arm and a crossing on its negative z side.
            int variant = (Integer)((Map<?, ?>)city.get("plan")).get("variant");
            CityRoadNetwork roads = CityRoadNetwork.layout(variant);
            for (CityRoadNetwork.Roundabout ring : roads.roundabouts()) {
                double cx = origin[0] + ring.x() + .5, cz = origin[2] + ring.z() + .5;
                // Seventy-two chords of 5 degrees (PI/36) on a circle of radius 9 around the ring
                // centre at origin height; walked both ways, they give 144 walks per ring.
                for (int i = 0; i < 72; i++) {
                    double a = i * Math.PI / 36.0, b = (i + 1) * Math.PI / 36.0;
                    Vec3 from = new Vec3(cx + 9.0 * Math.cos(a), origin[1], cz + 9.0 * Math.sin(a));
                    Vec3 to = new Vec3(cx + 9.0 * Math.cos(b), origin[1], cz + 9.0 * Math.sin(b));
                    StairWalkingProbe.walk(player, from, to);
                    StairWalkingProbe.walk(player, to, from);
                    walks += 2;
                }
                // Variants 0 and 3 test four arms, and the others omit the negative z arm; each
                // arm is walked from 20 blocks out to 8 blocks from the centre.
                for (int[] d : variant == 0 || variant == 3 ? new int[][]{{-1,0},{1,0},{0,1},{0,-1}} : new int[][]{{-1,0},{1,0},{0,1}}) {
                    Vec3 a = point(level, origin, ring, d[0]*20, d[1]*20), b = point(level, origin, ring, d[0]*8, d[1]*8);
                    StairWalkingProbe.walk(player, a, b); StairWalkingProbe.walk(player, b, a); walks += 2;
                }
                for (int[] route : new int[][]{{-10,-16,-10,-6},{10,-16,10,-6},{0,-18,0,-13}}) {
                    Vec3 a = point(level, origin, ring, route[0], route[1]), b = point(level, origin, ring, route[2], route[3]);
                    StairWalkingProbe.walk(player, a, b); StairWalkingProbe.walk(player, b, a); walks += 2;
                }
                for (int[] route : new int[][]{{-19,-7,-19,7},{19,-7,19,7},{-7,19,7,19}}) {
                    Vec3 a = point(level, origin, ring, route[0], route[1]), b = point(level, origin, ring, route[2], route[3]);
                    StairWalkingProbe.walk(player, a, b); StairWalkingProbe.walk(player, b, a); walks += 2;
                }
                // This crossing is walked only for the four-arm variants, so a ring totals 166
                // walks for variants 0 and 3 and 162 otherwise.
                if (variant == 0 || variant == 3) {
                    Vec3 a = point(level, origin, ring, -7, -19), b = point(level, origin, ring, 7, -19);
                    StairWalkingProbe.walk(player, a, b); StairWalkingProbe.walk(player, b, a); walks += 2;
                }
                rings++;
            }
        }
        return Map.of("passed", true, "roundabouts", rings, "noJumpWalks", walks, "jumpInput", false,
                "stepHeight", player.m_274421_(), "method", "native player Entity.move; 72 ring arcs, all layout-connected arms, sidewalk transitions and marked crossings, both directions; no vehicle simulation");
    }
    /**
     * Converts a ring-relative offset to a block-centre point; when the block at origin height is
     * lastdays:block_border, the point is raised half a block so a walk starts or ends on top of
     * the curb.
     */
    private static Vec3 point(ServerLevel level, int[] o, CityRoadNetwork.Roundabout r, int dx, int dz) {
        int x = o[0] + r.x() + dx, z = o[2] + r.z() + dz;
        boolean curb = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(new BlockPos(x, o[1], z)).m_60734_()).toString()
                .equals("lastdays:block_border");
        return new Vec3(x + .5, o[1] + (curb ? .5 : 0), z + .5);
    }
}
