/*
 * Applies two per-tick survival effects to a player from the mod's stored player data. Bleeding
 * deals damage in pulses and lets the wound weaken over time. Rest restores one health after an
 * unbroken wait. Both methods read and change the same LastDaysPlayerData, and bleeding only
 * pulses on ticks where that data's survival counter sits at zero.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysPlayerData;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

public final class SurvivalRecovery {
    private SurvivalRecovery() {}

    /** Bleeding: a pulse of damage scaled by wound severity whenever the survival tick wraps to zero. */
    public static void bleeding(Player player, LastDaysPlayerData data) {
        if (data.bleeding() <= 0) return;
        // Damage uses the current severity before the decay step can lower it. Severity 1 costs
        // 0.5 health per pulse, so twelve pulses take health from 20 to 14.
        if (data.survivalTicks() == 0) {
            player.m_6469_(SurvivalDamage.bleeding(player.m_9236_()), data.bleeding() * 0.5F);
        }
        data.advanceBleedingTick();
    }

    /** Rest: slowly restores health while the player is fed, hydrated and calm; otherwise the wait is reset. */
    public static void rest(Player player, LastDaysPlayerData data) {
        boolean thirst = LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.THIRST);
        // Any failing guard restarts the wait instead of pausing it. With the natural-regeneration
        // rule on and food at 18 or more, this path stands aside. Thirst blocks only when its rule
        // is enabled, and a higher value is worse.
        if (!LastDaysRules.enabled(player.m_9236_()) || !player.m_6084_() || player.m_7500_()
                || player.m_5833_() || data.zombieRole()
                || (LastDaysRules.rules(player.m_9236_()).m_46207_(GameRules.f_46139_) && player.m_36324_().m_38702_() >= 18)
                || data.bleeding() > 0 || player.m_21223_() >= player.m_21233_()
                || player.m_36324_().m_38702_() < 12
                || (thirst && data.thirst() > 5000)
                || Math.abs(data.temperature()) >= 650 || player.m_20142_() || player.m_6069_()) {
            data.resetRecovery();
            return;
        }
        if (data.advanceRecovery(player.m_20182_())) {
            float before = player.m_21223_();
            player.m_5634_(1.0F);
            // Upkeep is charged only if health really rose; one heal takes thirst from 1000 to
            // 1020.
            if (player.m_21223_() > before) {
                player.m_36399_(1.0F);
                if (thirst) data.addThirst(20);
            }
        }
    }
}
