/*
 * Sends an NPC task action from client to server as an NPC id, an action number and a contract
 * string, with the same length limit of 48 on write and on read. The server handler drops packets
 * with no sending player or an action above 5 and passes the rest to NpcTasks.action.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.gameplay.NpcTasks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record NpcTaskActionPacket(int npc, int action, String contract) {
    public static void encode(NpcTaskActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.npc);
        buffer.writeByte(packet.action);
        buffer.m_130072_(packet.contract, 48);
    }

    public static NpcTaskActionPacket decode(FriendlyByteBuf buffer) {
        return new NpcTaskActionPacket(buffer.m_130242_(), buffer.readUnsignedByte(),
                buffer.m_130136_(48));
    }

    public static void handle(NpcTaskActionPacket packet, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // readUnsignedByte yields 0..255, so only the upper bound needs checking; actions 0 to 5
        // pass.
        if (player != null && packet.action <= 5) {
            NpcTasks.action(player, packet.npc, packet.action, packet.contract);
        }
    }
}
