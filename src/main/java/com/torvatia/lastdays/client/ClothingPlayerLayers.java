/*
 * Before each living entity renders, hides parts of a player model according to which equipment
 * slots that player has filled, read from ClientPlayerData's per-player data.
 */
package com.torvatia.lastdays.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class ClothingPlayerLayers {
    // Hides the vanilla skin overlay parts that are covered by worn clothing.
    @SubscribeEvent
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        // Non-players, and renderers whose model is not a PlayerModel, are left untouched.
        if (!(event.getEntity() instanceof AbstractClientPlayer player)
            || !(event.getRenderer().m_7200_() instanceof PlayerModel<?> model)) return;
        boolean shirt = !ClientPlayerData.equipment(player, 1).m_41619_();
        if (!ClientPlayerData.equipment(player, 0).m_41619_()
            || !ClientPlayerData.equipment(player, 4).m_41619_()) {
            model.f_102809_.f_104207_ = false;
        }
        // Slot 1 hides this part along with the two below it, while slot 8 hides only this one;
        // equipment returns empty for a slot past the stored array, so slot 8 counts only when the
        // array is that long.
        if (shirt || !ClientPlayerData.equipment(player, 8).m_41619_()) {
            model.f_103378_.f_104207_ = false;
        }
        if (shirt) {
            model.f_103374_.f_104207_ = false;
            model.f_103375_.f_104207_ = false;
        }
        if (!ClientPlayerData.equipment(player, 2).m_41619_()
            || !ClientPlayerData.equipment(player, 3).m_41619_()) {
            model.f_103376_.f_104207_ = false;
            model.f_103377_.f_104207_ = false;
        }
    }
}
