/*
 * Asks the server to fully unload one weapon, identified by its UUID and by which hand holds it.
 * The handler acts only when the stack in that hand still carries that UUID and
 * WeaponHands.operable allows it. It then clears the player's pending akimbo and weapon actions
 * before calling WeaponMechanics.fullUnload.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.combat.AkimboActions;
import com.torvatia.lastdays.combat.WeaponActionManager;
import com.torvatia.lastdays.combat.WeaponHands;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.combat.WeaponMechanics;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record WeaponUnloadPacket(UUID weapon, boolean offhand) {
    /**
     * The one-argument form targets the stack that is not in the off hand.
     */
    public WeaponUnloadPacket(UUID weapon) { this(weapon, false); }
    public static void encode(WeaponUnloadPacket packet, FriendlyByteBuf buffer) { buffer.m_130077_(packet.weapon); buffer.writeBoolean(packet.offhand); }
    public static WeaponUnloadPacket decode(FriendlyByteBuf buffer) { return new WeaponUnloadPacket(buffer.m_130259_(), buffer.readBoolean()); }

    public static void handle(WeaponUnloadPacket packet, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender(); if (player == null) return;
        // offhand picks which hand's stack is checked; a UUID held in the other hand does not
        // match.
        ItemStack stack = packet.offhand ? player.m_21206_() : player.m_21205_();
        // Snapshot vecchi/slot diversi restano inerti: serve contatto diretto con l'arma.
        if (!packet.weapon.equals(WeaponMagazineState.id(stack)) || !WeaponHands.operable(player, stack)) return;
        AkimboActions.clear(player);
        WeaponActionManager.clear(player);
        WeaponMechanics.fullUnload(player, stack);
    }
}
