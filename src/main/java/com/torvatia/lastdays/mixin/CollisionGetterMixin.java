/*
 * Hooks the return of CollisionGetter's method that takes an entity and a box and yields an
 * Iterable of VoxelShape. The shapes already gathered, this getter, the entity and the box go to
 * StorageCollision.include, and its Iterable replaces the original.
 */
package com.torvatia.lastdays.mixin;

import com.torvatia.lastdays.gameplay.StorageCollision;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The block collisions an entity meets take in the storage furniture's shapes (and a vehicle's terrain). */
@Mixin(value = CollisionGetter.class, remap = false)
public interface CollisionGetterMixin {
    @Inject(method = "m_186434_", at = @At("RETURN"), cancellable = true)
    private void lastdays$include(Entity entity, AABB area, CallbackInfoReturnable<Iterable<VoxelShape>> callback) {
        // The original Iterable is passed in rather than rebuilt, so include decides whether to
        // keep, wrap or swap it; the method has no other effect here.
        callback.setReturnValue(StorageCollision.include(callback.getReturnValue(), (CollisionGetter) this, entity, area));
    }
}
