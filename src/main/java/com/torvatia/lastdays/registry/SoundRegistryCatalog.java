/*
 * Reads the top-level keys of the bundled sounds.json once, when the class is first used, and
 * exposes them as an immutable list of sound ids.
 */
package com.torvatia.lastdays.registry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class SoundRegistryCatalog {
    private static final Gson GSON = new Gson();

    private static final List<String> SOUND_IDS = load();

    private SoundRegistryCatalog() {
    }

    public static List<String> soundIds() {
        return SOUND_IDS;
    }

    /**
     * Any failure is rethrown as an IllegalStateException naming the path. The missing-resource
     * exception is itself caught and becomes the cause. Because this runs in a static initializer,
     * first use of the class then fails with ExceptionInInitializerError.
     */
    private static List<String> load() {
        String path = "/assets/lastdays/sounds.json";
        try (InputStream stream = SoundRegistryCatalog.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing sound registry catalog: " + path);
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                // Only the key names are kept; the values under them are ignored.
                return List.copyOf(root.keySet());
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to load sound registry catalog: " + path, exception);
        }
    }
}
