/*
 * Hooks the return of BlockGetter's method that takes a ClipContext and yields a BlockHitResult,
 * and hands the computed hit, this getter and the same context to StorageRaycast.refine. Whatever
 * refine returns becomes the result every caller of that method sees.
 */
package com.torvatia.lastdays.mixin;

import com.torvatia.lastdays.gameplay.StorageRaycast;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A block getter's ray clip ends with the storage furniture's own shapes. */
@Mixin(value = BlockGetter.class, remap = false)
public interface BlockGetterMixin {
    /**
     * At RETURN the vanilla hit already exists; cancellable is what lets setReturnValue replace
     * it.
     */
    @Inject(method = "m_45547_", at = @At("RETURN"), cancellable = true)
    private void lastdays$refine(ClipContext context, CallbackInfoReturnable<BlockHitResult> callback) {
        callback.setReturnValue(StorageRaycast.refine(callback.getReturnValue(), (BlockGetter) this, context));
    }
}
