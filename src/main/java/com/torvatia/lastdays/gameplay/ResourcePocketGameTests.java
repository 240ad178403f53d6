/*
 * Game tests in the "lastdays" namespace check where gathered resources end up. The cases are
 * cutting a shirt into rags, taking a branch from a tree, the starter kit and using a refillable
 * flask. Results must land in clothing pockets or on the ground, and inventory slots 6 to 35 must
 * stay empty. Each test runs inside GameTestEntityChunks.runRegion and opens a Field in
 * try-with-resources, which applies the COOP rule preset, snapshots the saved branch data, creates
 * fake players and records changed blocks and seen drops. Closing the Field undoes all of that.
 * Gameplay is driven by posting Forge events or calling the player's game mode directly, and every
 * check goes through require.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.network.NetworkHooks;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ResourcePocketGameTests {

    /**
     * Fails the enclosing test by throwing with the given message, which then shows up as the
     * failure reason.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }

    /**
     * The id must be a key of LDItems.ITEMS_BY_NAME, and a fresh single-item stack is built from
     * the registered entry on each call.
     */
    private static ItemStack item(String id) {
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get());
    }

    /**
     * A fake player without the Last Days data capability makes the test fail here instead of
     * giving a null data object.
     */
    private static LastDaysPlayerData data(FakePlayer p) {
        return p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
    }

    /**
     * Holds every world change one test makes so that close can put it back, including when a
     * require throws partway through the test.
     */
    private static final class Field implements AutoCloseable {
        final GameTestHelper h;
        /**
         * Copy of the rule values taken before the COOP preset is applied, and written back as the
         * last step of close.
         */
        final GameRules previous;
        /**
         * Serialized image of the saved branch-gathering data at the moment the Field opens, so
         * tree cooldowns set during a test do not leak into later tests.
         */
        final CompoundTag branches;
        final List<FakePlayer> players = new ArrayList<>();
        /**
         * Maps each touched position to the state it had before this Field first changed it.
         */
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        /**
         * Every item entity that drops(p) has ever found, so that close can discard them even
         * after the test has stopped tracking them.
         */
        final List<ItemEntity> drops = new ArrayList<>();

        Field(GameTestHelper h) {
            this.h = h;
            // The snapshot has to be taken before the preset is applied, or previous would record
            // the COOP values and close would restore nothing.
            previous = LastDaysRules.rules(h.m_177100_()).m_46202_();
            LastDaysRules.apply(h.m_177100_().m_7654_(), LastDaysRules.Preset.COOP);
            // Fetches the branch data under its saved key, creating an empty instance if none
            // exists, and serializes it into a new tag as the restore point.
            branches = h.m_177100_().m_8895_().m_164861_(SurvivalResources.Branches::load,
                    SurvivalResources.Branches::new, "lastdays_gathered_branches").m_7176_(new CompoundTag());
        }

        /**
         * A random UUID keeps several players in one test distinct, so the shared-tree check
         * really involves two different gatherers. Players spawn at relative (2,2,2), the same
         * spot each test uses as its region centre.
         */
        FakePlayer player() {
            FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(
                    UUID.randomUUID(), "ResourcePocket"));
            p.m_143403_(GameType.SURVIVAL);
            p.m_20260_(true);
            p.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2))));
            players.add(p);
            return p;
        }

        void block(BlockPos pos, BlockState state) {
            // putIfAbsent keeps the earliest state. If a position is set twice, close restores the
            // original block, not the state from the first write.
            blocks.putIfAbsent(pos, h.m_177100_().m_8055_(pos));
            h.m_177100_().m_7731_(pos, state, 3);
        }

        /**
         * Picks the first registered InventoryClothingItem that has at least 8 storage slots, and
         * throws if there is none. It equips that item in the first equipment slot of the matching
         * type.
         */
        void dress(FakePlayer p, boolean full) {
            InventoryClothingItem item = (InventoryClothingItem) LDItems.ITEMS_BY_NAME.values().stream()
                    .map(entry -> entry.get())
                    .filter(entry -> entry instanceof InventoryClothingItem c && c.storageSlots() >= 8)
                    .findFirst().orElseThrow();
            ItemStack garment = new ItemStack(item);
            garment.m_41714_(Component.m_237113_("Запасы выжившего"));
            ItemStackInventory pockets = new ItemStackInventory(garment, item.storageSlots());
            // With full set, every pocket cell gets a 64-stack, so no later output can fit into
            // the pockets and has to go somewhere else.
            if (full) {
                for (int cell = 0; cell < pockets.m_6643_(); cell++) {
                    pockets.m_6836_(cell, new ItemStack(Items.f_41905_, 64));
                }
            }
            data(p).setExtraStack(EquipmentSlotCatalog
                    .firstSlotOfType(item.slotType()), garment);
        }

        /**
         * Opens the pocket menu through Forge's server-side screen hook and returns the player's
         * current container. The cast fails if the menu did not open, and the tests read pocket
         * counts through this returned menu.
         */
        ExtraInventoryMenu open(FakePlayer p) {
            NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, who) ->
                    new ExtraInventoryMenu(id, inv), Component.m_237113_("Карманы")));
            return (ExtraInventoryMenu) p.f_36096_;
        }

        /**
         * Fills belt slots from "from" up to slot 5 with full stacks. For example, from = 1 fills
         * slots 1 to 5 and leaves slot 0 for the hand item, while from = 0 fills all six.
         */
        void belt(FakePlayer p, int from) {
            for (int slot = from; slot < 6; slot++) {
                p.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
        }

        /**
         * Searches a box around the player grown by 6 blocks on each side. It returns only the
         * current hits but adds new ones to the cleanup list.
         */
        List<ItemEntity> drops(FakePlayer p) {
            List<ItemEntity> found = h.m_177100_().m_45976_(ItemEntity.class,
                    p.m_20191_().m_82400_(6.0D));
            for (ItemEntity entity : found) if (!drops.contains(entity)) drops.add(entity);
            return found;
        }

        /**
         * Checks slots 6 through 35, the part of the player inventory the tests treat as hidden,
         * and requires each one to be empty.
         */
        void hidden(FakePlayer p) {
            for (int slot = 6; slot < 36; slot++) {
                require(p.m_150109_().m_8020_(slot).m_41619_(),
                        "Resource result entered hidden inventory " + slot);
            }
        }

        /**
         * Restores in this order: players, then drops, then blocks, then branch data, then rules.
         * The branch data is rebuilt from the snapshot and stored under the same key, so any
         * cooldown a test wrote is replaced.
         */
        @Override
        public void close() {
            players.forEach(ServerPlayer::m_6915_);
            drops.forEach(Entity::m_146870_);
            blocks.forEach((pos, state) -> h.m_177100_().m_7731_(pos, state, 3));
            SurvivalResources.Branches restored = SurvivalResources.Branches.load(branches);
            restored.m_77762_();
            h.m_177100_().m_8895_().m_164855_("lastdays_gathered_branches", restored);
            LastDaysRules.rules(h.m_177100_()).m_46176_(previous, h.m_177100_().m_7654_());
        }
    }

    /**
     * Posts the Forge right-click-item event for the main hand directly, so only event handlers
     * react, not the held item's own use logic.
     */
    private static void cut(FakePlayer p) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(
                p, InteractionHand.MAIN_HAND));
    }

    /**
     * The shirt starts with one item in its own storage, so the first cut must leave it unchanged
     * and create no rags. After its storage is emptied, two cuts must give exactly two rags, use
     * the knife once and keep a pocket change made in between.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_resource_pocket_cut")
    public static void cutShirtUsesLivePocketsPreservesUnrelatedEditsAndRejectsLoadedDonor(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            FakePlayer p = f.player();
            f.dress(p, false);
            f.belt(p, 1);
            ItemStack knife = item("sword_knife");
            p.m_21008_(InteractionHand.MAIN_HAND, knife);
            ItemStack shirt = item("t_shirt");
            ItemStackInventory storage = new ItemStackInventory(shirt, 1);
            storage.m_6836_(0, new ItemStack(Items.f_42415_));
            p.m_21008_(InteractionHand.OFF_HAND, shirt);
            ExtraInventoryMenu menu = f.open(p);

            // Copy taken before the cut so the off-hand shirt can be compared against it
            // afterwards.
            ItemStack before = shirt.m_41777_();
            cut(p);
            require(ItemStack.m_41728_(before, p.m_21206_()) && menu.countAvailable(
                    item("item_rag").m_41720_()) == 0, "Loaded donor was destroyed");

            // Clears the shirt's storage and marks the wrapper changed, which turns the shirt into
            // an empty donor that can be cut.
            storage.m_6211_();
            storage.m_6596_();
            // Changes the pocket contents while the menu is open, so the cut must work on the live
            // pockets and not on an older copy.
            require(menu.receiveFromContainer(new ItemStack(Items.f_42616_, 3)),
                    "Live pocket change failed");
            cut(p);
            // The second cut runs with an empty off hand. Knife damage of exactly 1 shows that
            // only one cut was charged.
            cut(p);
            require(p.m_21206_().m_41619_()
                            && menu.countAvailable(item("item_rag").m_41720_()) == 2
                            && menu.countAvailable(Items.f_42616_) == 3
                            && knife.m_41773_() == 1,
                    "Cutting lost live contents, charged twice or hid rags");
            // After the player's close call, counts are read again through SurvivorInventory. This
            // shows the menu did not write an older pocket state back over the rags and the other
            // items.
            p.m_6915_();
            require(SurvivorInventory.count(p, item("item_rag").m_41720_()) == 2
                            && SurvivorInventory.count(p, Items.f_42616_) == 3
                            && f.drops(p).isEmpty(),
                    "Close restored stale pocket cache");
            f.hidden(p);
            h.m_177412_();
        }
        });
    }

    /**
     * The pockets are full and belt slots 1 to 5 are full, so the two rags have nowhere to go.
     * They must land as one ground stack of 2, and after a belt slot is freed a normal pickup must
     * take them back.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_resource_pocket_cut_full")
    public static void fullBelongingsDropExactlyTwoRagsAndNormalPickupCanRecoverThem(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            FakePlayer p = f.player();
            f.dress(p, true);
            f.belt(p, 1);
            p.m_21008_(InteractionHand.MAIN_HAND, item("sword_knife"));
            p.m_21008_(InteractionHand.OFF_HAND, item("t_shirt"));
            f.open(p);
            cut(p);
            cut(p);

            List<ItemEntity> drops = f.drops(p);
            require(p.m_21206_().m_41619_() && drops.size() == 1
                            && drops.get(0).m_32055_().m_150930_(item("item_rag").m_41720_())
                            && drops.get(0).m_32055_().m_41613_() == 2
                            && SurvivorInventory.count(p, item("item_rag").m_41720_()) == 0,
                    "Full clothing salvage hid/lost/duplicated output");
            p.m_6915_();
            // Empties belt slot 1 so the pickup has a visible slot to fill.
            p.m_150109_().m_6836_(1, ItemStack.f_41583_);
            ItemEntity entity = drops.get(0);
            entity.m_32061_();
            // Passes the drop to SurvivorInventory.pickup directly through a pickup event. The
            // entity must end up removed and the player must hold exactly 2 rags.
            SurvivorInventory.pickup(new EntityItemPickupEvent(p, entity));
            require(entity.m_213877_()
                            && SurvivorInventory.count(p, item("item_rag").m_41720_()) == 2,
                    "Could not recover dropped rags");
            f.hidden(p);
            h.m_177412_();
        }
        });
    }

    /**
     * Two trunk blocks stand on a base block. Three clicks by two players must give exactly one
     * stick in the first player's pockets, and the branch cooldown must survive a save and reload
     * without the tree being broken.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_resource_pocket_branches")
    public static void protectedTreePaysOnePocketStickAcrossTwoPlayersAndSavedCooldown(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            FakePlayer p = f.player();
            FakePlayer other = f.player();
            f.dress(p, false);
            f.dress(other, false);
            f.belt(p, 1);

            BlockPos tree = h.m_177449_(new BlockPos(4, 2, 2));
            f.block(tree.m_7495_(), Blocks.f_50440_.m_49966_());
            f.block(tree, Blocks.f_49999_.m_49966_());
            f.block(tree.m_7494_(), Blocks.f_49999_.m_49966_());
            ExtraInventoryMenu menu = f.open(p);

            // The order p, other, p covers both cases. The first click pays, the second checks
            // that the cooldown is shared between players, and the third checks that the same
            // player cannot collect again.
            for (FakePlayer actor : List.of(p, other, p)) {
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(actor,
                        InteractionHand.MAIN_HAND, tree, new BlockHitResult(Vec3.m_82512_(tree),
                        Direction.WEST, tree, false)));
            }
            require(p.m_21205_().m_41619_()
                            && menu.countAvailable(Items.f_42398_) == 1
                            && SurvivorInventory.count(other, Items.f_42398_) == 0,
                    "Shared tree paid twice or bypassed pockets");
            // Round-trips the stored branch data through a tag and puts it back under the same
            // key, so the next click sees the cooldown as it would after a save and reload.
            SurvivalResources.Branches data = h.m_177100_().m_8895_().m_164861_(
                    SurvivalResources.Branches::load, SurvivalResources.Branches::new,
                    "lastdays_gathered_branches");
            SurvivalResources.Branches restored = SurvivalResources.Branches.load(data.m_7176_(new CompoundTag()));
            restored.m_77762_();
            h.m_177100_().m_8895_().m_164855_("lastdays_gathered_branches", restored);
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(other,
                    InteractionHand.MAIN_HAND, tree, new BlockHitResult(Vec3.m_82512_(tree),
                    Direction.WEST, tree, false)));
            // Both trunk blocks must still be there, so collecting never removes the tree.
            require(SurvivorInventory.count(other, Items.f_42398_) == 0
                            && h.m_177100_().m_8055_(tree).m_60713_(Blocks.f_49999_)
                            && h.m_177100_().m_8055_(tree.m_7494_()).m_60713_(Blocks.f_49999_),
                    "Cooldown reload paid again or destroyed protected tree");
            p.m_6915_();
            require(SurvivorInventory.count(p, Items.f_42398_) == 1,
                    "Tree reward vanished on close");
            f.hidden(p);
            f.hidden(other);
            h.m_177412_();
        }
        });
    }

    /**
     * The kit is given to players with empty pockets and with full pockets, and initialize is
     * called twice each time. Across inventory, equipped slots, belt slots and ground drops the
     * items must total exactly 7. With the starter-kit rule off, a new player must get nothing.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_resource_pocket_start")
    public static void optionalStarterKitEquipsClothesAndUsesPocketsOrGroundOnceWhenBeltIsFull(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            for (boolean full : List.of(false, true)) {
                FakePlayer p = f.player();
                f.dress(p, full);
                f.belt(p, 0);
                f.open(p);
                LastDaysPlayerData data = data(p);

                PlayerStart.initialize(p, data);
                PlayerStart.initialize(p, data);
                int received = 0;
                for (String id : List.of("drink_bottle_of_water", "food_heinz_beans", "med_bandage")) {
                    // SurvivorInventory.count is used for the supplies, so items in pockets are
                    // counted as well as items in visible slots.
                    received += SurvivorInventory.count(p, item(id).m_41720_());
                }
                List<ItemEntity> drops = f.drops(p);
                int equipped = 0;
                for (int slot = 0; slot < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; slot++) {
                    ItemStack gear = data.getExtraStack(slot);
                    // Only stacks carrying the LastDaysStarter tag count, so clothing that dress
                    // already put on is not counted as kit.
                    if (gear.m_41782_() && gear.m_41783_().m_128471_("LastDaysStarter")) {
                        equipped += gear.m_41613_();
                    }
                }
                int looseClothes = 0;
                // Starter clothes that could not be equipped may sit in belt slots 0 to 5, and the
                // belt is full here only of untagged filler.
                for (int slot = 0; slot < 6; slot++) {
                    ItemStack stack = p.m_150109_().m_8020_(slot);
                    if (stack.m_41720_() instanceof ClothingItem && stack.m_41782_()
                            && stack.m_41783_().m_128471_("LastDaysStarter")) {
                        looseClothes += stack.m_41613_();
                    }
                }
                require(data.lifeInitialized()
                                && received + equipped + looseClothes
                                + drops.stream().mapToInt(e -> e.m_32055_().m_41613_()).sum() == 7,
                        "Starter quantity changed, duplicated or used hidden belt slots");
                if (full) {
                    for (ItemEntity entity : drops) {
                        require(entity.m_32055_().m_41613_() == 1
                                        && entity.m_32055_().m_41784_().m_128471_("LastDaysStarter"),
                                "Starter ground item lost provenance");
                    }
                }
                p.m_6915_();
                f.hidden(p);
                // Both loop players stand at the same spot, so this iteration's drops are
                // discarded here. Otherwise the next drops(p) would count them again.
                drops.forEach(Entity::m_146870_);
            }

            // Turns the starter-kit rule off. Field.close puts the rule values back afterwards.
            LastDaysRules.rules(h.m_177100_()).m_46170_(
                    LastDaysRules.STARTER_KIT).m_46246_(false, h.m_177100_().m_7654_());
            FakePlayer p = f.player();
            f.dress(p, false);
            f.belt(p, 0);
            PlayerStart.initialize(p, data(p));
            require(data(p).lifeInitialized()
                            && List.of("drink_bottle_of_water", "food_heinz_beans", "med_bandage").stream()
                                    .mapToInt(id -> SurvivorInventory.count(p, item(id).m_41720_())).sum() == 0
                            && f.drops(p).isEmpty(),
                    "Disabled starter kit awarded supplies");
            f.hidden(p);
            h.m_177412_();
        }
        });
    }

    /**
     * A flask marked empty and carrying a WaterRoute of "keep" must fill from a level-2 cauldron,
     * lowering it to level 1, while every pocket is full. It must then boil clean on a block two
     * steps along z, and drink from the same stack, keeping its tag.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_resource_full_water")
    public static void reusableWaterContainerFillsBoilsAndDrinksInPlaceWithAllPocketsFull(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            FakePlayer p = f.player();
            p.m_20260_(false);
            f.dress(p, true);
            f.belt(p, 1);
            ItemStack flask = item("drink_flask");
            flask.m_41784_().m_128379_("WaterEmpty", true);
            flask.m_41784_().m_128359_("WaterRoute", "keep");
            p.m_21008_(InteractionHand.MAIN_HAND, flask);

            BlockPos cauldron = h.m_177449_(new BlockPos(4, 2, 2));
            f.block(cauldron, Blocks.f_152476_.m_49966_().m_61124_(
                    LayeredCauldronBlock.f_153514_, 2));
            BlockPos fire = cauldron.m_7918_(0, 0, 2);
            f.block(fire, Blocks.f_50683_.m_49966_());
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(cauldron),
                    Direction.UP, cauldron, false);
            // Uses the item on the cauldron through the player's game mode, the same path a real
            // block click takes, not through an event.
            InteractionResult filled = p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21205_(),
                    InteractionHand.MAIN_HAND, hit);
            // The hand stack is read again after each use because the interaction may have
            // replaced it.
            flask = p.m_21205_();
            require(filled.m_19077_() && RefillableWaterItem.filled(flask)
                            && !RefillableWaterItem.dirty(flask)
                            && h.m_177100_().m_8055_(cauldron).m_61143_(LayeredCauldronBlock.f_153514_) == 1,
                    "Full belongings prevented filling existing flask: " + filled + " / " + flask);

            // Marks the water dirty by hand so the following use on the block beside the cauldron
            // has something to boil.
            flask.m_41784_().m_128379_("WaterDirty", true);
            hit = new BlockHitResult(Vec3.m_82512_(fire), Direction.UP, fire, false);
            InteractionResult boiled = p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21205_(),
                    InteractionHand.MAIN_HAND, hit);
            flask = p.m_21205_();
            require(boiled.m_19077_() && !RefillableWaterItem.dirty(flask),
                    "Water could not be boiled in place: " + boiled);

            // Thirst starts at 6000 and must read 1000 afterwards, so one drink has to lower it by
            // exactly 5000.
            data(p).setThirst(6000);
            ItemStack result = flask.m_41720_().m_5922_(flask, h.m_177100_(), p);
            // Comparing by reference means the same stack object must come back, not a new
            // container.
            require(result == flask && !RefillableWaterItem.filled(flask)
                            && data(p).thirst() == 1000 && flask.m_41613_() == 1
                            && flask.m_41783_().m_128461_("WaterRoute").equals("keep")
                            && f.drops(p).isEmpty(),
                    "Drink lost container, metadata, hydration or generated inventory output");
            f.hidden(p);
            h.m_177412_();
        }
        });
    }
}
