// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import com.google.common.collect.AbstractIterator;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// The collision shapes (moved to their positions) of the blocks touching a box, one result per block.
public class BlockCollisions<T> extends AbstractIterator<T> {
    private final CollisionGetter level;
    private final AABB box;
    private final CollisionContext context;
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result;
    private final int x0, y0, z0, x1, y1, z1;
    private int x, y, z;

    /**
     * onlySuffocating is ignored here and every block is read; Minecraft keeps only suffocating
     * blocks when the flag is set and skips unloaded chunks.
     */
    public BlockCollisions(CollisionGetter level, Entity entity, AABB box, boolean onlySuffocating, BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result) {
        this.level = level; this.box = box; this.result = result;
        this.context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        x0 = Mth.m_14107_(box.f_82288_ - 1.0E-7) - 1; x1 = Mth.m_14107_(box.f_82291_ + 1.0E-7) + 1;
        y0 = Mth.m_14107_(box.f_82289_ - 1.0E-7) - 1; y1 = Mth.m_14107_(box.f_82292_ + 1.0E-7) + 1;
        z0 = Mth.m_14107_(box.f_82290_ - 1.0E-7) - 1; z1 = Mth.m_14107_(box.f_82293_ + 1.0E-7) + 1;
        x = x0 - 1; y = y0; z = z0;
    }

    @Override protected T computeNext() {
        while (true) {
            if (++x > x1) { x = x0; if (++z > z1) { z = z0; if (++y > y1) return endOfData(); } }
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            VoxelShape shape = state.m_60742_(level, pos, context).m_83216_(x, y, z);
            for (AABB part : shape.m_83299_()) if (part.m_82381_(box)) return result.apply(pos, shape);
        }
    }
}
