/*
 * Implements a family of medical items whose behaviour is chosen by the itemId string given at
 * construction. When LastDaysRules is enabled and TraumaMedicine supports the id, use goes through
 * the MedicineActions flow of start, then complete, interact or cancel. Otherwise a server-side
 * switch applies an instant effect, and only a successful effect consumes one item and plays a
 * sound. The returned number and tooltip lines are also chosen per id, and each of the three
 * private helpers refuses when the player has nothing to treat, so the use fails instead of
 * wasting the item.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.gameplay.ConsumableBenefits;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.MedicineActions;
import com.torvatia.lastdays.gameplay.TraumaMedicine;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class LegacyMedicalItem extends Item {
    /**
     * Compared by exact string. An id that matches no case gets no instant effect, 60 from the
     * per-id number and no role tooltip.
     */
    private final String itemId;

    public LegacyMedicalItem(String itemId, Properties properties) {
        super(properties);
        this.itemId = itemId;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // This check runs before the client/server split, so both sides call MedicineActions.start
        // and pick the holder from its result.
        if (LastDaysRules.enabled(level) && TraumaMedicine.supports(itemId)) {
            return MedicineActions.start(player, player, hand, itemId)
                    ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19098_(stack);
        }
        // Instant effects are applied only on the server; the client returns early with the stack
        // and the flag true.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }

        // applied is false when the item had nothing to do, for example morphine when fixLegs
        // finds no effect to remove, so the stack is left untouched.
        boolean applied = switch (itemId) {
            case "med_amphetamine" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 50, 5));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 10, 5));
                yield true;
            }
            case "med_coke" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 50, 2));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 10, 2));
                yield true;
            }
            case "med_ecstasy" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 50, 2));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 2));
                yield true;
            }
            case "med_epi_pen" -> {
                // A refusal from ConsumableBenefits yields false before apply runs, so nothing is
                // consumed. Otherwise apply receives stack.m_255036_(1) with the flags true and
                // false.
                if (!ConsumableBenefits.canUseStimulant(player, stack)) {
                    yield false;
                }
                ConsumableBenefits.apply(player, stack.m_255036_(1), true, false);
                yield true;
            }
            case "med_lsd" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 50, 2));
                yield true;
            }
            case "med_morphine" -> fixLegs(player);
            case "med_stimpak" -> heal(player);
            case "med_bandage" -> stopBleeding(player);
            default -> false;
        };
        if (!applied) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // One item is removed unless the player's f_35937_ ability flag is set; failed effects
        // never reach this point.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        player.m_5496_(SoundEvents.f_11911_, 0.5f, 1.0f);
        return InteractionResultHolder.m_19092_(stack, false);
    }

    @Override
    public int m_8105_(ItemStack itemStack) {
        // Number chosen per id. For example, med_stimpak gives 20 and med_antiviral 160, while
        // med_bandage and any unlisted id fall through to 60.
        return itemId.equals("med_stimpak") ? 20
                : itemId.equals("med_antiviral") ? 160
                : itemId.equals("med_antiseptic") ? 80
                : itemId.equals("med_splint") ? 100
                : 60;
    }

    @Override
    public UseAnim m_6164_(ItemStack itemStack) {
        return UseAnim.EAT;
    }

    @Override
    public ItemStack m_5922_(ItemStack itemStack, Level level, LivingEntity entity) {
        return entity instanceof Player player ? MedicineActions.complete(player, itemStack, itemId) : itemStack;
    }

    @Override
    public InteractionResult m_6880_(ItemStack itemStack, Player player, LivingEntity target, InteractionHand hand) {
        return MedicineActions.interact(player, target, hand, itemId);
    }

    @Override
    public void m_5551_(ItemStack itemStack, Level level, LivingEntity entity, int remaining) {
        if (!level.f_46443_ && entity instanceof Player player) {
            MedicineActions.cancel(player);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Lines are added in a fixed order: epi-pen benefits, the self-treatment key, the one role
        // key matching the id, then a literal Russian hint about treating a comrade for ids
        // TraumaMedicine supports.
        if (itemId.equals("med_epi_pen")) {
            ConsumableBenefits.tooltip(stack, tooltip);
        }
        if (TraumaMedicine.supports(itemId)) {
            tooltip.add(Component.m_237115_("tooltip.lastdays.treatment_self"));
        }
        if (itemId.equals("med_bandage")) {
            tooltip.add(Component.m_237115_("tooltip.lastdays.bandage_role"));
        }
        if (itemId.equals("med_splint")) {
            tooltip.add(Component.m_237115_("tooltip.lastdays.splint_role"));
        }
        if (itemId.equals("med_morphine")) {
            tooltip.add(Component.m_237115_("tooltip.lastdays.morphine_role"));
        }
        if (itemId.equals("med_stimpak")) {
            tooltip.add(Component.m_237115_("tooltip.lastdays.stimpak_role"));
        }
        if (itemId.equals("med_antiseptic")) {
            tooltip.add(Component.m_237115_("tooltip.lastdays.antiseptic_role"));
        }
        if (itemId.equals("med_antiviral")) {
            tooltip.add(Component.m_237115_("tooltip.lastdays.antiviral_role"));
        }
        if (TraumaMedicine.supports(itemId)) {
            tooltip.add(Component.m_237113_("Для помощи товарищу используйте на нём. Пациент "
                    + "должен присесть и оставаться рядом."));
        }
    }

    /**
     * Succeeds only if the player has the f_19597_ effect. It removes that effect and shows a
     * green status message; otherwise it returns false and the morphine is kept.
     */
    private static boolean fixLegs(Player player) {
        if (!player.m_21023_(MobEffects.f_19597_)) {
            return false;
        }

        player.m_21195_(MobEffects.f_19597_);
        player.m_5661_(Component.m_237113_("Legs fixed.").m_130940_(ChatFormatting.DARK_GREEN), true);
        return true;
    }

    /**
     * Refuses when m_21223_ is already at or above m_21233_, so a stimpak is not spent at full
     * value. For example, 14 against 20 passes the check and 10 is handed to m_5634_.
     */
    private static boolean heal(Player player) {
        if (player.m_21223_() >= player.m_21233_()) {
            return false;
        }

        player.m_5634_(10);
        player.m_5661_(Component.m_237113_("Healed 10 hp.").m_130940_(ChatFormatting.DARK_GREEN), true);
        return true;
    }

    /**
     * Reads the LastDaysBleeding boolean in the player's persistent data, the same literal as
     * LegacyRagItem.BLEEDING_TAG. It fails when the tag is false or absent, and otherwise removes
     * the tag and reports success.
     */
    private static boolean stopBleeding(Player player) {
        if (!player.getPersistentData().m_128471_("LastDaysBleeding")) {
            return false;
        }

        player.getPersistentData().m_128473_("LastDaysBleeding");
        player.m_5661_(Component.m_237113_("Hemorrhage stopped.").m_130940_(ChatFormatting.DARK_GREEN), true);
        return true;
    }
}
