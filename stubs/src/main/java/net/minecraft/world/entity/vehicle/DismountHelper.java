// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DismountHelper {
    /** Where an entity of this type can stand on the floor block at pos (centred on it), or null when it would not fit. */
    public static Vec3 m_38441_(EntityType<?> type, CollisionGetter level, BlockPos pos, boolean checkDangerous) {
        VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
        double floor = pos.m_123342_() + (shape.m_83281_() ? 0.0 : shape.m_83215_().f_82292_);
        Vec3 spot = new Vec3(pos.m_123341_() + 0.5, floor, pos.m_123343_() + 0.5);
        AABB box = type.m_20680_().m_20393_(spot);
        return level.m_45756_(null, box) ? spot : null;
    }
}
