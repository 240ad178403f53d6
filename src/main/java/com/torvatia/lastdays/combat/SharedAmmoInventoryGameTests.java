/*
 * Game tests check that weapon reloads take ammunition from worn garment storage. Each test checks
 * that reserved rounds or magazines move rather than copy, that a cancelled reload puts them back
 * exactly once, and that each fixture's PocketAmmoSerial tag survives every move. Each test runs
 * inside GameTestEntityChunks.runRegion around relative position (2,2,2) and opens a
 * try-with-resources Field that builds fake players, equips storage, opens the menu and cleans up
 * afterwards. Every check goes through require, and h.m_177412_ is reached only after all checks
 * pass. WeaponMechanics calls get explicit increasing timestamps such as 100, 200 and 500, so
 * reserve, cancel and advance steps happen in a fixed order.
 */
package com.torvatia.lastdays.combat;

import com.torvatia.lastdays.gameplay.GameTestEntityChunks;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.network.NetworkHooks;

/**
 * PrefixGameTestTemplate(false) makes the structure name weapon_test_empty resolve as written
 * instead of being prefixed with the class name.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SharedAmmoInventoryGameTests {
    /**
     * Single assertion helper: a false condition throws IllegalStateException with the message,
     * which fails the running game test.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Every id passed here must be a key of LDItems.ITEMS_BY_NAME; the registry object is resolved
     * on each call, so each call returns a new single-item stack.
     */
    private static ItemStack item(String id) {
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get());
    }

    // Damage encodes spent rounds, so the stack keeps exactly `rounds` loaded.
    private static ItemStack magazine(String id, int rounds, String owner) {
        ItemStack stack = item(id);
        // Worked example: a magazine whose m_41776_ is 30, built with rounds 7, gets damage 23,
        // leaving 7 loaded.
        stack.m_41721_(stack.m_41776_() - rounds);
        // The owner string is the identity the tests read back later to prove that the same
        // physical stack travelled through reserve, cancel and load.
        stack.m_41784_().m_128359_("PocketAmmoSerial", owner);
        return stack;
    }

    /**
     * orElseThrow makes a player without the PLAYER_DATA capability fail the fixture at once
     * instead of failing later on a null.
     */
    private static LastDaysPlayerData data(FakePlayer player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
    }

    /**
     * Per-test fixture; players records every fake player it creates so close can clean up both
     * them and any item entities they threw, even when a require throws inside the try block.
     */
    private static final class Field implements AutoCloseable {
        final GameTestHelper h;
        final List<FakePlayer> players = new ArrayList<>();
        final InventoryClothingItem carrier;

        Field(GameTestHelper h) {
            this.h = h;
            // The carrier is the InventoryClothingItem with the most storageSlots, giving the
            // pocket view enough rows to push a magazine off-screen; the test fails here if no
            // clothing item is registered.
            carrier = (InventoryClothingItem) LDItems.ITEMS_BY_NAME.values().stream()
                    .map(net.minecraftforge.registries.RegistryObject::get)
                    .filter(item -> item instanceof InventoryClothingItem)
                    .max(Comparator.comparingInt(item -> ((InventoryClothingItem) item).storageSlots()))
                    .orElseThrow();
        }

        FakePlayer player(String weapon) {
            // Each player gets a random UUID, so two players in one test are separate owners and
            // drops() can tell whose items were thrown.
            FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "PocketAmmo"));
            player.m_143403_(GameType.SURVIVAL);
            // Placed at the same converted origin that drops() searches around.
            player.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2))));
            // The weapon goes in slot 0, and the tests read it back as the gun through m_21205_.
            player.m_150109_().m_6836_(0, item(weapon));
            // Slots 1 to 5 get filler stacks, leaving slots 6 to 35 empty for the hidden() check.
            for (int i = 1; i < 6; ++i) {
                player.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64));
            }
            players.add(player);
            return player;
        }

        /**
         * Builds a named carrier stack, wraps it in an ItemStackInventory sized to
         * carrier.storageSlots(), and installs it with setExtraStack in the first equipment slot
         * of the carrier's type; callers place ammo into the returned view after this method
         * returns.
         */
        ItemStackInventory pockets(FakePlayer player, boolean full, boolean earlierHidden) {
            ItemStack stack = new ItemStack(carrier);
            stack.m_41714_(Component.m_237113_("Боезапас"));
            ItemStackInventory pockets = new ItemStackInventory(stack, carrier.storageSlots());
            // With full set, every pocket slot holds filler, so a magazine later written to the
            // last slot replaces one filler and is the only ammo in the deepest position.
            if (full) {
                for (int slot = 0; slot < pockets.m_6643_(); ++slot) {
                    pockets.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
                }
            }
            // The carrier's slot index is also the bound used below to find a garment that is
            // searched earlier.
            int slot = EquipmentSlotCatalog.firstSlotOfType(carrier.slotType());
            data(player).setExtraStack(slot, stack);
            // The search keeps only clothing whose first slot index is lower than the carrier's
            // and takes the one with the most storage; orElseThrow fails the test if none exists.
            if (earlierHidden) {
                // A filled garment in an earlier equipment slot, so pocket ammo is not the first storage searched.
                InventoryClothingItem earlier = (InventoryClothingItem) LDItems.ITEMS_BY_NAME.values().stream()
                        .map(net.minecraftforge.registries.RegistryObject::get)
                        .filter(item -> item instanceof InventoryClothingItem clothing
                                && EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()) < slot)
                        .max(Comparator.comparingInt(item -> ((InventoryClothingItem) item).storageSlots()))
                        .orElseThrow();
                ItemStack gear = new ItemStack(earlier);
                ItemStackInventory hidden = new ItemStackInventory(gear, earlier.storageSlots());
                // Every slot of the earlier garment is filled with filler, so a search that starts
                // there finds no ammo and must go on to the pockets.
                for (int index = 0; index < hidden.m_6643_(); ++index) {
                    hidden.m_6836_(index, new ItemStack(Items.f_41905_, 64));
                }
                data(player).setExtraStack(EquipmentSlotCatalog.firstSlotOfType(earlier.slotType()), gear);
            }
            return pockets;
        }

        /**
         * The returned menu is read from f_36096_ right after openScreen; the cast requires that
         * openScreen has already made the ExtraInventoryMenu current for this fake player.
         */
        ExtraInventoryMenu open(FakePlayer player) {
            NetworkHooks.openScreen(player, new SimpleMenuProvider(
                    (id, inventory, actor) -> new ExtraInventoryMenu(id, inventory),
                    Component.m_237113_("Боезапас")));
            return (ExtraInventoryMenu) player.f_36096_;
        }

        /**
         * Slots 6 to 35 start empty, so any stack found there means a return path pushed ammo into
         * the player's own inventory instead of its pockets, hand or a drop.
         */
        void hidden(FakePlayer player) {
            for (int slot = 6; slot < 36; ++slot) {
                require(player.m_150109_().m_8020_(slot).m_41619_(),
                        "Ammo entered hidden inventory " + slot);
            }
        }

        // Item entities near the test origin that were thrown by one of this field's players.
        List<ItemEntity> drops() {
            // The search box is the block at the test origin grown by 6 in every direction, so
            // only entities near the fixtures are considered.
            return h.m_177100_().m_45976_(ItemEntity.class,
                    new AABB(h.m_177449_(new BlockPos(2, 2, 2))).m_82400_(6.0D)).stream()
                    .filter(entity -> {
                        // The thrower is read from the entity's saved NBT and compared with each
                        // field player's UUID; entities with no Thrower key are ignored.
                        CompoundTag tag = entity.m_20240_(new CompoundTag());
                        return tag.m_128403_("Thrower")
                                && players.stream()
                                .anyMatch(player -> player.m_20148_().equals(tag.m_128342_("Thrower")));
                    })
                    .toList();
        }

        @Override
        public void close() {
            // drops() is evaluated after every player has run m_6915_, so items thrown during that
            // step are also swept by m_146870_.
            players.forEach(ServerPlayer::m_6915_);
            drops().forEach(Entity::m_146870_);
        }
    }

    /**
     * Walks every registered item and keeps each stack with magazine state enabled that is not a
     * break-action weapon; each one gets a fresh player, full pockets and a filled earlier
     * garment.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_ammo_pocket_firearms")
    public static void allSixteenMagazineWeaponsLoadFromOffscreenPocketsAndCancelWithoutLosingTaggedMagazines(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(h)) {
                int tested = 0;
                for (var entry : LDItems.ITEMS_BY_NAME.values()) {
                    ItemStack template = new ItemStack(entry.get());
                    if (!WeaponMagazineState.enabled(template)
                            || BreakActionWeaponMechanics.supports(template)) {
                        continue;
                    }
                    WeaponItem weapon = (WeaponItem) template.m_41720_();
                    WeaponHandlingDefinition handling = WeaponHandlingDefinition.forItem(weapon.itemId());
                    FakePlayer player = field.player(weapon.itemId());
                    ItemStack gun = player.m_21205_();
                    var pockets = field.pockets(player, true, true);
                    // Math.min keeps the fixture within capacity: a magazine with room for 30 gets
                    // 7 rounds, and one with room for 5 gets 5.
                    ItemStack magazine = magazine(handling.magazineIds.get(0),
                            Math.min(7, item(handling.magazineIds.get(0)).m_41776_()), weapon.itemId());
                    // A copy goes into the last pocket slot, so the original stack stays as the
                    // reference for every later comparison.
                    pockets.m_6836_(pockets.m_6643_() - 1, magazine.m_41777_());
                    var menu = field.open(player);
                    // The menu must be able to scroll, and none of its f_38839_ slots may show the
                    // magazine's item, so the reload has to reach storage that is not visible.
                    require(menu.storageMaxScrollRows() > 0
                                    && menu.f_38839_.stream()
                                    .noneMatch(slot -> slot.m_7993_().m_150930_(magazine.m_41720_())),
                            "Magazine fixture is not off-screen");
                    // The reserved stack stored in the gun state must match the fixture under
                    // ItemStack.m_41728_, tag included.
                    require(WeaponMechanics.startReload(player, gun, 100L)
                                    && ItemStack.m_41728_(magazine,
                                    WeaponMagazineState.stack(WeaponMagazineState.read(gun), "Reserved")),
                            "Pocket magazine reservation failed " + weapon.itemId());
                    // After reserving, the pockets must no longer count the magazine and a second
                    // startReload must be refused; either failing means the reservation copied it.
                    require(menu.countAvailable(magazine.m_41720_()) == 0
                                    && !WeaponMechanics.startReload(player, gun, 100L),
                            "Reservation copied magazine");
                    // Cancel is called twice on purpose: the second call must be a no-op, so
                    // exactly one magazine is counted and no drop appears.
                    WeaponMechanics.cancel(player, gun);
                    WeaponMechanics.cancel(player, gun);
                    require(menu.countAvailable(magazine.m_41720_()) == 1 && field.drops().isEmpty(),
                            "Early cancel lost/duplicated pocket magazine");
                    // A fresh reservation after cancelling shows that the returned magazine is
                    // usable again, not just counted.
                    require(WeaponMechanics.startReload(player, gun, 200L),
                            "Pocket magazine could not reload after cancellation");
                    // The clip depends on the gun's Action string; the loop runs from 0 through
                    // durationTicks inclusive, so a 20-tick clip calls advance 21 times with times
                    // 200 to 220.
                    WeaponHandlingDefinition.Clip clip = handling.clip(WeaponMagazineState.read(gun)
                            .m_128461_("Action"));
                    for (int tick = 0; tick <= clip.durationTicks(); ++tick) {
                        WeaponMechanics.advance(player, gun, 200 + tick);
                    }
                    ItemStack installed = WeaponMagazineState.installed(gun);
                    // Loading moves one round into the chamber, so a 7-round fixture must show 6
                    // installed; the owner tag must still be the weapon id and the pockets must be
                    // empty of that magazine.
                    require(WeaponMagazineState.chambered(gun)
                                    && WeaponMagazineState.rounds(installed) + 1
                                    == WeaponMagazineState.rounds(magazine)
                                    && installed.m_41783_().m_128461_("PocketAmmoSerial")
                                    .equals(weapon.itemId())
                                    && menu.countAvailable(magazine.m_41720_()) == 0,
                            "Installed ammunition or tagged magazine ownership changed " + weapon.itemId());
                    player.m_6915_();
                    // Checked after m_6915_ so that whatever that call produces is also held to
                    // the hidden-slot rule.
                    field.hidden(player);
                    ++tested;
                }
                // The fixed count of 16 makes adding or removing a magazine weapon fail this test
                // until the expectation is updated.
                require(tested == 16, "Magazine weapon coverage changed: " + tested);
                h.m_177412_();
            }
        });
    }

    /**
     * Event listener that cancels the spawn of any item entity whose stack is tagged reject,
     * standing in for a world that refuses a drop.
     */
    public static final class RejectOwnedDrop {
        @SubscribeEvent
        public void join(EntityJoinLevelEvent event) {
            if (event.getEntity() instanceof ItemEntity item) {
                ItemStack stack = item.m_32055_();
                // m_41782_ is checked first, so untagged item entities are never read or
                // cancelled.
                if (stack.m_41782_() && stack.m_41783_().m_128461_("PocketAmmoSerial").equals("reject")) {
                    event.setCanceled(true);
                }
            }
        }
    }

    /**
     * Uses full pockets and no earlier garment; the pocket magazine holds 7 rounds tagged pocket,
     * and the offhand one holds 11 tagged reject.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_ammo_pocket_returns")
    public static void selectedOffhandWinsAndFullOrRejectedReturnsKeepExactlyOneOwner(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(h)) {
                FakePlayer player = field.player("weapon_ak74m");
                var pockets = field.pockets(player, true, false);
                ItemStack pocketMagazine = magazine("ammo_ak74", 7, "pocket");
                pockets.m_6836_(pockets.m_6643_() - 1, pocketMagazine);
                ItemStack offhand = magazine("ammo_ak74", 11, "reject");
                player.m_21008_(InteractionHand.OFF_HAND, offhand.m_41777_());
                var menu = field.open(player);
                ItemStack gun = player.m_21205_();
                // The offhand magazine must win over the pockets: the reservation carries the
                // reject tag and the pocket magazine stays counted once.
                require(WeaponMechanics.startReload(player, gun, 100L)
                                && WeaponMagazineState.stack(WeaponMagazineState.read(gun), "Reserved")
                                .m_41783_().m_128461_("PocketAmmoSerial").equals("reject")
                                && menu.countAvailable(pocketMagazine.m_41720_()) == 1,
                        "Selected offhand lost priority to pockets");
                // The listener is registered only for this cancel; pockets and slots 1 to 5 are
                // full, so the return can only drop, and that drop is refused.
                RejectOwnedDrop rejectOwnedDrop = new RejectOwnedDrop();
                MinecraftForge.EVENT_BUS.register(rejectOwnedDrop);
                try {
                    WeaponMechanics.cancel(player, gun);
                    // With the drop refused, the magazine must stay reserved in the gun and no
                    // owned drop may exist.
                    require(ItemStack.m_41728_(offhand,
                                    WeaponMagazineState.stack(WeaponMagazineState.read(gun), "Reserved"))
                                    && field.drops().isEmpty(),
                            "Rejected drop destroyed or hid reserved magazine");
                } finally {
                    MinecraftForge.EVENT_BUS.unregister(rejectOwnedDrop);
                }
                // Clearing slot 1 gives the retried cancel a place to go; the magazine must land
                // exactly there and the reservation must become empty.
                player.m_150109_().m_6836_(1, ItemStack.f_41583_);
                WeaponMechanics.cancel(player, gun);
                require(ItemStack.m_41728_(offhand,
                                player.m_150109_().m_8020_(1))
                                && WeaponMagazineState.stack(WeaponMagazineState.read(gun), "Reserved").m_41619_(),
                        "Retry did not restore actual owned magazine");
                // The magazine now sitting in slot 1 must be reservable again.
                require(WeaponMechanics.startReload(player, gun, 200L),
                        "Returned belt magazine could not reload");
                // Refilling slot 1 removes every place to put it, so cancel must fall back to a
                // drop; the second cancel must not create another drop.
                player.m_150109_().m_6836_(1, new ItemStack(Items.f_41905_, 64));
                WeaponMechanics.cancel(player, gun);
                WeaponMechanics.cancel(player, gun);
                // Exactly one owned drop, equal to the offhand fixture, and the pocket magazine
                // still counted once.
                require(field.drops().size() == 1
                                && ItemStack.m_41728_(offhand, field.drops().get(0).m_32055_())
                                && menu.countAvailable(pocketMagazine.m_41720_()) == 1,
                        "Full return lost, hid or duplicated magazine");
                player.m_6915_();
                field.hidden(player);
                h.m_177412_();
            }
        });
    }

    /**
     * Break-action path: a 1-round pack tagged shotgun pack sits in the last pocket slot and one
     * loose bullet_slug in the slot before it, behind the filled earlier garment.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_ammo_pocket_bm16")
    public static void bm16UsesPocketPackAndLooseShellsWhilePreservingFiniteRoundsOnCancel(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(h)) {
                FakePlayer player = field.player("weapon_bm16");
                var pockets = field.pockets(player, false, true);
                ItemStack pack = magazine("ammo_bm16", 1, "shotgun pack");
                pockets.m_6836_(pockets.m_6643_() - 1, pack);
                pockets.m_6836_(pockets.m_6643_() - 2,
                        new ItemStack(LDItems.ITEMS_BY_NAME.get("bullet_slug").get()));
                var menu = field.open(player);
                ItemStack gun = player.m_21205_();
                // The reservation must combine the loose shell and the pack's round into one
                // ShellReserved stack of 2.
                require(WeaponMechanics.startReload(player, gun, 100L)
                                && WeaponMagazineState.stack(WeaponMagazineState.read(gun), "ShellReserved")
                                .m_41613_() == 2,
                        "BM16 did not combine pocket loose shell and pack");
                require(menu.countAvailable(LDItems.ITEMS_BY_NAME.get("bullet_slug").get()) == 0,
                        "BM16 copied loose shell");
                // After cancel both reserved rounds are counted as bullet_slug, so the pack's
                // round comes back as a loose shell.
                WeaponMechanics.cancel(player, gun);
                require(menu.countAvailable(LDItems.ITEMS_BY_NAME.get("bullet_slug").get()) == 2,
                        "BM16 cancellation lost two reserved shells");
                // The reload at 200 is advanced to 500, so both shells load as live rounds and the
                // pockets hold no slugs.
                require(WeaponMechanics.startReload(player, gun, 200L),
                        "Returned shells unavailable");
                WeaponMechanics.advance(player, gun, 500L);
                require(BreakActionWeaponMechanics.read(gun).liveRounds() == 2
                                && menu.countAvailable(LDItems.ITEMS_BY_NAME.get("bullet_slug").get()) == 0,
                        "BM16 loaded wrong live round count");
                // Extracting a one-count copy of the original pack must find nothing, because the
                // stored pack now differs from its original damage.
                ItemStack storedPack = menu.extractMatching(pack.m_255036_(1), 1);
                require(storedPack.m_41619_(), "Spent pack retained original damage");
                // Matching by item instead finds the pack, which must hold 0 rounds and still
                // carry its original tag.
                ItemStack emptyPack = SurvivorInventory.extractFirstAvailable(player,
                        stack -> stack.m_150930_(pack.m_41720_()), 1);
                require(WeaponMagazineState.rounds(emptyPack) == 0
                                && emptyPack.m_41783_().m_128461_("PocketAmmoSerial")
                                .equals("shotgun pack"),
                        "Pack mutation did not persist to its carrier");
                player.m_6915_();
                field.hidden(player);
                h.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_ammo_pocket_crossbow")
    public static void crossbowUsesPocketQuiverAndKeepsTaggedLooseArrowThroughCancellationAndFiring(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(h)) {
                // A crossbow with a 1-round quiver tagged quiver in the last pocket slot, behind
                // the filled earlier garment.
                FakePlayer player = field.player("weapon_crossbow");
                var pockets = field.pockets(player, false, true);
                pockets.m_6836_(pockets.m_6643_() - 1, magazine("ammo_quiver", 1, "quiver"));
                var menu = field.open(player);
                ItemStack bow = player.m_21205_();
                require(WeaponMechanics.startReload(player, bow, 100L),
                        "Crossbow ignored pocket quiver");
                // Cancelling returns the reserved round as one loose f_42412_ stack in storage.
                WeaponMechanics.cancel(player, bow);
                require(menu.countAvailable(Items.f_42412_) == 1,
                        "Quiver cancellation lost reserved arrow");
                // The quiver itself must be empty and keep its tag, which shows that the spent
                // round was written back to the stored stack.
                ItemStack quiver = SurvivorInventory.extractFirstAvailable(player,
                        stack -> stack.m_150930_(LDItems.ITEMS_BY_NAME.get("ammo_quiver").get()), 1);
                require(WeaponMagazineState.rounds(quiver) == 0
                                && quiver.m_41783_().m_128461_("PocketAmmoSerial")
                                .equals("quiver"),
                        "Quiver damage was not saved");
                // Removing the returned loose stack leaves the pockets empty before the tagged
                // stage.
                require(menu.extractMatching(new ItemStack(Items.f_42412_), 1).m_41613_() == 1,
                        "Returned quiver arrow unavailable");
                ItemStack named = new ItemStack(Items.f_42412_, 2);
                named.m_41784_().m_128359_("PocketAmmoSerial", "loose arrow");
                // receiveFromContainer must take both tagged stacks fully, leaving named empty.
                require(menu.receiveFromContainer(named) && named.m_41619_(),
                        "Could not stage tagged arrows");
                require(WeaponMechanics.startReload(player, bow, 200L),
                        "Crossbow ignored loose pocket arrows");
                WeaponMechanics.cancel(player, bow);
                // Cancelling the loose reserve must restore the count to 2.
                require(menu.countAvailable(Items.f_42412_) == 2,
                        "Tagged arrow cancel lost ownership");
                require(WeaponMechanics.startReload(player, bow, 300L),
                        "Returned tagged arrow unavailable");
                // After loading and advancing, one shot yields the tagged stack, a second shot
                // yields nothing, and one stack is still counted, so a reload took only one round
                // from storage.
                WeaponMechanics.advance(player, bow, 600L);
                ItemStack fired = CrossbowWeaponMechanics.fireArrow(player, bow);
                require(fired.m_150930_(Items.f_42412_)
                                && fired.m_41783_().m_128461_("PocketAmmoSerial")
                                .equals("loose arrow")
                                && CrossbowWeaponMechanics.fireArrow(player, bow).m_41619_()
                                && menu.countAvailable(Items.f_42412_) == 1,
                        "Crossbow firing lost arrow NBT or duplicated projectile ownership");
                player.m_6915_();
                field.hidden(player);
                h.m_177412_();
            }
        });
    }

    /**
     * Runs once for every AmmoItem in the registry, each time with a fresh player whose main hand
     * holds that ammo item instead of the weapon.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_ammo_pocket_refill")
    public static void allMagazineAndQuiverTypesRefillFromPocketBulletsThenOffhandWithoutFreeRounds(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(h)) {
                int tested = 0;
                for (var entry : LDItems.ITEMS_BY_NAME.values()) {
                    if (!(entry.get() instanceof AmmoItem ammo)) {
                        continue;
                    }
                    FakePlayer player = field.player("weapon_ak74m");
                    ItemStack stack = new ItemStack(ammo);
                    // Damage 3 means three spent rounds; two loose bullets in the pockets can
                    // cover only two of them.
                    stack.m_41721_(3);
                    player.m_21008_(InteractionHand.MAIN_HAND, stack);
                    var pockets = field.pockets(player, false, true);
                    pockets.m_6836_(pockets.m_6643_() - 1,
                            new ItemStack(ammo.bulletItem(), 2));
                    var menu = field.open(player);
                    // Worked trace: damage 3 minus the 2 pocket bullets gives damage 1, and the
                    // pockets must then hold none.
                    require(ammo.reloadFromInventory(stack, player) && stack.m_41773_() == 1
                                    && menu.countAvailable(ammo.bulletItem()) == 0,
                            "Pocket partial refill failed for " + ammo);
                    // One bullet in the offhand must fill the last spent round through the item's
                    // use path, bringing damage to 0 and emptying the offhand.
                    player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ammo.bulletItem()));
                    require(ammo.m_7203_(h.m_177100_(), player, InteractionHand.MAIN_HAND).m_19089_()
                                    .m_19077_()
                                    && stack.m_41773_() == 0
                                    && player.m_21206_().m_41619_(),
                            "Single-round offhand refill failed");
                    // A full stack must refuse to reload and take nothing.
                    require(!ammo.reloadFromInventory(stack, player),
                            "Full magazine consumed another round");
                    // With damage set back to 1 and the pockets and offhand both empty, a reload
                    // must fail and leave damage unchanged.
                    stack.m_41721_(1);
                    require(!ammo.reloadFromInventory(stack, player) && stack.m_41773_() == 1,
                            "Empty pockets manufactured ammunition");
                    player.m_6915_();
                    field.hidden(player);
                    ++tested;
                }
                // The count of 21 pins coverage of the ammo items.
                require(tested == 21, "Ammo item coverage changed: " + tested);
                h.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_ammo_pocket_owners")
    public static void separatePlayersNeverReserveEachOthersPocketMagazinesAndCreativeStillUsesNativeInventory(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(h)) {
                // The first player has empty pockets; only the second player's pockets hold a
                // 5-round magazine, in slot 0.
                FakePlayer first = field.player("weapon_ak74m");
                FakePlayer second = field.player("weapon_ak74m");
                field.pockets(first, false, false);
                var secondPockets = field.pockets(second, false, false);
                secondPockets.m_6836_(0, magazine("ammo_ak74", 5, "second owner"));
                var firstMenu = field.open(first);
                var secondMenu = field.open(second);
                // The first player must not reach the second player's pockets, while the second
                // player's own reload succeeds.
                require(!WeaponMechanics.startReload(first, first.m_21205_(), 100L)
                                && WeaponMechanics.startReload(second, second.m_21205_(), 100L),
                        "Player reserved another owner's pockets");
                WeaponMechanics.cancel(second, second.m_21205_());
                // The cancel returns the magazine to the second player only; the first player's
                // menu still counts none.
                require(firstMenu.countAvailable(LDItems.ITEMS_BY_NAME.get("ammo_ak74").get()) == 0
                                && secondMenu.countAvailable(LDItems.ITEMS_BY_NAME.get("ammo_ak74").get()) == 1,
                        "Cancel crossed player ownership");
                first.m_6915_();
                // After m_6915_ the first player switches to creative, and a magazine in player
                // inventory slot 20 must still be reservable.
                first.m_143403_(GameType.CREATIVE);
                first.m_150109_().m_6836_(20, magazine("ammo_ak74", 8, "creative native"));
                require(WeaponMechanics.startReload(first, first.m_21205_(), 200L),
                        "Creative lost native inventory magazine access");
                WeaponMechanics.cancel(first, first.m_21205_());
                second.m_6915_();
                // hidden() is checked only for the second player, because the first player's slot
                // 20 was filled on purpose.
                field.hidden(second);
                h.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_ammo_legacy_pocket_fire")
    public static void g36AndGlock18RefillAndFirePocketMagazinesWithAndWithoutAnOpenMenuWithoutRestoringSpentBullets(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(h)) {
                // Four runs: each of the two weapons, with and without the extra menu opened.
                for (String id : List.of("gun_g36", "gun_glock18")) {
                    for (boolean menu : List.of(false, true)) {
                        FakePlayer player = field.player(id);
                        ItemStack gun = player.m_21205_();
                        WeaponItem weapon = (WeaponItem) gun.m_41720_();
                        ItemStack magazine = item(id.equals("gun_g36") ? "mag_g36" : "mag_glock18");
                        AmmoItem ammo = (AmmoItem) magazine.m_41720_();
                        // Damage 3 on the magazine, with two pocket bullets beside it in the
                        // second-last slot.
                        magazine.m_41721_(3);
                        magazine.m_41784_().m_128359_("PocketAmmoSerial", id);
                        var pockets = field.pockets(player, false, true);
                        pockets.m_6836_(pockets.m_6643_() - 1, magazine);
                        pockets.m_6836_(pockets.m_6643_() - 2,
                                new ItemStack(ammo.bulletItem(), 2));
                        if (menu) {
                            field.open(player);
                        }
                        // The refill must succeed and leave no bullet anywhere in the survivor
                        // inventory, so consumed bullets were not kept as copies.
                        require(weapon.tryReload(player, gun)
                                        && SurvivorInventory.count(player, ammo.bulletItem()) == 0,
                                "Legacy pocket refill restored consumed bullet copies: " + id + "/" + menu);
                        // m_36335_().m_41527_(weapon) runs before the fire and again before the
                        // next reload, so each action starts from the same state for this weapon.
                        player.m_36335_().m_41527_(weapon);
                        require(weapon.tryFire(player, gun),
                                "Legacy weapon could not fire its pocket magazine");
                        player.m_36335_().m_41527_(weapon);
                        // After one shot the magazine has room, but no bullets remain, so a reload
                        // must fail without creating rounds.
                        require(!weapon.tryReload(player, gun)
                                        && SurvivorInventory.count(player, ammo.bulletItem()) == 0,
                                "Legacy refill manufactured ammunition");
                        player.m_6915_();
                        // Worked trace: damage 3, refilled by 2 to 1, then one shot raises it to
                        // 2; the stored magazine must show damage 2 and its id tag.
                        ItemStack owned = SurvivorInventory.extractFirstAvailable(player,
                                stack -> stack.m_150930_(ammo), 1);
                        require(owned.m_41773_() == 2
                                        && owned.m_41783_().m_128461_("PocketAmmoSerial").equals(id)
                                        && SurvivorInventory.count(player, ammo.bulletItem()) == 0,
                                "Legacy magazine damage/NBT or bullet deduction did not persist");
                        field.hidden(player);
                    }
                }
                h.m_177412_();
            }
        });
    }
}
