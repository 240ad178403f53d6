/*
 * Assigns living entities to factions and decides whether two entities are hostile. Entities that
 * implement Member report their own faction; others are classed by type, and players are classed
 * by zombie role, bandit membership and karma. The entity overload of hostile checks, in order,
 * combat helicopters, military security and player trust toward human NPCs, and falls back to the
 * faction table only when none of those decides.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

public final class FactionRelations {
    public enum Faction {
        INFECTED,
        SURVIVORS,
        BANDITS,
        MILITARY,
        NEUTRAL
    }

    public interface Member {
        Faction faction();
    }

    private FactionRelations() {
    }

    /**
     * Order matters: Member comes first, zombified piglins are kept out of the zombie rule, and a
     * zombie-role player is infected before the bandit check runs. A player without the data
     * capability counts as a survivor.
     */
    public static Faction of(LivingEntity entity) {
        if (entity instanceof Member member) {
            return member.faction();
        }
        if (entity instanceof Zombie && !(entity instanceof ZombifiedPiglin)) {
            return Faction.INFECTED;
        }
        if (entity instanceof Player player && ZombieRole.isZombie(player)) {
            return Faction.INFECTED;
        }
        if (entity instanceof Player player) {
            // Bandit members, or low-karma players when faction relations are off, count as bandits.
            return player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .map(data -> BanditAllegiance.member(player)
                            || !FactionStanding.enabled(player) && data.karma() <= -25
                            ? Faction.BANDITS : Faction.SURVIVORS)
                    .orElse(Faction.SURVIVORS);
        }
        if (entity instanceof Villager) {
            return Faction.SURVIVORS;
        }
        if (entity instanceof AbstractIllager) {
            return Faction.BANDITS;
        }
        return Faction.NEUTRAL;
    }

    /**
     * The same faction or neutral is never hostile; any other pair involving infected or bandits
     * is hostile, so survivors and military are the only distinct factions at peace. Example:
     * BANDITS against INFECTED is hostile.
     */
    public static boolean hostile(Faction first, Faction second) {
        if (first == second || first == Faction.NEUTRAL || second == Faction.NEUTRAL) {
            return false;
        }
        return first == Faction.INFECTED
                || second == Faction.INFECTED
                || first == Faction.BANDITS
                || second == Faction.BANDITS;
    }

    /**
     * A helicopter's own targeting decides, whichever side it is on.
     */
    public static boolean hostile(LivingEntity first, LivingEntity second) {
        if (first instanceof CombatHelicopterEntity helicopter) {
            return helicopter.canAttackTarget(second);
        }
        if (second instanceof CombatHelicopterEntity helicopter) {
            return helicopter.canAttackTarget(first);
        }
        // Military security can only force hostility; when it does not, the checks go on.
        if (first instanceof Player player && second instanceof HumanNpc npc && MilitarySecurity.hostile(npc, player)) {
            return true;
        }
        if (second instanceof Player player && first instanceof HumanNpc npc && MilitarySecurity.hostile(npc, player)) {
            return true;
        }
        // Trust standing may return true or false, and null falls through to the faction table.
        if (first instanceof Player player && second instanceof HumanNpc npc) {
            Boolean hostile = FactionStanding.hostility(player, npc);
            if (hostile != null) {
                return hostile;
            }
        }
        if (second instanceof Player player && first instanceof HumanNpc npc) {
            Boolean hostile = FactionStanding.hostility(player, npc);
            if (hostile != null) {
                return hostile;
            }
        }
        return hostile(of(first), of(second));
    }
}
