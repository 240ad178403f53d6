/*
 * Runs a throwaway server player through every sewer hatch in the given metro site plans to show
 * that each ladder shaft can be climbed and descended with ordinary walking physics and no jump
 * input. For each hatch it opens the 2x2 trapdoor lid by player use, then for each of the two
 * shaft lanes it climbs, walks to a surface exit, walks back over the shaft, descends to the sewer
 * floor and exits into the room. Along the way it records traces and ladder levels. All movement
 * goes through travel, steered by steer and looped by reach, with record sampling each tick. Lids
 * are closed by use again and finally forced back to their recorded states; any failure throws
 * IllegalStateException.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Physically verifies sewer access through adjacent trapdoors. */
public final class SewerHatchProbe {
    /**
     * Each site must hold an int[] "origin" and a "plan" whose "sewer" map gives "floorY" and a
     * "hatches" list of x/z offsets; floorY is added to the origin Y, so it is relative. A wrong
     * shape fails with a cast or null error before any lid is touched.
     */
    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> metroSites) {
        ServerPlayer probe = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "HatchProbe"));
        probe.m_274367_(0.6F);
        probe.m_7910_((float) probe.m_21133_(Attributes.f_22279_));
        probe.m_146922_(0.0F);
        List<Map<String, Object>> lanes = new ArrayList<>();
        int lidInteractions = 0;
        for (Map<String, Object> site : metroSites) {
            int[] origin = (int[]) site.get("origin");
            Map<String, Object> plan = (Map<String, Object>) site.get("plan");
            Map<String, Object> sewer = (Map<String, Object>) plan.get("sewer");
            int floor = (int) sewer.get("floorY");
            for (var rawHatch : (List<Map<String, Object>>) sewer.get("hatches")) {
                int x = origin[0] + (int) rawHatch.get("x");
                int z = origin[2] + (int) rawHatch.get("z");
                // Insertion order is kept so lids are closed in the order they were opened, and
                // only lids recorded here are restored if an exception cuts the loop short.
                LinkedHashMap<BlockPos, BlockState> closedLids = new LinkedHashMap<>();
                try {
                    // From here every lid is within use() reach: the farthest lid centre (x+0.5,
                    // y+0.5, z+1.5) is 3²+0.5²+1² = 10.25 squared away, under the 20.25 limit.
                    probe.m_6034_(x + 3.5D, origin[1] + 1.0D, z + 0.5D);
                    for (int lidX = x; lidX <= x + 1; lidX++) {
                        for (int lidZ = z; lidZ <= z + 1; lidZ++) {
                            BlockPos lid = new BlockPos(lidX, origin[1], lidZ);
                            BlockState closed = level.m_8055_(lid);
                            // A lid must be a trapdoor whose boolean property is false; use()
                            // later requires that same property to read true after opening.
                            if (!(closed.m_60734_() instanceof TrapDoorBlock)
                                    || closed.m_61143_(TrapDoorBlock.f_57514_)) {
                                throw new IllegalStateException("Invalid closed sewer lid " + lid);
                            }
                            // The state is stored before use() so the finally block can restore
                            // this lid even if opening it throws.
                            closedLids.put(lid, closed);
                            use(level, probe, lid, true);
                            lidInteractions++;
                        }
                    }
                    // Lanes 0 and 1 are the two z columns (z and z+1) of the 2-wide shaft, each
                    // started at the shaft centre x+1.5 on the floor.
                    for (int lane = 0; lane < 2; lane++) {
                        probe.m_6034_(x + 1.5D, origin[1] + floor + 1.0D, z + lane + 0.5D);
                        probe.m_20256_(Vec3.f_82478_);
                        probe.m_6853_(true);
                        List<double[]> upTrace = new ArrayList<>();
                        List<double[]> downTrace = new ArrayList<>();
                        Set<Integer> upLadderLevels = new TreeSet<>();
                        Set<Integer> downLadderLevels = new TreeSet<>();
                        boolean surfaced = false;
                        // Constant +x input with no jump must carry the probe up the ladder and
                        // out. Success needs the feet at surface height (0.99 tolerates float
                        // error) and x past x+2.2, beyond both lid columns. There are at most 400
                        // ticks.
                        for (int tick = 0; tick < 400; tick++) {
                            record(probe, origin[1], upTrace, upLadderLevels);
                            travel(probe, new Vec3(1.0D, 0.0D, 0.0D));
                            if (probe.m_20186_() >= origin[1] + 0.99D && probe.m_20185_() >= x + 2.2D) {
                                surfaced = true;
                                break;
                            }
                        }
                        if (!surfaced) {
                            throw new IllegalStateException("Cannot climb sewer hatch without jump "
                                    + x + "," + z + " lane " + lane + " at " + probe.m_20182_()
                                    + " ladder levels " + upLadderLevels);
                        }
                        // The probe must then stand on ground at the surface exit before turning
                        // back, and the climb trace continues through this walk.
                        reach(probe, x + 3.5D, z + lane + 0.5D, origin[1] + 1.0D,
                                true, upTrace, upLadderLevels, origin[1]);
                        record(probe, origin[1], upTrace, upLadderLevels);
                        // The target Y is ignored because requireFloor is false: only the
                        // horizontal shaft centre matters before the fall or climb down.
                        reach(probe, x + 1.5D, z + lane + 0.5D, 0.0D, false,
                                downTrace, downLadderLevels, origin[1]);
                        boolean descended = false;
                        // Steering holds the probe on the lane centre while it goes down. It
                        // succeeds when the feet are within 0.01 of floor+1 and the probe is on
                        // ground.
                        for (int tick = 0; tick < 400; tick++) {
                            record(probe, origin[1], downTrace, downLadderLevels);
                            travel(probe, steer(probe, x + 1.5D, z + lane + 0.5D));
                            if (Math.abs(probe.m_20186_() - (origin[1] + floor + 1.0D)) < 0.01D
                                    && probe.m_20096_()) {
                                descended = true;
                                break;
                            }
                        }
                        if (!descended) {
                            throw new IllegalStateException("Cannot descend sewer hatch " + x + ","
                                    + z + " at " + probe.m_20182_());
                        }
                        record(probe, origin[1], downTrace, downLadderLevels);
                        // The final walk west into the room is not traced, and its end position
                        // becomes roomExit.
                        reach(probe, x - 1.5D, z + lane + 0.5D, origin[1] + floor + 1.0D,
                                true, null, null, origin[1]);
                        lanes.add(Map.of("lid", new int[] {x, origin[1], z}, "lane", lane,
                                "upTrace", upTrace, "downTrace", downTrace,
                                "upLadderLevels", upLadderLevels,
                                "downLadderLevels", downLadderLevels,
                                "surfaceExit", new double[] {x + 3.5D, origin[1] + 1.0D, z + lane + 0.5D},
                                "roomExit", new double[] {probe.m_20185_(), probe.m_20186_(), probe.m_20189_()}));
                    }
                    // After both lanes the probe returns to the lid-opening spot so each close
                    // stays within reach.
                    probe.m_6034_(x + 3.5D, origin[1] + 1.0D, z + 0.5D);
                    for (BlockPos lid : closedLids.keySet()) {
                        use(level, probe, lid, false);
                        lidInteractions++;
                    }
                } finally {
                    // Lids are restored with flag 2 even after a failure, then each is rechecked.
                    // A throw here replaces any exception already propagating from the try.
                    closedLids.forEach((pos, state) -> level.m_7731_(pos, state, 2));
                    closedLids.forEach((pos, state) -> {
                        if (!state.equals(level.m_8055_(pos))) {
                            throw new IllegalStateException("Sewer lid restoration failed " + pos);
                        }
                    });
                }
            }
        }
        // Each lane entry is one ascent plus one descent, so 3 hatches give 6 lanes and 12 climbs.
        return Map.of("passed", true, "laneClimbs", lanes.size() * 2,
                "lidInteractions", lidInteractions, "jumpInput", false,
                "stepHeight", probe.m_274421_(), "playerWidth", probe.m_20205_(),
                "playerHeight", probe.m_20206_(),
                "lanes", lanes,
                "method", "native Player.travel with horizontal input and gravity; manual "
                        + "trapdoor use; continuous ascent/exit/descent/room exit per ladder "
                        + "lane; no injected upward velocity; lids restored");
    }

    /**
     * Rejects lids whose centre is more than 4.5 blocks away (20.25 squared). It then invokes the
     * block's own use handler with a main-hand hit on the top face and confirms the property now
     * equals open.
     */
    private static void use(ServerLevel level, ServerPlayer probe, BlockPos lid, boolean open) {
        if (probe.m_20238_(Vec3.m_82512_(lid)) > 20.25D) {
            throw new IllegalStateException("Sewer lid out of reach " + lid);
        }
        BlockState before = level.m_8055_(lid);
        before.m_60734_().m_6227_(before, level, lid, probe, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(lid), Direction.UP, lid, false));
        if (level.m_8055_(lid).m_61143_(TrapDoorBlock.f_57514_).booleanValue() != open) {
            throw new IllegalStateException("Cannot operate sewer lid " + lid);
        }
    }

    /**
     * Every movement tick passes through here, so the physics checks apply to ascent, exits and
     * descent alike.
     */
    private static void travel(ServerPlayer probe, Vec3 input) {
        // Jump input is cleared every tick; only horizontal input is applied.
        probe.m_6862_(false);
        if (probe.m_150110_().f_35935_ || probe.m_5833_()) {
            throw new IllegalStateException("Hatch probe requires ordinary player physics");
        }
        probe.m_7023_(input);
    }

    /**
     * Per axis, position error times 8 minus velocity times 12, clamped to [-1, 1]. At 0.5 blocks
     * away and at rest the input is 4, clamped to 1. At 0.05 away while moving 0.03 toward the
     * target it is 0.4 - 0.36 = 0.04, so the damping term brakes before overshoot.
     */
    private static Vec3 steer(ServerPlayer probe, double x, double z) {
        Vec3 velocity = probe.m_20184_();
        return new Vec3(Math.max(-1.0D, Math.min(1.0D,
                (x - probe.m_20185_()) * 8.0D - velocity.f_82479_ * 12.0D)), 0.0D,
                Math.max(-1.0D, Math.min(1.0D, (z - probe.m_20189_()) * 8.0D
                        - velocity.f_82481_ * 12.0D)));
    }

    /**
     * Samples before testing arrival, so the trace ends on the arrival position. Arrival is within
     * 0.12 horizontally and, when requireFloor is set, also Y within 0.01 of y while on ground.
     * After 200 ticks it throws.
     */
    private static void reach(ServerPlayer probe, double x, double z, double y,
            boolean requireFloor, List<double[]> trace, Set<Integer> ladderLevels, int groundY) {
        for (int tick = 0; tick < 200; tick++) {
            if (trace != null) {
                record(probe, groundY, trace, ladderLevels);
            }
            if (Math.hypot(x - probe.m_20185_(), z - probe.m_20189_()) < 0.12D
                    && (!requireFloor || (Math.abs(probe.m_20186_() - y) < 0.01D && probe.m_20096_()))) {
                return;
            }
            travel(probe, steer(probe, x, z));
        }
        throw new IllegalStateException("Blocked sewer hatch exit " + x + "," + y + "," + z
                + " at " + probe.m_20182_());
    }

    /**
     * A ladder level is floor(Y - groundY) when the climbing check passes; Y 60.4 with ground 64
     * gives floor(-3.6) = -4. The TreeSet keeps the levels sorted and unique.
     */
    private static void record(ServerPlayer probe, int groundY, List<double[]> trace,
            Set<Integer> ladderLevels) {
        trace.add(new double[] {probe.m_20185_(), probe.m_20186_(), probe.m_20189_()});
        if (probe.m_6147_()) {
            ladderLevels.add((int) Math.floor(probe.m_20186_() - groundY));
        }
    }
}
