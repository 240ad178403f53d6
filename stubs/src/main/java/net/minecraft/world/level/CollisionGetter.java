// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public interface CollisionGetter extends BlockGetter {
    WorldBorder m_6857_();

    // True when no block's collision shape overlaps the box (and the box is inside the border).
    default boolean m_45756_(Entity entity, AABB box) {
        if (!m_6857_().m_61935_(box)) return false;
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        int x0 = Mth.m_14107_(box.f_82288_ - 1.0E-7), x1 = Mth.m_14107_(box.f_82291_ + 1.0E-7);
        int y0 = Mth.m_14107_(box.f_82289_ - 1.0E-7) - 1, y1 = Mth.m_14107_(box.f_82292_ + 1.0E-7);
        int z0 = Mth.m_14107_(box.f_82290_ - 1.0E-7), z1 = Mth.m_14107_(box.f_82293_ + 1.0E-7);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            if (state.m_60795_()) continue;
            for (AABB part : state.m_60742_(this, pos, context).m_83299_()) if (part.m_82338_(pos).m_82381_(box)) return false;
        }
        return true;
    }
    default boolean m_45772_(AABB box) { return m_45756_(null, box); }
    default boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }
}
