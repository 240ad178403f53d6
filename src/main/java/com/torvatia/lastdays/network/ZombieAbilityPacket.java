/*
 * Sends a zombie ability number to the server, which runs it through ZombieRole.ability for the
 * sender.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.gameplay.ZombieRole;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ZombieAbilityPacket(int action) {
    public static void encode(ZombieAbilityPacket packet, FriendlyByteBuf buffer) { buffer.writeByte(packet.action); }
    /**
     * Written as one byte and read back unsigned, so the action always arrives in 0 to 255. For
     * example, -1 and 255 both decode as 255.
     */
    public static ZombieAbilityPacket decode(FriendlyByteBuf buffer) { return new ZombieAbilityPacket(buffer.readUnsignedByte()); }
    public static void handle(ZombieAbilityPacket packet, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null) ZombieRole.ability(player, packet.action);
    }
}
