// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WalkNodeEvaluator {
    // Height a walker stands at in this block: the top of the collision shape below.
    public static double m_77611_(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        VoxelShape shape = level.m_8055_(below).m_60812_(level, below);
        return below.m_123342_() + (shape.m_83281_() ? 0.0 : shape.m_83297_(Direction.Axis.Y));
    }

    // What a walker meets at pos: burning blocks hurt, solid ones block, open air over solid ground is walkable.
    public static BlockPathTypes m_77604_(BlockGetter level, BlockPos.MutableBlockPos pos) {
        BlockPathTypes here = raw(level, pos.m_7949_());
        if (here == BlockPathTypes.OPEN && pos.m_123342_() > level.m_141937_()) {
            BlockPathTypes below = raw(level, pos.m_7495_());
            here = below == BlockPathTypes.DAMAGE_FIRE ? BlockPathTypes.DAMAGE_FIRE : below == BlockPathTypes.BLOCKED ? BlockPathTypes.WALKABLE : BlockPathTypes.OPEN;
        }
        if (here == BlockPathTypes.WALKABLE)
            for (Direction side : Direction.values()) if (raw(level, pos.m_7949_().m_121945_(side)) == BlockPathTypes.DAMAGE_FIRE) return BlockPathTypes.DANGER_FIRE;
        return here;
    }

    private static BlockPathTypes raw(BlockGetter level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        BlockPathTypes forced = state.m_60734_().getBlockPathType(state, level, pos, null);
        if (forced != null) return forced;
        if (state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_) || state.m_60713_(Blocks.f_50450_)
                || state.m_60734_() instanceof CampfireBlock && state.m_61143_(CampfireBlock.f_51227_)) return BlockPathTypes.DAMAGE_FIRE;
        if (state.m_60795_() || state.m_60812_(level, pos).m_83281_()) return state.m_60819_().m_76178_() ? BlockPathTypes.OPEN : BlockPathTypes.WATER;
        return BlockPathTypes.BLOCKED;
    }
}
