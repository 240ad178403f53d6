/*
 * Draws players with the infected model and texture, and draws the first-person arm from that same
 * model through hand, which is called with a Forge arm-render event. hand puts the model's state
 * back to fixed values before drawing only the chosen arm part.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.LegacyInfectedModel;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderArmEvent;

public final class ZombiePlayerRenderer extends LivingEntityRenderer<Player, LegacyInfectedModel<Player>> {
    /**
     * The same texture serves the full-body render and the arm render in hand.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("lastdays:textures/entities/infected.png");

    public ZombiePlayerRenderer(EntityRendererProvider.Context context) {
        // The model is built from the part baked for LegacyInfectedModel.LAYER, with the shadow
        // size that model class supplies.
        super(context, new LegacyInfectedModel<>(context.m_174023_(LegacyInfectedModel.LAYER)), LegacyInfectedModel.shadow());
    }

    @Override
    public ResourceLocation m_5478_(Player object) {
        return TEXTURE;
    }

    public void hand(RenderArmEvent event) {
        // Resets two model fields and runs the model update with all-zero arguments, so state left
        // over from an earlier entity render does not carry into the arm.
        f_115290_.f_102817_ = false; f_115290_.f_102608_ = 0; f_115290_.m_6973_(event.getPlayer(), 0, 0, 0, 0, 0);
        // Any arm other than RIGHT falls to the second part.
        ModelPart part = event.getArm() == HumanoidArm.RIGHT ? f_115290_.f_102811_ : f_115290_.f_102812_;
        // These three values on the chosen part are zeroed after the update, overriding whatever
        // the update set for them.
        part.f_104205_ = 0; part.f_104204_ = 0; part.f_104203_ = 0;
        // Renders only the arm part, using the event's pose stack, buffer source and packed light,
        // with a constant overlay value.
        part.m_104301_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110446_(TEXTURE)), event.getPackedLight(), OverlayTexture.f_118083_);
    }
}
