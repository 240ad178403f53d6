/*
 * Looks for a straight road lane along the x axis and along the z axis inside the given bounds,
 * then drives a prepared test vehicle with two FakePlayer riders along each lane it finds. check
 * scans a grid for a lane start that line accepts, and line uses surface, road and asphalt to
 * judge blocks. Each hit becomes a Route handed to drive. drive temporarily changes the
 * LastDaysRules values and a level time value, applies 110 ticks of throttle and 15 of braking,
 * and checks riders and exit options. The finally block undoes those changes.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Finds a loaded asphalt lane along each axis and drives a prepared test
 * vehicle with two FakePlayer riders on it using the native controls and
 * physics.
 */
public final class VehicleRoadProbe {
    private VehicleRoadProbe() {
    }

    /**
     * Checks only the path part of the registry id for the block_asphalt prefix, whatever the
     * namespace; road compares full ids instead.
     */
    private static boolean asphalt(BlockState state) {
        return BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_().startsWith("block_asphalt");
    }

    /**
     * Accepts asphalt plus exactly four vanilla concrete colours, matched by full id.
     */
    private static boolean road(BlockState state) {
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
        return asphalt(state) || Set.of("minecraft:gray_concrete", "minecraft:black_concrete",
                "minecraft:white_concrete", "minecraft:yellow_concrete").contains(id);
    }

    /**
     * Returns the block one below the MOTION_BLOCKING_NO_LEAVES height, which is the top block of
     * that column.
     */
    private static BlockPos surface(ServerLevel world, int x, int z) {
        return new BlockPos(x, world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
    }

    /**
     * Checks the lane from two blocks behind the start to 48 blocks ahead: each
     * centre block and both side blocks must be road with at most one block of
     * height change, and at least 20 centre blocks must be asphalt.
     */
    private static boolean line(ServerLevel world, BlockPos start, int dx, int dz) {
        // y holds the previous centre height, so the one-block limit applies step to step and a
        // lane can climb or fall gradually across its 51 columns.
        int y = start.m_123342_();
        int taggedCentres = 0;
        for (int i = -2; i <= 48; i++) {
            int x = start.m_123341_() + i * dx;
            int z = start.m_123343_() + i * dz;
            BlockPos center = surface(world, x, z);
            BlockState state = world.m_8055_(center);
            if (!road(state) || Math.abs(center.m_123342_() - y) > 1) return false;
            y = center.m_123342_();
            if (asphalt(state)) taggedCentres++;
            for (int side : new int[]{-1, 1}) {
                // Side offsets swap dx and dz: for an x lane (dx 1, dz 0) the sides are z-1 and
                // z+1; for a z lane they are x-1 and x+1.
                BlockPos third = surface(world, x + side * dz, z + side * dx);
                if (!road(world.m_8055_(third)) || Math.abs(third.m_123342_() - center.m_123342_()) > 1) {
                    return false;
                }
            }
        }
        // Of the 51 centres, at least 20 must be asphalt; the rest may be concrete.
        return taggedCentres >= 20;
    }

    /**
     * start is the block above the lane's first surface block; dx and dz give the lane direction
     * as 1 or 0.
     */
    private record Route(BlockPos start, int dx, int dz) {
    }

    /**
     * Scans in steps of 4 with a 12-block margin plus 48 blocks in the lane direction, so the
     * whole lane fits in bounds. For example, minX 0 and maxX 100 on the x axis scans x from 12 to
     * 40.
     */
    public static Map<String, Object> check(ServerLevel world, int minX, int maxX, int minZ, int maxZ) {
        List<Map<String, Object>> routes = new ArrayList<>();
        for (int axis = 0; axis < 2; axis++) {
            int dx = axis == 0 ? 1 : 0;
            int dz = axis == 0 ? 0 : 1;
            Route route = null;
            scan:
            for (int z = minZ + 12; z <= maxZ - 12 - 48 * dz; z += 4) {
                for (int x = minX + 12; x <= maxX - 12 - 48 * dx; x += 4) {
                    // x >> 4 and z >> 4 are the chunk coordinates; columns outside loaded chunks
                    // are skipped.
                    if (!world.m_7232_(x >> 4, z >> 4)) continue;
                    BlockPos first = surface(world, x, z);
                    // The first match in z-then-x order wins, and break scan leaves both loops.
                    if (asphalt(world.m_8055_(first)) && line(world, first, dx, dz)) {
                        route = new Route(first.m_7494_(), dx, dz);
                        break scan;
                    }
                }
            }
            if (route == null) {
                routes.add(Map.of("axis", axis == 0 ? "east-west" : "north-south",
                        "status", "no 48-block loaded road candidate"));
            } else {
                routes.add(drive(world, route));
            }
        }
        // An axis without a lane yields a row with no passed key, which fails allMatch, as does
        // having fewer than two rows.
        boolean passed = routes.size() == 2 && routes.stream().allMatch(r -> Boolean.TRUE.equals(r.get("passed")));
        return Map.of("passed", passed, "routes", routes,
                "limits", "Two synthetic riders, a commissioned test vehicle and bounded native physics ticks "
                        + "on actual asphalt. Not a normal-start restoration, full inter-settlement trip, "
                        + "visual client review or two network clients.");
    }

    /**
     * Here neither the car nor the riders are added to the world, and the riders are not
     * dismounted; only forceExit and the car removal run in finally.
     */
    private static Map<String, Object> drive(ServerLevel world, Route route) {
        GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_();
        long oldTime = world.m_46467_();
        FakePlayer driver = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "RoadDriver"));
        FakePlayer guest = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "RoadGuest"));
        driver.m_143403_(GameType.SURVIVAL);
        guest.m_143403_(GameType.SURVIVAL);
        UtilityVehicleEntity car = LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(world);
        List<List<Double>> frames = new ArrayList<>();
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            rules.m_46170_(LastDaysRules.ENABLED).m_46246_(true, world.m_7654_());
            rules.m_46170_(LastDaysRules.VEHICLES).m_46246_(true, world.m_7654_());
            rules.m_46170_(LastDaysRules.VEHICLE_SPEED).m_151489_(100, world.m_7654_());
            CompoundTag seed = car.m_20240_(new CompoundTag());
            seed.m_128405_("Condition", 100);
            seed.m_128405_("Fuel", 1000);
            seed.m_128379_("Battery", true);
            seed.m_128379_("Wheels", true);
            seed.m_128362_("Owner", driver.m_20148_());
            seed.m_128379_("Locked", false);
            car.m_20258_(seed);
            Vec3 start = Vec3.m_82539_(route.start());
            // Yaw -90 faces +x and yaw 0 faces +z, matching the positive scan direction of each
            // axis.
            car.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, route.dx() == 1 ? -90F : 0F, 0F);
            car.m_6853_(true);
            driver.m_146884_(start);
            guest.m_146884_(start);
            result.put("start", List.of(start.f_82479_, start.f_82480_, start.f_82481_));
            result.put("axis", route.dx() == 1 ? "east-west" : "north-south");
            // Seating failure returns a failed row with a status; finally still restores rules and
            // time.
            if (!world.m_45756_(car, car.m_20191_()) || !driver.m_20329_(car) || !guest.m_20329_(car)) {
                result.put("passed", false);
                result.put("status", "starting body or seats blocked");
                return result;
            }
            // Full throttle straight ahead every tick, with no steering; a frame every 10 ticks
            // gives 11 frames.
            for (int tick = 1; tick <= 110; tick++) {
                ((net.minecraft.world.level.storage.ServerLevelData) world.m_6106_()).m_6253_(oldTime + tick);
                car.controls(driver, 1, 0, false);
                ++car.f_19797_;
                car.m_8119_();
                if (tick % 10 == 0) {
                    frames.add(List.of(car.m_20185_(), car.m_20186_(), car.m_20189_(), car.speed()));
                }
            }
            // distance is straight-line displacement measured before braking; the pass rule needs
            // at least 30.
            double distance = car.m_20182_().m_82546_(start).m_165924_();
            boolean followed = driver.m_20202_() == car && guest.m_20202_() == car
                    && car.m_20191_().m_82390_(driver.m_20182_())
                    && car.m_20191_().m_82390_(guest.m_20182_());
            // Ticks 111 to 125 continue the time count and apply the brake for 15 ticks.
            for (int tick = 111; tick <= 125; tick++) {
                ((net.minecraft.world.level.storage.ServerLevelData) world.m_6106_()).m_6253_(oldTime + tick);
                car.controls(driver, 0, 0, true);
                ++car.f_19797_;
                car.m_8119_();
            }
            boolean safeExit = car.safeExit(driver).isPresent() && car.safeExit(guest).isPresent();
            result.put("end", List.of(car.m_20185_(), car.m_20186_(), car.m_20189_()));
            result.put("distance", distance);
            result.put("ridersFollowed", followed);
            result.put("safeExitCandidates", safeExit);
            result.put("condition", car.condition());
            result.put("fuel", car.fuel());
            result.put("frames", frames);
            // Any lost condition or any speed left after braking fails the drive even if it
            // covered the distance.
            result.put("passed", distance >= 30D && followed && safeExit
                    && car.condition() == 100 && car.speed() == 0D);
            result.put("status", Boolean.TRUE.equals(result.get("passed"))
                    ? "native drive passed" : "native drive blocked or unsafe");
            return result;
        } finally {
            // Iterates a copy, since forceExit changes the passengers, then restores time and
            // rules.
            for (var passenger : List.copyOf(car.m_20197_())) car.forceExit(passenger);
            car.m_146870_();
            ((net.minecraft.world.level.storage.ServerLevelData) world.m_6106_()).m_6253_(oldTime);
            rules.m_46176_(previous, world.m_7654_());
        }
    }
}
