// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** No models are baked here: every lookup ends at the missing model. */
public class ModelManager {
    private final BakedModel missing = new BakedModel() {
        private final TextureAtlasSprite sprite =
                new TextureAtlasSprite(new SpriteContents(new ResourceLocation("minecraft", "missingno")));

        @Override
        public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
            return List.of();
        }

        @Override
        public boolean m_7521_() {
            return false;
        }

        @Override
        public TextureAtlasSprite m_6160_() {
            return sprite;
        }
    };

    public BakedModel m_119409_() {
        return missing;
    }
}
