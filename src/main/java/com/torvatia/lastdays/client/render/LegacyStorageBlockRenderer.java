/*
 * Renders storage block entities with the legacy model part and texture that LegacyStorageCatalog
 * lists for their block. The constructor bakes one entry per catalog row, keyed by the registered
 * block. Each render looks up the block of the entity's state, reads its facing, and applies the
 * StorageGeometry pose for that block name and facing before drawing.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.StorageGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyStorageBlockRenderer implements BlockEntityRenderer<StorageBlockEntity> {
    private final Map<Block, Entry> entries;

    public LegacyStorageBlockRenderer(BlockEntityRendererProvider.Context context) {
        // Collectors.toMap throws IllegalStateException if two catalog rows name the same block.
        // block() throws if a name is not in LDBlocks.BLOCKS_BY_NAME.
        entries = LegacyStorageCatalog.entries().stream().collect(Collectors.toMap(
                entry -> block(entry.block()),
                entry -> new Entry(context.m_173582_(entry.layer()), entry.texture(), entry.block())
        ));
    }

    @Override
    public void m_6922_(StorageBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = blockEntity.m_58900_();
        Entry entry = entries.get(state.m_60734_());
        // Blocks without a catalog row draw nothing.
        if (entry == null) {
            return;
        }

        // States that lack the FACING property are drawn as if facing NORTH.
        Direction facing = state.m_61138_(StorageBlock.FACING)
                ? state.m_61143_(StorageBlock.FACING)
                : Direction.NORTH;
        poseStack.m_85836_();
        applyTransform(poseStack, facing, entry.geometryId);
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110452_(entry.texture));
        entry.root.m_104301_(poseStack, buffer, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    private static Block block(String name) {
        return LDBlocks.BLOCKS_BY_NAME.get(name).get();
    }

    private record Entry(ModelPart root, ResourceLocation texture, String geometryId) {
    }

    private static void applyTransform(PoseStack poseStack, Direction facing, String geometryId) {
        StorageGeometry.Pose transform = StorageGeometry.pose(geometryId, facing);
        // A missing pose throws during rendering instead of drawing the block unposed.
        if (transform == null) {
            throw new IllegalStateException("Missing block pose: " + geometryId);
        }
        // The steps run as translate, then rotation about Y, then rotation about X, then scale.
        // Because each step composes onto the last, the scale acts in the already rotated frame.
        poseStack.m_85837_(transform.x(), transform.y(), transform.z());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(transform.rotateY()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(transform.rotateX()));
        poseStack.m_85841_(transform.scaleX(), transform.scaleY(), transform.scaleZ());
    }
}
