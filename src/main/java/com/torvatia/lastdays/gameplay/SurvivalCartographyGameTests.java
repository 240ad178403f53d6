/*
 * Game tests for a survival cartography table, driven by fake players on a real cartography table
 * block. Each test builds a Field, which swaps in the table, spawns survival fake players next to
 * it and restores the old block when closed. Tests open the table by using the block, which must
 * yield a SurvivalProcessingMenu. They then move maps and materials in through belt slots 0–5,
 * take results by shift-move or cursor click, and check map IDs, map data, returned inputs and
 * that inventory slots 6–35 stay empty.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.SurvivalProcessingMenu;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalCartographyGameTests {
    /**
     * Fails the game test by throwing; the message names the broken expectation.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Per-test fixture that owns the table position, the block state and block entity data it
     * replaced, and every fake player it made; try-with-resources closes it.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos pos;
        final BlockState old;
        final CompoundTag tag;
        final List<FakePlayer> players = new ArrayList<>();
        final FakePlayer actor;

        Field(GameTestHelper helper) {
            world = helper.m_177100_();
            pos = helper.m_177449_(new BlockPos(2, 2, 2));
            old = world.m_8055_(pos);
            // Saves block entity data only if one exists, so close() can put it back; null means
            // there is nothing to restore.
            tag = world.m_7702_(pos) == null ? null : world.m_7702_(pos).m_187480_();
            // Flag 3 places the table with block update and client notification, the same flags
            // close() uses to restore.
            world.m_7731_(pos, Blocks.f_50621_.m_49966_(), 3);
            actor = player();
        }

        FakePlayer player() {
            FakePlayer created = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "CartographySurvivor"));
            created.m_143403_(GameType.SURVIVAL);
            // Each player stands two blocks along z from the table, which keeps the reach check
            // passing until a test moves them.
            created.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
            players.add(created);
            return created;
        }

        /**
         * Opens the table the way a right-click would, through the block state's use handler with
         * a hit on the top face, so any menu substitution for survival players runs.
         */
        void open(FakePlayer player) {
            world.m_8055_(pos).m_60664_(
                    world,
                    player,
                    InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        }

        /**
         * Reads the actor's open container; the cast fails loudly if the table gave any other menu
         * type.
         */
        SurvivalProcessingMenu menu() {
            return (SurvivalProcessingMenu) actor.f_36096_;
        }

        ItemStack map(int x, byte scale) {
            // Creates a fresh filled map centred on x and z -200 in this world, so different x
            // values give maps with their own IDs and saved data.
            return MapItem.m_42886_(world, x, -200, scale, true, false);
        }

        /**
         * Puts the stack into inventory slot belt, finds the menu slot backed by that same
         * inventory index, and shift-moves it. A non-empty return shows the menu routed it into an
         * input; a belt with no menu slot is an error.
         */
        void put(SurvivalProcessingMenu menu, FakePlayer player, int belt, ItemStack stack) {
            player.m_150109_().m_6836_(belt, stack);
            for (Slot slot : menu.f_38839_) {
                if (slot.f_40218_ == player.m_150109_() && slot.m_150661_() == belt) {
                    require(!menu.m_7648_(player, slot.f_40219_).m_41619_(), "Map input did not route");
                    return;
                }
            }
            throw new IllegalStateException("No visible belt");
        }

        void hiddenEmpty() {
            for (FakePlayer player : players) {
                // Slots 6 to 35 are the player inventory slots the menu does not show, so any item
                // landing there was placed out of reach.
                for (int slot = 6; slot < 36; slot++) {
                    require(
                            player.m_150109_().m_8020_(slot).m_41619_(),
                            "Cartography filled hidden native slot " + slot);
                }
            }
        }

        @Override
        public void close() {
            // Closes every player's container first so their menus return inputs before the table
            // block is replaced.
            players.forEach(ServerPlayer::m_6915_);
            world.m_7731_(pos, old, 3);
            // Block entity data is loaded back only if a block entity exists after restoring the
            // old state.
            if (tag != null && world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag);
        }
    }

    /**
     * Searches menu slots from 3 upward, past the two inputs and the result, for a filled map with
     * the given ID, so it finds maps the player holds, not the ones being processed.
     */
    private static ItemStack owned(SurvivalProcessingMenu menu, int id) {
        for (int i = 3; i < menu.f_38839_.size(); i++) {
            ItemStack stack = menu.m_38853_(i).m_7993_();
            if (stack.m_150930_(Items.f_42573_) && java.util.Objects.equals(MapItem.m_151131_(stack), id)) {
                return stack;
            }
        }
        throw new IllegalStateException("Processed map absent from belongings: " + id);
    }

    /**
     * Same search as owned, but returns the first held filled map whose ID differs from oldId;
     * used to find a newly processed map.
     */
    private static ItemStack otherOwned(SurvivalProcessingMenu menu, int oldId) {
        for (int i = 3; i < menu.f_38839_.size(); i++) {
            ItemStack stack = menu.m_38853_(i).m_7993_();
            if (stack.m_150930_(Items.f_42573_)
                    && !java.util.Objects.equals(MapItem.m_151131_(stack), oldId)) {
                return stack;
            }
        }
        throw new IllegalStateException("New processed map ID absent from belongings");
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_cartography_recipes")
    public static void copiesScaleAndCursorLockUpdateTheActuallyOwnedMapDataWithoutMutatingOriginal(GameTestHelper helper) {
        // The whole body runs inside GameTestEntityChunks.runRegion, and the Field closes before
        // that call returns.
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field field = new Field(helper)) {
            ItemStack base = field.map(200, (byte) 0);
            int originalId = MapItem.m_151131_(base);
            MapItemSavedData original = MapItem.m_42853_(base, field.world);
            // Paints two pixels into the original map so the later checks can detect a changed or
            // shared colour array.
            original.m_164803_(1, 2, (byte) 31);
            original.m_164803_(3, 4, (byte) 17);

            field.open(field.actor);
            require(field.actor.f_36096_ instanceof SurvivalProcessingMenu
                    && field.menu().kind() == 2,
                    "Native cartography retained vanilla inventory");
            SurvivalProcessingMenu menu = field.menu();

            // Copy: map plus copy material must preview a stack of 2 carrying the same ID, because
            // copying duplicates the item, not the map data.
            field.put(menu, field.actor, 0, base);
            field.put(menu, field.actor, 1, new ItemStack(Items.f_42676_));
            require(menu.m_38853_(2).m_7993_().m_41613_() == 2
                            && java.util.Objects.equals(
                            MapItem.m_151131_(menu.m_38853_(2).m_7993_()), originalId),
                    "Native copy preview differs");
            menu.m_7648_(field.actor, 2);
            // After taking the copy the player holds exactly 2 filled maps, as one stack of 2 with
            // originalId, and both inputs are empty, so nothing was duplicated or lost.
            require(SurvivorInventory.count(field.actor, Items.f_42573_) == 2
                            && owned(menu, originalId).m_41613_() == 2
                            && !menu.m_38853_(0).m_6657_()
                            && !menu.m_38853_(1).m_6657_(),
                    "Copy recipe duplicated input or lost owned maps");

            // Takes one of the two copies back out of the belongings and places it straight into
            // input 0, leaving one original copy held.
            ItemStack one = menu.extractMatching(owned(menu, originalId).m_41777_(), 1);
            menu.m_38853_(0).m_269060_(one);
            field.put(menu, field.actor, 1, new ItemStack(Items.f_42516_));
            // The scale preview carries the map_scale_direction tag; taking the result must drop
            // it and make new data with scale 1, while the original data stays at scale 0.
            require(menu.m_38853_(2).m_7993_().m_41784_().m_128441_("map_scale_direction"),
                    "Native scale preview lacks marker");
            menu.m_7648_(field.actor, 2);
            ItemStack scaled = otherOwned(menu, originalId).m_41777_();
            int scaledId = MapItem.m_151131_(scaled);
            require(MapItem.m_42853_(scaled, field.world).f_77890_ == 1
                            && original.f_77890_ == 0
                            && !scaled.m_41784_().m_128441_("map_scale_direction"),
                    "Shift insertion retained unprocessed scaling metadata/old map data");

            MapItemSavedData scaledData = MapItem.m_42853_(scaled, field.world);
            // Paints the scaled map before locking, so the colour comparison proves the lock
            // copied the live data.
            scaledData.m_164803_(5, 6, (byte) 43);
            byte[] colors = scaledData.f_77891_.clone();
            menu.m_38853_(0).m_269060_(menu.extractMatching(scaled, 1));
            field.put(menu, field.actor, 1, new ItemStack(Items.f_42027_));
            // Lock is taken with a pickup click on the result slot, so the result ends up on the
            // cursor instead of in the belongings.
            menu.m_150399_(
                    2, 0, ClickType.PICKUP, field.actor);
            ItemStack locked = menu.m_142621_().m_41777_();
            int lockedId = MapItem.m_151131_(locked);
            MapItemSavedData lockedData = MapItem.m_42853_(locked, field.world);
            // A locked map needs a new ID with the locked flag, scale 1 and identical colours. The
            // scaled source must stay unlocked, and the map_to_lock tag must be gone.
            require(lockedId != scaledId
                            && lockedData.f_77892_
                            && lockedData.f_77890_ == 1
                            && Arrays.equals(colors, lockedData.f_77891_)
                            && !scaledData.f_77892_
                            && !locked.m_41784_().m_128441_("map_to_lock"),
                    "Native cursor lock did not process actual map or mutated original");

            // Closing must return the cursor map. Count check: 2 copies minus 1 taken for scaling
            // leaves 1 original, the scaled map was used up by the lock, and the locked map comes
            // back, giving 2.
            field.actor.m_6915_();
            require(SurvivorInventory.count(field.actor, Items.f_42573_) == 2,
                    "Close lost/duplicated copied and locked maps");
            field.open(field.actor);
            owned(field.menu(), originalId);
            owned(field.menu(), lockedId);
            field.hiddenEmpty();
            helper.m_177412_();
        }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_cartography_capacity")
    public static void prefilledFullCapacityScaleLimitModMapGuardAndNativeAuthorityRemainCorrect(
            GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field field = new Field(helper)) {
            ItemStack base = field.map(400, (byte) 0);
            int oldId = MapItem.m_151131_(base);
            // Fills belt slots 0–5 with full stacks so there is no room for a processed result.
            for (int slot = 0; slot < 6; slot++) {
                field.actor.m_150109_().m_6836_(
                        slot, new ItemStack(Items.f_41905_, 64));
            }
            // Opens a plain CartographyTableMenu already holding the map and 2 paper; the test
            // requires it to arrive as a SurvivalProcessingMenu with those inputs, and no items
            // may land in hidden slots.
            field.actor.m_5893_(new SimpleMenuProvider((id, inventory, who) -> {
                CartographyTableMenu cartographyMenu = new CartographyTableMenu(
                        id,
                        inventory,
                        ContainerLevelAccess.m_39289_(field.world, field.pos));
                cartographyMenu.m_38853_(0).m_269060_(base);
                cartographyMenu.m_38853_(1)
                        .m_269060_(new ItemStack(Items.f_42516_, 2));
                return cartographyMenu;
            }, Component.m_237113_("Pre-filled cartography")));
            require(field.actor.f_36096_ instanceof SurvivalProcessingMenu,
                    "Pre-filled native map source not adapted");
            SurvivalProcessingMenu menu = field.menu();
            ItemStack preview = menu.m_38853_(2).m_7993_().m_41777_();
            field.hiddenEmpty();

            // With a full belt, shift-taking the result must do nothing: same preview, 2 paper
            // left, and the source data still at scale 0.
            require(menu.m_7648_(
                                    field.actor, 2)
                            .m_41619_()
                            && ItemStack.m_150942_(
                            preview, menu.m_38853_(2).m_7993_())
                            && menu.m_38853_(1).m_7993_().m_41613_() == 2
                            && MapItem.m_151128_(oldId, field.world).f_77890_ == 0,
                    "Full capacity processed/consumed a map");
            // Input 0 must refuse the mod's region_map item and input 1 must refuse an invalid
            // material.
            require(!menu.m_38853_(0).m_5857_(
                                    new ItemStack(LDItems.ITEMS_BY_NAME
                                            .get("region_map")
                                            .get()))
                            && !menu.m_38853_(1)
                            .m_5857_(new ItemStack(Items.f_42415_)),
                    "Cartography accepts mod navigation map/invalid material");
            // Freeing belt slot 0 makes room, so the same shift-take now succeeds and belt slot 0
            // holds data at scale 1.
            field.actor.m_150109_().m_6836_(0, ItemStack.f_41583_);
            require(
                    !menu.m_7648_(
                                    field.actor,
                                    2)
                            .m_41619_()
                            && MapItem.m_42853_(field.actor.m_150109_().m_8020_(0), field.world).f_77890_ == 1,
                    "Free belt could not receive processed map");
            // Freeing belt slot 1 gives the leftover paper somewhere to go: 2 paper minus 1 used
            // leaves 1 after closing.
            field.actor.m_150109_().m_6836_(1, ItemStack.f_41583_);
            field.actor.m_6915_();
            require(SurvivorInventory.count(field.actor, Items.f_42516_) == 1,
                    "Close lost leftover paper");

            field.actor.m_150109_().m_6211_();
            field.open(field.actor);
            menu = field.menu();
            // A scale-4 map with paper must give no result, since 4 is treated as the maximum
            // scale.
            menu.m_38853_(0).m_269060_(field.map(600, (byte) 4));
            menu.m_38853_(1).m_269060_(new ItemStack(Items.f_42516_));
            require(!menu.m_38853_(2)
                            .m_6657_(), "Native maximum scale bypassed");

            FakePlayer stranger = field.player();
            // A menu opened by the actor must be invalid for any other player.
            require(!menu.m_6875_(stranger), "Map service accepted another owner");
            // Moving the actor 15 blocks away must make the menu invalid, and both shift-move and
            // click on input 0 must then leave the input in place.
            field.actor.m_146884_(Vec3.m_82539_(field.pos.m_7918_(15, 0, 0)));
            require(!menu.m_6875_(field.actor)
                            && menu.m_7648_(
                            field.actor, 0)
                            .m_41619_(),
                    "Distant map menu writable");
            menu.m_150399_(
                    0,
                    0,
                    ClickType.PICKUP,
                    field.actor);
            require(menu.m_142621_().m_41619_(), "Stale map click took input");

            field.actor.m_6915_();
            field.actor.m_146884_(Vec3.m_82539_(field.pos.m_7918_(0, 0, 2)));
            field.open(field.actor);
            menu = field.menu();
            // Replacing the table block while the menu is open must make the menu invalid.
            field.world.m_7731_(field.pos, Blocks.f_50016_.m_49966_(), 3);
            require(!menu.m_6875_(field.actor),
                    "Removed cartography retained authority");

            field.actor.m_6915_();
            field.world.m_7731_(field.pos, Blocks.f_50621_.m_49966_(), 3);
            // In creative mode the table must open the plain CartographyTableMenu class, not the
            // survival menu.
            field.actor.m_143403_(GameType.CREATIVE);
            field.open(field.actor);
            require(field.actor.f_36096_.getClass()
                            == CartographyTableMenu.class,
                    "Creative lost native cartography");
            field.hiddenEmpty();
            helper.m_177412_();
        }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_cartography_customers")
    public static void twoCustomersRetainPrivateMapIdsAndUnpaidInputsOnClose(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field field = new Field(helper)) {
            // Two players share one table; the maps at x 800 and -800 give them distinct IDs so
            // mix-ups show up.
            FakePlayer other = field.player();
            ItemStack firstMap = field.map(800, (byte) 0);
            ItemStack secondMap = field.map(-800, (byte) 0);
            int firstId = MapItem.m_151131_(firstMap);
            int secondId = MapItem.m_151131_(secondMap);
            field.open(field.actor);
            field.open(other);
            SurvivalProcessingMenu firstMenu = field.menu();
            SurvivalProcessingMenu secondMenu = (SurvivalProcessingMenu) other.f_36096_;

            field.put(firstMenu, field.actor, 0, firstMap);
            field.put(firstMenu, field.actor, 1, new ItemStack(Items.f_42516_));
            field.put(secondMenu, other, 0, secondMap);
            field.put(secondMenu, other, 1, new ItemStack(Items.f_42027_));

            // Closing the first player's menu must not end or empty the second player's menu.
            field.actor.m_6915_();
            require(secondMenu.m_6875_(other)
                            && java.util.Objects.equals(
                            MapItem.m_151131_(secondMenu.m_38853_(0).m_7993_()), secondId),
                    "First customer close affected second map");
            require(!secondMenu.m_7648_(other, 2).m_41619_(),
                    "Second map lock failed");
            // The second player's shift-lock must make a new locked map and leave the data under
            // secondId unlocked.
            ItemStack locked = otherOwned(secondMenu, secondId);
            require(MapItem.m_42853_(locked, field.world).f_77892_
                    && !MapItem.m_151128_(secondId, field.world).f_77892_,
                    "Shift-lock modified wrong map data");

            other.m_6915_();
            // Count check after both close: the first player gets back the unprocessed map and 1
            // paper. The second player holds only the locked map, since the source map was used
            // up, and the first map's data was never locked.
            require(SurvivorInventory.count(field.actor, Items.f_42573_) == 1
                            && SurvivorInventory.count(field.actor, Items.f_42516_) == 1
                            && SurvivorInventory.count(other, Items.f_42573_) == 1
                            && !MapItem.m_151128_(firstId, field.world).f_77892_,
                    "Customer map inputs/results lost/duplicated");
            field.open(field.actor);
            owned(field.menu(), firstId);
            field.hiddenEmpty();
            helper.m_177412_();
        }
        });
    }

}
