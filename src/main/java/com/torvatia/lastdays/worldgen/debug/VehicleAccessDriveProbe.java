/*
 * Replays each passed station route from a clearance report with a prepared test vehicle and two
 * FakePlayer riders, then returns one report row per route and an overall verdict. check filters
 * the report's stations and looks up each station's source block entity to get its vehicle bay
 * yaw. It then hands the parsed waypoints to drive. drive temporarily changes the LastDaysRules
 * values and a level time value, steers the car tick by tick toward the waypoints, brakes, and
 * dismounts both riders. Its finally block puts the rules and time back and removes what it
 * spawned.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Drives a prepared test vehicle with two FakePlayer riders along every passed
 * station route of a clearance report, starting from the station's vehicle bay,
 * and reports arrival, rider following and safe dismounting.
 *
 * <p>This is not a natural-start restoration, a client network test or a
 * visual review.</p>
 */
public final class VehicleAccessDriveProbe {
    private VehicleAccessDriveProbe() {
    }

    /**
     * Rows whose passed is not TRUE are skipped without a trace in the output. So are rows whose
     * source block entity is not a StorageBlockEntity with a vehicle bay. The overall passed is
     * explicitly false when no route was driven, because allMatch on an empty stream returns true.
     */
    public static Map<String, Object> check(ServerLevel world, Map<String, Object> clearance) {
        List<Map<String, Object>> routes = new ArrayList<>();
        for (var row : (List<Map<String, Object>>) clearance.get("stations")) {
            if (!Boolean.TRUE.equals(row.get("passed"))) continue;
            // Each route point must be a list of at least three Doubles (x, y, z), and source must
            // hold three Integers; shorter lists throw.
            List<Vec3> waypoints = ((List<List<Double>>) row.get("route")).stream()
                    .map(point -> new Vec3(point.get(0), point.get(1), point.get(2)))
                    .toList();
            List<Integer> source = (List<Integer>) row.get("source");
            BlockEntity entity = world.m_7702_(new BlockPos(source.get(0), source.get(1), source.get(2)));
            if (!(entity instanceof StorageBlockEntity storage) || storage.vehicleBay() == null) continue;
            routes.add(drive(world, waypoints, storage.vehicleBay().yaw()));
        }
        return Map.of("routes", routes,
                "passed", !routes.isEmpty() && routes.stream().allMatch(row -> Boolean.TRUE.equals(row.get("passed"))),
                "limits", "Prepared working test car and two FakePlayer riders. Native controls/physics, "
                        + "bounded 1200 ticks plus braking. Not natural restoration, a network-client test, "
                        + "a visual review or an inter-settlement trip.");
    }

    /**
     * The path needs at least two points, since index 0 is the start and index 1 sets the first
     * bearing; a one-point path throws.
     */
    private static Map<String, Object> drive(ServerLevel world, List<Vec3> path, float startYaw) {
        // previous and oldTime are read before anything is changed and are handed back in the
        // finally block, so early returns and exceptions still restore them.
        GameRules previous = LastDaysRules.rules(world).m_46202_();
        long oldTime = world.m_46467_();
        FakePlayer driver = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "AccessDriver"));
        FakePlayer guest = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "AccessGuest"));
        driver.m_143403_(GameType.SURVIVAL);
        guest.m_143403_(GameType.SURVIVAL);
        UtilityVehicleEntity car = LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(world);
        // spawned holds only the players actually added to the world, so the finally block removes
        // just those; if seating fails it stays empty.
        List<FakePlayer> spawned = new ArrayList<>();
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> frames = new ArrayList<>();
        try {
            var clearRules = LastDaysRules.rules(world);
            clearRules.m_46170_(LastDaysRules.ENABLED).m_46246_(true, world.m_7654_());
            clearRules.m_46170_(LastDaysRules.VEHICLES).m_46246_(true, world.m_7654_());
            clearRules.m_46170_(LastDaysRules.VEHICLE_SPEED).m_151489_(100, world.m_7654_());
            // The tag taken from the car has these keys overwritten and is given back to the car,
            // so each run starts from full condition, 1000 fuel, battery, wheels, unlocked and
            // owned by the driver.
            CompoundTag seed = car.m_20240_(new CompoundTag());
            seed.m_128405_("Condition", 100);
            seed.m_128405_("Fuel", 1000);
            seed.m_128379_("Battery", true);
            seed.m_128379_("Wheels", true);
            seed.m_128362_("Owner", driver.m_20148_());
            seed.m_128379_("Locked", false);
            car.m_20258_(seed);
            Vec3 start = path.get(0);
            Vec3 goal = path.get(path.size() - 1);
            car.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, startYaw, 0);
            car.m_6853_(true);
            driver.m_146884_(start);
            guest.m_146884_(start);
            result.put("start", List.of(start.f_82479_, start.f_82480_, start.f_82481_));
            result.put("goal", List.of(goal.f_82479_, goal.f_82480_, goal.f_82481_));
            // Seating is tried before the car or players are added to the world; a failure returns
            // a failed row with a reason and still runs the finally block.
            if (!world.m_45756_(car, car.m_20191_()) || !driver.m_20329_(car) || !guest.m_20329_(car)) {
                result.put("passed", false);
                result.put("reason", "initial clearance or seating blocked");
                return result;
            }
            if (!world.m_7967_(car)) throw new IllegalStateException("Could not register test car");
            world.m_8834_(driver);
            spawned.add(driver);
            world.m_8834_(guest);
            spawned.add(guest);

            // nearest starts at 1 because waypoint 0 is the start position itself.
            int nearest = 1;
            int ticks = 0;
            int collisions = 0;
            double distance = 0.0D;
            boolean arrived = false;
            // Uses the same atan2(-dx, dz) convention as desired below: a first step of +1 in z
            // gives 0 degrees and +1 in x gives -90. With startYaw 0 and a first step toward -z,
            // the difference is 180, which exceeds 100, so direction is -1.
            float firstBearing = (float) Math.toDegrees(Math.atan2(-(path.get(1).f_82479_ - start.f_82479_),
                    path.get(1).f_82481_ - start.f_82481_));
            // Drive in reverse when the route leaves the bay behind the car's facing.
            int direction = Math.abs(Mth.m_14177_(firstBearing - startYaw)) > 100.0F ? -1 : 1;
            // The drive is capped at 1200 ticks; ticks keeps the last tick reached, for the
            // braking time base and the report.
            for (int tick = 1; tick <= 1200; tick++) {
                ticks = tick;
                // Looks ahead from nearest; each waypoint within 1.15 of the car moves nearest
                // past it, clamped to the last index. The bound is re-read each pass, so the
                // window can slide forward, and nearest never decreases.
                for (int i = nearest; i < Math.min(path.size(), nearest + 5); i++) {
                    if (path.get(i).m_82546_(car.m_20182_()).m_165924_() < 1.15D) nearest = Math.min(path.size() - 1, i + 1);
                }
                // Steer towards the first waypoint that is at least two blocks away.
                int target = nearest;
                while (target + 1 < path.size()
                        && path.get(target).m_82546_(car.m_20182_()).m_165924_() < 2.0D) target++;
                Vec3 delta = path.get(target).m_82546_(car.m_20182_());
                float desired = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
                // In reverse, 180 is added so the car's rear points at the target. Turns under 2
                // degrees get no steering, and the steering sign is multiplied by direction.
                float turn = Mth.m_14177_(desired + (direction < 0 ? 180 : 0) - car.m_146908_());
                int turnInput = Math.abs(turn) < 2.0F ? 0 : (turn > 0 ? 1 : -1) * direction;
                // Throttle in the drive direction is sent only while the absolute speed is under
                // 0.10; otherwise the forward input is 0.
                int forward = Math.abs(car.speed()) < 0.10D ? direction : 0;
                Vec3 previousPosition = car.m_20182_();
                ((net.minecraft.world.level.storage.ServerLevelData) world.m_6106_()).m_6253_(oldTime + tick);
                // A rejected control call aborts the whole check with an exception rather than a
                // failed row; finally still cleans up.
                if (!car.controls(driver, forward, turnInput, false)) {
                    throw new IllegalStateException("Driver control rejected");
                }
                car.f_19797_++;
                car.m_8119_();
                // distance sums each tick's movement, so it is path length travelled, not
                // straight-line displacement.
                distance += car.m_20182_().m_82546_(previousPosition).m_165924_();
                if (car.f_19862_) collisions++;
                // One frame every 10 ticks, so a full 1200-tick run records 120 frames.
                if (tick % 10 == 0) {
                    frames.add(Map.of("tick", tick, "position",
                            List.of(car.m_20185_(), car.m_20186_(), car.m_20189_()), "yaw", car.m_146908_(),
                            "speed", car.speed(), "waypoint", nearest));
                }
                // For arrival, nearest must be one of the last two indices and the car within 1.1
                // of the goal. For a 10-point path, nearest must be 8 or 9.
                if (nearest >= path.size() - 2 && car.m_20182_().m_82546_(goal).m_165924_() < 1.1D) {
                    arrived = true;
                    break;
                }
            }
            // Twenty braking ticks with zero throttle and steering, continuing the time count from
            // ticks.
            for (int i = 1; i <= 20; i++) {
                ((net.minecraft.world.level.storage.ServerLevelData) world.m_6106_()).m_6253_(oldTime + ticks + i);
                car.controls(driver, 0, 0, true);
                car.f_19797_++;
                car.m_8119_();
            }
            // Checked after braking but before dismounting, so followed reflects riders still
            // attached and placed within the car's box.
            boolean followed = driver.m_20202_() == car && guest.m_20202_() == car
                    && car.m_20191_().m_82390_(driver.m_20182_()) && car.m_20191_().m_82390_(guest.m_20182_());
            // Only asks whether an exit position exists for each rider; the actual dismount is
            // judged separately below.
            boolean safe = car.safeExit(driver).isPresent() && car.safeExit(guest).isPresent();
            driver.m_8127_();
            guest.m_8127_();
            // Both riders must be detached, their boxes must not overlap each other or the car,
            // and each must pass the same world box check used on the car at start.
            boolean separated = driver.m_20202_() == null && guest.m_20202_() == null
                    && !driver.m_20191_().m_82381_(guest.m_20191_())
                    && !car.m_20191_().m_82381_(driver.m_20191_())
                    && !car.m_20191_().m_82381_(guest.m_20191_())
                    && world.m_45756_(driver, driver.m_20191_())
                    && world.m_45756_(guest, guest.m_20191_());
            // Any loss of condition, or any remaining speed after the 20 braking ticks, fails the
            // route even if it arrived.
            result.put("passed", arrived && followed && safe && separated
                    && car.condition() == 100 && car.speed() == 0.0D);
            result.put("arrived", arrived);
            result.put("ridersFollowed", followed);
            result.put("safeExitCandidates", safe);
            result.put("bothDismountedSafely", separated);
            result.put("driverExit", List.of(driver.m_20185_(), driver.m_20186_(), driver.m_20189_()));
            result.put("guestExit", List.of(guest.m_20185_(), guest.m_20186_(), guest.m_20189_()));
            result.put("end", List.of(car.m_20185_(), car.m_20186_(), car.m_20189_()));
            result.put("ticks", ticks);
            result.put("waypoint", nearest);
            result.put("driveDirection", direction);
            result.put("distance", distance);
            result.put("collisions", collisions);
            result.put("condition", car.condition());
            result.put("fuel", car.fuel());
            result.put("frames", frames);
            return result;
        } finally {
            // Iterates a copy, so that forceExit changing the passengers does not disturb the
            // loop.
            for (var passenger : List.copyOf(car.m_20197_())) car.forceExit(passenger);
            car.m_146870_();
            spawned.forEach(player -> world.m_143261_(player, Entity.RemovalReason.DISCARDED));
            ((net.minecraft.world.level.storage.ServerLevelData) world.m_6106_()).m_6253_(oldTime);
            // Hands the previously captured rules back only after the time is restored, leaving
            // the world as before the run.
            LastDaysRules.rules(world).m_46176_(previous, world.m_7654_());
        }
    }
}
