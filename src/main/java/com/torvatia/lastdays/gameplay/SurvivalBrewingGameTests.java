/*
 * Game tests that check a brewing stand opened by a survival player uses SurvivalBrewingMenu, fed
 * from the player's visible belt slots, with results going back into the belt or clothing pockets.
 * Each test builds a Field, which swaps a brewing stand into the test area, creates fake players,
 * drives the stand by calling its tick directly, and restores the block on close. A Taken listener
 * on the Forge bus records potion-take events for one player, so the first test can check that
 * exactly three callbacks fire. Failures throw from require and end the test; success is signalled
 * only after every check passes.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalBrewingMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.brewing.PlayerBrewedPotionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalBrewingGameTests {
    /**
     * Turns any failed check into an exception carrying the message; that exception is what fails
     * the game test.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException(why);
        }
    }

    /**
     * Builds a one-item stack of Items.f_42589_ carrying the given potion type; each call returns
     * a new stack, so the tests never share one.
     */
    private static ItemStack potion(Potion type) {
        return PotionUtils.m_43549_(new ItemStack(Items.f_42589_), type);
    }

    /**
     * Listener that must be registered on MinecraftForge.EVENT_BUS by the caller; it keeps one
     * entry per PlayerBrewedPotionEvent fired for its own player.
     */
    public static final class Taken {
        final FakePlayer player;
        final List<ItemStack> stacks = new ArrayList<>();

        Taken(FakePlayer player) {
            this.player = player;
        }

        @SubscribeEvent
        public void taken(PlayerBrewedPotionEvent e) {
            // Events for other players are ignored by identity comparison, so a second fake player
            // cannot inflate the count of three expected callbacks.
            if (e.getEntity() == player) stacks.add(e.getStack().m_41777_());
        }
    }

    /**
     * Test fixture for one brewing stand; the constructor saves the block it replaces, and close()
     * puts that block back, so tests must use it in try-with-resources.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos pos;
        final BlockState old;
        final CompoundTag tag;
        /**
         * Every fake player made by player() is kept here so close() and hiddenEmpty() cover
         * strangers and second viewers as well as p.
         */
        final List<FakePlayer> players = new ArrayList<>();
        final FakePlayer p;
        final BrewingStandBlockEntity stand;

        Field(GameTestHelper helper) {
            world = helper.m_177100_();
            pos = helper.m_177449_(new BlockPos(2, 2, 2));
            old = world.m_8055_(pos);
            // Reading the block entity twice is guarded by the null check; with no block entity
            // the tag stays null and close() skips reloading it.
            tag = world.m_7702_(pos) == null ? null : world.m_7702_(pos).m_187480_();
            // Flag 3 both updates neighbours and sends the change to clients; the cast on the next
            // line then relies on this placement having created a BrewingStandBlockEntity.
            world.m_7731_(pos, Blocks.f_50255_.m_49966_(), 3);
            stand = (BrewingStandBlockEntity) world.m_7702_(pos);
            p = player();
        }

        FakePlayer player() {
            // A random UUID keeps every fake player distinct, so the Taken identity check and the
            // per-player inventory checks cannot mix them up.
            FakePlayer fake = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "BrewingSurvivor"));
            fake.m_143403_(GameType.SURVIVAL);
            // Stands two blocks south of the stand, within the range accepted by m_6875_; the
            // second test moves a player 15 blocks east to leave that range.
            fake.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
            players.add(fake);
            return fake;
        }

        /**
         * Uses the block state's own m_60664_ with the main hand and a south-face hit at the block
         * centre, so the menu opened is the one the block itself picks for the player's game mode.
         */
        void open(FakePlayer actor) {
            world.m_8055_(pos).m_60664_(world, actor, InteractionHand.MAIN_HAND, new BlockHitResult(
                    Vec3.m_82512_(pos), Direction.SOUTH, pos, false));
        }

        SurvivalBrewingMenu menu() {
            // Throws ClassCastException if p's open menu is anything else; the creative check
            // reads f_36096_ directly for that reason.
            return (SurvivalBrewingMenu) p.f_36096_;
        }

        /**
         * Calls the stand's static tick n times in a row, so brewing progress moves by an exact
         * count independent of server ticks; with the first test's numbers, one call gives 400 and
         * 100 more give 300.
         */
        void tick(int n) {
            for (int i = 0; i < n; i++) {
                BrewingStandBlockEntity.m_155285_(world, pos, world.m_8055_(pos), stand);
            }
        }

        /**
         * Finds the menu slot backed by the actor's own inventory whose m_150661_ equals index and
         * returns its f_40219_, the number the menu calls expect; any index without such a slot
         * throws.
         */
        int belt(SurvivalBrewingMenu menu, FakePlayer actor, int index) {
            for (Slot slot : menu.f_38839_) {
                if (slot.f_40218_ == actor.m_150109_() && slot.m_150661_() == index) return slot.f_40219_;
            }
            throw new IllegalStateException("No visible belt");
        }

        // Inventory slots 6..35 are hidden storage and must stay empty.
        void hiddenEmpty() {
            // Checks every fake player, not only p, so items leaking into the hidden range of any
            // viewer fail the test.
            for (FakePlayer player : players) for (int i = 6;
                    i < 36; i++) {
                require(player.m_150109_().m_8020_(i).m_41619_(), "Brewing filled hidden inventory " + i);
            }
        }

        @Override
        public void close() {
            // Calls m_6915_ on every player first so no menu still points at the stand while it is
            // cleared and replaced.
            players.forEach(ServerPlayer::m_6915_);
            if (world.m_7702_(pos) instanceof BrewingStandBlockEntity machine) machine.m_6211_();
            world.m_7731_(pos, old, 3);
            if (tag != null && world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_brewing_cycle")
    public static void actualNativeCycleUsesBeltInputsAndReturnsPotionsToPocketsWithExactCallbacks(
            GameTestHelper helper) {
        // The body runs through GameTestEntityChunks.runRegion with the stand's absolute position
        // and 16.
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(helper)) {
                Taken tracker = new Taken(f.p);
                // Unregistered in the finally below even when a require throws; otherwise the
                // listener would stay on the global bus after the test.
                MinecraftForge.EVENT_BUS.register(tracker);
                try {
                    // Uses the first registered InventoryClothingItem with at least eight storage
                    // slots and equips it in the first extra slot of its type, so the three
                    // potions have pockets to go to; if no such item exists, orElseThrow fails the
                    // test.
                    Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(e -> e.get())
                            .filter(i -> i instanceof InventoryClothingItem c && c.storageSlots() >= 8)
                            .findFirst().orElseThrow();
                    f.p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(
                            () -> new IllegalStateException("No data")).setExtraStack(
                                    EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) clothing)
                                            .slotType()), new ItemStack(clothing));
                    // Belt layout: slots 0 to 2 hold one potion each, slot 3 holds two f_42588_
                    // and slot 4 two f_42593_, which belt indexes 0 to 4 then move into the stand.
                    for (int i = 0; i < 3; i++) f.p.m_150109_().m_6836_(i, potion(Potions.f_43599_));
                    f.p.m_150109_().m_6836_(3, new ItemStack(Items.f_42588_, 2));
                    f.p.m_150109_().m_6836_(4, new ItemStack(Items.f_42593_, 2));
                    f.open(f.p);
                    require(f.p.f_36096_ instanceof SurvivalBrewingMenu,
                            "Physical stand retained hidden native inventory");
                    SurvivalBrewingMenu menu = f.menu();
                    for (int i = 0; i < 5; i++) {
                        require(!menu.m_7648_(f.p, f.belt(menu, f.p, i)).m_41619_(), "Belt brew input did not route: " + i);
                    }
                    for (int i = 0; i < 3; i++) {
                        // Each bottle slot must take exactly one potion; the checks rely on the
                        // belt-to-stand mapping keeping bottle i in stand slot i.
                        require(PotionUtils.m_43579_(f.stand.m_8020_(i)) == Potions.f_43599_ &&
                                f.stand.m_8020_(i).m_41613_() == 1, "Bottle input mapping/cap changed");
                    }
                    // One tick starts the cycle; the m_38946_ call on the menu comes before the
                    // reads of brewingTicks and fuel that follow.
                    f.tick(1); menu.m_38946_();
                    require(menu.brewingTicks() == 400 && menu.fuel() == 19, "Native brewing start/fuel data lost");
                    f.tick(100); menu.m_38946_(); require(menu.brewingTicks() == 300, "Live brewing progress stopped");
                    // 1 + 100 + 300 ticks reach the 400 needed, so the cycle completes; each of
                    // the two ingredient and two fuel items must then be down to one, one of each
                    // consumed.
                    f.tick(300);
                    require(f.stand.m_8020_(3).m_41613_() == 1 && f.stand.m_8020_(4).m_41613_() == 1,
                            "Native cycle ingredient/fuel cost changed");
                    for (int i = 0; i < 3; i++) {
                        require(PotionUtils.m_43579_(f.stand.m_8020_(i)) == Potions.f_43602_, "Native potion recipe failed");
                        // Moving stand slot i out must succeed; each take should fire one
                        // PlayerBrewedPotionEvent for p.
                        require(!menu.m_7648_(f.p, i).m_41619_(), "Potion result could not enter pockets");
                    }
                    require(tracker.stacks.size() == 3 && tracker.stacks.stream().allMatch(
                            s -> s.m_41613_() == 1 && PotionUtils.m_43579_(s) == Potions.f_43602_),
                            "Native take callback got empty/wrong potion or duplicated event");
                    require(SurvivorInventory.count(f.p, Items.f_42589_) == 3, "Potion results lost or duplicated");
                    // Belt slots 0 to 5 must all be empty afterwards, which proves the three
                    // potions counted above sit in the clothing pockets rather than the belt.
                    for (int i = 0; i < 6; i++) {
                        require(f.p.m_150109_().m_8020_(i).m_41619_(), "Potion bypassed available pockets");
                    }
                    // Closing must not drop the pocketed potions; the count is taken again after
                    // m_6915_.
                    f.p.m_6915_();
                    require(SurvivorInventory.count(f.p, Items.f_42589_) == 3, "Closing lost potion pocket cache");
                    f.hiddenEmpty();
                    helper.m_177412_();
                } finally {
                    MinecraftForge.EVENT_BUS.unregister(tracker);
                }
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_brewing_access")
    public static void capacityNativeSlotRulesFuelFallbackCursorDistanceRemovalAndCreativeRemainCorrect(
            GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(helper)) {
                f.open(f.p);
                SurvivalBrewingMenu menu = f.menu();
                FakePlayer stranger = f.player();
                // A second fake player, never the menu's owner, must be rejected by m_6875_.
                require(!menu.m_6875_(stranger), "Brewing accepted another inventory owner");
                require(menu.m_38853_(0).m_6641_() == 1 &&
                        menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42590_)) &&
                        !menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42455_)) &&
                        !menu.m_38853_(3).m_5857_(new ItemStack(Items.f_42415_)) &&
                        !menu.m_38853_(4).m_5857_(new ItemStack(Items.f_42413_)),
                        "Native bottle/ingredient/fuel policies lost");
                // Two f_42593_ with both stand slots 3 and 4 empty must go to slot 4, not slot 3.
                f.p.m_150109_().m_6836_(0, new ItemStack(Items.f_42593_, 2));
                menu.m_7648_(f.p, f.belt(menu, f.p, 0));
                require(f.stand.m_8020_(4).m_41613_() == 2 && f.stand.m_8020_(3).m_41619_(),
                        "Fuel no longer has native precedence");
                // With slot 4 full at 64, one more f_42593_ must fall back to ingredient slot 3
                // instead of being refused.
                f.stand.m_6836_(4, new ItemStack(Items.f_42593_, 64));
                f.p.m_150109_().m_6836_(0, new ItemStack(Items.f_42593_));
                menu.m_7648_(f.p, f.belt(menu, f.p, 0));
                require(f.stand.m_8020_(3).m_150930_(Items.f_42593_),
                        "Full fuel slot blocked valid ingredient fallback");
                // This player has no clothing, so filling belt slots 0 to 5 with 64 items each
                // leaves nowhere for a potion; moving it out must return empty and leave the stand
                // slot unchanged.
                for (int i = 0; i < 6; i++) f.p.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64));
                f.stand.m_6836_(0, potion(Potions.f_43623_));
                require(menu.m_7648_(f.p, 0).m_41619_() && PotionUtils.m_43579_(f.stand.m_8020_(0)) ==
                        Potions.f_43623_, "Full capacity consumed potion");
                // Freeing one belt slot is enough for the same move to succeed, and the potion
                // must land in inventory slot 0.
                f.p.m_150109_().m_6836_(0, ItemStack.f_41583_);
                require(!menu.m_7648_(f.p, 0).m_41619_() && PotionUtils.m_43579_(
                        f.p.m_150109_().m_8020_(0)) == Potions.f_43623_, "Free belt slot could not receive potion");
                f.p.m_150109_().m_6836_(1, ItemStack.f_41583_);
                f.stand.m_6836_(1, potion(Potions.f_43612_));
                // Picks the potion in stand slot 1 onto the cursor, then closes with it held; the
                // count of 2 (slot 0 plus the cursor potion) shows the held stack went back into
                // the inventory exactly once.
                menu.m_150399_(1, 0, ClickType.PICKUP, f.p);
                f.p.m_6915_(); menu.m_6877_(f.p);
                require(SurvivorInventory.count(f.p, Items.f_42589_) == 2 &&
                        f.stand.m_8020_(1).m_41619_() && f.stand.m_8020_(3).m_150930_(Items.f_42593_) &&
                        f.stand.m_8020_(4).m_41613_() == 64, "Close lost/duplicated cursor or machine contents");
                f.open(f.p); menu = f.menu(); f.stand.m_6836_(2, potion(Potions.f_43602_));
                // Fifteen blocks east is out of range: m_6875_ must fail and both the move and the
                // click must leave stand slot 2 and the cursor untouched.
                f.p.m_146884_(Vec3.m_82539_(f.pos.m_7918_(15, 0, 0)));
                require(!menu.m_6875_(f.p) && menu.m_7648_(f.p, 2).m_41619_(), "Distant menu writable");
                menu.m_150399_(2, 0, ClickType.PICKUP, f.p);
                require(menu.m_142621_().m_41619_() && !f.stand.m_8020_(2).m_41619_(), "Stale distant click took potion");
                f.p.m_6915_(); f.p.m_146884_(Vec3.m_82539_(f.pos.m_7918_(0, 0, 2))); f.open(f.p); menu = f.menu();
                // Replacing the stand with Blocks.f_50016_ while the menu is open must make
                // m_6875_ fail for the owner.
                f.world.m_7731_(f.pos, Blocks.f_50016_.m_49966_(), 3);
                require(!menu.m_6875_(f.p), "Removed brewing stand retained authority");
                f.p.m_6915_(); f.world.m_7731_(f.pos, Blocks.f_50255_.m_49966_(), 3);
                f.p.m_143403_(GameType.CREATIVE); f.open(f.p);
                // An exact class comparison, so only the plain BrewingStandMenu passes in creative
                // mode, not a subclass of it.
                require(f.p.f_36096_.getClass() == BrewingStandMenu.class, "Creative lost native brewing menu");
                f.hiddenEmpty();
                helper.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_brewing_shared")
    public static void twoViewersShareOneCycleWhichContinuesAfterFirstCloses(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(helper)) {
                FakePlayer second = f.player();
                // The stand is preloaded directly, one potion, one ingredient and one fuel item,
                // so neither viewer supplies inputs.
                f.stand.m_6836_(0, potion(Potions.f_43602_));
                f.stand.m_6836_(3, new ItemStack(Items.f_42501_));
                f.stand.m_6836_(4, new ItemStack(Items.f_42593_));
                f.open(f.p); f.open(second);
                require(second.f_36096_ instanceof SurvivalBrewingMenu, "Second viewer retained native inventory");
                SurvivalBrewingMenu firstMenu = f.menu();
                SurvivalBrewingMenu secondMenu = (SurvivalBrewingMenu) second.f_36096_;
                // 101 ticks leave 300 on both menus, matching the first test: the first tick sets
                // 400 and the next 100 take it to 300.
                f.tick(101); firstMenu.m_38946_(); secondMenu.m_38946_();
                require(firstMenu.brewingTicks() == 300 && secondMenu.brewingTicks() == 300 && firstMenu.fuel() ==
                        secondMenu.fuel(), "Viewers do not share live progress");
                // Only p closes before the remaining 300 ticks, so the cycle must finish with the
                // second viewer's menu still valid.
                f.p.m_6915_(); f.tick(300);
                require(secondMenu.m_6875_(second) && PotionUtils.m_43579_(f.stand.m_8020_(0)) ==
                        Potions.f_43612_, "Native brewing stopped when first menu closed");
                require(!secondMenu.m_7648_(second, 0).m_41619_(), "Second viewer could not take result");
                f.open(f.p);
                // After the second viewer takes the one result, p reopens and must get nothing;
                // the counts of 1 and 0 show the potion exists once.
                require(f.menu().m_7648_(f.p, 0).m_41619_() && SurvivorInventory.count(second, Items.f_42589_) == 1 &&
                        SurvivorInventory.count(f.p, Items.f_42589_) == 0, "Two viewers duplicated one potion");
                second.m_6915_(); require(SurvivorInventory.count(second, Items.f_42589_) == 1, "Second close lost result");
                f.hiddenEmpty();
                helper.m_177412_();
            }
        });
    }
}
