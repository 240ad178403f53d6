/*
 * Decides whether a player may parley with, join, trade with or belong to the bandit faction, and
 * punishes damage dealt to natural bandits. Every check starts with enabled, which needs faction
 * standing and the REPUTATION rule, then reads the player's data capability. member adds the
 * stored flag and excludes zombies. join and leave flip that flag on the server and then sync
 * local stats to the client. assault listens to damage events at lowest priority, removes 15
 * bandit trust and revokes membership. status reports the first failing check as a Russian
 * message.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class BanditAllegiance {
    private BanditAllegiance() {
    }

    /**
     * Returns null when the capability is absent. join and leave use the result without a null
     * check, but they only get there after canJoin or member has already required non-null data.
     */
    private static LastDaysPlayerData data(Player player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElse(null);
    }

    public static boolean enabled(Player player) {
        return FactionStanding.enabled(player)
                && LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.REPUTATION);
    }

    public static boolean member(Player player) {
        LastDaysPlayerData data = data(player);
        return enabled(player) && data != null
                && data.factions().banditMember() && !ZombieRole.isZombie(player);
    }

    /**
     * Taking the smaller and larger of the two rule values keeps the range ordered even if the
     * rules are set backwards: join min 40 and max 10 still give a range of 10 to 40.
     */
    public static int min(Player player) {
        return Math.min(LastDaysRules.rules(player.m_9236_()).m_46215_(LastDaysRules.BANDIT_JOIN_MIN),
                LastDaysRules.rules(player.m_9236_()).m_46215_(LastDaysRules.BANDIT_JOIN_MAX));
    }

    public static int max(Player player) {
        return Math.max(LastDaysRules.rules(player.m_9236_()).m_46215_(LastDaysRules.BANDIT_JOIN_MIN),
                LastDaysRules.rules(player.m_9236_()).m_46215_(LastDaysRules.BANDIT_JOIN_MAX));
    }

    public static boolean parley(Player player) {
        LastDaysPlayerData data = data(player);
        return enabled(player) && data != null
                && data.factions().banditParley(data.karma(), min(player), max(player));
    }

    public static boolean canJoin(Player player) {
        LastDaysPlayerData data = data(player);
        return enabled(player) && data != null
                && data.factions().banditAdmission(data.karma(), min(player), max(player));
    }

    public static boolean canTrade(Player player) {
        return member(player)
                && FactionStanding.trust(player, FactionProgress.Group.BANDITS) >= 0;
    }

    /**
     * Checks run in a fixed order, so the player sees only the first blocker. Betrayal comes
     * first, then membership, karma too low, karma too high, and finally negative trust. With a
     * range of 10 to 40 and karma 5, the too-low message is shown even if trust is also negative.
     */
    public static String status(Player player) {
        LastDaysPlayerData data = data(player);
        if (!enabled(player)) return "Вступление требует включённых кармы и отношений с группами.";
        if (data == null) return "Данные отношений недоступны.";
        if (data.factions().banditBetrayal()) {
            return "Отказ: группировка помнит убийство своего. До конца этой жизни вступление закрыто.";
        }
        if (member(player)) {
            return "Вы в банде. Доверие: " + data.factions().trust(FactionProgress.Group.BANDITS)
                    + ". Нападение на своих приведёт к исключению.";
        }
        if (data.karma() < min(player)) {
            return "Отказ: слишком низкая карма (" + data.karma()
                    + "). Здесь не доверяют неуправляемым убийцам.";
        }
        if (data.karma() > max(player)) {
            return "Для вступления нужна карма от " + min(player) + " до " + max(player)
                    + ". Сейчас: " + data.karma() + ".";
        }
        if (data.factions().trust(FactionProgress.Group.BANDITS) < 0) {
            return "Восстановите доверие бандитов поручениями. Сейчас: "
                    + data.factions().trust(FactionProgress.Group.BANDITS) + "; нужно 0.";
        }
        return "Можно вступить в банду. Убийства военных и нейтралов вредят отношениям с их группами; своих трогать нельзя.";
    }

    public static boolean join(ServerPlayer player, HumanNpc npc) {
        // Requires a bandit NPC the player can talk to, and requires canJoin to pass. Because
        // canJoin already demands non-null data, the data(player) call below does not return null
        // here.
        if (npc.kind() != HumanNpc.Kind.BANDIT || !NpcTasks.canTalk(player, npc)
                || !canJoin(player)) return false;
        data(player).factions().banditMember(true);
        player.m_5661_(Component.m_237113_("Вы вступили в банду. Теперь это ваша группировка."), false);
        LastDaysNetwork.syncLocalStats(player);
        return true;
    }

    public static boolean leave(ServerPlayer player) {
        if (!member(player)) return false;
        data(player).factions().banditMember(false);
        LastDaysNetwork.syncLocalStats(player);
        return true;
    }

    /** An unprovoked attack on a natural bandit costs bandit trust and expels a member. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void assault(LivingDamageEvent event) {
        // Ignores damage of zero or less and attackers that are not server players. It also
        // ignores targets that are not bandit HumanNpcs, the disabled feature, players failing
        // m_7500_ or m_5833_, zombies, bandits without the LastDaysRankNatural flag, and bandits
        // for which attackedBy(player) is true.
        if (event.getAmount() <= 0 || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !(event.getEntity() instanceof HumanNpc npc)
                || npc.kind() != HumanNpc.Kind.BANDIT || !enabled(player) || player.m_7500_()
                || player.m_5833_() || ZombieRole.isZombie(player)
                || !npc.getPersistentData().m_128471_("LastDaysRankNatural") || npc.attackedBy(player)) return;
        LastDaysPlayerData data = data(player);
        // No penalty applies while the player's reputation marks them as defending against this
        // NPC's id at the value of m_46467_.
        if (data == null || data.reputation().defendingAgainst(npc.m_20148_(), player.m_9236_().m_46467_())) return;
        // Fires on every qualifying damage event, so three hits cost 45 trust. Membership is
        // removed on the first hit, whatever trust remains.
        data.factions().addTrust(FactionProgress.Group.BANDITS, -15);
        if (data.factions().banditMember()) {
            data.factions().banditMember(false);
            player.m_5661_(Component.m_237113_("Нападение на своего: вы исключены из банды."), false);
        }
        // Syncs even for non-members, because the trust change alone must reach the client.
        LastDaysNetwork.syncLocalStats(player);
    }
}
