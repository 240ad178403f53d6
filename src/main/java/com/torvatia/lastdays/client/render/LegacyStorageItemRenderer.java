/*
 * Draws the block items of the storage blocks listed in LegacyStorageCatalog with entity-style
 * model parts instead of baked item models. One lazily created instance holds a map from each
 * catalog block to its model part, texture and optional transform. The constructor builds this map
 * and each reload rebuilds it, so rendering reads the current set. To render, it looks up the
 * stack's block, applies a pose for the display context followed by the catalog transform, and
 * draws the part with the entry's texture.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class LegacyStorageItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static LegacyStorageItemRenderer instance;

    /**
     * Keyed by Block and replaced as a whole on reload rather than changed in place.
     */
    private Map<Block, Entry> entries;

    private LegacyStorageItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        reloadEntries();
    }

    public static LegacyStorageItemRenderer getInstance() {
        if (instance == null) {
            instance = new LegacyStorageItemRenderer();
        }
        return instance;
    }

    @Override
    public void m_6213_(ResourceManager resourceManager) {
        // Rebuilds the map from the current EntityModelSet, so reloaded layer definitions replace
        // the model parts taken earlier.
        reloadEntries();
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Items that are not BlockItems draw nothing, and neither do blocks with no catalog entry.
        if (!(stack.m_41720_() instanceof BlockItem blockItem)) {
            return;
        }

        Entry entry = entries.get(blockItem.m_40614_());
        if (entry == null) {
            return;
        }

        // The pose changes stay between m_85836_ and m_85849_, so they do not carry over to
        // whatever the caller draws next.
        poseStack.m_85836_();
        applyDisplayTransform(poseStack, displayContext, entry.transform);
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110452_(entry.texture));
        entry.root.m_104301_(poseStack, buffer, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    private void reloadEntries() {
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        // Collectors.toMap throws IllegalStateException when two catalog entries resolve to the
        // same block, so each block may appear only once in the catalog.
        entries = LegacyStorageCatalog.entries().stream()
                .collect(Collectors.toMap(entry -> block(entry.block()),
                        entry -> new Entry(models.m_171103_(entry.layer()), entry.texture(), entry.transform())));
    }

    private static void applyDisplayTransform(PoseStack poseStack, ItemDisplayContext displayContext,
            LegacyStorageCatalog.Transform transform) {
        // Moves the origin to the middle of the unit block before any rotation or scale, so the
        // model turns and shrinks about its centre.
        poseStack.m_252880_(0.5F, 0.5F, 0.5F);

        if (displayContext == ItemDisplayContext.GUI) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(25.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(225.0F));
            poseStack.m_85841_(0.58F, 0.58F, 0.58F);
        } else if (displayContext.m_269069_()) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            poseStack.m_85841_(0.55F, 0.55F, 0.55F);
        } else if (displayContext == ItemDisplayContext.GROUND) {
            poseStack.m_85841_(0.38F, 0.38F, 0.38F);
        } else {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            poseStack.m_85841_(0.5F, 0.5F, 0.5F);
        }

        if (transform == null) {
            return;
        }

        // This runs after the context scale, so the offset is in scaled units: an itemYOffset of
        // 1.0 in the GUI moves the model 0.58 of a block.
        poseStack.m_252880_(0.0F, transform.itemYOffset(), 0.0F);
        if (transform.layOnBack()) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        }
        if (transform.flipLegacyY()) {
            // Negating both Y and Z has determinant +1, so this acts as a 180 degree turn about
            // the unchanged axis rather than a mirror, and face winding is kept.
            poseStack.m_85841_(1.0F, -1.0F, -1.0F);
        }
    }

    private static Block block(String name) {
        return LDBlocks.BLOCKS_BY_NAME.get(name).get();
    }

    /**
     * The part comes from the entry's layer. The transform may be null, and then only the context
     * pose applies.
     */
    private record Entry(ModelPart root, ResourceLocation texture, LegacyStorageCatalog.Transform transform) {
    }
}
