/*
 * Carries a client's driving input to the server, which hands it to the UtilityVehicleEntity the
 * sender is on, if any.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.entity.UtilityVehicleEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record VehicleInputPacket(int forward, int steer, boolean brake) {
    public static void encode(VehicleInputPacket packet, FriendlyByteBuf buffer) {
        // forward and steer keep only their low 8 bits, and readByte sign-extends them on decode.
        // For example, -1 arrives as -1 but 200 arrives as -56.
        buffer.writeByte(packet.forward);
        buffer.writeByte(packet.steer);
        buffer.writeBoolean(packet.brake);
    }

    public static VehicleInputPacket decode(FriendlyByteBuf buffer) {
        return new VehicleInputPacket(buffer.readByte(), buffer.readByte(), buffer.readBoolean());
    }

    public static void handle(VehicleInputPacket packet, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // The input is dropped when there is no sender or the sender is not on a
        // UtilityVehicleEntity.
        if (player != null && player.m_20202_() instanceof UtilityVehicleEntity vehicle) {
            vehicle.controls(player, packet.forward, packet.steer, packet.brake);
        }
    }
}
