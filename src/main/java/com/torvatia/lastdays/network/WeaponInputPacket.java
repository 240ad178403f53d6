/*
 * Sends one weapon input to the server: an action code and whether its key is pressed.
 * WeaponActionManager.handleInput interprets it for the sending player.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.combat.WeaponActionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Packet "sottile": trasporta intenzioni del client, mai dati autorevoli del proiettile. */
public final class WeaponInputPacket {
    /**
     * Codes travel as a single byte. decode does not check them against this list, so any byte
     * reaches handleInput unchanged.
     */
    public static final byte FIRE = 0, AIM = 1, RELOAD = 2, UNLOAD = 3, FULL_UNLOAD = 4, FIRE_OFF = 5;
    private final byte action; private final boolean pressed;
    public WeaponInputPacket(byte action, boolean pressed) { this.action = action; this.pressed = pressed; }
    public static void encode(WeaponInputPacket packet, FriendlyByteBuf buf) { buf.writeByte(packet.action); buf.writeBoolean(packet.pressed); }
    public static WeaponInputPacket decode(FriendlyByteBuf buf) { return new WeaponInputPacket(buf.readByte(), buf.readBoolean()); }

    public static void handle(WeaponInputPacket packet, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // Packets without a sending player are ignored.
        if (player == null) return;
        WeaponActionManager.handleInput(player, packet.action, packet.pressed);
    }
}
