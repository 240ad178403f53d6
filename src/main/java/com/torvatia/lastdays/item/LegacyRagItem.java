/*
 * Rag item that treats bleeding. When LastDaysRules is enabled it uses the MedicineActions flow
 * under the key item_rag; otherwise it makes an instant coin flip. On the instant path the player
 * must carry the bleeding tag in persistent data. The server then removes the tag only on success,
 * shows a coloured result message, and consumes one rag and plays a sound whatever the outcome.
 * Completion, use on another entity and early stop on the server all go to MedicineActions with
 * the same key.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.MedicineActions;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class LegacyRagItem extends Item {
    /**
     * Public so other code can read the same persistent-data flag; LegacyMedicalItem checks the
     * identical literal.
     */
    public static final String BLEEDING_TAG = "LastDaysBleeding";

    public LegacyRagItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // With the rules enabled, the bleeding check below is skipped and the outcome is left to
        // MedicineActions.start, whose boolean picks the holder.
        if (LastDaysRules.enabled(world)) {
            return MedicineActions.start(player, player, hand, "item_rag")
                    ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19098_(stack);
        }
        // Without the tag the use fails on both sides before any roll, so a player who isn't
        // bleeding keeps the rag.
        if (!player.getPersistentData().m_128471_(BLEEDING_TAG)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // The client stops after the tag check; the roll, message and consumption happen only on
        // the server.
        if (world.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }

        // A rag stops the bleeding only half of the time, but is used up either way.
        boolean fixed = world.f_46441_.m_188499_();
        if (fixed) {
            player.getPersistentData().m_128473_(BLEEDING_TAG);
            player.m_5661_(Component.m_237113_("Hemorrhage stopped.").m_130940_(ChatFormatting.DARK_GREEN), true);
        } else {
            player.m_5661_(Component.m_237113_("Hemorrhage NOT stopped.").m_130940_(ChatFormatting.DARK_RED), true);
        }
        // Reached on both outcomes, so a failed roll still costs a rag unless the player's
        // f_35937_ flag is set.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        player.m_5496_(SoundEvents.f_12639_, 0.5f, 1.0f);
        return InteractionResultHolder.m_19092_(stack, false);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 100;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level world, LivingEntity user) {
        return user instanceof Player player ? MedicineActions.complete(player, stack, "item_rag") : stack;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player healer, LivingEntity patient, InteractionHand hand) {
        return MedicineActions.interact(healer, patient, hand, "item_rag");
    }

    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity user, int remaining) {
        if (!world.f_46443_ && user instanceof Player player) {
            MedicineActions.cancel(player);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.lastdays.treatment_self"));
        tooltip.add(Component.m_237115_("tooltip.lastdays.rag_role"));
    }
}
