package com.torvatia.lastdays.client.render;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's survivor skin and the rule for when a player wears it: players without a loaded skin
 * of their own fall back to it, everyone else keeps their own texture and arm width.
 */
public final class SurvivorSkin {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("lastdays", "textures/entities/survivor.png");

    private SurvivorSkin() {
    }

    /** The survivor skin itself, also the placeholder when no player is involved. */
    public static ResourceLocation texture() {
        return TEXTURE;
    }

    /** True when the player has no loaded skin, so the survivor skin replaces the default one. */
    public static boolean fallback(AbstractClientPlayer player) {
        return !player.isSkinLoaded();
    }

    public static ResourceLocation texture(AbstractClientPlayer player) {
        return fallback(player) ? TEXTURE : player.getSkinTextureLocation();
    }

    /** The survivor skin has wide arms; a player's own skin keeps its model. */
    public static boolean slim(AbstractClientPlayer player) {
        return !fallback(player) && "slim".equals(player.getModelName());
    }
}
