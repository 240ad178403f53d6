/*
 * Connects Forge events to MedicineActions. Each server-side player tick at the end phase
 * revalidates that player's pending treatment. Damage resets a player's recovery and interrupts
 * treatment unless the damage comes from bleeding. Death, logout and a dimension change always
 * interrupt, and each interrupt cancels the entity's own action as healer and any action aimed at
 * it as patient.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysCapabilities;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class MedicineEvents {
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_) {
            MedicineActions.tick(event.player);
        }
    }

    /**
     * Lowest priority runs after other handlers, so the amount checked is the one they left
     * behind.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.getAmount() > 0.0F && event.getEntity() instanceof Player player) {
            player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .ifPresent(data -> data.resetRecovery());
        }
        // Bleeding damage is skipped, so a bleeding patient's own blood loss does not stop the
        // bandaging meant to treat it.
        if (event.getAmount() > 0.0F
                && !SurvivalDamage.isBleeding(event.getSource())) {
            MedicineActions.interrupt(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        MedicineActions.interrupt(event.getEntity());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        MedicineActions.interrupt(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        MedicineActions.interrupt(event.getEntity());
    }
}
