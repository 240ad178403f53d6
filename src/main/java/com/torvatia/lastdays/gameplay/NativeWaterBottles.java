/*
 * Forge event handlers that let players fill and purify water bottles, tracking dirtiness as a
 * WaterDirty boolean in the item tag. collect catches right-clicks with an f_42590_ item aimed at
 * a water source and calls fill with dirty set. boil clears the flag when a dirty water bottle is
 * used on a block that RefillableWaterItem.heat accepts. drank lowers thirst when a water bottle
 * is finished, by half as much and with two effects if it was dirty. Both click handlers cancel
 * the event on both sides, but only the server changes items.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Survival filling/boiling keeps vanilla water bottles; the dirty state is stored as an item tag. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class NativeWaterBottles {
    private NativeWaterBottles() {}

    /**
     * True only for an f_42589_ stack whose potion is f_43599_. The dirty flag is not consulted,
     * so clean and dirty bottles both match.
     */
    public static boolean water(ItemStack stack) {
        return stack.m_150930_(Items.f_42589_) && PotionUtils.m_43579_(stack) == Potions.f_43599_;
    }

    /** Server side: turns a held glass bottle into a water bottle, optionally marked dirty. */
    public static void fill(Player player, InteractionHand hand, boolean dirty) {
        // Returns without change on the client, or when the hand holds anything other than
        // f_42590_.
        if (player.m_9236_().f_46443_ || !player.m_21120_(hand).m_150930_(Items.f_42590_)) return;
        ItemStack full = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_);
        // Only a dirty fill writes the key, so a clean fill leaves no WaterDirty entry at all.
        if (dirty) full.m_41784_().m_128379_("WaterDirty", true);
        // ItemUtils.m_41813_ combines the held stack with the filled stack for this player, and
        // its result replaces the hand's item.
        ItemStack result = ItemUtils.m_41813_(player.m_21120_(hand), player, full);
        player.m_21008_(hand, result); player.m_36246_(Stats.f_12982_.m_12902_(Items.f_42590_));
        player.f_36095_.m_38946_(); player.f_36096_.m_38946_();
    }

    /**
     * LOWEST priority lets handlers registered at any higher priority see the click first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void collect(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity(); Level level = event.getLevel();
        // Does nothing unless the held item is f_42590_ and LastDaysRules.lifeActive holds for the
        // level.
        if (!event.getItemStack().m_150930_(Items.f_42590_) || !LastDaysRules.lifeActive(level)) return;
        Vec3 from = player.m_146892_();
        // The ray length comes from the Forge BLOCK_REACH attribute. With
        // ClipContext.Fluid.SOURCE_ONLY, only fluid source blocks can be hit, not flowing fluid.
        double reach = player.m_21133_(ForgeMod.BLOCK_REACH.get());
        BlockHitResult hit = level.m_45547_(new ClipContext(from, from.m_82549_(player.m_20252_(1.0F).m_82490_(reach)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        // Requires a block hit whose fluid is in FluidTags.f_13131_ and that m_7966_ allows for
        // this player.
        if (hit.m_6662_() == HitResult.Type.BLOCK && level.m_6425_(hit.m_82425_()).m_205070_(FluidTags.f_13131_)
                && level.m_7966_(player, hit.m_82425_())) {
            // Cancelling on both sides stops normal use. Only the server fills the bottle, always
            // as dirty, and plays the sound.
            event.setCanceled(true); event.setCancellationResult(InteractionResult.m_19078_(level.f_46443_));
            if (!level.f_46443_) { fill(player, event.getHand(), true); level.m_5594_(null, hit.m_82425_(), SoundEvents.f_11770_,
                    SoundSource.PLAYERS, 0.5F, 1F); }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void boil(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        // Exits unless the stack is a water bottle flagged dirty, the clicked block passes
        // RefillableWaterItem.heat, and m_7966_ allows the player at that position.
        if (!water(stack) || !RefillableWaterItem.dirty(stack)
                || !RefillableWaterItem.heat(event.getLevel(), event.getPos())
                || !event.getLevel().m_7966_(event.getEntity(), event.getPos())) return;
        event.setCanceled(true); event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        if (!event.getLevel().f_46443_) {
            // The flag is set to false rather than removed, and the same stack is changed in
            // place.
            stack.m_41784_().m_128379_("WaterDirty", false);
            JourneyProgress.award(event.getEntity(), JourneyProgress.Step.PURIFY_WATER);
            event.getEntity().m_5661_(Component.m_237115_("message.lastdays.water_purified"), true);
        }
    }

    @SubscribeEvent
    public static void drank(LivingEntityUseItemEvent.Finish event) {
        // Ignored for non-server players, when m_6084_ is false, for non-water items, while life
        // is inactive, when the THIRST rule is off, or for zombie-role players.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6084_() || !water(event.getItem())
                || !LastDaysRules.lifeActive(player.m_9236_()) || !LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.THIRST)
                || ZombieRole.isZombie(player)) return;
        boolean dirty = RefillableWaterItem.dirty(event.getItem());
        if (!dirty) JourneyProgress.award(player, JourneyProgress.Step.CLEAN_WATER);
        // Thirst drops by 5000 for clean water and by 2500 for dirty water. Without the capability
        // nothing is subtracted, but the effects and sync still run.
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.subtractThirst(dirty ? 2500 : 5000));
        // Dirty water adds two effects, lasting 400 and 200 ticks.
        if (dirty) { player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 400)); player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 200)); }
        LastDaysNetwork.syncLocalStats(player);
    }
}
