/*
 * Spawns infected mobs in the Overworld near players, first from nearby storage "habitats" and
 * otherwise in a ring around the player. A server-tick handler gives each player a fixed moment in
 * the spawn interval and calls populateNear, which picks candidate floors and passes each one to
 * the spawnConfigured overloads. Those overloads run every gate: rules, distance, shelters,
 * population caps, other players, visibility and reachability. Defenders answering a rescue call
 * are either spawned through the same gates with a route check or recruited from infected this
 * class already spawned.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Local Overworld infected population; shelter areas are exempt. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class InfectedSpawning {
    /**
     * Last game time seen per level, kept so the tick handler runs only when time moves forward;
     * weak keys let an unloaded level drop out of the map.
     */
    private static final WeakHashMap<ServerLevel, Long> LAST_TIME = new WeakHashMap<>();
    private InfectedSpawning() {}

    /**
     * True only when every check passes: the level is the Overworld, difficulty is not peaceful,
     * the mod's rules are on, and the infected rule is set.
     */
    private static boolean enabled(ServerLevel world) {
        return world.m_46472_() == Level.f_46428_ && world.m_46791_() != Difficulty.PEACEFUL
                && LastDaysRules.enabled(world)
                && LastDaysRules.rules(world).m_46207_(LastDaysRules.INFECTED);
    }
    /**
     * Live infected inside a cube reaching 80 blocks from point in every direction.
     */
    private static int localCount(ServerLevel world, Vec3 point) {
        return world.m_6443_(InfectedEntity.class,
                new AABB(point, point).m_82400_(80.0), LivingEntity::m_6084_).size();
    }
    /**
     * Walks every entity in the level, so its cost grows with the level's entity count.
     */
    private static int worldCount(ServerLevel world) {
        int count = 0;
        for (Entity entity : world.m_8583_()) {
            if (entity instanceof InfectedEntity infected && infected.m_6084_()) count++;
        }
        return count;
    }
    /**
     * A limit of 0 turns spawning off here, because no count can be below it.
     */
    static boolean capacityAt(ServerLevel world, Vec3 position) {
        int localLimit = LastDaysRules.bounded(world, LastDaysRules.INFECTED_LOCAL_LIMIT, 0, 64);
        int worldLimit = LastDaysRules.bounded(world, LastDaysRules.INFECTED_WORLD_LIMIT, 0, 2048);
        return localLimit > 0 && worldLimit > 0 && localCount(world, position) < localLimit
                && worldCount(world) < worldLimit;
    }
    /**
     * Same as capacityAt, except the local box reaches 80 blocks sideways but only 6 up and down,
     * so infected on other floors far above or below do not count.
     */
    static boolean dungeonCapacityAt(ServerLevel world, Vec3 feet) {
        int local = LastDaysRules.bounded(world, LastDaysRules.INFECTED_LOCAL_LIMIT, 0, 64);
        int global = LastDaysRules.bounded(world, LastDaysRules.INFECTED_WORLD_LIMIT, 0, 2048);
        return local > 0 && global > 0 && world.m_6443_(InfectedEntity.class,
                new AABB(feet, feet).m_82377_(80.0, 6.0, 80.0), LivingEntity::m_6084_).size() < local
                && worldCount(world) < global;
    }

    /**
     * Ambient spawn with no extra setup; true only if the mob was added to the world.
     */
    public static boolean spawnAt(ServerLevel world, BlockPos feet, Player anchor) {
        return spawnConfigured(world, feet, anchor, mob -> {}) != null;
    }

    /**
     * Marks the defender to follow the rally before it is added. The reachability check first sets
     * a flag on the mob and then needs a full route to the rally.
     */
    public static InfectedEntity spawnDefenderAt(ServerLevel world, BlockPos feet,
            Player anchor, BlockPos rally, UUID call, int slot) {
        return spawnConfigured(world, feet, anchor, InfectedHabitats.ambient(), world.f_46441_,
                mob -> mob.followRescueSignal(rally, call, slot), mob -> {
                    mob.m_6853_(true);
                    return rescueRoute(world, mob, rally);
                });
    }

    /**
     * Asks for a path to rally within 64 nodes that can reach it, then fails if any node on the
     * path fails the world's position check.
     */
    private static boolean rescueRoute(ServerLevel world, InfectedEntity mob, BlockPos rally) {
        Path path = mob.m_21573_().m_148218_(rally, 1, 64);
        if (path == null || !path.m_77403_()) return false;
        for (int node = 0; node < path.m_77398_(); node++) {
            if (!world.m_143340_(path.m_77396_(node))) return false;
        }
        return true;
    }

    /**
     * Scans live infected within 64 blocks sideways and 6 vertically of the rally and takes the
     * first one with no rescue call that carries one of this class's spawn tags and has a route,
     * so mobs not spawned here are never recruited.
     */
    static InfectedEntity recruitDefender(ServerLevel world, BlockPos rally,
            UUID call, int slot) {
        for (InfectedEntity mob : world.m_6443_(InfectedEntity.class,
                new AABB(rally).m_82377_(64.0, 6.0, 64.0), LivingEntity::m_6084_)) {
            if (mob.rescueCall() == null && world.m_143340_(mob.m_20183_())
                    && !mob.m_21525_()) {
                CompoundTag data = mob.getPersistentData();
                if ((data.m_128471_("LastDaysAmbientInfected")
                                || data.m_128441_("LastDaysInfectedHabitat"))
                        && rescueRoute(world, mob, rally)) {
                    mob.followRescueSignal(rally, call, slot);
                    mob.m_21530_();
                    return mob;
                }
            }
        }
        return null;
    }

    /**
     * Ambient profile, the world's own random source, and no reachability test.
     */
    private static InfectedEntity spawnConfigured(ServerLevel world, BlockPos feet, Player anchor,
            Consumer<InfectedEntity> configure) {
        return spawnConfigured(world, feet, anchor, InfectedHabitats.ambient(), world.f_46441_, configure);
    }
    private static InfectedEntity spawnConfigured(ServerLevel world, BlockPos feet, Player anchor,
            InfectedHabitats.Profile profile, RandomSource random, Consumer<InfectedEntity> configure) {
        return spawnConfigured(world, feet, anchor, profile, random, configure, mob -> true);
    }

    /**
     * Runs the cheap rule and anchor checks before any mob is built. Returns null on the first
     * failure, including when the world refuses to add the mob.
     */
    private static InfectedEntity spawnConfigured(ServerLevel world, BlockPos feet, Player anchor,
            InfectedHabitats.Profile profile, RandomSource random, Consumer<InfectedEntity> configure,
            Predicate<InfectedEntity> reachable) {
        if (!enabled(world) || anchor.m_9236_() != world || !anchor.m_6084_()
                || anchor.m_7500_() || anchor.m_5833_() || !world.m_143340_(feet)
                || !world.m_46832_(anchor.m_20183_(), feet)
                || CampData.get(world).shelterAt(world, feet) != null) return null;
        Vec3 point = Vec3.m_82539_(feet);
        double distance = anchor.m_20238_(point);
        // Distances are squared, so the spawn must lie between 24 and 80 blocks from the anchor.
        if (distance < 576.0 || distance > 6400.0 || !SpawnSafety.safeAt(world, feet)) return null;
        int localLimit = LastDaysRules.bounded(world, LastDaysRules.INFECTED_LOCAL_LIMIT, 0, 64);
        int worldLimit = LastDaysRules.bounded(world, LastDaysRules.INFECTED_WORLD_LIMIT, 0, 2048);
        // The local cap is measured around the anchor player, not around the spawn point.
        if (localLimit == 0 || worldLimit == 0 || localCount(world, anchor.m_20182_()) >= localLimit
                || worldCount(world) >= worldLimit) return null;
        EntityType<InfectedEntity> type = switch (profile.choose(random)) {
            case NORMAL -> LDEntityTypes.INFECTED.get();
            case RUNNER -> LDEntityTypes.INFECTED_RUNNER.get();
            case SCREAMER -> LDEntityTypes.INFECTED_SCREAMER.get();
        };
        InfectedEntity mob = type.m_20615_(world);
        if (mob == null) return null;
        // The mob must be placed before the visibility and world checks, because both read its
        // position.
        mob.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, random.m_188501_() * 360.0F, 0.0F);
        // A spawn the anchor could see is rejected.
        if (!world.m_45786_(mob) || observesSpawn(anchor, mob)) return null;
        // No other player may be too close, crowded, or able to watch the spawn happen.
        for (ServerPlayer player : world.m_6907_()) {
            if (player.m_5833_()) continue;
            if (player.m_20238_(point) < 576.0 || localCount(world, player.m_20182_()) >= localLimit)
                return null;
            if (player.m_20238_(point) <= 6400.0
                    && (!world.m_46832_(player.m_20183_(), feet)
                    || observesSpawn(player, mob))) return null;
        }
        // Reachability runs after every cheaper test, so the path search only happens for spawns
        // that would otherwise succeed.
        if (!reachable.test(mob)) return null;
        ForgeEventFactory.onFinalizeSpawn(mob, world, world.m_6436_(feet),
                MobSpawnType.NATURAL, null, null);
        // Tagged before configure runs, so configure callbacks can add or change data.
        // recruitDefender later relies on this tag.
        mob.getPersistentData().m_128379_("LastDaysAmbientInfected", true);
        configure.accept(mob);
        return world.m_7967_(mob) ? mob : null;
    }

    /**
     * Rejects a floor that has a live infected within 2.5 blocks.
     */
    private static boolean separated(ServerLevel world, BlockPos feet) {
        return world.m_6443_(InfectedEntity.class,
                new AABB(feet).m_82400_(2.5), LivingEntity::m_6084_).isEmpty();
    }

    /**
     * Returns how many mobs were spawned. It stops at the first habitat source that spawns
     * anything and falls back to ambient ring spawns only when no source does.
     */
    static int populateNear(ServerLevel world, Player player, RandomSource random) {
        if (!enabled(world) || player.m_9236_() != world || !player.m_6084_()
                || player.m_7500_() || player.m_5833_()
                || !capacityAt(world, player.m_20182_())) return 0;
        // Areas run by the sewer or laboratory encounters get no spawns from here.
        if (SewerEncounters.managed(world, player.m_20183_())
                || LaboratoryEncounters.managed(world, player.m_20183_())) return 0;
        List<StorageBlockEntity> sources = InfectedHabitats.sourcesNear(world, player);
        int inspected = 0;
        for (StorageBlockEntity source : sources) {
            // At most the first 12 sources are looked at on each call.
            if (++inspected > 12) break;
            if (!InfectedHabitats.ready(source, world.m_46467_())) continue;
            var profile = InfectedHabitats.profile(source);
            int present = world.m_6443_(InfectedEntity.class,
                    new AABB(source.m_58899_()).m_82400_(12.0), LivingEntity::m_6084_).size();
            // Skips a source whose 12-block surroundings already hold its profile's nearby limit.
            if (present >= profile.nearbyLimit()) continue;
            int made = 0;
            int attempts = 0;
            for (BlockPos feet : InfectedHabitats.floors(world, source, random)) {
                // Caps floors tried at 64 and stops once the group size or the nearby limit is
                // reached. With a limit of 5 and 3 present, at most 2 mobs are added.
                if (++attempts > 64 || made >= profile.group()
                        || present + made >= profile.nearbyLimit()) break;
                if (!separated(world, feet)) continue;
                InfectedEntity mob = spawnConfigured(world, feet, player, profile, random, created -> {
                    created.getPersistentData().m_128356_("LastDaysInfectedSource",
                            source.m_58899_().m_121878_());
                    created.getPersistentData().m_128359_("LastDaysInfectedHabitat",
                            profile.name());
                });
                if (mob != null) made++;
            }
            // Marks the source's cluster with the current time and returns, so one call fills at
            // most one source.
            if (made > 0) {
                InfectedHabitats.markCluster(sources, source, world.m_46467_());
                return made;
            }
        }
        // Fallback: up to 16 random points on a ring around the player, each adding at most one
        // mob.
        InfectedHabitats.Profile profile = InfectedHabitats.ambient();
        int made = 0;
        for (int attempt = 0; attempt < 16 && made < profile.group(); attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            // Radius runs from 32 to 56 blocks. For example, angle 0 and radius 40 give a point 40
            // blocks east of the player at the player's height.
            int radius = 32 + random.m_188503_(25);
            int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * radius);
            int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * radius);
            if (!world.m_46805_(new BlockPos(x, player.m_146904_(), z))) continue;
            boolean found = false;
            // Tries the player's height first, then one above, one below, and so on out to 8
            // blocks either way.
            for (int offset = 0; offset <= 8 && !found; offset++) {
                for (int sign : offset == 0 ? new int[] {1} : new int[] {1, -1}) {
                    BlockPos feet = new BlockPos(x, player.m_146904_() + offset * sign, z);
                    if (!SpawnSafety.safeAt(world, feet) || !separated(world, feet)) continue;
                    if (spawnConfigured(world, feet, player, profile, random, mob -> {}) != null) {
                        made++;
                        found = true;
                        break;
                    }
                }
            }
            if (found) continue;
            // If no floor near the player's height works, scans down from the top of the column,
            // but only when that top lies within 24 blocks of the player's height.
            int surface = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(surface - player.m_146904_()) > 24) continue;
            // Scans at most 24 blocks down and never reaches the world's lowest block.
            for (int y = surface; y >= Math.max(world.m_141937_() + 1, surface - 24); y--) {
                BlockPos feet = new BlockPos(x, y, z);
                if (!SpawnSafety.safeAt(world, feet) || !separated(world, feet)) continue;
                if (spawnConfigured(world, feet, player, profile, random, mob -> {}) != null) {
                    made++;
                    break;
                }
            }
        }
        return made;
    }

    /**
     * True when the mob lies within 135 degrees of the observer's horizontal view and the
     * observer's sight check on the mob passes.
     */
    static boolean observesSpawn(Player observer, InfectedEntity mob) {
        Vec3 delta = mob.m_20182_().m_82546_(observer.m_20182_());
        double horizontal = Math.hypot(delta.f_82479_, delta.f_82481_);
        Vec3 forward = Vec3.m_82498_(0.0F, observer.m_146908_());
        // Facing is the cosine between the flat view direction and the flat direction to the mob.
        // A mob straight above or below counts as in front, so only the sight check decides.
        double facing = horizontal < 1.0e-6 ? 1.0
                : (delta.f_82479_ * forward.f_82479_ + delta.f_82481_ * forward.f_82481_) / horizontal;
        // The cosine threshold of minus the square root of 0.5 means only mobs more than 135
        // degrees off, roughly behind the observer, escape notice.
        return facing >= -Math.sqrt(0.5) && observer.m_142582_(mob);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel world = server.m_129783_();
        long now = world.m_46467_();
        // Storing the time before the checks means a repeated or backward time still updates the
        // stored value.
        Long previous = LAST_TIME.put(world, now);
        // Runs at most once per second, and only when game time has moved forward since the last
        // tick.
        if (previous == null || now <= previous || now % 20L != 0L
                || !enabled(world)) return;
        // Interval in seconds, kept between 5 and 300.
        int seconds = LastDaysRules.bounded(world, LastDaysRules.INFECTED_SPAWN_SECONDS, 5, 300);
        // Each player gets a fixed slot in the spawn interval, derived from their UUID.
        for (ServerPlayer player : world.m_6907_()) {
            // With a 30-second interval and a UUID hash whose floorMod 30 is 7, the player is
            // served when the game time modulo 600 equals 140.
            if (player.m_7500_() || player.m_5833_() || !player.m_6084_()
                    || now % (seconds * 20L) != Math.floorMod(player.m_20148_().hashCode(), seconds) * 20L)
                continue;
            populateNear(world, player, world.f_46441_);
        }
    }
}
