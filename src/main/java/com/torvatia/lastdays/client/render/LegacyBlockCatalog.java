/*
 * Parses the block catalog JSON once, when the class is first initialised, into immutable entries.
 * Each entry pairs a block name with its model layer, texture, transform name, item scale and
 * ordered render passes. Both renderers build their per-block maps from entries(), so an exception
 * while parsing surfaces as a class initialisation error for every caller.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyBlockModelLayers;
import com.torvatia.lastdays.client.model.LegacyJsonModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public final class LegacyBlockCatalog {
    /**
     * Built eagerly during static initialisation and never reread afterwards, so later resource
     * reloads see the same list.
     */
    private static final List<Entry> ENTRIES = load();

    private LegacyBlockCatalog() {}

    public static List<Entry> entries() {
        return ENTRIES;
    }

    private static List<Entry> load() {
        JsonObject root = LegacyJsonModel.readJson("legacy_models/block/catalog.json");
        List<Entry> entries = new ArrayList<>();

        // Each entry needs the keys block, model, texture, transform and passes; Gson returns null
        // for an absent key, so the load fails there. Only itemScale is optional, and it defaults
        // to 0.5.
        root.getAsJsonArray("entries").forEach(element -> {
            JsonObject object = element.getAsJsonObject();
            String model = object.get("model").getAsString();
            // The texture value becomes a path under lastdays:textures/models with ".png"
            // appended, so "a/b" resolves to lastdays:textures/models/a/b.png.
            entries.add(new Entry(
                    object.get("block").getAsString(),
                    model,
                    LegacyBlockModelLayers.layer(model),
                    ResourceLocation.fromNamespaceAndPath("lastdays", "textures/models/" + object.get("texture").getAsString() + ".png"),
                    object.get("transform").getAsString(),
                    object.has("itemScale") ? object.get("itemScale").getAsFloat() : 0.5F,
                    parsePasses(object)
            ));
        });

        return List.copyOf(entries);
    }

    private static List<RenderPass> parsePasses(JsonObject object) {
        List<RenderPass> passes = new ArrayList<>();
        JsonArray array = object.getAsJsonArray("passes");
        for (int index = 0; index < array.size(); index++) {
            JsonObject pass = array.get(index).getAsJsonObject();
            float scaleX = 1.0F;
            float scaleY = 1.0F;
            float scaleZ = 1.0F;
            // A pass without scale stays at 1, 1, 1; a present scale array must hold at least
            // three numbers, read in X, Y, Z order.
            if (pass.has("scale")) {
                JsonArray scale = pass.getAsJsonArray("scale");
                scaleX = scale.get(0).getAsFloat();
                scaleY = scale.get(1).getAsFloat();
                scaleZ = scale.get(2).getAsFloat();
            }
            passes.add(new RenderPass(
                    pass.get("part").getAsString(),
                    scaleX,
                    scaleY,
                    scaleZ
            ));
        }
        // Pass order is kept as written in the JSON, because renderPasses draws them in list
        // order.
        return List.copyOf(passes);
    }

    public record Entry(
            String block,
            String model,
            ModelLayerLocation layer,
            ResourceLocation texture,
            String transform,
            float itemScale,
            List<RenderPass> passes
    ) {}

    public record RenderPass(String part, float scaleX, float scaleY, float scaleZ) {}
}
