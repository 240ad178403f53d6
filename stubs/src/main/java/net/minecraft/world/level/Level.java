// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

// A world: blocks and block entities live in its chunks, entities in its own tables, time and weather in its level data.
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("overworld"));
    public final boolean f_46443_;
    public final boolean isClientSide;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final RandomSource random = f_46441_;
    protected final WritableLevelData f_46442_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final WorldBorder border = new WorldBorder();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    private final List<ScheduledTick> scheduled = new ArrayList<>();
    private DamageSources damageSources;
    private float rainLevel, thunderLevel;
    private int skyDarken;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.f_46442_ = levelData;
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.f_46443_ = this.isClientSide = clientSide;
    }

    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return m_46472_(); }
    @Override public DimensionType m_6042_() { return dimensionType; }
    @Override public int m_141937_() { return dimensionType.minY(); }
    @Override public int m_141928_() { return dimensionType.height(); }
    @Override public WorldBorder m_6857_() { return border; }
    @Override public RandomSource m_213780_() { return f_46441_; }
    @Override public WritableLevelData m_6106_() { return f_46442_; }
    @Override public MinecraftServer m_7654_() { return null; }
    public GameRules m_46469_() { return f_46442_.m_5470_(); }
    public GameRules getGameRules() { return m_46469_(); }
    public long m_46467_() { return f_46442_.m_6793_(); }
    public long getGameTime() { return m_46467_(); }
    private RecipeManager recipes;
    private ChunkSource chunks;

    public RecipeManager m_7465_() {
        if (recipes == null) recipes = new RecipeManager();
        return recipes;
    }
    @Override public RegistryAccess m_9598_() { return RegistryAccess.STORE; }
    @Override public ChunkSource m_7726_() {
        if (chunks == null) chunks = new ChunkSource() { @Override public Level m_7653_() { return Level.this; } };
        return chunks;
    }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources(m_9598_());
        return damageSources;
    }

    /**
     * Inhabited time is fixed at 0 and the moon factor at 0.5, where Minecraft reads the chunk's
     * inhabited time and the moon's brightness.
     */
    @Override public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(m_46791_(), m_46468_(), 0L, 0.5F); }

    // ---- chunks and blocks
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    @Override public LevelChunk m_6325_(int x, int z) { return (LevelChunk) m_7726_().m_7587_(x, z, ChunkStatus.f_62326_, true); }
    @Override public boolean m_7232_(int x, int z) { return m_7726_().m_7131_(x, z) != null; }

    @Override public BlockState m_8055_(BlockPos pos) {
        // Outside the height range this gives Blocks.f_50016_'s default state; Minecraft gives
        // void air there.
        return m_151562_(pos.m_123342_()) ? Blocks.f_50016_.m_49966_() : m_46745_(pos).m_8055_(pos);
    }
    @Override public BlockEntity m_7702_(BlockPos pos) { return m_151562_(pos.m_123342_()) ? null : m_46745_(pos).m_7702_(pos); }

    /**
     * No loaded or range check is made here; Minecraft falls back to the minimum build height or
     * sea level.
     */
    @Override public int m_6924_(Heightmap.Types type, int x, int z) { return m_6325_(x >> 4, z >> 4).m_5885_(type, x & 15, z & 15) + 1; }
    @Override public Holder<Biome> m_204166_(BlockPos pos) { return m_46865_(pos).m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2); }

    // Flags: 1 tells neighbours, 16 skips neighbour shape updates, 64 marks a move.
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151562_(pos.m_123342_())) return false;
        // Flags besides 1, 16 and 64 do nothing in this stub; Minecraft also uses 2 to send the
        // change to clients.
        BlockState old = m_46745_(pos).m_6978_(pos, state, (flags & 64) != 0);
        if (old == null) return false;
        if ((flags & 1) != 0) m_46672_(pos, state.m_60734_());
        if ((flags & 16) == 0) for (Direction side : Direction.values()) {
            BlockPos other = pos.m_121945_(side);
            BlockState neighbour = m_8055_(other);
            BlockState shaped = neighbour.m_60728_(side.m_122424_(), state, this, other, pos);
            // Neighbours re-shaped here get flag 16, so shape changes spread one block only;
            // Minecraft lets them cascade to a recursion limit.
            if (shaped != neighbour) m_7731_(other, shaped, (flags & ~1) | 16);
        }
        return true;
    }

    @Override public boolean m_7471_(BlockPos pos, boolean moving) {
        // The old state stays only when its m_278721_ is true, else Blocks.f_50016_'s default goes
        // in; Minecraft places the block of the fluid there.
        return m_7731_(pos, m_8055_(pos).m_278721_() ? m_8055_(pos) : Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0));
    }

    @Override public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        // At most one stack of the block itself drops, with no loot table; Minecraft rolls loot
        // and keeps any fluid at the spot.
        if (drop && !f_46443_ && state.m_60734_().dropsItself()) {
            ItemStack stack = new ItemStack(state.m_60734_());
            if (!stack.m_41619_()) m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public void m_46672_(BlockPos pos, Block block) {
        for (Direction side : Direction.values()) {
            BlockPos other = pos.m_121945_(side);
            // Neighbours are told in Direction.values() order, not Minecraft's west, east, down,
            // up, north, south, and Forge's neighbour-notify event never fires from here.
            m_8055_(other).m_60734_().m_6861_(m_8055_(other), this, other, block, pos, false);
        }
    }
    public void m_46717_(BlockPos pos, Block block) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos other = pos.m_121945_(side);
            m_8055_(other).m_60734_().m_6861_(m_8055_(other), this, other, block, pos, false);
        }
    }

    /**
     * Only the world border is checked; a Minecraft server level also refuses spots under spawn
     * protection.
     */
    public boolean m_7966_(Player player, BlockPos pos) { return border.m_61935_(new AABB(pos)); }

    // ---- block entities
    public void m_151523_(BlockEntity entity) {
        m_46745_(entity.m_58899_()).addBlockEntity(entity);
    }
    public void m_46747_(BlockPos pos) { m_46745_(pos).removeBlockEntity(pos); }
    public void m_151543_(BlockPos pos) { m_46745_(pos).markUnsaved(); }

    // Called by chunks as block entities join or leave, to keep the tickers of this level.
    @SuppressWarnings("unchecked")
    public void trackBlockEntity(BlockEntity entity, boolean added) {
        tickers.remove(entity.m_58899_());
        if (added && entity.m_58900_().m_60734_() instanceof EntityBlock block) {
            BlockEntityTicker<BlockEntity> ticker = block.m_142354_(this, entity.m_58900_(), (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) entity.m_58903_());
            if (ticker != null) tickers.put(entity.m_58899_(), ticker);
        }
    }

    /**
     * A tick already pending for this spot and block is queued again; Minecraft keeps just one and
     * orders ticks by priority.
     */
    @Override public void m_186460_(BlockPos pos, Block block, int delay) { scheduled.add(new ScheduledTick(pos.m_7949_(), block, m_46467_() + delay)); }

    // One game tick of the world: clocks, due block ticks, block entity tickers, then entities.
    protected void tickWorld() {
        // Levels share the world's data; only the overworld advances its clocks, once per tick.
        if (f_46442_ instanceof net.minecraft.world.level.storage.ServerLevelData data && m_46472_() == f_46428_) {
            data.m_6253_(m_46467_() + 1);
            // Day time advances every tick whatever the daylight-cycle game rule says; Minecraft
            // advances it only while that rule is on.
            data.m_6247_(m_46468_() + 1);
        }
        m_46465_();
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduled.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.due <= m_46467_()) { due.add(t); it.remove(); }
        }
        for (ScheduledTick t : due) {
            BlockState state = m_8055_(t.pos);
            if (state.m_60713_(t.block) && this instanceof net.minecraft.server.level.ServerLevel server) t.block.m_213897_(state, server, t.pos, f_46441_);
        }
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity entity = m_7702_(e.getKey());
            if (entity != null && !entity.m_58901_()) e.getValue().m_155252_(this, e.getKey(), entity.m_58900_(), entity);
        }
        // The level ages each entity it ticks, whatever the entity's own tick does (a fake player's does nothing).
        for (Entity entity : new ArrayList<>(entities.values())) if (!entity.m_213877_()) { entity.f_19797_++; entity.tickCount++; entity.m_8119_(); }
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) {
            Entity entity = it.next();
            if (!entity.m_213877_()) continue;
            it.remove();
            if (entitiesByUuid.get(entity.m_20148_()) == entity) entitiesByUuid.remove(entity.m_20148_());
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityLeaveLevelEvent(entity, this));
        }
    }

    // ---- entities
    /** The level whose entities this one holds: itself (a client level shows its server's). */
    public Level shown() { return this; }
    @Override public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entitiesByUuid.containsKey(entity.m_20148_()) && !entitiesByUuid.get(entity.m_20148_()).m_213877_()) return false;
        if (entity instanceof net.minecraft.world.entity.Mob mob && mob.isSpawnCancelled()) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        return true;
    }
    // Takes an entity out of this level's storage at once (a player leaving for another level).
    protected void removeEntityNow(Entity entity) { entities.remove(entity.m_19879_()); entitiesByUuid.remove(entity.m_20148_()); }
    public Entity m_6815_(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }
    protected Entity byUuid(UUID id) {
        Entity entity = entitiesByUuid.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }
    protected List<Entity> allEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.m_213877_()) out.add(e);
        return out;
    }
    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    @Override public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !e.m_213877_()) out.add(p);
        return out;
    }

    // ---- time and weather
    public long getDayTime() { return m_46468_(); }
    @Override public int m_7445_() { return skyDarken; }
    public void m_46465_() {
        double t = Mth.m_14185_(m_46468_() / 24000.0 - 0.25);
        double angle = (t * 2 + (0.5 - Math.cos(t * Math.PI) / 2)) / 3;
        double light = 1 - Mth.m_14008_(Math.cos(angle * Math.PI * 2) * 2 + 0.5, 0, 1);
        light = 1 - light;
        light *= 1 - rainLevel * 5 / 16.0;
        light *= 1 - thunderLevel * 5 / 16.0;
        skyDarken = (int) ((1 - light) * 11);
    }
    public boolean m_46461_() { m_46465_(); return !dimensionType.f_63858_() || skyDarken < 4; }
    public boolean m_46462_() { return !m_46461_(); }
    /**
     * The partial tick is ignored; Minecraft blends the previous tick's rain and thunder levels
     * with the current ones.
     */
    public float m_46722_(float partial) { return rainLevel; }
    public float m_46661_(float partial) { return thunderLevel * rainLevel; }
    public void m_46734_(float level) { rainLevel = Mth.m_14036_(level, 0, 1); }
    public void m_46707_(float level) { thunderLevel = Mth.m_14036_(level, 0, 1); }
    public boolean m_46471_() { return rainLevel > 0.2F; }
    public boolean m_46470_() { return dimensionType.f_63858_() && thunderLevel * rainLevel > 0.9F; }
    public boolean m_46758_(BlockPos pos) {
        return m_46471_() && m_45527_(pos) && m_204166_(pos).m_203334_().m_264600_(pos) == Biome.Precipitation.RAIN;
    }

    // ---- sounds and particles: the Forge sound event fires; nothing is played here.
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        MinecraftForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), Holder.m_205709_(sound), source, volume, pitch));
    }
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}
    public void m_5898_(Player player, int type, BlockPos pos, int data) {}
    private static final net.minecraft.world.flag.FeatureFlagSet FEATURES = new net.minecraft.world.flag.FeatureFlagSet();
    public net.minecraft.world.flag.FeatureFlagSet m_246046_() { return FEATURES; }
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    // Sets off a blast; mob blasts keep blocks when mob griefing is off.
    public Explosion m_254877_(Entity source, net.minecraft.world.damagesource.DamageSource damage, ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        boolean breaks = switch (interaction) {
            case NONE -> false;
            case MOB -> m_46469_().m_46207_(GameRules.f_46132_);
            // Drop-decay game rules are never read, so no blast here uses a decaying destroy type;
            // Minecraft picks one from the rule for the interaction.
            default -> true;
        };
        Explosion explosion = new Explosion(this, source, damage != null ? damage : m_269111_().m_269036_(source, null), calculator, x, y, z, radius, fire,
                breaks ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP);
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Start(this, explosion))) return explosion;
        List<Entity> hit = explosion.m_46061_();
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Detonate(this, explosion, hit));
        explosion.m_46075_(hit);
        return explosion;
    }

    // Entity status bytes go to clients; a server with no clients has no one to tell.
    public void m_7605_(Entity entity, byte status) {}

    public boolean m_143319_(long chunk) { return true; }

    /**
     * Closing does nothing here; Minecraft closes the level's chunk source.
     */
    @Override public void close() {}

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
