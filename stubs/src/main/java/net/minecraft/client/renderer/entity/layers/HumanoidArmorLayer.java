// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;

/** Keeps the inner and outer armour models posed like the body; the armour itself is never drawn here. */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final A inner;
    private final A outer;

    /**
     * The model manager is ignored here; Minecraft uses it for the armour-trim atlas.
     */
    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A inner, A outer, ModelManager models) {
        super(renderer);
        this.inner = inner;
        this.outer = outer;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Both models are posed whether or not armour is worn, unlike Minecraft.
        for (A armour : java.util.List.of(inner, outer)) {
            armour.f_102808_.m_104315_(m_117386_().f_102808_);
            armour.f_102809_.m_104315_(m_117386_().f_102809_);
            armour.f_102810_.m_104315_(m_117386_().f_102810_);
            armour.f_102811_.m_104315_(m_117386_().f_102811_);
            armour.f_102812_.m_104315_(m_117386_().f_102812_);
            armour.f_102813_.m_104315_(m_117386_().f_102813_);
            armour.f_102814_.m_104315_(m_117386_().f_102814_);
        }
    }
}
