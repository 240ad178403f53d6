/*
 * Keeps a saved record per player UUID and uses it to run combat helicopter sorties from server
 * events. Radio calls go through requestSupport, hits on or kills of naturally spawned military
 * NPCs go through militaryHit, and low karma is checked in the periodic tick. Every path calls
 * schedule, which sets a warning time and a two-minute expiry window. Tick then retries spawn on
 * each pass until a helicopter enters, which sets the cooldown in next, or the window closes.
 * Player death clears a pending warning, and every change marks the data so load and m_7176_
 * persist it.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-player combat helicopter sorties: radio-called support (role 2),
 * low-karma hunts (role 1) and retaliation for attacks on the military (role 0).
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class AirSupportDirector extends SavedData {
    /**
     * Keyed by player UUID. Entries are created lazily by record and never removed in this class,
     * so a player keeps one record for the whole world.
     */
    private final Map<UUID, Record> records = new HashMap<>();

    /**
     * Fetches the shared instance from the server's data storage under "lastdays_air_support",
     * building it with load when saved data exists and with the constructor otherwise.
     */
    public static AirSupportDirector get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(AirSupportDirector::load,
                AirSupportDirector::new, "lastdays_air_support");
    }
    /**
     * When this is false, tick returns early and pending warnings just wait, keeping their times.
     */
    public static boolean enabled(ServerLevel world) {
        return world.m_46472_() == Level.f_46428_
                && LastDaysRules.enabled(world)
                && LastDaysRules.rules(world).m_46207_(LastDaysRules.COMBAT_HELICOPTERS)
                && world.m_46791_() != Difficulty.PEACEFUL;
    }
    /**
     * Ineligible players are skipped by tick and cannot trigger retaliation, but their records
     * stay as they are.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                && !ZombieRole.isZombie(player) && !SpawnSafety.protectedPlayer(player);
    }
    /**
     * Uses the same visibility test as the clearance check in spawn, but with wider bounds.
     */
    public static boolean observed(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel world)) return false;
        // A chunk count from the player list times 16, giving a distance in blocks.
        double far = world.m_7654_().m_6846_().m_11312_() * 16.0;
        return world.m_6907_().stream().anyMatch(p -> {
            double sq = p.m_20280_(entity);
            // Because && binds tighter than ||, any player within 128 blocks counts whatever way
            // they face. Farther players, up to the limit above, count only if the box centre lies
            // in front of their view (positive dot product) and they have line of sight.
            return !p.m_5833_() && (sq < 128.0 * 128.0 || sq < far * far
                    && p.m_20252_(1.0F).m_82526_(entity.m_20191_().m_82399_().m_82546_(p.m_146892_())
                    .m_82541_()) > 0.0 && p.m_142582_(entity));
        });
    }
    private Record record(ServerPlayer player) { return records.computeIfAbsent(player.m_20148_(), id -> new Record()); }
    /**
     * The radio counts if SurvivorInventory finds one or if it is the item returned by m_21206_.
     */
    public static boolean hasRadio(ServerPlayer player) {
        return SurvivorInventory.count(player, LDItems.ITEMS_BY_NAME.get("item_radio").get()) > 0
                || player.m_21206_().m_150930_(LDItems.ITEMS_BY_NAME.get("item_radio").get());
    }
    /**
     * Trust must reach the HELICOPTER_TRUST rule and karma must be at least −25. A player with no
     * data capability is refused.
     */
    public static boolean canSupport(ServerPlayer player) {
        return enabled(player.m_284548_()) && eligible(player) && hasRadio(player)
                && FactionStanding.enabled(player)
                && FactionStanding.trust(player, FactionProgress.Group.MILITARY)
                >= LastDaysRules.rules(player.m_9236_()).m_46215_(LastDaysRules.HELICOPTER_TRUST)
                && player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .map(data -> data.karma() >= -25).orElse(false);
    }
    public static boolean requestSupport(ServerPlayer player) {
        // The refusal message quotes the configured trust value so the player sees the current
        // threshold.
        if (!canSupport(player)) {
            int trust = LastDaysRules.rules(player.m_9236_())
                    .m_46215_(LastDaysRules.HELICOPTER_TRUST);
            player.m_213846_(Component.m_237113_(
                    "Прикрытие: нужны рация, доверие военных от "
                            + trust + " и карма не ниже −25."));
            return false;
        }
        AirSupportDirector director = get(player.m_20194_());
        Record row = director.record(player);
        long now = player.m_284548_().m_46467_();
        // Refused during cooldown or while a sortie is already pending. Minutes round up at 1200
        // ticks each: 2500 ticks left gives (2500+1199)/1200 = 3, and the result is never below 1.
        if (now < row.next || row.warning > 0) {
            player.m_213846_(Component.m_237113_("Авиация занята. Повторный вызов через "
                    + Math.max(1, (row.next - now + 1199) / 1200) + " мин."));
            return false;
        }
        director.schedule(player, CombatHelicopterEntity.ALLIED, 45);
        return true;
    }
    /**
     * Overwrites any earlier pending role. It does not touch next; spawn sets the cooldown. The
     * allied message always says 45 seconds, whatever value is passed.
     */
    private void schedule(ServerPlayer player, int role, int seconds) {
        Record row = record(player); long now = player.m_284548_().m_46467_();
        // Example: now=1000 and 45 s gives warning=1900 and expires=4300, so spawn attempts run
        // for 2400 ticks.
        row.role = role; row.warning = now + seconds * 20L; row.expires = row.warning + 2400L; m_77762_();
        player.m_213846_(Component.m_237113_(role == CombatHelicopterEntity.ALLIED
                ? "Военные приняли запрос: прикрытие подойдёт примерно через 45 секунд."
                : "Воздушный патруль направлен в ваш район. До подхода около "
                + seconds + " секунд. Можно уйти или укрыться."));
    }
    private boolean spawn(ServerPlayer player, Record row) {
        ServerLevel world = player.m_284548_();
        // The boss limit is clamped to 0..8, then raised to at least 1, so a limit of 0 still
        // allows one helicopter.
        int limit = Math.max(1, LastDaysRules.bounded(world, LastDaysRules.BOSS_LIMIT, 0, 8));
        int nearby = 0; for (Entity entity : world.m_8583_()) if (entity instanceof CombatHelicopterEntity heli && heli.m_6084_()) {
            // Any living helicopter within 160 blocks aborts this attempt. The sortie stays
            // pending and tick retries on its next pass.
            if (heli.m_20280_(player) < 160 * 160) return false; nearby++;
        }
        if (nearby >= limit) return false;
        // Enter from near the edge of view range, but never closer than 72 blocks.
        int trackingDistance = world.m_7654_().m_6846_().m_11312_() * 16;
        // Example: 10 chunks gives 160, so the maximum is 132, the inner edge is 108, and radius
        // runs from 108 to 132. At 6 chunks (96) the maximum is 68, so spawn always fails and the
        // warning later expires.
        int maxSpawnRadius = Math.min(160, trackingDistance - 28);
        if (maxSpawnRadius < 72) return false;
        for (int i = 0; i < 24; i++) {
            double a = world.f_46441_.m_188500_() * Math.PI * 2;
            int inner = Math.max(72, maxSpawnRadius - 24);
            // The +1 makes maxSpawnRadius itself reachable, and max(1, …) keeps the bound
            // positive.
            int radius = inner + world.f_46441_.m_188503_(Math.max(1, maxSpawnRadius - inner + 1));
            int x = player.m_146903_() + (int) (Math.cos(a) * radius);
            int z = player.m_146907_() + (int) (Math.sin(a) * radius);
            LevelChunk chunk = world.m_7726_().m_7131_(x >> 4, z >> 4);
            // No chunk here means this angle is dropped and another is tried, up to 24 times.
            if (chunk == null) continue;
            // Altitude is at least 24 above the player and 22 above the surface heightmap that
            // ignores leaves. Spots within 6 blocks of the height limit are skipped.
            int y = Math.max(player.m_146904_() + 24,
                    chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 22);
            if (y + 6 >= world.m_151558_()) continue;
            BlockPos pos = new BlockPos(x, y, z);
            // Both the spawn block and the whole area between it and the player must be loaded.
            if (!world.m_143340_(pos) || !world.m_46832_(player.m_20183_(), pos)) continue;
            CombatHelicopterEntity heli = LDEntityTypes.COMBAT_HELICOPTER.get().m_20615_(world);
            if (heli == null) return false;
            // Configured before the clearance test because the bounding box depends on the sortie
            // position.
            heli.configureSortie(pos, player.m_20183_(), player.m_20148_(), row.role);
            // The entry needs loaded chunks, free space and no player close by or watching.
            AABB clear = heli.m_20191_().m_82377_(7, 0, 7);
            // The box is widened 7 blocks horizontally. A spot is rejected if any non-spectator is
            // within 64 blocks, or looks toward it with a dot product above 0.3 and has line of
            // sight.
            if (!world.m_46832_(BlockPos.m_274561_(
                    clear.f_82288_, clear.f_82289_, clear.f_82290_), BlockPos.m_274561_(
                    clear.f_82291_, clear.f_82292_, clear.f_82293_)) ||
                    !world.m_45756_(heli, clear) || world.m_6907_().stream().anyMatch(p ->
                    !p.m_5833_() && (p.m_20280_(heli) < 64 * 64 || p.m_20252_(1.0F).m_82526_(heli
                    .m_20191_().m_82399_().m_82546_(p.m_146892_()).m_82541_()) > 0.3
                    && p.m_142582_(heli)))) continue;
            // militaryHit requires the same flag on military NPCs.
            heli.getPersistentData().m_128379_("LastDaysRankNatural", true);
            // Only a successful add records the helicopter, clears the warning and starts the
            // cooldown. Allied sorties wait 24000 ticks; others wait HELICOPTER_DAYS × 24000, e.g.
            // 3 days gives 72000.
            if (world.m_7967_(heli)) {
                row.active = heli.m_20148_(); row.warning = 0;
                row.next = world.m_46467_() + (row.role == CombatHelicopterEntity.ALLIED ? 24000L
                        : LastDaysRules.rules(world).m_46215_(LastDaysRules.HELICOPTER_DAYS) * 24000L);
                m_77762_(); return true;
            }
        }
        return false;
    }
    private void tick(ServerLevel world) {
        if (!enabled(world)) return; long now = world.m_46467_();
        for (ServerPlayer player : world.m_6907_()) {
            if (!eligible(player)) continue; Record row = record(player);
            if (row.warning > 0) {
                // A hunt is called off once karma rises above min(−25, HELICOPTER_KARMA + 25). A
                // rule of −100 gives a threshold of −75, so karma −70 cancels. A missing
                // capability also cancels.
                if (row.role == CombatHelicopterEntity.HUNT && player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .map(data -> data.karma() > Math.min(-25,
                                LastDaysRules.rules(world).m_46215_(LastDaysRules.HELICOPTER_KARMA) + 25)).orElse(true)) {
                    row.warning = 0; m_77762_(); continue;
                }
                // Allied support is dropped as soon as its conditions fail, for example when the
                // radio is lost.
                if (row.role == CombatHelicopterEntity.ALLIED && !canSupport(player)) { row.warning = 0; m_77762_(); continue; }
                // Once the window has passed without a spawn, the sortie is abandoned with a
                // 6000-tick backoff.
                if (now >= row.warning && now <= row.expires) spawn(player, row);
                else if (now > row.expires) { row.warning = 0; row.next = now + 6000; m_77762_();
                    player.m_213846_(Component.m_237113_("Авиация не смогла безопасно подойти к району. Вылет отложен.")); }
                continue;
            }
            // Only hunts depend on HELICOPTER_HUNTS; pending allied and retaliation sorties were
            // already handled above.
            if (now < row.next || !LastDaysRules.rules(world).m_46207_(LastDaysRules.HELICOPTER_HUNTS)) continue;
            // Karma at or below HELICOPTER_KARMA schedules a 60-second hunt. Players without the
            // capability are never hunted.
            if (LastDaysRules.rules(world).m_46207_(LastDaysRules.REPUTATION)
                    && player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.karma()
                    <= LastDaysRules.rules(world).m_46215_(LastDaysRules.HELICOPTER_KARMA)).orElse(false))
                schedule(player, CombatHelicopterEntity.HUNT, 60);
        }
    }

    /**
     * Counts only attacks on naturally spawned military NPCs, and not when the player's reputation
     * data says they are defending against that NPC.
     */
    private static void militaryHit(ServerPlayer player, HumanNpc npc, float amount, boolean dead) {
        if (!enabled(player.m_284548_()) || !eligible(player) || npc.kind() != HumanNpc.Kind.MILITARY
                || !npc.getPersistentData().m_128471_("LastDaysRankNatural")) return;
        if (player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data ->
                data.reputation().defendingAgainst(npc.m_20148_(),
                        player.m_9236_().m_46467_())).orElse(false)) return;
        AirSupportDirector director = get(player.m_20194_());
        Record row = director.record(player);
        long now = player.m_9236_().m_46467_();
        // Damage older than a minute no longer counts towards retaliation.
        if (now - row.damageAt > 1200L) row.damage = 0.0f;
        row.damageAt = now;
        row.damage += amount;
        // A kill triggers at once. Otherwise 10 accumulated damage is needed, with no pending
        // sortie and the cooldown over.
        if ((dead || row.damage >= 10.0f) && row.warning == 0 && now >= row.next) {
            director.schedule(player, CombatHelicopterEntity.DEFENCE, 45);
        }
    }

    /**
     * LOWEST priority means this sees the final amount after other handlers and skips cancelled
     * events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingDamageEvent event) {
        if (!event.isCanceled() && event.getAmount() > 0
                && event.getEntity() instanceof HumanNpc npc
                && event.getSource().m_7639_() instanceof ServerPlayer player)
            militaryHit(player, npc, event.getAmount(), false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof CombatHelicopterEntity helicopter
                && event.getSource().m_7639_() instanceof ServerPlayer attacker
                && helicopter.getPersistentData().m_128403_("AirBetrayedBy")
                && helicopter.getPersistentData().m_128342_("AirBetrayedBy")
                .equals(attacker.m_20148_())) {
            attacker.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data ->
                    data.setKarma(data.karma() - 25));
            FactionStanding.add(attacker, FactionProgress.Group.MILITARY, -25);
        }
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            AirSupportDirector director = get(player.m_20194_());
            // Uses get instead of record so a death creates no new entry. Only the warning is
            // cleared, so any cooldown still applies.
            Record row = director.records.get(player.m_20148_());
            if (row != null) { row.warning = 0; director.m_77762_(); }
            // Notify every helicopter in every level that this player died.
            for (ServerLevel level : player.m_20194_().m_129785_())
                for (Entity entity : level.m_8583_())
                    if (entity instanceof CombatHelicopterEntity helicopter)
                        helicopter.principalDied(player.m_20148_());
        }
        if (!event.isCanceled() && event.getEntity() instanceof HumanNpc npc
                && event.getSource().m_7639_() instanceof ServerPlayer player)
            militaryHit(player, npc, 0.0f, true);
    }
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Runs at END phase every 100 server ticks, so sortie times are checked with up to 100
        // ticks of delay. Only the level from m_129783_ is ticked.
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 100 == 0)
            get(event.getServer()).tick(event.getServer().m_129783_());
    }
    /**
     * List entries of type 10 (compound) without an Id are skipped. Damage counters are not read,
     * so they start at zero after loading.
     */
    public static AirSupportDirector load(CompoundTag tag) {
        AirSupportDirector director = new AirSupportDirector();
        for (Tag value : tag.m_128437_("Players", 10)) {
            CompoundTag t = (CompoundTag) value; if (!t.m_128403_("Id")) continue;
            Record row = new Record(); row.next = t.m_128454_("Next");
            row.warning = t.m_128454_("Warning"); row.expires = t.m_128454_("Expires");
            row.role = t.m_128451_("Role"); row.active = t.m_128403_("Active") ? t.m_128342_("Active") : null;
            director.records.put(t.m_128342_("Id"), row);
        }
        return director;
    }
    /**
     * Active is written only when set, which matches the presence check in load.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        records.forEach((id, row) -> { CompoundTag t = new CompoundTag(); t.m_128362_("Id", id);
            t.m_128356_("Next", row.next); t.m_128356_("Warning", row.warning); t.m_128356_("Expires", row.expires);
            t.m_128405_("Role", row.role); if (row.active != null) t.m_128362_("Active", row.active); list.add(t); });
        tag.m_128365_("Players", list); return tag;
    }
    /**
     * next is the tick the cooldown ends. warning is the earliest spawn tick, with 0 meaning
     * nothing pending. expires ends the spawn window. damage and damageAt hold the retaliation
     * total and the time of the last hit. active is the last spawned helicopter.
     */
    private static final class Record { long next, warning, expires, damageAt;
        float damage; int role; UUID active; }
}
