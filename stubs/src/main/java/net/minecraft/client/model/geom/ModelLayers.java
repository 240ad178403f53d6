// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds just five of the real class's many vanilla layer locations.
 */
public final class ModelLayers {
    public static final ModelLayerLocation f_171162_ = vanilla("player", "main");
    public static final ModelLayerLocation f_171164_ = vanilla("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = vanilla("player", "outer_armor");
    public static final ModelLayerLocation f_171166_ = vanilla("player_slim", "main");
    public static final ModelLayerLocation f_171221_ = vanilla("wolf", "main");

    private ModelLayers() {
    }

    private static ModelLayerLocation vanilla(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
