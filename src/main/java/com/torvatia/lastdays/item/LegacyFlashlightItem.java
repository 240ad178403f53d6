package com.torvatia.lastdays.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Hand-held flashlight. Each use switches the stack's FlashlightOn flag; FlashlightLighting lights
 * the beam while a held stack carries it.
 */
public final class LegacyFlashlightItem extends Item {
    public static final String ON = "FlashlightOn";

    public LegacyFlashlightItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server flips the flag; the client copy follows through the synced stack.
        if (!level.f_46443_) {
            stack.m_41784_().m_128379_(ON, !stack.m_41784_().m_128471_(ON));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
