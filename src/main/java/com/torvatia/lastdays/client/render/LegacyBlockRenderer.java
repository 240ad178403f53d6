/*
 * Draws catalog blocks in the world. Each block entity's block is looked up in a map built from
 * the catalog and the context's baked layers. The block's FACING, or NORTH when it has none, is
 * reduced to a meta value from 0 to 3. The entry's transform name then picks an offset, an angle
 * about Axis.f_252436_ and a set of three-axis factors. The static renderPasses and
 * applyLegacyBlockTransform are shared with the item renderer, which supplies its own map and
 * always passes NORTH.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.block.LegacyModelBlock;
import com.torvatia.lastdays.registry.LDBlocks;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyBlockRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    private final Map<Block, Entry> entries;

    public LegacyBlockRenderer(BlockEntityRendererProvider.Context context) {
        // Built once per renderer instance; Collectors.toMap throws IllegalStateException if two
        // catalog entries name the same block.
        this.entries = LegacyBlockCatalog.entries().stream()
                .collect(Collectors.toMap(
                        entry -> block(entry.block()),
                        entry -> new Entry(context.m_173582_(entry.layer()), entry)
                ));
    }

    @Override
    public void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = blockEntity.m_58900_();
        Entry entry = entries.get(state.m_60734_());
        if (entry == null) {
            return;
        }

        // Blocks without a FACING property are drawn as if facing NORTH, which gives meta 0.
        Direction facing = state.m_61138_(LegacyModelBlock.FACING) ? state.m_61143_(LegacyModelBlock.FACING) : Direction.NORTH;
        poseStack.m_85836_();
        applyLegacyBlockTransform(poseStack, facing, entry.catalog.transform());
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110458_(entry.catalog.texture()));
        renderPasses(entry.root, entry.catalog, poseStack, buffer, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    /**
     * Each pass draws one named child of root with its own three factors. The m_85836_ and
     * m_85849_ calls around each pass keep one pass's factors from carrying into the next. Passes
     * run in catalog order, and the same child may appear in several passes with different
     * factors.
     */
    static void renderPasses(ModelPart root, LegacyBlockCatalog.Entry catalog, PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        for (LegacyBlockCatalog.RenderPass pass : catalog.passes()) {
            poseStack.m_85836_();
            poseStack.m_85841_(pass.scaleX(), pass.scaleY(), pass.scaleZ());
            root.m_171324_(pass.part()).m_104301_(poseStack, buffer, packedLight, packedOverlay);
            poseStack.m_85849_();
        }
    }

    static void applyLegacyBlockTransform(PoseStack poseStack, Direction facing, String transform) {
        // Facing is reduced to 0-3 first, and each case then reads its own angle table. For
        // example, a chair facing SOUTH gets meta 2 and -90 degrees, while a lamppost facing SOUTH
        // gets 0.
        int meta = legacyMeta(facing);

        switch (transform) {
            // Chair and bonfire share one angle table with offset 0.5, 1.5, 0.5 and factors 1, -1,
            // -1. The sofa case differs only in its angles, each 90 degrees less than the chair's:
            // meta 0 gives 90 for a chair and 0 for a sofa.
            case "chair", "bonfire" -> {
                poseStack.m_252880_(0.5F, 1.5F, 0.5F);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(chairRotation(meta)));
                poseStack.m_85841_(1.0F, -1.0F, -1.0F);
            }
            case "sofa" -> {
                poseStack.m_252880_(0.5F, 1.5F, 0.5F);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(sofaRotation(meta)));
                poseStack.m_85841_(1.0F, -1.0F, -1.0F);
            }
            case "tent" -> {
                // The tent offset depends on facing, for example EAST (meta 1) gives 2.25, 2.25,
                // 0.5. Its factors 1.5, -1.5, -1.3043479 are not uniform across the axes.
                float[] offset = tentOffset(meta);
                poseStack.m_252880_(offset[0], offset[1], offset[2]);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(directionalRotation(meta)));
                poseStack.m_85841_(1.5F, -1.5F, -1.3043479F);
            }
            case "lamppost" -> {
                poseStack.m_252880_(0.5F, 1.5F, 0.5F);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(directionalRotation(meta)));
                poseStack.m_85841_(1.0F, -1.0F, -1.0F);
            }
            case "well" -> {
                poseStack.m_252880_(0.5F, 1.5F, 0.5F);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(directionalRotation(meta)));
                poseStack.m_85841_(1.0F, -1.0F, -1.0F);
                // The well runs the common steps and then two extra calls. Because these come
                // after the 1, -1, -1 call, their 0.75 and 0.5 act in that already changed space.
                poseStack.m_85841_(0.75F, 0.75F, 0.75F);
                poseStack.m_252880_(0.0F, 0.5F, 0.0F);
            }
            // Any other transform name throws on every draw of that block, not when the catalog
            // loads.
            default -> throw new IllegalArgumentException("Unsupported legacy block transform: " + transform);
        }
    }

    /**
     * UP and DOWN fall through to 0, the same as NORTH.
     */
    private static int legacyMeta(Direction facing) {
        return switch (facing) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    private static float chairRotation(int meta) {
        return switch (meta) {
            case 1 -> 0.0F;
            case 2 -> -90.0F;
            case 3 -> 180.0F;
            default -> 90.0F;
        };
    }

    private static float sofaRotation(int meta) {
        return switch (meta) {
            case 1 -> -90.0F;
            case 2 -> 180.0F;
            case 3 -> 90.0F;
            default -> 0.0F;
        };
    }

    /**
     * Shared by tent, lamppost and well: NORTH gives 180, EAST 90, SOUTH 0 and WEST -90 degrees.
     */
    private static float directionalRotation(int meta) {
        return switch (meta) {
            case 1 -> 90.0F;
            case 2 -> 0.0F;
            case 3 -> -90.0F;
            default -> 180.0F;
        };
    }

    /**
     * The Y component is 2.25 for every facing; only X and Z change with it.
     */
    private static float[] tentOffset(int meta) {
        return switch (meta) {
            case 1 -> new float[] { 2.25F, 2.25F, 0.5F };
            case 2 -> new float[] { 0.5F, 2.25F, 2.25F };
            case 3 -> new float[] { -0.5F, 2.25F, 0.5F };
            default -> new float[] { 0.5F, 2.25F, -1.0F };
        };
    }

    private static Block block(String name) {
        return LDBlocks.BLOCKS_BY_NAME.get(name).get();
    }

    private record Entry(ModelPart root, LegacyBlockCatalog.Entry catalog) {}
}
