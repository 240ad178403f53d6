/*
 * Game tests for a real shulker box that survival fake players share through WorldContainerMenu.
 * Field places the box with a block entity that counts open and close calls, records the earlier
 * blocks and tile data at pos and pos.m_7494_(), creates players and opens the box by a simulated
 * block use, and restores everything in close(). The first test covers two viewers: one shared
 * container, transfers that neither duplicate nor vanish, items going into clothing pockets,
 * persisted contents, and a viewer count that stays balanced when a menu is closed twice. The
 * second covers nested-item rejection through click, drag, shift and swap, parity with
 * ShulkerBoxSlot, a menu built in client shape, distance, cursor return on close, and creative
 * mode.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.WorldContainerMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.ShulkerBoxSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ShulkerInventoryGameTests {
    /**
     * A failed check throws, which fails the game test with the given message.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }
    /**
     * AutoCloseable so that try-with-resources restores the world even when a require throws
     * partway through a test.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world; final BlockPos pos;
        final Map<BlockPos, BlockState> old = new HashMap<>();
        final Map<BlockPos, CompoundTag> tiles = new HashMap<>();
        final List<FakePlayer> players = new ArrayList<>();
        /**
         * openers goes up and down through the overridden hooks of the anonymous entity below.
         * Every balanced open/close sequence must bring it back to 0.
         */
        final ShulkerBoxBlockEntity box; int openers;
        Field(GameTestHelper helper) {
            world = helper.m_177100_(); pos = helper.m_177449_(new BlockPos(2, 2, 2));
            for (BlockPos point : new BlockPos[]{pos, pos.m_7494_()}) {
                old.put(point, world.m_8055_(point));
                var tile = world.m_7702_(point);
                // Tile data is stored only where a block entity existed, so close() reloads data
                // only at those positions.
                if (tile != null) tiles.put(point, tile.m_187480_());
            }
            var state = Blocks.f_50524_.m_49966_(); world.m_7731_(pos, state, 3);
            world.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            // The anonymous subclass calls super first, so the block's own open and close
            // behaviour still runs, and then adjusts openers.
            box = new ShulkerBoxBlockEntity(pos, state) {
                @Override public void m_5856_(Player player) { super.m_5856_(player); openers++; }
                @Override public void m_5785_(Player player) { super.m_5785_(player); openers--; }
            };
            // The menus' container is later compared by identity with this exact instance, so it
            // has to be the entity the world holds.
            world.m_151523_(box);
        }
        FakePlayer player() {
            // A random UUID on every call keeps each fake player distinct, so two viewers of the
            // same box are separate players.
            FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "ShulkerCheck"));
            // Standing two blocks along z keeps the player within reach. The second test moves the
            // player 20 blocks away to check the distance rule.
            player.m_143403_(GameType.SURVIVAL); player.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
            // Tracked so that close() can close each player's menu before the blocks are restored.
            players.add(player); return player;
        }
        /**
         * Opens through the block state's use path, with a hit on the UP face at the block centre,
         * just as a player click would.
         */
        void open(FakePlayer player) {
            world.m_8055_(pos).m_60664_(world, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        }
        @Override public void close() {
            // Menus close first, so their close hooks run while the counting box is still in the
            // world. After that, the states and tile data are restored.
            players.forEach(ServerPlayer::m_6915_);
            old.forEach((point, state) -> world.m_7731_(point, state, 3));
            // Tile data is reloaded after the states are set, because placing a state can replace
            // the block entity at that position.
            tiles.forEach((point, tag) -> { var tile = world.m_7702_(point); if (tile != null) tile.m_142466_(tag); });
        }
    }
    /**
     * Inventory indices 6 to 35 must stay empty after shulker use. Only indices 0 to 5 may receive
     * items.
     */
    private static void noHidden(FakePlayer player) {
        for (int i = 6; i < 36; i++) require(player.m_150109_().m_8020_(i).m_41619_(), "Shulker filled hidden native slot " + i);
    }

    @GameTest(m_177046_="weapon_test_empty", m_177042_=100, m_177043_="lastdays_shulker_shared")
    public static void twoPlayersUseActualShulkerWithPocketsAndBalancedViewers(GameTestHelper helper) {
        try (Field field = new Field(helper)) {
            FakePlayer first = field.player(), second = field.player();
            // Picks the first registered InventoryClothingItem with at least 4 storage slots.
            // orElseThrow fails the test if there is none.
            Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get())
                    .filter(item -> item instanceof InventoryClothingItem c && c.storageSlots() >= 4).findFirst().orElseThrow();
            // Only the first player gets this clothing, in the first extra slot of its type, so
            // only that player has pockets.
            first.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No data"))
                    .setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
            // Box slot 0 holds 3 of one item and slot 1 holds 2 of another. The later counts check
            // against these numbers.
            field.box.m_6836_(0, new ItemStack(Items.f_42410_, 3)); field.box.m_6836_(1, new ItemStack(Items.f_42417_, 2));
            field.open(first); field.open(second);
            // Two physical opens must each yield a WorldContainerMenu and raise openers to exactly
            // 2.
            require(first.f_36096_ instanceof WorldContainerMenu && second.f_36096_ instanceof WorldContainerMenu && field.openers == 2, "Two physical shulker opens did not use balanced shared menus");
            var firstMenu = (WorldContainerMenu) first.f_36096_;
            var secondMenu = (WorldContainerMenu) second.f_36096_;
            require(firstMenu.m_39261_() == field.box && secondMenu.m_39261_() == field.box && firstMenu.externalSlotCount() == 27, "Physical shulker identity/size lost");
            // After m_7648_ on slot 0 through the first menu, the first menu must count all 3
            // items, box slot 0 must be empty, and the second viewer's slot 0 must show nothing
            // left behind.
            firstMenu.m_7648_(first, 0);
            require(firstMenu.countAvailable(Items.f_42410_) == 3 && field.box.m_8020_(0).m_41619_() && secondMenu.m_38853_(0).m_7993_().m_41619_(), "Shared transfer lost/duplicated contents or left stale source");
            // The same call on slot 0 from the second viewer must return empty, so the moved stack
            // cannot be taken twice.
            require(secondMenu.m_7648_(second, 0).m_41619_(), "Second viewer retrieved removed contents");
            // Indices 0 to 5 of the first player stay empty, which shows the 3 items went into
            // clothing storage and not the base slots.
            for (int i = 0; i < 6; i++) require(first.m_150109_().m_8020_(i).m_41619_(), "Available clothing pockets were bypassed");
            secondMenu.m_7648_(second, 1); require(SurvivorInventory.count(second, Items.f_42417_) == 2, "Second viewer could not retrieve gold");
            // The menu is closed through the player and then again directly. The second close must
            // not decrement, so openers stays at 1 for the other viewer.
            first.m_6915_(); firstMenu.m_6877_(first); require(field.openers == 1, "Repeated close changed another viewer count");
            require(SurvivorInventory.count(first, Items.f_42410_) == 3, "Closing discarded pocket contents");
            // The box is saved and loaded into a fresh entity to check that the persisted data has
            // no removed contents.
            CompoundTag saved = field.box.m_187480_(); var restored = new ShulkerBoxBlockEntity(field.pos, field.box.m_58900_()); restored.m_142466_(saved);
            require(restored.m_7983_(), "Native shulker save retained removed contents");
            second.m_6915_(); require(field.openers == 0, "Final shulker close leaked viewer count");
            noHidden(first); noHidden(second); helper.m_177412_();
        }
    }
    @GameTest(m_177046_="weapon_test_empty", m_177042_=100, m_177043_="lastdays_shulker_rules")
    public static void nestedBoxesClicksShiftDragDistanceAndCreativeKeepNativeRules(GameTestHelper helper) {
        try (Field field = new Field(helper)) {
            FakePlayer player = field.player();
            field.box.m_6836_(0, new ItemStack(Items.f_42410_, 2)); field.world.m_7731_(field.pos.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
            // With a block at pos.m_7494_(), the open must leave the player's default menu in
            // place and register no opener.
            field.open(player); require(player.f_36096_ == player.f_36095_ && field.openers == 0, "Blocked shulker lid bypassed native provider");
            field.world.m_7731_(field.pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3); field.open(player);
            require(player.f_36096_ instanceof WorldContainerMenu, "Shulker did not use shared inventory");
            var menu = (WorldContainerMenu) player.f_36096_;
            // Each of these three items must be refused by slot 2. Every way of inserting it is
            // then tried, and the slot must stay empty each time.
            for (Item item : new Item[]{Items.f_42265_, Items.f_42228_, Items.f_42229_}) {
                var nested = new ItemStack(item);
                require(!menu.m_38853_(2).m_5857_(nested), "Nested shulker accepted");
                menu.m_142503_(nested); menu.m_150399_(2, 0, ClickType.PICKUP, player);
                require(menu.m_38853_(2).m_7993_().m_41619_() && menu.m_142621_().m_150930_(item), "Normal click nested shulker");
                // The three QUICK_CRAFT clicks, the first and last at index -999 with button
                // values 0, 1 and 2, make up a drag over slot 2. The cursor must still hold the
                // item afterwards.
                menu.m_150399_(-999, 0, ClickType.QUICK_CRAFT, player);
                menu.m_150399_(2, 1, ClickType.QUICK_CRAFT, player);
                menu.m_150399_(-999, 2, ClickType.QUICK_CRAFT, player);
                require(menu.m_38853_(2).m_7993_().m_41619_() && menu.m_142621_().m_150930_(item), "Drag nested shulker");
                menu.m_142503_(ItemStack.f_41583_); player.m_150109_().m_6836_(0, new ItemStack(item));
                // Finds the menu slot backed by the player inventory at container index 0. If more
                // than one matches, the last match wins.
                int belt = -1; for (int i = 0; i < menu.f_38839_.size(); i++)
                    if (menu.m_38853_(i).f_40218_ == player.m_150109_() && menu.m_38853_(i).m_150661_() == 0) belt = i;
                require(belt >= 0 && menu.m_7648_(player, belt).m_41619_() && player.m_150109_().m_8020_(0).m_150930_(item), "Shift nested shulker or lost belt item");
                // SWAP with button 0 on slot 2 pairs the slot with inventory index 0. The item
                // must stay in the inventory, and slot 2 must stay empty.
                menu.m_150399_(2, 0, ClickType.SWAP, player); require(menu.m_38853_(2).m_7993_().m_41619_() && player.m_150109_().m_8020_(0).m_150930_(item), "Hotbar swap nested shulker");
                // Clears index 0 so the next item's checks start from an empty slot.
                player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            }
            // A ShulkerBoxSlot over the same box and index serves as the reference. Every
            // registered item must get the same accept or refuse answer from both slots.
            var nativeSlot = new ShulkerBoxSlot(field.box, 2, 0, 0);
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                var stack = new ItemStack(item);
                require(menu.m_38853_(2).m_5857_(stack) == nativeSlot.m_5857_(stack), "Native item container-fit policy differs for " + item);
            }
            // A menu built with id 42, 27 slots and true, with no box behind it, must still refuse
            // one sample item and accept another.
            var clientShape = new WorldContainerMenu(42, player.m_150109_(), 27, true);
            require(!clientShape.m_38853_(2).m_5857_(new ItemStack(Items.f_42225_)) && clientShape.m_38853_(2).m_5857_(new ItemStack(Items.f_42410_)), "Client shape lacks native placement policy");
            // Twenty blocks along x the menu must report itself invalid, and m_7648_ on slot 0
            // must move nothing.
            player.m_146884_(Vec3.m_82539_(field.pos.m_7918_(20, 0, 0)));
            require(!menu.m_6875_(player) && menu.m_7648_(player, 0).m_41619_(), "Distant shulker remained writable");
            player.m_6915_(); player.m_146884_(Vec3.m_82539_(field.pos.m_7918_(0, 0, 2))); field.open(player);
            // The PICKUP on slot 0 puts the 2 box items on the cursor. The two closes that follow
            // must return them to the player exactly once and bring openers back to 0.
            menu = (WorldContainerMenu) player.f_36096_; menu.m_150399_(0, 0, ClickType.PICKUP, player);
            player.m_6915_(); menu.m_6877_(player);
            require(field.box.m_8020_(0).m_41619_() && SurvivorInventory.count(player, Items.f_42410_) == 2 && field.openers == 0, "Cursor return/idempotent close duplicated or lost apples");
            // In creative mode the open must produce exactly ShulkerBoxMenu, not a subclass, and
            // closing it must still balance openers.
            player.m_143403_(GameType.CREATIVE); field.open(player);
            require(player.f_36096_.getClass() == ShulkerBoxMenu.class, "Creative lost native shulker inventory");
            player.m_6915_(); require(field.openers == 0, "Creative close leaked viewer count"); noHidden(player); helper.m_177412_();
        }
    }
}
