// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

// The blocks, block entities and biomes of one 16-wide column, kept by position (air is not stored).
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos pos;
    protected final LevelHeightAccessor heightAccessor;
    protected final Map<Long, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new LinkedHashMap<>();
    protected final Holder<Biome>[] biomes;
    private boolean unsaved;

    @SuppressWarnings("unchecked")
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.pos = pos;
        this.heightAccessor = height;
        this.biomes = new Holder[4 * 4 * Math.max(1, height.m_141928_() >> 2)];
    }

    public ChunkPos m_7697_() { return pos; }
    public ChunkPos getPos() { return m_7697_(); }
    @Override public int m_141937_() { return heightAccessor.m_141937_(); }
    @Override public int m_141928_() { return heightAccessor.m_141928_(); }
    public abstract ChunkStatus m_6415_();

    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState state = states.get(BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        // Unstored positions read as air here, even outside the build height, where Minecraft's
        // proto chunk gives void air.
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }
    @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    // Stores the state; the previous state, or null when nothing changed.
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        // Outside the build height this returns null, while Minecraft's proto chunk returns void
        // air there.
        if (m_151562_(pos.m_123342_())) return null;
        BlockState old = m_8055_(pos);
        if (old == state) return null;
        long key = BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (state.m_60795_()) states.remove(key); else states.put(key, state);
        unsaved = true;
        return old;
    }

    public void m_142169_(BlockEntity entity) { blockEntities.put(entity.m_58899_(), entity); unsaved = true; }
    public Set<BlockPos> m_5928_() { return blockEntities.keySet(); }

    // The saved data of the block entity at pos (the live one's, or one waiting to be made).
    public CompoundTag m_8051_(BlockPos pos) {
        BlockEntity entity = m_7702_(pos);
        return entity != null ? entity.m_187480_() : pendingBlockEntities.get(pos);
    }

    // Highest block of the column (local x, z) that counts for the type, or one below the floor.
    public int m_5885_(Heightmap.Types type, int x, int z) {
        int wx = pos.m_45604_() + (x & 15), wz = pos.m_45605_() + (z & 15);
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockState state = states.get(BlockPos.m_121882_(wx, y, wz));
            if (state != null && type.counts().test(state)) return y;
        }
        return m_141937_() - 1;
    }

    private int biomeIndex(int qx, int qy, int qz) {
        int cells = biomes.length / 16;
        int y = Math.max(0, Math.min(cells - 1, qy - (m_141937_() >> 2)));
        return (y * 4 + (qz & 3)) * 4 + (qx & 3);
    }

    // Biome at quart (4-block) coordinates; a column never filled reads as plains.
    public Holder<Biome> m_203495_(int qx, int qy, int qz) {
        Holder<Biome> biome = biomes[biomeIndex(qx, qy, qz)];
        return biome != null ? biome : Biomes.plains();
    }
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) { return m_203495_(qx, qy, qz); }

    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        int baseX = pos.m_45604_() >> 2, baseZ = pos.m_45605_() >> 2, cells = biomes.length / 16;
        for (int y = 0; y < cells; y++) for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) {
            int qy = (m_141937_() >> 2) + y;
            biomes[biomeIndex(baseX + x, qy, baseZ + z)] = resolver.m_203407_(baseX + x, qy, baseZ + z, sampler);
        }
        unsaved = true;
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) { m_183442_(resolver, sampler); }

    public void markUnsaved() { unsaved = true; }
    public void markSaved() { unsaved = false; }
    public boolean m_6344_() { return unsaved; }
}
