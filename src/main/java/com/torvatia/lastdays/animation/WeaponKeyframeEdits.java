/*
 * Checks a set of per-frame visual overrides and writes them into a deep copy of a weapon
 * animation document. It then passes the copy to WeaponLoadOnlyClips.add, so the derived
 * magazine-less clips are built from the edited frames. Edits are keyed by clip name, then frame
 * index, then channel name, mapping to a number array. Any bad key, index, channel, length or
 * value throws IllegalArgumentException, and because every write goes to the copy, the source
 * stays unchanged.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public final class WeaponKeyframeEdits {
    private WeaponKeyframeEdits() {
    }

    public static JsonObject apply(JsonObject source, JsonObject edits) {
        JsonObject output = source.deepCopy();

        if (edits == null) {
            return WeaponLoadOnlyClips.add(output);
        }

        for (Map.Entry<String, JsonElement> clip : edits.entrySet()) {
            if (!output.getAsJsonObject("clips").has(clip.getKey())) {
                throw new IllegalArgumentException("Unknown clip");
            }

            JsonArray keyframes = output.getAsJsonObject("clips")
                .getAsJsonObject(clip.getKey())
                .getAsJsonArray("keyframes");

            for (Map.Entry<String, JsonElement> frame : clip.getValue().getAsJsonObject().entrySet()) {
                // Only positive decimal indices without a leading zero pass, so frame 0 can't be
                // edited; a number too large for int makes parseInt throw NumberFormatException,
                // itself an IllegalArgumentException.
                if (!frame.getKey().matches("[1-9][0-9]*")) {
                    throw new IllegalArgumentException("Invalid frame");
                }

                int index = Integer.parseInt(frame.getKey());
                // The last keyframe is protected too: with 5 keyframes only indices 1, 2 and 3 are
                // accepted.
                if (index >= keyframes.size() - 1) {
                    throw new IllegalArgumentException("Protected return frame");
                }

                for (Map.Entry<String, JsonElement> channel : frame.getValue().getAsJsonObject().entrySet()) {
                    int arity = switch (channel.getKey()) {
                        case "weapon" -> 6;
                        case "gripOffset", "handOffset" -> 3;
                        default -> throw new IllegalArgumentException("Invalid visual channel");
                    };

                    JsonArray values = channel.getValue().getAsJsonArray();
                    if (values.size() != arity) {
                        throw new IllegalArgumentException("Invalid values");
                    }

                    for (int value = 0; value < arity; value++) {
                        double number = values.get(value).getAsDouble();
                        // The last three weapon values may reach magnitude 180; all other values
                        // are capped at 0.65.
                        double limit = channel.getKey().equals("weapon") && value >= 3 ? 180.0 : 0.65;
                        if (!Double.isFinite(number) || Math.abs(number) > limit) {
                            throw new IllegalArgumentException("Invalid offset");
                        }
                    }

                    keyframes.get(index).getAsJsonObject().add(channel.getKey(), values.deepCopy());
                }
            }
        }

        return WeaponLoadOnlyClips.add(output);
    }
}
