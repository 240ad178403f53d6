/*
 * A rideable cargo vehicle entity whose condition, fuel, speed and fitted parts are kept in synced
 * entity data. Main-hand use either starts maintenance, shows status and opens the nine-slot cargo
 * menu when sneaking, or seats the player. The first player to sit in an unclaimed vehicle becomes
 * its owner and locks it. The server update reads driver input accepted by controls(), ramps
 * speed, turns only if the rotated box fits, moves, and charges fuel, wear and collision damage.
 * The client only interpolates toward positions it receives, and loading saved data clamps every
 * value and leaves the vehicle stopped.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.gameplay.CampAccess;
import com.torvatia.lastdays.gameplay.CampData;
import com.torvatia.lastdays.gameplay.InfectedNoise;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.VehicleAccess;
import com.torvatia.lastdays.gameplay.VehicleMaintenance;
import com.torvatia.lastdays.gameplay.VehicleTerrain;
import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.menu.VehicleCargoMenu;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class UtilityVehicleEntity extends Entity {
    /**
     * WIDTH and LENGTH form the footprint used by bounds() and safeExit(), CLEARANCE is the box
     * height, and TANK caps fuel in addFuel(), in loading and in inspection().
     */
    public static final double WIDTH = 2.3;
    public static final double LENGTH = 4.65;
    public static final double CLEARANCE = 2.65;
    public static final int TANK = 10_000;

    private static final EntityDataAccessor<Integer> CONDITION = SynchedEntityData.m_135353_(UtilityVehicleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> FUEL = SynchedEntityData.m_135353_(UtilityVehicleEntity.class, EntityDataSerializers.f_135028_);
    /**
     * SPEED holds speed in thousandths as an integer, so 0.24 is synced as 240 and speed() divides
     * it back.
     */
    private static final EntityDataAccessor<Integer> SPEED = SynchedEntityData.m_135353_(UtilityVehicleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> BATTERY = SynchedEntityData.m_135353_(UtilityVehicleEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> WHEELS = SynchedEntityData.m_135353_(UtilityVehicleEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> LOCKED = SynchedEntityData.m_135353_(UtilityVehicleEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> RUNNING = SynchedEntityData.m_135353_(UtilityVehicleEntity.class, EntityDataSerializers.f_135035_);

    /**
     * A null owner means unclaimed, and canUse() and canDismantle() then allow everyone.
     */
    private UUID owner;
    /**
     * Identifies whose input is held; when the driver changes, controls are cleared so the
     * previous driver's throttle never carries over.
     */
    private UUID lastDriver;
    /**
     * Signed distance per update along the yaw, negative when reversing; it is server-only and not
     * saved, and is mirrored into SPEED.
     */
    private double speed;
    /**
     * throttle and steer are each -1, 0 or 1 as checked in controls(); lerpSteps counts the
     * client's remaining interpolation steps.
     */
    private int throttle, steer, lerpSteps;
    /**
     * Starts true so a vehicle with no input brakes to a halt.
     */
    private boolean brake = true;
    /**
     * True only while forceExit() runs its dismount call, and reset in a finally block even if
     * that call throws.
     */
    private boolean forcedExit;
    /**
     * Game time of the last accepted input, with Long.MIN_VALUE meaning no input is held.
     */
    private long inputAt = Long.MIN_VALUE;
    private double lerpX, lerpY, lerpZ;
    private float lerpYaw;

    private final SimpleContainer cargo = new SimpleContainer(9) {
        // The cargo menu stays usable only while m_213877_ is false, the player is in the same
        // level with m_20280_ at most 64, and canUse() still passes, so locking the vehicle cuts
        // off open menus.
        @Override public boolean m_6542_(Player player) {
            return !m_213877_()
                    && player.m_9236_() == UtilityVehicleEntity.this.m_9236_()
                    && player.m_20280_(UtilityVehicleEntity.this) <= 64.0
                    && canUse(player);
        }
    };

    public UtilityVehicleEntity(EntityType<? extends UtilityVehicleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        // A new vehicle starts at condition 30, which already meets operational()'s threshold of
        // 20, but with no fuel, battery or wheels.
        f_19804_.m_135372_(CONDITION, 30);
        f_19804_.m_135372_(FUEL, 0);
        f_19804_.m_135372_(SPEED, 0);
        f_19804_.m_135372_(BATTERY, false);
        f_19804_.m_135372_(WHEELS, false);
        f_19804_.m_135372_(LOCKED, false);
        f_19804_.m_135372_(RUNNING, false);
    }

    public int condition() { return f_19804_.m_135370_(CONDITION); }
    public int fuel() { return f_19804_.m_135370_(FUEL); }
    public boolean wheels() { return f_19804_.m_135370_(WHEELS); }
    public boolean battery() { return f_19804_.m_135370_(BATTERY); }
    public boolean running() { return f_19804_.m_135370_(RUNNING); }
    public boolean locked() { return f_19804_.m_135370_(LOCKED); }
    public double speed() { return f_19804_.m_135370_(SPEED) / 1000.0; }
    public UUID owner() { return owner; }
    public SimpleContainer cargo() { return cargo; }

    public void installBattery() { f_19804_.m_135381_(BATTERY, true); }
    public void installWheels() { f_19804_.m_135381_(WHEELS, true); }
    /**
     * Negative values are treated as zero and the result is clamped to 0..100, e.g. condition 90
     * repaired by 25 gives 100.
     */
    public void repairBody(int value) { f_19804_.m_135381_(CONDITION, Mth.m_14045_(condition() + Math.max(0, value), 0, 100)); }
    /**
     * Same clamping against TANK: 9,500 plus 1,000 gives 10,000.
     */
    public void addFuel(int value) { f_19804_.m_135381_(FUEL, Mth.m_14045_(fuel() + Math.max(0, value), 0, TANK)); }

    public void claim(Player player) {
        // Only the first claim sets the owner and locks; later calls change nothing.
        if (owner == null) {
            owner = player.m_20148_();
            f_19804_.m_135381_(LOCKED, true);
        }
    }

    public boolean enabled() { return LastDaysRules.enabled(m_9236_()) && LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.VEHICLES); }
    /**
     * Condition 19 or an empty tank is enough to refuse both driving and mounting.
     */
    public boolean operational() { return condition() >= 20 && fuel() > 0; }

    public boolean canUse(Player player) {
        // && binds tighter than ||, so the camp STORAGE check applies only when the vehicle is
        // claimed, locked and not owned by the player; on a client level that branch is always
        // false.
        return owner == null || !locked() || owner.equals(player.m_20148_()) || m_9236_() instanceof ServerLevel world
                && CampData.get(world).permits(owner, player.m_20148_(), CampAccess.Right.STORAGE);
    }

    public boolean canDismantle(Player player) {
        // The lock is ignored here; only ownership or the camp DISMANTLE right counts.
        return owner == null || owner.equals(player.m_20148_()) || m_9236_() instanceof ServerLevel world
                && CampData.get(world).permits(owner, player.m_20148_(), CampAccess.Right.DISMANTLE);
    }

    public Player driver() { return m_146895_() instanceof Player player ? player : null; }

    public boolean controls(ServerPlayer player, int forward, int turn, boolean footbrake) {
        // Input is rejected unless the sender is driver() and rides this vehicle, passes canUse()
        // and enabled(), and both axes lie in -1..1; a rejected packet leaves the previous input
        // untouched.
        if (player != driver() || player.m_20202_() != this || !player.m_6084_()
                || !canUse(player) || !enabled() || Math.abs(forward) > 1 || Math.abs(turn) > 1) return false;
        long now = m_9236_().m_46467_();
        if (!player.m_20148_().equals(lastDriver)) { clearControls(); lastDriver = player.m_20148_(); }
        // inputAt is stamped with game time so the update can expire input that stops arriving.
        throttle = forward; steer = turn; brake = footbrake; inputAt = now;
        return true;
    }

    private void clearControls() { throttle = 0; steer = 0; brake = true; inputAt = Long.MIN_VALUE; }

    public boolean toggleLock(ServerPlayer player) {
        // Only the owner, in the same level and with m_20280_ at most 36, may flip the lock.
        if (owner == null || !owner.equals(player.m_20148_()) || player.m_9236_() != m_9236_() || player.m_20280_(this) > 36.0) {
            return false;
        }
        f_19804_.m_135381_(LOCKED, !locked());
        return true;
    }

    // Axis-aligned box enclosing the vehicle footprint rotated by the given yaw.
    private AABB bounds(float yaw) {
        double rad = Math.toRadians(yaw);
        double sin = Math.abs(Math.sin(rad)), cos = Math.abs(Math.cos(rad));
        // Half extents of the rotated rectangle: yaw 0 gives hx 1.15 and hz 2.325, yaw 90 swaps
        // them, and yaw 45 gives about 2.457 for both.
        double hx = (WIDTH * cos + LENGTH * sin) / 2, hz = (WIDTH * sin + LENGTH * cos) / 2;
        return new AABB(m_20185_() - hx, m_20186_(), m_20189_() - hz, m_20185_() + hx, m_20186_() + CLEARANCE, m_20189_() + hz);
    }

    @Override protected AABB m_142242_() { return bounds(m_146908_()); }
    /**
     * Returns 1.6 with wheels fitted and 1.05 without; the update also adds this value to the
     * height of its sweep box.
     */
    @Override public float m_274421_() { return wheels() ? 1.6F : 1.05F; }
    /**
     * Block states that VehicleTerrain.soft accepts skip the inherited handling entirely.
     */
    @Override public void m_7601_(BlockState state, Vec3 delay) { if (!VehicleTerrain.soft(state)) super.m_7601_(state, delay); }
    @Override protected boolean m_7310_(Entity passenger) {
        // Accepts living, non-zombie players who pass canUse() while no maintenance runs, and the
        // size() < 2 check caps the vehicle at two players.
        return enabled() && !VehicleMaintenance.busy(this) && passenger instanceof Player player
                && player.m_6084_() && !player.m_5833_() && !ZombieRole.isZombie(player) && canUse(player)
                && m_20197_().size() < 2;
    }
    @Override public boolean m_7337_(Entity other) { return other.m_5829_() && !m_20365_(other); }
    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return true; }
    @Override protected void m_19956_(Entity passenger, Entity.MoveFunction update) {
        // An entity not found among the passengers is ignored.
        int index = m_20197_().indexOf(passenger);
        if (index < 0) return;
        // Passenger 0 sits at -0.49 sideways and passenger 1 at +0.49, 1.188 up, with the offset
        // rotated by the negative yaw so seats turn with the body.
        Vec3 offset = new Vec3(index == 0 ? -0.49 : 0.49, 1.188, 0.064).m_82524_((float) Math.toRadians(-m_146908_()));
        update.m_20372_(passenger, m_20185_() + offset.f_82479_, m_20186_() + offset.f_82480_ + passenger.m_6049_(),
                m_20189_() + offset.f_82481_);
    }
    @Override public LivingEntity m_6688_() { return null; }

    private boolean loaded(AABB box) {
        // The box is widened by 0.1 horizontally so blocks touching its edge must be loaded too;
        // callers stop instead of moving or turning into unloaded terrain.
        BlockPos from = BlockPos.m_274561_(box.f_82288_ - 0.1, box.f_82289_, box.f_82290_ - 0.1);
        BlockPos to = BlockPos.m_274561_(box.f_82291_ + 0.1, box.f_82292_, box.f_82293_ + 0.1);
        return m_9236_().m_46832_(from, to);
    }

    @Override
    public void m_8119_() {
        // When the area around the vehicle is not loaded, the server stops it, drops input and
        // returns before any inherited update runs.
        if (!m_9236_().f_46443_ && !loaded(m_20191_().m_82400_(1.0))) {
            speed = 0.0; clearControls(); f_19804_.m_135381_(SPEED, 0); f_19804_.m_135381_(RUNNING, false);
            m_20256_(Vec3.f_82478_); return;
        }
        super.m_8119_();
        if (m_9236_().f_46443_) {
            if (lerpSteps > 0) {
                // Each client step covers 1/lerpSteps of the remaining gap, so a 2-block gap over
                // 4 steps moves 0.5 each time; yaw takes the shortest way round.
                m_146922_(m_146908_() + Mth.m_14177_(lerpYaw - m_146908_()) / lerpSteps);
                m_6034_(m_20185_() + (lerpX - m_20185_()) / lerpSteps, m_20186_() + (lerpY - m_20186_()) / lerpSteps,
                        m_20189_() + (lerpZ - m_20189_()) / lerpSteps);
                lerpSteps--;
            }
            return;
        }
        Player driver = driver();
        UUID driverId = driver == null ? null : driver.m_20148_();
        // The driver may leave or change without calling controls(), so this comparison clears
        // stale input.
        if (!Objects.equals(driverId, lastDriver)) { lastDriver = driverId; clearControls(); }
        long now = m_9236_().m_46467_();
        // Driver input is only honoured for 8 ticks after it was received.
        boolean active = driver != null && driver.m_6084_() && canUse(driver)
                && enabled() && operational() && !VehicleMaintenance.busy(this) && inputAt != Long.MIN_VALUE
                && now >= inputAt && now - inputAt <= 8;
        // A stopped vehicle also holds when m_20072_ is true.
        boolean stop = !active || brake || m_20072_();
        // Top speed is 0.72 with wheels or 0.24 without, scaled by the VEHICLE_SPEED rule bounded
        // to 25..150 percent: wheels at 100 give 0.72, no wheels at 50 give 0.12.
        double top = (wheels() ? 0.72 : 0.24) * LastDaysRules.bounded(m_9236_(), LastDaysRules.VEHICLE_SPEED, 25, 150) / 100;
        // Reverse reaches 40% of top, so throttle -1 at top 0.72 aims for -0.288.
        double target = stop ? 0.0 : throttle * (throttle < 0 ? top * 0.4 : top);
        double accel = stop ? 0.100 : throttle == 0 ? 0.015 : 0.022;
        // Speed moves toward the target by at most accel per update: from rest to 0.72 takes about
        // 33 updates at 0.022, while braking at 0.100 stops from 0.72 in 8.
        speed += Mth.m_14008_(target - speed, -accel, accel);
        if (Math.abs(speed) < 0.001) speed = 0.0;
        // No turning while stopped or nearly still.
        if (!stop && steer != 0 && Math.abs(speed) > 0.01) {
            // Turn rate falls from 4.5 degrees near rest to 2.0 at top speed and is scaled down
            // below 0.08; at 0.04 with top 0.72 it is about 2.18 degrees. The sign of speed
            // mirrors steering when reversing.
            float yaw = m_146908_() + (float) (steer * Math.signum(speed)
                    * (4.5 - 2.5 * Math.min(1.0, Math.abs(speed) / top)) * Math.min(1.0, Math.abs(speed) / 0.08));
            AABB next = bounds(yaw);
            // The turn is applied only if the rotated box is loaded and m_45756_ accepts it;
            // otherwise the yaw stays as it was.
            if (loaded(next) && m_9236_().m_45756_(this, next)) { m_146922_(Mth.m_14177_(yaw)); m_20011_(next); }
        }
        double angle = Math.toRadians(m_146908_());
        // Vertical motion builds by 0.06 each update and is capped at -1.2.
        double gravity = Math.max(-1.2, m_20184_().f_82480_ - 0.06);
        // Yaw 0 heads toward +z; the x component uses -sin of the yaw.
        Vec3 motion = new Vec3(-Math.sin(angle) * speed, gravity, Math.cos(angle) * speed);
        // The sweep covers the path, the step height and a 0.05 margin; if any of it is unloaded,
        // the vehicle stops as it does above.
        AABB sweep = m_20191_().m_82369_(motion).m_82363_(0, m_274421_(), 0).m_82400_(0.05);
        if (!loaded(sweep)) {
            speed = 0.0; clearControls(); f_19804_.m_135381_(RUNNING, false);
            m_20256_(Vec3.f_82478_); f_19804_.m_135381_(SPEED, 0); return;
        }
        double beforeX = m_20185_(), beforeZ = m_20189_();
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        // Only horizontal progress is measured, so falling does not count as travel.
        double traveled = Math.hypot(m_20185_() - beforeX, m_20189_() - beforeZ);
        // Blocked movement damages the body in proportion to the lost speed.
        if (f_19862_ && traveled + 0.010 < Math.abs(speed)) {
            // Up to 0.18 of lost speed is free; at speed 0.5 with 0.1 travelled, 0.22 × 20 = 4.4
            // rounds up to 5 damage.
            int damage = (int) Math.ceil(Math.max(0, Math.abs(speed) - traveled - 0.180) * 20);
            if (damage > 0) f_19804_.m_135381_(CONDITION, Math.max(0, condition() - damage));
            // Speed drops to the distance actually covered, keeping its sign, so pushing against a
            // wall does not keep building damage.
            speed = Math.copySign(Math.min(Math.abs(speed), traveled), speed);
            if (Math.abs(speed) < 0.01) speed = 0.0;
        }
        // Vertical motion resets to zero when f_19863_ is set, otherwise gravity carries over to
        // the next update.
        m_20334_(0, f_19863_ ? 0.0 : gravity, 0);
        f_19804_.m_135381_(SPEED, (int) Math.round(speed * 1000));
        boolean running = active && !stop;
        f_19804_.m_135381_(RUNNING, running);
        if (running && f_19797_ % 20 == 0) {
            // Every 20 updates of f_19797_ a running vehicle burns 3 fuel when faster than 0.02,
            // otherwise 1; a full tank at 3 lasts 3,334 intervals, about 66,680 updates. Each burn
            // also emits infected noise with radius 48.
            f_19804_.m_135381_(FUEL, Math.max(0, fuel() - (Math.abs(speed) > 0.02 ? 3 : 1)));
            InfectedNoise.emit((ServerLevel) m_9236_(), m_20182_(), 48);
        }
        if (running && traveled > 0.020 && f_19797_ % 2000 == 0) {
            // Wear costs 1 condition only when the 2000-update mark falls on a moving update.
            f_19804_.m_135381_(CONDITION, Math.max(0, condition() - 1));
        }
        // Each passenger is passed to m_7332_ after the move.
        for (Entity passenger : m_20197_()) m_7332_(passenger);
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // A teleport, or an m_20275_ value above 256, snaps at once; smaller corrections are
        // spread over 2 to 10 steps.
        if (teleport || m_20275_(x, y, z) > 256) {
            m_146922_(yaw); m_6034_(x, y, z); lerpSteps = 0; return;
        }
        lerpX = x; lerpY = y; lerpZ = z; lerpYaw = yaw; lerpSteps = Math.max(2, Math.min(10, steps));
    }

    public boolean forcedExit() { return forcedExit; }

    /**
     * Stops the vehicle first, and the flag lets code running inside the dismount call tell a
     * forced exit from a normal one.
     */
    public void forceExit(Entity passenger) {
        speed = 0.0; clearControls(); f_19804_.m_135381_(SPEED, 0); f_19804_.m_135381_(RUNNING, false);
        forcedExit = true;
        try { passenger.m_8127_(); } finally { forcedExit = false; }
    }

    public Optional<Vec3> safeExit(LivingEntity passenger) {
        // Three rings are tried: 2.05, half the diagonal plus 0.80 (about 3.39), then 4.5.
        for (double distance : new double[] { 2.05, Math.hypot(WIDTH, LENGTH) / 2 + 0.80, 4.5 }) {
            // Index 0 is yaw+90, so 0 and 4 are the two sides, 2 and 6 the ends, and the odd
            // indices the diagonals.
            for (int index : new int[] { 0, 4, 2, 6, 1, 3, 5, 7 }) {
                double angle = Math.toRadians(m_146908_() + 90 + index * 45);
                int x = Mth.m_14107_(m_20185_() - Math.sin(angle) * distance);
                int z = Mth.m_14107_(m_20189_() + Math.cos(angle) * distance);
                // Floors at the same level are tried before ones 1 or 2 blocks up or down.
                for (int dy : new int[] { 0, 1, -1, 2, -2 }) {
                    BlockPos floor = new BlockPos(x, Mth.m_14107_(m_20186_()) + dy, z);
                    if (!m_9236_().m_46805_(floor)) continue;
                    Vec3 spot = DismountHelper.m_38441_(passenger.m_6095_(), m_9236_(), floor, true);
                    if (spot == null) continue;
                    AABB body = passenger.m_6972_(Pose.STANDING).m_20393_(spot);
                    // A spot qualifies only if the standing box is loaded and free, clear of the
                    // vehicle's own box and holds no other living non-spectator entity; the first
                    // match wins.
                    if (loaded(body) && m_9236_().m_45756_(passenger, body)
                            && !m_20191_().m_82381_(body)
                            && m_9236_().m_6443_(LivingEntity.class, body,
                            other -> other != passenger && other.m_6084_() && !other.m_5833_()).isEmpty()) {
                        return Optional.of(spot);
                    }
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // With no spot found, the passenger is placed 2.75 above the vehicle.
        return safeExit(passenger).orElse(m_20182_().m_82520_(0, 2.75, 0));
    }

    public String inspection() {
        // Player-facing status in Russian: body percent, fuel against TANK, wheels as 4/4 or 2/4
        // with limited travel, and the lock state.
        return "Хозяйственный вездеход · кузов " + condition() + "% · топливо " + fuel() + "/" + TANK
                + " · колёса " + (wheels() ? "4/4" : "2/4, ограниченный ход")
                + " · замок " + (locked() ? "закрыт" : "открыт");
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // The client reports success and leaves the decision to the server; off-hand use is
        // consumed so the main hand acts only once.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.CONSUME;
        if (!(player instanceof ServerPlayer actor) || !player.m_6084_()
                || player.m_20280_(this) > 36) return InteractionResult.FAIL;
        // Maintenance tools take precedence over mounting unless the player sneaks.
        if (!actor.m_6144_() && VehicleMaintenance.handles(actor)) {
            VehicleMaintenance.start(actor, this);
            return InteractionResult.CONSUME;
        }
        // Sneaking shows status and hints, shows the lock message only to the owner, and opens the
        // cargo menu only for players who pass canUse().
        if (player.m_6144_()) {
            player.m_213846_(Component.m_237113_(inspection()));
            player.m_213846_(Component.m_237113_("Обслуживание — кнопки в окне машины. Нужны колёса, канистра или ремкомплект."));
            if (condition() == 0) player.m_213846_(Component.m_237113_("Остов можно восстановить или разобрать: Shift + ПКМ инструментом демонтажа. Сначала заберите груз. Разбор уничтожает машину и оставшееся топливо."));
            if (owner != null && owner.equals(player.m_20148_())) VehicleAccess.lockMessage(actor, this);
            if (canUse(player)) {
                NetworkHooks.openScreen(actor, new SimpleMenuProvider(
                                (id, inventory, who) -> new VehicleCargoMenu(id, inventory, this),
                                Component.m_237113_("Автомобиль")),
                        buffer -> buffer.m_130130_(m_19879_()));
            }
            return InteractionResult.CONSUME;
        }
        // A disabled, inaccessible or inoperable vehicle only shows its status.
        if (!enabled() || !canUse(player) || !operational()) {
            player.m_5661_(Component.m_237113_(inspection()), true);
            return InteractionResult.CONSUME;
        }
        if (player.m_20329_(this)) {
            // Mounting an unclaimed vehicle claims and locks it, just as claim() does.
            if (owner == null) {
                owner = player.m_20148_();
                f_19804_.m_135381_(LOCKED, true);
                VehicleAccess.lockMessage(actor, this);
            }
            player.m_213846_(Component.m_237113_(
                    "Управление: W/S — ход, A/D — поворот, пробел — тормоз. Shift — выход после остановки."));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Client calls and non-finite or non-positive amounts change nothing.
        if (m_9236_().f_46443_ || m_6673_(source) || !Float.isFinite(amount) || amount <= 0) return false;
        // A player who is not the owner and has no camp STORAGE right can damage a claimed vehicle
        // only when the PVP rule is on.
        if (source.m_7639_() instanceof Player attacker && owner != null && !owner.equals(attacker.m_20148_())
                && !CampData.get((ServerLevel) m_9236_()).permits(owner, attacker.m_20148_(), CampAccess.Right.STORAGE)
                && !LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.PVP)) return false;
        VehicleMaintenance.cancel(this);
        // Any damage cancels maintenance; the amount is capped at 100 and rounded up, so 2.3 costs
        // 3 condition.
        f_19804_.m_135381_(CONDITION, Math.max(0, condition() - (int) Math.ceil(Math.min(100, amount))));
        m_5834_();
        return true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Owner is written only when set, and loading reads a missing key back as null.
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("Condition", condition());
        tag.m_128405_("Fuel", fuel());
        tag.m_128379_("Battery", battery());
        tag.m_128379_("Wheels", wheels());
        tag.m_128379_("Locked", locked());
        ListTag slots = new ListTag();
        // Only non-empty slots are stored, each with its own Slot index.
        for (int i = 0; i < 9; i++) {
            if (!cargo.m_8020_(i).m_41619_()) {
                CompoundTag slot = cargo.m_8020_(i).m_41739_(new CompoundTag());
                slot.m_128405_("Slot", i); slots.add(slot);
            }
        }
        tag.m_128365_("Cargo", slots);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // Saved values are clamped to the same ranges the setters keep.
        f_19804_.m_135381_(CONDITION, Mth.m_14045_(tag.m_128451_("Condition"), 0, 100));
        f_19804_.m_135381_(FUEL, Mth.m_14045_(tag.m_128451_("Fuel"), 0, TANK));
        f_19804_.m_135381_(BATTERY, tag.m_128471_("Battery"));
        f_19804_.m_135381_(WHEELS, tag.m_128471_("Wheels"));
        f_19804_.m_135381_(LOCKED, tag.m_128471_("Locked"));
        cargo.m_6211_();
        for (Tag value : tag.m_128437_("Cargo", 10)) {
            CompoundTag item = (CompoundTag) value;
            int slot = item.m_128451_("Slot");
            // Slot indices outside 0..8 are skipped, and the cargo is emptied first so old
            // contents never mix with loaded ones.
            if (slot >= 0 && slot < 9) cargo.m_6836_(slot, ItemStack.m_41712_(item));
        }
        // Driving state is not saved, so a loaded vehicle always starts stopped, braked and
        // without a driver.
        clearControls(); lastDriver = null; speed = 0.0; f_19804_.m_135381_(SPEED, 0); f_19804_.m_135381_(RUNNING, false);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
