/*
 * Cuts in at the start of two Inventory methods, one that adds a stack and returns a boolean and
 * one that places a stack back with a send-packets flag, and routes both to
 * NativeInventoryInsertion. The add is always taken over; the place-back is only skipped when the
 * helper reports that it handled the stack.
 */
package com.torvatia.lastdays.mixin;

import com.torvatia.lastdays.gameplay.NativeInventoryInsertion;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Sends the inventory's own add and place-back through the survivor's belt and pockets. */
@Mixin(value = Inventory.class, remap = false)
public abstract class InventoryMixin {
    /**
     * Setting a return value at HEAD cancels the method, so the vanilla add body never runs and
     * NativeInventoryInsertion.add alone decides the boolean.
     */
    @Inject(method = "m_36054_", at = @At("HEAD"), cancellable = true)
    private void lastdays$add(ItemStack stack, CallbackInfoReturnable<Boolean> callback) {
        callback.setReturnValue(NativeInventoryInsertion.add((Inventory) (Object) this, -1, stack));
    }

    /**
     * Only a true result from returnStack cancels; on false the vanilla body runs as though
     * nothing had been done.
     */
    @Inject(method = "m_150076_", at = @At("HEAD"), cancellable = true)
    private void lastdays$returnStack(ItemStack stack, boolean sendPackets, CallbackInfo callback) {
        if (NativeInventoryInsertion.returnStack((Inventory) (Object) this, stack, sendPackets))
            callback.cancel();
    }
}
