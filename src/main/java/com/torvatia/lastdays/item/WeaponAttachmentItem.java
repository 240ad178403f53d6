/*
 * An attachment item that is installed onto the weapon held in the other hand. Use checks, in
 * order, that the other hand holds a WeaponItem, that this attachment accepts that weapon, and
 * that WeaponMagazineState does not report the weapon busy. Each failed check fails the use and
 * sends a message only on the server side. When all checks pass, the client returns success at
 * once, while the server hands the work to WeaponAttachments.install and reports its result.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.WeaponAttachments;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class WeaponAttachmentItem extends Item {
    /**
     * The catalog entry this item installs, fixed at construction.
     */
    private final WeaponAttachmentCatalog.Entry attachment;

    public WeaponAttachmentItem(Item.Properties properties, WeaponAttachmentCatalog.Entry attachment) {
        super(properties);
        this.attachment = attachment;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Using the attachment in the main hand targets the off hand and the other way round.
        var offhand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        var weapon = player.m_21120_(offhand);
        var attachmentStack = player.m_21120_(hand);
        if (!(weapon.m_41720_() instanceof WeaponItem weaponItem)) {
            // Both sides return the same fail result, but the message is only sent where f_46443_
            // is false.
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_("item.lastdays.attachment.no_weapon"), true);
            }
            return InteractionResultHolder.m_19100_(attachmentStack);
        }
        if (!attachment.accepts(weaponItem.itemId())) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_("item.lastdays.attachment.incompatible"), true);
            }
            return InteractionResultHolder.m_19100_(attachmentStack);
        }
        if (WeaponMagazineState.busy(weapon)) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_("item.lastdays.attachment.busy"), true);
            }
            return InteractionResultHolder.m_19100_(attachmentStack);
        }
        // The client stops here with a success result; install is only called on the server.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(attachmentStack, true);
        }
        var installed = WeaponAttachments.install(player, weapon, attachment, attachmentStack);
        // The hand is read again so the result carries whatever stack is held after install.
        return installed ? InteractionResultHolder.m_19092_(player.m_21120_(hand), false) : InteractionResultHolder.m_19100_(player.m_21120_(hand));
    }

    /**
     * Shows the entry's slot and code as two fixed English lines.
     */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Slot: " + attachment.slot()).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Code: " + attachment.code()).m_130940_(ChatFormatting.DARK_GRAY));
    }
}
