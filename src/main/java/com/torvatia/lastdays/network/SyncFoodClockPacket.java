/*
 * Server-to-client food clock snapshot of an age, the world time, a percent and an enabled flag,
 * all handed to FoodSpoilage.clientSnapshot.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.gameplay.FoodSpoilage;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SyncFoodClockPacket(long age, long worldTime, int percent, boolean enabled) {
    public static void encode(SyncFoodClockPacket p, FriendlyByteBuf b) {
        // Wire order is long, long, int, boolean, and decode must read the fields in exactly this
        // order.
        b.writeLong(p.age); b.writeLong(p.worldTime); b.m_130130_(p.percent); b.writeBoolean(p.enabled);
    }
    public static SyncFoodClockPacket decode(FriendlyByteBuf b) {
        return new SyncFoodClockPacket(b.readLong(), b.readLong(), b.m_130242_(), b.readBoolean());
    }
    public static void handle(SyncFoodClockPacket p, Supplier<NetworkEvent.Context> context) {
        FoodSpoilage.clientSnapshot(p.age, p.worldTime, p.percent, p.enabled);
    }
}
