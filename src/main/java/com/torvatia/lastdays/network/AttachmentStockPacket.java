/*
 * Carries a nonce and counts per code from the server to the weapon attachment screen, which uses
 * them only while it is open. encode writes the nonce, the entry count, and each code (at most 32
 * characters) with its count. decode reads the same order back and rejects malformed input.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.screen.WeaponAttachmentScreen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Sends aggregate counts per code to the open weapon attachment screen. */
public record AttachmentStockPacket(UUID nonce, Map<String, Integer> counts) {
    /**
     * The compact constructor keeps an unmodifiable copy, so later changes to the caller's map do
     * not reach the packet; Map.copyOf also rejects null keys and values.
     */
    public AttachmentStockPacket {
        counts = Map.copyOf(counts);
    }

    public static void encode(AttachmentStockPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.nonce);
        buffer.m_130130_(packet.counts.size());
        packet.counts.forEach((code, count) -> {
            buffer.m_130072_(code, 32);
            buffer.m_130130_(count);
        });
    }

    public static AttachmentStockPacket decode(FriendlyByteBuf buffer) {
        UUID nonce = buffer.m_130259_();
        int size = buffer.m_130242_();
        // A negative size or a size above 64 throws before any entry is read.
        if (size < 0 || size > 64) throw new IllegalArgumentException("Invalid attachment stock size");
        Map<String, Integer> counts = new HashMap<>();
        for (int index = 0; index < size; index++) {
            String code = buffer.m_130136_(32);
            int count = buffer.m_130242_();
            // Negative counts, counts over one million, and repeated codes all fail decoding; a
            // repeated code is caught because put returns the earlier value.
            if (count < 0 || count > 1_000_000 || counts.put(code, count) != null)
                throw new IllegalArgumentException("Invalid attachment stock entry");
        }
        return new AttachmentStockPacket(nonce, counts);
    }

    public static void handle(AttachmentStockPacket packet, Supplier<NetworkEvent.Context> context) {
        // When another screen is open, the packet is dropped.
        if (Minecraft.m_91087_().f_91080_ instanceof WeaponAttachmentScreen screen)
            screen.receiveStock(packet.nonce, packet.counts);
    }
}
