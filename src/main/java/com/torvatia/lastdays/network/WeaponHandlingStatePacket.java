/*
 * Carries a weapon's handling state, keyed by the weapon's UUID as an NBT compound, and passes it
 * to ClientWeaponHandling.receive when handled.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.render.ClientWeaponHandling;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record WeaponHandlingStatePacket(UUID weaponId, CompoundTag state) {
    public static void encode(WeaponHandlingStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.weaponId); buffer.m_130079_(packet.state);
    }

    public static WeaponHandlingStatePacket decode(FriendlyByteBuf buffer) {
        UUID weaponId = buffer.m_130259_(); CompoundTag tag = buffer.m_130260_();
        // A null tag from the buffer is replaced by an empty compound, so receive never gets null
        // state.
        return new WeaponHandlingStatePacket(weaponId, tag == null ? new CompoundTag() : tag);
    }

    public static void handle(WeaponHandlingStatePacket packet, Supplier<NetworkEvent.Context> context) {
        ClientWeaponHandling.receive(packet.weaponId, packet.state);
    }
}
