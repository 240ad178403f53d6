/*
 * Runs a story-driven rescue helicopter through four synced phases: it glides to its landing site
 * once an owning player is within 64 blocks, counts down while owners board, climbs with them
 * until the evacuation finishes, then flies off and is discarded once unobserved. Phase and
 * airframe health live in synced entity data so clients see both, while the client side only
 * interpolates toward server positions. Ownership is checked by belongs() against the call id
 * stored by configure(), which sets the landing site and so should run before approachFrom(). At
 * zero health the craft falls and explodes instead of following its phases.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.gameplay.AirSupportDirector;
import com.torvatia.lastdays.gameplay.EvacuationHaven;
import com.torvatia.lastdays.gameplay.JourneyProgress;
import com.torvatia.lastdays.gameplay.LandingSite;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.StoryGroups;
import com.torvatia.lastdays.gameplay.StoryService;
import com.torvatia.lastdays.vehicle.HelicopterLayout;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class RescueHelicopterEntity extends Entity {
    /** 0 approaching, 1 landed, 2 lifting off with passengers, 3 leaving. */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(RescueHelicopterEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Starts at 240 and is clamped to 0..240 on load; at 0 the crash branch takes over the tick,
     * and below 120 the craft smokes.
     */
    private static final EntityDataAccessor<Integer> HEALTH = SynchedEntityData.m_135353_(RescueHelicopterEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Null until configure() or a load sets it, and belongs() rejects every player while it is
     * null.
     */
    private UUID call;
    /**
     * Drives the crash fall: speed grows 0.04 per tick up to 0.7, so the cap is reached after 18
     * ticks.
     */
    private int crashTicks;
    public int airframeHealth() { return f_19804_.m_135370_(HEALTH); }
    /**
     * Stays at the origin until configure() runs.
     */
    private BlockPos landing = BlockPos.f_121853_;
    /**
     * Counts ticks with no belonging player online; at 6000 (five minutes at 20 ticks per second)
     * the helicopter removes itself.
     */
    private int orphanTicks;
    /**
     * -1 means no countdown is running; otherwise the ticks left before a landed helicopter
     * leaves.
     */
    private int departureTicks = -1;
    /**
     * Counts climbing ticks in phase 2; 160 ticks at 0.075 per tick is a 12-block climb before the
     * evacuation is finished.
     */
    private int flightTicks;
    /**
     * Client-side interpolation target and remaining steps, set by the lerp override and consumed
     * in the client branch of the tick.
     */
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    public int departureTicks() { return departureTicks; }
    /**
     * Succeeds only when landed, no countdown is running, the player is riding this craft and
     * belongs to it, and a haven is available. The delay is the configured seconds bounded to
     * 3..60 times 20 ticks, so 10 seconds gives 200 ticks.
     */
    public boolean requestDeparture(ServerPlayer player) {
        if (phase() != 1 || departureTicks >= 0 || player.m_20202_() != this || !belongs(player) || !EvacuationHaven.available(player.m_20194_())) return false;
        departureTicks = LastDaysRules.bounded(m_9236_(), LastDaysRules.DEPARTURE_SECONDS, 3, 60) * 20;
        StoryGroups.get(player).syncMembers(player);
        return true;
    }
    /** Horizontal direction the helicopter flies off in once it leaves. */
    private Vec3 exitDirection = new Vec3(1, 0, 1).m_82541_();

    /**
     * Moves to the start point and aims the exit along the horizontal direction from the landing
     * centre back to that point, so the craft leaves the way it came. A point straight above the
     * landing gives a zero direction and a purely vertical exit.
     */
    public void approachFrom(Vec3 point) {
        m_146884_(point);
        exitDirection = point.m_82546_(Vec3.m_82512_(landing)).m_82542_(1, 0, 1).m_82541_();
    }

    public RescueHelicopterEntity(EntityType<? extends RescueHelicopterEntity> type, Level level) { super(type, level); m_20242_(true); }
    /**
     * Stores the landing block and starts the craft 12 blocks above its centre.
     */
    public void configure(BlockPos feet, UUID id) { landing = feet.m_7949_(); call = id; m_6034_(feet.m_123341_() + 0.5, feet.m_123342_() + 12, feet.m_123343_() + 0.5); }
    public UUID call() { return call; }
    public BlockPos landing() { return landing; }
    public int phase() { return f_19804_.m_135370_(PHASE); }
    public static int capacity() { return HelicopterLayout.PASSENGERS; }
    @Override protected void m_8097_() {
        f_19804_.m_135372_(PHASE, 0); f_19804_.m_135372_(HEALTH, 240);
    }

    /**
     * A player belongs only when alive, not spectating, story-enabled, and recognised by
     * StoryService as owning this call and this entity's UUID.
     */
    private boolean belongs(ServerPlayer player) {
        return call != null && StoryService.enabled(player) && player.m_6084_()
                && !player.m_5833_() && StoryService.ownsTransport(player, call, m_20148_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client moves 1/lerpSteps of the remaining gap each tick; with 3 steps it covers a
        // third, then half of the rest, then the remainder.
        if (m_9236_().f_46443_) {
            if (lerpSteps > 0) {
                m_6034_(m_20185_() + (lerpX - m_20185_()) / lerpSteps, m_20186_() + (lerpY - m_20186_()) / lerpSteps, m_20189_() + (lerpZ - m_20189_()) / lerpSteps);
                lerpSteps--;
            }
            return;
        }
        ServerLevel serverLevel = (ServerLevel)m_9236_();
        // Crashing: passengers are ejected, smoke rises and the craft falls until it touches
        // ground or 80 ticks pass, then it plays the explosion sound and is killed.
        if (f_19804_.m_135370_(HEALTH) <= 0) {
            m_20153_();
            crashTicks++;
            serverLevel.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 2, m_20189_(), 5, 0.8, 0.5, 0.8, 0.02);
            m_6478_(MoverType.SELF, new Vec3(0, -Math.min(0.7, crashTicks * 0.04), 0));
            if (f_19863_ || crashTicks >= 80) {
                serverLevel.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_() + 1, m_20189_(), 1, 0, 0, 0, 0);
                m_5496_(SoundEvents.f_11913_, 3, .8F);
                m_142687_(RemovalReason.KILLED);
            }
            return;
        }
        // Damaged craft below half health puff smoke every 8 ticks.
        if (airframeHealth() < 120 && f_19797_ % 8 == 0)
            serverLevel.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 3, m_20189_(), 2, .5, .2, .5, .01);
        // Leaving runs even when story rules are off. The craft moves only when its sweep, widened
        // 7 blocks sideways, is loaded and free of collisions, otherwise it hovers, and it is
        // discarded once no one observes it.
        if (phase() == 3) {
            Vec3 exit = exitDirection.m_82490_(.8).m_82520_(0, .04, 0);
            AABB target = m_20191_().m_82377_(7, 0, 7).m_82369_(exit);
            if (serverLevel.m_46832_(BlockPos.m_274561_(target.f_82288_, target.f_82289_, target.f_82290_), BlockPos.m_274561_(target.f_82291_, target.f_82292_, target.f_82293_))
                    && serverLevel.m_45756_(this, target))
                m_6478_(MoverType.SELF, exit);
            if (!AirSupportDirector.observed(this)) m_146870_();
            return;
        }
        // Everything after this pauses while the rules disable the story.
        if (!LastDaysRules.enabled(m_9236_()) || !LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.STORY)) return;
        if (phase() == 1) {
            // Restarts a missing countdown, such as one loaded as -1.
            if (departureTicks < 0) departureTicks = LastDaysRules.bounded(m_9236_(), LastDaysRules.DEPARTURE_SECONDS, 3, 60) * 20;
            // At zero the craft lifts off with passengers if any owner is aboard, otherwise it
            // leaves empty and the transport counts as missed.
            if (departureTicks > 0 && --departureTicks == 0) {
                boolean departed = m_20197_().stream().anyMatch(passenger -> passenger instanceof ServerPlayer player && belongs(player));
                flightTicks = 0;
                f_19804_.m_135381_(PHASE, departed ? 2 : 3);
                if (departed) StoryService.transportDeparting(this, false); else StoryService.transportMissed(this);
            }
        }
        // A climb with no owner aboard any more is abandoned as missed.
        if (phase() == 2 && m_20197_().stream().noneMatch(passenger -> passenger instanceof ServerPlayer player && belongs(player))) {
            f_19804_.m_135381_(PHASE, 3); StoryService.transportMissed(this); return;
        }
        boolean ready = false, owned = false;
        // Owned if any belonging player is online; ready only when one is within 64 blocks of the
        // landing centre, compared squared against 4096.
        for (ServerPlayer player : ((ServerLevel)m_9236_()).m_6907_()) if (belongs(player)) { owned = true; if (player.m_20238_(Vec3.m_82512_(landing)) <= 64 * 64) ready = true; }
        if (!owned) { if (++orphanTicks >= 6000) { m_20153_(); m_146870_(); } return; }
        orphanTicks = 0;
        if (!ready) return;
        ServerLevel world = (ServerLevel)m_9236_();
        // The approach needs a clear site, clear rotor space and a landing marker; otherwise the
        // craft hovers in place.
        if (phase() == 0 && LandingSite.clear(world, landing) && LandingSite.rotorClear(world, landing)
                && LandingSite.marker(world, landing, false) != null) {
            // Descent is at most 0.1 per tick and never upward, so from 12 blocks up the final
            // drop takes 120 ticks.
            double descent = Math.min(.1, Math.max(0, m_20186_() - landing.m_123342_()));
            Vec3 glide = new Vec3(landing.m_123341_() + .5 - m_20185_(), 0, landing.m_123343_() + .5 - m_20189_());
            // Farther than one block out, the craft glides 0.55 per tick toward the centre without
            // descending, and only through loaded, unobstructed space.
            if (glide.m_82553_() > 1) {
                glide = glide.m_82541_().m_82490_(.55);
                AABB swept = m_20191_().m_82377_(7, 0, 7).m_82369_(glide);
                if (world.m_46832_(BlockPos.m_274561_(swept.f_82288_, swept.f_82289_, swept.f_82290_), BlockPos.m_274561_(swept.f_82291_, swept.f_82292_, swept.f_82293_))
                        && world.m_45756_(this, swept)) m_6478_(MoverType.SELF, glide);
                return;
            }
            if (descent > 0 && world.m_45756_(this, m_20191_().m_82386_(0, -descent, 0))) m_6478_(MoverType.SELF, new Vec3(0, -descent, 0));
            // Within 0.01 of the ground it snaps to the exact centre, lands, starts the countdown
            // and reports the landing.
            if (m_20186_() - landing.m_123342_() < .01) {
                m_6034_(landing.m_123341_() + .5, landing.m_123342_(), landing.m_123343_() + .5);
                f_19804_.m_135381_(PHASE, 1); departureTicks = LastDaysRules.bounded(m_9236_(), LastDaysRules.DEPARTURE_SECONDS, 3, 60) * 20; StoryService.transportLanded(this);
            }
        }
        if (phase() == 2) {
            boolean playerAboard = m_20197_().stream().anyMatch(passenger -> passenger instanceof ServerPlayer player && belongs(player));
            if (!playerAboard) {
                f_19804_.m_135381_(PHASE, 3); StoryService.transportMissed(this);
            } else if (LandingSite.rotorClear(world, landing) && world.m_45756_(this, m_20191_().m_82386_(0, .075, 0))) {
                m_6478_(MoverType.SELF, new Vec3(0, .075, 0));
                // From tick 160 onward finishEvacuation is tried each climbing tick; once it
                // succeeds passengers are ejected and the craft leaves.
                if (++flightTicks >= 160 && StoryService.finishEvacuation(this)) {
                    m_20153_();
                    f_19804_.m_135381_(PHASE, 3);
                    return;
                }
            }
        }
        // Once a second each owner is sent a story update.
        if (f_19797_ % 20 == 0) {
            for (ServerPlayer player : world.m_6907_()) if (belongs(player)) StoryService.send(player, false);
        }
    }
    @Override public void m_6453_(double x, double y, double z, float yaw, float pitch, int interpolationSteps, boolean teleport) {
        // At least one step keeps the client division by lerpSteps from dividing by zero.
        lerpX = x; lerpY = y; lerpZ = z; lerpSteps = Math.max(1, interpolationSteps); m_146922_(yaw); m_146926_(pitch);
    }

    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (phase() != 1 || airframeHealth() <= 0) return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // Boarding needs an owning player within 6 blocks who is not already riding, and the mount
        // itself must succeed.
        if (!(player instanceof ServerPlayer server) || !belongs(server) || player.m_20280_(this) > 6 * 6 || player.m_20159_() || !player.m_20329_(this)) return InteractionResult.FAIL;
        JourneyProgress.award(server, JourneyProgress.Step.BOARD);
        StoryGroups.get(server).syncMembers(server);
        return InteractionResult.CONSUME;
    }
    @Override protected boolean m_7310_(Entity passenger) {
        // Limits riders to landed, intact craft, owners only, up to HelicopterLayout.PASSENGERS.
        return airframeHealth() > 0 && phase() == 1 && passenger instanceof ServerPlayer player && belongs(player) && m_20197_().size() < capacity();
    }
    @Override protected void m_19956_(Entity passenger, MoveFunction move) {
        // Seats follow boarding order; each seat offset is rotated by the yaw, and the rider's own
        // ride height is added.
        int seat = m_20197_().indexOf(passenger);
        if (seat < 0) return;
        Vec3 local = HelicopterLayout.seat(seat).m_82524_((float)Math.toRadians(-m_146908_()));
        move.m_20372_(passenger, m_20185_() + local.f_82479_, m_20186_() + local.f_82480_ + passenger.m_6049_(), m_20189_() + local.f_82481_);
    }
    /** Prefers exits on solid ground on either side of the body over the default dismount search. */
    @Override public Vec3 m_7688_(LivingEntity passenger) {
        // Tries six points 3.25 blocks to each side, the left side first, at the middle, forward
        // and back; each needs a solid top face beneath and room for the passenger's box.
        for (double exitSide : new double[] {-3.25, 3.25})
            for (double alongBody : new double[] {0, 1.25, -1.25}) {
                Vec3 exit = new Vec3(exitSide, 0, alongBody)
                        .m_82524_((float)Math.toRadians(-m_146908_())).m_82549_(m_20182_());
                BlockPos support = BlockPos.m_274446_(exit).m_7495_();
                if (m_9236_().m_8055_(support)
                        .m_60783_(m_9236_(), support, Direction.UP) && m_9236_()
                        .m_45756_(passenger, passenger.m_20191_()
                                .m_82383_(exit.m_82546_(passenger.m_20182_()))))
                    return exit;
            }
        return super.m_7688_(passenger);
    }
    /**
     * Render bounds are widened by 8 blocks.
     */
    @Override public AABB m_6921_() { return m_20191_().m_82400_(8); }
    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_5829_() { return true; }
    @Override public boolean m_6673_(DamageSource source) { return false; }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Damage applies only on the server, only to an intact craft and only when positive; 0.5
        // rounds up to 1 and health never drops below 0.
        if (m_9236_().f_46443_ || airframeHealth() <= 0 || amount <= 0) return false;
        f_19804_.m_135381_(HEALTH, Math.max(0, airframeHealth() - (int)Math.ceil(amount)));
        return true;
    }

    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("AirframeHealth", airframeHealth());
        tag.m_128347_("ExitX", exitDirection.f_82479_); tag.m_128347_("ExitZ", exitDirection.f_82481_);
        // The call id is written only when it is set.
        if (call != null) tag.m_128362_("Call", call); tag.m_128365_("Landing", NbtUtils.m_129224_(landing)); tag.m_128405_("Phase", phase()); tag.m_128405_("OrphanTicks", orphanTicks); tag.m_128405_("DepartureTicks", departureTicks); tag.m_128405_("FlightTicks", flightTicks);
    }
    /**
     * Loaded values are clamped to their ranges; departureTicks allows -1 up to 1200, the
     * 60-second maximum countdown.
     */
    @Override protected void m_7378_(CompoundTag tag) {
        call = tag.m_128403_("Call") ? tag.m_128342_("Call") : null; landing = tag.m_128441_("Landing") ? NbtUtils.m_129239_(tag.m_128469_("Landing")) : BlockPos.f_121853_;
        f_19804_.m_135381_(HEALTH, tag.m_128441_("AirframeHealth") ? Math.max(0, Math.min(240, tag.m_128451_("AirframeHealth"))) : 240);
        exitDirection = new Vec3(tag.m_128459_("ExitX"), 0, tag.m_128459_("ExitZ"));
        // A non-finite or near-zero exit direction, squared length under 0.01, falls back to the
        // default diagonal.
        if (!Double.isFinite(exitDirection.f_82479_) || !Double.isFinite(exitDirection.f_82481_) || exitDirection.m_82556_() < .01) exitDirection = new Vec3(1, 0, 1).m_82541_();
        f_19804_.m_135381_(PHASE, Math.max(0, Math.min(3, tag.m_128451_("Phase")))); orphanTicks = Math.max(0, Math.min(6000, tag.m_128451_("OrphanTicks")));
        departureTicks = tag.m_128441_("DepartureTicks") ? Math.max(-1, Math.min(60 * 20, tag.m_128451_("DepartureTicks"))) : -1;
        flightTicks = Math.max(0, Math.min(160, tag.m_128451_("FlightTicks")));
        m_20242_(true);
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
