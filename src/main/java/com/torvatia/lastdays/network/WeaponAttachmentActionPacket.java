/*
 * Installs or removes a weapon attachment on the server, given a slot name, an attachment code and
 * an install flag. apply first checks the sender and requires a held WeaponItem that
 * WeaponMagazineState does not report as busy. It then dispatches to install or remove, runs the
 * inventory and menu updates, and resends the attachment stock.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.WeaponAttachments;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record WeaponAttachmentActionPacket(String slot, String code, boolean install) {

    public static void encode(WeaponAttachmentActionPacket packet, FriendlyByteBuf buffer) {
        // Both strings are capped at 32 characters, the same limit decode reads with, and the
        // field order must match decode.
        buffer.m_130072_(packet.slot, 32); buffer.m_130072_(packet.code, 32); buffer.writeBoolean(packet.install);
    }

    public static WeaponAttachmentActionPacket decode(FriendlyByteBuf buffer) {
        return new WeaponAttachmentActionPacket(buffer.m_130136_(32), buffer.m_130136_(32), buffer.readBoolean());
    }

    public static void handle(WeaponAttachmentActionPacket packet, Supplier<NetworkEvent.Context> context) {
        apply(context.get().getSender(), packet);
    }

    public static void apply(ServerPlayer player, WeaponAttachmentActionPacket packet) {
        // Returns silently for a null sender or when either player-state check fails, so no
        // message or resync is sent.
        if (player == null || !player.m_6084_() || player.m_5833_()) return;
        ItemStack weapon = player.m_21205_();
        if (!(weapon.m_41720_() instanceof WeaponItem archetype)) { player.m_5661_(Component.m_237115_("item.lastdays.attachment.no_weapon"), true); return; }
        // Attachments cannot change while the magazine state reports the weapon busy.
        if (WeaponMagazineState.busy(weapon)) { player.m_5661_(Component.m_237115_("item.lastdays.attachment.busy"), true); return; }
        if (packet.install) install(player, weapon, archetype, packet.slot, packet.code); else remove(player, weapon, packet.slot);
        // These updates and sendStock run after both branches, including an install refused as
        // incompatible.
        player.m_150109_().m_6596_(); player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        WeaponAttachments.sendStock(player);
    }

    private static void install(ServerPlayer player, ItemStack weapon, WeaponItem archetype, String slot, String code) {
        WeaponAttachmentCatalog.Entry entry = WeaponAttachmentCatalog.byCode(code);
        // Install is refused when the code is unknown, when the entry belongs to a different slot
        // than the one requested, or when the entry does not accept this weapon's item id.
        if (entry == null || !entry.slot().equals(slot) || !entry.accepts(archetype.itemId()))
            { player.m_5661_(Component.m_237115_("item.lastdays.attachment.incompatible"), true); return; }
        WeaponAttachments.install(player, weapon, entry, ItemStack.f_41583_);
    }

    private static void remove(ServerPlayer player, ItemStack weapon, String slot) {
        // Removal does no compatibility check; the slot string is passed straight to
        // WeaponAttachments.remove.
        WeaponAttachments.remove(player, weapon, slot);
    }
}
