/*
 * Lets vehicles drive through blocks tagged as soft vegetation by swapping their collision shape
 * for an empty one. collisions wraps BlockCollisions with a mapper that asks passable, using the
 * vehicle's m_20186_ value as feetY.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.UtilityVehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VehicleTerrain
{
    public static final TagKey<Block> SOFT_VEGETATION =
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("lastdays", "vehicle_soft_vegetation"));

    private VehicleTerrain() {}

    public static boolean soft(BlockState state)
    {
        return state.m_204336_(SOFT_VEGETATION);
    }

    public static boolean passable(BlockState state, BlockPos pos, double feetY)
    {
        if (!soft(state)) return false;
        // Soft blocks outside BlockTags.f_13035_ always pass; tagged ones pass only in the two
        // rows at and above the feet, e.g. feetY 64.5 lets y 64 and 65 through but not 63, and the
        // .001 lifts values just under a whole number.
        if (!state.m_204336_(BlockTags.f_13035_)) return true;
        return pos.m_123342_() >= Math.floor(feetY + .001D) && pos.m_123342_() <= Math.floor(feetY + 1.001D);
    }

    public static Iterable<VoxelShape> collisions(CollisionGetter world, UtilityVehicleEntity vehicle, AABB area)
    {
        // Returning a lambda builds a fresh iterator each time the result is iterated.
        return () -> new BlockCollisions<>(world, vehicle, area, false,
                (pos, shape) -> passable(world.m_8055_(pos), pos, vehicle.m_20186_()) ? Shapes.m_83040_() : shape);
    }
}
