/*
 * Validates a weapon animation profile read from JSON and samples its named clips. The constructor
 * deep-copies the data and checks every clip: keyframe times must be finite, strictly increasing,
 * start at 0 and end exactly at the clip duration, and each of the four channels must hold six
 * finite numbers. sample clamps the time into the clip and eases every channel and the bolt value
 * between the bracketing keyframes. Label and magazine fields come from the earlier keyframe. When
 * that keyframe puts the magazine in hand, the first three support hand values are recomputed from
 * the magazine pose and rig data.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Immutable weapon interaction clips for one model profile. */
public final class WeaponAnimationProfile {
    public record Pose(Map<String, double[]> channels, double bolt, String label,
                       String magazineOwner, boolean magazineVisible) {
    }

    /**
     * Each channel holds six numbers; for the magazine, sample reads the first three as a position
     * and the last three as angles in degrees.
     */
    private static final String[] CHANNELS = {"weapon", "supportHand", "gripHand", "magazine"};

    private final JsonObject data;

    public WeaponAnimationProfile(JsonObject data) {
        // Only schema version 1 is accepted.
        if (data.get("schemaVersion").getAsInt() != 1) {
            throw new IllegalArgumentException("Unsupported weapon animation schema");
        }
        // The deep copy keeps later edits to the caller's object from bypassing the checks below.
        this.data = data.deepCopy();
        for (Map.Entry<String, JsonElement> entry : this.data.getAsJsonObject("clips").entrySet()) {
            JsonObject clip = entry.getValue().getAsJsonObject();
            JsonArray frames = clip.getAsJsonArray("keyframes");
            // Starting at -1 lets a first keyframe at 0 pass the strict-order check, while equal
            // times are still rejected.
            double last = -1.0D;
            for (JsonElement element : frames) {
                JsonObject frame = element.getAsJsonObject();
                double time = frame.get("time").getAsDouble();
                if (!Double.isFinite(time) || time <= last) {
                    throw new IllegalArgumentException("Unordered keyframes in " + entry.getKey());
                }
                last = time;
                for (String channel : CHANNELS) {
                    JsonArray values = frame.getAsJsonArray(channel);
                    if (values.size() != 6) throw new IllegalArgumentException("Invalid pose: " + channel);
                    for (JsonElement value : values) {
                        if (!Double.isFinite(value.getAsDouble())) {
                            throw new IllegalArgumentException("Non-finite pose");
                        }
                    }
                }
            }
            // An empty clip, a first time other than 0, or a last time not exactly equal to
            // duration is rejected, so sample can always read frame 0 and the clamp to duration
            // ends on a real keyframe.
            if (frames.isEmpty() || frames.get(0).getAsJsonObject().get("time").getAsDouble() != 0.0D
                    || last != clip.get("duration").getAsDouble()) {
                throw new IllegalArgumentException("Missing clip endpoints: " + entry.getKey());
            }
        }
    }

    public static WeaponAnimationProfile load(String modelId) {
        // The id may hold only lowercase letters, digits and underscores, so it cannot add slashes
        // or dots to the resource path.
        if (!modelId.matches("[a-z0-9_]+")) throw new IllegalArgumentException("Invalid model id");
        String resource = "/assets/lastdays/animations/weapons/" + modelId + ".json";
        try (InputStream stream = WeaponAnimationProfile.class.getResourceAsStream(resource)) {
            // getResourceAsStream returns null for a missing resource, which becomes an argument
            // error; read failures become IllegalStateException.
            if (stream == null) throw new IllegalArgumentException("Missing weapon profile: " + resource);
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return new WeaponAnimationProfile(new Gson().fromJson(reader, JsonObject.class));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read weapon profile: " + resource, exception);
        }
    }

    public double duration(String name) {
        return clip(name).get("duration").getAsDouble();
    }

    public Pose sample(String name, double time) {
        if (!Double.isFinite(time)) throw new IllegalArgumentException("Non-finite animation time");
        JsonObject clip = clip(name);
        // The time is clamped to [0, duration], and from becomes the last keyframe at or before t.
        // With keyframes at 0, 0.5 and 1.0 and t 0.75, from is 0.5, to is 1.0 and u is 0.5. At t
        // equal to duration, from equals to and u is 0.
        double t = Math.max(0.0D, Math.min(time, duration(name)));
        JsonArray frames = clip.getAsJsonArray("keyframes");
        JsonObject from = frames.get(0).getAsJsonObject();
        JsonObject to = from;
        for (int i = 1; i < frames.size(); i++) {
            to = frames.get(i).getAsJsonObject();
            if (t < to.get("time").getAsDouble()) break;
            from = to;
        }
        double start = from.get("time").getAsDouble();
        double end = to.get("time").getAsDouble();
        double u = start == end ? 0.0D : (t - start) / (end - start);
        // The same smoothstep curve eases every channel and the bolt.
        u = u * u * (3.0D - 2.0D * u);
        Map<String, double[]> channels = new LinkedHashMap<>();
        for (String channel : CHANNELS) {
            double[] values = new double[6];
            JsonArray fromValues = from.getAsJsonArray(channel);
            JsonArray toValues = to.getAsJsonArray(channel);
            for (int i = 0; i < 6; i++) {
                values[i] = mix(fromValues.get(i).getAsDouble(), toValues.get(i).getAsDouble(), u);
            }
            channels.put(channel, values);
        }
        // Magazine ownership, label and visibility switch at keyframes rather than blending, and
        // are taken from the earlier frame.
        if ("hand".equals(from.get("magazineOwner").getAsString())) {
            JsonObject rig = data.getAsJsonObject("rig");
            // The grasp offset is rotated by the magazine angles about X, then Y, then Z, each a
            // right-handed rotation about its axis.
            JsonArray grasp = rig.getAsJsonArray("magazineGrasp");
            double x = grasp.get(0).getAsDouble();
            double y = grasp.get(1).getAsDouble();
            double z = grasp.get(2).getAsDouble();
            double[] mag = channels.get("magazine");
            double[] hand = channels.get("supportHand");
            double rx = Math.toRadians(mag[3]);
            double ry = Math.toRadians(mag[4]);
            double rz = Math.toRadians(mag[5]);
            double nextY = y * Math.cos(rx) - z * Math.sin(rx);
            z = y * Math.sin(rx) + z * Math.cos(rx);
            y = nextY;
            double nextX = x * Math.cos(ry) + z * Math.sin(ry);
            z = -x * Math.sin(ry) + z * Math.cos(ry);
            x = nextX;
            nextX = x * Math.cos(rz) - y * Math.sin(rz);
            y = x * Math.sin(rz) + y * Math.cos(rz);
            x = nextX;
            double[] offset = {x, y, z};
            JsonArray pivot = rig.getAsJsonArray("magazinePivot");
            JsonArray origin = rig.getAsJsonArray("modelOrigin");
            double scale = rig.get("modelScale").getAsDouble();
            // Hand position is the rotated grasp plus the magazine position plus the scaled
            // pivot-minus-origin offset with Y negated. Pivot y 2, origin y 0 and scale 0.5 add -1
            // to Y. The hand rotations stay blended.
            for (int i = 0; i < 3; i++) {
                hand[i] = offset[i] + mag[i]
                        + (pivot.get(i).getAsDouble() - origin.get(i).getAsDouble()) * scale * (i == 1 ? -1 : 1);
            }
        }
        return new Pose(channels, mix(from.get("bolt").getAsDouble(), to.get("bolt").getAsDouble(), u),
                from.get("label").getAsString(), from.get("magazineOwner").getAsString(),
                from.get("magazineVisible").getAsBoolean());
    }

    private JsonObject clip(String name) {
        JsonObject clip = data.getAsJsonObject("clips").getAsJsonObject(name);
        // getAsJsonObject returns null for an absent member, so an unknown name becomes an
        // argument error here.
        if (clip == null) throw new IllegalArgumentException("Unknown animation: " + name);
        return clip;
    }

    private static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
