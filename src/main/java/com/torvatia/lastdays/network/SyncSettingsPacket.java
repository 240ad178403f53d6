/*
 * Server-to-client world settings sync as one CompoundTag, passed to ClientWorldSettings.update.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SyncSettingsPacket(CompoundTag values) {
    public static void encode(SyncSettingsPacket p, FriendlyByteBuf b) {
        b.m_130079_(p.values);
    }

    public static SyncSettingsPacket decode(FriendlyByteBuf b) {
        CompoundTag tag = b.m_130260_();
        // A null tag from the buffer is swapped for an empty CompoundTag.
        return new SyncSettingsPacket(tag == null ? new CompoundTag() : tag);
    }

    public static void handle(SyncSettingsPacket p, Supplier<NetworkEvent.Context> context) {
        ClientWorldSettings.update(p.values);
    }
}
