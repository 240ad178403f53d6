/*
 * Keeps one saved record per world of boss encounters at generated storage containers and runs
 * them from the server tick. Every 20 game ticks, advance moves an internal clock while encounters
 * are enabled. It then retires bosses past their 30-minute lifetime and drops sites whose cooldown
 * has run out. After that it either picks a qualifying site near a rotating player and posts a
 * one-minute warning, or, once a warning is due, tries spawn at random surface points around a
 * nearby player. spawn, settle and advance share the sites map and clock, and each change marks
 * the data dirty so the write method saves it and load reads it back.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.BanditCommanderEntity;
import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.HeavyInfectedEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the static death and tick handlers run; the instance itself
 * is the saved state returned by get.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class BossEncounters extends SavedData {
    /**
     * active is the spawned boss's UUID or null, next is the clock time when the site may host
     * again, and expiry is the clock time when advance retires the boss.
     */
    private static final class Site { UUID active; long next; long expiry; }
    /**
     * Keyed by the storage block's packed position; spawn caps it at 128 entries and load reads
     * back at most that many.
     */
    private final LinkedHashMap<Long, Site> sites = new LinkedHashMap<>();
    // Advances only while encounters are enabled.
    private long clock;
    /**
     * Clock time of the next site search; 0 means not yet scheduled.
     */
    private long nextAttempt;
    /**
     * Game time of the last advance step, so a repeated call within the same game tick does
     * nothing.
     */
    private long lastTick = Long.MIN_VALUE;
    private long warningAt;
    /**
     * Site that has been announced but not yet spawned; warningAt is the clock time from which it
     * may spawn.
     */
    private BlockPos warning;
    /**
     * Rotates through player lists so successive attempts start from different players.
     */
    private int cursor;

    /**
     * Fetches or creates the state stored under lastdays_boss_encounters in this level's data
     * storage, using load when a saved copy exists.
     */
    public static BossEncounters get(ServerLevel world) {
        return world.m_8895_().m_164861_(BossEncounters::load, BossEncounters::new, "lastdays_boss_encounters");
    }

    /**
     * Encounters need one specific dimension, a difficulty other than Peaceful, the mod's rules
     * and BOSSES on, and at least one boss kind allowed: helicopters, infected, or commanders
     * (which also need NPCS).
     */
    private static boolean enabled(ServerLevel world) {
        return world.m_46472_() == Level.f_46428_
                && world.m_46791_() != Difficulty.PEACEFUL
                && LastDaysRules.enabled(world)
                && LastDaysRules.rules(world).m_46207_(LastDaysRules.BOSSES)
                && (LastDaysRules.rules(world).m_46207_(LastDaysRules.COMBAT_HELICOPTERS)
                || LastDaysRules.rules(world).m_46207_(LastDaysRules.INFECTED)
                || (LastDaysRules.rules(world).m_46207_(LastDaysRules.NPCS)
                && LastDaysRules.rules(world).m_46207_(LastDaysRules.COMMANDERS)));
    }

    /**
     * True for a flagged boss whose stored expiry has been reached by the clock of the state in
     * the boss's own level; a boss carrying neither flag, or one outside a server level, is never
     * expired.
     */
    public static boolean expired(Entity boss) {
        return boss.m_9236_() instanceof ServerLevel world
                && (boss.getPersistentData().m_128471_("LastDaysHeavyEncounter")
                || boss.getPersistentData().m_128471_("LastDaysBossEncounter"))
                && get(world).clock >= boss.getPersistentData().m_128454_("LastDaysBossExpiry");
    }

    // Kind: 0 heavy infected, 1 bandit commander, 2 combat helicopter; -1 when the point is no boss site.
    private static int siteKind(ServerLevel world, BlockPos point) {
        // A point qualifies only when it is loaded and holds a world-generated storage container
        // whose block names a generated loot table; anything else gives -1.
        if (!world.m_46805_(point) || !(world.m_7702_(point) instanceof StorageBlockEntity storage)
                || !storage.isWorldContainer()
                || !(storage.m_58900_().m_60734_() instanceof StorageBlock block)
                || block.generatedLootTable() == null) return -1;
        // The medical table counts only with INFECTED on. Plain military supplies call the combat
        // helicopter while COMBAT_HELICOPTERS is on. The armory and police tables (and military
        // supplies without helicopters) count only with both NPCS and COMMANDERS on.
        String table = storage.lootTable(block.generatedLootTable()).m_135815_();
        if (table.equals("storage/medical") && LastDaysRules.rules(world).m_46207_(LastDaysRules.INFECTED)) {
            return 0;
        }
        if (table.equals("storage/military") && LastDaysRules.rules(world).m_46207_(LastDaysRules.COMBAT_HELICOPTERS)) return 2;
        if (Set.of("storage/military", "storage/military_armory", "storage/military_site_armory",
                        "storage/police_station", "storage/police_armory")
                .contains(table)
                && LastDaysRules.rules(world).m_46207_(LastDaysRules.NPCS)
                && LastDaysRules.rules(world).m_46207_(LastDaysRules.COMMANDERS)) return 1;
        return -1;
    }

    /**
     * 36000 ticks is 30 minutes, the same span spawn gives a boss before advance retires it.
     */
    public long supportDeadline() {
        return clock + 36000L;
    }

    /**
     * Counts sites whose boss is recorded and not yet past expiry; settle and advance clear
     * active, so dead or retired bosses stop counting.
     */
    private int active() {
        return (int) sites.values().stream()
                .filter(site -> site.active != null && site.expiry > clock).count();
    }

    public HeavyInfectedEntity spawnAt(ServerLevel world, BlockPos point, BlockPos feet, ServerPlayer anchor) {
        return (HeavyInfectedEntity) spawn(world, point, feet, anchor, 0);
    }

    public BanditCommanderEntity spawnCommanderAt(ServerLevel world, BlockPos point, BlockPos feet, ServerPlayer anchor) {
        return (BanditCommanderEntity) spawn(world, point, feet, anchor, 1);
    }

    public CombatHelicopterEntity spawnHelicopterAt(ServerLevel world, BlockPos point, BlockPos feet, ServerPlayer anchor) {
        return (CombatHelicopterEntity) spawn(world, point, feet, anchor, 2);
    }

    /**
     * The anchor must be a live, non-creative, non-spectator player in this world, and the site
     * must still give this kind. Non-helicopter bosses also need spawn capacity near the anchor.
     * The feet must be loaded together with the anchor's position, lie within 8 blocks of its
     * height and pass SpawnSafety.
     */
    private Mob spawn(ServerLevel world, BlockPos point, BlockPos feet, ServerPlayer anchor, int kind) {
        if (!enabled(world) || anchor.m_9236_() != world || anchor.m_7500_()
                || anchor.m_5833_() || !anchor.m_6084_()
                || siteKind(world, point) != kind
                || (kind != 2 && (kind == 0
                        ? !InfectedSpawning.capacityAt(world, anchor.m_20182_())
                        : !NpcSpawning.capacityAt(world, anchor.m_20182_())))
                || !world.m_143340_(feet) || !world.m_46832_(anchor.m_20183_(), feet)
                || Math.abs(feet.m_123342_() - anchor.m_146904_()) > 8 || !SpawnSafety.safeAt(world, feet)) return null;
        Vec3 position = Vec3.m_82539_(feet);
        double distance = anchor.m_20238_(position);
        // Squared distances: the boss lands 24 to 80 blocks from the anchor (at least 48 for a
        // helicopter) and within 80 of the site. For example, feet 30 blocks away allow an
        // infected or commander but reject a helicopter.
        if (distance < (kind == 2 ? 48 * 48 : 24 * 24) || distance > 80 * 80
                || point.m_123331_(feet) > 80 * 80) return null;
        int limit = LastDaysRules.bounded(world, LastDaysRules.BOSS_LIMIT, 0, 8);
        // A limit of 0 blocks every spawn; otherwise the live bosses across all sites count toward
        // it.
        if (limit == 0 || active() >= limit) return null;
        Site site = sites.get(point.m_121878_());
        // A known site is refused while on cooldown or while its boss is alive; a new site is
        // refused once 128 are tracked.
        if (site != null && (site.next > clock || site.active != null && site.expiry > clock)) return null;
        if (site == null && sites.size() >= 128) return null;
        Mob boss = kind == 2 ? (Mob) ((EntityType) LDEntityTypes.COMBAT_HELICOPTER.get()).m_20615_(world)
                : kind == 0 ? (Mob) ((EntityType) LDEntityTypes.HEAVY_INFECTED.get()).m_20615_(world)
                : (Mob) ((EntityType) LDEntityTypes.BANDIT_COMMANDER.get()).m_20615_(world);
        if (boss == null) return null;
        boss.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 0, 0);
        if (boss instanceof CombatHelicopterEntity helicopter) {
            helicopter.configure(feet);
            // A helicopter also needs the 21 by 19 by 21 block area around the feet loaded, and
            // free space for its hitbox widened by 7 blocks on each horizontal side.
            if (!world.m_46832_(feet.m_7918_(-10, 0, -10), feet.m_7918_(10, 18, 10))
                    || !world.m_45756_(helicopter, helicopter.m_20191_().m_82377_(7.0D, 0.0D, 7.0D)))
                return null;
        }
        // Non-helicopter bosses must appear out of the anchor's sight.
        if (!world.m_45786_(boss) || kind != 2 && anchor.m_142582_(boss)) return null;
        int participants = 0;
        // Any non-spectator within 24 blocks vetoes the spawn. So does anyone within 80 whose
        // position is not loaded together with the feet or, for non-helicopters, who can see the
        // boss. Participants are live, non-creative players within 64 blocks of the anchor, the
        // anchor included.
        for (ServerPlayer player : world.m_6907_()) {
            if (player.m_5833_()) continue;
            if (player.m_20238_(position) < 24.0D * 24.0D) return null;
            if (player.m_20238_(position) <= 80.0D * 80.0D
                    && (!world.m_46832_(player.m_20183_(), feet)
                    || kind != 2 && player.m_142582_(boss))) return null;
            if (player.m_6084_() && !player.m_7500_() && player.m_20280_(anchor) < 64.0D * 64.0D) participants++;
        }
        // Max health is a base of 360, 240 or 160, raised 30% for each participant beyond the
        // first, with participants counted from 1 to 4. Three participants give a commander 160 ×
        // 1.6 = 256, and six still give only 1.9 times the base.
        boss.m_21051_(Attributes.f_22276_).m_22100_(
                (kind == 2 ? 360 : kind == 0 ? 240 : 160)
                        * (1.0D + 0.3D * (Math.min(4, Math.max(1, participants)) - 1)));
        // Health is set after max health so the boss starts full; the flag and expiry tags written
        // next are what expired reads.
        boss.m_21153_(boss.m_21233_());
        boss.getPersistentData().m_128379_(kind == 0 ? "LastDaysHeavyEncounter" : "LastDaysBossEncounter", true);
        if (boss instanceof BanditCommanderEntity commander) commander.initializeGear();
        boss.getPersistentData().m_128379_("LastDaysRankNatural", true);
        boss.getPersistentData().m_128356_("LastDaysBossExpiry", clock + 36000L);
        if (!world.m_7967_(boss)) return null;
        // Site bookkeeping happens only after the entity is actually added, so a failed add leaves
        // no live record.
        if (site == null) sites.put(point.m_121878_(), site = new Site());
        site.active = boss.m_20148_();
        site.expiry = clock + 36000L;
        // The cooldown starts at spawn: with BOSS_RESPAWN at 60 the site reopens 72000 ticks
        // later, unless settle restarts it on death.
        site.next = clock + LastDaysRules.bounded(world, LastDaysRules.BOSS_RESPAWN, 5, 1440) * 1200L;
        m_77762_();
        return boss;
    }

    /**
     * Clears the dead boss from its site and restarts the cooldown from the moment of death, so a
     * quick kill still leaves the site waiting the full respawn period.
     */
    private void settle(UUID id, ServerLevel world) {
        for (Site site : sites.values()) {
            if (id.equals(site.active)) {
                site.active = null;
                site.next = clock + LastDaysRules.bounded(world, LastDaysRules.BOSS_RESPAWN, 5, 1440) * 1200L;
                m_77762_();
            }
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Only the three boss types trigger a lookup; other deaths never load or change this
        // state.
        if ((event.getEntity() instanceof CombatHelicopterEntity
                || event.getEntity() instanceof HeavyInfectedEntity
                || event.getEntity() instanceof BanditCommanderEntity)
                && event.getEntity().m_9236_() instanceof ServerLevel world) {
            get(world).settle(event.getEntity().m_20148_(), world);
        }
    }

    /**
     * Tries the player's own chunk first, then three random chunks up to 3 chunks away, skipping
     * any chunk the lookup returns as null. At most 64 block entities per chunk are checked. A
     * site is returned only if it lies within 80 blocks of the player and is neither active nor
     * cooling down.
     */
    private BlockPos find(ServerLevel world, ServerPlayer player) {
        ChunkPos centre = new ChunkPos(player.m_20183_());
        for (int probe = 0; probe < 4; probe++) {
            LevelChunk chunk = world.m_7726_().m_7131_(
                    centre.f_45578_ + (probe == 0 ? 0 : world.f_46441_.m_188503_(7) - 3),
                    centre.f_45579_ + (probe == 0 ? 0 : world.f_46441_.m_188503_(7) - 3));
            if (chunk == null) continue;
            int checked = 0;
            for (BlockPos point : chunk.m_5928_()) {
                if (++checked > 64) break;
                if (player.m_20238_(Vec3.m_82512_(point)) <= 80.0D * 80.0D
                        && siteKind(world, point) >= 0) {
                    Site site = sites.get(point.m_121878_());
                    if (site == null || site.active == null && site.next <= clock) return point.m_7949_();
                }
            }
        }
        return null;
    }

    /**
     * Sends the text, followed by the site's coordinates, to every player within 192 blocks.
     */
    private void notifyNearby(ServerLevel world, BlockPos point, String text) {
        for (ServerPlayer player : world.m_6907_()) {
            if (player.m_20238_(Vec3.m_82512_(point)) <= 192.0D * 192.0D) {
                player.m_5661_(Component.m_237113_(
                        text + " " + point.m_123341_() + ", " + point.m_123342_() + ", " + point.m_123343_()), false);
            }
        }
    }

    private void advance(ServerLevel world) {
        long now = world.m_46467_();
        // The 20-tick check runs before enabled, so disabled periods still record lastTick but
        // leave the clock still.
        if (now % 20L != 0L || lastTick == now) return;
        lastTick = now;
        if (!enabled(world)) return;
        clock += 20L;
        m_77762_();
        // Expired bosses are withdrawn if they are helicopters and removed otherwise; a boss the
        // lookup cannot find is simply forgotten. next was already set at spawn, so the site keeps
        // its cooldown.
        for (Site site : sites.values()) {
            if (site.active == null || site.expiry > clock) continue;
            Entity entity = world.m_8791_(site.active);
            if (entity instanceof CombatHelicopterEntity heli) heli.withdraw();
            else if (entity instanceof HeavyInfectedEntity || entity instanceof BanditCommanderEntity) {
                entity.m_146870_();
            }
            site.active = null;
        }
        // Idle sites past their cooldown are dropped; find treats a missing site as free, so
        // nothing needed is lost.
        sites.entrySet().removeIf(entry -> entry.getValue().active == null && entry.getValue().next <= clock);
        // While the limit is reached, neither new warnings nor pending spawns proceed; a
        // BOSS_LIMIT of 0 stops here every time.
        if (active() >= LastDaysRules.bounded(world, LastDaysRules.BOSS_LIMIT, 0, 8)) return;
        if (warning != null) {
            if (clock < warningAt) return;
            // A warned site that no longer qualifies, or that has gone more than 6000 ticks (5
            // minutes) past its due time without spawning, is abandoned and the search is retried
            // in a minute.
            if (siteKind(world, warning) < 0 || clock - warningAt > 6000L) {
                warning = null;
                nextAttempt = clock + 1200L;
                return;
            }
            List<ServerPlayer> nearby = world.m_6907_().stream()
                    .filter(candidate -> candidate.m_6084_() && !candidate.m_7500_()
                            && !candidate.m_5833_()
                            && candidate.m_20238_(Vec3.m_82512_(warning)) <= 80.0D * 80.0D)
                    .toList();
            if (nearby.isEmpty()) return;
            // cursor rotation lets repeated failures try different nearby players as anchors.
            ServerPlayer player = nearby.get(Math.floorMod(cursor++, nearby.size()));
            for (int attempt = 0; attempt < 8; attempt++) {
                double angle = world.f_46441_.m_188500_() * Math.PI * 2.0D;
                // Each of the eight tries picks a random angle at 32 to 56 blocks and uses the
                // surface height there; spawn then applies all distance and sight checks.
                int radius = 32 + world.f_46441_.m_188503_(25);
                int x = player.m_146903_() + (int) (Math.cos(angle) * radius);
                int z = player.m_146907_() + (int) (Math.sin(angle) * radius);
                BlockPos probe = new BlockPos(x, player.m_146904_(), z);
                if (!world.m_46805_(probe)) continue;
                int y = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // siteKind is read again so the boss matches the site's current table and rules.
                if (spawn(world, warning, new BlockPos(x, y, z), player, siteKind(world, warning)) != null) {
                    notifyNearby(world, warning,
                            siteKind(world, warning) == 0
                                    ? "Тяжеловес замечен у медицинских припасов:"
                                    : siteKind(world, warning) == 2
                                    ? "Боевой вертолёт прибыл к военным припасам:"
                                    : "Бандитский командир охраняет оружейные припасы:");
                    warning = null;
                    nextAttempt = clock + LastDaysRules.bounded(world, LastDaysRules.BOSS_MINUTES, 1, 1440) * 1200L;
                    return;
                }
            }
            // If all eight tries fail, the warning stays and the next 20-tick step tries again.
            return;
        }
        // An unscheduled attempt time is first set one full interval ahead, so no search happens
        // on the first step.
        if (nextAttempt == 0L) {
            nextAttempt = clock + LastDaysRules.bounded(world, LastDaysRules.BOSS_MINUTES, 1, 1440) * 1200L;
            return;
        }
        if (clock < nextAttempt) return;
        List<ServerPlayer> candidates = world.m_6907_().stream()
                .filter(candidate -> candidate.m_6084_() && !candidate.m_7500_() && !candidate.m_5833_())
                .toList();
        if (!candidates.isEmpty()) {
            // One player per due attempt, chosen by cursor, anchors the site search.
            ServerPlayer player = candidates.get(Math.floorMod(cursor++, candidates.size()));
            warning = find(world, player);
            if (warning != null) {
                // Spawning is allowed 1200 ticks (one minute) after the warning, matching the
                // messages.
                warningAt = clock + 1200L;
                notifyNearby(world, warning,
                        siteKind(world, warning) == 0
                                ? "У медицинской точки слышен тяжёлый рёв. Опасность через минуту:"
                                : siteKind(world, warning) == 2
                                ? "По радио: боевой вертолёт у военной точки через минуту:"
                                : "Бандитский отряд приближается к оружейной точке. Опасность через минуту:");
                return;
            }
        }
        // With no eligible player or no free site, the search is retried in one minute.
        nextAttempt = clock + 1200L;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the level returned by m_129783_ runs encounters, once per server tick in the END
        // phase.
        if (event.phase == TickEvent.Phase.END) get(event.getServer().m_129783_()).advance(event.getServer().m_129783_());
    }

    /**
     * Negative times are clamped to 0, and at most the first 128 sites are read, the same cap
     * spawn keeps. Active is optional, and its absence means no live boss.
     */
    public static BossEncounters load(CompoundTag tag) {
        BossEncounters state = new BossEncounters();
        state.clock = Math.max(0L, tag.m_128454_("Clock"));
        state.nextAttempt = Math.max(0L, tag.m_128454_("NextAttempt"));
        if (tag.m_128441_("Warning")) {
            state.warning = NbtUtils.m_129239_(tag.m_128469_("Warning"));
            state.warningAt = Math.max(0L, tag.m_128454_("WarningAt"));
        }
        ListTag list = tag.m_128437_("Sites", 10);
        for (int i = 0; i < Math.min(128, list.size()); i++) {
            CompoundTag item = list.m_128728_(i);
            Site site = new Site();
            site.active = item.m_128403_("Active") ? item.m_128342_("Active") : null;
            site.next = Math.max(0L, item.m_128454_("Next"));
            site.expiry = Math.max(0L, item.m_128454_("Expiry"));
            state.sites.put(item.m_128454_("Point"), site);
        }
        return state;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("Clock", clock);
        tag.m_128356_("NextAttempt", nextAttempt);
        if (warning != null) {
            tag.m_128365_("Warning", NbtUtils.m_129224_(warning));
            tag.m_128356_("WarningAt", warningAt);
        }
        ListTag list = new ListTag();
        sites.forEach((point, site) -> {
            CompoundTag item = new CompoundTag();
            item.m_128356_("Point", point);
            item.m_128356_("Next", site.next);
            item.m_128356_("Expiry", site.expiry);
            if (site.active != null) item.m_128362_("Active", site.active);
            list.add(item);
        });
        tag.m_128365_("Sites", list);
        return tag;
    }
}
