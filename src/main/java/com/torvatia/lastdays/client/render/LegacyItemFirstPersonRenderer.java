/*
 * Draws catalog items in first person with their legacy model parts. A lazily created singleton
 * builds a map from item string to model part, texture and transform, and it rebuilds that map
 * when told of a resource reload. For each stack, renderFirstPerson finds the item's entry,
 * applies a fixed base pose, then applies the item's own operations in catalog order, and draws
 * the part. It returns false and draws nothing when it has no entry for the item.
 */
package com.torvatia.lastdays.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacyItemFirstPersonRenderer {
    private static LegacyItemFirstPersonRenderer instance;
    /**
     * Keyed by the catalog item string and replaced as a whole by reloadEntries, never edited in
     * place.
     */
    private Map<String, Entry> entries;

    private LegacyItemFirstPersonRenderer() {
        reloadEntries();
    }

    public static LegacyItemFirstPersonRenderer getInstance() {
        if (instance == null) {
            instance = new LegacyItemFirstPersonRenderer();
        }
        return instance;
    }

    public void onResourceManagerReload(ResourceManager resourceManager) {
        reloadEntries();
    }

    public boolean renderFirstPerson(ItemStack stack, PoseStack poseStack, MultiBufferSource bufferSource,
                                     int packedLight) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null) {
            return false;
        }
        // The lookup uses only the registry path (m_135815_), so the namespace is not compared
        // against anything.
        Entry entry = entries.get(itemId.m_135815_());
        if (entry == null) {
            return false;
        }

        // Every pose change for this draw sits between m_85836_ and m_85849_.
        poseStack.m_85836_();
        applyOldEquippedItemBase(poseStack);
        // Order matters here: the item operations compose onto the base pose. A "translate" of 1
        // is therefore measured in the already rotated and scaled space, where the base scales by
        // 0.4 and then 1.5, a net 0.6.
        applyTransform(poseStack, entry.transform());
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110452_(entry.texture()));
        entry.root().m_104301_(poseStack, buffer, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
        return true;
    }

    private void reloadEntries() {
        // The model parts are baked from the client's current model set, which is why a reload
        // rebuilds every entry.
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        // Collectors.toMap throws IllegalStateException if two catalog entries share an item
        // string.
        entries = LegacyItemCatalog.entries().stream().collect(Collectors.toMap(
                LegacyItemCatalog.Entry::item,
                entry -> new Entry(models.m_171103_(entry.layer()), entry.texture(), entry.equipped())
        ));
    }

    /**
     * This fixed pose is shared by every item and applied before any per-item operation. Each call
     * composes onto the previous ones, so reordering the steps changes the result.
     */
    private static void applyOldEquippedItemBase(PoseStack poseStack) {
        poseStack.m_252880_(0.56F, -0.52F, -0.72F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(45.0F));
        poseStack.m_85841_(0.4F, 0.4F, 0.4F);
        poseStack.m_252880_(0.0F, -0.3F, 0.0F);
        poseStack.m_85841_(1.5F, 1.5F, 1.5F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(50.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(335.0F));
        poseStack.m_252880_(-0.9375F, -0.0625F, 0.0F);
    }

    private static void applyTransform(PoseStack poseStack, LegacyItemCatalog.Transform transform) {
        for (LegacyItemCatalog.Operation operation : transform.operations()) {
            float[] value = operation.value();
            // Scale and translate read three values, while the rotations read only the first. An
            // array that is too short throws when the item is drawn.
            switch (operation.op()) {
                case "scale" -> poseStack.m_85841_(value[0], value[1], value[2]);
                case "translate" -> poseStack.m_252880_(value[0], value[1], value[2]);
                case "rotateX" -> poseStack.m_252781_(Axis.f_252529_.m_252977_(value[0]));
                case "rotateY" -> poseStack.m_252781_(Axis.f_252436_.m_252977_(value[0]));
                case "rotateZ" -> poseStack.m_252781_(Axis.f_252403_.m_252977_(value[0]));
                // An unknown op is found only at render time, when an item using it is drawn, not
                // when the catalog loads.
                default -> throw new IllegalStateException("Unknown legacy item transform operation: " + operation.op());
            }
        }
    }

    private record Entry(ModelPart root, ResourceLocation texture, LegacyItemCatalog.Transform transform) {
    }
}
