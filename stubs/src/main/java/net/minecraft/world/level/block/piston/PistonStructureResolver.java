// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// The line of blocks a piston would move (at most 12) and the soft ones it would break.
public class PistonStructureResolver {
    private final Level level;
    private final BlockPos start;
    private final Direction pushDirection;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.extending = extending;
        this.pushDirection = extending ? facing : facing.m_122424_();
        this.start = extending ? pistonPos.m_121945_(facing) : pistonPos.m_5484_(facing, 2);
    }

    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        // A retracting piston never pulls anything in this stub, while the game's resolver gathers
        // the block a sticky piston drags back.
        if (!extending) return true;
        BlockPos pos = start;
        while (true) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) return true;
            if (state.m_247087_()) { toDestroy.add(pos); return true; }
            if (state.m_60713_(Blocks.f_50752_) || state.m_60713_(Blocks.f_50080_) || state.m_155947_() || level.m_151562_(pos.m_123342_())) return false;
            // Only one straight line is gathered here; the game also moves blocks stuck sideways
            // to slime or honey.
            toPush.add(pos);
            if (toPush.size() > 12) return false;
            pos = pos.m_121945_(pushDirection);
        }
    }

    public List<BlockPos> m_60436_() { return toPush; }
    public List<BlockPos> m_60437_() { return toDestroy; }
}
