/*
 * Forge event handlers for three sneak-and-empty-hand survival actions plus their tooltips: taking
 * branches from a two-log tree with a per-tree cooldown, harvesting and replanting grown crops,
 * and cutting a shirt into rags with the knife. Each handler first checks the hand, participant
 * and the action's own conditions, then cancels the event on both sides, and makes its range,
 * permission and payout decisions only on the server. All payouts go through give, which places
 * items in the pocket or main inventory, drops what does not fit and resyncs the open menus.
 * Branches is level saved data mapping each packed tree position to the game time its branches are
 * ready again, stored as a list of tagged entries.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.registry.LDItems;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class SurvivalResources {
    /**
     * Key of the Branches saved data; the tests replace data under the same key.
     */
    static final String DATA_ID = "lastdays_gathered_branches";
    /**
     * 36000 ticks is 30 minutes at 20 ticks per second.
     */
    public static final long BRANCH_REGROW_TICKS = 36000L;

    private SurvivalResources() {
    }

    /**
     * Membership in the lastdays:cuttable_shirts item tag; used by cut and by the tooltip.
     */
    static boolean cuttable(ItemStack stack) {
        return stack.m_204117_(ItemTags.create(
                ResourceLocation.fromNamespaceAndPath("lastdays", "cuttable_shirts")));
    }

    /**
     * Gate shared by all three actions: the mod rule must be on for the player's level, several
     * player-state checks must pass and the player must not hold the zombie role.
     */
    private static boolean participant(Player player) {
        return LastDaysRules.enabled(player.m_9236_()) && player.m_6084_()
                && player.m_36326_() && !player.m_5833_()
                && !ZombieRole.isZombie(player) && !player.m_6117_();
    }

    // Two stacked logs standing on dirt-like ground
    static boolean treeBase(Level level, BlockPos pos) {
        // Loaded checks come first so the state reads never touch unloaded chunks; the base and
        // the block above must be in the logs tag and the block below in the ground tag.
        return level.m_46805_(pos) && level.m_46805_(pos.m_7494_())
                && level.m_46805_(pos.m_7495_())
                && level.m_8055_(pos).m_204336_(BlockTags.f_13105_)
                && level.m_8055_(pos.m_7494_()).m_204336_(BlockTags.f_13105_)
                && level.m_8055_(pos.m_7495_()).m_204336_(BlockTags.f_144274_);
    }

    @SubscribeEvent
    public static void gather(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        BlockPos pos = event.getPos();
        // The cheap checks run before any world access; both hands must be empty and the player
        // must be sneaking.
        if (event.getHand() != InteractionHand.MAIN_HAND || !participant(player)
                || !player.m_6144_() || !player.m_21205_().m_41619_()
                || !player.m_21206_().m_41619_() || !treeBase(event.getLevel(), pos)) {
            return;
        }
        // Cancelling before the server checks consumes the click on client and server alike, even
        // when the payout is later refused.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        // Squared distance above 36 means more than 6 blocks from the block centre.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_7966_(player, pos)
                || player.m_20238_(Vec3.m_82512_(pos)) > 36.0D) {
            return;
        }
        // The ray from the eyes to the block centre uses collision shapes and must end on this
        // exact block, so a wall in between prevents gathering.
        BlockHitResult hit = level.m_45547_(new ClipContext(player.m_146892_(),
                Vec3.m_82512_(pos), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK || !hit.m_82425_().equals(pos)) return;
        Branches data = level.m_8895_().m_164861_(Branches::load, Branches::new, DATA_ID);
        // take returns false while the tree's cooldown runs, and the player gets the empty message
        // instead.
        if (!data.take(pos, level.m_46467_())) {
            player.m_5661_(Component.m_237115_("message.lastdays.branches_empty"), true);
            return;
        }
        give(player, new ItemStack(Items.f_42398_));
        player.m_5661_(Component.m_237115_("message.lastdays.branches_collected"), true);
    }

    @SubscribeEvent
    public static void harvest(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        // Only the main hand is checked here, so an item in the offhand does not block harvesting.
        if (event.getHand() != InteractionHand.MAIN_HAND || !participant(player)
                || player.m_7500_() || !player.m_21205_().m_41619_()) return;
        BlockState state = level.m_8055_(pos);
        // Only fully grown crops pass; the first listed crop pays one item plus the extra item
        // given below, the next two pay two each, and any other crop leaves the event untouched.
        if (!(state.m_60734_() instanceof CropBlock crop) || !crop.m_52307_(state)) return;
        ItemStack produce = state.m_60713_(Blocks.f_50092_) ? new ItemStack(Items.f_42405_)
                : state.m_60713_(Blocks.f_50249_) ? new ItemStack(Items.f_42619_, 2)
                : state.m_60713_(Blocks.f_50250_) ? new ItemStack(Items.f_42620_, 2)
                : ItemStack.f_41583_;
        if (produce.m_41619_()) return;
        // The event is cancelled only after produce is known to be non-empty, so unlisted crops
        // keep their vanilla behaviour.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(level.f_46443_));
        if (!(level instanceof ServerLevel world) || !world.m_7966_(player, pos)
                || player.m_20238_(Vec3.m_82512_(pos)) > 36.0D) return;
        // OUTLINE is used here because crops have no collision shape for a collider ray to hit.
        BlockHitResult hit = world.m_45547_(new ClipContext(player.m_146892_(),
                Vec3.m_82512_(pos), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK || !hit.m_82425_().equals(pos)) return;
        CampData camp = CampData.get(world);
        CampData.Shelter home = camp.shelterAt(world, pos);
        // A shelter owner's storage permission is checked first, then the general camp storage
        // right at the position.
        if (home != null && !camp.permits(home.owner(), player.m_20148_(), CampAccess.Right.STORAGE)) return;
        if (!CampAccess.allowed(world, pos, player, CampAccess.Right.STORAGE)) return;
        // Replant by resetting the crop to age 0
        if (!world.m_7731_(pos, crop.m_52289_(0), 2)) return;
        give(player, produce);
        if (state.m_60713_(Blocks.f_50092_)) give(player, new ItemStack(Items.f_42404_));
        player.m_5661_(Component.m_237113_("Урожай собран, грядка засеяна заново."), true);
    }

    @SubscribeEvent
    public static void cut(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        // The knife must be in the main hand and a cuttable item in the offhand.
        if (event.getHand() != InteractionHand.MAIN_HAND || !participant(player)
                || !player.m_6144_()
                || !player.m_21205_().m_150930_(LDItems.ITEMS_BY_NAME.get("sword_knife").get())
                || !cuttable(player.m_21206_())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        // The client stops after cancelling; only the server changes items.
        if (event.getLevel().f_46443_) return;
        ItemStack shirt = player.m_21206_();
        // A shirt whose ItemInventory list holds any entry is refused with a message, so stored
        // items are never lost to cutting.
        if (shirt.m_41782_() && !shirt.m_41783_().m_128437_("ItemInventory", 10).isEmpty()) {
            player.m_5661_(Component.m_237115_("message.lastdays.empty_shirt_first"), true);
            return;
        }
        shirt.m_41774_(1);
        give(player, new ItemStack(LDItems.ITEMS_BY_NAME.get("item_rag").get(), 2));
        // The knife loses one point of durability, and if it breaks the break is shown for the
        // main hand.
        player.m_21205_().m_41622_(1, player, p -> p.m_21190_(InteractionHand.MAIN_HAND));
        player.m_5661_(Component.m_237115_("message.lastdays.shirt_cut"), true);
    }

    private static void give(Player player, ItemStack stack) {
        // The empty check below treats whatever is still in stack after insertion as the part that
        // did not fit.
        if (SurvivorInventory.usesPockets(player)) SurvivorInventory.insert(player, stack);
        else player.m_150109_().m_36054_(stack);
        // Whatever did not fit is dropped
        if (!stack.m_41619_()) player.m_36176_(stack, false);
        // Marking the inventory changed and broadcasting both menus sends the new items to the
        // client.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (cuttable(stack) || stack.m_150930_(LDItems.ITEMS_BY_NAME.get("sword_knife").get())) {
            event.getToolTip().add(Component.m_237115_("tooltip.lastdays.cut_shirt"));
        }
        if (stack.m_150930_(Items.f_42398_)) {
            event.getToolTip().add(Component.m_237115_("tooltip.lastdays.gather_branches"));
        }
    }

    public static final class Branches extends SavedData {
        // Packed tree position -> game time when its branches are available again
        private final Map<Long, Long> readyAt = new HashMap<>();
        /**
         * Not saved, so after load it is 0 and the first take runs a cleanup.
         */
        private long nextCleanup;

        /**
         * Example: with an empty map at now = 1000, the entry becomes 37000 and true is returned;
         * at 1000 again 37000 > 1000 gives false, and at 37000 the entry is no longer greater, so
         * it pays again.
         */
        public boolean take(BlockPos pos, long now) {
            if (now >= nextCleanup) {
                // Pruning expired entries at most once per regrow period keeps the map from
                // holding every tree ever gathered.
                readyAt.values().removeIf(time -> time <= now);
                nextCleanup = now + BRANCH_REGROW_TICKS;
            }
            // The Long.MIN_VALUE default makes never-gathered positions available at once.
            if (readyAt.getOrDefault(pos.m_121878_(), Long.MIN_VALUE) > now) return false;
            readyAt.put(pos.m_121878_(), now + BRANCH_REGROW_TICKS);
            m_77762_();
            return true;
        }

        public static Branches load(CompoundTag tag) {
            Branches data = new Branches();
            // Tag type 10 reads the entries as compounds; a repeated position keeps the last ready
            // time read.
            for (Tag value : tag.m_128437_("Trees", 10)) {
                CompoundTag tree = (CompoundTag) value;
                data.readyAt.put(tree.m_128454_("Position"), tree.m_128454_("ReadyAt"));
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag trees = new ListTag();
            readyAt.forEach((position, time) -> {
                CompoundTag tree = new CompoundTag();
                tree.m_128356_("Position", position);
                tree.m_128356_("ReadyAt", time);
                trees.add(tree);
            });
            tag.m_128365_("Trees", trees);
            return tag;
        }
    }
}
