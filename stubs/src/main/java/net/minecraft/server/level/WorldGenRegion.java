// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

// The view a generation step has of the world: the chunks it was given; other places read as air.
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;
    private final java.util.Map<Long, ChunkAccess> chunks = new java.util.HashMap<>();

    public WorldGenRegion(ServerLevel level, ChunkAccess center) { this(level, List.of(center), center.m_6415_(), 0); }

    // A region over the given chunks (the middle one is its centre).
    public WorldGenRegion(ServerLevel level, List<ChunkAccess> chunks, net.minecraft.world.level.chunk.ChunkStatus status, int radius) {
        this.level = level;
        this.center = chunks.get(chunks.size() / 2);
        for (ChunkAccess chunk : chunks) this.chunks.put(chunk.m_7697_().m_45588_(), chunk);
    }

    public ChunkPos m_143488_() { return center.m_7697_(); }
    private ChunkAccess chunk(BlockPos pos) { return chunks.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)); }
    private boolean inside(BlockPos pos) { return chunk(pos) != null && !m_151562_(pos.m_123342_()); }

    @Override public ServerLevel m_6018_() { return level; }
    @Override public long m_7328_() { return level.m_7328_(); }
    @Override public int m_141928_() { return level.m_141928_(); }
    @Override public int m_141937_() { return level.m_141937_(); }
    @Override public BlockState m_8055_(BlockPos pos) { return inside(pos) ? chunk(pos).m_8055_(pos) : Blocks.f_50016_.m_49966_(); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return inside(pos) ? chunk(pos).m_7702_(pos) : null; }
    /**
     * A chunk outside the region gives the centre chunk here, where vanilla throws.
     */
    @Override public ChunkAccess m_6325_(int x, int z) { return chunks.getOrDefault(ChunkPos.m_45589_(x, z), center); }
    @Override public boolean m_7232_(int x, int z) { return chunks.containsKey(ChunkPos.m_45589_(x, z)); }
    @Override public int m_6924_(Heightmap.Types type, int x, int z) { return m_6325_(x >> 4, z >> 4).m_5885_(type, x & 15, z & 15) + 1; }
    @Override public Holder<Biome> m_204166_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2); }
    @Override public DimensionType m_6042_() { return level.m_6042_(); }
    @Override public RegistryAccess m_9598_() { return level.m_9598_(); }
    @Override public int m_7445_() { return 0; }
    @Override public WorldBorder m_6857_() { return level.m_6857_(); }

    // Writes land in the chunk; a block that carries a block entity gets a fresh one.
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!inside(pos)) return false;
        ChunkAccess chunk = chunk(pos);
        BlockState old = chunk.m_6978_(pos, state, false);
        if (old == null) return false;
        if (!old.m_60713_(state.m_60734_())) chunk.m_5928_().remove(pos);
        if (state.m_60734_() instanceof EntityBlock block && chunk.m_7702_(pos) == null) {
            BlockEntity entity = block.m_142194_(pos, state);
            if (entity != null) chunk.m_142169_(entity);
        }
        return true;
    }
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }
    /**
     * The drop flag and breaker are ignored and the block simply becomes air; vanilla drops the
     * block's items when asked and leaves any fluid in its place.
     */
    @Override public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) { return m_7471_(pos, false); }
    /**
     * Entities go straight into the level here, where vanilla adds them to the chunk being
     * generated.
     */
    @Override public boolean m_7967_(Entity entity) { return level.m_7967_(entity); }
    @Override public void m_186460_(BlockPos pos, Block block, int delay) { level.m_186460_(pos, block, delay); }
    @Override public RandomSource m_213780_() { return level.m_213780_(); }
    @Override public MinecraftServer m_7654_() { return level.m_7654_(); }
    @Override public LevelData m_6106_() { return level.m_6106_(); }
    @Override public ChunkSource m_7726_() { return level.m_7726_(); }
    @Override public DifficultyInstance m_6436_(BlockPos pos) { return level.m_6436_(pos); }

    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) { return List.of(); }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { return List.of(); }
    @Override public List<? extends Player> m_6907_() { return List.of(); }
}
