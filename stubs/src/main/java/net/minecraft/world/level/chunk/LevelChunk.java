// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

// A chunk of a live level: changes run the blocks' removal hooks and keep their block entities.
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) { super(pos, level); this.level = level; }

    // Takes over what a generated chunk holds.
    public LevelChunk(Level level, ProtoChunk proto) {
        this(level, proto.m_7697_());
        states.putAll(proto.states);
        System.arraycopy(proto.biomes, 0, biomes, 0, biomes.length);
        pendingBlockEntities.putAll(proto.pendingBlockEntities);
        for (BlockEntity entity : proto.blockEntities.values()) addBlockEntity(entity);
        markUnsaved(); // a newly generated chunk has never been saved
    }

    @Override public ChunkStatus m_6415_() { return ChunkStatus.f_62326_; }
    public Map<BlockPos, BlockEntity> m_62954_() { return blockEntities; }

    @Override public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        if (entity == null && pendingBlockEntities.containsKey(pos)) {
            entity = BlockEntity.m_155241_(pos, m_8055_(pos), pendingBlockEntities.remove(pos));
            if (entity != null) addBlockEntity(entity);
        }
        return entity;
    }

    @Override public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = super.m_6978_(pos, state, moving);
        if (old == null) return null;
        if (!level.f_46443_) old.m_60734_().m_6810_(old, level, pos, state, moving);
        else if (!old.m_60713_(state.m_60734_()) && old.m_155947_()) removeBlockEntity(pos);
        // This returns the old state even when removal changed the block, where Minecraft returns
        // null, and the new state's placement hook never runs here.
        if (!m_8055_(pos).m_60713_(state.m_60734_())) return old;
        if (state.m_60734_() instanceof EntityBlock block) {
            BlockEntity entity = m_7702_(pos);
            if (entity == null || !entity.m_58903_().m_155262_(state)) {
                BlockEntity made = block.m_142194_(pos, state);
                if (made != null) addBlockEntity(made);
            } else {
                entity.m_155250_(state);
                level.trackBlockEntity(entity, true);
            }
        }
        return old;
    }

    @Override public void m_142169_(BlockEntity entity) { addBlockEntity(entity); }

    public void addBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.m_58899_();
        if (!m_8055_(pos).m_155947_()) return;
        entity.m_142339_(level);
        entity.m_6339_();
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) old.m_7651_();
        markUnsaved();
        level.trackBlockEntity(entity, true);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) { old.m_7651_(); level.trackBlockEntity(old, false); markUnsaved(); }
    }
}
