/*
 * Opens the FieldNavigation view when the GPS item is used, and adds one translated tooltip line.
 * Only a ServerPlayer triggers FieldNavigation.open, which receives the held stack. The returned
 * holder wraps the same stack with the level's f_46443_ flag, so client and server each report
 * their own side.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.navigation.FieldNavigation;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class LaboratoryGpsItem extends Item {
    public LaboratoryGpsItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer actor) {
            FieldNavigation.open(actor, player.m_21120_(hand));
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), world.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.lastdays.gps"));
    }
}
