/*
 * Game tests that drive the mod's survival-mode replacement for grindstone and smithing-table
 * menus through fake survival players and check that each recipe, callback, XP award and item
 * count still matches what the test expects from the native menu. Field places the service block,
 * creates players, routes stacks from visible belt slots into the menu, and restores the block and
 * removes new orbs on close. Each test builds a Field inside try-with-resources so cleanup runs
 * even when a require throws. Inventory indices 6 to 35 are treated as hidden, and every test ends
 * by checking that processing never wrote there.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalProcessingMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPatterns;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.GrindstoneEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the "lastdays" namespace, and their structure templates are looked up
 * without a class-name prefix.
 */
@GameTestHolder("lastdays") @PrefixGameTestTemplate(false)
public final class SurvivalProcessingGameTests {
    /**
     * Fails the running test by throwing, so the assertions need no test-framework calls and a
     * failure still unwinds through every finally and close.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }
    // Counts grindstone takes of the named item and overrides their XP reward
    public static final class Grinding {
        /**
         * taken is only ever incremented, so after one take the test can require exactly 1 to
         * catch both a missing and a repeated callback.
         */
        final String name; int taken; Grinding(String name) { this.name = name; }
        @SubscribeEvent public void take(GrindstoneEvent.OnTakeItem event) { if (event.getTopItem().m_41786_().getString().equals(name)) { taken++; event.setXp(7); } }
    }
    /**
     * Scoped test fixture: the constructor snapshots the block state, its block entity data and
     * the IDs of nearby experience orbs, so close can put the world back exactly and discard only
     * orbs this test produced.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world; final BlockPos pos; final BlockState old; final CompoundTag tag;
        /**
         * players collects every player the fixture makes, so place, hiddenEmpty and close reach
         * the extra customers too, not just p.
         */
        final List<FakePlayer> players = new ArrayList<>(); final FakePlayer p; final Set<Integer> oldOrbs = new HashSet<>();
        Field(GameTestHelper h) {
            world = h.m_177100_(); pos = h.m_177449_(new BlockPos(2, 2, 2)); old = world.m_8055_(pos);
            // A null tag means there was no block entity, and close then restores the state alone.
            tag = world.m_7702_(pos) == null ? null : world.m_7702_(pos).m_187480_();
            // Orb IDs are captured before any processing, so both the XP sum in the grinding test
            // and the cleanup in close ignore orbs that were already lying nearby.
            for (ExperienceOrb orb : orbs()) oldOrbs.add(orb.m_19879_()); p = player();
        }
        List<ExperienceOrb> orbs() { return world.m_45976_(ExperienceOrb.class, new AABB(pos).m_82400_(5)); }
        FakePlayer player() {
            FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "ProcessingSurvivor")) {
                // Record stats so craft callbacks can be observed
                @Override public void m_6278_(Stat stat, int count) { m_8951_().m_13023_(this, stat, count); }
            };
            // Each player stands two blocks from the service block, inside the distance the reach
            // test later breaks by moving 15 blocks away.
            p.m_143403_(GameType.SURVIVAL); p.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2))); players.add(p); return p;
        }
        /**
         * Closes all players' menus, then sets air before the chosen block, so placing the same
         * kind twice still replaces it; kind 0 is the block the tests expect to open a kind-0
         * menu, and any other value gives the kind-1 block.
         */
        void place(int kind) { players.forEach(ServerPlayer::m_6915_); world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); world.m_7731_(pos, (kind == 0 ? Blocks.f_50623_ : Blocks.f_50625_).m_49966_(), 3); }
        /**
         * Uses the block as the player would, with the main hand and a hit on its centre from the
         * south, so the mod's own open path chooses the menu.
         */
        void open(FakePlayer p) { world.m_8055_(pos).m_60664_(world, p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.SOUTH, pos, false)); }
        /**
         * Casts without checking, so the tests test the menu type with instanceof before relying
         * on this.
         */
        SurvivalProcessingMenu menu() { return (SurvivalProcessingMenu) p.f_36096_; }
        /**
         * Maps a player inventory index to the menu slot number showing it, matching both the
         * backing inventory and the container index, so another player's slots with the same index
         * are never chosen.
         */
        int belt(SurvivalProcessingMenu menu, FakePlayer p, int index) { for (Slot slot : menu.f_38839_) if (slot.f_40218_ == p.m_150109_() && slot.m_150661_() == index) return slot.f_40219_; throw new IllegalStateException("No visible belt slot"); }
        /**
         * Puts the stack straight into the belt index, then shift-moves it from that slot; an
         * empty return means nothing moved, which counts as a routing failure.
         */
        void put(SurvivalProcessingMenu menu, FakePlayer actor, int belt, ItemStack stack) { actor.m_150109_().m_6836_(belt, stack); require(!menu.m_7648_(actor, belt(menu, actor, belt)).m_41619_(), "Input did not route: " + stack); }
        void dress() {
            // Picks the first registered clothing item with at least 8 storage slots, so the
            // player has pockets beyond the six belt indices for results to land in.
            Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get()).filter(item -> item instanceof InventoryClothingItem c && c.storageSlots() >= 8).findFirst().orElseThrow();
            p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No data")).setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
        }
        /**
         * Belt indices 0 to 5 are the visible ones, so any item in 6 to 35 means processing
         * reached native storage the survivor cannot see.
         */
        void hiddenEmpty() { for (FakePlayer p : players) for (int i = 6; i < 36; i++) require(p.m_150109_().m_8020_(i).m_41619_(), "Processing wrote hidden native slot " + i); }
        /**
         * Order matters: menus close first so their inputs return to players before the block
         * under them is restored.
         */
        @Override public void close() {
            players.forEach(ServerPlayer::m_6915_);
            orbs().stream().filter(orb -> !oldOrbs.contains(orb.m_19879_())).forEach(Entity::m_146870_);
            world.m_7731_(pos, old, 3);
            if (tag != null && world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag);
        }
    }
    /**
     * Sets the given value on a fresh stack of the item; the tests use two different values so the
     * grinding preview can be compared against the lower one.
     */
    private static ItemStack sword(Item item, int damage) { ItemStack stack = new ItemStack(item); stack.m_41721_(damage); return stack; }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_grindstone_native") public static void nativeGrindingRepairsStripsOnlyNonCursesAndAwardsXpAtActualBlock(GameTestHelper h) { GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            // A UUID in the name makes the tracker react only to this test's item, because the
            // handler sits on the global event bus.
            f.place(0); f.dress(); String name = "Grinding-" + UUID.randomUUID(); Grinding tracker = new Grinding(name); MinecraftForge.EVENT_BUS.register(tracker);
            try {
                // kind 0 is the grindstone-style menu, so a native menu or the wrong kind fails
                // here before any input is routed.
                f.open(f.p); require(f.p.f_36096_ instanceof SurvivalProcessingMenu && f.menu().kind() == 0, "Physical grindstone retained native inventory");
                // The first input carries two enchantments; the preview check then expects the
                // first removed and the second still at level 1.
                SurvivalProcessingMenu menu = f.menu(); ItemStack first = sword(Items.f_42383_, 200); first.m_41714_(Component.m_237113_(name)); first.m_41663_(Enchantments.f_44977_, 3); first.m_41663_(Enchantments.f_44963_, 1);
                // Both inputs are the same item, with values 200 and 180; the copy freezes the
                // preview before the take changes slot 2.
                f.put(menu, f.p, 0, first); f.put(menu, f.p, 1, sword(Items.f_42383_, 180)); ItemStack preview = menu.m_38853_(2).m_7993_().m_41777_();
                require(preview.m_150930_(Items.f_42383_) && preview.m_41773_() < 180 && EnchantmentHelper.m_44843_(Enchantments.f_44977_, preview) == 0 && EnchantmentHelper.m_44843_(Enchantments.f_44963_, preview) == 1, "Native repair/curse rules changed");
                require(!menu.m_7648_(f.p, 2).m_41619_() && tracker.taken == 1, "Native grindstone take callback missing/repeated");
                // Only orbs created after the Field snapshot count, and their m_20801_ values must
                // add up to the 7 that Grinding set, which shows the handler's XP reached the
                // world near the real block.
                require(f.orbs().stream().filter(orb -> !f.oldOrbs.contains(orb.m_19879_())).mapToInt(ExperienceOrb::m_20801_).sum() == 7, "Native XP was not awarded at the original physical grindstone");
                // Two inputs become one output, so anything other than exactly one item means a
                // loss or a duplicate.
                for (int i = 0; i < 3; i++) require(menu.m_38853_(i).m_6657_() == false, "Grinding retained consumed inputs/result"); require(SurvivorInventory.count(f.p, Items.f_42383_) == 1, "Ground output lost/duplicated");
                for (int i = 0; i < 6; i++) require(f.p.m_150109_().m_8020_(i).m_41619_(), "Grinding bypassed available pockets"); f.p.m_6915_(); require(SurvivorInventory.count(f.p, Items.f_42383_) == 1, "Close discarded ground item"); f.hiddenEmpty(); h.m_177412_();
            } finally { MinecraftForge.EVENT_BUS.unregister(tracker); }
        }
    }); }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_smithing_native") public static void nativeUpgradeAndArmorTrimConsumeExactTemplateBaseMaterialAndPreserveProperties(GameTestHelper h) { GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            f.place(1); f.dress(); f.open(f.p); require(f.p.f_36096_ instanceof SurvivalProcessingMenu && f.menu().kind() == 1, "Physical smithing table retained native inventory");
            SurvivalProcessingMenu menu = f.menu(); ItemStack base = sword(Items.f_42388_, 100); base.m_41714_(Component.m_237113_("Workshop blade")); base.m_41663_(Enchantments.f_44986_, 2);
            // Reads the stat counter before crafting, so the check after the take can require
            // exactly one more.
            int crafted = f.p.m_8951_().m_13015_(Stats.f_12981_.m_12902_(Items.f_42393_));
            // Template and material are given in pairs, so after one upgrade exactly one of each
            // should remain; that is how single consumption is shown.
            f.put(menu, f.p, 0, new ItemStack(Items.f_265918_, 2)); f.put(menu, f.p, 1, base); f.put(menu, f.p, 2, new ItemStack(Items.f_42418_, 2));
            // Both calls must be false: the template slot refuses the sample item, and the result
            // slot refuses any direct insert.
            require(!menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42329_)) && !menu.m_38853_(3).m_5857_(new ItemStack(Items.f_42388_)), "Native smithing slot predicates lost");
            ItemStack output = menu.m_38853_(3).m_7993_().m_41777_();
            // The output keeps the base's value of 100, its name and its enchantment level,
            // showing that the upgrade carries metadata over.
            require(output.m_150930_(Items.f_42393_) && output.m_41773_() == 100 && output.m_41786_().getString().equals("Workshop blade") && EnchantmentHelper.m_44843_(Enchantments.f_44986_, output) == 2, "Native upgrade lost base metadata");
            require(!menu.m_7648_(f.p, 3).m_41619_() && f.p.m_8951_().m_13015_(Stats.f_12981_.m_12902_(Items.f_42393_)) == crafted + 1, "Native smithing craft callback missing or wrong amount");
            require(menu.m_38853_(0).m_7993_().m_41613_() == 1 && menu.m_38853_(1).m_7993_().m_41619_() && menu.m_38853_(2).m_7993_().m_41613_() == 1, "Smithing template/material consumption changed"); f.p.m_6915_();
            // After close, the result and the two leftovers must each total exactly one across the
            // player's belongings.
            require(SurvivorInventory.count(f.p, Items.f_42393_) == 1 && SurvivorInventory.count(f.p, Items.f_265918_) == 1 && SurvivorInventory.count(f.p, Items.f_42418_) == 1, "Closing lost/duplicated unused smithing materials");
            // Reopening gives a new menu instance, so menu is reassigned before the trim inputs
            // are routed.
            f.open(f.p); menu = f.menu(); f.put(menu, f.p, 0, new ItemStack(Items.f_265914_)); ItemStack armor = new ItemStack(Items.f_42469_); armor.m_41721_(20); f.put(menu, f.p, 1, armor); f.put(menu, f.p, 2, new ItemStack(Items.f_42616_));
            ItemStack trimmed = menu.m_38853_(3).m_7993_().m_41777_(); Optional<ArmorTrim> trim = ArmorTrim.m_266285_(f.world.m_9598_(), trimmed);
            // Besides the trim's material and pattern, the armour's value of 20 must survive
            // trimming.
            require(trimmed.m_150930_(Items.f_42469_) && trimmed.m_41773_() == 20 && trim.isPresent() && trim.get().m_266210_().m_203565_(TrimMaterials.f_266071_) && trim.get().m_266429_().m_203565_(TrimPatterns.f_265901_), "Native armor trim recipe/properties changed");
            require(!menu.m_7648_(f.p, 3).m_41619_(), "Armor trim result could not enter belongings"); for (int i = 0; i < 4; i++) require(!menu.m_38853_(i).m_6657_(), "Trim retained consumed inputs/output"); f.p.m_6915_(); require(SurvivorInventory.count(f.p, Items.f_42469_) == 1, "Trimmed armor lost on close"); f.hiddenEmpty(); h.m_177412_();
        }
    }); }

    /**
     * Each loop pass runs the same capacity, close, ownership, distance, removal and creative
     * checks, first for the grindstone kind and then for the smithing kind.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_processing_capacity") public static void prefilledSourcesFullCapacityCloseDistanceRemovalAndCreativeNeverUseHiddenSlots(GameTestHelper h) { GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            for (int kind = 0; kind < 2; kind++) {
                // Fills all six belt indices with 64 items, so the result has nowhere to go and
                // the full-capacity path is exercised.
                f.place(kind); f.p.m_150109_().m_6211_(); for (int i = 0; i < 6; i++) f.p.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64));
                // Opens a native menu that already holds inputs, so the adapter must take over
                // stacks it did not route itself.
                final int selected = kind; f.p.m_5893_(new SimpleMenuProvider((id, inventory, who) -> {
                    AbstractContainerMenu container = selected == 0 ? new GrindstoneMenu(id, inventory, ContainerLevelAccess.m_39289_(f.world, f.pos)) : new SmithingMenu(id, inventory, ContainerLevelAccess.m_39289_(f.world, f.pos));
                    if (selected == 0) { ItemStack tool = sword(Items.f_42383_, 200); tool.m_41663_(Enchantments.f_44977_, 1); container.m_38853_(0).m_269060_(tool); container.m_38853_(1).m_269060_(sword(Items.f_42383_, 180)); }
                    else { container.m_38853_(0).m_269060_(new ItemStack(Items.f_265918_)); container.m_38853_(1).m_269060_(new ItemStack(Items.f_42388_)); container.m_38853_(2).m_269060_(new ItemStack(Items.f_42418_)); }
                    return container;
                }, Component.m_237113_("Pre-filled processing")));
                // hiddenEmpty right after adaptation shows that staging the prefilled inputs did
                // not spill into hidden indices.
                require(f.p.f_36096_ instanceof SurvivalProcessingMenu, "Pre-filled processing source not adapted"); SurvivalProcessingMenu menu = f.menu(); f.hiddenEmpty();
                require(menu.m_38853_(0).m_6657_() && menu.m_38853_(menu.resultSlot()).m_6657_(), "Staging lost native source inputs/preview");
                // Taking the result must return empty and leave slot 0 filled, so a failed take
                // consumes no inputs.
                require(menu.m_7648_(f.p, menu.resultSlot()).m_41619_() && menu.m_38853_(0).m_6657_(), "Full result capacity consumed service inputs");
                // Frees belt indices 0 to 3 and places 3 items on the cursor, then closes twice
                // (m_6915_ then m_6877_), so a repeated close must not return anything twice.
                for (int i = 0; i < 4; i++) f.p.m_150109_().m_6836_(i, ItemStack.f_41583_); menu.m_142503_(new ItemStack(Items.f_42410_, 3)); f.p.m_6915_(); menu.m_6877_(f.p);
                // Expected counts: kind 0 gets back both swords (2) and kind 1 gets back the one
                // base, along with the 3 cursor items; a count of the upgrade output other than 0
                // means the preview was minted.
                require(SurvivorInventory.count(f.p, Items.f_42410_) == 3 && SurvivorInventory.count(f.p, kind == 0 ? Items.f_42383_ : Items.f_42388_) == (kind == 0 ? 2 : 1) && SurvivorInventory.count(f.p, Items.f_42393_) == 0, "Close lost inputs/cursor or minted preview");
                f.open(f.p); menu = f.menu(); FakePlayer stranger = f.player(); require(!menu.m_6875_(stranger), "Processing accepted another owner");
                // Puts a source item in slot 0 and then moves the owner 15 blocks away, so the
                // shift-move and click that follow must both be refused.
                menu.m_38853_(0).m_269060_(kind == 0 ? sword(Items.f_42383_, 100) : new ItemStack(Items.f_265918_)); f.p.m_146884_(Vec3.m_82539_(f.pos.m_7918_(15, 0, 0)));
                require(!menu.m_6875_(f.p) && menu.m_7648_(f.p, 0).m_41619_(), "Distant processing writable"); menu.m_150399_(0, 0, ClickType.PICKUP, f.p); require(menu.m_142621_().m_41619_() && menu.m_38853_(0).m_6657_(), "Stale distant click moved source");
                // Breaking the block must revoke validity even for the owner in range; the block
                // is then set again so the next checks in this pass have a service to use.
                f.p.m_6915_(); f.p.m_146884_(Vec3.m_82539_(f.pos.m_7918_(0, 0, 2))); f.open(f.p); menu = f.menu(); f.world.m_7731_(f.pos, Blocks.f_50016_.m_49966_(), 3); require(!menu.m_6875_(f.p), "Removed service retained authority"); f.p.m_6915_(); f.world.m_7731_(f.pos, (kind == 0 ? Blocks.f_50623_ : Blocks.f_50625_).m_49966_(), 3);
                // In creative mode the open must keep the native menu class, and survival mode is
                // restored before the next kind.
                f.p.m_143403_(GameType.CREATIVE); f.open(f.p); require(f.p.f_36096_.getClass() == (kind == 0 ? GrindstoneMenu.class : SmithingMenu.class), "Creative processing menu replaced"); f.p.m_6915_(); f.p.m_143403_(GameType.SURVIVAL); f.hiddenEmpty();
            }
            h.m_177412_();
        }
    }); }

    /**
     * Two customers open the same block at once, and each must keep its own inputs, result and
     * close lifecycle.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_processing_customers") public static void twoCustomersAtSameBlockHaveIndependentInputsResultsAndCloseLifecycle(GameTestHelper h) { GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(h)) {
            FakePlayer other = f.player();
            for (int kind = 0; kind < 2; kind++) {
                f.place(kind); f.p.m_150109_().m_6211_(); other.m_150109_().m_6211_(); f.open(f.p); f.open(other);
                SurvivalProcessingMenu firstMenu = f.menu(); require(other.f_36096_ instanceof SurvivalProcessingMenu, "Second customer retained native inventory"); SurvivalProcessingMenu secondMenu = (SurvivalProcessingMenu) other.f_36096_;
                // Both players get identical inputs through their own menus; put resolves belt
                // slots per player, so one customer's stacks never land in the other's menu.
                for (var entry : List.of(Map.entry(f.p, firstMenu), Map.entry(other, secondMenu))) {
                    FakePlayer actor = entry.getKey(); SurvivalProcessingMenu menu = entry.getValue();
                    if (kind == 0) { ItemStack tool = sword(Items.f_42383_, 100); tool.m_41663_(Enchantments.f_44977_, 1); f.put(menu, actor, 0, tool); }
                    else { f.put(menu, actor, 0, new ItemStack(Items.f_265918_)); f.put(menu, actor, 1, new ItemStack(Items.f_42388_)); f.put(menu, actor, 2, new ItemStack(Items.f_42418_)); }
                }
                // The first customer takes its result while the second menu must still hold both
                // its input and its preview.
                require(!firstMenu.m_7648_(f.p, firstMenu.resultSlot()).m_41619_() && secondMenu.m_38853_(0).m_6657_() && secondMenu.m_38853_(secondMenu.resultSlot()).m_6657_(), "First customer affected second source");
                // After the first player closes, the second menu must stay valid and still give
                // its result; each player then ends with exactly one result item.
                f.p.m_6915_(); require(secondMenu.m_6875_(other) && !secondMenu.m_7648_(other, secondMenu.resultSlot()).m_41619_(), "First close invalidated second customer"); other.m_6915_(); Item item = kind == 0 ? Items.f_42383_ : Items.f_42393_; require(SurvivorInventory.count(f.p, item) == 1 && SurvivorInventory.count(other, item) == 1, "Independent service duplicated/lost results"); f.hiddenEmpty();
            }
            h.m_177412_();
        }
    }); }
}
