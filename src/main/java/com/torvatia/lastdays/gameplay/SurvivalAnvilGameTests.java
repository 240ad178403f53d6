/*
 * Exercises the mod's replacement anvil menu in three game tests, each run inside
 * GameTestEntityChunks.runRegion around the same relative position (2,2,2). A Field places
 * Blocks.f_50322_ there, spawns fake survival players beside it and, when the try-with-resources
 * block ends, closes their menus and restores the prior block state and block-entity tag. Tests
 * open the block by interaction or through a SimpleMenuProvider, then drive the SurvivalAnvilMenu
 * left in the player's f_36096_. Each check goes through require, so the first false condition
 * ends the test, and only reaching m_177412_ marks success.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalAnvilMenu;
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalAnvilGameTests {
    /**
     * Throws rather than returning a flag, so the message becomes the test failure while the
     * enclosing finally and close blocks still unregister listeners and restore the world.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    /**
     * Listens on the global Forge bus and records only events whose entity is this actor, so
     * repairs by other players are ignored; each output is stored as a m_41777_ result taken at
     * event time. setBreakChance(1f) on every matching event is what lets the first test expect
     * the block to turn into Blocks.f_50323_ after a single repair.
     */
    public static final class Repairs {
        final FakePlayer actor;
        final List<ItemStack> outputs = new ArrayList<>();
        Repairs(FakePlayer actor) { this.actor = actor; }
        @SubscribeEvent public void repair(AnvilRepairEvent event) {
            if (event.getEntity() == actor) {
                outputs.add(event.getOutput().m_41777_());
                event.setBreakChance(1f);
            }
        }
    }

    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos pos;
        final BlockState old;
        final CompoundTag tag;
        /**
         * Every FakePlayer made by player() is added here, so close() and hiddenEmpty() cover the
         * actor and any extra customer.
         */
        final List<FakePlayer> players = new ArrayList<>();
        final FakePlayer actor;
        Field(GameTestHelper helper) {
            world = helper.m_177100_();
            pos = helper.m_177449_(new BlockPos(2, 2, 2));
            // The old state and tag are captured before m_7731_ replaces the block, so close() can
            // put back exactly what the template held; tag stays null when no block entity exists
            // at pos.
            old = world.m_8055_(pos);
            tag = world.m_7702_(pos) == null ? null : world.m_7702_(pos).m_187480_();
            world.m_7731_(pos, Blocks.f_50322_.m_49966_(), 3);
            actor = player();
        }
        /**
         * Each call uses a fresh random UUID so two fakes are distinct identities. f_36078_ starts
         * at 30, which the third test relies on when it expects 29 after one rename each. The fake
         * stands at Vec3.m_82539_ of the block two along z from pos.
         */
        FakePlayer player() {
            FakePlayer fake = new FakePlayer(world,
                    new GameProfile(UUID.randomUUID(), "AnvilSurvivor"));
            fake.m_143403_(GameType.SURVIVAL);
            fake.f_36078_ = 30;
            fake.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
            players.add(fake);
            return fake;
        }
        /**
         * Simulates a use on the block from its south face; whatever menu the block opens ends up
         * in fake.f_36096_.
         */
        void open(FakePlayer fake) {
            world.m_8055_(pos).m_60664_(world, fake, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.SOUTH, pos, false));
        }
        /**
         * A plain cast that throws ClassCastException for any other menu, which is why the tests
         * require instanceof before calling it.
         */
        SurvivalAnvilMenu menu() { return (SurvivalAnvilMenu) actor.f_36096_; }
        /**
         * Translates a player inventory index into the menu slot number by finding the visible
         * slot whose container is this fake's inventory and whose m_150661_ equals the index;
         * fails when that index is not shown in the menu.
         */
        int belt(SurvivalAnvilMenu menu, FakePlayer fake, int slot) {
            for (Slot visible : menu.f_38839_) {
                if (visible.f_40218_ == fake.m_150109_() && visible.m_150661_() == slot) {
                    return visible.f_40219_;
                }
            }
            throw new IllegalStateException("No visible belt slot");
        }
        /**
         * Scans indices 6 through 35 of each player's inventory; the tests only ever fill indices
         * 0 to 5, so any item found here was written by the menu.
         */
        void hiddenEmpty() {
            for (FakePlayer fake : players) {
                for (int slot = 6; slot < 36; slot++) {
                    require(fake.m_150109_().m_8020_(slot).m_41619_(),
                            "Anvil wrote hidden native inventory " + slot);
                }
            }
        }
        /**
         * Menus are closed before the block is restored, and the saved tag is reapplied only if a
         * block entity exists at pos once the old state is back.
         */
        @Override public void close() {
            players.forEach(ServerPlayer::m_6915_);
            world.m_7731_(pos, old, 3);
            if (tag != null && world.m_7702_(pos) != null) {
                world.m_7702_(pos).m_142466_(tag);
            }
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_anvil_repair")
    public static void nativeRepairCostMaterialsCallbackAndExactPhysicalAnvilDamageArePreserved(
            GameTestHelper helper) {
        // The region centre is the same absolute position that Field turns into the anvil.
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field field = new Field(helper)) {
            Repairs tracker = new Repairs(field.actor);
            // Registered before any interaction and removed in the finally below, so a failing
            // require cannot leave the listener on the shared bus for later tests.
            MinecraftForge.EVENT_BUS.register(tracker);
            try {
                // Takes the first registered InventoryClothingItem with at least 8 storage slots
                // and equips it in the first catalog slot of its type; orElseThrow fails the test
                // if no such item exists.
                Item clothing = LDItems.ITEMS_BY_NAME.values().stream()
                        .map(entry -> entry.get())
                        .filter(item -> item instanceof InventoryClothingItem inventory
                                && inventory.storageSlots() >= 8)
                        .findFirst().orElseThrow();
                field.actor.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .orElseThrow(() -> new IllegalStateException("No data"))
                        .setExtraStack(EquipmentSlotCatalog.firstSlotOfType(
                                ((InventoryClothingItem) clothing).slotType()),
                                new ItemStack(clothing));
                // A sword damaged by 200 goes in index 0 and two repair material items in index 1,
                // both within the 0 to 5 range that belt() can find.
                ItemStack sword = new ItemStack(Items.f_42383_);
                sword.m_41721_(200);
                field.actor.m_150109_().m_6836_(0, sword);
                field.actor.m_150109_().m_6836_(1, new ItemStack(Items.f_42416_, 2));
                field.open(field.actor);
                require(field.actor.f_36096_ instanceof SurvivalAnvilMenu,
                        "Physical anvil retained hidden native inventory");
                SurvivalAnvilMenu menu = field.menu();
                // Both stacks are moved into the menu using slot numbers resolved by belt(), then
                // m_38946_ computes the preview that the cost and XP baseline are read from.
                menu.m_7648_(field.actor, field.belt(menu, field.actor, 0));
                menu.m_7648_(field.actor, field.belt(menu, field.actor, 1));
                menu.m_38946_();
                int cost = menu.m_39028_(), xp = field.actor.f_36078_;
                ItemStack result = menu.m_38853_(2).m_7993_().m_41777_();
                // The preview must cost between 1 and 39 and show less damage than the 200 put on
                // the input.
                require(cost > 0 && cost < 40 && result.m_150930_(Items.f_42383_)
                        && result.m_41773_() < 200, "Native repair preview/cost missing");
                // Taking slot 2 must yield an item and lower f_36078_ by exactly the cost; with
                // the starting 30 and a cost of 3, it must read 27.
                require(!menu.m_7648_(field.actor, 2).m_41619_()
                        && field.actor.f_36078_ == xp - cost,
                        "Repair failed or exact XP deduction changed");
                require(menu.m_38853_(0).m_7993_().m_41619_()
                        && menu.m_38853_(1).m_7993_().m_41619_()
                        && menu.m_38853_(2).m_7993_().m_41619_(),
                        "Repair duplicated inputs/result or left materials");
                // Exactly one event for this actor, and its recorded output must match the preview
                // copied before the take.
                require(tracker.outputs.size() == 1
                        && ItemStack.m_150942_(tracker.outputs.get(0), result),
                        "Native repair callback got wrong output or repeated");
                require(field.world.m_8055_(field.pos).m_60713_(Blocks.f_50323_),
                        "Original native ContainerLevelAccess no longer damages the actual anvil");
                // The single repaired sword must be found by SurvivorInventory.count while indices
                // 0 to 5 stay empty, and hiddenEmpty later rules out 6 to 35.
                require(SurvivorInventory.count(field.actor, Items.f_42383_) == 1,
                        "Repaired item lost/duplicated");
                for (int slot = 0; slot < 6; slot++) {
                    require(field.actor.m_150109_().m_8020_(slot).m_41619_(),
                            "Repair bypassed available pockets");
                }
                // Closing here and again in Field.close exercises a repeated close; the sword
                // count must still be one afterwards.
                field.actor.m_6915_();
                require(SurvivorInventory.count(field.actor, Items.f_42383_) == 1,
                        "Closing lost repaired pocket item");
                field.hiddenEmpty();
                helper.m_177412_();
            } finally {
                MinecraftForge.EVENT_BUS.unregister(tracker);
            }
        }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_anvil_preload")
    public static void prefilledInputCapacityXpRenameCursorAndIdempotentCloseKeepAllItemsVisible(
            GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field field = new Field(helper)) {
            // With indices 0 to 5 full and f_36078_ at 0, the player has neither room nor XP when
            // the prefilled menu opens.
            for (int slot = 0; slot < 6; slot++) {
                field.actor.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            field.actor.f_36078_ = 0;
            // The provider builds a plain AnvilMenu already holding 4 items and a name; the
            // require below expects the player to end up with the replacement menu instead.
            field.actor.m_5893_(new SimpleMenuProvider((id, inventory, player) -> {
                AnvilMenu anvil = new AnvilMenu(id, inventory,
                        ContainerLevelAccess.m_39289_(field.world, field.pos));
                anvil.m_38853_(0).m_269060_(new ItemStack(Items.f_42516_, 4));
                anvil.m_39020_("Field notes");
                return anvil;
            }, Component.m_237113_("Prefilled anvil")));
            require(field.actor.f_36096_ instanceof SurvivalAnvilMenu,
                    "Prefilled native anvil not adapted");
            SurvivalAnvilMenu menu = field.menu();
            menu.m_38946_();
            // The replacement must keep the 4 prefilled items and carry the name into the output
            // preview.
            require(menu.m_38853_(0).m_7993_().m_41613_() == 4
                    && menu.m_38853_(2).m_7993_().m_41786_()
                        .getString().equals("Field notes"),
                    "Replacement returned/lost prefilled inputs or discarded native name");
            field.hiddenEmpty();
            // The rename costs 1, and with 0 XP taking slot 2 must return empty and spend nothing.
            require(menu.m_39028_() == 1
                    && menu.m_7648_(field.actor, 2).m_41619_()
                    && field.actor.f_36078_ == 0, "No-XP player could buy output");
            // Now XP suffices but all six indices are still full, so the take must fail without
            // touching inputs or XP.
            field.actor.f_36078_ = 10;
            require(menu.m_7648_(field.actor, 2).m_41619_()
                    && menu.m_38853_(0).m_7993_().m_41613_() == 4
                    && field.actor.f_36078_ == 10,
                    "Full capacity spent XP or consumed inputs");
            // Freeing index 0 makes room: the take must succeed, f_36078_ drops from 10 to 9, and
            // index 0 receives the 4 named items.
            field.actor.m_150109_().m_6836_(0, ItemStack.f_41583_);
            require(!menu.m_7648_(field.actor, 2).m_41619_()
                    && field.actor.f_36078_ == 9
                    && field.actor.m_150109_().m_8020_(0).m_41613_() == 4
                    && field.actor.m_150109_().m_8020_(0).m_41786_()
                        .getString().equals("Field notes"),
                    "Rename did not transfer exact stack/cost");
            // Three indices are freed for the close: a cursor stack of 3 set via m_142503_ and a
            // fresh input of 2 in slot 0, with the 4 renamed items already in index 0.
            field.actor.m_150109_().m_6836_(1, ItemStack.f_41583_);
            menu.m_142503_(new ItemStack(Items.f_42410_, 3));
            menu.m_38853_(0).m_269060_(new ItemStack(Items.f_42417_, 2));
            field.actor.m_150109_().m_6836_(2, ItemStack.f_41583_);
            // m_6915_ followed by a direct m_6877_ closes twice; the counts 4, 3 and 2 must come
            // out exact, neither lost nor doubled.
            field.actor.m_6915_();
            menu.m_6877_(field.actor);
            require(SurvivorInventory.count(field.actor, Items.f_42516_) == 4
                    && SurvivorInventory.count(field.actor, Items.f_42410_) == 3
                    && SurvivorInventory.count(field.actor, Items.f_42417_) == 2,
                    "Close lost/duplicated cursor or unpaid inputs");
            field.hiddenEmpty();
            helper.m_177412_();
        }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_anvil_authority")
    public static void expensiveDistanceRemovalCreativeAndTwoIndependentCustomersKeepNativeAuthority(
            GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field field = new Field(helper)) {
            // Two players open the same block with different stacks, 3 and 7, so any mixing of
            // their menus shows up in the counts.
            FakePlayer second = field.player();
            field.actor.m_150109_().m_6836_(0, new ItemStack(Items.f_42516_, 3));
            second.m_150109_().m_6836_(0, new ItemStack(Items.f_42516_, 7));
            field.open(field.actor);
            field.open(second);
            require(second.f_36096_ instanceof SurvivalAnvilMenu,
                    "Second anvil viewer retained hidden inventory");
            SurvivalAnvilMenu firstMenu = field.menu();
            SurvivalAnvilMenu secondMenu = (SurvivalAnvilMenu) second.f_36096_;
            // A menu must report m_6875_ false for a player other than the one it was opened for.
            require(!firstMenu.m_6875_(second),
                    "Anvil accepted another customer's inventory identity");
            firstMenu.m_7648_(field.actor, field.belt(firstMenu, field.actor, 0));
            secondMenu.m_7648_(second, field.belt(secondMenu, second, 0));
            firstMenu.m_39020_("First");
            secondMenu.m_39020_("Second");
            // Only the first customer takes an output; the second menu must still hold its 7 items
            // and its own name.
            firstMenu.m_7648_(field.actor, 2);
            require(secondMenu.m_38853_(0).m_7993_().m_41613_() == 7
                    && secondMenu.m_38853_(2).m_7993_().m_41786_()
                        .getString().equals("Second"),
                    "First transaction changed second customer's inputs");
            // Closing the first menu must leave the second usable, and afterwards each player
            // keeps its own count and pays 1 XP, 30 to 29.
            field.actor.m_6915_();
            require(secondMenu.m_6875_(second)
                    && !secondMenu.m_7648_(second, 2).m_41619_(),
                    "First close invalidated second customer's anvil");
            second.m_6915_();
            require(SurvivorInventory.count(field.actor, Items.f_42516_) == 3
                    && SurvivorInventory.count(second, Items.f_42516_) == 7
                    && field.actor.f_36078_ == 29 && second.f_36078_ == 29,
                    "Independent transactions duplicated items/XP");
            // Inventory is cleared so the expensive check below starts from empty hands.
            field.actor.m_150109_().m_6211_();

            field.open(field.actor);
            firstMenu = field.menu();
            field.actor.f_36078_ = 100;
            // The RepairCost tag of 80 pushes the cost to at least 40; output and take must both
            // be empty and the 100 XP untouched.
            ItemStack expensive = new ItemStack(Items.f_42383_);
            expensive.m_41721_(200);
            expensive.m_41784_().m_128405_("RepairCost", 80);
            firstMenu.m_38853_(0).m_269060_(expensive);
            firstMenu.m_38853_(1).m_269060_(new ItemStack(Items.f_42416_));
            firstMenu.m_38946_();
            require(firstMenu.m_39028_() >= 40
                    && firstMenu.m_38853_(2).m_7993_().m_41619_()
                    && firstMenu.m_7648_(field.actor, 2).m_41619_()
                    && field.actor.f_36078_ == 100,
                    "Native too-expensive rule bypassed");

            // Moving the actor 15 along x must make the menu refuse m_6875_, renaming and moving
            // slot 0, and a pickup click must leave the cursor empty and slot 0 occupied.
            field.actor.m_146884_(Vec3.m_82539_(field.pos.m_7918_(15, 0, 0)));
            require(!firstMenu.m_6875_(field.actor)
                    && !firstMenu.m_39020_("Remote")
                    && firstMenu.m_7648_(field.actor, 0).m_41619_(),
                    "Distant anvil remained writable");
            firstMenu.m_150399_(0, 0, ClickType.PICKUP, field.actor);
            require(firstMenu.m_142621_().m_41619_()
                    && firstMenu.m_38853_(0).m_6657_(),
                    "Distant stale click moved input");
            field.actor.m_6915_();

            // After returning and reopening, the block is replaced by Blocks.f_50016_; the open
            // menu must then refuse m_6875_ and renaming. The anvil is placed again afterwards so
            // the creative check can open it.
            field.actor.m_146884_(Vec3.m_82539_(field.pos.m_7918_(0, 0, 2)));
            field.open(field.actor);
            firstMenu = field.menu();
            field.world.m_7731_(field.pos, Blocks.f_50016_.m_49966_(), 3);
            require(!firstMenu.m_6875_(field.actor)
                    && !firstMenu.m_39020_("Removed"), "Removed anvil retained authority");
            field.actor.m_6915_();
            field.world.m_7731_(field.pos, Blocks.f_50322_.m_49966_(), 3);

            // In creative mode the opened menu's class must be exactly AnvilMenu; getClass()
            // equality rejects any subclass.
            field.actor.m_143403_(GameType.CREATIVE);
            field.open(field.actor);
            require(field.actor.f_36096_.getClass() == AnvilMenu.class,
                    "Creative anvil replaced native menu");
            field.hiddenEmpty();
            helper.m_177412_();
        }
        });
    }
}
