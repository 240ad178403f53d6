/*
 * Turns a block model id into its layer location, and builds that layer from the JSON model under
 * the block/ folder, so registering and looking up a layer use the same id.
 */
package com.torvatia.lastdays.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

public final class LegacyBlockModelLayers {
    private LegacyBlockModelLayers() {
    }

    public static ModelLayerLocation layer(String modelId) {
        // The legacy_block_ prefix keeps a block id such as "crate" (lastdays:legacy_block_crate)
        // apart from an animal layer with the same id.
        return new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("lastdays", "legacy_block_" + modelId),
            "main"
        );
    }

    public static LayerDefinition createLayer(String modelId) {
        return LegacyJsonModel.createLayer("block/" + modelId);
    }
}
