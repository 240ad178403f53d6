/*
 * Game tests drive a real lectern block through its survival reading menu, checking that the
 * native lectern buttons (previous, next, page jump, take book) still work while a taken book
 * lands in the reader's visible belongings or drops as one item. Each test builds a Field, which
 * places a lectern holding a written book, spawns survival readers beside it and records the item
 * entities already nearby. Closing the Field closes every reader's menu, discards new book drops
 * and restores the old block and its saved data. Each test runs inside
 * GameTestEntityChunks.runRegion and reports success only after all its checks pass.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.SurvivalLecternMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalLecternGameTests {
    /**
     * Throws rather than returning a flag, so a failed check leaves the test body at once while
     * try-with-resources still restores the world before the exception carries the message out.
     */
    private static void require(boolean condition, String failure) {
        if (!condition) throw new IllegalStateException(failure);
    }

    /**
     * Per-test fixture that owns everything a test changes: the lectern position, the block state
     * and block entity data it replaced, each reader it spawned, and the item entities that
     * existed beforehand. The constructor captures the old state before book() overwrites the
     * block, so that order must be kept.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos pos;
        final BlockState old;
        final CompoundTag oldTag;
        final List<FakePlayer> players = new ArrayList<>();
        final Set<UUID> oldDrops = new HashSet<>();
        final FakePlayer reader;
        /**
         * Reassigned by book() each time the lectern is rebuilt, so a test must not keep an older
         * reference after calling book() again.
         */
        LecternBlockEntity tile;
        /**
         * Reference copy of the book as the lectern holds it after placement; every later equality
         * check on tag and pages compares against it.
         */
        ItemStack expected;

        Field(GameTestHelper helper) {
            world = helper.m_177100_();
            pos = helper.m_177449_(new BlockPos(2, 2, 2));
            old = world.m_8055_(pos);
            // Null when the position had no block entity; close() reapplies this data only if the
            // restored block also has one.
            oldTag = world.m_7702_(pos) == null ? null : world.m_7702_(pos).m_187480_();
            // Remember item entities already present so only new drops are counted
            for (ItemEntity drop : world.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(4))) oldDrops.add(drop.m_20148_());
            // The reader must exist before book() runs, because placing the book passes it as the
            // acting player.
            reader = player();
            book();
        }

        FakePlayer player() {
            // Each call uses a random UUID so readers never share a profile, and each is tracked
            // so close() and hidden() cover extra readers too. It stands one block east of the
            // lectern, inside reach.
            FakePlayer newPlayer = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "LecternReader"));
            newPlayer.m_143403_(GameType.SURVIVAL);
            newPlayer.m_146884_(Vec3.m_82539_(pos.m_7918_(1, 0, 0)));
            players.add(newPlayer);
            return newPlayer;
        }

        void book() {
            // Places a lectern already flagged as holding a book, replacing whatever is there
            // (flag 3 updates neighbours and clients), then builds a three-page book whose random
            // AuditMarker makes each fixture's book distinct.
            world.m_7731_(pos, Blocks.f_50624_.m_49966_().m_61124_(LecternBlock.f_54467_, true), 3);
            tile = (LecternBlockEntity) world.m_7702_(pos);
            ItemStack book = new ItemStack(Items.f_42615_);
            CompoundTag tag = book.m_41784_();
            tag.m_128359_("title", "Записки выжившего");
            tag.m_128359_("author", "LastDaysFixture");
            tag.m_128359_("AuditMarker", UUID.randomUUID().toString());
            ListTag pages = new ListTag();
            for (String text : List.of("Вода в деревне", "Ночлег в доме", "Берегись заражённых")) {
                // Pages are stored as serialized text component JSON, the form written books keep
                // their pages in.
                pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(text))));
            }
            tag.m_128365_("pages", pages);
            tile.m_59538_(book, reader);
            // Captured after the lectern accepted the book, so any change made during placement is
            // already part of the reference.
            expected = tile.m_59566_().m_41777_();
        }

        LecternMenu open(FakePlayer viewer) {
            // Opens through the block state's own use handler with a hit on the top face, the same
            // path a player's right click takes, instead of building the menu directly.
            world.m_8055_(pos).m_60664_(world, viewer, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            require(viewer.f_36096_ instanceof LecternMenu, "Physical lectern did not open");
            return (LecternMenu) viewer.f_36096_;
        }

        SurvivalLecternMenu shared(FakePlayer viewer) {
            LecternMenu menu = open(viewer);
            // The menu must be the survival subclass yet still report the native lectern menu
            // type, so the normal reading screen is kept.
            require(menu instanceof SurvivalLecternMenu && menu.m_6772_() == MenuType.f_39973_, "Survival lectern lost native reading menu or pocket routing");
            return (SurvivalLecternMenu) menu;
        }

        void pockets() {
            LastDaysPlayerData data = reader.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No data"));
            // Takes the first clothing item in the registry map's iteration order with at least
            // eight storage slots and equips it in the first slot of its type, giving the reader
            // pocket space; throws if none qualifies.
            Item item = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get())
                    .filter(i -> i instanceof InventoryClothingItem c && c.storageSlots() >= 8).findFirst().orElseThrow();
            data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) item).slotType()), new ItemStack(item));
        }

        List<ItemEntity> drops() {
            // Only item entities that are new since construction and hold the written book count,
            // within four blocks of the lectern, so unrelated items never change the totals.
            return world.m_6443_(ItemEntity.class, new AABB(pos).m_82400_(4), drop -> !oldDrops.contains(drop.m_20148_()) && drop.m_32055_().m_150930_(Items.f_42615_));
        }

        // Inventory slots 6..35 must never receive items from the lectern
        void hidden() {
            // Checks every tracked reader, including the extra ones added by player().
            for (FakePlayer player : players) for (int i = 6; i < 36; i++) require(player.m_150109_().m_8020_(i).m_41619_(), "Lectern wrote hidden slot " + i);
        }

        @Override
        public void close() {
            // Menus are closed first so any close-time handling of the book finishes before drops
            // are discarded and the block is restored.
            players.forEach(ServerPlayer::m_6915_);
            for (ItemEntity drop : drops()) drop.m_146870_();
            world.m_7731_(pos, old, 3);
            if (oldTag != null && world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(oldTag);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_lectern_read_take")
    public static void nativePagesRedstoneAndReadCloseRetainBookThenTakeGoesIntoPockets(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(helper)) {
                field.pockets();
                // Slots 0..5 are filled with full stacks, so with the clothing pockets equipped
                // the only free room for the taken book is in those pockets.
                for (int i = 0; i < 6; i++) field.reader.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
                SurvivalLecternMenu menu = field.shared(field.reader);
                require(menu.m_39836_() == 0 && field.tile.m_59568_() == 0, "Initial native page differs");
                require(menu.m_6366_(field.reader, 2) && menu.m_39836_() == 1 && field.tile.m_59568_() == 1, "Native next page not forwarded");
                // Button 102 jumps to page index 2, the last of three pages, where the lectern is
                // expected to give a redstone signal of 15.
                require(menu.m_6366_(field.reader, 102) && menu.m_39836_() == 2 && field.tile.m_59569_() == 15, "Native page jump/redstone differs");
                require(menu.m_6366_(field.reader, 1) && field.tile.m_59568_() == 1, "Native previous page differs");
                // Closing the reading menu is not a take: the book must stay on the lectern with
                // an unchanged tag, and the reader must hold no copy.
                field.reader.m_6915_();
                require(field.tile.m_59567_() && ItemStack.m_41728_(field.expected, field.tile.m_59566_()) && SurvivorInventory.count(field.reader, Items.f_42615_) == 0, "Reading close took or changed book");
                menu = field.shared(field.reader);
                // Reopening must resume at page 1, where the previous-page button left the
                // lectern.
                require(menu.m_39836_() == 1 && menu.m_6366_(field.reader, 3), "Native take-book refused");
                // After the take the lectern must be empty, its has-book flag cleared, its signal
                // 0, the book in the reader's inventory and nothing dropped.
                require(!field.tile.m_59567_() && !field.world.m_8055_(field.pos).m_61143_(LecternBlock.f_54467_) && field.world.m_8055_(field.pos).m_60674_(field.world, field.pos) == 0
                        && SurvivorInventory.count(field.reader, Items.f_42615_) == 1 && field.drops().isEmpty(), "Take-book source/pocket/redstone state differs");
                // A second take on the same menu must fail because the lectern no longer holds a
                // book.
                require(!menu.m_6366_(field.reader, 3), "Repeated take-book accepted");
                field.reader.m_6915_();
                // The belongings menu lists the reader's visible slots; the book must appear there
                // with its tag and pages identical to the reference.
                ExtraInventoryMenu belongings = new ExtraInventoryMenu(-1, field.reader.m_150109_());
                boolean found = false;
                for (Slot slot : belongings.f_38839_) if (slot.m_7993_().m_150930_(Items.f_42615_)) {
                    require(ItemStack.m_41728_(field.expected, slot.m_7993_()), "Written book metadata/pages changed");
                    found = true;
                }
                require(found, "Owned written book missing from visible belongings");
                field.hidden();
                helper.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_lectern_full")
    public static void fullBelongingsDropExactlyOneBookAndForgedInventoryClicksCannotBypassButtons(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(helper)) {
                // No pockets are equipped here, so with slots 0..5 full the reader has no room for
                // the book.
                for (int i = 0; i < 6; i++) field.reader.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
                SurvivalLecternMenu menu = field.shared(field.reader);
                // Raw clicks on slot 0 (pickup, swap with hotbar 6, throw) stand in for forged
                // packets; none may move the source book out of the lectern.
                menu.m_150399_(0, 0, ClickType.PICKUP, field.reader);
                menu.m_150399_(0, 6, ClickType.SWAP, field.reader);
                menu.m_150399_(0, 0, ClickType.THROW, field.reader);
                require(menu.m_142621_().m_41619_() && field.tile.m_59567_() && menu.m_7648_(field.reader, 0).m_41619_(), "Raw inventory packet took source book");
                // With no free room the take still succeeds but drops the book, so exactly one new
                // book entity must exist, carrying the reference tag.
                require(menu.m_6366_(field.reader, 3), "Full-inventory native-style take/drop refused");
                require(SurvivorInventory.count(field.reader, Items.f_42615_) == 0 && field.drops().size() == 1
                        && ItemStack.m_41728_(field.expected, field.drops().get(0).m_32055_()), "Full inventory lost or duplicated dropped book");
                require(!menu.m_6366_(field.reader, 3), "Full repeat minted another book");
                // Closing twice checks that repeated close calls neither return nor drop another
                // copy.
                field.reader.m_6915_();
                field.reader.m_6915_();
                require(field.drops().size() == 1, "Close minted extra source book");
                field.hidden();
                helper.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_lectern_readers")
    public static void nativeAdventurePermissionAndTwoReadersCannotDuplicateSharedBook(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(helper)) {
                // In adventure mode the reader may turn pages but not take the book, so the book
                // stays on the lectern.
                field.reader.m_143403_(GameType.ADVENTURE);
                SurvivalLecternMenu ownerMenu = field.shared(field.reader);
                require(ownerMenu.m_6366_(field.reader, 2) && !ownerMenu.m_6366_(field.reader, 3) && field.tile.m_59567_(), "Native read/take mayBuild permission lost");
                field.reader.m_6915_();
                field.reader.m_143403_(GameType.SURVIVAL);
                ownerMenu = field.shared(field.reader);
                // A second reader opens its own menu on the same lectern; the owner's menu must
                // reject it as invalid and refuse its take click.
                FakePlayer other = field.player();
                SurvivalLecternMenu otherMenu = field.shared(other);
                require(!ownerMenu.m_6875_(other) && !ownerMenu.m_6366_(other, 3), "Other reader controls owner menu");
                // Once the owner takes the book, the other reader's take must fail, so one source
                // book yields exactly one item.
                require(ownerMenu.m_6366_(field.reader, 3) && !otherMenu.m_6366_(other, 3), "Two readers took same source book");
                field.reader.m_6915_();
                other.m_6915_();
                require(SurvivorInventory.count(field.reader, Items.f_42615_) == 1 && SurvivorInventory.count(other, Items.f_42615_) == 0
                        && field.drops().isEmpty(), "Shared-book exact ownership differs");
                field.hidden();
                helper.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_lectern_authority")
    public static void distanceRemovalAndCreativeNativeRemainCorrect(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(helper)) {
                SurvivalLecternMenu menu = field.shared(field.reader);
                // Moving the reader 15 blocks away must invalidate the menu and reject both page
                // and take buttons, leaving the book in place.
                field.reader.m_146884_(Vec3.m_82539_(field.pos.m_7918_(15, 0, 0)));
                require(!menu.m_6875_(field.reader) && !menu.m_6366_(field.reader, 2) && !menu.m_6366_(field.reader, 3) && field.tile.m_59567_(), "Distant lectern writable");
                field.reader.m_6915_();
                field.reader.m_146884_(Vec3.m_82539_(field.pos.m_7918_(1, 0, 0)));
                menu = field.shared(field.reader);
                // Replacing the lectern with another block while the menu is open must revoke
                // validity and taking.
                field.world.m_7731_(field.pos, Blocks.f_50016_.m_49966_(), 3);
                require(!menu.m_6875_(field.reader) && !menu.m_6366_(field.reader, 3), "Removed lectern retained authority");
                field.reader.m_6915_();
                // book() rebuilds the lectern so creative mode can be checked; a creative player
                // must get the plain LecternMenu class, not the survival subclass.
                field.book();
                field.reader.m_143403_(GameType.CREATIVE);
                require(field.open(field.reader).getClass() == LecternMenu.class, "Creative lectern replaced");
                field.hidden();
                helper.m_177412_();
            }
        });
    }
}
