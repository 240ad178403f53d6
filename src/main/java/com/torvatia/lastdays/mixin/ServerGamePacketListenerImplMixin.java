/*
 * Replaces two calls inside ServerGamePacketListenerImpl's handler for ServerboundUseItemOnPacket
 * with StorageInteractions checks. Both redirects take the packet as a trailing argument and pass
 * on the value its m_134705_ gives. One redirect replaces the canReach test and the other the
 * delta between the clicked location and a centre.
 */
package com.torvatia.lastdays.mixin;

import com.torvatia.lastdays.gameplay.StorageInteractions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** A use on a block is checked against what the player sees of storage furniture. */
@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class ServerGamePacketListenerImplMixin {
    /**
     * The listener's own player field, shadowed because the delta redirect does not receive the
     * player as an argument.
     */
    @Shadow public ServerPlayer f_9743_;

    /**
     * The redirect stands in for the canReach call, so StorageInteractions.canReach's answer is
     * the only reach test this call makes.
     */
    @Redirect(method = "m_6371_", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;canReach(Lnet/minecraft/core/BlockPos;D)Z"))
    private boolean lastdays$canReach(ServerPlayer player, BlockPos pos, double padding, ServerboundUseItemOnPacket packet) {
        return StorageInteractions.canReach(player, pos, padding, packet.m_134705_());
    }

    @Redirect(method = "m_6371_", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/phys/Vec3;m_82546_(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 lastdays$checkedDelta(Vec3 location, Vec3 centre, ServerboundUseItemOnPacket packet) {
        // The subtraction is still done here, so checkedDelta starts from the same delta vanilla
        // would use and may return a different vector.
        return StorageInteractions.checkedDelta(location.m_82546_(centre), f_9743_, packet.m_134705_());
    }
}
