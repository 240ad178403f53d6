/*
 * Drives a server player along straight paths by simulated ticks of the game's own entity
 * movement, with gravity and step height but no jumping. check builds a list of stair flights from
 * the metro description (station exits, station stairs, underpass entries and descents, sewer
 * links), then walks each lane of every flight down and back. walk is also used by the other
 * probes for their own segments; it returns only when the player reaches the target and throws
 * otherwise.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a server player through every generated stair flight and corridor lane.
 */
public final class StairWalkingProbe {
    /**
     * A flight starts at column x, z and runs length blocks along the unit direction dx, dz, going
     * from startFloor to endFloor; left and right bound the lateral lane offsets, so -2 to 3 means
     * six lanes and 0 to 0 means one.
     */
    private record Flight(int x, int z, int dx, int dz, int length, int startFloor,
                          int endFloor, int left, int right) {
    }

    public static Map<String, Object> check(ServerLevel level, int[] origin,
                                            Map<String, Object> metro) {
        // Only the in-station stair floors are lowered by this depth offset; exits, underpasses
        // and sewer stairs are not.
        int depth = (Integer) metro.get("depthOffset");
        List<Flight> flights = new ArrayList<>();
        boolean hasLongExit = false;
        for (Map<String, Object> station : (List<Map<String, Object>>) metro.get("stations")) {
            for (Map<String, Object> exit : (List<Map<String, Object>>) station.get("exits")) {
                // A remote exit is 25 blocks long instead of 20, and any remote exit also adds the
                // extra flight below.
                hasLongExit |= (boolean) exit.get("remote");
                int length = (boolean) exit.get("remote") ? 25 : 20;
                flights.add(new Flight((Integer) exit.get("x"),
                        (Integer) exit.get("z"), 0, 1, length, 0, -length, -2, 3));
            }
            int x = (Integer) station.get("x");
            int z = (Integer) station.get("z");
            // sx points toward zero on x and sz away from zero on z: a station at x 40, z 30 gives
            // sx -1 and sz 1.
            int sx = x > 0 ? -1 : 1;
            int sz = z > 0 ? 1 : -1;
            // Six single-lane flights at x steps 2 to 7, each 4 long along sz and rising from -12
            // to -8 below the depth offset; then six along sx at z steps 1 to 6, going from -8
            // down to -11.
            for (int i = 2; i < 8; i++) {
                flights.add(new Flight(x + sx * i, z + sz * -6, 0, sz, 4,
                        -12 - depth, -8 - depth, 0, 0));
            }
            for (int i = 1; i < 7; i++) {
                flights.add(new Flight(x + sx * 9, z + sz * i, sx, 0, 4,
                        -8 - depth, -11 - depth, 0, 0));
            }
        }
        if (hasLongExit) {
            flights.add(new Flight(20, -15, 0, -1, 5, -25, -20, -2, 3));
        }
        for (Map<String, Object> passage : (List<Map<String, Object>>) metro.get("underpasses")) {
            for (Map<String, Object> entry : (List<Map<String, Object>>) passage.get("entries")) {
                flights.add(new Flight((Integer) entry.get("x"),
                        (Integer) entry.get("z"), (Integer) entry.get("dx"),
                        (Integer) entry.get("dz"), 6, 0, -6, -2, 3));
            }
            if (passage.containsKey("descent")) {
                add(flights, (int[]) passage.get("descent"));
            }
        }
        Map<String, Object> sewer = (Map<String, Object>) metro.get("sewer");
        // Both sewer links must be present with a stairs spec, or the lookups fail with an
        // exception.
        for (String key : List.of("metroLink", "underpassLink")) {
            add(flights, (int[]) ((Map<String, Object>) sewer.get(key)).get("stairs"));
        }
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "StairProbe"));
        player.m_274367_(0.6F);
        int walks = 0;
        for (Flight flight : flights) {
            // Lanes shift sideways to the flight: along x when it runs along z, along z when it
            // runs along x.
            for (int lane = flight.left; lane <= flight.right; lane++) {
                double x = origin[0] + flight.x + (flight.dz != 0 ? lane : 0) + 0.5;
                double z = origin[2] + flight.z + (flight.dx != 0 ? lane : 0) + 0.5;
                // The walk starts one block before the flight and ends length blocks past it, one
                // above each floor; an exit at z 10 of length 20 takes lane 0 from z 9.5 at height
                // 1 to z 30.5 at height -19, relative to the origin.
                Vec3 start = new Vec3(x - flight.dx, origin[1] + flight.startFloor + 1,
                        z - flight.dz);
                Vec3 end = new Vec3(x + flight.dx * flight.length, origin[1] + flight.endFloor + 1,
                        z + flight.dz * flight.length);
                walk(player, start, end);
                walk(player, end, start);
                walks += 2;
            }
        }
        return Map.of("passed", true, "laneWalks", walks, "playerWidth", player.m_20205_(),
                "playerHeight", player.m_20206_(), "stepHeight", player.m_274421_(),
                "jumpInput", false,
                "method", "native Entity.move; 0.1 horizontal movement per tick with gravity; both directions");
    }

    /**
     * Reads a six-int spec as x, floor, z, dx, dz, length and builds a six-lane flight that drops
     * by length.
     */
    private static void add(List<Flight> flights, int[] spec) {
        flights.add(new Flight(spec[0], spec[2], spec[3], spec[4], spec[5], spec[1],
                spec[1] - spec[5], -2, 3));
    }

    /**
     * The player is placed at start with no motion and on the ground, then moved at most 0.1 block
     * per tick toward end.
     */
    public static void walk(ServerPlayer player, Vec3 start, Vec3 end) {
        player.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        player.m_20256_(Vec3.f_82478_);
        player.m_6853_(true);
        double yVelocity = 0.0;
        // The tick budget is 20 per block of straight distance plus 100; at 0.1 per tick a 10
        // block path needs about 100 of the 300 ticks allowed.
        int maximum = (int) (start.m_82554_(end) * 20.0) + 100;
        for (int tick = 0; tick < maximum; tick++) {
            Vec3 position = player.m_20182_();
            double dx = end.f_82479_ - position.f_82479_;
            double dz = end.f_82481_ - position.f_82481_;
            double horizontal = Math.hypot(dx, dz);
            // Success needs the player within 0.01 of end horizontally and vertically and standing
            // on ground.
            if (horizontal < 0.01 && Math.abs(position.f_82480_ - end.f_82480_) < 0.01 && player.m_20096_()) {
                return;
            }
            // On ground a constant -0.08 keeps the player pressed down so it follows steps and
            // slopes; in the air it accumulates with 0.98 drag, -0.08 then -0.1568 and so on.
            yVelocity = player.m_20096_() ? -0.08 : (yVelocity - 0.08) * 0.98;
            // Near the target the step shrinks to the remaining distance, so the player lands
            // within tolerance instead of overshooting.
            double speed = Math.min(0.1, horizontal);
            player.m_6478_(MoverType.SELF, new Vec3(horizontal == 0.0 ? 0.0 : dx / horizontal * speed,
                    yVelocity, horizontal == 0.0 ? 0.0 : dz / horizontal * speed));
            // Falling more than a block below both ends stops the walk early.
            if (player.m_20186_() < Math.min(start.f_82480_, end.f_82480_) - 1.0) {
                break;
            }
        }
        // Running out of ticks and falling both end here; the message gives where the player
        // stopped.
        throw new IllegalStateException("No-jump walking failed: " + start + " -> " + end
                + "; stopped at " + player.m_20182_());
    }
}
