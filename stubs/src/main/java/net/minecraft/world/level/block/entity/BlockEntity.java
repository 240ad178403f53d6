// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public class BlockEntity extends CapabilityProvider<BlockEntity> {
    private final BlockEntityType<?> type;
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(BlockEntity.class);
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    // Makes the block entity a tag names by its "id", at pos, or null when the id is unknown.
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.<BlockEntityType<?>>registry(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE).m_7745_(id);
        if (type == null || !type.m_155262_(state)) return null;
        BlockEntity entity = type.m_155264_(pos, state);
        // An exception thrown while loading the tag reaches the caller here, whereas Minecraft
        // catches it, logs it and returns null.
        entity.m_142466_(tag);
        return entity;
    }

    public Level m_58904_() { return f_58857_; }
    public void m_142339_(Level level) { f_58857_ = level; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    public void m_155250_(BlockState state) { blockState = state; }
    public BlockEntityType<?> m_58903_() { return type; }
    public boolean m_58901_() { return f_58859_; }
    public void m_7651_() { f_58859_ = true; invalidateCaps(); }
    public void m_6339_() { f_58859_ = false; }

    /**
     * This only marks the chunk as changed. Minecraft's version also updates comparators beside
     * any non-air block, which this stub skips.
     */
    public void m_6596_() { if (f_58857_ != null) f_58857_.m_151543_(f_58858_); }

    public void m_142466_(CompoundTag tag) {
        persistentData = tag.m_128425_("ForgeData", 10) ? tag.m_128469_("ForgeData") : null;
        deserializeCaps(tag);
    }
    protected void m_183515_(CompoundTag tag) {}

    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        return tag;
    }
    public CompoundTag m_187481_() {
        CompoundTag tag = m_187482_();
        ResourceLocation id = BuiltInRegistries.registry(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE).m_7981_(type);
        if (id == null) throw new IllegalStateException(getClass() + " is missing a mapping! This is a bug!");
        tag.m_128359_("id", id.toString());
        return tag;
    }
    public CompoundTag m_187480_() {
        CompoundTag tag = m_187481_();
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }
    public CompoundTag saveWithFullMetadata() { return m_187480_(); }
    public void load(CompoundTag tag) { m_142466_(tag); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public AABB getRenderBoundingBox() { return new AABB(f_58858_); }
}
