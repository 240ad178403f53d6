/*
 * Maps a storage model id to the layer location lastdays:legacy_<id> with layer "main" and builds
 * its layer from legacy_models/storage/<id>.json.
 */
package com.torvatia.lastdays.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

public final class LegacyStorageModelLayers {
    private LegacyStorageModelLayers() {
    }

    public static ModelLayerLocation layer(String modelId) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("lastdays", "legacy_" + modelId), "main");
    }

    public static LayerDefinition createLayer(String modelId) {
        return LegacyJsonModel.createLayer("storage/" + modelId);
    }
}
