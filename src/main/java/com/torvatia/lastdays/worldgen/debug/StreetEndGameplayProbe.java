/*
 * Walks a probe player across every active street end of each city, taking the ends
 * CityStreetEnds.active picks from the seed and the city origin. For each end it crosses the end
 * lengthwise on every road lane and walks once across it; turnarounds also get the pocket centre
 * line and both side curbs. Each path goes both ways through StairWalkingProbe.walk, and positions
 * come from the end's own px and pz mapping, so offsets are given along and across the end rather
 * than in world axes.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.world.structure.CityStreetEnds;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Physically walks every active street end, pocket and turnaround.
 */
public final class StreetEndGameplayProbe {
    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> cities, long seed) {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "StreetEndProbe"));
        player.m_274367_(0.6F);
        int ends = 0;
        int walks = 0;
        for (Map<String, Object> city : cities) {
            int[] origin = (int[]) city.get("origin");
            for (CityStreetEnds.End end : CityStreetEnds.active(seed, origin[0], origin[2])) {
                ends++;
                boolean turnaround = end.type().equals("turnaround");
                // A half width of 10 gives 15 lanes, -7 to 7; any other width gives 9, -4 to 4.
                int roadHalf = end.halfWidth() == 10 ? 7 : 4;
                // Each lane starts two steps before the end at ground level and finishes at along
                // 1 half a block up, or at along 3 level for a turnaround.
                for (int lateral = -roadHalf; lateral <= roadHalf; lateral++) {
                    both(player, point(origin, end, -2, lateral, 0.0),
                            point(origin, end, turnaround ? 3 : 1, lateral, turnaround ? 0.0 : 0.5));
                    walks += 2;
                }
                // The transverse walk spans the full half width for plain ends and driveMin to
                // driveMax for turnarounds.
                both(player, point(origin, end, turnaround ? 3 : 1,
                        turnaround ? end.driveMin() : -end.halfWidth(), turnaround ? 0.0 : 0.5),
                        point(origin, end, turnaround ? 3 : 1,
                                turnaround ? end.driveMax() : end.halfWidth(), turnaround ? 0.0 : 0.5));
                walks += 2;
                if (turnaround) {
                    // Turnaround pocket: from along 3 on the centre line to along 7, half a block
                    // up.
                    both(player, point(origin, end, 3, 0, 0.0), point(origin, end, 7, 0, 0.5));
                    walks += 2;
                    // Side paths at lateral -8 and 8 run half a block up from along 1 to along 7.
                    for (int lateral : new int[] {-8, 8}) {
                        both(player, point(origin, end, 1, lateral, 0.5),
                                point(origin, end, 7, lateral, 0.5));
                        walks += 2;
                    }
                }
            }
        }
        return Map.of("passed", true, "ends", ends, "noJumpWalks", walks, "jumpInput", false,
                "stepHeight", player.m_274421_(), "playerWidth", player.m_20205_(),
                "playerHeight", player.m_20206_(),
                "method", "native Entity.move with gravity; every connected lane, full transverse pavement, pocket and side curbs, both directions; ordinary player; no vehicle simulation");
    }

    /**
     * Adds 0.5 for block centres; height is added to the origin's y as given.
     */
    private static Vec3 point(int[] origin, CityStreetEnds.End end, int along, int lateral, double height) {
        return new Vec3(origin[0] + end.px(along, lateral) + 0.5, origin[1] + height,
                origin[2] + end.pz(along, lateral) + 0.5);
    }

    private static void both(ServerPlayer player, Vec3 a, Vec3 b) {
        StairWalkingProbe.walk(player, a, b);
        StairWalkingProbe.walk(player, b, a);
    }
}
