/*
 * Renders HumanNpc entities with a humanoid model built from LegacyInfectedModel.LAYER, picking a
 * texture from the NPC's kind and setting arm poses from what the NPC holds. The constructor
 * removes every CustomHeadLayer from the layer list and adds a HumanNpcClothingLayer. The nested
 * EquippedModel lets its superclass run first on each m_6839_ call, then overwrites both arm
 * poses.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.LegacyInfectedModel;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.WeaponItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Humanoid NPC renderer; the skin depends on the NPC kind.
 */
public final class HumanNpcRenderer extends HumanoidMobRenderer<HumanNpc, HumanoidModel<HumanNpc>> {
    public HumanNpcRenderer(EntityRendererProvider.Context context) {
        // EquippedModel wraps the part returned by context.m_174023_, so the held-item pose logic
        // below applies to every NPC this renderer draws.
        super(context, new EquippedModel(context.m_174023_(LegacyInfectedModel.LAYER)), 0.0625F);
        // Drops every CustomHeadLayer already in the layer list, so that layer is never drawn for
        // these NPCs.
        this.f_115291_.removeIf(CustomHeadLayer.class::isInstance);
        this.m_115326_(new HumanNpcClothingLayer<>(this));
    }

    @Override
    public ResourceLocation m_5478_(HumanNpc entity) {
        // BANDIT and TRADER each get their own texture and every other kind falls back to
        // npc_friendly; for example, BANDIT yields lastdays:textures/entities/npc_bandit.png.
        String texture = switch (entity.kind()) {
            case BANDIT -> "npc_bandit";
            case TRADER -> "npc_trader";
            default -> "npc_friendly";
        };
        return ResourceLocation.parse("lastdays:textures/entities/" + texture + ".png");
    }

    private static final class EquippedModel extends HumanoidModel<HumanNpc> {
        private EquippedModel(ModelPart root) {
            super(root);
        }

        @Override
        public void m_6839_(HumanNpc entity, float limbSwing, float limbSwingAmount, float partialTick) {
            super.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
            // Main-hand pose is EMPTY when the m_41619_ check on the main-hand stack is true. It
            // is BOW_AND_ARROW only when m_5912_ is true and the item is a WeaponItem, and ITEM
            // otherwise.
            ArmPose mainPose = entity.m_21205_().m_41619_()
                    ? ArmPose.EMPTY
                    : entity.m_5912_() && entity.m_21205_().m_41720_() instanceof WeaponItem ? ArmPose.BOW_AND_ARROW : ArmPose.ITEM;
            // An AmmoItem in the off hand counts as empty, so carried ammo never gives that arm an
            // ITEM pose.
            ArmPose offPose = entity.m_21206_().m_41619_() || entity.m_21206_().m_41720_() instanceof AmmoItem
                    ? ArmPose.EMPTY
                    : ArmPose.ITEM;
            // When m_5737_ is RIGHT, f_102816_ takes the main pose and f_102815_ the off pose; any
            // other arm swaps them.
            boolean right = entity.m_5737_() == HumanoidArm.RIGHT;
            this.f_102816_ = right ? mainPose : offPose;
            this.f_102815_ = right ? offPose : mainPose;
        }
    }
}
