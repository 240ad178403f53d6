/*
 * Toggles a laser on the held weapon from an empty client request. Because the packet carries no
 * payload, encode writes nothing and decode builds a fresh instance. The handler needs a
 * WeaponItem with a LASER in its Fore_End slot. It then flips the stack's boolean "laser" tag and
 * tells the player the new state.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public final class ToggleWeaponLaserPacket {
    public static void encode(ToggleWeaponLaserPacket packet, FriendlyByteBuf buffer) {}
    public static ToggleWeaponLaserPacket decode(FriendlyByteBuf buffer) { return new ToggleWeaponLaserPacket(); }

    public static void handle(ToggleWeaponLaserPacket packet, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player == null) return;
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof WeaponItem) || !WeaponAttachmentCatalog.hasAttachment(stack, "Fore_End", "LASER")) {
            // Without the attachment the player gets a no-laser message and the tag is left
            // untouched.
            player.m_5661_(Component.m_237115_("item.lastdays.attachment.no_laser"), true);
            return;
        }
        boolean next = !stack.m_41784_().m_128471_("laser");
        stack.m_41784_().m_128379_("laser", next);
        player.m_5661_(Component.m_237115_(next ? "item.lastdays.attachment.laser_on" : "item.lastdays.attachment.laser_off"), true);
    }
}
