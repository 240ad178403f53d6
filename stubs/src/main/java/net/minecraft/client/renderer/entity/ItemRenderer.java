// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final ModelManager models;
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public ItemRenderer(ModelManager models, BlockEntityWithoutLevelRenderer blockEntityRenderer) {
        this.models = models;
        this.blockEntityRenderer = blockEntityRenderer;
    }

    /** No item models are baked here, so every stack gets the missing model. */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return models.m_119409_();
    }

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        return blockEntityRenderer;
    }
}
