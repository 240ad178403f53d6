/*
 * Game tests for the survival furnace menu on three block types backed by
 * AbstractFurnaceBlockEntity. A Field fixture snapshots the block, its entity data and the game
 * rules at one position, applies the COOP preset, and creates a survival fake player. close
 * restores all of these, so each test body runs in try-with-resources. Tests open a machine by
 * block interaction, drive it by ticking the block entity directly, and move stacks through the
 * menu to check routing, capacity, fuel leftovers, distance, two viewers and stat callbacks.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.SurvivalFurnaceMenu;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalFurnaceGameTests {
    /**
     * A failed check throws, which fails the surrounding game test with the given text.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }

    /**
     * Per-test fixture whose constructor changes world rules; close must run to undo them.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos pos;
        final BlockState old;
        final CompoundTag tag;
        final FakePlayer p;
        final GameRules before;
        Field(GameTestHelper h) {
            world = h.m_177100_();
            pos = h.m_177449_(new BlockPos(2, 2, 2));
            old = world.m_8055_(pos);
            // Entity data is saved so close can reload it after putting the old block back; it is
            // null when no block entity is there.
            tag = world.m_7702_(pos) == null ? null : world.m_7702_(pos).m_187480_();
            // Copy of the rules taken before the COOP preset is applied; close writes it back.
            before = LastDaysRules.rules(world).m_46202_();
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            p = player();
        }
        FakePlayer player() {
            // The override sends m_6278_ to the player's stats object, where the tests read the
            // output stat with m_13015_.
            FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "MachineSurvivor")) {
                @Override
                public void m_6278_(Stat<?> stat, int amount) {
                    this.m_8951_().m_13023_(this, stat, amount);
                }
            };
            p.m_143403_(GameType.SURVIVAL);
            // Starts at pos offset by (0,0,2); the distance test later moves the player 15 blocks
            // along X and back.
            p.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
            return p;
        }
        /**
         * Closes the open menu and empties the old machine, then sets air before the new block.
         * This gives each kind a fresh block entity with no leftover contents.
         */
        void place(Block block) {
            p.m_6915_();
            if (world.m_7702_(pos) instanceof AbstractFurnaceBlockEntity oldMachine) oldMachine.m_6211_();
            world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(pos, block.m_49966_(), 3);
        }
        void open(FakePlayer actor) {
            world.m_8055_(pos).m_60664_(world, actor, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.SOUTH, pos, false));
        }
        /**
         * The casts assume open() produced the expected menu and block entity; otherwise they
         * throw ClassCastException.
         */
        SurvivalFurnaceMenu menu() { return (SurvivalFurnaceMenu) p.f_36096_; }
        AbstractFurnaceBlockEntity machine() { return (AbstractFurnaceBlockEntity) world.m_7702_(pos); }
        /**
         * Calls the static furnace tick count times, apart from world ticking, so progress is
         * exact.
         */
        void tick(int count) { for (int i = 0; i < count; i++) AbstractFurnaceBlockEntity.m_155013_(world, pos, world.m_8055_(pos), machine()); }
        /**
         * Indices 6 to 35 must all be empty, so nothing may land outside the first six inventory
         * slots.
         */
        void hiddenEmpty(FakePlayer actor) { for (int i = 6; i < 36; i++) require(actor.m_150109_().m_8020_(i).m_41619_(), "Machine wrote hidden native inventory"); }
        /**
         * Finds the menu slot number that shows a given player inventory index, by matching
         * container and container index; throws if the menu does not show it.
         */
        int belt(SurvivalFurnaceMenu menu, FakePlayer actor, int index) {
            for (Slot slot : menu.f_38839_) if (slot.f_40218_ == actor.m_150109_() && slot.m_150661_() == index) return slot.f_40219_;
            throw new IllegalStateException("No shared belt slot");
        }
        @Override
        public void close() {
            // Undoes the setup: close the menu, empty the machine, restore the old block and its
            // saved data, then copy back the saved rules.
            p.m_6915_();
            if (world.m_7702_(pos) instanceof AbstractFurnaceBlockEntity machine) machine.m_6211_();
            world.m_7731_(pos, old, 3);
            if (tag != null && world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag);
            LastDaysRules.rules(world).m_46176_(before, world.m_7654_());
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_furnace_family")
    public static void threeNativeMachinesAcceptBeltMaterialsCookConsumeFuelAndAwardResultCallbacks(GameTestHelper h) {
        // The fixture is opened and closed inside the runRegion body, 16 around the test origin.
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                Block[] blocks = {Blocks.f_50094_, Blocks.f_50619_, Blocks.f_50620_};
                // All three kinds share one Field. place() resets the block between kinds, and
                // each opened menu's kind() must equal the loop index.
                for (int kind = 0; kind < 3; kind++) {
                    f.place(blocks[kind]);
                    f.p.m_150109_().m_6211_();
                    // Kind 2 uses its own input and output pair; kinds 0 and 1 share one.
                    Item input = kind == 2 ? Items.f_151050_ : Items.f_42579_;
                    Item output = kind == 2 ? Items.f_42416_ : Items.f_42580_;
                    // The stat value is read before cooking, so the final check expects exactly
                    // one more.
                    int previous = f.p.m_8951_().m_13015_(Stats.f_12981_.m_12902_(output));
                    // Input goes in inventory index 0 and fuel in index 1. belt() then turns these
                    // indices into menu slot numbers for m_7648_.
                    f.p.m_150109_().m_6836_(0, new ItemStack(input));
                    f.p.m_150109_().m_6836_(1, new ItemStack(Items.f_42413_));
                    f.open(f.p);
                    require(f.p.f_36096_ instanceof SurvivalFurnaceMenu && f.menu().kind() == kind, "Native machine did not open correct shared menu");
                    SurvivalFurnaceMenu menu = f.menu();
                    // A non-empty return from m_7648_ on each belt slot is taken as a successful
                    // move into the machine.
                    require(!menu.m_7648_(f.p, f.belt(menu, f.p, 0)).m_41619_() && !menu.m_7648_(f.p, f.belt(menu, f.p, 1)).m_41619_(), "Belt ingredient/fuel routing failed");
                    f.tick(50);
                    // m_38946_ runs before the lit and progress getters are read after 50 ticks.
                    menu.m_38946_();
                    require(menu.isLit() && menu.burningProgress() > 0 && menu.cookingProgress() > 0, "Native live cooking/fuel progress lost");
                    // Single ticks, up to 200 more, stop as soon as output slot 2 is filled.
                    for (int i = 0; i < 200 && f.machine().m_8020_(2).m_41619_(); i++) f.tick(1);
                    require(f.machine().m_8020_(0).m_41619_() && f.machine().m_8020_(1).m_41619_() && f.machine().m_8020_(2).m_150930_(output), "Native machine cooking/fuel consumption changed");
                    // RecipesUsed must be non-empty after cooking and empty once the result is
                    // taken through menu slot 2. Together with the stat rising by one, this shows
                    // that taking the result ran the callback.
                    require(!f.machine().m_187482_().m_128469_("RecipesUsed").m_128456_(), "Native recipe/XP record not produced");
                    // SurvivorInventory.count must find exactly one output among the player's
                    // belongings.
                    require(!menu.m_7648_(f.p, 2).m_41619_() && SurvivorInventory.count(f.p, output) == 1, "Cooked result escaped belongings");
                    require(f.machine().m_187482_().m_128469_("RecipesUsed").m_128456_() && f.p.m_8951_().m_13015_(Stats.f_12981_.m_12902_(output)) == previous + 1, "Native result XP/recipe/stat callback lost");
                    f.hiddenEmpty(f.p);
                }
                h.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_furnace_capacity")
    public static void fullAndPartialCapacityFuelBucketCloseDistanceAndCreativeRemainNative(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                f.place(Blocks.f_50094_);
                f.open(f.p);
                SurvivalFurnaceMenu menu = f.menu();
                // Slot checks: one item is accepted in slot 1 and another refused, m_5866_ gives 1
                // for a third, and slot 2 refuses insertion.
                require(menu.m_38853_(1).m_5857_(new ItemStack(Items.f_42448_)) && !menu.m_38853_(1).m_5857_(new ItemStack(Items.f_42415_)) && menu.m_38853_(1).m_5866_(new ItemStack(Items.f_42446_)) == 1 && !menu.m_38853_(2).m_5857_(new ItemStack(Items.f_42416_)), "Native fuel/result restrictions changed");
                // Indices 0..5 are filled with 64 each, so the 4-item result has nowhere to go and
                // must stay whole in the machine.
                for (int i = 0; i < 6; i++) f.p.m_150109_().m_6836_(i, new ItemStack(Items.f_42594_, 64));
                f.machine().m_6836_(2, new ItemStack(Items.f_42416_, 4));
                require(menu.m_7648_(f.p, 2).m_41619_() && f.machine().m_8020_(2).m_41613_() == 4, "Full machine result was lost");
                // Index 0 then holds 62 of the result item. Only 2 fit to reach 64, so 2 stay in
                // the machine.
                f.p.m_150109_().m_6836_(0, new ItemStack(Items.f_42416_, 62));
                require(!menu.m_7648_(f.p, 2).m_41619_() && f.machine().m_8020_(2).m_41613_() == 2 && f.p.m_150109_().m_8020_(0).m_41613_() == 64, "Partial machine result transfer changed quantity");
                f.machine().m_6836_(0, new ItemStack(Items.f_151050_, 2));
                f.machine().m_6836_(1, new ItemStack(Items.f_42448_));
                // One tick after fuel is set in slot 1, slot 1 must hold Items.f_42446_, the item
                // m_5866_ limited to 1 above.
                f.tick(1);
                require(f.machine().m_8020_(1).m_150930_(Items.f_42446_), "Native lava fuel did not leave bucket in machine");
                // 15 blocks along X makes m_6875_ false. Quick-move and a stale PICKUP click must
                // then leave 2 in the result slot.
                f.p.m_146884_(Vec3.m_82539_(f.pos.m_7918_(15, 0, 0)));
                require(!menu.m_6875_(f.p) && menu.m_7648_(f.p, 2).m_41619_(), "Machine lost distance guard");
                menu.m_150399_(2, 0, ClickType.PICKUP, f.p);
                require(f.machine().m_8020_(2).m_41613_() == 2, "Distant stale click took result");
                // The menu is closed, then m_6877_ runs on it again; machine contents must stay at
                // 2 input, the fuel leftover and 2 result.
                f.p.m_6915_();
                menu.m_6877_(f.p);
                require(f.machine().m_8020_(0).m_41613_() == 2 && f.machine().m_8020_(1).m_150930_(Items.f_42446_) && f.machine().m_8020_(2).m_41613_() == 2, "Closing machine returned, lost or duplicated its contents");
                f.hiddenEmpty(f.p);
                // Back at the start position in CREATIVE mode, opening must yield exactly
                // FurnaceMenu, not the survival menu.
                f.p.m_146884_(Vec3.m_82539_(f.pos.m_7918_(0, 0, 2)));
                f.p.m_143403_(GameType.CREATIVE);
                f.open(f.p);
                require(f.p.f_36096_.getClass() == FurnaceMenu.class, "Creative furnace menu replaced");
                h.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_furnace_two_players")
    public static void twoSharedViewersCannotDuplicateAndCookingContinuesAfterOneCloses(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                f.place(Blocks.f_50619_);
                // This second player is closed in finally because Field.close only closes p.
                FakePlayer other = f.player();
                try {
                    // Two inputs and one fuel item go straight into the machine, so both results
                    // must come from one fuel load.
                    f.machine().m_6836_(0, new ItemStack(Items.f_42579_, 2));
                    f.machine().m_6836_(1, new ItemStack(Items.f_42413_));
                    f.open(f.p);
                    SurvivalFurnaceMenu first = f.menu();
                    f.open(other);
                    require(other.f_36096_ instanceof SurvivalFurnaceMenu, "Second viewer lost shared menu");
                    SurvivalFurnaceMenu second = (SurvivalFurnaceMenu) other.f_36096_;
                    // 100 ticks must finish exactly one result.
                    f.tick(100);
                    require(f.machine().m_8020_(2).m_41613_() == 1, "First smoker cycle did not complete");
                    // Both menus show the same machine. The first viewer's move takes the single
                    // result, so the second must find nothing.
                    require(!first.m_7648_(f.p, 2).m_41619_() && second.m_7648_(other, 2).m_41619_(), "Two menus copied one result");
                    f.p.m_6915_();
                    // After the first viewer closes, the second menu must stay valid and cooking
                    // must go on for the remaining input.
                    require(second.m_6875_(other), "Closing first viewer invalidated second");
                    f.tick(100);
                    // One output per player and an empty input slot show that two inputs made two
                    // results, none copied.
                    require(!second.m_7648_(other, 2).m_41619_() && SurvivorInventory.count(f.p, Items.f_42580_) == 1 && SurvivorInventory.count(other, Items.f_42580_) == 1 && f.machine().m_8020_(0).m_41619_(), "Cooking stopped or duplicated after close");
                    f.hiddenEmpty(f.p);
                    f.hiddenEmpty(other);
                    h.m_177412_();
                } finally {
                    other.m_6915_();
                }
            }
        });
    }
}
