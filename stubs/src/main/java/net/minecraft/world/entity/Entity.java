// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;

public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_INVULNERABILITY =
            new net.minecraft.tags.TagKey<>(net.minecraft.core.registries.Registries.f_268580_, new ResourceLocation("minecraft", "bypasses_invulnerability"));

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }

    @FunctionalInterface
    public interface MoveFunction { void m_20372_(Entity entity, double x, double y, double z); }

    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    private UUID uuid;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 motion;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private boolean onGround, noGravity, silent, invulnerable, glowing, customNameVisible, sprinting, shiftDown, invisible;
    private int remainingFireTicks, airSupply = 300;
    private float maxUpStep;
    private Component customName;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private Collection<ItemEntity> capturedDrops;
    private boolean canUpdate = true;
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_, f_19802_;
    public float f_19789_, f_19859_, f_19860_;
    public double f_19854_, f_19855_, f_19856_, f_19790_, f_19791_, f_19792_;
    public boolean f_19794_, f_19862_, f_19863_, f_19864_, f_19812_;
    // Mojang-named copies read by the mod's client preview code.
    public int tickCount;
    public float yRotO;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.motion = Vec3.f_82478_;
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.bb = dimensions.m_20384_(0, 0, 0);
        this.f_19804_ = new SynchedEntityData(this);
        // No entity-constructing event is posted here, unlike Forge, which posts it after the
        // synced data is defined and before capabilities are gathered.
        m_8097_();
        gatherCapabilities();
    }

    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);

    // identity
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public Level level() { return level; }
    public void m_284535_(Level level) { this.level = level; }
    public int m_19879_() { return id; }
    public int getId() { return id; }
    public void m_20234_(int id) { this.id = id; }
    // Entities are the same entity when their network ids are.
    @Override public boolean equals(Object other) { return other instanceof Entity entity && entity.id == id; }
    @Override public int hashCode() { return id; }
    public UUID m_20148_() { return uuid; }
    public UUID getUUID() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public RandomSource m_217043_() { return f_19796_; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public MinecraftServer getServer() { return m_20194_(); }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // position and rotation
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public Vec3 position() { return m_20182_(); }
    public BlockPos m_20183_() { return new BlockPos(m_146903_(), m_146904_(), m_146907_()); }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int m_146907_() { return (int) Math.floor(z); }
    public double m_20188_() { return y + m_20192_(); }
    public float m_20192_() { return m_6431_(pose, dimensions); }
    protected float m_6431_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public Vec3 m_20299_(float partial) {
        double px = f_19854_ + (x - f_19854_) * partial, py = f_19855_ + (y - f_19855_) * partial, pz = f_19856_ + (z - f_19856_) * partial;
        return new Vec3(px, py + m_20192_(), pz);
    }
    public void m_6034_(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.bb = m_142242_();
    }
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void setPos(double x, double y, double z) { m_6034_(x, y, z); }
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yaw); m_146926_(pitch);
        f_19859_ = yRotO = yaw; f_19860_ = pitch;
    }
    public void m_20219_(Vec3 pos) { m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        m_6034_(x, y, z); m_146922_(yaw); m_146926_(pitch);
    }
    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setYRot(float yRot) { m_146922_(yRot); }
    public float m_146909_() { return xRot; }
    public void m_19884_(double yaw, double pitch) {
        float dx = (float) pitch * 0.15F, dy = (float) yaw * 0.15F;
        m_146926_(xRot + dx); m_146922_(yRot + dy);
        f_19860_ = Math.max(-90.0F, Math.min(90.0F, f_19860_ + dx)); f_19859_ += dy;
    }
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }
    public float m_6080_() { return 0.0F; }
    public void m_5616_(float yHeadRot) { }
    public void m_5618_(float yBodyRot) { }
    public Direction m_6350_() { return Direction.m_122364_(yRot); }
    public Vec3 m_20252_(float partial) { return m_20171_(m_5686_(partial), m_5675_(partial)); }
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    public float m_5686_(float partial) { return partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial; }
    public float m_5675_(float partial) { return partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial; }
    protected final Vec3 m_20171_(float pitch, float yaw) {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        double h = Math.cos(p);
        return new Vec3(Math.sin(w) * h, -Math.sin(p), Math.cos(w) * h);
    }
    public double m_20275_(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return dx * dx + dy * dy + dz * dz; }
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }
    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    // size
    public AABB m_20191_() { return bb; }
    public AABB getBoundingBox() { return bb; }
    public void m_20011_(AABB box) { this.bb = box; }
    protected AABB m_142242_() { return dimensions.m_20384_(x, y, z); }
    public AABB m_6921_() { return bb.m_82400_(0.5); }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public EntityDimensions m_6972_(Pose pose) { return type == null ? dimensions : type.m_20680_(); }
    public void m_20124_(Pose pose) { this.pose = pose; m_6210_(); }
    public void setPose(Pose pose) { m_20124_(pose); }
    public void m_6210_() { dimensions = m_6972_(pose); bb = m_142242_(); }
    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { this.maxUpStep = step; }

    // motion
    public Vec3 m_20184_() { return motion; }
    public void m_20256_(Vec3 motion) { this.motion = motion; }
    public void m_20334_(double x, double y, double z) { this.motion = new Vec3(x, y, z); }
    public void m_5997_(double x, double y, double z) { this.motion = motion.m_82520_(x, y, z); }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    /** Moves by the given offset, each axis (y, x, z) stopping at the first block or solid-entity box, stepping up when blocked on the ground. */
    public void m_6478_(MoverType mover, Vec3 offset) {
        if (f_19794_ || level == null) { m_6034_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_); return; }
        double dx = offset.f_82479_, dy = offset.f_82480_, dz = offset.f_82481_;
        List<AABB> walls = colliders(bb.m_82363_(dx, dy, dz).m_82400_(1.0E-7));
        AABB box = bb;
        double my = axis(walls, box, 1, dy); box = box.m_82386_(0, my, 0);
        // The horizontal axes always resolve x then z here; Minecraft resolves z before x when the
        // z offset is the larger, which can change where a diagonal move into a corner stops.
        double mx = axis(walls, box, 0, dx); box = box.m_82386_(mx, 0, 0);
        double mz = axis(walls, box, 2, dz); box = box.m_82386_(0, 0, mz);
        boolean grounded = onGround || (dy < 0 && my != dy);
        float step = m_274421_();
        if ((mx != dx || mz != dz) && grounded && step > 0) {
            List<AABB> all = colliders(bb.m_82363_(dx, step, dz).m_82400_(1.0E-7));
            AABB up = bb;
            double sy = axis(all, up, 1, step); up = up.m_82386_(0, sy, 0);
            double sx = axis(all, up, 0, dx); up = up.m_82386_(sx, 0, 0);
            double sz = axis(all, up, 2, dz); up = up.m_82386_(0, 0, sz);
            up = up.m_82386_(0, axis(all, up, 1, -sy + Math.min(0, dy)), 0);
            if (sx * sx + sz * sz > mx * mx + mz * mz) { box = up; mx = sx; mz = sz; my = up.f_82289_ - bb.f_82289_; }
        }
        double before = y;
        f_19862_ = mx != dx || mz != dz;
        f_19863_ = my != dy;
        onGround = f_19863_ && dy < 0;
        x += mx; y += my; z += mz;
        bb = box;
        if (mx != dx) motion = new Vec3(0, motion.f_82480_, motion.f_82481_);
        if (mz != dz) motion = new Vec3(motion.f_82479_, motion.f_82480_, 0);
        if (my != dy) motion = new Vec3(motion.f_82479_, 0, motion.f_82481_);
        BlockPos below = new BlockPos(m_146903_(), (int) Math.floor(y - 0.2), m_146907_());
        m_7840_(y - before, onGround, level.m_8055_(below), below);
    }

    // Block collision boxes in the area, and the boxes of solid entities this one collides with (not its riders or vehicle).
    private List<AABB> colliders(AABB area) {
        List<AABB> out = new ArrayList<>();
        // Only block shapes and entity boxes are gathered here; Minecraft also adds the world
        // border as a wall when the entity is near it.
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level.m_186434_(this, area)) out.addAll(shape.m_83299_());
        for (Entity e : level.m_6249_(this, area, e -> e != vehicle && !m_20365_(e) && m_7337_(e))) out.add(e.m_20191_());
        return out;
    }

    // How far the box can go along one axis (0 x, 1 y, 2 z) before touching any of the walls.
    private static double axis(List<AABB> walls, AABB box, int axis, double d) {
        if (Math.abs(d) < 1.0E-7) return 0;
        for (AABB w : walls) {
            boolean overlap = switch (axis) {
                case 0 -> w.f_82292_ > box.f_82289_ + 1.0E-7 && w.f_82289_ < box.f_82292_ - 1.0E-7 && w.f_82293_ > box.f_82290_ + 1.0E-7 && w.f_82290_ < box.f_82293_ - 1.0E-7;
                case 1 -> w.f_82291_ > box.f_82288_ + 1.0E-7 && w.f_82288_ < box.f_82291_ - 1.0E-7 && w.f_82293_ > box.f_82290_ + 1.0E-7 && w.f_82290_ < box.f_82293_ - 1.0E-7;
                default -> w.f_82291_ > box.f_82288_ + 1.0E-7 && w.f_82288_ < box.f_82291_ - 1.0E-7 && w.f_82292_ > box.f_82289_ + 1.0E-7 && w.f_82289_ < box.f_82292_ - 1.0E-7;
            };
            if (!overlap) continue;
            double lo = axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_, hi = axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_;
            double wlo = axis == 0 ? w.f_82288_ : axis == 1 ? w.f_82289_ : w.f_82290_, whi = axis == 0 ? w.f_82291_ : axis == 1 ? w.f_82292_ : w.f_82293_;
            if (d > 0 && wlo >= hi - 1.0E-7) d = Math.min(d, wlo - hi);
            else if (d < 0 && whi <= lo + 1.0E-7) d = Math.max(d, whi - lo);
        }
        return Math.abs(d) < 1.0E-7 ? 0 : d;
    }

    protected void m_7840_(double dy, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            // The multiplier is always 1 here; Minecraft hands the landing to the block below, so
            // some blocks reduce or cancel the fall damage.
            if (f_19789_ > 0) m_142535_(f_19789_, 1.0F, m_269291_().m_268989_());
            f_19789_ = 0;
        } else if (dy < 0) f_19789_ -= (float) dy;
    }
    /**
     * Does nothing here; Minecraft's base version passes the fall on to each rider.
     */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    /**
     * Scales motion once here; Minecraft instead stores the factor and applies it to the next
     * move's offset.
     */
    public void m_7601_(BlockState state, Vec3 factor) { f_19789_ = 0; motion = new Vec3(motion.f_82479_ * factor.f_82479_, motion.f_82480_ * factor.f_82480_, motion.f_82481_ * factor.f_82481_); }

    // ticking and life
    public void m_8119_() { m_6075_(); }
    public void m_6075_() {
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        f_19859_ = yRotO = yRot; f_19860_ = xRot;
        // Burning only counts down here; Minecraft also deals on-fire damage every 20 ticks to
        // entities that are not fire immune.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (vehicle != null) vehicle.m_7332_(this);
        // Below the world a living entity takes out-of-world damage (and dies as usual); anything else is discarded.
        if (y < (level == null ? -64 : level.m_141937_()) - 64) {
            if (this instanceof LivingEntity living) living.m_6469_(m_269291_().m_268998_(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD), 4);
            else m_146870_();
        }
    }
    public boolean m_6084_() { return removalReason == null; }
    public boolean isAlive() { return m_6084_(); }
    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason m_146911_() { return removalReason; }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public void m_142687_(RemovalReason reason) { m_142467_(reason); }
    public void m_142467_(RemovalReason reason) {
        boolean inLevel = removalReason == null && level != null && level.m_6815_(id) == this;
        if (removalReason == null) removalReason = reason;
        if (inLevel) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level));
        // Riders are let off only for a destroying reason while the entity leaves its own vehicle
        // for every reason; Minecraft does the reverse, always ejecting riders and leaving its
        // vehicle only when destroyed.
        if (reason.m_146965_()) m_20153_();
        if (vehicle != null) m_8127_();
        if (reason.m_146965_()) invalidateCaps();
    }
    public void m_146912_() { removalReason = null; }

    // flags
    public boolean m_5833_() { return false; }
    public boolean isSpectator() { return m_5833_(); }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_5829_() { return false; }
    /**
     * Only the other entity being a rider of this one stops collision here; Minecraft skips any
     * entity sharing the same root vehicle.
     */
    public boolean m_7337_(Entity other) { return other.m_5829_() && !m_20365_(other); }
    public boolean m_20147_() { return invulnerable; }
    protected void m_5834_() { f_19864_ = true; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_6673_(DamageSource source) {
        // Only the bypass tag pierces invulnerability here; in Minecraft damage from a
        // creative-mode player does too.
        return m_213877_() || invulnerable && !source.m_269533_(BYPASSES_INVULNERABILITY);
    }
    public boolean m_6469_(DamageSource source, float amount) { if (!m_6673_(source)) m_5834_(); return false; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public void m_146915_(boolean glowing) { this.glowing = glowing; }
    public boolean m_20145_() { return invisible; }
    /**
     * Teams are ignored here; in Minecraft a teammate whose team may see friendly invisibles still
     * sees the entity.
     */
    public boolean m_20177_(Player player) { return m_20145_() && (player == null || !player.m_5833_()); }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_6144_() { return shiftDown; }
    public void m_20260_(boolean down) { this.shiftDown = down; }
    public void setShiftKeyDown(boolean down) { m_20260_(down); }
    /**
     * Fire immunity is ignored here; in Minecraft a fire-immune entity never counts as on fire.
     */
    public boolean m_6060_() { return remainingFireTicks > 0; }
    public void m_20095_() { remainingFireTicks = 0; }
    /**
     * Reads only the fluid in the block at the feet on each call; Minecraft reads a flag refreshed
     * each tick from fluid over the whole bounding box.
     */
    public boolean m_20069_() { return level != null && level.m_6425_(m_20183_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_); }
    public boolean m_20072_() { return m_20069_(); }
    public boolean m_6069_() { return m_20069_() && sprinting; }
    public void m_20301_(int air) { airSupply = air; }
    public int m_6062_() { return 300; }
    public boolean m_20310_(int level) { return false; }
    public boolean m_7307_(Entity other) { return false; }

    // naming and tags
    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public void m_6593_(Component name) { this.customName = name; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }
    public Component m_7755_() { return customName != null ? customName : m_5677_(); }
    protected Component m_5677_() { return type == null ? Component.m_237113_(getClass().getSimpleName()) : type.m_20676_(); }
    /**
     * Returns the plain name; Minecraft adds team formatting, a hover event and the UUID as
     * insertion text.
     */
    public Component m_5446_() { return m_7755_(); }
    public Component getDisplayName() { return m_5446_(); }
    public CommandSourceStack m_20203_() {
        int permission = 0;
        for (int i = 4; i > 0 && permission == 0; i--) if (m_20310_(i)) permission = i;
        return new CommandSourceStack(this::m_213846_, m_20182_(), level instanceof ServerLevel sl ? sl : null, permission, m_7755_().getString(), m_5446_(), m_20194_(), this);
    }
    public void m_213846_(Component message) { }

    // passengers
    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    public LivingEntity m_6688_() { return null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public boolean m_20365_(Entity e) { return passengers.contains(e); }
    public Entity m_20202_() { return vehicle; }
    public Entity getVehicle() { return vehicle; }
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20329_(Entity target) { return m_7998_(target, false); }
    public boolean m_7998_(Entity target, boolean force) {
        if (target == this || target == vehicle) return false;
        for (Entity v = target.vehicle; v != null; v = v.vehicle) if (v == this) return false;
        // Sneaking and the boarding cooldown do not block riding here, while in Minecraft either
        // one refuses an unforced mount.
        if (!force && (!target.m_7310_(this) || !target.m_6084_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, target, level, true))) return false;
        if (vehicle != null) m_8127_();
        m_20124_(Pose.STANDING);
        vehicle = target;
        target.passengers.add(this);
        target.m_7332_(this);
        return true;
    }
    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }
    public void m_8127_() {
        Entity old = vehicle;
        if (old == null) return;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false))) return;
        vehicle = null;
        old.passengers.remove(this);
    }
    public void m_20153_() { for (Entity p : m_20197_()) p.m_8127_(); }
    public void m_7332_(Entity passenger) { m_19956_(passenger, Entity::m_6034_); }
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (m_20365_(passenger)) move.m_20372_(passenger, x, y + m_6048_() + passenger.m_6049_(), z);
    }
    public double m_6048_() { return dimensions.f_20378_ * 0.75; }
    public double m_6049_() { return 0.0; }
    public Vec3 m_7688_(LivingEntity passenger) { return new Vec3(x, bb.f_82292_, z); }

    // interaction
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public void m_6123_(Player player) { }
    public void m_6452_(ServerPlayer player) { }
    public void m_6457_(ServerPlayer player) { }
    public Packet<ClientGamePacketListener> m_5654_() { return null; }
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!silent && level != null) level.m_6263_(null, x, y, z, sound, m_5720_(), volume, pitch);
    }
    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    public ItemEntity m_19983_(ItemStack stack) { return m_5552_(stack, 0.0F); }
    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.m_32060_();
        if (capturedDrops != null) capturedDrops.add(item); else level.m_7967_(item);
        return item;
    }
    public Collection<ItemEntity> captureDrops() { return capturedDrops; }
    public boolean canUpdate() { return canUpdate; }
    public void canUpdate(boolean value) { canUpdate = value; }
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> value) { Collection<ItemEntity> old = capturedDrops; capturedDrops = value; return old; }
    public boolean m_142582_(Entity other) {
        if (other.level.shown() != level.shown()) return false;
        return level.m_45547_(new net.minecraft.world.level.ClipContext(m_146892_(), other.m_146892_(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // saving
    public boolean m_20223_(CompoundTag tag) {
        if (removalReason != null && !removalReason.m_146966_() || type == null) return false;
        ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(type);
        if (key == null) return false;
        tag.m_128359_("id", key.toString());
        m_20240_(tag);
        return true;
    }
    public CompoundTag m_20240_(CompoundTag tag) {
        // Position, motion and rotation are saved as compound tags with named keys, whereas
        // Minecraft saves lists of three doubles and two floats, so saves are not interchangeable.
        tag.m_128365_("Pos", doubles(x, y, z));
        tag.m_128365_("Motion", doubles(motion.f_82479_, motion.f_82480_, motion.f_82481_));
        CompoundTag rot = new CompoundTag(); rot.m_128350_("Yaw", yRot); rot.m_128350_("Pitch", xRot);
        tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128376_("Air", (short) airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (!tags.isEmpty()) { ListTag list = new ListTag(); for (String t : tags) list.add(StringTag.m_129297_(t)); tag.m_128365_("Tags", list); }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        m_7380_(tag);
        if (!passengers.isEmpty()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) { CompoundTag pt = new CompoundTag(); if (p.m_20223_(pt)) list.add(pt); }
            if (!list.isEmpty()) tag.m_128365_("Passengers", list);
        }
        return tag;
    }
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128441_("Pos")) {
            CompoundTag p = tag.m_128469_("Pos");
            m_7678_(p.m_128459_("X"), p.m_128459_("Y"), p.m_128459_("Z"), yRot, xRot);
        }
        CompoundTag m = tag.m_128469_("Motion");
        // Motion is taken as saved; Minecraft zeroes any component larger than 10 in magnitude.
        motion = new Vec3(m.m_128459_("X"), m.m_128459_("Y"), m.m_128459_("Z"));
        CompoundTag rot = tag.m_128469_("Rotation");
        m_146922_(rot.m_128457_("Yaw")); m_146926_(rot.m_128457_("Pitch"));
        f_19859_ = yRotO = yRot; f_19860_ = xRot;
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128448_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        customName = tag.m_128441_("CustomName") ? Component.Serializer.m_130701_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        tags.clear();
        // Every saved tag is read, where Minecraft reads at most 1024.
        for (Tag t : tag.m_128437_("Tags", 8)) tags.add(t.m_7916_());
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_7378_(tag);
    }
    private static CompoundTag doubles(double a, double b, double c) {
        CompoundTag t = new CompoundTag(); t.m_128347_("X", a); t.m_128347_("Y", b); t.m_128347_("Z", c); return t;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
