/*
 * Client-to-server request carrying one UUID nonce; the server passes the sending player and that
 * nonce to WeaponAttachments.requestStock.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.gameplay.WeaponAttachments;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The nonce is the only field on the wire. A packet with no sender is dropped without calling
 * WeaponAttachments.
 */
public record RequestAttachmentStockPacket(UUID nonce){public static void encode(RequestAttachmentStockPacket packet,FriendlyByteBuf buffer){buffer.m_130077_(packet.nonce);}public static RequestAttachmentStockPacket decode(FriendlyByteBuf buffer){return new RequestAttachmentStockPacket(buffer.m_130259_());}public static void handle(RequestAttachmentStockPacket packet,Supplier<NetworkEvent.Context> context){ServerPlayer player=context.get().getSender();if(player!=null)WeaponAttachments.requestStock(player,packet.nonce);}}
