/*
 * Draws catalog blocks held as items. It applies a per-display-context rotation and scale, then
 * reuses the block renderer's transform and pass drawing with a fixed NORTH facing. A single
 * lazily created instance keeps a block-to-model map. That map is rebuilt from the current entity
 * model set whenever m_6213_ is called.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.registry.LDBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class LegacyBlockItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static LegacyBlockItemRenderer instance;

    /**
     * Replaced as a whole by reloadEntries; keys are resolved Block objects, and each value pairs
     * the baked root part with its catalog entry.
     */
    private Map<Block, Entry> entries;

    private LegacyBlockItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        reloadEntries();
    }

    public static LegacyBlockItemRenderer getInstance() {
        if (instance == null) {
            instance = new LegacyBlockItemRenderer();
        }
        return instance;
    }

    @Override
    public void m_6213_(ResourceManager resourceManager) {
        // Only the model parts are fetched anew here; the catalog list was read once and stays the
        // same.
        reloadEntries();
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Stacks whose item is not a BlockItem, and blocks absent from the catalog, draw nothing.
        if (!(stack.m_41720_() instanceof BlockItem blockItem)) {
            return;
        }

        Entry entry = entries.get(blockItem.m_40614_());
        if (entry == null) {
            return;
        }

        poseStack.m_85836_();
        // The display transform is applied before the shared block transform. That block transform
        // always receives NORTH, so every held item shows the meta 0 orientation of its transform
        // table.
        applyDisplayTransform(poseStack, displayContext, entry.catalog.itemScale());
        LegacyBlockRenderer.applyLegacyBlockTransform(poseStack, Direction.NORTH, entry.catalog.transform());
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110458_(entry.catalog.texture()));
        LegacyBlockRenderer.renderPasses(entry.root, entry.catalog, poseStack, buffer, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    private void reloadEntries() {
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        // Collectors.toMap throws IllegalStateException if two catalog entries name the same
        // block.
        entries = LegacyBlockCatalog.entries().stream()
                .collect(Collectors.toMap(
                        entry -> block(entry.block()),
                        entry -> new Entry(models.m_171103_(entry.layer()), entry)
                ));
    }

    private static void applyDisplayTransform(PoseStack poseStack, ItemDisplayContext displayContext, float itemScale) {
        // The opening and closing 0.5 and -0.5 calls wrap the context steps. With the default
        // itemScale of 0.5, the factor works out as follows: 0.5 in GUI, 0.425 where m_269069_ is
        // true, 0.275 on the ground and 0.4 in every other context. GUI also adds 25 degrees about
        // Axis.f_252529_ and 225 degrees about Axis.f_252436_.
        poseStack.m_252880_(0.5F, 0.5F, 0.5F);
        if (displayContext == ItemDisplayContext.GUI) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(25.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(225.0F));
            poseStack.m_85841_(itemScale, itemScale, itemScale);
        } else if (displayContext.m_269069_()) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            poseStack.m_85841_(itemScale * 0.85F, itemScale * 0.85F, itemScale * 0.85F);
        } else if (displayContext == ItemDisplayContext.GROUND) {
            poseStack.m_85841_(itemScale * 0.55F, itemScale * 0.55F, itemScale * 0.55F);
        } else {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            poseStack.m_85841_(itemScale * 0.8F, itemScale * 0.8F, itemScale * 0.8F);
        }
        poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
    }

    private static Block block(String name) {
        return LDBlocks.BLOCKS_BY_NAME.get(name).get();
    }

    private record Entry(ModelPart root, LegacyBlockCatalog.Entry catalog) {}
}
