/*
 * Loads the weapon attachment list once, from legacy_models/weapon_attachment/catalog.json, when
 * the class initialises, and offers lookups over it. Each JSON entry becomes an Entry holding its
 * code, default model, the layer derived from that model, a texture under the lastdays namespace,
 * per-weapon transforms and optional per-weapon model overrides. The list and its maps are
 * immutable copies, so every caller shares one read-only view. Transforms reuse the Vec3f type of
 * LegacyWeaponCatalog.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.client.model.LegacyWeaponModelLayers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public final class LegacyWeaponAttachmentCatalog {
    /**
     * Filled during class initialisation, so an exception while loading makes class initialisation
     * fail instead of leaving a partly filled list.
     */
    private static final List<Entry> ENTRIES = load();

    private LegacyWeaponAttachmentCatalog() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * Linear scan that returns the first entry whose code equals the argument, or null when none
     * does. A null code matches nothing.
     */
    public static Entry byCode(String code) {
        for (Entry entry : ENTRIES) {
            if (entry.code().equals(code)) {
                return entry;
            }
        }
        return null;
    }

    private static List<Entry> load() {
        JsonObject root = LegacyJsonModel.readJson("legacy_models/weapon_attachment/catalog.json");
        List<Entry> entries = new ArrayList<>();
        root.getAsJsonArray("entries").forEach(element -> {
            JsonObject object = element.getAsJsonObject();
            String model = object.get("model").getAsString();
            // The texture value is put into a path, so "scope" becomes
            // lastdays:textures/models/scope.png. weaponTransforms is read for every entry, while
            // weaponModels may be absent.
            entries.add(new Entry(object.get("code").getAsString(),
                    model,
                    LegacyWeaponModelLayers.attachmentLayer(model),
                    ResourceLocation.fromNamespaceAndPath("lastdays", "textures/models/" + object.get("texture").getAsString() + ".png"),
                    parseWeaponTransforms(object.getAsJsonObject("weaponTransforms")),
                    parseWeaponModels(object.getAsJsonObject("weaponModels"))));
        });
        return List.copyOf(entries);
    }

    private static Map<String, String> parseWeaponModels(JsonObject object) {
        if (object == null) {
            // A missing weaponModels object gives an empty map, so modelFor then always returns
            // the default model.
            return Map.of();
        }
        Map<String, String> variants = new HashMap<>();
        object.entrySet().forEach(entry -> variants.put(entry.getKey(), entry.getValue().getAsString()));
        return Map.copyOf(variants);
    }

    private static Map<String, Transform> parseWeaponTransforms(JsonObject object) {
        Map<String, Transform> transforms = new HashMap<>();
        // Each key is a weapon name. Missing rotation or translation arrays become zero, missing
        // scale and beamScale become one, and a missing parentAssembly becomes an empty string.
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonObject transform = entry.getValue().getAsJsonObject();
            transforms.put(entry.getKey(), new Transform(
                    vec(transform.getAsJsonArray("rotation"), new LegacyWeaponCatalog.Vec3f(0.0F, 0.0F, 0.0F)),
                    vec(transform.getAsJsonArray("translation"), new LegacyWeaponCatalog.Vec3f(0.0F, 0.0F, 0.0F)),
                    vec(transform.getAsJsonArray("scale"), new LegacyWeaponCatalog.Vec3f(1.0F, 1.0F, 1.0F)),
                    vec(transform.getAsJsonArray("beamScale"), new LegacyWeaponCatalog.Vec3f(1.0F, 1.0F, 1.0F)),
                    transform.has("parentAssembly") ? transform.get("parentAssembly").getAsString() : ""));
        }
        return Map.copyOf(transforms);
    }

    private static LegacyWeaponCatalog.Vec3f vec(JsonArray array, LegacyWeaponCatalog.Vec3f fallback) {
        if (array == null) {
            return fallback;
        }
        // Reads only the first three elements as x, y and z and ignores any further ones.
        return new LegacyWeaponCatalog.Vec3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    public record Entry(String code, String model, ModelLayerLocation layer, ResourceLocation texture,
            Map<String, Transform> weaponTransforms, Map<String, String> weaponModels) {
        public String modelFor(String weapon) {
            // Returns the model set for that weapon when there is one, otherwise the entry's
            // default model.
            return weaponModels.getOrDefault(weapon, model);
        }

        public Set<String> models() {
            // Collects every model the entry can use without repeats: with model "a" and
            // weaponModels {rifle: "b", pistol: "a"}, the result is {a, b}.
            HashSet<String> result = new HashSet<>(weaponModels.values());
            result.add(model);
            return Set.copyOf(result);
        }

        public Transform transform(String weapon) {
            // Null when the catalog gives no transform for that weapon.
            return weaponTransforms.get(weapon);
        }
    }

    public record Transform(LegacyWeaponCatalog.Vec3f rotation,
            LegacyWeaponCatalog.Vec3f translation,
            LegacyWeaponCatalog.Vec3f scale,
            LegacyWeaponCatalog.Vec3f beamScale,
            String parentAssembly) {
    }
}
