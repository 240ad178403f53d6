/*
 * Stores a water container's state in two boolean stack tags, WaterEmpty and WaterDirty, which
 * give three states: empty, dirty and clean. Using it empty on a source block of the f_13131_
 * fluid tag fills it as dirty, and using a dirty filled stack on a lit bonfire or campfire cleans
 * it. Filling from a water cauldron yields clean water at once. Drinking a filled stack lowers
 * thirst through the player-data capability, more for clean water, and adds two effects for dirty
 * water. It then marks the stack empty unless the player's f_35937_ flag is set.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.gameplay.JourneyProgress;
import com.torvatia.lastdays.gameplay.SurvivalDrinking;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public final class RefillableWaterItem extends Item {
    public RefillableWaterItem(Properties properties) {
        super(properties.m_41487_(1));
    }

    // A stack without a tag counts as full
    public static boolean filled(ItemStack stack) {
        return stack.m_41783_() == null || !stack.m_41783_().m_128471_("WaterEmpty");
    }

    /**
     * A missing tag reads as not dirty, so an untagged stack is both full and clean.
     */
    public static boolean dirty(ItemStack stack) {
        return stack.m_41783_() != null && stack.m_41783_().m_128471_("WaterDirty");
    }

    /**
     * Only an empty stack changes; new water is always marked dirty, and false means the stack
     * already held water.
     */
    public static boolean fill(ItemStack stack) {
        if (filled(stack)) return false;
        stack.m_41784_().m_128379_("WaterEmpty", false);
        stack.m_41784_().m_128379_("WaterDirty", true);
        return true;
    }

    /**
     * Succeeds only on a filled, dirty stack; WaterEmpty is left as it is.
     */
    public static boolean clean(ItemStack stack) {
        if (!filled(stack) || !dirty(stack)) return false;
        stack.m_41784_().m_128379_("WaterDirty", false);
        return true;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only an empty stack searches for water; a filled stack skips this block and goes to
        // player.m_6672_(hand).
        if (!filled(stack)) {
            // SOURCE_ONLY means flowing water is not hit; the fill also needs level.m_7966_ to
            // pass for this player at the hit position.
            BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
            if (hit.m_6662_() == HitResult.Type.BLOCK
                    && level.m_6425_(hit.m_82425_()).m_205070_(FluidTags.f_13131_)
                    && level.m_7966_(player, hit.m_82425_())) {
                // The tags change only when level.f_46443_ is false, but both sides return a
                // holder built from that flag.
                if (!level.f_46443_) {
                    fill(stack);
                }
                return InteractionResultHolder.m_19092_(stack, level.f_46443_);
            }
            return InteractionResultHolder.m_19098_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * True for a LegacyBonfireBlock with LIT set or a CampfireBlock with f_51227_ set; any other
     * block gives false.
     */
    public static boolean heat(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return (state.m_60734_() instanceof LegacyBonfireBlock && state.m_61143_(LegacyBonfireBlock.LIT))
                || state.m_60734_() instanceof CampfireBlock && state.m_61143_(CampfireBlock.f_51227_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        ItemStack stack = context.m_43722_();
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);
        // An empty container on the f_152476_ cauldron goes to collectCauldron, which fills it
        // clean, before the heat path is tried.
        if (!filled(stack) && state.m_60713_(Blocks.f_152476_)) {
            return collectCauldron(state, level, pos, context.m_43723_(), stack);
        }
        // Passes unless the stack is filled, dirty and used on a block that heat() accepts; an
        // empty stack on any other block also ends here.
        if (!filled(stack) || !dirty(stack) || !heat(level, context.m_8083_())) {
            return InteractionResult.PASS;
        }
        if (!level.f_46443_) {
            clean(stack);
            // m_43723_() may be null, so the award and the message each check it separately.
            if (context.m_43723_() != null)
                JourneyProgress.award(context.m_43723_(), JourneyProgress.Step.PURIFY_WATER);
            if (context.m_43723_() != null)
                context.m_43723_().m_5661_(Component.m_237113_("Вода очищена кипячением."), true);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Adds entries to the f_175607_ cauldron interaction map: one keyed by Items.f_41852_ for
     * drinking, and one for each named container for refilling. Both ids must already be present
     * in LDItems.ITEMS_BY_NAME when this runs.
     */
    public static void registerCauldronInteractions() {
        // Empty hand on a water cauldron drinks from it
        CauldronInteraction.f_175607_.put(Items.f_41852_,
                (state, level, pos, player, hand, stack) -> {
                    // Drinking needs an empty held stack and the f_152476_ cauldron; a false
                    // result from SurvivalDrinking.drink also passes.
                    if (!stack.m_41619_() || !state.m_60713_(Blocks.f_152476_))
                        return InteractionResult.PASS;
                    if (!SurvivalDrinking.drink(level, pos, player))
                        return InteractionResult.PASS;
                    // The cauldron loses a level through m_153559_ only when f_46443_ is false and
                    // the player's f_35937_ flag is clear.
                    if (!level.f_46443_ && !player.m_150110_().f_35937_)
                        LayeredCauldronBlock.m_153559_(state, level, pos);
                    return InteractionResult.m_19078_(level.f_46443_);
                });
        for (String id : new String[]{"drink_flask", "drink_bottle_of_water"}) {
            Item item = LDItems.ITEMS_BY_NAME.get(id).get();
            CauldronInteraction.f_175607_.put(item,
                    (state, level, pos, player, hand, stack) -> collectCauldron(state, level, pos, player, stack));
        }
    }

    private static InteractionResult collectCauldron(BlockState state, Level level, BlockPos pos,
                                                     @Nullable Player player, ItemStack stack) {
        // Passes for a filled stack, any other block, a null player or a failed m_7966_ check.
        if (filled(stack) || !state.m_60713_(Blocks.f_152476_) || player == null
                || !level.m_7966_(player, pos)) return InteractionResult.PASS;
        if (!level.f_46443_) {
            // fill marks the water dirty and clean then clears that mark, so cauldron water ends
            // up clean; the order matters because clean refuses an unfilled stack.
            fill(stack);
            clean(stack);
            LayeredCauldronBlock.m_153559_(state, level, pos);
            level.m_5594_(null, pos, SoundEvents.f_11770_, SoundSource.PLAYERS, 0.5f, 1);
            player.m_5661_(Component.m_237113_("Ёмкость наполнена чистой водой."), true);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Returns the stack unchanged when f_46443_ is set, when the entity is not a player, when
        // m_6084_() is false, or when the container is empty.
        if (level.f_46443_ || !(entity instanceof Player player) || !player.m_6084_() || !filled(stack)) return stack;
        boolean contaminated = dirty(stack);
        if (!contaminated)
            JourneyProgress.award(player, JourneyProgress.Step.CLEAN_WATER);
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            // Clean water subtracts 5000 thirst and dirty water 2500; a server player then gets
            // the new values through syncLocalStats.
            data.subtractThirst(contaminated ? 2500 : 5000);
            if (player instanceof ServerPlayer serverPlayer) LastDaysNetwork.syncLocalStats(serverPlayer);
        });
        if (contaminated) {
            // Dirty water gives f_19612_ for 400 ticks and f_19604_ for 200 ticks, both at
            // amplifier 0.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 400, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 200, 0));
        }
        // With the player's f_35937_ flag set, the container keeps its water and its dirty mark.
        if (!player.m_150110_().f_35937_) {
            stack.m_41784_().m_128379_("WaterEmpty", true);
            stack.m_41784_().m_128379_("WaterDirty", false);
        }
        player.m_5496_(SoundEvents.f_11911_, 0.5f, 1);
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The message is chosen by filled first and then dirty, matching the three tag states.
        tooltip.add(Component.m_237113_(!filled(stack)
                ? "Пустая ёмкость. Наполните из источника или котла с водой."
                : dirty(stack) ? "Грязная вода. Используйте на горящем костре для очистки."
                : "Чистая питьевая вода."));
    }
}
