/*
 * Reads the utility vehicle's block parts once, at class load, from a bundled JSON file into an
 * immutable list, and intersects traces against them. hit() rotates a world-space segment into the
 * car's local frame, tests each part box there, keeps the nearest hit to the start and rotates it
 * back to world space. A missing file, an IO error or any bad part throws IllegalStateException,
 * failing the class initialisation.
 */
package com.torvatia.lastdays.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Loads the utility vehicle's block parts from a bundled JSON file and tests traces against them. */
public final class VehicleGeometry {
    /**
     * Position and size are in the car's unrotated local frame, with x, y, z as the minimum corner
     * and w, h, d as the extents.
     */
    public record Part(BlockState block, double x, double y, double z,
                       float w, float h, float d, boolean wheel) {
        AABB bounds() { return new AABB(x, y, z, x + w, y + h, z + d); }
    }

    /**
     * Parsed on first use of the class and shared by every caller.
     */
    private static final List<Part> PARTS = read();
    private VehicleGeometry() {}

    public static List<Part> parts() { return PARTS; }

    private static List<Part> read() {
        try (InputStream stream = VehicleGeometry.class.getResourceAsStream(
                "/assets/lastdays/content/utility_vehicle_visual.json")) {
            if (stream == null) throw new IllegalStateException("Missing vehicle geometry");
            ArrayList<Part> parts = new ArrayList<>();
            for (JsonElement value : JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("parts")) {
                JsonObject part = value.getAsJsonObject();
                // Each part needs "at" and "size" arrays of three numbers and a block id; "wheel"
                // is optional and defaults to false.
                JsonArray at = part.getAsJsonArray("at"), size = part.getAsJsonArray("size");
                // An id missing from the block registry resolves to air, which the check below
                // rejects.
                BlockState block = BuiltInRegistries.f_256975_
                        .m_7745_(ResourceLocation.parse(part.get("block").getAsString())).m_49966_();
                Part result = new Part(block, at.get(0).getAsDouble(), at.get(1).getAsDouble(),
                        at.get(2).getAsDouble(), size.get(0).getAsFloat(), size.get(1).getAsFloat(),
                        size.get(2).getAsFloat(), part.has("wheel") && part.get("wheel").getAsBoolean());
                // Air blocks and non-positive sizes reject the whole file.
                if (block.m_60795_() || result.w <= 0 || result.h <= 0 || result.d <= 0)
                    throw new IllegalStateException("Invalid vehicle part");
                parts.add(result);
            }
            return List.copyOf(parts);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Intersects the trace with the car's rotated parts and returns the nearest hit in world space. */
    public static Optional<Vec3> hit(UtilityVehicleEntity car, Vec3 start, Vec3 end) {
        float angle = (float)Math.toRadians(car.m_146908_());
        // Both ends are shifted to the car's origin and rotated by its yaw, so each part box can
        // stay axis-aligned.
        Vec3 localStart = start.m_82546_(car.m_20182_()).m_82524_(angle);
        Vec3 localEnd = end.m_82546_(car.m_20182_()).m_82524_(angle);
        Vec3 nearest = null;
        double distance = Double.MAX_VALUE;
        for (Part part : PARTS) {
            // Wheel parts with negative x are skipped when the car reports no wheels.
            if (part.wheel && !car.wheels() && part.x < 0) continue;
            AABB box = part.bounds();
            // A start inside a box counts as a hit at distance zero.
            Optional<Vec3> found = box.m_82390_(localStart) ? Optional.of(localStart)
                    : box.m_82371_(localStart, localEnd);
            // Distances are compared squared, which keeps the same order.
            if (found.isPresent() && found.get().m_82557_(localStart) < distance) {
                nearest = found.get();
                distance = nearest.m_82557_(localStart);
            }
        }
        // The inverse rotation and offset return the hit to world space.
        return nearest == null ? Optional.empty()
                : Optional.of(nearest.m_82524_(-angle).m_82549_(car.m_20182_()));
    }
}
