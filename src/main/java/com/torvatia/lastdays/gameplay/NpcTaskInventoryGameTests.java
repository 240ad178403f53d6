/*
 * Exercises NPC task acceptance, completion and rewards against supplies kept in clothing pockets
 * that are opened through ExtraInventoryMenu. Each GameTest runs inside
 * GameTestEntityChunks.runRegion at the same structure point. Each test builds a Field, which
 * applies the COOP rule preset, spawns fake players and NPCs side by side, equips a pocketed
 * garment and opens the menu. Closing the Field closes the tracked players, removes the tracked
 * NPCs and restores the saved rules. Refusals are checked by comparing the saved player data
 * before and after, and hidden checks that tasks left inventory slots 6 to 35 empty.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.network.NetworkHooks;

/**
 * Game tests for NPC task payment and rewards routed through clothing pockets
 * opened in the real {@link ExtraInventoryMenu}.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NpcTaskInventoryGameTests {
    /**
     * The only assertion helper here: a false check throws IllegalStateException carrying its
     * message, and that exception fails the game test.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException(why);
        }
    }

    /**
     * Reads the mod's player-data capability and throws if the fake player lacks it, so later
     * checks can assume the data exists.
     */
    private static LastDaysPlayerData data(FakePlayer player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(IllegalStateException::new);
    }

    /**
     * Adds a TaskInventory string tag to a new stack, so a stack differs from plain stacks of the
     * same item and count. The atomic-refusal test relies on this to pull one exact stack back out
     * with extractMatching.
     */
    private static ItemStack marked(Item item, int count, String marker) {
        ItemStack stack = new ItemStack(item, count);
        stack.m_41784_().m_128359_("TaskInventory", marker);
        return stack;
    }


    /**
     * Per-test fixture that owns every player and NPC it creates plus a rule snapshot. It is used
     * in try-with-resources, so cleanup still runs when a require throws midway.
     */
    private static final class Field implements AutoCloseable {
        final GameTestHelper h;
        /**
         * Rule state read before the COOP preset is applied; close writes it back through the
         * server.
         */
        final GameRules previous;
        /**
         * Filled by player() and closed again in close, including players a test already closed
         * itself.
         */
        final java.util.List<FakePlayer> players = new java.util.ArrayList<>();
        final java.util.List<HumanNpc> npcs = new java.util.ArrayList<>();
        /**
         * The registered pocketed garment with the most storage slots, chosen once and used for
         * every garment that pockets and the exchange test create.
         */
        final InventoryClothingItem clothing;

        Field(GameTestHelper h) {
            this.h = h;
            // Read before apply so the preset change can be undone when the fixture closes.
            this.previous = LastDaysRules.rules(h.m_177100_()).m_46202_();
            LastDaysRules.apply(h.m_177100_().m_7654_(), LastDaysRules.Preset.COOP);
            // Scans all registered items and keeps the InventoryClothingItem with the largest
            // storageSlots. orElseThrow fails construction when none exists. The tests depend only
            // on that slot count, not on which garment wins a tie.
            this.clothing = (InventoryClothingItem) LDItems.ITEMS_BY_NAME.values().stream()
                    .map(entry -> entry.get())
                    .filter(item -> item instanceof InventoryClothingItem)
                    .max(Comparator.comparingInt(item -> ((InventoryClothingItem) item).storageSlots()))
                    .orElseThrow();
        }

        /**
         * Uses a random UUID, so several couriers in one test never share data. Sets survival mode
         * and places the player at structure point (2, 2, 2), the same point each runRegion call
         * is centred on.
         */
        FakePlayer player() {
            FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "PocketCourier"));
            p.m_143403_(GameType.SURVIVAL);
            p.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2))));
            players.add(p);
            return p;
        }

        /**
         * Maps the faction to its NPC entity type and places the NPC one block along +x from the
         * player, inside the range that completion allows. The switch has no default, so a new
         * Group constant will not compile until it is mapped here.
         */
        HumanNpc npc(FakePlayer p, FactionProgress.Group group) {
            EntityType<? extends HumanNpc> type = switch (group) {
                case SURVIVORS -> LDEntityTypes.NPC_TRADER.get();
                case BANDITS -> LDEntityTypes.NPC_BANDIT.get();
                case MILITARY -> LDEntityTypes.NPC_MILITARY.get();
            };
            HumanNpc npc = type.m_20615_(h.m_177100_());
            // Turns a null from the entity factory into a readable failure instead of a later
            // NullPointerException.
            require(npc != null, "NPC creation failed");
            npc.m_146884_(p.m_20182_().m_82520_(1.0, 0.0, 0.0));
            npc.initializeGear();
            // Marks the NPC with LastDaysRankNatural true. The authority test flips this flag to
            // false and expects completion to be refused.
            npc.getPersistentData().m_128379_("LastDaysRankNatural", true);
            npcs.add(npc);
            return npc;
        }

        /**
         * Closes any open menu, names a fresh garment and wraps it in an ItemStackInventory sized
         * to storageSlots. It then equips the garment in the first extra slot of its type. Cells
         * written through the returned inventory reach the equipped garment, so callers may still
         * place items after this returns, as long as they do it before open. With fill true, every
         * cell holds 64 filler items, leaving no free pocket space.
         */
        ItemStackInventory pockets(FakePlayer p, boolean fill) {
            p.m_6915_();
            ItemStack garment = new ItemStack(clothing);
            // The custom name is read back after completion to show that the task kept this
            // garment's metadata.
            garment.m_41714_(Component.m_237113_("Припасы курьера"));
            ItemStackInventory pockets = new ItemStackInventory(garment, clothing.storageSlots());
            if (fill) {
                for (int cell = 0; cell < pockets.m_6643_(); cell++) {
                    pockets.m_6836_(cell, new ItemStack(Items.f_41905_, 64));
                }
            }
            // Equipped only after any filling. The first test also equips a second garment in an
            // earlier slot of the catalogue.
            data(p).setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment);
            return pockets;
        }

        /**
         * Opens ExtraInventoryMenu through NetworkHooks and returns the player's current
         * container. It fails if another container ended up open. Pockets prepared before this
         * call are visible in the returned menu.
         */
        ExtraInventoryMenu open(FakePlayer p) {
            NetworkHooks.openScreen(p, new SimpleMenuProvider(
                    (id, inv, who) -> new ExtraInventoryMenu(id, inv),
                    Component.m_237113_("Припасы")));
            require(p.f_36096_ instanceof ExtraInventoryMenu, "Shared inventory did not open");
            return (ExtraInventoryMenu) p.f_36096_;
        }

        /**
         * Fills slots 0 to 5 with 64 filler items each, so no reward can fit in them and every
         * reward has to be routed into pockets.
         */
        void fullBelt(FakePlayer p) {
            for (int slot = 0; slot < 6; slot++) {
                p.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
        }

        /**
         * The fixture never writes slots 6 to 35, so any item found there was written by task or
         * inventory code.
         */
        void hidden(FakePlayer p) {
            for (int slot = 6; slot < 36; slot++) {
                require(p.m_150109_().m_8020_(slot).m_41619_(), "Task wrote hidden slot " + slot);
            }
        }

        /**
         * Runs from try-with-resources even after a failed require. It closes the players, removes
         * the NPCs and writes the rule snapshot back to the server.
         */
        @Override
        public void close() {
            players.forEach(ServerPlayer::m_6915_);
            npcs.forEach(Entity::m_146870_);
            LastDaysRules.rules(h.m_177100_()).m_46176_(previous, h.m_177100_().m_7654_());
        }
    }

    /**
     * The belt and main pockets are full. The last two cells hold a marked stack of 3 rags and 60
     * money. A second garment with full pockets is worn in an earlier slot, so the rags sit off
     * screen. Completing survivor_rags must take the 3 rags, merge 4 money into the stack (60 + 4
     * = 64) and place 1 bandage in the cell the rags freed.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_task_freed_capacity")
    public static void pocketDeliveryFreesRewardSpaceAndKeepsLiveCacheAfterClose(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                FakePlayer p = f.player();
                HumanNpc npc = f.npc(p, FactionProgress.Group.SURVIVORS);
                f.fullBelt(p);
                ItemStackInventory pockets = f.pockets(p, true);
                // Index of the final pocket cell. The rags replace the filler stack there, and the
                // money replaces the one before it.
                int last = pockets.m_6643_() - 1;
                pockets.m_6836_(last, marked(NpcCatalog.item("item_rag"), 3, "delivery"));
                // A stack of 60 has room for exactly 4 more, so a later count of 64 shows the
                // money reward merged into this stack.
                pockets.m_6836_(last - 1, new ItemStack(NpcCatalog.item("misc_money"), 60));
                int mainEquipment = EquipmentSlotCatalog.firstSlotOfType(f.clothing.slotType());
                // Picks the largest pocketed garment whose first equipment slot comes before the
                // main garment's slot, so its cells come first in the menu. orElseThrow fails when
                // no such garment is registered.
                InventoryClothingItem earlier = (InventoryClothingItem) LDItems.ITEMS_BY_NAME.values().stream()
                        .map(entry -> entry.get())
                        .filter(item -> item instanceof InventoryClothingItem c
                                && EquipmentSlotCatalog.firstSlotOfType(c.slotType()) < mainEquipment)
                        .max(Comparator.comparingInt(item -> ((InventoryClothingItem) item).storageSlots()))
                        .orElseThrow();
                ItemStack secondGarment = new ItemStack(earlier);
                ItemStackInventory secondPockets = new ItemStackInventory(secondGarment, earlier.storageSlots());
                // Fully stocking this garment pushes the main garment's cells further down the
                // scrollable storage.
                for (int cell = 0; cell < secondPockets.m_6643_(); cell++) {
                    secondPockets.m_6836_(cell, new ItemStack(Items.f_41905_, 64));
                }
                data(p).setExtraStack(EquipmentSlotCatalog.firstSlotOfType(earlier.slotType()), secondGarment);
                ExtraInventoryMenu menu = f.open(p);
                // Guards the fixture itself: storage must scroll and no slot in the menu's slot
                // list may show rags. Only then does the test really check that tasks find
                // supplies that are off screen.
                require(menu.storageMaxScrollRows() > 0 && menu.f_38839_.stream()
                                .noneMatch(cell -> cell.m_7993_().m_150930_(NpcCatalog.item("item_rag"))),
                        "Payment fixture did not exercise off-screen pocket supplies");
                // Progress must read 3, counted from the deep pocket cell alone.
                require(NpcTasks.accept(p, npc, "survivor_rags")
                                && NpcTasks.progress(p, NpcTaskCatalog.find("survivor_rags")) == 3,
                        "Delivery progress ignored deep pockets");
                // CanComplete in the snapshot tag must already be true while the rags are only in
                // the pockets.
                require(NpcTasks.snapshot(p, npc).m_128471_("CanComplete"), "Task snapshot ignored owned supplies");
                // The belt, every other cell and the money stack are full. The bandage fits only
                // because paying the rags frees their cell first.
                require(NpcTasks.complete(p, npc, "survivor_rags"), "Payment-freed pocket capacity was rejected");
                // Expected after payment: 0 rags, 64 money (60 + 4) and 1 bandage.
                require(menu.countAvailable(NpcCatalog.item("item_rag")) == 0
                                && menu.countAvailable(NpcCatalog.item("misc_money")) == 64
                                && menu.countAvailable(NpcCatalog.item("med_bandage")) == 1,
                        "Wrong pocket costs or rewards");
                // Ledger after one completion: this issuer's stock drops from 2 to 1, the contract
                // is cleared, the cooldown is running, survivor trust is 10, experience is 20 and
                // karma is 2.
                require(NpcTasks.available(p, npc) == 1 && data(p).factions().contract().isEmpty()
                                && data(p).factions().cooldown() > 0
                                && data(p).factions().trust(FactionProgress.Group.SURVIVORS) == 10
                                && data(p).reputation().experience() == 20 && data(p).karma() == 2,
                        "Wrong task ledger or stock");
                // A repeated request cannot consume money or grant the bandage twice.
                net.minecraft.nbt.CompoundTag before = data(p).save();
                // Comparing the whole saved tag shows that the refused repeat changed no field at
                // all.
                require(!NpcTasks.complete(p, npc, "survivor_rags") && before.equals(data(p).save()),
                        "Repeated completion paid again");
                // Closes the menu and reopens it, checking that closing does not bring back the
                // pre-task pocket contents.
                p.m_6915_();
                menu = f.open(p);
                require(menu.countAvailable(NpcCatalog.item("misc_money")) == 64
                                && menu.countAvailable(NpcCatalog.item("med_bandage")) == 1,
                        "Close restored stale carrier contents");
                // Reads the equipped main garment back to confirm the task kept the same named
                // stack rather than putting in a replacement.
                ItemStack garment = data(p).getExtraStack(
                        EquipmentSlotCatalog.firstSlotOfType(f.clothing.slotType()));
                require(garment.m_41786_().getString().equals("Припасы курьера"),
                        "Task replaced carrier metadata");
                // Each belt slot must still hold its 64 filler items. This shows that rewards
                // never fell back to the belt.
                for (int slot = 0; slot < 6; slot++) {
                    require(p.m_150109_().m_8020_(slot).m_150930_(Items.f_41905_)
                            && p.m_150109_().m_8020_(slot).m_41613_() == 64, "Task overwrote full belt");
                }
                f.hidden(p);
            }
            h.m_177412_();
        });
    }

    /**
     * Every pocket cell is full except for the rags and one marked removable stack of 64. Taking
     * the rags frees one cell, but 4 money and 1 bandage need two cells, so completion must refuse
     * without taking costs, rewards, stock or progress. Removing the marked stack through the live
     * menu then frees a second cell, and the same completion succeeds.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_task_atomic_refusal")
    public static void partialRewardCapacityRefusesAllCostsStockAndProgressThenLiveRemovalAllowsPayment(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                FakePlayer p = f.player();
                HumanNpc npc = f.npc(p, FactionProgress.Group.SURVIVORS);
                f.fullBelt(p);
                ItemStackInventory pockets = f.pockets(p, true);
                int last = pockets.m_6643_() - 1;
                pockets.m_6836_(last, marked(NpcCatalog.item("item_rag"), 3, "delivery"));
                // The marked stack serves as the template for extractMatching. A copy goes into
                // the pocket, so the template keeps its count.
                ItemStack removable = marked(Items.f_41905_, 64, "remove-to-make-space");
                pockets.m_6836_(last - 1, removable.m_41777_());
                ExtraInventoryMenu menu = f.open(p);
                require(NpcTasks.accept(p, npc, "survivor_rags"), "Task unavailable");
                // The player-data tag and the saved vanilla inventory list are both captured, so
                // the refusal can be compared against them.
                net.minecraft.nbt.CompoundTag before = data(p).save();
                net.minecraft.nbt.ListTag inventory = p.m_150109_().m_36026_(new net.minecraft.nbt.ListTag());
                // Stock still at 2 shows that the refusal did not touch the issuer ledger either.
                require(!NpcTasks.complete(p, npc, "survivor_rags") && before.equals(data(p).save())
                                && inventory.equals(p.m_150109_().m_36026_(new net.minecraft.nbt.ListTag()))
                                && NpcTasks.available(p, npc) == 2,
                        "Failed second reward partially committed costs, first reward or ledger");
                // Removes the stack through the open menu rather than the garment, so the next
                // completion has to see live menu changes.
                require(menu.extractMatching(removable, 64).m_41613_() == 64, "Could not free live pocket cell");
                // With two cells now free, the rags are paid and 4 money and 1 bandage both fit.
                require(NpcTasks.complete(p, npc, "survivor_rags")
                                && menu.countAvailable(NpcCatalog.item("misc_money")) == 4
                                && menu.countAvailable(NpcCatalog.item("med_bandage")) == 1
                                && menu.countAvailable(NpcCatalog.item("item_rag")) == 0,
                        "Live pocket capacity was not reused");
                f.hidden(p);
            }
            h.m_177412_();
        });
    }

    /**
     * Runs every single-stage DELIVERY or HUNT task of every faction, each with a fresh player and
     * NPC. Each run must end with rewards in pockets, stock at 1, trust and karma matching the
     * task definition, and the contract cleared.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_task_all_factions")
    public static void allSimpleContractsRouteRewardsToPocketsWithoutChangingTheirDefinitions(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                int checked = 0;
                // Uses the same filter as the loop below, so a skipped task makes checked fall
                // short of this count.
                long expected = java.util.Arrays.stream(FactionProgress.Group.values())
                        .flatMap(faction -> NpcTaskCatalog.forGroup(faction).stream())
                        .filter(candidate -> candidate.stages().size() == 1
                                && (candidate.type() == NpcTaskCatalog.Type.DELIVERY
                                || candidate.type() == NpcTaskCatalog.Type.HUNT))
                        .count();
                for (FactionProgress.Group group : FactionProgress.Group.values()) {
                    for (NpcTaskCatalog.Task task : NpcTaskCatalog.forGroup(group)) {
                        if (task.stages().size() != 1
                                || (task.type() != NpcTaskCatalog.Type.DELIVERY
                                && task.type() != NpcTaskCatalog.Type.HUNT)) {
                            continue;
                        }
                        FakePlayer p = f.player();
                        HumanNpc npc = f.npc(p, group);
                        f.fullBelt(p);
                        // Bandit contracts are run with karma set to -30 beforehand, and accept
                        // must succeed under that setting.
                        if (group == FactionProgress.Group.BANDITS) {
                            data(p).setKarma(-30);
                        }
                        // The pockets start empty. For deliveries, only the required amount goes
                        // in the last cell, so each reward count can be read straight from the
                        // menu.
                        ItemStackInventory pockets = f.pockets(p, false);
                        if (task.type() == NpcTaskCatalog.Type.DELIVERY) {
                            pockets.m_6836_(pockets.m_6643_() - 1,
                                    new ItemStack(NpcCatalog.item(task.item()), task.amount()));
                        }
                        ExtraInventoryMenu menu = f.open(p);
                        require(NpcTasks.accept(p, npc, task.id()),
                                "Faction refused legal contract " + task.id());
                        // creditKill is called amount times, each time with task.amount() as its
                        // argument. After this, completion must succeed without real kills.
                        if (task.type() == NpcTaskCatalog.Type.HUNT) {
                            for (int kill = 0; kill < task.amount(); kill++) {
                                data(p).factions().creditKill(task.amount());
                            }
                        }
                        // Read after the bandit karma setup, so the check below measures only the
                        // karma the task itself adds.
                        int karma = data(p).karma();
                        require(NpcTasks.complete(p, npc, task.id()),
                                "Pocket-funded task failed " + task.id());
                        for (NpcTaskCatalog.Reward reward : task.rewards()) {
                            require(menu.countAvailable(NpcCatalog.item(reward.item())) == reward.count(),
                                    "Wrong reward count " + task.id());
                        }
                        // Trust must equal task.trust exactly, because each task runs on a
                        // brand-new player with no earlier trust.
                        require(NpcTasks.available(p, npc) == 1
                                        && data(p).factions().trust(group) == task.trust()
                                        && data(p).karma() == karma + task.karma()
                                        && data(p).factions().contract().isEmpty(),
                                "Wrong faction progression " + task.id());
                        p.m_6915_();
                        f.hidden(p);
                        checked++;
                    }
                }
                // Every matching task must have been checked, and there must be at least 6 of
                // them, so a filter that matches almost nothing still fails.
                require(checked == expected && checked >= 6, "Some simple contracts were not covered");
            }
            h.m_177412_();
        });
    }

    /**
     * Two players each accept survivor_rags from their own giver and both hand in at a third NPC,
     * target. Stock and cooldown must be kept per player and per issuer. Only first's stock with
     * giverA drops to 1, while second's stock with giverA and first's stock with target stay at 2.
     * Both payouts must succeed.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_task_personal_stock")
    public static void twoCouriersKeepIndependentIssuerStockPocketsAndContracts(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                FakePlayer first = f.player();
                FakePlayer second = f.player();
                // The players share a spawn point, so all three NPCs stand next to both couriers.
                HumanNpc target = f.npc(first, FactionProgress.Group.SURVIVORS);
                HumanNpc giverA = f.npc(first, FactionProgress.Group.SURVIVORS);
                HumanNpc giverB = f.npc(second, FactionProgress.Group.SURVIVORS);
                for (FakePlayer p : java.util.List.of(first, second)) {
                    f.fullBelt(p);
                    ItemStackInventory pockets = f.pockets(p, false);
                    pockets.m_6836_(pockets.m_6643_() - 1,
                            new ItemStack(NpcCatalog.item("item_rag"), 3));
                    // Each player's menu is opened after its own pockets hold 3 rags, leaving both
                    // couriers with an open menu before either accepts.
                    f.open(p);
                }
                require(NpcTasks.accept(first, giverA, "survivor_rags")
                                && NpcTasks.accept(second, giverB, "survivor_rags"),
                        "Independent couriers could not accept");
                // The task is handed in at target rather than at giverA, the NPC that issued it.
                require(NpcTasks.complete(first, target, "survivor_rags"), "First completion failed");
                require(NpcTasks.available(first, giverA) == 1
                                && NpcTasks.available(second, giverA) == 2
                                && NpcTasks.available(first, target) == 2,
                        "Stock leaked between players or issuers");
                // Each courier ends with 4 money, the payout, so the first completion did not
                // block the second.
                require(NpcTasks.complete(second, target, "survivor_rags")
                                && SurvivorInventory.count(first, NpcCatalog.item("misc_money")) == 4
                                && SurvivorInventory.count(second, NpcCatalog.item("misc_money")) == 4,
                        "First courier blocked second player's payout");
                // Cooldown is keyed by NPC UUID: it is set for giverA and still zero for giverB,
                // which first never dealt with.
                require(data(first).factions().cooldown(giverA.m_20148_()) > 0
                                && data(first).factions().cooldown(giverB.m_20148_()) == 0,
                        "Cooldown leaked between NPCs");
                first.m_6915_();
                second.m_6915_();
                f.hidden(first);
                f.hidden(second);
            }
            h.m_177412_();
        });
    }

    /**
     * First, rags held only in the native offhand must count for nothing. Then, with rags in the
     * pockets and the task accepted, each forbidden condition is set, completion is attempted and
     * refused, and the condition is undone. The conditions are creative mode, an NPC 20 blocks
     * away, NPC_TASKS off, the natural flag off, an NPC of the wrong faction, a busy NPC and zero
     * health. A final legal completion must take only the pocket rags.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_task_native_authority")
    public static void pocketProgressExcludesNativeOffhandAndTaskAuthorityStillRejectsForbiddenActions(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                FakePlayer p = f.player();
                HumanNpc npc = f.npc(p, FactionProgress.Group.SURVIVORS);
                NpcTaskCatalog.Task task = NpcTaskCatalog.find("survivor_rags");
                p.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND,
                        new ItemStack(NpcCatalog.item("item_rag"), 3));
                // Before any pocket exists, progress is 0, consuming 3 rags is refused, and the
                // offhand stack keeps its 3.
                require(NpcTasks.progress(p, task) == 0
                                && !SurvivorInventory.consume(p, NpcCatalog.item("item_rag"), 3)
                                && p.m_21206_().m_41613_() == 3,
                        "Offhand falsely counted as pocket supplies");
                ItemStackInventory pockets = f.pockets(p, false);
                pockets.m_6836_(pockets.m_6643_() - 1, new ItemStack(NpcCatalog.item("item_rag"), 3));
                f.open(p);
                require(NpcTasks.accept(p, npc, task.id()), "Task unavailable");
                net.minecraft.nbt.CompoundTag before = data(p).save();
                p.m_143403_(GameType.CREATIVE);
                require(!NpcTasks.complete(p, npc, task.id()), "Creative completed survival contract");
                p.m_143403_(GameType.SURVIVAL);
                Vec3 position = npc.m_20182_();
                // Moves the NPC 20 blocks along x and restores it right after, so each refusal
                // tests one condition only.
                npc.m_146884_(position.m_82520_(20.0, 0.0, 0.0));
                require(!NpcTasks.complete(p, npc, task.id()), "Distant NPC completed contract");
                npc.m_146884_(position);
                GameRules rules = LastDaysRules.rules(h.m_177100_());
                // The rule is written through the server and switched back on after the single
                // refused attempt.
                rules.m_46170_(LastDaysRules.NPC_TASKS)
                        .m_46246_(false, h.m_177100_().m_7654_());
                require(!NpcTasks.complete(p, npc, task.id()), "Disabled task paid reward");
                rules.m_46170_(LastDaysRules.NPC_TASKS)
                        .m_46246_(true, h.m_177100_().m_7654_());
                npc.getPersistentData().m_128379_("LastDaysRankNatural", false);
                require(!NpcTasks.complete(p, npc, task.id()), "Artificial NPC paid reward");
                npc.getPersistentData().m_128379_("LastDaysRankNatural", true);
                // A military NPC is spawned for a survivor task, so completion there must be
                // refused.
                HumanNpc wrong = f.npc(p, FactionProgress.Group.MILITARY);
                require(!NpcTasks.complete(p, wrong, task.id()), "Wrong faction paid reward");
                FakePlayer busy = f.player();
                // Per the check's message, passing another fake player to m_7189_ makes the NPC
                // busy; passing null afterwards clears it.
                npc.m_7189_(busy);
                require(!NpcTasks.complete(p, npc, task.id()), "Busy merchant completed contract");
                npc.m_7189_(null);
                // Zero health makes the NPC count as dead. Health is then set back to the value
                // m_21233_ returns.
                npc.m_21153_(0.0F);
                require(!NpcTasks.complete(p, npc, task.id()), "Dead NPC completed contract");
                npc.m_21153_(npc.m_21233_());
                // Every refused attempt was undone, so one comparison covers all seven refusals.
                // Stock still at 2 shows none of them reached the ledger.
                require(before.equals(data(p).save()) && NpcTasks.available(p, npc) == 2,
                        "Forbidden actions changed supplies or ledger");
                // The legal completion must empty the pocket rags and leave the offhand stack at
                // 3.
                require(NpcTasks.complete(p, npc, task.id())
                                && SurvivorInventory.count(p, NpcCatalog.item("item_rag")) == 0
                                && p.m_21206_().m_41613_() == 3,
                        "Legal completion charged native offhand");
                f.hidden(p);
            }
            h.m_177412_();
        });
    }

    /**
     * A plan with no costs and a named garment plus 7 marked items as rewards must commit once and
     * refuse a replay. It must equip the garment and put the items in its pockets while leaving
     * the input stacks unchanged. A plan made before the worn garment is swapped must refuse to
     * commit. A second player offered one stack more than the pockets hold must get no plan and no
     * change.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_task_equipment_exchange")
    public static void exchangePlansCanEquipRewardClothesUseTheirPocketsAndRefuseStaleGearOrPartialRewards(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                FakePlayer p = f.player();
                f.fullBelt(p);
                ExtraInventoryMenu menu = f.open(p);
                ItemStack garment = new ItemStack(f.clothing);
                garment.m_41714_(Component.m_237113_("Наградная одежда"));
                ItemStack apples = marked(Items.f_42410_, 7, "reward");
                ExtraInventoryMenu.ConsumptionPlan plan = SurvivorInventory.planExchange(
                        p, java.util.List.of(), java.util.List.of(garment, apples));
                // commit returns true the first time and false on a replay of the same plan.
                require(plan != null && plan.commit() && !plan.commit(),
                        "Equipment/pocket exchange or replay guard failed");
                // The input garment still lacks an ItemInventory tag and the input stack still
                // holds 7. Planning did not write into the stacks it was given, yet the 7 items
                // are in the menu.
                require(menu.countAvailable(Items.f_42410_) == 7
                                && garment.m_41783_() != null
                                && !garment.m_41783_().m_128441_("ItemInventory")
                                && apples.m_41613_() == 7,
                        "Reward planning mutated inputs or lost pocket goods");

                // This plan is made first. The equipped garment slot is then overwritten with a
                // copy carrying a new TaskInventory tag, so the plan's view of the gear is out of
                // date.
                ExtraInventoryMenu.ConsumptionPlan stale = SurvivorInventory.planExchange(
                        p, java.util.List.of(), java.util.List.of(new ItemStack(NpcCatalog.item("misc_money"), 4)));
                Slot slot = menu.f_38839_.stream()
                        .filter(cell -> cell.m_7993_().m_150930_(f.clothing))
                        .findFirst().orElseThrow();
                ItemStack changed = slot.m_7993_().m_41777_();
                changed.m_41784_().m_128359_("TaskInventory", "gear changed");
                slot.m_269060_(changed);
                // A refused stale commit must leave no money anywhere in the menu.
                require(stale != null && !stale.commit()
                                && menu.countAvailable(NpcCatalog.item("misc_money")) == 0,
                        "Stale equipment plan overwrote replacement");
                // After the menu closes, SurvivorInventory still counts 7, so the items are kept
                // in the equipped reward garment.
                p.m_6915_();
                require(SurvivorInventory.count(p, Items.f_42410_) == 7,
                        "New reward garment did not persist its pockets");
                f.hidden(p);

                FakePlayer other = f.player();
                f.fullBelt(other);
                f.open(other);
                java.util.ArrayList<ItemStack> rewards = new java.util.ArrayList<>();
                rewards.add(garment);
                // One full stack more than the reward garment's pockets can hold.
                for (int cell = 0; cell <= f.clothing.storageSlots(); cell++) {
                    // The loop runs storageSlots + 1 times, so a garment with 9 cells gets 10
                    // stacks of 64. The belt is full, so nothing can take the extra stack.
                    rewards.add(new ItemStack(Items.f_42415_, 64));
                }
                // A null plan together with unchanged saved data shows that planning alone
                // equipped nothing and moved nothing.
                net.minecraft.nbt.CompoundTag before = data(other).save();
                require(SurvivorInventory.planExchange(other, java.util.List.of(), rewards) == null
                                && before.equals(data(other).save()),
                        "Overflow equipped a partial reward or changed belongings");
                f.hidden(other);
            }
            h.m_177412_();
        });
    }
}
