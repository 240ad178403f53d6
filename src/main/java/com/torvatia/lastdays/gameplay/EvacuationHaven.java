/*
 * Builds and guards the safe-haven dimension, where escaped players are sent and from which they
 * can return to their landing spot. prepare builds the hub once per world, guarded by a saved flag
 * and version; arrive calls it before teleporting a player to a seat and resetting their
 * condition. returnToWorld searches near the stored landing position for a clear spot, and the
 * terminal handler calls it. The remaining event handlers cancel damage, mob and lightning spawns,
 * block edits, fluid spread and explosion effects inside the haven, and pull fallen players back
 * to the centre.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.world.structure.EvacuationCampPiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class EvacuationHaven {
    /**
     * Dimension key "lastdays:safe_haven"; every haven check compares a level's key against it.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("lastdays", "safe_haven"));

    public static boolean isHaven(Level level) { return level.m_46472_().equals(DIMENSION); }
    /**
     * The haven is only available if the server has loaded a level under this key.
     */
    public static boolean available(MinecraftServer server) { return server.m_129880_(DIMENSION) != null; }

    private EvacuationHaven() {}

    /**
     * The hub layout is written only when the stored data is not built or its version is below 2,
     * so an older save marked built with version 1 is rebuilt over its old blocks.
     */
    private static void prepare(ServerLevel server) {
        Hub hub = server.m_8895_().m_164861_(
                Hub::load, Hub::new, "lastdays_evacuation_hub");
        if (hub.built && hub.version >= 2) return;
        // A 17x17 floor at y=63 spans -8..8, with the central 7x7 (|x|,|z| <= 3) in one block and
        // the rest in another; the outer ring (|x| or |z| = 8) also gets a block at y=64 as a
        // border.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
            server.m_7731_(new BlockPos(x, 63, z), Math.abs(x) <= 3 && Math.abs(z) <= 3
                    ? Blocks.f_50470_.m_49966_() : Blocks.f_50222_.m_49966_(), 3);
            if (Math.abs(x) == 8 || Math.abs(z) == 8)
                server.m_7731_(new BlockPos(x, 64, z), Blocks.f_50132_.m_49966_(), 3);
        }
        // This overwrites part of the central floor: the columns x=-2 and x=2 (5 cells each) plus
        // the middle of row z=0 (x=-1..1), 13 cells in all.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
            if (Math.abs(x) == 2 || z == 0)
                server.m_7731_(new BlockPos(x, 63, z), Blocks.f_50542_.m_49966_(), 3);
        // A 13-block beam at y=68 along z=6 rests on the two posts placed at x=-6 and x=6 for
        // y=64..67.
        for (int x = -6; x <= 6; x++) server.m_7731_(new BlockPos(x, 68, 6), Blocks.f_50398_.m_49966_(), 3);
        for (int x : new int[]{-6, 6}) for (int y = 64; y < 68; y++)
            server.m_7731_(new BlockPos(x, y, 6), Blocks.f_49999_.m_49966_(), 3);
        for (int x : new int[]{-6, -4, 4, 6})
            server.m_7731_(new BlockPos(x, 64, 5), Blocks.f_50618_.m_49966_(), 3);
        // Each of the four corners at (+-7, +-7) gets a two-block stack at y=64 and y=65.
        for (int x : new int[]{-7, 7}) for (int z : new int[]{-7, 7}) {
            server.m_7731_(new BlockPos(x, 64, z), Blocks.f_50609_.m_49966_(), 3);
            server.m_7731_(new BlockPos(x, 65, z), Blocks.f_50681_.m_49966_(), 3);
        }
        // The camp structure is anchored at (0,64,0), on top of the floor, using the level's
        // random source.
        new EvacuationCampPiece().place(new StructurePlacer(server, new BlockPos(0, 64, 0)), server.f_46441_);
        // The flag and version are set only after all placement has run, so the check above skips
        // the build on later arrivals.
        hub.built = true; hub.version = 2; hub.m_77762_();
    }

    /**
     * Returns false without moving the player when the haven level is absent; otherwise the hub is
     * ensured before the teleport.
     */
    public static boolean arrive(ServerPlayer player, int seat) {
        ServerLevel level = player.m_20194_().m_129880_(DIMENSION);
        if (level == null) return false;
        prepare(level);
        player.m_8127_();
        // seats 0-3 on the north row, 4-7 on the south row, two blocks apart
        player.m_8999_(level, -3 + (seat % 4) * 2, 64, seat < 4 ? -3 : 3, 0f, 0f);
        player.f_19789_ = 0f; player.m_20095_();
        player.getPersistentData().m_128473_("LastDaysBleeding");
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20); player.m_36324_().m_38717_(5f);
        // Custom survival stats are cleared only if the capability is attached; a player without
        // it keeps the vanilla resets alone.
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            data.setThirst(0); data.setBleeding(0); data.setFractured(false);
            data.setInfectionTicks(0); data.setInfectionNotice(0); data.setPainReliefTicks(0);
        });
        // The resets above are pushed to the client after all of them are applied.
        LastDaysNetwork.syncAllLocal(player);
        return true;
    }

    /**
     * Refuses unless the player is in the haven and passes the m_6084_ and m_5833_ checks, and the
     * story records both an escape and a landing position.
     */
    public static boolean returnToWorld(ServerPlayer player) {
        StoryProgress story = StoryService.progress(player);
        if (!isHaven(player.m_9236_()) || !player.m_6084_() || player.m_5833_()
                || !story.escaped(player.m_20148_()) || story.landing() == null) return false;
        // A landing dimension string that cannot be parsed yields null and aborts the return.
        ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(
                story.landingDimension());
        if (id == null) return false;
        ServerLevel level = player.m_20194_().m_129880_(
                ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, id));
        if (level == null) return false;
        level.m_46865_(story.landing());
        BlockPos destination = null;
        // Squares of growing radius 0..8 around the landing are scanned at the landing's height,
        // so the nearest ring is tried first, up to a 17x17 area; inner cells are checked again at
        // each radius. A candidate must pass SpawnSafety and leave a 0.6x1.8 box at the block
        // centre free of collisions.
        for (int radius = 0; radius <= 8 && destination == null; radius++) {
            for (int x = -radius; x <= radius && destination == null; x++) for (int z = -radius; z <= radius; z++) {
                BlockPos candidate = story.landing().m_7918_(x, 0, z);
                if (SpawnSafety.safeAt(level, candidate) && level.m_45756_(player,
                        new AABB(candidate.m_123341_() + .2, candidate.m_123342_(), candidate.m_123343_() + .2,
                                candidate.m_123341_() + .8, candidate.m_123342_() + 1.8, candidate.m_123343_() + .8))) {
                    // The break leaves only the z loop; the destination checks in the outer loop
                    // conditions end the search.
                    destination = candidate; break;
                }
            }
        }
        if (destination == null) return false;
        // The player is placed at the block centre, matching the box tested above.
        player.m_8999_(level, destination.m_123341_() + .5, destination.m_123342_(), destination.m_123343_() + .5, 0f, 0f);
        player.f_19789_ = 0f;
        SpawnSafety.start(player);
        StoryService.send(player, true);
        return true;
    }

    /**
     * Only a right-click on (-7,64,4) in the haven by a server player counts as the terminal. The
     * event is cancelled for both hands, but only the main hand attempts the return, so one click
     * does not run it twice. On failure the player gets a chat message.
     */
    @SubscribeEvent
    public static void terminal(PlayerInteractEvent.RightClickBlock event) {
        if (!isHaven(event.getLevel()) || !event.getPos().equals(new BlockPos(-7, 64, 4))
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() == InteractionHand.MAIN_HAND && !returnToWorld(player))
            player.m_5661_(Component.m_237113_(
                    "Не удалось найти безопасное место у вашей площадки. Возврат также доступен в журнале."), false);
    }

    /**
     * Attacks on any entity in the haven are cancelled unless the source has the single damage
     * type excepted here.
     */
    @SubscribeEvent public static void damage(LivingAttackEvent event) {
        if (isHaven(event.getEntity().m_9236_()) && !event.getSource().m_276093_(DamageTypes.f_286979_))
            event.setCanceled(true);
    }
    /**
     * Mobs and lightning bolts cannot join the haven level.
     */
    @SubscribeEvent public static void spawn(EntityJoinLevelEvent event) {
        if (isHaven(event.getLevel()) && (event.getEntity() instanceof Mob || event.getEntity() instanceof LightningBolt))
            event.setCanceled(true);
    }
    /**
     * Block breaking is cancelled unless the player passes m_7500_.
     */
    @SubscribeEvent public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level level && isHaven(level) && !event.getPlayer().m_7500_())
            event.setCanceled(true);
    }
    /**
     * Placement is allowed only for a player passing m_7500_; non-player entities are always
     * refused.
     */
    @SubscribeEvent public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level && isHaven(level)
                && !(event.getEntity() instanceof Player player && player.m_7500_())) event.setCanceled(true);
    }
    @SubscribeEvent public static void fluid(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof Level level && isHaven(level)) event.setCanceled(true);
    }
    /**
     * The explosion still happens, but with both affected lists emptied it changes no blocks and
     * hits no entities.
     */
    @SubscribeEvent public static void explosion(ExplosionEvent.Detonate event) {
        if (isHaven(event.getLevel())) { event.getAffectedBlocks().clear(); event.getAffectedEntities().clear(); }
    }
    /**
     * At the end of each server player tick in the haven the food value is held at 20. A player
     * below y=4 is moved to (0,64,0) with fall distance cleared, so falling off the platform
     * cannot kill them.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player && isHaven(player.m_9236_())) {
            player.m_36324_().m_38705_(20);
            if (player.m_20186_() < 4) {
                player.m_8999_(player.m_284548_(), 0, 64, 0, 0, 0);
                player.f_19789_ = 0f;
            }
        }
    }

    /**
     * Saved per level under "lastdays_evacuation_hub"; a fresh instance and a tag lacking the keys
     * both give built=false and version=0, which makes prepare build.
     */
    private static final class Hub extends SavedData {
        boolean built;
        int version;
        static Hub load(CompoundTag tag) {
            Hub hub = new Hub(); hub.built = tag.m_128471_("Built");
            hub.version = tag.m_128451_("Version"); return hub;
        }
        @Override public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("Built", built); tag.m_128405_("Version", version); return tag;
        }
    }
}
