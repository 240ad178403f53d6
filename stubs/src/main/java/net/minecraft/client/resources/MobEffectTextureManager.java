// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

/** No effect atlas is stitched here, so every effect maps to the missing sprite. */
public class MobEffectTextureManager {
    private final TextureAtlasSprite missing =
            new TextureAtlasSprite(new SpriteContents(new ResourceLocation("minecraft", "missingno")));

    public TextureAtlasSprite m_118732_(MobEffect effect) {
        return missing;
    }
}
