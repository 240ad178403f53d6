// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.block = block; this.values = values; this.definition = definition;
    }

    public Block m_60734_() { return block; }
    public boolean m_60713_(Block other) { return block == other; }
    public boolean is(Block other) { return block == other; }
    public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.tagged(tag, block); }

    public Map<Property<?>, Comparable<?>> m_61148_() { return values; }
    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.m_61709_().cast(v);
    }
    public <T extends Comparable<T>> T getValue(Property<T> property) { return m_61143_(property); }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (old.equals(value)) return this;
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return definition.with(next);
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) { return m_61124_(property, value); }

    public boolean m_60795_() { return block.properties.isAir; }
    public boolean m_247087_() { return block.properties.replaceable; }
    public boolean m_278721_() { return block.properties.liquid; }
    public boolean m_280555_() { return block.properties.hasCollision && !block.properties.isAir && !block.properties.liquid; }
    public boolean m_155947_() { return block instanceof EntityBlock; }
    public SoundType m_60827_() { return block.properties.soundType; }
    public RenderShape m_60799_() { return block.m_7514_(this); }
    public FluidState m_60819_() { return block.m_5888_(this); }
    public int getLightEmission(BlockGetter level, BlockPos pos) { return block.getLightEmission(this, level, pos); }
    public boolean isBed(BlockGetter level, BlockPos pos, net.minecraft.world.entity.LivingEntity sleeper) { return block.isBed(this, level, pos, sleeper); }
    /**
     * Always null in this stub, so no block ever tints a beacon beam; Forge's version asks the
     * block, which gives a color for beam-tinting blocks such as stained glass.
     */
    public float[] getBeaconColorMultiplier(LevelReader level, BlockPos pos, BlockPos beacon) { return null; }
    public BlockState m_60717_(Rotation rotation) { return block.m_6843_(this, rotation); }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return block.m_5940_(this, level, pos, CollisionContext.m_82749_()); }
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60742_(level, pos, CollisionContext.m_82749_()); }
    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) { return block.m_5939_(this, level, pos, context); }

    // A face is sturdy when one collision box spans the whole face and touches it.
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // The game tests the merged face of the whole shape, so a face covered by several boxes is
        // sturdy there; here a single box must cover it alone.
        for (AABB b : m_60812_(level, pos).m_83299_()) {
            boolean spans = switch (face.m_122434_()) {
                case X -> b.f_82289_ <= 0 && b.f_82292_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case Y -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case Z -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82289_ <= 0 && b.f_82292_ >= 1;
            };
            double edge = face.m_122421_() == Direction.AxisDirection.POSITIVE ? b.m_82340_(face.m_122434_()) : 1 - b.m_82374_(face.m_122434_());
            if (spans && edge >= 1) return true;
        }
        return false;
    }
    public boolean m_60796_(BlockGetter level, BlockPos pos) {
        return block.properties.canOcclude && m_60812_(level, pos).m_83299_().stream().anyMatch(b -> b.equals(new AABB(0, 0, 0, 1, 1, 1)));
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) { return block.m_7898_(this, level, pos); }
    public BlockState m_60728_(Direction side, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return block.m_7417_(this, side, neighbour, level, pos, neighbourPos);
    }
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }
    public MenuProvider m_60750_(Level level, BlockPos pos) { return block.m_7246_(this, level, pos); }
    public int m_60746_(BlockGetter level, BlockPos pos, Direction side) { return block.m_6378_(this, level, pos, side); }
    public int m_60674_(Level level, BlockPos pos) { return block.m_6782_(this, level, pos); }

    @Override public String toString() {
        if (values.isEmpty()) return block.toString();
        StringBuilder b = new StringBuilder(block.toString()).append('[');
        values.entrySet().stream().sorted(Map.Entry.comparingByKey(java.util.Comparator.comparing(Property::m_61708_)))
                .forEach(e -> b.append(e.getKey().m_61708_()).append('=').append(name(e.getKey(), e.getValue())).append(','));
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String name(Property p, Comparable v) { return p.m_6940_(v); }
}
