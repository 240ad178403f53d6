/*
 * GameTests that drive the survival-resource handlers by posting Forge right-click events for fake
 * players straight onto the event bus, then check inventory counts, block states, saved branch
 * data, trader offers and recipes. The small helpers build a sneaking fake player, look up mod
 * items by registry path, total matching stacks in the main inventory and post block or item
 * right-clicks. The first two tests copy the game rules before they change them and copy them back
 * in a finally block; the branch test also restores the blocks it overwrote and the saved branch
 * data. A failed check throws from require, and reaching the last line marks the test as passed.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalResourceGameTests {
    /**
     * A thrown exception is how the GameTest framework records a failure, with this message as its
     * reason.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Each call gets a random UUID, so two fake players created with the same name still count as
     * separate players for the per-tree cooldown; the shift-key flag set here is what the sneak
     * checks in gather and cut read.
     */
    private static FakePlayer player(GameTestHelper helper, String name) {
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
        player.m_150110_().f_35937_ = false;
        player.m_20260_(true);
        return player;
    }

    private static ItemStack item(String id) {
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get());
    }

    /**
     * Only the main inventory list is summed, so armour and offhand stacks are not counted; the
     * shirt test relies on this when counting rags.
     */
    private static int count(FakePlayer player, Item item) {
        return player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(item))
                .mapToInt(ItemStack::m_41613_).sum();
    }

    /**
     * Posting on the bus skips vanilla reach checks, so the handler's own distance and
     * line-of-sight checks are what decide the result; the hit is aimed at the block centre.
     */
    private static void gather(FakePlayer player, BlockPos pos) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player,
                InteractionHand.MAIN_HAND, pos, new BlockHitResult(Vec3.m_82512_(pos),
                Direction.EAST, pos, false)));
    }

    private static void cut(FakePlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player,
                InteractionHand.MAIN_HAND));
    }

    /**
     * Covers gathering from one tree: the reach limit, one payout shared by all players, no change
     * to the logs, break protection, the cooldown surviving a save round trip, rejection of a
     * non-ground base and the disabled rule.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_resources")
    public static void sharedBranchesPersistWithoutAllowingDestruction(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        GameRules rules = LastDaysRules.rules(level);
        // A copy of the rules, written back in finally.
        GameRules previous = rules.m_46202_();
        SurvivalResources.Branches data = level.m_8895_().m_164861_(
                SurvivalResources.Branches::load, SurvivalResources.Branches::new,
                SurvivalResources.DATA_ID);
        // Serialized snapshot of the live branch data, reloaded in finally so the test leaves the
        // saved cooldowns as it found them.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        FakePlayer owner = player(helper, "GatherA");
        FakePlayer guest = player(helper, "GatherB");
        // The owner stands 2 blocks east of the trunk: the squared distance to the block centre is
        // 2² + 0.5² = 4.25, well inside the handler's limit of 36; the guest shares that spot.
        owner.m_6034_(pos.m_123341_() + 2.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        guest.m_146884_(owner.m_20182_());
        // The original states of both three-block columns are kept so finally can put them back.
        BlockState below = level.m_8055_(pos.m_7495_());
        BlockState base = level.m_8055_(pos);
        BlockState above = level.m_8055_(pos.m_7494_());
        BlockPos wall = pos.m_7918_(0, 0, 1);
        BlockState wallBelow = level.m_8055_(wall.m_7495_());
        BlockState wallBase = level.m_8055_(wall);
        BlockState wallAbove = level.m_8055_(wall.m_7494_());
        try {
            LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
            // Builds a valid tree base: a ground block with two logs stacked on it.
            level.m_7731_(pos.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
            level.m_7731_(pos, Blocks.f_50000_.m_49966_(), 3);
            level.m_7731_(pos.m_7494_(), Blocks.f_50000_.m_49966_(), 3);

            // At 50 blocks away the squared distance is about 2500, far over 36, so this gather
            // must pay nothing.
            owner.m_6034_(pos.m_123341_() + 50, pos.m_123342_(), pos.m_123343_());
            gather(owner, pos);
            require(count(owner, Items.f_42398_) == 0, "Remote interaction gathered branches");
            // Three interactions from two players at valid range; only the first pays, because
            // take stores a ready time for the position that every later call sees.
            owner.m_146884_(guest.m_20182_());
            gather(owner, pos);
            gather(guest, pos);
            gather(owner, pos);
            require(count(owner, Items.f_42398_) == 1 && count(guest, Items.f_42398_) == 0,
                    "One tree paid out more than once to repeated/two-player interactions");
            require(level.m_8055_(pos).m_60713_(Blocks.f_50000_)
                    && level.m_8055_(pos.m_7494_()).m_60713_(Blocks.f_50000_),
                    "Gathering altered the protected tree");

            // Some subscriber to the break event has to cancel it; gathering must not open the
            // tree to normal breaking.
            BlockEvent.BreakEvent breakEvent = new BlockEvent.BreakEvent(level, pos,
                    level.m_8055_(pos), owner);
            MinecraftForge.EVENT_BUS.post(breakEvent);
            require(breakEvent.isCanceled(), "Gathering enabled ordinary tree destruction");

            // Round trip through the save format, installed as the level's data so the next gather
            // reads the reloaded cooldown.
            SurvivalResources.Branches reloaded = SurvivalResources.Branches.load(
                    data.m_7176_(new CompoundTag()));
            level.m_8895_().m_164855_(SurvivalResources.DATA_ID, reloaded);
            gather(guest, pos);
            require(count(guest, Items.f_42398_) == 0, "Reloading refreshed harvested branches");
            // The stored ready time is at most now + BRANCH_REGROW_TICKS, so the "not greater"
            // test in take passes exactly when the full cooldown has elapsed.
            require(reloaded.take(pos, level.m_46467_() + SurvivalResources.BRANCH_REGROW_TICKS),
                    "Branches cannot recover after the shared cooldown");

            // Logs standing on a block outside the ground tag, like a log wall on a floor, must
            // not count as a tree.
            level.m_7731_(wall.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(wall, Blocks.f_50000_.m_49966_(), 3);
            level.m_7731_(wall.m_7494_(), Blocks.f_50000_.m_49966_(), 3);
            require(!SurvivalResources.treeBase(level, wall),
                    "A building floor counted as a tree base");

            rules.m_46170_(LastDaysRules.ENABLED).m_46246_(false, server);
            // Fresh branch data clears the shared cooldown, so only the disabled rule can refuse
            // this payout.
            level.m_8895_().m_164855_(SurvivalResources.DATA_ID, new SurvivalResources.Branches());
            // Gather also needs both hands empty, so clearing the main hand leaves the disabled
            // rule as the only thing that can refuse.
            owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            gather(owner, pos);
            require(count(owner, Items.f_42398_) == 0, "Disabled mode still paid branches");
        } finally {
            // Puts both columns back to their captured states before the data and rules are
            // restored.
            level.m_7731_(pos.m_7495_(), below, 3);
            level.m_7731_(pos, base, 3);
            level.m_7731_(pos.m_7494_(), above, 3);
            level.m_7731_(wall.m_7495_(), wallBelow, 3);
            level.m_7731_(wall, wallBase, 3);
            level.m_7731_(wall.m_7494_(), wallAbove, 3);
            SurvivalResources.Branches restore = SurvivalResources.Branches.load(saved);
            // Marked dirty so the restored copy is written on the next save instead of whatever
            // the test left behind.
            restore.m_77762_();
            level.m_8895_().m_164855_(SurvivalResources.DATA_ID, restore);
            rules.m_46176_(previous, server);
        }
        helper.m_177412_();
    }

    /**
     * Cutting must be refused while the shirt's stored inventory holds an item, must turn the
     * emptied shirt into two rags exactly once, and must do nothing when the rules are off.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_resources")
    public static void shirtSalvagePreservesContentsAndConsumesDonorOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();
        FakePlayer player = player(helper, "RagSalvage");
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.SERVER);
            ItemStack shirt = item("t_shirt");
            ItemStack knife = item("sword_knife");
            // cut reads the shirt's ItemInventory tag, so the item put in this one-slot view has
            // to reach that tag for the first cut to be refused.
            ItemStackInventory storage = new ItemStackInventory(shirt, 1);
            storage.m_6836_(0, new ItemStack(Items.f_42415_));
            player.m_21008_(InteractionHand.MAIN_HAND, knife);
            player.m_21008_(InteractionHand.OFF_HAND, shirt);
            // The shirt's full saved form before cutting, used to show that a refused cut changed
            // nothing.
            CompoundTag before = shirt.m_41739_(new CompoundTag());

            cut(player);
            require(shirt.m_41739_(new CompoundTag()).equals(before)
                    && count(player, item("item_rag").m_41720_()) == 0,
                    "Cutting a loaded shirt lost contents or granted rags");
            // Removing the item and marking the view changed empties the tag, which lets the next
            // cut go ahead.
            storage.m_8016_(0);
            storage.m_6596_();
            // The first cut shrinks the single shirt to empty and pays 2 rags; the second finds an
            // empty offhand, so cuttable is false and nothing more is paid, leaving exactly 2.
            cut(player);
            cut(player);
            require(shirt.m_41619_() && count(player, item("item_rag").m_41720_()) == 2,
                    "Shirt salvage did not consume exactly one donor for two rags");

            // A fresh shirt with the rule disabled must stay in the offhand at count 1 and add no
            // rags.
            player.m_21008_(InteractionHand.OFF_HAND, item("t_shirt"));
            rules.m_46170_(LastDaysRules.ENABLED)
                    .m_46246_(false, level.m_7654_());
            cut(player);
            require(player.m_21206_().m_41613_() == 1
                    && count(player, item("item_rag").m_41720_()) == 2,
                    "Disabled mode still salvaged clothing");
        } finally {
            rules.m_46176_(previous, level.m_7654_());
        }
        helper.m_177412_();
    }

    /**
     * Checks the egg crafting recipe and its link to camp cooking, that a raw egg cannot be
     * crafted again, and that traders sell a limited match offer that is added to old saves
     * without refreshing used trades and without being duplicated on reload.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_resources")
    public static void renewableEggAndIgnitionHaveOrdinarySources(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = player(helper, "EggRecipe");
        // A 2×2 grid bound to the player's inventory menu; the single item in slot 0 must match
        // the mod's raw-egg recipe id.
        TransientCraftingContainer grid = new TransientCraftingContainer(player.f_36095_, 2, 2);
        grid.m_6836_(0, new ItemStack(Items.f_42521_));
        CraftingRecipe recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level)
                .orElseThrow();
        require(recipe.m_6423_().equals(ResourceLocation.parse("lastdays:food_raw_egg")),
                "Natural eggs have no camp-food recipe");
        // The assembled result must be one mod raw egg that CampCooking knows a recipe for.
        ItemStack raw = recipe.m_5874_(grid, level.m_9598_());
        require(raw.m_150930_(item("food_raw_egg").m_41720_()) && raw.m_41613_() == 1
                        && CampCooking.recipe(raw) != null,
                "Natural egg recipe bypasses or cannot enter existing camp cooking");
        // The raw egg itself must not match the same recipe, or crafting could swap a spoiling egg
        // for a fresh one.
        grid.m_6836_(0, raw);
        require(level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level)
                        .filter(r -> r.m_6423_().equals(recipe.m_6423_())).isEmpty(),
                "Egg recipe refreshes an existing perishable egg");
        List<NpcCatalog.Offer> offers = NpcCatalog.offers(HumanNpc.Kind.TRADER);
        require(offers.stream().anyMatch(o -> o.result().equals("item_match")
                        && o.count() > 0 && o.stock() == 2),
                "Matches have no paid limited alternative to one-time loot");
        HumanNpc trader = LDEntityTypes.NPC_TRADER.get().m_20615_(level);
        MerchantOffer first = trader.m_6616_().get(0);
        // Uses the first offer up to its maximum so it is out of stock before saving.
        for (int use = 0; use < first.m_45373_(); use++) first.m_45374_();
        // Simulate a save made before matches were added to the trader
        CompoundTag oldSave = trader.m_20240_(new CompoundTag());
        // Tag type 10 selects the list of compound offers; the list returned is the one stored in
        // oldSave, so removeIf strips every match offer from the save in place.
        ListTag oldOffers = oldSave.m_128469_("Offers").m_128437_("Recipes", 10);
        oldOffers.removeIf(value -> ((CompoundTag) value).m_128469_("sell").m_128461_("id")
                .equals("lastdays:item_match"));
        // Loading the stripped save must keep the first offer exhausted and must add one match
        // offer with 2 maximum uses and none used.
        HumanNpc loaded = LDEntityTypes.NPC_TRADER.get().m_20615_(level);
        loaded.m_20258_(oldSave);
        require(loaded.m_6616_().get(0).m_45380_(), "Adding matches refreshed old exhausted trades");
        MerchantOffer match = loaded.m_6616_().stream()
                .filter(o -> o.m_45368_().m_150930_(item("item_match").m_41720_()))
                .findFirst().orElseThrow();
        require(match.m_45373_() == 2 && match.m_45371_() == 0,
                "Old merchant did not acquire the finite match offer");
        // Using the match offer twice exhausts it; after saving and loading the same trader,
        // exactly one match offer must remain, still out of stock.
        match.m_45374_();
        match.m_45374_();
        loaded.m_20258_(loaded.m_20240_(new CompoundTag()));
        List<MerchantOffer> restoredMatches = loaded.m_6616_().stream()
                .filter(o -> o.m_45368_().m_150930_(item("item_match").m_41720_())).toList();
        require(restoredMatches.size() == 1 && restoredMatches.get(0).m_45380_(),
                "Reload duplicated or refreshed matches");
        trader.m_146870_();
        loaded.m_146870_();
        require(level.m_7465_().m_44043_(ResourceLocation.parse("lastdays:med_splint")).isPresent(),
                "Splint recipe disappeared");
        helper.m_177412_();
    }
}
