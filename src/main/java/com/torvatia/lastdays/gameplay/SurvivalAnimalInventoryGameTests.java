/*
 * Game tests check that SurvivalHorseMenu, the menu opened for a player's animal, keeps the
 * animal's own equipment, cargo and validity rules while player inventory slots 6 to 35 stay
 * empty. Each test runs its body inside GameTestEntityChunks.runRegion and a try-with-resources
 * Field, which holds the level, a spawn point, and every fake player and animal it creates, and
 * disposes of them on close. Field.spawn builds and adds an animal, open obtains the menu and
 * checks it is tied to that animal, put routes a belt stack into the animal by quick move, and
 * hidden checks the untouched slots. Every check goes through require, so a test reaches m_177412_
 * only when all of them pass.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalHorseMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalAnimalInventoryGameTests {
    /**
     * Throws IllegalStateException with the message when ok is false, so the first failed
     * condition ends the test body; try-with-resources still closes the Field.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Per-test fixture used by all five tests; the lists let close reach every player and animal,
     * including extra customers added later through player().
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final Vec3 at;
        final List<FakePlayer> players = new ArrayList<>();
        final List<AbstractHorse> animals = new ArrayList<>();
        final FakePlayer p;

        Field(GameTestHelper h) {
            world = h.m_177100_();
            at = Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2)));
            // Must run after world and at are set, because player() reads both and adds p to
            // players.
            p = player();
        }

        /**
         * A random UUID per call keeps a second customer's identity distinct from the first; each
         * player is put in GameType.SURVIVAL, placed at at.m_82520_(2.0, 0.0, 0.0), the point the
         * authority test moves p back to after its distance check, and registered for close.
         */
        FakePlayer player() {
            FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "AnimalCustomer"));
            p.m_143403_(GameType.SURVIVAL);
            p.m_146884_(at.m_82520_(2.0, 0.0, 0.0));
            players.add(p);
            return p;
        }

        AbstractHorse spawn(EntityType<? extends AbstractHorse> type, int strength) {
            AbstractHorse horse = type.m_20615_(world);
            require(horse != null, "Animal not created");
            // For chested kinds, the tag filled by m_20240_ gets ChestedHorse set to true (and
            // Strength for a Llama) and goes back through m_20258_; for any other type the
            // strength argument is ignored.
            if (horse instanceof AbstractChestedHorse) {
                CompoundTag tag = horse.m_20240_(new CompoundTag());
                tag.m_128379_("ChestedHorse", true);
                if (horse instanceof Llama) tag.m_128405_("Strength", strength);
                horse.m_20258_(tag);
            }
            horse.m_146884_(at);
            horse.m_30651_(true);
            horse.m_30586_(p.m_20148_());
            horse.m_21557_(true);
            horse.m_20242_(true);
            horse.m_20331_(true);
            // Only an animal the level accepted through m_7967_ is tracked, so close removes
            // exactly what was added.
            require(world.m_7967_(horse), "Animal not loaded into world");
            animals.add(horse);
            return horse;
        }

        /**
         * m_213583_ has to leave a SurvivalHorseMenu as p's open menu, bound to this exact animal;
         * m_149511_ must answer false for slot 0's container here, while the authority test
         * requires true for that same container after the animal's m_141942_(499) is emptied.
         */
        SurvivalHorseMenu open(FakePlayer p, AbstractHorse horse) {
            horse.m_213583_(p);
            require(p.f_36096_ instanceof SurvivalHorseMenu,
                    "Native animal retained hidden player inventory");
            SurvivalHorseMenu menu = (SurvivalHorseMenu) p.f_36096_;
            require(menu.horse() == horse && !horse.m_149511_(menu.m_38853_(0).f_40218_),
                    "Wrong animal container identity");
            return menu;
        }

        /**
         * Writes stack into inventory index belt, finds the menu slot backed by the player's
         * inventory at that index, and quick-moves it by that slot's f_40219_; a non-empty return
         * from m_7648_ is required, and a belt index with no matching menu slot throws.
         */
        void put(SurvivalHorseMenu menu, FakePlayer p, int belt, ItemStack stack) {
            p.m_150109_().m_6836_(belt, stack);
            for (Slot slot : menu.f_38839_) {
                if (slot.f_40218_ == p.m_150109_() && slot.m_150661_() == belt) {
                    require(!menu.m_7648_(p, slot.f_40219_).m_41619_(), "Item did not route into animal");
                    return;
                }
            }
            throw new IllegalStateException("No belt slot");
        }

        /**
         * Gives p the first registered InventoryClothingItem with at least 8 storage slots, placed
         * in the first extra slot of its slot type through the player data capability; missing
         * data or no such item throws. Only the equipment test calls it.
         */
        void pockets() {
            LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(() -> new IllegalStateException("No data"));
            Item item = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get())
                    .filter(i -> i instanceof InventoryClothingItem c && c.storageSlots() >= 8)
                    .findFirst()
                    .orElseThrow();
            data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) item).slotType()),
                    new ItemStack(item));
        }

        // Slots 6..35 of every customer must stay untouched by animal menus.
        void hidden() {
            // Covers every player in players, not only p, so a second customer is checked as well.
            for (FakePlayer p : players) {
                for (int i = 6; i < 36; i++) {
                    require(p.m_150109_().m_8020_(i).m_41619_(),
                            "Animal wrote hidden slot " + i);
                }
            }
        }

        @Override
        public void close() {
            // Players are handled before animals: m_6915_, the call the tests use to end each menu
            // session, runs for each player while the animals are still present, then m_146870_
            // runs for each animal.
            players.forEach(ServerPlayer::m_6915_);
            animals.forEach(Entity::m_146870_);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_animal_equipment")
    public static void actualHorseEquipmentCallbacksPersistenceAndCursorReturnRemainNative(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        // The Field lives inside the runRegion callback, so its close runs before runRegion
        // returns.
        try (Field f = new Field(h)) {
            f.pockets();
            AbstractHorse horse = f.spawn(EntityType.f_20457_, 0);
            SurvivalHorseMenu menu = f.open(f.p, horse);
            // Two animal slots, both answering true to m_6659_, with m_5866_ giving 1 for the item
            // later put in slot 0 and m_6641_ giving 1 for slot 1.
            require(menu.animalSlotCount() == 2 && menu.m_38853_(0).m_6659_() && menu.m_38853_(1).m_6659_()
                            && menu.m_38853_(0).m_5866_(new ItemStack(Items.f_42450_)) == 1
                            && menu.m_38853_(1).m_6641_() == 1,
                    "Native equipment slots differ");
            // Slot 0 must refuse f_42651_, the item put later routes into slot 1, and slot 1 must
            // refuse f_42473_.
            require(!menu.m_38853_(1).m_5857_(new ItemStack(Items.f_42473_))
                            && !menu.m_38853_(0)
                            .m_5857_(new ItemStack(Items.f_42651_)),
                    "Wrong equipment accepted");
            f.put(menu, f.p, 0, new ItemStack(Items.f_42450_));
            f.put(menu, f.p, 1, new ItemStack(Items.f_42651_));
            // The animal's own state must reflect both items: m_6254_ and m_7481_ true and
            // attribute f_22284_ at least 5.0.
            require(horse.m_6254_() && horse.m_7481_()
                            && horse.m_21133_(Attributes.f_22284_) >= 5.0,
                    "Native saddle/armor equipment callbacks lost");
            // Kept to prove the reopened menu wraps the same container object.
            Container source = menu.m_38853_(0).f_40218_;
            // Closing must leave both items on the animal, so p's count of each stays 0.
            f.p.m_6915_();
            require(SurvivorInventory.count(f.p, Items.f_42450_) == 0
                            && SurvivorInventory.count(f.p, Items.f_42651_) == 0,
                    "Close returned owned animal equipment");
            menu = f.open(f.p, horse);
            require(menu.m_38853_(0).f_40218_ == source
                            && menu.m_38853_(0).m_7993_().m_150930_(Items.f_42450_)
                            && menu.m_38853_(1).m_7993_().m_150930_(Items.f_42651_),
                    "Animal equipment did not persist");
            // Quick-moving slot 1 out must undo its effect: m_7481_ false, the attribute back to
            // 0, and exactly one f_42651_ with p.
            menu.m_7648_(f.p, 1);
            require(!horse.m_7481_()
                            && horse.m_21133_(Attributes.f_22284_) == 0
                            && SurvivorInventory.count(f.p, Items.f_42651_) == 1,
                    "Native armor removal callback or owned result differs");
            // A PICKUP click with button 0 on slot 0 lifts the item onto the menu cursor m_142621_
            // and clears m_6254_.
            menu.m_150399_(0, 0, ClickType.PICKUP, f.p);
            require(menu.m_142621_().m_150930_(Items.f_42450_) && !horse.m_6254_(),
                    "Native saddle cursor take differs");
            // Closing twice: p must end with exactly one of each item, so the cursor stack is
            // neither lost nor handed back a second time.
            f.p.m_6915_();
            f.p.m_6915_();
            require(SurvivorInventory.count(f.p, Items.f_42450_) == 1
                            && SurvivorInventory.count(f.p, Items.f_42651_) == 1,
                    "Equipment cursor close lost or duplicated items");
            f.hidden();
            h.m_177412_();
        }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_animal_families")
    public static void allNativeHorseFamiliesKeepPredicatesAndAllCargoCells(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            // Seven types in one Field; every spawned animal stays in the level until close, and
            // clearing p's inventory with m_6211_ each pass keeps counts from one type out of the
            // next.
            for (EntityType<? extends AbstractHorse> type : List.of(EntityType.f_20560_,
                    EntityType.f_20503_, EntityType.f_243976_, EntityType.f_20525_,
                    EntityType.f_20502_, EntityType.f_20466_,
                    EntityType.f_20488_)) {
                f.p.m_150109_().m_6211_();
                AbstractHorse horse = f.spawn(type, 5);
                SurvivalHorseMenu menu = f.open(f.p, horse);
                // Chested kinds expect 17 slots, the two equipment slots plus 15 cargo cells,
                // which matches 2 + 3 × 5 for the strength-5 llama spawned here; the rest expect
                // only 2.
                int expected = horse instanceof AbstractChestedHorse ? 17 : 2;
                require(menu.animalSlotCount() == expected, "Native family cargo count differs");
                // For a llama, slot 0 is inactive and refuses f_42450_, while slot 1 is active,
                // takes f_42197_ and refuses f_42651_; putting f_42197_ from belt 0 must then set
                // m_7481_.
                if (horse instanceof Llama) {
                    require(!menu.m_38853_(0).m_6659_()
                                    && !menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42450_))
                                    && menu.m_38853_(1).m_6659_()
                                    && menu.m_38853_(1).m_5857_(new ItemStack(Items.f_42197_))
                                    && !menu.m_38853_(1).m_5857_(new ItemStack(Items.f_42651_)),
                            "Llama native saddle/carpet rules differ");
                    f.put(menu, f.p, 0, new ItemStack(Items.f_42197_));
                    require(horse.m_7481_(), "Native llama carpet callback lost");
                } else {
                    // Every other type in this list must keep slot 1 inactive.
                    require(!menu.m_38853_(1).m_6659_(),
                            "Donkey/mule/camel gained armor slot");
                }
                // Only animals with cargo reach this: a custom-named stack of 7 from belt 0 must
                // land in slot 2, the first cell after the two equipment slots, and its name is
                // checked again after reopening.
                if (expected > 2) {
                    ItemStack cargo = new ItemStack(Items.f_42410_, 7);
                    cargo.m_41714_(Component.m_237113_("Запас в пути"));
                    f.put(menu, f.p, 0, cargo);
                    require(menu.m_38853_(2).m_7993_().m_41613_() == 7,
                            "First cargo cell unreachable");
                    ItemStack last = new ItemStack(Items.f_42616_, 3);
                    last.m_41784_().m_128359_("Route", "last-cell");
                    // The last cell, expected - 1 (16 for 17 slots), receives a tagged stack of 3
                    // through m_269060_ and is quick-moved out; the cell must end empty and p must
                    // hold all 3.
                    menu.m_38853_(expected - 1).m_269060_(last.m_41777_());
                    menu.m_7648_(f.p, expected - 1);
                    require(!menu.m_38853_(expected - 1).m_6657_()
                                    && SurvivorInventory.count(f.p, Items.f_42616_) == 3,
                            "Last cargo cell unreachable or lost item");
                    f.p.m_6915_();
                    menu = f.open(f.p, horse);
                    require(menu.m_38853_(2).m_7993_().m_41613_() == 7
                                    && menu.m_38853_(2).m_7993_().m_41786_().getString()
                                    .equals("Запас в пути"),
                            "Native cargo metadata/persistence lost");
                }
                // Each pass ends its menu session before the next type, and hidden runs after
                // every type, not just at the end.
                f.p.m_6915_();
                f.hidden();
            }
            h.m_177412_();
        }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_animal_llama_sizes")
    public static void allLlamaStrengthsAndClientMissingEntityHaveSafeConsistentSlotLayouts(
            GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            // Each strength spawns a new llama that stays until close; cargo count must be 2 + 3 ×
            // strength, 5 slots at strength 1 and 17 at strength 5.
            for (int strength = 1; strength <= 5; strength++) {
                AbstractHorse llama = f.spawn(EntityType.f_20466_, strength);
                SurvivalHorseMenu menu = f.open(f.p, llama);
                require(((Llama) llama).m_30823_() == strength
                                && menu.animalSlotCount() == 2 + strength * 3,
                        "Llama strength cargo mapping differs");
                for (int i = 2; i < menu.animalSlotCount(); i++) {
                    // Each cargo cell, 16 wide and 16 high, must fit inside the bounds: f_40220_
                    // from 264 to 304, since 304 + 16 = 320, and f_40221_ from 60 to 153, since
                    // 153 + 16 = 169.
                    require(menu.m_38853_(i).f_40220_ >= 264
                                    && menu.m_38853_(i).f_40220_ + 16 <= 320
                                    && menu.m_38853_(i).f_40221_ >= 60
                                    && menu.m_38853_(i).f_40221_ + 16 <= 169,
                            "Llama cargo outside panel");
                }
                // Built from id 99, p's inventory, the llama's m_19879_ and a slot count, with no
                // animal object passed; it must match the server menu's count, accept p through
                // m_6875_, take f_42141_ in slot 1 and keep slot 0 inactive.
                SurvivalHorseMenu predicted = new SurvivalHorseMenu(99, f.p.m_150109_(),
                        llama.m_19879_(), menu.animalSlotCount());
                require(predicted.animalSlotCount() == menu.animalSlotCount()
                                && predicted.m_6875_(f.p)
                                && predicted.m_38853_(1).m_5857_(new ItemStack(Items.f_42141_))
                                && !predicted.m_38853_(0).m_6659_(),
                        "Native client predicate/layout differs");
                f.p.m_6915_();
            }
            // With Integer.MAX_VALUE as the id and a valid size of 17, the menu must reject p
            // through m_6875_, keep slot 0 inactive and refuse f_42651_ in slot 1.
            SurvivalHorseMenu missing = new SurvivalHorseMenu(99, f.p.m_150109_(),
                    Integer.MAX_VALUE, 17);
            require(!missing.m_6875_(f.p) && !missing.m_38853_(0).m_6659_()
                            && !missing.m_38853_(1).m_5857_(
                            new ItemStack(Items.f_42651_)),
                    "Missing client animal allows equipment action");
            // 16 cannot be written as 2 + 3 × strength because 14 is not a multiple of 3, and the
            // test requires the constructor to throw IllegalArgumentException for it.
            boolean rejected = false;
            try {
                new SurvivalHorseMenu(99, f.p.m_150109_(), Integer.MAX_VALUE, 16);
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            require(rejected, "Malformed source size accepted");
            f.hidden();
            h.m_177412_();
        }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_animal_two_customers")
    public static void sharedCargoPartialCapacityAndTwoCustomersNeverDuplicateItems(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            AbstractHorse donkey = f.spawn(EntityType.f_20560_, 0);
            SurvivalHorseMenu a = f.open(f.p, donkey);
            // Slot 2 starts with 5 of f_42410_, belt 0 holds 61 of the same item and belts 1 to 5
            // hold 64 of another, so only 3 fit in belt 0 when the stack limit is 64.
            a.m_38853_(2).m_269060_(new ItemStack(Items.f_42410_, 5));
            f.p.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 61));
            for (int i = 1; i < 6; i++) f.p.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
            // Quick move sends 3 into belt 0 (61 + 3 = 64) and leaves 2 in the cell; a second move
            // must return empty and leave those 2, since no belt slot has room and slots 6 to 35
            // may not be used.
            a.m_7648_(f.p, 2);
            require(f.p.m_150109_().m_8020_(0).m_41613_() == 64
                            && a.m_38853_(2).m_7993_().m_41613_() == 2,
                    "Partial cargo take remainder differs");
            require(a.m_7648_(f.p, 2).m_41619_()
                            && a.m_38853_(2).m_7993_().m_41613_() == 2,
                    "Full belongings changed remaining cargo");
            // A second customer opens the same animal; a must reject other through m_6875_, and a
            // PICKUP click on a by other must leave a's cursor empty.
            FakePlayer other = f.player();
            SurvivalHorseMenu b = f.open(other, donkey);
            require(!a.m_6875_(other), "Other customer controls menu");
            a.m_150399_(2, 0, ClickType.PICKUP, other);
            require(a.m_142621_().m_41619_(), "Other customer forged take");
            // other takes the remaining 2 through its own menu b, after which a sees slot 2 empty
            // and p's quick move yields nothing: totals 64 and 2.
            b.m_7648_(other, 2);
            require(!a.m_38853_(2).m_6657_()
                            && a.m_7648_(f.p, 2).m_41619_()
                            && SurvivorInventory.count(f.p, Items.f_42410_) == 64
                            && SurvivorInventory.count(other, Items.f_42410_) == 2,
                    "Concurrent cargo duplicated or lost items");
            // After both close, the totals must still be 66, the 5 + 61 present at the start.
            f.p.m_6915_(); other.m_6915_();
            require(SurvivorInventory.count(f.p, Items.f_42410_)
                            + SurvivorInventory.count(other, Items.f_42410_) == 66,
                    "Customer closes changed cargo totals");
            f.hidden();
            h.m_177412_();
        }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_animal_authority")
    public static void replacedInventoryDistanceDeathAndCreativeRetainNativeAuthority(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            AbstractHorse donkey = f.spawn(EntityType.f_20560_, 0);
            SurvivalHorseMenu menu = f.open(f.p, donkey);
            f.put(menu, f.p, 0, new ItemStack(Items.f_42450_));
            // The container behind slot 0 before m_141942_(499) is emptied.
            Container old = menu.m_38853_(0).f_40218_;

            // Once m_141942_(499) accepts an empty stack, the animal must report old through
            // m_149511_, and the open menu must both reject p and turn a quick move of slot 0 into
            // nothing.
            require(donkey.m_141942_(499).m_142104_(ItemStack.f_41583_),
                    "Native chest removal failed");
            require(donkey.m_149511_(old) && !menu.m_6875_(f.p)
                            && menu.m_7648_(f.p, 0).m_41619_(),
                    "Replaced native container still writable");
            // A click on the stale slot must put nothing on the cursor and give p no copy, leaving
            // the item only with the animal.
            menu.m_150399_(0, 0, ClickType.PICKUP, f.p);
            require(menu.m_142621_().m_41619_()
                            && SurvivorInventory.count(f.p, Items.f_42450_) == 0,
                    "Stale source minted saddle");
            f.p.m_6915_();

            menu = f.open(f.p, donkey);
            require(menu.animalSlotCount() == 2
                            && menu.m_38853_(0).m_7993_().m_150930_(Items.f_42450_),
                    "Native replacement lost retained saddle");

            // At an offset of 15 instead of 2 along x, the menu must reject p and its quick move
            // must yield nothing.
            f.p.m_146884_(f.at.m_82520_(15.0, 0.0, 0.0));
            require(!menu.m_6875_(f.p) && menu.m_7648_(f.p, 0).m_41619_(),
                    "Distant animal menu writable");
            f.p.m_6915_();

            // p returns to the usual point before reopening, so the check that follows depends on
            // m_21153_(0.0F), not on distance.
            f.p.m_146884_(f.at.m_82520_(2.0, 0.0, 0.0));
            menu = f.open(f.p, donkey);
            donkey.m_21153_(0.0F);
            require(!menu.m_6875_(f.p) && !menu.m_6366_(f.p, 64),
                    "Dead animal menu valid");
            f.p.m_6915_();

            // With GameType.CREATIVE, the opened menu must be exactly HorseInventoryMenu; the
            // exact class comparison also fails for any subclass of it.
            AbstractHorse horse = f.spawn(EntityType.f_20457_, 0);
            f.p.m_143403_(GameType.CREATIVE);
            horse.m_213583_(f.p);
            require(f.p.f_36096_.getClass() == HorseInventoryMenu.class,
                    "Creative animal menu replaced");
            f.hidden();
            h.m_177412_();
        }
        });
    }
}
