// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.function.Consumer;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    // Builds the state table of a block from the properties its createBlockStateDefinition adds.
    protected static StateDefinition<Block, BlockState> states(Block owner, Consumer<StateDefinition.Builder<Block, BlockState>> fill) {
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(owner);
        fill.accept(builder);
        return builder.create(BlockState::new);
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return properties.isAir ? Shapes.m_83040_() : Shapes.m_83144_(); }
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block changed, BlockPos fromPos, boolean moving) {}
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213897_(state, level, pos, random); }
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }
    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }
    /**
     * The game's default gives the empty fluid state, and liquid blocks override this method; this
     * stub instead returns whatever fluid state the properties were given.
     */
    public net.minecraft.world.level.material.FluidState m_5888_(BlockState state) { return properties.fluid; }
    public boolean m_7898_(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) { return true; }
    public BlockState m_7417_(BlockState state, net.minecraft.core.Direction side, BlockState neighbour, net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return state; }
    public net.minecraft.world.MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) { return null; }
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, net.minecraft.core.Direction side) { return 0; }
    public int m_6782_(BlockState state, Level level, BlockPos pos) { return 0; }
    public float m_7325_() { return properties.explosionResistance; }
    /**
     * The game has no such method and takes drops from loot tables; this stub answers from the
     * no-loot and air flags alone.
     */
    public boolean dropsItself() { return !properties.noLootTable && !properties.isAir; }
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) { return properties.lightEmission.applyAsInt(state); }

    public static class Properties {
        MapColor mapColor; // kept as given; nothing is drawn here
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.f_56742_;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean noLootTable;
        boolean liquid;
        net.minecraft.world.level.material.FluidState fluid = net.minecraft.world.level.material.FluidState.EMPTY;
        ToIntFunction<BlockState> lightEmission = s -> 0;

        public static Properties m_284310_() { return new Properties(); }

        public Properties m_284180_(MapColor color) { mapColor = color; return this; }
        public Properties m_60913_(float destroyTime, float resistance) { this.destroyTime = destroyTime; explosionResistance = Math.max(0, resistance); return this; }
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }
        public Properties m_60918_(SoundType sound) { soundType = sound; return this; }
        public Properties m_60955_() { canOcclude = false; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> light) { lightEmission = light; return this; }
        // Plain builders for the vanilla blocks of this stand-in.
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties m_280170_() { replaceable = true; return this; }
        public Properties m_60977_() { return this; }
        public Properties m_222994_() { noLootTable = true; return this; }
        /**
         * The game's air builder only marks the block as air; this one also turns collision and
         * occlusion off and makes the block replaceable.
         */
        public Properties air() { isAir = true; return noCollission().m_280170_(); }
        /**
         * The game's liquid builder takes no argument and only sets the flag; this one also stores
         * the fluid state and turns off collision, occlusion and the replaceable setting.
         */
        public Properties liquid(net.minecraft.world.level.material.FluidState state) { liquid = true; fluid = state; return noCollission().m_280170_(); }
    }
}
