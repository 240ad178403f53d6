/*
 * Applies karma, experience and faction standing from combat and healing. Each finalized spawn is
 * tagged with whether it came from a natural kind of spawn. Damage to a tracked player records
 * wounds, and records who attacked whom, in both players' reputation data. Death then uses those
 * records to tell self-defence from aggression. A REWARDED tag on the victim's persistent data
 * stops repeated payouts or penalties for the same entity.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.BanditCommanderEntity;
import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.HeavyInfectedEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class ReputationEvents {
    /**
     * NATURAL is written on every finalized spawn, and REWARDED once a kill has been scored; both
     * live in entity persistent data.
     */
    private static final String NATURAL = "LastDaysRankNatural";
    private static final String REWARDED = "LastDaysRankRewarded";

    private ReputationEvents() {}

    /**
     * Gates karma and experience changes: it needs the REPUTATION rule and excludes zombie-role
     * players, spectators (m_5833_), the client side and players whose m_150110_().f_35937_ is
     * set.
     */
    private static boolean active(Player player) {
        return !ZombieRole.isZombie(player) && !player.m_9236_().f_46443_ && LastDaysRules.enabled(player.m_9236_())
                && LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.REPUTATION)
                && !player.m_5833_() && !player.m_150110_().f_35937_;
    }
    /**
     * Broader than active: state is recorded when either REPUTATION or FACTION_RELATIONS is on, so
     * attack history exists for faction logic even with karma disabled.
     */
    private static boolean tracking(Player player) {
        return !player.m_9236_().f_46443_ && LastDaysRules.enabled(player.m_9236_()) && !ZombieRole.isZombie(player)
                && !player.m_5833_() && !player.m_7500_() && (LastDaysRules.rules(player.m_9236_())
                .m_46207_(LastDaysRules.REPUTATION) || LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.FACTION_RELATIONS));
    }
    /**
     * Returns null when the capability is absent; every caller checks for that before use.
     */
    private static LastDaysPlayerData data(Player player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElse(null);
    }

    /**
     * Runs last and writes the flag on each finalized spawn. Mobs from NATURAL, CHUNK_GENERATION,
     * PATROL and EVENT spawns get true; any other spawn type gets false, so kills of those mobs
     * pay no experience.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spawn(MobSpawnEvent.FinalizeSpawn event) {
        var type = event.getSpawnType();
        event.getEntity().getPersistentData().m_128379_(NATURAL,
                type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION
                        || type == MobSpawnType.PATROL || type == MobSpawnType.EVENT);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.getAmount() <= 0.0F || !(event.getEntity() instanceof Player victim) || !tracking(victim)) return;
        var victimData = data(victim);
        if (victimData == null) return;
        long now = victim.m_9236_().m_46467_();
        // Damage from a player is recorded as a non-environment wound; other damage is recorded as
        // an environment wound unless it is one of the two excluded DamageTypes.
        if (event.getSource().m_7639_() instanceof Player) victimData.reputation().wound(now, false);
        else if (!event.getSource().m_276093_(DamageTypes.f_268433_)
                && !event.getSource().m_276093_(DamageTypes.f_268441_)) victimData.reputation().wound(now, true);

        // Records the NPC as the victim's aggressor only when the victim did not provoke it; a
        // later kill of that NPC then counts as defence through defendingAgainst.
        if (event.getSource().m_7639_() instanceof HumanNpc npc && !npc.attackedBy(victim)) {
            victimData.reputation().attackedBy(npc.m_20148_(), now);
        }
        if (!(event.getSource().m_7639_() instanceof Player attacker) || attacker == victim
                || !active(attacker) || !LastDaysRules.rules(victim.m_9236_()).m_46207_(LastDaysRules.PVP)) return;
        var attackerData = data(attacker);
        if (attackerData == null) return;
        // Unprovoked PvP costs 5 karma, and only when the victim's attackedBy returns true; an
        // attacker who is defending against the victim loses nothing.
        if (!attackerData.reputation().defendingAgainst(victim.m_20148_(), now)
                && victimData.reputation().attackedBy(attacker.m_20148_(), now)) {
            attackerData.setKarma(attackerData.karma() - 5);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Only an active killer who is still alive scores; kills by mobs, the environment or a
        // dead killer change nothing.
        if (!(event.getSource().m_7639_() instanceof Player killer) || !active(killer) || !killer.m_6084_()) return;
        LivingEntity victim = event.getEntity();
        var killerData = data(killer);
        if (killerData == null || victim == killer) return;
        if (victim instanceof Player player) {
            if (!active(player) || !LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.PVP)) return;
            var victimData = data(player);
            // settleDeath must return true before any penalty applies; a killer defending against
            // the victim keeps their karma, and anyone else loses 25.
            if (victimData == null || !victimData.reputation().settleDeath()) return;
            if (!killerData.reputation().defendingAgainst(player.m_20148_(), player.m_9236_().m_46467_())) {
                killerData.setKarma(killerData.karma() - 25);
            }
            return;
        }
        if (victim instanceof HumanNpc npc) {
            CompoundTag tag = victim.getPersistentData();
            // The flag is set before the outcome is decided, so a second death event for this NPC
            // gives neither standing, experience nor karma loss.
            if (tag.m_128471_(REWARDED)) return;
            tag.m_128379_(REWARDED, true);
            boolean hostile = FactionRelations.hostile(killer, npc);
            FactionStanding.killed(killer, npc, hostile,
                    killerData.reputation().defendingAgainst(npc.m_20148_(), killer.m_9236_().m_46467_()));
            // The && binds tighter than ||, so either a hostile bandit or a defensive kill avoids
            // the karma loss. For example, a non-hostile NPC that attacked first costs nothing but
            // pays no experience, because experience also requires hostile and NATURAL.
            if (hostile && npc.kind() == HumanNpc.Kind.BANDIT
                    || killerData.reputation().defendingAgainst(npc.m_20148_(), killer.m_9236_().m_46467_())) {
                if (hostile && tag.m_128471_(NATURAL)) killerData.reputation().addExperience(npc instanceof BanditCommanderEntity ? 25 : 8);
            } else killerData.setKarma(killerData.karma() - 25);
            return;
        }
        if (victim instanceof CombatHelicopterEntity) {
            CompoundTag tag = victim.getPersistentData();
            // Pays 40 experience once, for a naturally spawned hostile helicopter without an
            // AirBetrayedBy key; REWARDED is set only when paid.
            if (tag.m_128471_(NATURAL) && !tag.m_128471_(REWARDED) && !tag.m_128403_("AirBetrayedBy")
                    && FactionRelations.hostile(killer, victim)) {
                tag.m_128379_(REWARDED, true); killerData.reputation().addExperience(40);
            }
            return;
        }
        // Each villager costs 25 karma once, whatever its spawn type.
        if (victim instanceof Villager) {
            if (victim.getPersistentData().m_128471_(REWARDED)) return;
            victim.getPersistentData().m_128379_(REWARDED, true); killerData.setKarma(killerData.karma() - 25); return;
        }
        // Scores InfectedEntity kills and Zombie kills other than ZombifiedPiglin, only for
        // naturally spawned ones, once each: 20 for HeavyInfectedEntity, 4 otherwise.
        if (!(victim instanceof InfectedEntity || victim instanceof Zombie && !(victim instanceof ZombifiedPiglin))) return;
        CompoundTag tag = victim.getPersistentData();
        if (!tag.m_128471_(NATURAL) || tag.m_128471_(REWARDED)) return;
        tag.m_128379_(REWARDED, true);
        killerData.reputation().addExperience(victim instanceof HeavyInfectedEntity ? 20 : 4);
    }

    /**
     * Rewards treating another living player with any medicine except "med_morphine". The patient
     * must be aid-eligible at the current game time, and healerData.reputation().helped must
     * return true.
     */
    public static void treated(Player healer, Player patient, String medicine) {
        if (healer == patient || !tracking(healer) || !tracking(patient) || !healer.m_6084_()
                || !patient.m_6084_() || medicine.equals("med_morphine")) return;
        var patientData = data(patient); var healerData = data(healer);
        if (patientData == null || healerData == null
                || !patientData.reputation().aidEligible(patient.m_9236_().m_46467_())
                || !healerData.reputation().helped(patient.m_20148_())) return;
        // Standing goes to the bandit group when the patient is a bandit member, otherwise to
        // survivors; this needs only tracking, not REWARDED or active.
        FactionStanding.add(healer, BanditAllegiance.member(patient)
                ? FactionProgress.Group.BANDITS : FactionProgress.Group.SURVIVORS, 2);
        // Karma and experience need active, so with only FACTION_RELATIONS on, the healer gains
        // standing alone.
        if (active(healer)) { healerData.setKarma(healerData.karma() + 5); healerData.reputation().addExperience(15); }
    }
}
