/*
 * Turns an item model id into its layer location, and builds that layer from the JSON model under
 * the item/ folder, so registering and looking up a layer use the same id.
 */
package com.torvatia.lastdays.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

public final class LegacyItemModelLayers {
    private LegacyItemModelLayers() {
    }

    public static ModelLayerLocation layer(String modelId) {
        // The legacy_item_ prefix keeps an item id such as "knife" (lastdays:legacy_item_knife)
        // apart from animal and block layers with the same id.
        return new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("lastdays", "legacy_item_" + modelId),
            "main"
        );
    }

    public static LayerDefinition createLayer(String modelId) {
        return LegacyJsonModel.createLayer("item/" + modelId);
    }
}
