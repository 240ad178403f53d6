/*
 * Runs a drinkable antidote through the shared MedicineActions treatment flow under one fixed
 * treatment key. Using it in the air first lets LaboratoryStory observe a server-side player's
 * items, then asks MedicineActions.start to begin self-treatment. Finishing the use goes to
 * complete, using it on another living entity goes to interact so one player can treat another,
 * and stopping early on the server goes to cancel. All four entry points pass the same key, so the
 * treatment applied is the same whichever path runs.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.gameplay.LaboratoryStory;
import com.torvatia.lastdays.gameplay.MedicineActions;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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

public final class LaboratoryAntidoteItem extends Item {
    /**
     * Key passed to every MedicineActions call in this class; changing it changes what start,
     * complete and interact treat.
     */
    private static final String TREATMENT = "med_antiviral";

    public LaboratoryAntidoteItem(Properties properties) {
        super(properties);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 80;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        // Only a ServerPlayer reaches LaboratoryStory, so observation happens on the server, and
        // it runs before start whether or not the treatment then begins.
        if (player instanceof ServerPlayer server) {
            LaboratoryStory.observeItems(server);
        }
        // The boolean from start picks which holder factory wraps the held stack; the stack itself
        // is returned unchanged either way.
        return MedicineActions.start(player, player, hand, TREATMENT)
                ? InteractionResultHolder.m_19096_(player.m_21120_(hand))
                : InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level world, LivingEntity user) {
        return user instanceof Player player ? MedicineActions.complete(player, stack, TREATMENT) : stack;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player healer, LivingEntity patient, InteractionHand hand) {
        return MedicineActions.interact(healer, patient, hand, TREATMENT);
    }

    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity user, int remaining) {
        if (!world.f_46443_ && user instanceof Player player) {
            MedicineActions.cancel(player);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.lastdays.lab_antidote"));
        lines.add(Component.m_237115_("tooltip.lastdays.treatment_self"));
    }
}
