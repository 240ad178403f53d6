/*
 * Builds a player's map marker list and sends it, together with the entity the player is aiming
 * at, to that player's client every fifth tick. tick keeps only the END phase of ServerPlayer
 * instances that have a non-null f_8906_ and are not Forge fake players, reads the aim-name rule
 * and range, and asks AimedIdentity for the aimed entity. markers puts objective markers first:
 * the faction contract target, the story target and the personal waypoint. It then fills the
 * remaining places, up to eight markers in total, with the nearest battle markers.
 */
package com.torvatia.lastdays.navigation;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.NpcTaskCatalog;
import com.torvatia.lastdays.gameplay.NpcTasks;
import com.torvatia.lastdays.gameplay.StoryService;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.gameplay.TaskNavigation;
import com.torvatia.lastdays.gameplay.WorldEvents;
import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.NearbyAwarenessPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Sends objective, waypoint and nearby battle markers plus the aimed-at identity to each player. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class NearbyAwareness {
    private NearbyAwareness() {
    }

    /**
     * Objective markers get fixed negative ids (-1 contract target, -2 contract return, -3 story,
     * -4 waypoint), while battles use their own ids; the result is returned as an unmodifiable
     * copy.
     */
    public static List<NearbyAwarenessPacket.Marker> markers(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Players who fail the m_6084_ check or are in the zombie role get an empty list, so their
        // client receives no markers.
        if (!player.m_6084_() || ZombieRole.isZombie(player)) return List.of();
        boolean hasCompass = FieldNavigation.hasCompass(player);
        // The radius comes from the world rules and is kept between 64 and 1024 by
        // LastDaysRules.bounded.
        int range = LastDaysRules.bounded(level, LastDaysRules.COMPASS_EVENT_RADIUS, 64, 1024);
        List<NearbyAwarenessPacket.Marker> battles = new ArrayList<>();
        // The radio counts either from the survivor inventory or when the m_21206_ stack is a
        // radio.
        boolean carryingRadio = SurvivorInventory.count(player, LDItems.ITEMS_BY_NAME.get("item_radio").get()) > 0
                || player.m_21206_().m_150930_(LDItems.ITEMS_BY_NAME.get("item_radio").get());
        // Battle markers need all five conditions at once: a compass, the Level.f_46428_
        // dimension, a radio, world events enabled, and the COMPASS_EVENTS rule.
        if (hasCompass && level.m_46472_().equals(Level.f_46428_) && carryingRadio
                && WorldEvents.enabled(level) && LastDaysRules.rules(level).m_46207_(LastDaysRules.COMPASS_EVENTS))
            for (WorldEvents.Battle battle : WorldEvents.get(level).battles()) {
                // Battles in the cooldown phase are left off the map.
                if (battle.phase() == WorldEvents.Phase.COOLDOWN) continue;
                var position = battle.center();
                // When a battle's carrier resolves in this level to a LivingEntity that passes
                // m_6084_, the marker follows the carrier instead of the battle center.
                if (battle.carrier() != null
                        && level.m_8791_(battle.carrier()) instanceof LivingEntity carrier
                        && carrier.m_6084_()) position = carrier.m_20183_();
                double dx = position.m_123341_() - player.m_20185_();
                double dz = position.m_123343_() - player.m_20189_();
                // Only horizontal distance counts, compared in squared form. With range 64, a
                // battle 40 east and 50 north gives 1600 + 2500 = 4100, which is more than 4096,
                // so it is dropped.
                if (dx * dx + dz * dz <= range * range) {
                    battles.add(new NearbyAwarenessPacket.Marker(battle.id(), position, battle.kind().ordinal(),
                            battle.phase().ordinal()));
                }
            }
        // Without the player-data capability, the contract objective is skipped.
        LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElse(null);
        List<NearbyAwarenessPacket.Marker> objectives = new ArrayList<>();
        if (data != null) {
            NpcTaskCatalog.Task task = NpcTaskCatalog.find(data.factions().contract());
            if (task != null) {
                // The issuer counts only if its id resolves in this level to a HumanNpc that
                // passes m_6084_. Its current position and name are then written back into the
                // faction data, so the return point follows the issuer as it moves.
                HumanNpc issuer = data.factions().issuer() != null
                        && level.m_8791_(data.factions().issuer()) instanceof HumanNpc candidate
                        && candidate.m_6084_() ? candidate : null;
                if (issuer != null) {
                    data.factions().returnAt(issuer.m_20183_());
                    data.factions().identifyIssuer(issuer.m_5446_().getString(),
                            level.m_46472_().m_135782_().toString());
                }
                // The boolean tells TaskNavigation whether the contract's progress has reached the
                // required amount.
                var target = TaskNavigation.destination(data.factions(),
                        NpcTasks.progress(player, task) >= NpcTasks.required(player, task),
                        level.m_46472_().m_135782_().toString());
                // A return target gets id -2 and kind 4; any other target gets id -1 and kind 3.
                // The last field is 0 only for a return whose issuer was not found here, and 1
                // otherwise.
                if (target != null) objectives.add(new NearbyAwarenessPacket.Marker(
                        target.returning() ? -2L : -1L, target.position(),
                        target.returning() ? 4 : 3,
                        target.returning() && issuer == null ? 0 : 1));
            }
        }
        // A story target exists only in the Level.f_46428_ dimension. Its kind is 3 once the
        // laboratory stage is complete, and 5 before that.
        BlockPos storyTarget = level.m_46472_().equals(Level.f_46428_)
                ? StoryService.navigationTarget(player) : null;
        if (storyTarget != null) objectives.add(new NearbyAwarenessPacket.Marker(-3L, storyTarget,
                StoryService.progress(player).laboratory().complete() ? 3 : 5, 1));
        BlockPos marked = FieldNavigation.waypoint(player);
        if (marked != null) {
            objectives.add(new NearbyAwarenessPacket.Marker(-4L, marked, 6, 1));
        }
        // Sorting nearest first means the cap below drops the farthest battles.
        battles.sort(Comparator.comparingDouble(marker ->
                marker.position().m_123331_(player.m_20183_())));
        // There are at most three objectives, so at least five places stay free for battles. For
        // example, two objectives and ten battles keep the six nearest battles.
        int keptBattles = Math.min(8 - objectives.size(), battles.size());
        objectives.addAll(battles.subList(0, keptBattles));
        return List.copyOf(objectives);
    }

    /**
     * Work is spread out by sending only when the player's f_19797_ counter is a multiple of five.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.f_8906_ == null || player instanceof FakePlayer
                || player.f_19797_ % 5 != 0) return;
        // When AIM_NAMES is off, no entity is picked and the packet carries names as false.
        boolean names = LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.AIM_NAMES);
        int nameRange = LastDaysRules.bounded(player.m_9236_(),
                LastDaysRules.IDENTIFICATION_RANGE, 8, 48);
        LivingEntity aimed = names && player.m_6084_()
                ? AimedIdentity.pick(player, nameRange) : null;
        // When no entity is aimed at, the packet sends id -1 and disposition 0.
        LastDaysNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new NearbyAwarenessPacket(player.m_9236_().m_46472_().m_135782_(),
                        names, nameRange,
                        aimed == null ? -1 : aimed.m_19879_(),
                        aimed == null ? 0 : AimedIdentity.disposition(player, aimed),
                        markers(player)));
    }
}
