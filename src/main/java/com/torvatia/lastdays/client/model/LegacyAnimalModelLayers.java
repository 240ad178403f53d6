/*
 * Turns an animal model id into its layer location, and builds that layer from the JSON model
 * under the animal/ folder, so registering and looking up a layer use the same id.
 */
package com.torvatia.lastdays.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

public final class LegacyAnimalModelLayers {
    private LegacyAnimalModelLayers() {
    }

    public static ModelLayerLocation layer(String modelId) {
        // For example, "cow" becomes lastdays:legacy_cow with layer name main; the id must be a
        // valid resource path.
        return new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("lastdays", "legacy_" + modelId),
            "main"
        );
    }

    public static LayerDefinition createLayer(String modelId) {
        return LegacyJsonModel.createLayer("animal/" + modelId);
    }
}
