/*
 * Sends two booleans, written and read in the same order, and stores them under
 * LastDaysCarriedCompass and LastDaysCarriedClock in the local player's persistent data.
 */
package com.torvatia.lastdays.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Mirrors whether the player carries a compass and a clock into the client player's persistent data. */
public record CarriedCompassPacket(boolean present, boolean clock) {
    public static void encode(CarriedCompassPacket p, FriendlyByteBuf b) {
        b.writeBoolean(p.present);
        b.writeBoolean(p.clock);
    }

    public static CarriedCompassPacket decode(FriendlyByteBuf b) {
        // Java evaluates arguments left to right, so the first boolean read becomes present and
        // the second becomes clock, matching encode.
        return new CarriedCompassPacket(b.readBoolean(), b.readBoolean());
    }

    public static void handle(CarriedCompassPacket p, Supplier<NetworkEvent.Context> context) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A packet that arrives while there is no local player is ignored, and its flags are lost.
        if (player != null) {
            player.getPersistentData().m_128379_("LastDaysCarriedCompass", p.present);
            player.getPersistentData().m_128379_("LastDaysCarriedClock", p.clock);
        }
    }
}
