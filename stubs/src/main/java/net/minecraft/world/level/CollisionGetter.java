// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder m_6857_();

    // The collision shapes (moved to their blocks) that the box meets, as the entity's movement and the no-collision check gather them.
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        return () -> new BlockCollisions<>(this, entity, box, false, (pos, shape) -> shape);
    }

    // True when no block's collision shape meets the box (and the box is inside the border).
    default boolean m_45756_(Entity entity, AABB box) {
        if (!m_6857_().m_61935_(box)) return false;
        for (VoxelShape shape : m_186434_(entity, box)) if (!shape.m_83281_()) return false;
        return true;
    }
    default boolean m_45772_(AABB box) { return m_45756_(null, box); }
    default boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }
}
