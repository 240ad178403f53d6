/*
 * Turns a player's kills of human NPCs into faction trust changes and answers trust-based
 * hostility for FactionRelations. The death handler filters the event, then killed applies a
 * one-time trust penalty per NPC, may mark a bandit betrayal, and grants small bonuses. hostility
 * uses bandit allegiance for bandit NPCs and trust thresholds for the rest. Trust changes go
 * through add, which does nothing when faction relations are off, the player is a zombie, or
 * either of two further player checks holds.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.BanditCommanderEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class FactionStanding {
    private FactionStanding() {
    }

    /**
     * Any NPC kind other than bandit or military maps to survivors.
     */
    public static FactionProgress.Group group(HumanNpc npc) {
        return switch (npc.kind()) {
            case BANDIT -> FactionProgress.Group.BANDITS;
            case MILITARY -> FactionProgress.Group.MILITARY;
            default -> FactionProgress.Group.SURVIVORS;
        };
    }

    /**
     * Needs both the mod rules enabled for the player's level and the FACTION_RELATIONS rule
     * reading true.
     */
    public static boolean enabled(Player player) {
        return LastDaysRules.enabled(player.m_9236_()) && LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.FACTION_RELATIONS);
    }

    /**
     * A player without the data capability reads as 0.
     */
    public static int trust(Player player, FactionProgress.Group group) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .map(data -> data.factions().trust(group))
                .orElse(0);
    }

    public static void add(Player player, FactionProgress.Group group, int amount) {
        if (!enabled(player)
                || player.m_7500_()
                || player.m_5833_()
                || ZombieRole.isZombie(player)) {
            return;
        }
        player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .ifPresent(data -> data.factions().addTrust(group, amount));
    }

    /**
     * Returns null when undecided, so FactionRelations falls back to its faction table. With
     * allegiance enabled, bandit NPCs ignore trust: one attacked by the player is hostile, members
     * are otherwise spared, and non-members are spared only by ordinary bandits while parley
     * holds. Commanders and NPCs marked with Commander or Helicopter data stay hostile to
     * non-members.
     */
    public static Boolean hostility(Player player, HumanNpc npc) {
        if (!enabled(player) || ZombieRole.isZombie(player)) {
            return null;
        }
        int trust = trust(player, group(npc));
        if (npc.kind() == HumanNpc.Kind.BANDIT && BanditAllegiance.enabled(player)) {
            if (npc.attackedBy(player)) {
                return true;
            }
            boolean everyday = !(npc instanceof BanditCommanderEntity)
                    && !npc.getPersistentData().m_128403_("Commander")
                    && !npc.getPersistentData().m_128403_("Helicopter");
            return !BanditAllegiance.member(player) && (!everyday || !BanditAllegiance.parley(player));
        }
        // For everyone else, trust at or below -40 forces hostility, trust at or above 40 forces
        // peace, and values in between leave the choice to factions.
        if (trust <= -40) {
            return true;
        }
        if (trust >= 40) {
            return false;
        }
        return null;
    }

    /**
     * The LastDaysFactionSettled flag makes this run once per NPC. The penalty is -25 for an
     * unprovoked kill and -8 when the NPC was hostile or the player was defending.
     */
    public static void killed(Player player, HumanNpc npc, boolean infamous, boolean defensive) {
        CompoundTag data = npc.getPersistentData();
        if (data.m_128471_("LastDaysFactionSettled")) {
            return;
        }
        data.m_128379_("LastDaysFactionSettled", true);
        add(player, group(npc), !infamous && !defensive ? -25 : -8);
        boolean innocent = data.m_128471_("LastDaysRankNatural");
        if (group(npc) == FactionProgress.Group.BANDITS) {
            // Killing a bandit flagged LastDaysRankNatural outside self-defence counts as betrayal
            // when allegiance is on; if that bandit was also hostile, survivors gain 2 and
            // military 1.
            if (innocent && !defensive && BanditAllegiance.enabled(player)) {
                player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(personal -> personal.factions().betrayBandits());
            }
            if (infamous && !defensive && innocent) {
                add(player, FactionProgress.Group.SURVIVORS, 2);
                add(player, FactionProgress.Group.MILITARY, 1);
            }
        } else if (!defensive && innocent && enabled(player)) {
            // The key joins a level identifier, the group and the NPC's city origin, or a per-NPC
            // id when there is no origin, so kills from one city credit at most once per day.
            BlockPos origin = npc.city().origin();
            String source = player.m_9236_().m_46472_().m_135782_() + ":" + group(npc) + ":"
                    + (origin == null ? npc.m_20148_().toString() : origin.m_121878_());
            // Bandits reward a limited number of distinct kill sources per in-game day.
            player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(personal -> {
                // The day is the m_46467_ value floor-divided by 24000, so 50000 gives day 2; only
                // a source newly accepted under the six-per-day cap earns 2 bandit trust.
                if (personal.factions().creditBanditEnemy(Math.floorDiv(player.m_9236_().m_46467_(), 24000), source)) {
                    add(player, FactionProgress.Group.BANDITS, 2);
                }
            });
        }
    }

    /**
     * Lowest priority lets other handlers act on the death first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Only a human NPC whose death is attributed to a player counts.
        if (!(event.getSource().m_7639_() instanceof Player player) || !(event.getEntity() instanceof HumanNpc npc)) {
            return;
        }
        if (!enabled(player)
                || player.m_7500_()
                || player.m_5833_()
                || ZombieRole.isZombie(player)
                || LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.REPUTATION)) {
            return;
        }
        LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElse(null);
        if (data == null) {
            return;
        }
        // infamous is true when the NPC was hostile to the player, which lowers the penalty in
        // killed.
        boolean infamous = FactionRelations.hostile(player, npc);
        boolean defensive = data.reputation().defendingAgainst(npc.m_20148_(), player.m_9236_().m_46467_());
        killed(player, npc, infamous, defensive);
    }
}
