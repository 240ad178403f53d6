/*
 * Builds a magazine-less variant of each reload clip for weapons whose mechanics list compatible
 * magazines and whose feed system is not break-action. For reload_tactical and reload_empty it
 * keeps the frames up to the cover-open step and cuts out the span where the hand handles the
 * magazine. It splices the rest back in, starting at the first released-hand frame, after a 0.20
 * transition. Events and sound cues are trimmed and retimed the same way. The result is stored
 * under name(source) in the clips object, which is changed in place and returned.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Set;

public final class WeaponLoadOnlyClips {
    private static final Set<String> REMOVAL = Set.of("grasp", "detach", "stow", "drop");

    private WeaponLoadOnlyClips() {
    }

    /**
     * For example, "reload_empty" becomes "reload_empty_no_magazine"; a later add writes over that
     * key again.
     */
    public static String name(String clip) {
        return clip + "_no_magazine";
    }

    public static JsonObject add(JsonObject root) {
        JsonObject mechanics = root.getAsJsonObject("mechanics");
        if (mechanics == null
            || !mechanics.has("compatibleMagazines")
            || mechanics.has("feedSystem") && mechanics.get("feedSystem").getAsString().equals("break-action")) {
            return root;
        }

        JsonObject clips = root.getAsJsonObject("clips");
        if (clips == null) {
            return root;
        }

        for (String source : new String[] { "reload_tactical", "reload_empty" }) {
            if (!clips.has(source)) {
                continue;
            }

            JsonObject input = clips.getAsJsonObject(source);
            JsonArray keyframes = input.getAsJsonArray("keyframes");
            double releaseTime = 0;
            double coverTime = -1;

            // The last stow or drop event and the last cover_open event win, since later matches
            // overwrite earlier ones; with no events the release time stays 0.
            for (JsonElement entry : input.has("events") ? input.getAsJsonArray("events") : new JsonArray()) {
                JsonObject event = entry.getAsJsonObject();
                String type = event.get("type").getAsString();
                if (type.equals("stow") || type.equals("drop")) {
                    releaseTime = event.get("time").getAsDouble();
                }
                if (type.equals("cover_open")) {
                    coverTime = event.get("time").getAsDouble();
                }
            }

            int releaseIndex = -1;
            for (int index = 0; index < keyframes.size(); index++) {
                JsonObject frame = keyframes.get(index).getAsJsonObject();
                // The cut point is the first frame at or after the release time whose owner is
                // "none"; without one the whole call fails.
                if (frame.get("time").getAsDouble() >= releaseTime && frame.get("owner").getAsString().equals("none")) {
                    releaseIndex = index;
                    break;
                }
            }
            if (releaseIndex < 0) {
                throw new IllegalArgumentException("Missing released-hand frame for " + source);
            }

            double originalCut = keyframes.get(releaseIndex).getAsJsonObject().get("time").getAsDouble();
            double prefixEnd = 0;
            // Without a cover_open event the kept prefix ends at time 0; with one, it ends at the
            // first frame from the cover time on whose hand target is not the magazine, or stays 0
            // if no frame qualifies.
            if (coverTime >= 0) {
                for (JsonElement entry : keyframes) {
                    JsonObject frame = entry.getAsJsonObject();
                    if (frame.get("time").getAsDouble() >= coverTime
                        && !frame.get("handTarget").getAsString().equals("magazine")) {
                        prefixEnd = frame.get("time").getAsDouble();
                        break;
                    }
                }
            }

            double transition = 0.20;
            // Worked example: prefixEnd 0.5 and originalCut 1.4 give cut 0.7, so a source frame at
            // 1.9 lands at 1.2; frames after 0.5 and before the release frame are dropped.
            double cut = prefixEnd + transition;
            JsonObject output = input.deepCopy();
            JsonArray outputFrames = new JsonArray();

            for (JsonElement entry : keyframes) {
                JsonObject frame = entry.getAsJsonObject();
                if (frame.get("time").getAsDouble() <= prefixEnd) {
                    outputFrames.add(frame.deepCopy());
                }
            }
            for (int index = releaseIndex; index < keyframes.size(); index++) {
                JsonObject frame = keyframes.get(index).getAsJsonObject().deepCopy();
                frame.addProperty("time", cut + frame.get("time").getAsDouble() - originalCut);
                outputFrames.add(frame);
            }
            output.add("keyframes", outputFrames);

            for (String channel : new String[] { "events", "soundCues" }) {
                if (!input.has(channel)) {
                    continue;
                }

                JsonArray outputChannel = new JsonArray();
                for (JsonElement entry : input.getAsJsonArray(channel)) {
                    JsonObject value = entry.getAsJsonObject();
                    double time = value.get("time").getAsDouble();
                    // Items strictly between prefixEnd and originalCut fall in the removed span,
                    // and grasp, detach, stow and drop events are dropped at any time. Items at or
                    // before prefixEnd keep their time; items at or after originalCut shift by cut
                    // minus originalCut.
                    boolean removed = time > prefixEnd && time < originalCut
                        || channel.equals("events") && REMOVAL.contains(value.get("type").getAsString());
                    if (removed) {
                        continue;
                    }
                    JsonObject copy = value.deepCopy();
                    if (time >= originalCut) {
                        copy.addProperty("time", cut + time - originalCut);
                    }
                    outputChannel.add(copy);
                }
                output.add(channel, outputChannel);
            }

            // Duration shifts by the same offset: 2.5 with originalCut 1.4 and cut 0.7 becomes
            // 1.8.
            output.addProperty("duration", cut + input.get("duration").getAsDouble() - originalCut);
            output.addProperty("sourceClip", source);
            output.addProperty("withoutInstalledMagazine", true);
            clips.add(name(source), output);
        }

        return root;
    }
}
