/*
 * Game tests for native ender chest opens that are routed into WorldContainerMenu. The first test
 * opens one chest for two players and checks that each sees only their own ender contents, that
 * shift transfers go into clothing pockets rather than inventory slots, and that opener counts
 * stay balanced across closes. The second test checks that a blocked lid, distance and block
 * removal deny access, and that creative mode still gets a plain ChestMenu. Field builds the chest
 * and fake players and, as a try-with-resources resource, restores the blocks afterwards.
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
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class EnderInventoryGameTests {
    /**
     * Throwing here fails the game test with the given message.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    /**
     * AutoCloseable so the surrounding world is restored even when a require throws midway.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos pos;
        /**
         * Original block states and block-entity tags for the chest position and the block above
         * it, reapplied in close.
         */
        final Map<BlockPos, BlockState> old = new HashMap<>();
        final Map<BlockPos, CompoundTag> tiles = new HashMap<>();
        final List<FakePlayer> players = new ArrayList<>();
        final EnderChestBlockEntity chest;
        /**
         * Net balance of the two overridden callbacks below; the tests expect 2 with two viewers
         * and 0 after every close.
         */
        int openers;

        Field(GameTestHelper helper) {
            world = helper.m_177100_();
            pos = helper.m_177449_(new BlockPos(2, 2, 2));
            // The block above is saved too, because the tests place and clear a block there.
            for (BlockPos point : new BlockPos[]{pos, pos.m_7494_()}) {
                old.put(point, world.m_8055_(point));
                BlockEntity tile = world.m_7702_(point);
                if (tile != null) tiles.put(point, tile.m_187480_());
            }
            BlockState state = Blocks.f_50265_.m_49966_();
            world.m_7731_(pos, state, 3);
            // The space above is set to the same state the second test uses to clear the lid.
            world.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            // Counts viewers so the tests can check that opens and closes stay balanced
            chest = new EnderChestBlockEntity(pos, state) {
                @Override
                public void m_155515_(Player player) {
                    super.m_155515_(player);
                    openers++;
                }

                @Override
                public void m_155522_(Player player) {
                    super.m_155522_(player);
                    openers--;
                }
            };
            world.m_151523_(chest);
        }

        FakePlayer player() {
            // A random UUID per player, so the two players are distinct identities with separate
            // ender contents.
            FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "EnderCheck"));
            p.m_143403_(GameType.SURVIVAL);
            // Two blocks south of the chest, matching the SOUTH face used in open, and within
            // reach.
            p.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
            players.add(p);
            return p;
        }

        void open(FakePlayer p) {
            BlockState state = world.m_8055_(pos);
            // Drives the block's normal use path with a hit at the chest centre instead of
            // building a menu directly, so the mod's menu replacement is what the tests exercise.
            state.m_60664_(world, p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos),
                    Direction.SOUTH, pos, false));
        }

        @Override
        public void close() {
            // Each created player has m_6915_ run before the blocks are restored, while the chest
            // still stands.
            players.forEach(ServerPlayer::m_6915_);
            old.forEach((point, state) -> world.m_7731_(point, state, 3));
            // Saved tags are loaded into whatever block entity exists after the states are
            // restored.
            tiles.forEach((point, tag) -> {
                BlockEntity tile = world.m_7702_(point);
                if (tile != null) tile.m_142466_(tag);
            });
        }
    }

    /**
     * Slots 6 to 35 must stay empty after any transfer; together with the slot 0 to 5 check in the
     * first test, the first player's items may end up only in clothing storage.
     */
    private static void noHidden(FakePlayer p) {
        for (int i = 6; i < 36; i++) require(p.m_150109_().m_8020_(i).m_41619_(),
                "Ender transfer filled hidden slot " + i);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177043_ = "lastdays_ender_private", m_177042_ = 100)
    public static void nativeEnderOpenKeepsTwoPlayersPrivateAndTransfersIntoPockets(GameTestHelper helper) {
        try (Field field = new Field(helper)) {
            FakePlayer first = field.player();
            FakePlayer second = field.player();
            // The first registered clothing item with at least 4 storage slots; orElseThrow fails
            // the test when none exists.
            Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(e -> e.get())
                    .filter(i -> i instanceof InventoryClothingItem c && c.storageSlots() >= 4).findFirst().orElseThrow();
            // Equipping it in the first slot of its type gives the first player pockets to receive
            // the transfer.
            first.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(
                    () -> new IllegalStateException("No data")).setExtraStack(EquipmentSlotCatalog
                    .firstSlotOfType(((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
            // Different items and counts per player and slot make a leak between the two ender
            // inventories detectable.
            first.m_36327_().m_6836_(0, new ItemStack(Items.f_42415_, 3));
            first.m_36327_().m_6836_(4, new ItemStack(Items.f_42417_, 2));
            second.m_36327_().m_6836_(0, new ItemStack(Items.f_42616_, 4));
            field.open(first);
            field.open(second);
            // Both opens must produce the replacement menu, and the counting chest must show two
            // viewers.
            require(first.f_36096_ instanceof WorldContainerMenu && second.f_36096_ instanceof WorldContainerMenu
                    && field.openers == 2, "Two native ender opens were not balanced shared menus");
            WorldContainerMenu firstMenu = (WorldContainerMenu) first.f_36096_;
            WorldContainerMenu secondMenu = (WorldContainerMenu) second.f_36096_;
            require(first.m_36327_().m_150633_(field.chest)
                            && second.m_36327_().m_150633_(field.chest),
                    "Native ender binding was cleared by replacement");
            // Slot 0 of each menu must show its own player's item: f_42415_ for the first,
            // f_42616_ for the second.
            require(firstMenu.m_38853_(0).m_7993_().m_150930_(Items.f_42415_) && secondMenu.m_38853_(0).m_7993_()
                    .m_150930_(Items.f_42616_), "Players saw another personal ender inventory");
            require(!firstMenu.m_6875_(second), "Ender menu accepted another player identity");
            // Shift-moves menu slot 0; expected result is 3 items available to the first player,
            // an empty ender slot 0, and the second player's slot 0 still at 4.
            firstMenu.m_7648_(first, 0);
            require(firstMenu.countAvailable(Items.f_42415_) == 3 && first.m_36327_().m_8020_(0).m_41619_()
                            && second.m_36327_().m_8020_(0).m_41613_() == 4,
                    "Ender shift transfer lost, duplicated or leaked private contents");
            for (int i = 0; i < 6; i++) require(first.m_150109_().m_8020_(i).m_41619_(),
                    "Ender transfer bypassed available clothing pockets");
            // The close is followed by a second call on the same menu; the opener count must drop
            // by one only, and the second player's binding must remain.
            first.m_6915_();
            firstMenu.m_6877_(first);
            require(field.openers == 1 && first.m_36327_().m_150633_(null)
                            && second.m_36327_().m_150633_(field.chest),
                    "Repeated close affected the other viewer or leaked active binding");
            require(SurvivorInventory.count(first, Items.f_42415_) == 3,
                    "Closing ender menu lost pocket transfer");
            // Round-trips the first player's ender contents through a new container: slot 0 must
            // now be empty and slot 4 must still hold 2.
            PlayerEnderChestContainer restored = new PlayerEnderChestContainer();
            restored.m_7797_(first.m_36327_().m_7927_());
            require(restored.m_8020_(0).m_41619_() && restored.m_8020_(4).m_41613_() == 2,
                    "Native personal storage serialization changed");
            // The second player's own shift transfer must put all 4 items into inventory slot 0.
            secondMenu.m_7648_(second, 0);
            require(second.m_150109_().m_8020_(0).m_41613_() == 4,
                    "Second player could not retrieve own ender contents");
            second.m_6915_();
            require(field.openers == 0, "Ender viewers not balanced after final close");
            noHidden(first);
            noHidden(second);
            helper.m_177412_();
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177043_ = "lastdays_ender_access", m_177042_ = 100)
    public static void physicalLidDistanceRemovalAndCreativeRemainNative(GameTestHelper helper) {
        try (Field field = new Field(helper)) {
            FakePlayer p = field.player();
            p.m_36327_().m_6836_(0, new ItemStack(Items.f_42415_, 3));
            // A block above the chest must stop the open, leaving the player's own menu active and
            // no viewer counted.
            field.world.m_7731_(field.pos.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
            field.open(p);
            require(p.f_36096_ == p.f_36095_ && field.openers == 0,
                    "Blocked lid bypassed native authorization");
            field.world.m_7731_(field.pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            field.open(p);
            require(p.f_36096_ instanceof WorldContainerMenu && p.m_36327_().m_150633_(field.chest)
                            && field.openers == 1, "Physical ender binding was lost during menu replacement");
            WorldContainerMenu menu = (WorldContainerMenu) p.f_36096_;
            // Moving 20 blocks east must make the still-open menu reject the player and move
            // nothing on a shift transfer.
            p.m_146884_(Vec3.m_82539_(field.pos.m_7918_(20, 0, 0)));
            require(!menu.m_6875_(p) && menu.m_7648_(p, 0).m_41619_(),
                    "Out-of-range ender storage remained writable");
            // A pickup click in that state must leave nothing carried and ender slot 0 still at 3.
            menu.m_150399_(0, 0, ClickType.PICKUP, p);
            require(menu.m_142621_().m_41619_() && p.m_36327_().m_8020_(0).m_41613_() == 3,
                    "Invalid ender click moved contents");
            p.m_6915_();
            require(field.openers == 0 && p.m_36327_().m_150633_(null),
                    "Distance close did not clear ender binding");
            p.m_146884_(Vec3.m_82539_(field.pos.m_7918_(0, 0, 2)));
            field.open(p);
            menu = (WorldContainerMenu) p.f_36096_;
            // Removing the chest block while the menu is open must cut off access just as distance
            // does.
            field.world.m_7731_(field.pos, Blocks.f_50016_.m_49966_(), 3);
            require(!menu.m_6875_(p) && menu.m_7648_(p, 0).m_41619_(),
                    "Removed ender block retained access");
            p.m_6915_();
            require(field.openers == 0, "Removed chest leaked opener count");
            // With the chest restored and the player in creative mode, the open must yield exactly
            // ChestMenu, not a subclass.
            field.world.m_7731_(field.pos, Blocks.f_50265_.m_49966_(), 3);
            p.m_143403_(GameType.CREATIVE);
            field.open(p);
            require(p.f_36096_.getClass() == ChestMenu.class, "Creative ender menu lost ordinary inventory");
            p.m_6915_();
            noHidden(p);
            helper.m_177412_();
        }
    }
}
