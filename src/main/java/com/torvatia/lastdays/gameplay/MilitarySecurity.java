/*
 * Tracks, per level and per player, a warning about standing near a military post, and keeps it in
 * saved level data. The server tick runs once every 20 game ticks for each level. It drops expired
 * warnings, collects qualifying guards and passes each player to observe. observe opens a warning
 * when a guard sees an unauthorized player near a post, adds up exposure time (reduced by time
 * spent talking to a guard) and raises the alarm once the configured grace runs out. hostile and
 * dialogueStatus read the same map, so guard behaviour and dialogue follow that state.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Warns players without enough military trust away from military posts, then raises the alarm. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class MilitarySecurity extends SavedData {
    /**
     * Horizontal distance in blocks from a post's origin within which a player counts as being at
     * the post; it is also quoted in the warning message.
     */
    public static final int RADIUS = 32;
    /**
     * A warning whose present stamp is this many ticks old is dropped; at 20 ticks per second that
     * is two minutes.
     */
    private static final long FORGET_TICKS = 2_400L;
    private static final String ID = "lastdays_military_security";
    /**
     * Keyed by player UUID, so each player has at most one warning per level instance.
     */
    private final Map<UUID, Warning> warnings = new HashMap<>();

    /**
     * Returns the level's instance from its data storage under ID, using load when saved data
     * exists and a new empty instance otherwise.
     */
    public static MilitarySecurity get(ServerLevel world) {
        return world.m_8895_().m_164861_(MilitarySecurity::load, MilitarySecurity::new, ID);
    }

    /**
     * When this is false, both tick and observe wipe every stored warning.
     */
    static boolean enabled(ServerLevel world) {
        GameRules rules = LastDaysRules.rules(world);
        return LastDaysRules.enabled(world) && rules.m_46207_(LastDaysRules.NPCS)
                && rules.m_46207_(LastDaysRules.FACTION_RELATIONS)
                && rules.m_46207_(LastDaysRules.MILITARY_SECURITY);
    }

    /**
     * A player lacking the data capability counts as eligible; one with spawn grace ticks left
     * does not.
     */
    private static boolean eligible(Player player) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_() && !ZombieRole.isZombie(player)
                && player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.spawnGraceTicks() == 0)
                .orElse(true);
    }

    /**
     * The required trust is the rule value bounded to 0..100; authorized players are never warned
     * and lose any existing warning.
     */
    private static boolean authorized(Player player) {
        return FactionStanding.trust(player, FactionProgress.Group.MILITARY)
                >= LastDaysRules.bounded(player.m_9236_(), LastDaysRules.MILITARY_ACCESS_TRUST, 0, 100);
    }

    /**
     * Vertical gap at most 16 blocks and horizontal squared distance within radius, computed in
     * longs; for example dx 20 and dz 24 give 976, which is within radius 32 (1024).
     */
    private static boolean near(BlockPos first, BlockPos second, int radius) {
        long dx = (long) first.m_123341_() - second.m_123341_();
        long dz = (long) first.m_123343_() - second.m_123343_();
        return Math.abs((long) first.m_123342_() - second.m_123342_()) <= 16L && dx * dx + dz * dz <= (long) radius * radius;
    }

    /**
     * A present stamp later than now also counts as expired. Example: present 1000 and now 3400
     * gives a gap of 2400, which is expired.
     */
    private static boolean expired(Warning warning, long now) {
        return now < warning.present || now - warning.present >= FORGET_TICKS;
    }

    /**
     * A guard must stand within 48 blocks of its city's origin, and that origin must be loaded and
     * hold a storage that NpcHabitats accepts for military NPCs.
     */
    private static boolean guard(HumanNpc npc) {
        if (!(npc.m_9236_() instanceof ServerLevel world) || npc.kind() != HumanNpc.Kind.MILITARY
                || npc.m_21525_() || !npc.enabled() || !npc.city().ordinary()
                || !npc.getPersistentData().m_128471_("LastDaysRankNatural")) return false;
        BlockPos origin = npc.city().origin();
        return origin != null && near(npc.m_20183_(), origin, 48)
                && world.m_46805_(origin) && world.m_7702_(origin) instanceof StorageBlockEntity storage
                && NpcHabitats.allows(HumanNpc.Kind.MILITARY, storage);
    }

    /**
     * A per-player override from FactionStanding wins; otherwise the two factions' relation
     * decides.
     */
    private static boolean inherentlyHostile(HumanNpc guard, Player player) {
        Boolean override = FactionStanding.hostility(player, guard);
        return override != null ? override
                : FactionRelations.hostile(FactionRelations.of(guard), FactionRelations.of(player));
    }

    /**
     * True only while the player holds an unexpired alarmed warning for this guard's post (origins
     * within 64 blocks) and stands within RADIUS of it.
     */
    public static boolean hostile(HumanNpc npc, Player player) {
        if (!(npc.m_9236_() instanceof ServerLevel world) || player.m_9236_() != world || !enabled(world)
                || !eligible(player) || authorized(player) || !guard(npc)) return false;
        Warning warning = get(world).warnings.get(player.m_20148_());
        return warning != null && warning.alarm
                && !expired(warning, world.m_46467_())
                && near(warning.origin, npc.city().origin(), 64)
                && near(player.m_20183_(), npc.city().origin(), RADIUS);
    }

    /**
     * Called once per processing step for each player in the level, with the shared guard list and
     * the level time.
     */
    void observe(ServerLevel world, Player player, List<HumanNpc> guards, long now) {
        if (!enabled(world)) {
            clear();
            return;
        }
        // A stale warning is discarded first, so the rest of the method works as if none existed.
        Warning existing = warnings.get(player.m_20148_());
        if (existing != null && expired(existing, now)) {
            warnings.remove(player.m_20148_());
            m_77762_();
            existing = null;
        }
        if (!eligible(player) || authorized(player)) {
            if (warnings.remove(player.m_20148_()) != null) m_77762_();
            return;
        }

        // seen is the nearest guard that can see the player within 24 blocks, nearby is a guard at
        // the existing warning's post, and talking means some guard is in an active quest
        // conversation with the player.
        HumanNpc seen = null, nearby = null;
        boolean talking = false;
        double nearest = Double.MAX_VALUE;
        for (HumanNpc npc : guards) {
            if (npc.m_9236_() != world || !npc.m_6084_() || !guard(npc)
                    || inherentlyHostile(npc, player) || !near(player.m_20183_(), npc.city().origin(), RADIUS))
                continue;
            // Origins within 64 blocks of each other count as the same post.
            if (existing != null && near(existing.origin, npc.city().origin(), 64))
                nearby = npc;
            // The distance is compared as a squared value: 64 means eight blocks and 24 * 24 means
            // 24 blocks.
            double distance = npc.m_20280_(player);
            if (distance <= 64D && npc.m_5448_() == null && npc.questConversationActive()
                    && !npc.questBusyFor(player) && !npc.attackedBy(player)
                    && LastDaysRules.rules(world).m_46207_(LastDaysRules.NPC_TASKS) && npc.m_142582_(player))
                talking = true;
            if (distance <= 24D * 24D && distance < nearest && world.m_46832_(npc.m_20183_(), player.m_20183_())
                    && npc.m_142582_(player)) {
                seen = npc; nearest = distance;
            }
        }

        // A fresh warning, which resets exposure, parley and alarm, starts when none exists or
        // when the player is away from the warned post and a guard of another post sees them;
        // without a seeing guard nothing happens.
        if (existing == null || nearby == null && seen != null
                && !near(existing.origin, seen.city().origin(), 64)) {
            if (seen == null) return;
            existing = new Warning(seen.city().origin(), now);
            warnings.put(player.m_20148_(), existing);
            int seconds = LastDaysRules.bounded(world, LastDaysRules.MILITARY_WARNING_SECONDS, 5, 60);
            player.m_213846_(Component.m_237113_("[" + seen.m_7755_().getString()
                    + "] Военный пост! Отойдите от припасов на " + RADIUS + " блока. У вас "
                    + seconds + " сек. Для прохода нужно доверие военных: "
                    + LastDaysRules.bounded(world, LastDaysRules.MILITARY_ACCESS_TRUST, 0, 100) + "."));
            nearby = seen;
        }

        // With no guard of the post around, only sampled moves forward, so the gap is not counted
        // later; present stays, so the warning expires after FORGET_TICKS.
        if (nearby == null) { existing.sampled = now; return; }
        // Elapsed ticks since the last sample, clamped to 0..20; the first sample after creation
        // or logout adds 0. Example: from 1000 to 1200 still adds only 20.
        int delta = existing.sampled == Long.MIN_VALUE ? 0
                : (int) Math.max(0L, Math.min(20L, now - existing.sampled));
        existing.sampled = now;
        existing.present = now;
        // While talking, up to 1200 ticks of parley absorb elapsed time instead of exposure.
        // Example: parley 1190 and delta 20 give negotiated 10, so exposure grows by 10.
        int negotiated = existing.alarm ? 0 : talking ? Math.min(delta, 1_200 - existing.parley) : 0;
        existing.parley += negotiated;
        existing.exposure = Math.min(1_200, existing.exposure + delta - negotiated);
        // grace ranges from 100 to 1200 ticks, so exposure capped at 1200 can always reach it.
        int grace = LastDaysRules.bounded(world, LastDaysRules.MILITARY_WARNING_SECONDS, 5, 60) * 20;
        // The alarm is set only once; after that no countdown is shown and parley stops growing.
        if (!existing.alarm && existing.exposure >= grace) {
            existing.alarm = true;
            player.m_213846_(Component.m_237113_("Военный пост: время вышло. Охрана открывает огонь! Отступите от припасов."));
        } else if (!existing.alarm) {
            // (remaining + 19) / 20 rounds the remaining ticks up to whole seconds, so 21 ticks
            // show as 2.
            player.m_5661_(Component.m_237113_(talking && existing.parley < 1_200
                    ? "Военный пост: переговоры ещё " + ((1_200 - existing.parley + 19) / 20)
                    + " сек. Затем отступите."
                    : "Военный пост: отступите! Осталось " + ((grace - existing.exposure + 19) / 20)
                    + " сек."), true);
        }
        m_77762_();
    }

    /**
     * The data is marked changed only when there was something to remove.
     */
    private void clear() {
        if (!warnings.isEmpty()) { warnings.clear(); m_77762_(); }
    }

    private void forget(UUID player) {
        if (warnings.remove(player) != null) m_77762_();
    }

    /**
     * Returns an empty string unless the checks used by hostile pass and the player is within
     * RADIUS of this post. Priority goes to the alarm, then the parley countdown, then the
     * exposure countdown.
     */
    public static String dialogueStatus(HumanNpc npc, Player player) {
        if (!(player.m_9236_() instanceof ServerLevel world) || npc.m_9236_() != world || !enabled(world)
                || !eligible(player) || authorized(player) || !guard(npc)
                || !near(player.m_20183_(), npc.city().origin(), RADIUS)) return "";
        Warning warning = get(world).warnings.get(player.m_20148_());
        if (warning == null || expired(warning, world.m_46467_())
                || !near(warning.origin, npc.city().origin(), 64)) return "";
        if (warning.alarm) return "Пост: тревога! Отступите.";
        if (warning.parley < 1_200) {
            return "Пост: на переговоры осталось " + ((1_200 - warning.parley + 19) / 20) + " сек.";
        }
        int grace = LastDaysRules.bounded(world, LastDaysRules.MILITARY_WARNING_SECONDS, 5, 60) * 20;
        return "Пост: отступите за " + Math.max(0, (grace - warning.exposure + 19) / 20) + " сек.";
    }

    /**
     * Removes the player's warning in every level of the server.
     */
    static void reset(Player player) {
        if (player.m_20194_() != null)
            for (ServerLevel world : player.m_20194_().m_129785_()) get(world).forget(player.m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player player) reset(player);
    }

    /**
     * The warning is kept, but sampled is reset so the first observation after rejoining adds no
     * exposure for the offline gap.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        if (player.m_20194_() == null) return;
        for (ServerLevel world : player.m_20194_().m_129785_()) {
            Warning warning = get(world).warnings.get(player.m_20148_());
            if (warning != null) warning.sampled = Long.MIN_VALUE;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only END-phase ticks count, and each level is processed only when its own game time is a
        // multiple of 20.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel world : event.getServer().m_129785_()) {
            long now = world.m_46467_();
            if (now % 20L != 0L) continue;
            MilitarySecurity data = get(world);
            if (!enabled(world)) { data.clear(); continue; }
            if (data.warnings.values().removeIf(warning -> expired(warning, now))) data.m_77762_();

            // The guard list is built once per level and shared by every player observed in it.
            List<HumanNpc> guards = new ArrayList<>();
            for (Entity entity : world.m_8583_())
                if (entity instanceof HumanNpc npc && npc.m_6084_() && guard(npc)) guards.add(npc);
            for (ServerPlayer player : world.m_6907_()) data.observe(world, player, guards, now);
        }
    }

    /**
     * sampled is not saved, so a loaded warning starts at Long.MIN_VALUE and its first observation
     * adds no time.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        warnings.forEach((player, warning) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Player", player);
            row.m_128356_("Origin", warning.origin.m_121878_());
            row.m_128356_("Present", warning.present);
            row.m_128405_("Exposure", warning.exposure);
            row.m_128405_("Parley", warning.parley);
            row.m_128379_("Alarm", warning.alarm);
            rows.add(row);
        });
        tag.m_128365_("Warnings", rows);
        return tag;
    }

    /**
     * Rows missing the player UUID or the long Origin and Present values are skipped, and exposure
     * and parley are clamped to 0..1200.
     */
    public static MilitarySecurity load(CompoundTag tag) {
        MilitarySecurity data = new MilitarySecurity();
        // 10 = compound tag, 4 = long tag
        for (Tag entry : tag.m_128437_("Warnings", 10)) {
            CompoundTag row = (CompoundTag) entry;
            if (!row.m_128403_("Player") || !row.m_128425_("Origin", 4)
                    || !row.m_128425_("Present", 4)) continue;
            Warning warning = new Warning(BlockPos.m_122022_(row.m_128454_("Origin")), row.m_128454_("Present"));
            warning.exposure = Math.max(0, Math.min(1_200, row.m_128451_("Exposure")));
            warning.parley = Math.max(0, Math.min(1_200, row.m_128451_("Parley")));
            warning.alarm = row.m_128471_("Alarm");
            data.warnings.put(row.m_128342_("Player"), warning);
        }
        return data;
    }

    /**
     * Replaces the contents in place with the warnings parsed from tag and marks the data changed.
     */
    void restore(CompoundTag tag) {
        warnings.clear();
        warnings.putAll(load(tag).warnings);
        m_77762_();
    }

    /**
     * exposure and parley are counted in ticks, present is the last tick a guard of the post was
     * around, and sampled is the last observation tick.
     */
    private static final class Warning {
        final BlockPos origin;
        int exposure, parley;
        long present, sampled = Long.MIN_VALUE;
        boolean alarm;

        Warning(BlockPos origin, long now) {
            this.origin = origin.m_7949_();
            present = now;
        }
    }
}
