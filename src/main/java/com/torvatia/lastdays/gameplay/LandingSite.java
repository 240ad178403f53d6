package com.torvatia.lastdays.gameplay;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.registry.LDBlocks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Authored limits for a flat landing surface and its nearby signal.
 *
 * <p>All checks query only chunks that are already loaded and never load new ones.</p>
 */
public final class LandingSite {
    /**
     * Read once when the class is first used; a missing resource throws then and makes the class
     * unusable.
     */
    private static final JsonObject DATA = load();

    private LandingSite() {}

    private static JsonObject load() {
        try (InputStream input = LandingSite.class.getResourceAsStream("/assets/lastdays/content/landing_site.json")) {
            if (input == null) throw new IllegalStateException("Missing landing-site rules");
            return new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    private static int value(String key, int minimum, int maximum) {
        // Every authored number is clamped to its range, for example a radius of 9 in the file
        // gives 4.
        return Math.max(minimum, Math.min(maximum, DATA.get(key).getAsInt()));
    }

    /** Returns whether the pad lies within the configured distance band from the signal. */
    public static boolean nearSignal(BlockPos feet, BlockPos signal) {
        // Squared distances are compared, so with a minimum of 8 the pad must be at least 64
        // squared blocks away.
        double squared = feet.m_123331_(signal);
        int minimum = value("minimumSignalDistance", 8, 256);
        // The maximum is clamped to at least the minimum, so the band is never empty.
        int maximum = value("maximumSignalDistance", minimum, 512);
        return squared >= (double) minimum * minimum && squared <= (double) maximum * maximum;
    }

    /** Returns whether the pad is loaded, safe, open to the sky and free of blocks and fluids up to the configured height. */
    public static boolean clear(ServerLevel world, BlockPos feet) {
        int radius = value("radius", 2, 4), height = value("clearHeight", 3, 12);
        // Only loaded areas inside the build height are checked.
        if (feet.m_123342_() <= world.m_141937_() || feet.m_123342_() + height >= world.m_151558_()
                || !world.m_46832_(feet.m_7918_(-radius, 0, -radius), feet.m_7918_(radius, height, radius))) return false;
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            BlockPos ground = feet.m_7918_(x, 0, z);
            if (!SpawnSafety.safeAt(world, ground)
                || world.m_6924_(Heightmap.Types.MOTION_BLOCKING, ground.m_123341_(), ground.m_123343_()) > ground.m_123342_()) return false;
            for (int y = 0; y < height; y++) {
                BlockState state = world.m_8055_(ground.m_6630_(y));
                if (!state.m_60819_().m_76178_() || !state.m_60812_(world, ground.m_6630_(y)).m_83281_()) return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the space the landing craft and its rotor occupy around
     * the pad is loaded and free of solid blocks and fluids.
     */
    public static boolean rotorClear(ServerLevel world, BlockPos feet) {
        // The craft space runs 8 blocks each way along x, 9 along z and 16 blocks up from above
        // the feet.
        if (feet.m_123342_() + 16 >= world.m_151558_()
            || !world.m_46832_(feet.m_7918_(-8, 1, -9), feet.m_7918_(8, 16, 9))) return false;
        for (int x = -8; x <= 8; x++) for (int z = -9; z <= 9; z++) for (int y = 1; y <= 16; y++) {
            // Below four blocks and beyond eight blocks along z, only the tail section is checked.
            boolean tailVolume = Math.abs(x) <= 2 && z >= 3;
            if ((y < 4 && !tailVolume) || (Math.abs(z) > 8 && !tailVolume)) continue;
            BlockPos point = feet.m_7918_(x, y, z);
            BlockState state = world.m_8055_(point);
            if (!state.m_60812_(world, point).m_83281_() || !state.m_60819_().m_76178_()) return false;
        }
        return true;
    }

    /** Finds a marker using the fuel threshold required for preparing a landing. */
    public static BlockPos marker(ServerLevel world, BlockPos feet) {
        return marker(world, feet, true);
    }

    /** Finds an active rescue beacon or a lit, fuelled campfire in the ring around the pad. */
    public static BlockPos marker(ServerLevel world, BlockPos feet, boolean preparing) {
        int radius = value("fireRadius", 3, 10), pad = value("radius", 2, 4);
        // Only scan when the whole ring around the pad is already loaded.
        if (!world.m_46832_(feet.m_7918_(-radius, -1, -radius), feet.m_7918_(radius, 1, radius))) return null;
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) for (int dy = -1; dy <= 1; dy++) {
            // Positions inside the pad square, using the larger of the x and z offsets, are
            // skipped, so a marker lies only in the ring.
            if (Math.max(Math.abs(x), Math.abs(z)) <= pad) continue;
            BlockPos point = feet.m_7918_(x, dy, z); BlockState found = world.m_8055_(point);
            if (found.m_60713_(LDBlocks.RESCUE_BEACON.get()) && found.m_61143_(com.torvatia.lastdays.block.RescueBeaconBlock.ACTIVE))
                return point.m_7949_();
            if (found.m_60734_() instanceof com.torvatia.lastdays.block.LegacyBonfireBlock && found.m_61143_(com.torvatia.lastdays.block.LegacyBonfireBlock.LIT)
                    && world.m_6924_(Heightmap.Types.MOTION_BLOCKING, point.m_123341_(), point.m_123343_()) <= point.m_123342_() + 1
                    // The fire must not be rained on.
                    && !world.m_46758_(point.m_7494_())
                    && world.m_7702_(point) instanceof LegacyModelBlockEntity site) {
                // Fuel is brought up to date first, since that can put the fire out before the lit
                // check.
                site.tickFuel(world);
                // The fire must still be lit after its fuel is updated and, with fuel enabled, hold enough fuel.
                if (world.m_8055_(point).m_61143_(com.torvatia.lastdays.block.LegacyBonfireBlock.LIT)
                        && (!LastDaysRules.rules(world).m_46207_(LastDaysRules.CAMPFIRE_FUEL)
                            || site.fuelTicks() >= (preparing ? value("minimumFuelTicks", 200, 72_000) : 1))) {
                    // The fire must be in line of sight from the pad.
                    BlockHitResult sight = world.m_45547_(new ClipContext(Vec3.m_82512_(feet).m_82520_(0.0D, 1.0D, 0.0D),
                        Vec3.m_82512_(point).m_82520_(0.0D, 1.0D, 0.0D), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, null));
                    if (sight.m_6662_() == HitResult.Type.MISS) return point.m_7949_();
                }
            }
        }
        return null;
    }

}
