/*
 * A radio item that drives StoryService and RadioReports on the server. Using it in the air while
 * sneaking only sends radio reports; otherwise it starts the story, sends the reports and then the
 * story. Using it on a block starts the story, inspects the clicked position as a possible site
 * and sends the story, without sending reports.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.gameplay.RadioReports;
import com.torvatia.lastdays.gameplay.StoryService;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class StoryRadioItem extends Item {
    public StoryRadioItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The sneaking branch skips StoryService entirely, so no story is started or sent.
            if (player.m_6144_()) {
                RadioReports.send(serverPlayer);
                return InteractionResultHolder.m_19092_(player.m_21120_(hand), false);
            }
            // Start runs first on every non-sneaking use, ahead of both sends.
            StoryService.start(serverPlayer);
            RadioReports.send(serverPlayer);
            StoryService.send(serverPlayer, true);
        }
        // Non-server players reach this line without any service call; world.f_46443_ is passed as
        // the flag.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), world.f_46443_);
    }

    /**
     * Appends one fixed hint component, independent of the stack.
     */
    public void m_7373_(ItemStack stack, Level world, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("utility.lastdays.radio_hint"));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Nothing happens unless the clicking player is a ServerPlayer.
        if (context.m_43723_() instanceof ServerPlayer serverPlayer) {
            StoryService.start(serverPlayer);
            // The clicked block may be the ground of a landing pad (or a storage used while sneaking).
            StoryService.inspectSite(serverPlayer, context.m_8083_());
            StoryService.send(serverPlayer, true);
        }
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }
}
