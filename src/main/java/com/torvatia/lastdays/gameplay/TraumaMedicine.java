/*
 * Decides whether a medical item id can be used on a player, and applies its effect. supports
 * lists the ids handled here, and enabled checks the player and the world rules. needed reads the
 * player's LastDaysPlayerData so that an item is only spent on a condition it treats. finish runs
 * enabled and needed again before it changes the data, takes one item, credits the healer and
 * syncs stats. The three-argument finish treats the user as their own healer.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TraumaMedicine {
    /**
     * Any id accepted by Infection.medicine is also supported, so that set is decided in
     * Infection, not here.
     */
    public static boolean supports(String id) {
        return id.equals("med_bandage") || id.equals("item_rag") || id.equals("med_morphine")
                || id.equals("med_stimpak") || id.equals("med_splint") || Infection.medicine(id);
    }

    /**
     * Infection medicine follows Infection.enabled. med_stimpak stays usable when the TRAUMA rule
     * is off, while every other trauma item needs that rule.
     */
    public static boolean enabled(Player player, String id) {
        return !ZombieRole.isZombie(player)
                && LastDaysRules.enabled(player.m_9236_())
                && (Infection.medicine(id)
                        ? Infection.enabled(player)
                        : id.equals("med_stimpak")
                                || LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.TRAUMA));
    }

    public static boolean needed(Player player, String id) {
        // With no PLAYER_DATA capability, orElse yields false, so finish returns the stack unused.
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).map((LastDaysPlayerData data) -> switch (id) {
            case "med_bandage", "item_rag" -> data.bleeding() > 0;
            // Morphine is refused while 200 or more relief ticks remain. At 199 it may be used
            // again, which resets relief to 1200.
            case "med_morphine" -> data.fractured() && data.painReliefTicks() < 200;
            case "med_splint" -> data.fractured();
            case "med_stimpak" -> player.m_21223_() < player.m_21233_();
            case "med_antiseptic", "med_antiviral" -> Infection.treatable(player, id);
            default -> false;
        }).orElse(false);
    }

    public static ItemStack finish(Player player, ItemStack stack, String id) {
        return finish(player, stack, id, player);
    }

    public static ItemStack finish(Player player, ItemStack stack, String id, Player healer) {
        // Each check returns the unchanged stack before any data is touched. LastDaysRules.enabled
        // is also checked inside enabled, so repeating it only returns earlier.
        if (player == null || stack.m_41619_() || player.m_9236_().f_46443_ || !player.m_6084_()
                || !LastDaysRules.enabled(player.m_9236_()) || !enabled(player, id) || !needed(player, id)) {
            return stack;
        }
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            switch (id) {
                case "med_bandage", "item_rag" -> data.setBleeding(0);
                case "med_morphine" -> data.setPainReliefTicks(1200);
                case "med_splint" -> data.setFractured(false);
                case "med_stimpak" -> player.m_5634_(10.0F);
                case "med_antiseptic", "med_antiviral" -> Infection.cure(player, data);
                default -> { }
            }
            // One item is taken unless the healer's m_150110_().f_35937_ flag is set. The shrink
            // sits inside the lambda, so nothing is consumed when the capability is absent.
            if (!healer.m_150110_().f_35937_) stack.m_41774_(1);
            ReputationEvents.treated(healer, player, id);
            JourneyProgress.award(healer, JourneyProgress.Step.FIRST_AID);
            // The comparison is by reference: FIRST_AID goes to every healer, but HELP_OTHER only
            // when the patient is a different Player object.
            if (healer != player) JourneyProgress.award(healer, JourneyProgress.Step.HELP_OTHER);
            if (player instanceof ServerPlayer server) LastDaysNetwork.syncLocalStats(server);
        });
        return stack;
    }
}
