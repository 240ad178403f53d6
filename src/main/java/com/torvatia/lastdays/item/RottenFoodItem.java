/*
 * Models food or drink whose freshness comes from FoodSpoilage, using a shelf life in minutes that
 * defaults to 30. m_6883_ and each eat stamp the stack. The resulting integer state, higher
 * meaning more spoiled, picks sickness effects, thirst penalties and the tooltip label across the
 * bands above 5000, 15000, 25000 and 35000. m_6225_ can start CampCooking; while
 * CampCooking.active holds, m_5922_ returns CampCooking.complete instead of eating, and m_7203_
 * and m_5551_ cancel any cook. Cooked stacks carry LastDaysCooked, CookedNutrition and CookedName
 * tags that override food value and display name.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.gameplay.CampCooking;
import com.torvatia.lastdays.gameplay.ConsumableBenefits;
import com.torvatia.lastdays.gameplay.FoodSpoilage;
import com.torvatia.lastdays.gameplay.JourneyProgress;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class RottenFoodItem extends Item {
    private final UseAnim useAnim;
    private final int shelfLifeMinutes;

    public RottenFoodItem(Properties properties, UseAnim useAnim) {
        this(properties, useAnim, 30);
    }

    public RottenFoodItem(Properties properties, UseAnim useAnim, int shelfLifeMinutes) {
        super(properties.m_41487_(1).m_41503_(1));
        this.useAnim = useAnim;
        this.shelfLifeMinutes = shelfLifeMinutes;
    }

    public int shelfLifeMinutes() {
        return shelfLifeMinutes;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Any cook in progress for this player is cancelled first, so starting use this way never
        // continues an earlier cook.
        CampCooking.cancel(player);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // A stack being cooked returns CampCooking.complete's result and skips stamping, effects,
        // thirst and the super call.
        if (entity instanceof Player player && CampCooking.active(player, stack))
            return CampCooking.complete(player, stack);
        // The state is read after stamping and before the super call, so it describes the item as
        // it was eaten.
        FoodSpoilage.stamp(stack, level);
        int consumedState = spoilageState(stack, level);
        // Keep a copy of the eaten item before the stack is shrunk
        ItemStack consumed = stack.m_255036_(1);
        ItemStack result = super.m_5922_(stack, level, entity);
        if (!level.f_46443_ && entity instanceof Player player) {
            JourneyProgress.award(player, JourneyProgress.Step.FOOD);
            applySpoilageEffects(consumedState, player);
            applyDrinkThirst(consumed, player);
            // Passes whether the state is 5000 or lower, the freshest band, and whether this item
            // uses the drink animation.
            ConsumableBenefits.apply(player, consumed, consumedState <= 5000, useAnim == UseAnim.DRINK);
            player.m_5496_(useAnim == UseAnim.DRINK ? SoundEvents.f_11911_ : SoundEvents.f_11912_, 0.5f, 1);
        }
        return result;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // PASS unless there is a player and CampCooking.start accepts the hand and clicked
        // position.
        return player != null
                && CampCooking.start(player, context.m_43724_(), context.m_8083_())
                ? InteractionResult.m_19078_(context.m_43725_().f_46443_)
                : InteractionResult.PASS;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        if (entity instanceof Player player) CampCooking.cancel(player);
    }

    @Override
    public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        FoodProperties base = super.getFoodProperties(stack, entity);
        // Untagged or uncooked stacks keep the base properties; cooked stacks take nutrition from
        // CookedNutrition clamped to 1..20 and keep the base m_38745_ value, so 0 becomes 1 and 25
        // becomes 20.
        if (base == null || stack.m_41783_() == null || !stack.m_41783_().m_128471_("LastDaysCooked"))
            return base;
        return new FoodProperties.Builder()
                .m_38760_(Math.max(1, Math.min(20, stack.m_41783_().m_128451_("CookedNutrition"))))
                .m_38758_(base.m_38745_()).m_38767_();
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Cooked stacks show CookedName as literal text; all others use the parent's name.
        return stack.m_41783_() != null && stack.m_41783_().m_128471_("LastDaysCooked")
                ? Component.m_237113_(stack.m_41783_().m_128461_("CookedName")) : super.m_7626_(stack);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return useAnim;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // CampCooking.duration decides the use time and receives 32 as the default.
        return CampCooking.duration(stack, 32);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        int state = spoilageState(stack, level);
        tooltip.add(Component.m_237113_("Свежесть: ").m_7220_(stateText(state)));
        ConsumableBenefits.tooltip(stack, tooltip);
        if (CampCooking.recipe(stack) != null)
            tooltip.add(Component.m_237113_("Готовьте на горящем костре, удерживая использование."));
    }

    /**
     * Above 35000 all three effects always apply at amplifier 1. Each lower band adds a roll from
     * m_217043_().m_188503_(n), with n of 4, 7 or 50, that must hit a set value. Because the roll
     * sits inside each else-if condition, a failed roll falls through: a state of 30000 that
     * misses the n=4 roll still tries n=7, then n=50.
     */
    protected void applySpoilageEffects(int state, Player player) {
        if (state > 35000) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 4000, 1));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 1000, 1));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 500, 1));
        } else if (state > 25000 && player.m_217043_().m_188503_(4) == 0) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 3000, 1));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 500, 1));
        } else if (state > 15000 && player.m_217043_().m_188503_(7) == 0) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 2000, 1));
        } else if (state > 5000 && player.m_217043_().m_188503_(50) == 25) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 1000, 1));
        }
    }

    /**
     * Only drink items change thirst: ConsumableBenefits.hydration, with 5000 as its default, is
     * subtracted and the spoilage penalty is added back; a state of 20000 adds 1000, so by default
     * the net change is 5000 off and 1000 back.
     */
    private void applyDrinkThirst(ItemStack stack, Player player) {
        if (useAnim != UseAnim.DRINK) return;
        int state = spoilageState(stack, player.m_9236_());
        int thirstPenalty = 0;
        if (state > 35000) thirstPenalty = 2500;
        else if (state > 25000) thirstPenalty = 1500;
        else if (state > 15000) thirstPenalty = 1000;
        else if (state > 5000) thirstPenalty = 500;
        // Copied into an effectively final local so the capability lambda can capture it.
        int finalThirstPenalty = thirstPenalty;
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            data.subtractThirst(ConsumableBenefits.hydration(stack, 5000));
            data.addThirst(finalThirstPenalty);
            if (player instanceof ServerPlayer serverPlayer) LastDaysNetwork.syncLocalStats(serverPlayer);
        });
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        FoodSpoilage.stamp(stack, level);
    }

    /**
     * Every freshness read goes through here, so all of them use this item's shelf life.
     */
    private int spoilageState(ItemStack stack, @Nullable Level level) {
        return FoodSpoilage.state(stack, level, shelfLifeMinutes);
    }

    /**
     * Uses the same bands as the effects and thirst penalty; a state of exactly 5000 still reads
     * as fresh.
     */
    private static Component stateText(int state) {
        if (state > 35000)
            return Component.m_237113_("Испорчено").m_130940_(ChatFormatting.RED);
        if (state > 25000)
            return Component.m_237113_("Протухает").m_130940_(ChatFormatting.GOLD);
        if (state > 15000)
            return Component.m_237113_("Залежалое").m_130940_(ChatFormatting.YELLOW);
        if (state > 5000)
            return Component.m_237113_("Теряет свежесть").m_130940_(ChatFormatting.DARK_GREEN);
        return Component.m_237113_("Свежее").m_130940_(ChatFormatting.GREEN);
    }
}
