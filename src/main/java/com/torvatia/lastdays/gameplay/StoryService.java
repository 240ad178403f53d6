/*
 * Runs the server side of the rescue storyline by moving a StoryProgress through numbered stages:
 * start by radio, record a workshop, assemble a transmitter, find a signal site, prepare a pad or
 * place a beacon, call and defend the rescue, then board, fly and arrive at the haven. Player
 * actions (inspectSite, visit, assemble, placeBeacon, callRescue, action codes) check the stage
 * and world state, change the progress, mark StoryGroups changed and usually sync members.
 * tickRescue runs per player and drives stage 5 and the transport stages on 20-tick boundaries.
 * Helicopter callbacks find the players they belong to by matching the transport UUID and defence
 * call id. snapshot turns all of this into one CompoundTag sent to the client in
 * StorySnapshotPacket.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.RescueBeaconBlock;
import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.RescueBeaconBlockEntity;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.RescueHelicopterEntity;
import com.torvatia.lastdays.item.LaboratoryGpsItem;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.StorySnapshotPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.network.PacketDistributor;

public final class StoryService {

    private StoryService() {}

    /**
     * A player counts as in the story only when ZombieRole does not mark them, Last Days rules are
     * on in their level, and the STORY game rule is set; almost every entry point rechecks this
     * before touching progress.
     */
    public static boolean enabled(ServerPlayer player) {
        return !ZombieRole.isZombie(player)
                && LastDaysRules.enabled(player.m_9236_())
                && LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.STORY);
    }

    /**
     * Reads the group's shared progress when the player has a group, otherwise their own
     * capability data, and throws if that capability is absent. It is true only in stages 6 to 8,
     * for a player not yet escaped, when both the helicopter UUID and its call id match the story;
     * the helicopter callbacks use it to pick owners.
     */
    public static boolean ownsTransport(ServerPlayer player, UUID uuid, UUID transport) {
        if (uuid == null || transport == null || !enabled(player)) return false;
        StoryGroups.Group group = StoryGroups.get(player).group(player);
        StoryProgress story = group == null ? player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing player data")).story() : group.progress;
        return story.stage() >= 6 && story.stage() <= 8 && !story.escaped(player.m_20148_())
                && transport.equals(story.transport()) && uuid.equals(story.defence().call());
    }

    /**
     * Delegates to StoryGroups; the rest of this class reads progress through here rather than the
     * capability directly.
     */
    public static StoryProgress progress(ServerPlayer player) {
        return StoryGroups.get(player).progress(player);
    }

    /**
     * True when SurvivorInventory counts at least one item_radio, or the stack from m_21206_ is a
     * radio.
     */
    private static boolean ownsRadio(ServerPlayer player) {
        return SurvivorInventory.count(player, LDItems.ITEMS_BY_NAME.get("item_radio").get()) > 0
                || player.m_21206_().m_150930_(LDItems.ITEMS_BY_NAME.get("item_radio").get());
    }

    /** Пока лаборатория не пройдена, ведёт к ней; затем к площадке посадки в текущем измерении. */
    public static BlockPos navigationTarget(ServerPlayer player) {
        // The laboratory target wins while the story is on and the laboratory is incomplete. When
        // the story is off, this line is skipped and the next returns null. Otherwise the landing
        // is returned only up to stage 7, and only when its stored dimension string equals this
        // level's key.
        if (enabled(player) && !progress(player).laboratory().complete()) return LaboratoryStory.navigationTarget(player);
        if (!enabled(player)) return null;
        StoryProgress story = progress(player);
        return story.stage() <= 7 && story.landingDimension().equals(player.m_9236_().m_46472_().m_135782_().toString())
                ? story.landing() : null;
    }

    /**
     * Returns true whenever the checks pass, even if the story had already begun. The stage is
     * read before start() so members are synced only on the first move out of stage 0, while the
     * broadcast is heard on every call.
     */
    public static boolean start(ServerPlayer player) {
        if (!enabled(player) || !player.m_6084_() || player.m_5833_() || !ownsRadio(player)) return false;
        boolean started = progress(player).stage() == 0;
        progress(player).start();
        LaboratoryStory.hear(player);
        StoryGroups.get(player).changed();
        if (started) StoryGroups.get(player).syncMembers(player);
        return true;
    }

    /** A lootable world container whose table is a story workshop, or a signal site when signal is set. */
    private static boolean site(ServerPlayer player, BlockPos pos, boolean signal) {
        // Runs its checks in order: the block is loaded, holds a world-generated
        // StorageBlockEntity with a generated loot table, and SewerEncounters allows looting it.
        // The resolved loot table then decides whether it is a signal site or a workshop.
        return player.m_284548_().m_46805_(pos)
                && player.m_284548_().m_7702_(pos) instanceof StorageBlockEntity storage
                && storage.isWorldContainer()
                && storage.m_58900_().m_60734_() instanceof StorageBlock block
                && block.generatedLootTable() != null
                && SewerEncounters.canLoot(player.m_284548_(), storage)
                && (signal ? StoryRecipe.signal(storage.lootTable(block.generatedLootTable()))
                        : StoryRecipe.workshop(storage.lootTable(block.generatedLootTable())));
    }

    private static boolean reachable(ServerPlayer player, BlockPos pos) {
        // Rejects a block when the value from m_20238_ to its centre exceeds 36.0, or when
        // m_46832_ fails between the player's position and the block.
        if (player.m_20238_(Vec3.m_82512_(pos)) > 36.0
                || !player.m_284548_().m_46832_(player.m_20183_(), pos)) {
            return false;
        }
        // Ray from m_146892_ to the block centre against collision shapes, ignoring fluids. A miss
        // or a hit on the block itself passes, so any solid block in between makes the site
        // unreachable.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                player.m_146892_(), Vec3.m_82512_(pos),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(pos);
    }

    /**
     * A radio look at a clicked block: a storage block is checked as the workshop (stages 0-1) or,
     * in stage 2, as the signal site, which must lie at least signalMinDistance from a workshop in
     * this dimension. Any other block in stage 3 is the ground of a landing pad.
     */
    public static boolean inspectSite(ServerPlayer player, BlockPos pos) {
        if (!enabled(player) || !player.m_6084_() || player.m_5833_() || !ownsRadio(player)
                || !player.m_284548_().m_46805_(pos)) return false;
        StoryProgress story = progress(player);
        // Clicking a block without storage only matters in stage 3, where pos.m_7494_() is passed
        // to prepareLanding as the pad's feet position.
        if (!(player.m_284548_().m_7702_(pos) instanceof StorageBlockEntity))
            return story.stage() == 3 && prepareLanding(player, pos.m_7494_());
        // Stages 0 and 1 treat the storage as a workshop candidate, which may also start the
        // story.
        if (story.stage() < 2) return visit(player, pos);
        String world = player.m_9236_().m_46472_().m_135782_().toString();
        // A workshop recorded in another dimension is ignored, so no distance limit applies there.
        BlockPos workshop = story.dimension().equals(world) ? story.workshop() : null;
        int distance = StoryRecipe.signalMinDistance();
        if (story.stage() != 2 || !site(player, pos, true) || !reachable(player, pos)
                || workshop != null && pos.m_123331_(workshop) < (double) distance * distance) return false;
        story.foundSignal(pos, world);
        StoryGroups.get(player).changed();
        StoryGroups.get(player).syncMembers(player);
        player.m_5661_(Component.m_237113_("Сигнал спасателей принят. Подготовьте площадку: "
                + "свободное место и горящий костёр с запасом топлива рядом."), false);
        return true;
    }

    /** Stage 3 only: a clear pad within the signal band, with room for the rotor and a fuelled fire beside it. */
    public static boolean prepareLanding(ServerPlayer player, BlockPos requestedFeet) {
        // Progress is fetched before the enabled check, but nothing changes unless every condition
        // holds. These are: stage 3, a signal stored in this same dimension, feet inside
        // LandingSite's band around the signal, and the pad and rotor space clear.
        StoryProgress story = progress(player);
        ServerLevel level = player.m_284548_();
        String world = player.m_9236_().m_46472_().m_135782_().toString();
        if (!enabled(player) || !player.m_6084_() || player.m_5833_() || story.stage() != 3
                || story.signal() == null || !story.signalDimension().equals(world)
                || !LandingSite.nearSignal(requestedFeet, story.signal())
                || !LandingSite.clear(level, requestedFeet) || !LandingSite.rotorClear(level, requestedFeet)) return false;
        // LandingSite.marker must find the fire beside the pad; its position becomes the story
        // marker next to the landing.
        BlockPos fire = LandingSite.marker(level, requestedFeet);
        if (fire == null) return false;
        story.preparedLanding(requestedFeet, fire, world);
        StoryGroups.get(player).changed();
        StoryGroups.get(player).syncMembers(player);
        player.m_5661_(Component.m_237113_("Площадка подготовлена: " + requestedFeet.m_123344_() + "."), false);
        return true;
    }

    public static boolean placeBeacon(ServerPlayer player, BlockPos pos, Direction requestedFacing) {
        StoryProgress story = progress(player);
        // Accepted in any stage below 5, not only stage 3, provided the clicked block is already a
        // RESCUE_BEACON and is reachable.
        if (!enabled(player) || !player.m_6084_() || player.m_5833_() || story.stage() >= 5
                || !player.m_284548_().m_46805_(pos)
                || !player.m_9236_().m_8055_(pos).m_60713_(LDBlocks.RESCUE_BEACON.get())
                || !reachable(player, pos)) return false;
        // The requested facing is kept only when its axis passes m_122479_(); any other facing
        // falls back to NORTH.
        Direction beaconFacing = requestedFacing.m_122434_().m_122479_()
                ? requestedFacing : Direction.NORTH;
        // The pad sits four steps from the beacon along beaconFacing. For example, a beacon at
        // (10, 64, 10) facing east gives a landing at (14, 64, 10), and the beacon position itself
        // is stored as the marker.
        BlockPos landing = pos.m_5484_(beaconFacing, 4);
        story.preparedLanding(landing, pos, player.m_9236_().m_46472_().m_135782_().toString());
        StoryGroups.get(player).changed();
        StoryGroups.get(player).syncMembers(player);
        player.m_5661_(Component.m_237113_(
                "Маяк установлен. Площадка: " + landing.m_123344_()
                        + ". Подготовьте место, положите две колбы в маяк и нажмите кнопку запуска."), false);
        return true;
    }

    public static boolean callRescue(ServerPlayer player) {
        StoryProgress story = progress(player);
        // Stage 4 only, for a player not yet escaped, with m_20238_ to the landing at most 1024.0
        // and the pad and rotor area still clear.
        if (story.stage() != 4 || story.escaped(player.m_20148_()) || !enabled(player) || !player.m_6084_()
                || player.m_5833_() || !atLanding(player, story)
                || !LandingSite.clear(player.m_284548_(), story.landing())
                || !LandingSite.rotorClear(player.m_284548_(), story.landing())) return false;
        BlockPos beaconPos = story.marker();
        // The marker must currently hold a loaded RescueBeaconBlockEntity that reports ready() and
        // belongs to the current defence call. charge() runs last, so nothing is changed when
        // charging fails.
        if (beaconPos == null || !player.m_284548_().m_46805_(beaconPos)
                || !(player.m_284548_().m_7702_(beaconPos) instanceof RescueBeaconBlockEntity beacon)
                || !beacon.ready() || !beacon.belongsTo(story.defence().call())) return false;
        if (!beacon.charge()) return false;
        // Sets the beacon block's ACTIVE property with update flag 3.
        player.m_9236_().m_7731_(beaconPos, player.m_9236_().m_8055_(beaconPos)
                .m_61124_(RescueBeaconBlock.ACTIVE, true), 3);
        // Re-records the beacon as the marker for the same landing, replacing a fire marker stored
        // by prepareLanding.
        story.preparedLanding(story.landing(), beaconPos, story.landingDimension());
        // The wait comes from the RESCUE_WAIT rule bounded to 30..3600, and the wave size from
        // RESCUE_WAVE_SIZE bounded to 0..8.
        story.callRescue(LastDaysRules.bounded(player.m_9236_(), LastDaysRules.RESCUE_WAIT, 30, 3600),
                LastDaysRules.bounded(player.m_9236_(), LastDaysRules.RESCUE_WAVE_SIZE, 0, 8));
        beacon.assignCall(story.defence().call());
        // Infected noise of strength 72 is emitted at the landing, which draws enemies to the
        // defence.
        InfectedNoise.emit(player.m_9236_(), Vec3.m_82539_(story.landing()), 72);
        StoryGroups.get(player).changed();
        StoryGroups.get(player).syncMembers(player);
        player.m_5661_(Component.m_237113_(
                "Вызов принят. Оставайтесь у площадки и защищайте работающий маяк."), false);
        return true;
    }

    /**
     * Needs a stored landing in this same dimension, with m_20238_ to its centre no more than
     * 1024.0; callRescue and both tick paths require it.
     */
    private static boolean atLanding(ServerPlayer player, StoryProgress story) {
        return story.landing() != null
                && story.landingDimension().equals(player.m_9236_().m_46472_().m_135782_().toString())
                && player.m_20238_(Vec3.m_82512_(story.landing())) <= 1024.0;
    }

    /**
     * The laboratory ticks first, then the rescue uses the level's game time. Every 40 player
     * ticks a snapshot that opens no screen goes to players with a connection who are not a
     * FakePlayer.
     */
    public static void tickRescue(ServerPlayer player) {
        LaboratoryStory.tick(player);
        tickRescue(player, player.m_9236_().m_46467_());
        if (player.f_19797_ % 40 == 0 && player.f_8906_ != null && !(player instanceof FakePlayer)) {
            LastDaysNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new StorySnapshotPacket(snapshot(player), false));
        }
    }

    static void tickRescue(ServerPlayer player, long gameTime) {
        // Status is shown every 20 game ticks before the enabled and player-state checks, so it is
        // shown even to players those checks would stop.
        if (gameTime % 20L == 0L) RescueDefence.showStatus(player, progress(player));
        if (!enabled(player) || !player.m_6084_() || player.m_5833_()) return;
        StoryProgress story = progress(player);
        // Stages 6 to 8 are handled only by tickTransport, once per 20 ticks.
        if (story.stage() >= 6 && story.stage() <= 8) {
            if (gameTime % 20L == 0L) tickTransport(player);
            return;
        }
        if (story.stage() == 5 && story.marker() != null
                && story.landingDimension().equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            // На стадии 5 пропажа маяка из загруженного чанка прерывает вызов.
            if (gameTime % 20L == 0L) {
                BlockPos beacon = story.marker();
                // A null chunk is skipped, so a beacon in an unloaded chunk never ends the call.
                // Only a chunk that is returned but holds no beacon entity at the marker fails the
                // rescue.
                LevelChunk chunk = player.m_284548_().m_7726_()
                        .m_7131_(beacon.m_123341_() >> 4, beacon.m_123343_() >> 4);
                if (chunk != null && !(chunk.m_7702_(beacon) instanceof RescueBeaconBlockEntity)) {
                    String reason = "Маяк уничтожен. Вызов прерван; нужен новый маяк и две колбы.";
                    story.rescueFailed(reason);
                    StoryGroups.get(player).changed();
                    StoryGroups.get(player).syncMembers(player);
                    player.m_213846_(Component.m_237113_(story.rescueFailure()));
                    return;
                }
            }
        }
        // Wave progress only advances in stage 5 while the player is at the landing, checked once
        // every 20 game ticks.
        if (story.stage() != 5 || !atLanding(player, story)) return;
        if (gameTime % 20L != 0L) return;
        // A blocked pad or a missing marker pauses progress without failing the rescue; the next
        // 20-tick pass tries again.
        if (!LandingSite.clear(player.m_284548_(), story.landing())
                || !LandingSite.rotorClear(player.m_284548_(), story.landing())
                || LandingSite.marker(player.m_284548_(), story.landing(), false) == null) return;
        story.defence().refresh(player.m_284548_());
        // Defence ticks and members sync only when advanceRescue reports a change. The
        // confirmation message is sent once the stage has become 6.
        if (story.advanceRescue(gameTime)) {
            story.defence().tick(player, story, gameTime);
            StoryGroups.get(player).changed();
            StoryGroups.get(player).syncMembers(player);
            if (story.stage() == 6) player.m_5661_(Component.m_237113_(
                    "Связь подтверждена. Сохраняйте площадку свободной для транспорта."), false);
        }
    }

    public static void tickTransport(ServerPlayer player) {
        if (!enabled(player) || !player.m_6084_() || player.m_5833_()) return;
        StoryProgress story = progress(player);
        ServerLevel level = player.m_284548_();
        if (story.stage() < 6 || story.stage() > 8 || !atLanding(player, story)) return;
        // With a transport already recorded, this pass only checks whether it is lost. The entity
        // must be missing or removed while the landing's chunk passes m_143319_; an unloaded
        // landing keeps the record.
        if (story.transport() != null) {
            Entity entity = level.m_8791_(story.transport());
            if ((entity == null || entity.m_213877_()) && level.m_143319_(new ChunkPos(story.landing()).m_45588_())) {
                story.transportLost();
                StoryGroups.get(player).changed();
                StoryGroups.get(player).syncMembers(player);
                player.m_5661_(Component.m_237113_(
                        "Транспорт недоступен. Можно повторить вызов с площадки."), false);
            }
            return;
        }
        // A new helicopter is only tried in stage 6, with the landing passing m_143340_ and the
        // pad, rotor space and marker all still valid.
        if (story.stage() != 6 || !level.m_143340_(story.landing())
                || !LandingSite.clear(level, story.landing())
                || !LandingSite.rotorClear(level, story.landing())
                || LandingSite.marker(level, story.landing(), false) == null) return;

        // Не больше 16 спасательных вертолётов в мире одновременно.
        int rescuers = 0;
        // Counts every RescueHelicopterEntity in the level, from any player's story, against the
        // cap of 16.
        for (Entity entity : level.m_8583_()) if (entity instanceof RescueHelicopterEntity) rescuers++;
        if (rescuers >= 16) return;

        // The call is ensured before configure so the helicopter carries the defence call id that
        // later callbacks match against.
        story.defence().ensureCall();
        RescueHelicopterEntity helicopter = LDEntityTypes.RESCUE_HELICOPTER.get().m_20615_(level);
        if (helicopter == null) return;
        helicopter.configure(story.landing(), story.defence().call());

        boolean spawned = false;
        // For example, an m_11312_ value of 10 gives 10 * 16 - 24 = 136, capped at 128. A value of
        // 5 gives 56, below 64, so no helicopter is spawned at all.
        int maxRadius = Math.min(128, level.m_7654_().m_6846_().m_11312_() * 16 - 24);
        if (maxRadius < 64) return;
        for (int attempt = 0; attempt < 24; ++attempt) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // The radius spans 64..maxRadius. With maxRadius 128 the random part is drawn from
            // 0..64, giving 64 to 128 blocks from the landing.
            int radius = 64 + level.f_46441_.m_188503_(Math.max(1, maxRadius - 63));
            int x = story.landing().m_123341_() + (int) (Math.cos(angle) * radius);
            int z = story.landing().m_123343_() + (int) (Math.sin(angle) * radius);
            LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
            if (chunk == null) continue;
            // Spawn height is at least 28 above the landing and 20 above the
            // MOTION_BLOCKING_NO_LEAVES height at that column.
            int spawnY = Math.max(story.landing().m_123342_() + 28,
                    chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 20);
            helicopter.approachFrom(new Vec3(x + 0.5D, spawnY, z + 0.5D));
            AABB bounds = helicopter.m_20191_().m_82377_(7.0D, 0.0D, 7.0D);
            // A spot is accepted only when several checks pass. The area between the landing and
            // the helicopter must be loaded, and so must the helicopter's box widened by 7
            // horizontally. That box must pass m_45756_. No non-spectator player may have m_20280_
            // under 4096.0, or face it with a dot product above 0.3 while m_142582_ holds.
            if (level.m_46832_(story.landing(), helicopter.m_20183_())
                    && level.m_143340_(helicopter.m_20183_())
                    && level.m_46832_(
                            BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                            BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_))
                    && level.m_45756_(helicopter, bounds)
                    && level.m_6907_().stream().noneMatch(other -> !other.m_5833_()
                            && (other.m_20280_(helicopter) < 4096.0
                                    || other.m_20252_(1.0F).m_82526_(helicopter.m_20191_()
                                            .m_82399_().m_82546_(other.m_146892_()).m_82541_()) > 0.3
                                    && other.m_142582_(helicopter)))) {
                spawned = true;
                break;
            }
        }
        // After 24 failed attempts, or if the level refuses the entity, nothing is recorded and
        // the next 20-tick pass tries again.
        if (!spawned || !level.m_7967_(helicopter)) return;
        story.setTransport(helicopter.m_20148_());
        StoryGroups.get(player).changed();
        StoryGroups.get(player).syncMembers(player);
        player.m_5661_(Component.m_237113_(
                "Спасательный вертолёт над площадкой. Освободите место для посадки."), false);
    }

    /**
     * Runs for every player in the helicopter's level, without the enabled check, and advances
     * only those whose transport UUID and defence call both match.
     */
    public static void transportLanded(RescueHelicopterEntity helicopter) {
        ServerLevel level = (ServerLevel) helicopter.m_9236_();
        for (ServerPlayer player : level.m_6907_()) {
            StoryProgress story = progress(player);
            if (!helicopter.m_20148_().equals(story.transport()) || !helicopter.call().equals(story.defence().call()))
                continue;
            story.transportLanded();
            StoryGroups.get(player).changed();
            StoryGroups.get(player).syncMembers(player);
            player.m_5661_(Component.m_237113_(
                    "Вертолёт приземлился. На посадку одна минута — затем автоматический вылет. "
                            + "Подойдите и используйте вертолёт."), false);
        }
    }

    public static void transportMissed(RescueHelicopterEntity helicopter) {
        for (ServerPlayer player : ((ServerLevel) helicopter.m_9236_()).m_6907_()) {
            // Only owners per ownsTransport fail their rescue; a failed rescue requires a new
            // beacon, sample and antidote.
            if (!ownsTransport(player, helicopter.call(), helicopter.m_20148_())) continue;
            progress(player).rescueFailed(
                    "Вертолёт улетел без вас. Для нового вызова нужны новый маяк, образец и противоядие.");
            StoryGroups.get(player).changed();
            StoryGroups.get(player).syncMembers(player);
            player.m_213846_(Component.m_237113_(
                    "Время посадки вышло. Вертолёт улетел; эвакуация не засчитана."));
        }
    }

    /** Запрос вылета от игрока, сидящего в спасательном вертолёте. */
    public static boolean depart(ServerPlayer player) {
        // True only when the vehicle from m_20202_ is a rescue helicopter that accepts this
        // player's departure request.
        return player.m_20202_() instanceof RescueHelicopterEntity helicopter
                && helicopter.requestDeparture(player);
    }

    public static void transportDeparting(RescueHelicopterEntity helicopter, boolean returning) {
        ServerLevel level = (ServerLevel) helicopter.m_9236_();
        for (ServerPlayer player : level.m_6907_()) {
            if (!ownsTransport(player, helicopter.call(), helicopter.m_20148_())) continue;
            // DEPART is awarded only on an outbound departure, and only to owners riding this
            // helicopter.
            if (!returning && player.m_20202_() == helicopter) {
                com.torvatia.lastdays.gameplay.JourneyProgress.award(player,
                        com.torvatia.lastdays.gameplay.JourneyProgress.Step.DEPART);
            }
            if (returning) progress(player).transportReturning(); else progress(player).transportDeparting();
            StoryGroups.get(player).changed();
            StoryGroups.get(player).syncMembers(player);
        }
    }

    public static boolean finishEvacuation(RescueHelicopterEntity helicopter) {
        // When the haven is unavailable this returns false before any passenger or story is
        // changed.
        if (!EvacuationHaven.available(helicopter.m_9236_().m_7654_())) return false;
        IdentityHashMap<StoryProgress, ServerPlayer> arrivedPeers = new IdentityHashMap<>();
        int index = 0;
        // Iterates over a copy of the passenger list, because arrival may alter the list during
        // the loop.
        for (Entity passenger : new ArrayList<>(helicopter.m_20197_())) {
            if (!(passenger instanceof ServerPlayer player) || !player.m_6084_()
                    || !ownsTransport(player, helicopter.call(), helicopter.m_20148_())) continue;
            StoryProgress story = progress(player);
            // Пассажир, которого не удалось доставить, остаётся в этом мире без отметки о спасении.
            if (!EvacuationHaven.arrive(player, index++)) continue;
            story.escapedPlayer(player.m_20148_());
            com.torvatia.lastdays.gameplay
                    .JourneyProgress.award(player,
                    com.torvatia.lastdays.gameplay
                            .JourneyProgress.Step.ESCAPED);
            StoryGroups.get(player).changed();
            // Keyed by StoryProgress identity, so members sharing one progress end up as a single
            // entry, held by the last of them to arrive.
            arrivedPeers.put(story, player);
            player.m_5661_(Component.m_237113_(
                    "Вы спаслись. Эвакуация завершена; вещи и экипировка сохранены."), false);
        }
        for (var entry : arrivedPeers.entrySet()) {
            StoryProgress story = entry.getKey();
            ServerPlayer receiver = entry.getValue();
            StoryGroups.Group group = StoryGroups.get(receiver).group(receiver);
            // A solo story is released when this player escaped. A group story is released only
            // once every member has escaped, so an early flight leaves the group's story open.
            boolean released = group == null ? story.escaped(receiver.m_20148_())
                    : group.members.stream().allMatch(story::escaped);
            story.finishFlight(released);
            StoryGroups.get(receiver).changed();
            StoryGroups.get(receiver).syncMembers(receiver);
        }
        // Every player in the helicopter's level whose progress still names this helicopter gets
        // finishFlight(false).
        for (ServerPlayer player : ((ServerLevel) helicopter.m_9236_()).m_6907_()) {
            if (helicopter.m_20148_().equals(progress(player).transport())) {
                progress(player).finishFlight(false);
                StoryGroups.get(player).changed();
                StoryGroups.get(player).syncMembers(player);
            }
        }
        // Спасённым сразу открывается экран сюжета с итоговым снимком.
        for (var receiver : arrivedPeers.entrySet()) send(receiver.getValue(), true);
        return true;
    }

    /**
     * Records a reachable workshop crate before the transmitter is built. A story not yet begun
     * starts here (which also plays the laboratory broadcast); the workshop counts only once the
     * laboratory is complete.
     */
    public static boolean visit(ServerPlayer player, BlockPos pos) {
        StoryProgress story = progress(player);
        // Stage 0 calls start(), which needs a radio; if that fails the visit fails too. Nothing
        // is recorded before the laboratory is complete, even though start() may already have run.
        if (!enabled(player) || !player.m_6084_() || player.m_5833_() || story.stage() > 1
                || !site(player, pos, false)
                || story.stage() == 0 && !start(player) || !story.laboratory().complete()) return false;
        story.visit(pos, player.m_9236_().m_46472_().m_135782_().toString());
        StoryGroups.get(player).changed();
        StoryGroups.get(player).syncMembers(player);
        player.m_5661_(Component.m_237113_("Мастерская найдена. Соберите здесь передатчик из журнала."), false);
        return true;
    }

    /** Stage 1, at the recorded workshop (reachable, same dimension), holding every recipe ingredient. */
    private static boolean canAssemble(ServerPlayer player) {
        // Every recipe ingredient must have at least its required count in SurvivorInventory, and
        // the recorded workshop must be reachable from where the player stands.
        StoryProgress story = progress(player);
        return enabled(player) && player.m_6084_() && !player.m_5833_() && story.stage() == 1 && story.workshop() != null
                && story.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())
                && reachable(player, story.workshop())
                && StoryRecipe.ingredients().stream()
                        .allMatch(ingredient -> SurvivorInventory.count(player, ingredient.item()) >= ingredient.count());
    }

    public static boolean assemble(ServerPlayer player) {
        if (!canAssemble(player)) return false;
        // Consumption happens only after canAssemble has confirmed all counts, so a short
        // inventory never loses part of its items.
        for (StoryRecipe.Ingredient ingredient : StoryRecipe.ingredients())
            SurvivorInventory.consume(player, ingredient.item(), ingredient.count());
        progress(player).assembled();
        StoryGroups.get(player).changed();
        StoryGroups.get(player).syncMembers(player);
        player.m_5661_(Component.m_237113_("Передатчик собран. Найдите точку сигнала спасателей."), false);
        return true;
    }

    public static CompoundTag snapshot(ServerPlayer player) {
        // Starts from the saved progress and adds derived flags for the client: defence wave,
        // escape, haven, recipe counts, held items and beacon state.
        CompoundTag tag = progress(player).save();
        tag.m_128405_("RescueWave", progress(player).defence().wave());
        tag.m_128405_("RescueWaveRemaining", progress(player).defence().remainingWave());
        tag.m_128379_("RescueCleared", progress(player).defence().cleared());
        tag.m_128379_("Escaped", progress(player).escaped(player.m_20148_()));
        tag.m_128379_("InHaven", EvacuationHaven.isHaven(player.m_9236_()));
        tag.m_128379_("StoryEnabled", enabled(player));
        tag.m_128379_("CanReturn", EvacuationHaven.isHaven(player.m_9236_())
                && progress(player).escaped(player.m_20148_()));
        if (progress(player).transport() != null
                && player.m_284548_().m_8791_(progress(player).transport()) instanceof RescueHelicopterEntity helicopter) {
            tag.m_128405_("TransportPassengers", helicopter.m_20197_().size());
            tag.m_128379_("Aboard", player.m_20202_() == helicopter);
            tag.m_128405_("DepartureTicks", helicopter.departureTicks());
            // Phase 2 is reported as InFlight. CanDepart needs the player aboard in phase 1 with
            // departureTicks below zero.
            tag.m_128379_("InFlight", helicopter.phase() == 2);
            tag.m_128379_("CanDepart", player.m_20202_() == helicopter && helicopter.phase() == 1
                    && helicopter.departureTicks() < 0 && enabled(player));
        }
        ListTag recipe = new ListTag();
        for (StoryRecipe.Ingredient ingredient : StoryRecipe.ingredients()) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Label", ingredient.label());
            row.m_128405_("Need", ingredient.count());
            row.m_128405_("Have", SurvivorInventory.count(player, ingredient.item()));
            recipe.add(row);
        }
        tag.m_128365_("Recipe", recipe);
        tag.m_128379_("CanCall", enabled(player) && progress(player).stage() == 4
                && !progress(player).escaped(player.m_20148_()));
        tag.m_128379_("Radio", ownsRadio(player));
        tag.m_128379_("CanAssemble", canAssemble(player));
        LaboratoryStory.snapshot(player, tag);
        tag.m_128379_("HaveBeacon", SurvivorInventory.count(player, LDBlocks.RESCUE_BEACON_ITEM.get()) > 0
                || player.m_21206_().m_150930_(LDBlocks.RESCUE_BEACON_ITEM.get()));
        tag.m_128379_("GpsHeld", player.m_21205_().m_41720_() instanceof LaboratoryGpsItem
                || player.m_21206_().m_41720_() instanceof LaboratoryGpsItem);
        tag.m_128379_("HaveSample", SurvivorInventory.count(player, LDItems.ITEMS_BY_NAME
                .get("lab_virus_sample").get()) > 0
                || player.m_21206_().m_150930_(LDItems.ITEMS_BY_NAME.get("lab_virus_sample").get()));
        tag.m_128379_("HaveAntidote", SurvivorInventory.count(player, LDItems.ITEMS_BY_NAME
                .get("lab_antidote").get()) > 0
                || player.m_21206_().m_150930_(LDItems.ITEMS_BY_NAME.get("lab_antidote").get()));
        BlockPos marker = progress(player).marker();
        if (marker != null && progress(player).landingDimension().equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            LevelChunk chunk = player.m_284548_().m_7726_().m_7131_(marker.m_123341_() >> 4, marker.m_123343_() >> 4);
            // Beacon fields appear only when the marker's chunk is returned and still holds a
            // beacon. Reagent slot 0 is reported as the sample and slot 1 as the antidote.
            if (chunk != null && chunk.m_7702_(marker) instanceof RescueBeaconBlockEntity beacon) {
                tag.m_128379_("BeaconKnown", true);
                tag.m_128379_("BeaconReady", beacon.ready());
                tag.m_128379_("BeaconSample", !beacon.reagents.m_8020_(0).m_41619_());
                tag.m_128379_("BeaconAntidote", !beacon.reagents.m_8020_(1).m_41619_());
            }
        }
        StoryGroups.Group group = StoryGroups.get(player).group(player);
        tag.m_128405_("GroupLimit", StoryGroups.limit(player));
        tag.m_128379_("Grouped", group != null);
        if (group != null) {
            tag.m_128359_("GroupCode", group.code());
            tag.m_128405_("GroupSize", group.size());
        }
        return tag;
    }

    public static void send(ServerPlayer player, boolean openScreen) {
        // Nothing is sent to a player without a connection or to a FakePlayer. Otherwise journey
        // progress and rules are refreshed before the snapshot.
        if (player.f_8906_ == null || player instanceof FakePlayer) return;
        com.torvatia.lastdays.gameplay.JourneyProgress.story(player);
        LastDaysNetwork.syncRules(player);
        LastDaysNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new StorySnapshotPacket(snapshot(player), openScreen));
    }

    public static void sendGps(ServerPlayer player) {
        if (player.f_8906_ == null || player instanceof FakePlayer) return;
        // Same guard as send, but the snapshot carries OpenGps and always opens the screen,
        // without refreshing rules.
        CompoundTag tag = snapshot(player);
        tag.m_128379_("OpenGps", true);
        LastDaysNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new StorySnapshotPacket(tag, true));
    }

    /**
     * Passes an empty value, so a join (code 3) through this overload gets an empty group code.
     */
    public static void action(ServerPlayer player, int code) { action(player, code, ""); }

    public static void action(ServerPlayer player, int code, String value) {
        StoryGroups groups = StoryGroups.get(player);
        // Codes 2, 3 and 4 create, join by value, or leave a group. A rejected change shows one
        // shared message, and members are synced either way.
        if (code >= 2 && code <= 4) {
            boolean changed = code == 2 ? groups.create(player)
                    : code == 3 ? groups.join(player, value)
                    : code == 4 && groups.leave(player, true);
            if (!changed) player.m_5661_(Component.m_237113_(
                    "Действие группы отклонено: проверьте код, состав и этап сюжета."), true);
            groups.syncMembers(player);
        }
        if (code == 9) {
            AirSupportDirector.requestSupport(player);
        }
        // The remaining codes are independent checks, so at most one branch matches: 9 air
        // support, 8 GPS, 6 depart, 7 return, 5 call rescue, 1 assemble.
        if (code == 8) LaboratoryStory.useGps(player);
        if (code == 6 && !depart(player)) player.m_5661_(Component.m_237113_(
                "Для вылета нужно находиться на борту готового вертолёта."), true);
        if (code == 7 && !EvacuationHaven.returnToWorld(player)) player.m_5661_(Component.m_237113_(
                "Возвращение сейчас недоступно: проверьте сохранённую площадку."), true);
        if (code == 5 && !StoryService.callRescue(player)) player.m_5661_(Component.m_237113_(
                "Для запуска нужны маяк с образцом и противоядием и свободная площадка."), true);
        if (code == 1 && !assemble(player)) player.m_5661_(Component.m_237113_(
                "Передатчик создаётся на любом верстаке: 4 редстоуна, 3 железа и 2 меди."), true);
        // A snapshot that opens no screen is sent after every code, including unknown ones.
        send(player, false);
    }
}
