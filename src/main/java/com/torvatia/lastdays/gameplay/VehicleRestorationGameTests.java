/*
 * Game tests for the vehicle restoration rules: timed battery, wheel, repair, refuel and salvage
 * work, where materials and salvage go, fuel stations, vehicle source bays and who may dismantle a
 * car. Each test computes a fixed base above the test plate and runs inside
 * GameTestEntityChunks.runRegion. It opens a Field in try-with-resources: the Field snapshots and
 * clears a block region, builds two gas stations (the second turned half around), and creates two
 * fake mechanics. Time moves by rewriting the level's game time and then calling
 * VehicleMaintenance.advance once, so deadlines are reached without real ticks. Field.close puts
 * back the blocks, block entity data, saved data, game time and rules it captured.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.item.VehicleSupplyItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.SharedInventoryMenu;
import com.torvatia.lastdays.menu.VehicleCargoMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.world.structure.GasStationPiece;
import com.torvatia.lastdays.world.structure.HalfTurnStructurePlacer;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.network.NetworkHooks;

/**
 * Registers the tests under the "lastdays" namespace; with the prefix turned off, each test names
 * its structure template directly, here "weapon_test_empty".
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class VehicleRestorationGameTests {
    /**
     * Every assertion in these tests goes through here; the exception aborts the running lambda,
     * so the test never reaches succeed and fails with the message.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    // Walks standable positions inside the structure footprint and checks whether any of them
    // has an unobstructed line of sight to the source block within reach.
    private static boolean accessible(ServerLevel world, BlockPos start, BlockPos source, BlockPos origin) {
        // Breadth-first search: the queue gives first-in-first-out order, and seen keeps a
        // position from being queued twice. The start position is taken as standable without any
        // check.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<BlockPos> seen = new HashSet<>();
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty()) {
            BlockPos point = queue.remove();
            // The candidate's foot point is the bottom centre of its block; the source is aimed at
            // through its block centre.
            Vec3 feet = Vec3.m_82539_(point);
            // Compared as a squared distance, the 9.0 bound allows at most three blocks between
            // the feet and the source centre.
            if (feet.m_82557_(Vec3.m_82512_(source)) <= 9.0D) {
                // The ray starts 1.62 above the feet, at eye height, and tests outline shapes
                // while ignoring fluids. Reaching the source counts only when the first block the
                // ray hits is the source itself, so a wall or a counter in between makes the
                // position fail.
                BlockHitResult hit = world.m_45547_(new ClipContext(feet.m_82520_(0.0D, 1.62D, 0.0D),
                        Vec3.m_82512_(source), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, null));
                if (hit.m_82425_().equals(source)) {
                    return true;
                }
            }
            // Each position has up to twelve neighbours: the four horizontal directions, each
            // tried on the same level, one block up and one block down.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                for (int dy : new int[] {0, 1, -1}) {
                    BlockPos next = point.m_121945_(direction).m_7918_(0, dy, 0);
                    // Candidates stay inside a box 28 wide in x and 22 deep in z from origin, and
                    // at most two blocks above it. That box matches the footprint handed to the
                    // half-turn placer. With origin at base plus (32, 0, 0), x may run only from
                    // base+32 to base+59. Anything already seen is skipped.
                    if (next.m_123341_() < origin.m_123341_() || next.m_123341_() >= origin.m_123341_() + 28
                            || next.m_123343_() < origin.m_123343_() || next.m_123343_() >= origin.m_123343_() + 22
                            || next.m_123342_() < origin.m_123342_() || next.m_123342_() > origin.m_123342_() + 2
                            || seen.contains(next)) {
                        continue;
                    }
                    // The block under the candidate must report a sturdy upward face, so the
                    // walker never treats air or a thin block as a floor.
                    BlockPos floor = next.m_7495_();
                    Vec3 at = Vec3.m_82539_(next);
                    // A 0.6 by 1.8 box, roughly a standing player, placed at the candidate's feet.
                    AABB body = new AABB(at.f_82479_ - .3D, at.f_82480_, at.f_82481_ - .3D,
                            at.f_82479_ + .3D, at.f_82480_ + 1.8D, at.f_82481_ + .3D);
                    // The second box checks the headroom needed for the move. On a step up (dy =
                    // 1) it sits one block above the current feet, before the player rises.
                    // Otherwise it sits at the candidate lifted by -dy. On the same level that is
                    // the body box again; on a step down it is one block above the lower target,
                    // which is the space the player crosses at the old height.
                    Vec3 raised = dy > 0 ? feet.m_82520_(0.0D, dy, 0.0D)
                            : at.m_82520_(0.0D, -dy, 0.0D);
                    AABB overhead = new AABB(raised.f_82479_ - .3D, raised.f_82480_,
                            raised.f_82481_ - .3D, raised.f_82479_ + .3D,
                            raised.f_82480_ + 1.8D, raised.f_82481_ + .3D);
                    // The floor test and both collision-free boxes must all hold. A position is
                    // marked seen only when it passes, so a rejected spot can still be reached
                    // later from another side.
                    if (world.m_8055_(floor).m_60783_(world, floor, Direction.UP)
                            && world.m_45772_(body) && world.m_45772_(overhead)) {
                        seen.add(next);
                        queue.add(next);
                    }
                }
            }
        }
        // Reached once every standable position linked to start has been tried and none could see
        // the source within reach.
        return false;
    }

    /**
     * All tests build at the same spot: the absolute position of the relative point (514, 2, 2),
     * with the height fixed at y = 140. The Field region spans x from -2 to 62 and z from -2 to 26
     * around it.
     */
    private static BlockPos base(GameTestHelper helper) {
        BlockPos point = helper.m_177449_(new BlockPos(514, 2, 2));
        return new BlockPos(point.m_123341_(), 140, point.m_123343_());
    }

    /**
     * Test fixture and undo log. The constructor records what it will overwrite, then builds the
     * stations and actors. close undoes those writes, so tests that share the base leave no
     * vehicles, drops, work or saved data behind.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos base;
        /**
         * Game time at setup; after() moves it forward, and close writes it back.
         */
        final long time;
        /**
         * Copy of the rule set taken before the COOP preset is applied; close copies it back onto
         * the live rules.
         */
        final GameRules previous;
        /**
         * Serialized vehicle-site and camp data, restored in close through load and
         * re-registration.
         */
        final CompoundTag sites;
        final CompoundTag camps;
        /**
         * Original block states and block entity tags for every position the constructor
         * overwrites.
         */
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Map<BlockPos, CompoundTag> tiles = new HashMap<>();
        final FakePlayer first;
        final FakePlayer second;
        final StorageBlockEntity garage;
        final StorageBlockEntity pump;
        final StorageBlockEntity rotated;
        /**
         * Every car that close must cancel, empty and discard. Cars from spawn() are added here;
         * tests that call trySpawn directly add the result themselves.
         */
        final List<UtilityVehicleEntity> cars = new ArrayList<>();
        /**
         * Item entities seen by dropped(); close discards them.
         */
        final List<ItemEntity> drops = new ArrayList<>();

        Field(GameTestHelper helper, BlockPos base) {
            world = helper.m_177100_();
            this.base = base;
            time = world.m_46467_();
            previous = LastDaysRules.rules(world).m_46202_();
            sites = VehicleSites.get(world).m_7176_(new CompoundTag());
            camps = CampData.get(world).m_7176_(new CompoundTag());
            // Vehicle sites are replaced with empty data before the stations are placed, so later
            // counts start from zero for each test.
            world.m_7654_().m_129783_().m_8895_().m_164855_("lastdays_vehicle_sites", new VehicleSites());
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // The loop visits 65 × 29 × 10 = 18,850 positions. Each state and any block entity tag
            // is recorded before it is overwritten. The layer at y = -1 gets one block and every
            // layer above it another, so both stations start on the same uniform ground each time.
            for (int x = -2; x <= 62; x++) {
                for (int z = -2; z <= 26; z++) {
                    for (int y = -1; y <= 8; y++) {
                        BlockPos pos = base.m_7918_(x, y, z);
                        blocks.put(pos, world.m_8055_(pos));
                        if (world.m_7702_(pos) != null) {
                            tiles.put(pos, world.m_7702_(pos).m_187480_());
                        }
                        world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_()
                                : Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
            // Fixed seeds 10 and 11 make the generated layout repeatable, and the offsets read
            // below depend on it. The second station sits 32 blocks along x, placed through the
            // half-turn placer with the 28 × 22 footprint.
            require(new GasStationPiece().place(new StructurePlacer(world, base),
                            RandomSource.m_216335_(10L)), "Gas station refused fixture");
            require(new GasStationPiece().place(new HalfTurnStructurePlacer(
                                    new StructurePlacer(world, base.m_7918_(32, 0, 0)), 28, 22),
                            RandomSource.m_216335_(11L)),
                    "Rotated station refused fixture");
            // These offsets must hold storage block entities in the generated layout, or the cast
            // or later use fails. The rotated one at (36, 1, 10) is the garage at (23, 1, 11)
            // mapped by the half turn: x becomes 32 + 27 - 23 and z becomes 21 - 11.
            garage = (StorageBlockEntity) world.m_7702_(base.m_7918_(23, 1, 11));
            pump = (StorageBlockEntity) world.m_7702_(base.m_7918_(24, 1, 11));
            rotated = (StorageBlockEntity) world.m_7702_(base.m_7918_(36, 1, 10));
            // Actors are created after the stations exist so that their start position is inside
            // the finished fixture.
            first = actor("MechanicFirst");
            second = actor("MechanicSecond");
        }

        /**
         * Each actor gets a random UUID, so owner checks can tell the two mechanics apart. Both
         * start at base plus (8, 0, 18), three blocks from the garage bay's parking point at (8,
         * 0, 15).
         */
        FakePlayer actor(String name) {
            FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), name));
            player.m_143403_(GameType.SURVIVAL);
            player.m_146884_(Vec3.m_82539_(base.m_7918_(8, 0, 18)));
            return player;
        }

        /**
         * Goes through the real bay spawner, so the car comes from the generated garage rather
         * than direct construction. A null result fails the test at once.
         */
        UtilityVehicleEntity spawn() {
            UtilityVehicleEntity car = VehicleSites.trySpawn(world, garage);
            require(car != null, "Actual generated bay did not create damaged car");
            cars.add(car);
            return car;
        }

        /**
         * A generated car gets random condition and parts (the source test accepts condition 20 to
         * 55). Rewriting its saved tag and loading it back gives condition 20 with no battery and
         * no wheels, so repair and part checks have fixed starting numbers.
         */
        UtilityVehicleEntity broken() {
            UtilityVehicleEntity car = spawn();
            CompoundTag tag = car.m_20240_(new CompoundTag());
            tag.m_128405_("Condition", 20);
            tag.m_128379_("Battery", false);
            tag.m_128379_("Wheels", false);
            car.m_20258_(tag);
            return car;
        }

        /**
         * Returns the very stack put into the main hand, so tests can watch its count or damage
         * change when work completes.
         */
        ItemStack hold(FakePlayer actor, String item) {
            ItemStack stack = new ItemStack(NpcCatalog.item(item));
            actor.m_21008_(InteractionHand.MAIN_HAND, stack);
            return stack;
        }

        /**
         * Writes the game time directly and then runs one maintenance pass; no world ticks elapse.
         * after(duration - 1) followed by after(1) lets a test look at the state one tick before
         * the deadline and at it.
         */
        void after(int ticks) {
            ((ServerLevelData) world.m_6106_()).m_6253_(world.m_46467_() + ticks);
            VehicleMaintenance.advance();
        }

        /**
         * Advances exactly the length of the given kind of work from the current time.
         */
        void finish(VehicleMaintenance.Kind kind) {
            after(VehicleMaintenance.duration(kind));
        }

        /**
         * Closes any open menu first, so a stale menu cannot write old contents over the new
         * garment. The garment is the clothing item with the most storage slots, given a custom
         * name. When fill is true, every slot gets 64 of Items.f_41905_. The garment is equipped
         * in the first slot of its type, and the returned inventory reads and writes that garment.
         */
        ItemStackInventory pockets(FakePlayer actor, boolean fill) {
            actor.m_6915_();
            Item item = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get())
                    .filter(entry -> entry instanceof InventoryClothingItem)
                    .max(Comparator
                            .comparingInt(entry -> ((InventoryClothingItem) entry).storageSlots())).orElseThrow();
            InventoryClothingItem clothing = (InventoryClothingItem) item;
            ItemStack garment = new ItemStack(item);
            garment.m_41714_(Component.m_237113_("Припасы механика"));
            ItemStackInventory storage = new ItemStackInventory(garment, clothing.storageSlots());
            if (fill) {
                for (int slot = 0; slot < storage.m_6643_(); slot++) {
                    storage.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
                }
            }
            actor.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new)
                    .setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment);
            return storage;
        }

        /**
         * A null car opens the personal extra-inventory menu; otherwise it opens the vehicle cargo
         * menu, and the car's id is written to the open buffer. Both must be shared menus, and the
         * caller gets the personal side, which covers the equipped garments.
         */
        ExtraInventoryMenu open(FakePlayer actor, UtilityVehicleEntity car) {
            NetworkHooks.openScreen(actor, new SimpleMenuProvider((id, inv, who) ->
                    car == null ? new ExtraInventoryMenu(id, inv)
                            : new VehicleCargoMenu(id, inv, car), Component.m_237113_("Припасы")),
                    buffer -> {
                        if (car != null) {
                            buffer.m_130130_(car.m_19879_());
                        }
                    });
            require(actor.f_36096_ instanceof SharedInventoryMenu, "Shared vehicle/personal inventory missing");
            return ((SharedInventoryMenu) actor.f_36096_).personalInventory();
        }

        /**
         * Fills hotbar slots 1 to 5 with full stacks and leaves slot 0, where hold puts the
         * main-hand stack, so maintenance output cannot land on the belt.
         */
        void fullBelt(FakePlayer actor) {
            for (int slot = 1; slot < 6; slot++) {
                actor.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
        }

        /**
         * Slots 6 to 35 are the part of the main inventory the belt does not use; maintenance must
         * leave every one of them empty.
         */
        void hidden(FakePlayer actor) {
            for (int slot = 6; slot < 36; slot++) {
                require(actor.m_150109_().m_8020_(slot).m_41619_(),
                        "Vehicle maintenance wrote hidden inventory " + slot);
            }
        }

        /**
         * Returns every item entity within six blocks of the actor's box, including ones found on
         * earlier calls. Each new one is also recorded so that close removes it.
         */
        List<ItemEntity> dropped(FakePlayer actor) {
            List<ItemEntity> found = world.m_45976_(ItemEntity.class,
                    actor.m_20191_().m_82400_(6.0D));
            for (ItemEntity item : found) {
                if (!drops.contains(item)) {
                    drops.add(item);
                }
            }
            return found;
        }

        @Override
        public void close() {
            // Menus close first, so any pending write from an open menu happens before the world
            // is restored.
            first.m_6915_();
            second.m_6915_();
            drops.forEach(Entity::m_146870_);
            // Work is cancelled before the car is removed. Passengers are forced out through a
            // copy of the passenger list, because forceExit changes the live list during the loop.
            for (UtilityVehicleEntity car : cars) {
                VehicleMaintenance.cancel(car);
                for (Entity passenger : List.copyOf(car.m_20197_())) {
                    car.forceExit(passenger);
                }
                car.m_146870_();
            }
            // Cancels any work still tied to either actor after their cars are gone.
            VehicleMaintenance.cancel(first);
            VehicleMaintenance.cancel(second);
            // Block states come back first, so the block entities exist again before their saved
            // tags are loaded into them.
            blocks.forEach((pos, state) -> world.m_7731_(pos, state, 2));
            tiles.forEach((pos, tag) -> {
                // Restored tags are applied only where a block entity exists after the state
                // restore.
                if (world.m_7702_(pos) != null) {
                    world.m_7702_(pos).m_142466_(tag);
                }
            });
            // Snapshots are reloaded into new instances, marked dirty so they are saved, and
            // registered under the same names. Later reads then see the data from before the test.
            CampData oldCamps = CampData.load(camps);
            oldCamps.m_77762_();
            world.m_7654_().m_129783_().m_8895_().m_164855_("lastdays_camps", oldCamps);
            VehicleSites old = VehicleSites.load(sites);
            old.m_77762_();
            world.m_7654_().m_129783_().m_8895_().m_164855_("lastdays_vehicle_sites", old);
            ((ServerLevelData) world.m_6106_()).m_6253_(time);
            LastDaysRules.rules(world).m_46176_(previous, world.m_7654_());
        }
    }

    /**
     * Sums matching stacks in the main inventory list only; contents of equipped garments are not
     * counted here, unlike SurvivorInventory.count.
     */
    private static int count(FakePlayer player, String item) {
        int total = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(NpcCatalog.item(item))) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Sets the player's sneaking flag together with the disassembly tool. The crowbar repairs set
     * the same flag, and the refuel step clears it first, so the flag and the held item together
     * pick the kind of work.
     */
    private static ItemStack salvageTool(Field field, FakePlayer player) {
        player.m_20260_(true);
        return field.hold(player, "tool_gear_disassembly");
    }

    /**
     * Empty template, 600-tick time limit, and its own batch name, so the fixtures, which share
     * one base, are not built at the same time.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_pocket_repair")
    public static void repairUsesOffscreenPocketMaterialsAndPreservesLiveEditsAfterClose(
            GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
        UtilityVehicleEntity car = field.broken();
                ItemStack tool = field.hold(field.first, "item_crowbar");
                field.first.m_20260_(true);
                field.fullBelt(field.first);
                ItemStackInventory pockets = field.pockets(field.first, false);
                // Two weapon metal and one Items.f_42416_, the repair cost seen in the restoration
                // test, go into the last pocket slots so they sit beyond the first page of the
                // menu.
                int last = pockets.m_6643_() - 1;
                pockets.m_6836_(last, new ItemStack(NpcCatalog.item("material_weapon_metal"), 2));
                pockets.m_6836_(last - 1, new ItemStack(Items.f_42416_));
                // Picks the largest clothing item whose equipment slot comes before the first
                // garment's slot, and fills it completely. Its full slots come ahead in the menu
                // and push the repair supplies further off the visible page. pocketsCarrier is
                // called before this garment is equipped, so it still returns the first garment.
                InventoryClothingItem earlier = (InventoryClothingItem) LDItems.ITEMS_BY_NAME.values().stream()
                        .map(entry -> entry.get())
                        .filter(entry -> entry instanceof InventoryClothingItem c
                                && EquipmentSlotCatalog.firstSlotOfType(c.slotType())
                                < EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem)
                                pocketsCarrier(field.first).m_41720_()).slotType()))
                        .max(Comparator.comparingInt(entry -> ((InventoryClothingItem) entry)
                                .storageSlots())).orElseThrow();
                ItemStack secondGarment = new ItemStack(earlier);
                ItemStackInventory secondPockets = new ItemStackInventory(secondGarment,
                        earlier.storageSlots());
                for (int slot = 0; slot < secondPockets.m_6643_(); slot++) {
                    secondPockets.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
                }
                field.first.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .orElseThrow(IllegalStateException::new)
                        .setExtraStack(EquipmentSlotCatalog.firstSlotOfType(earlier.slotType()),
                                secondGarment);
                // Opens the cargo menu and requires scrolling, with no visible slot showing
                // Items.f_42416_, so the repair must read materials that are not on screen.
                ExtraInventoryMenu menu = field.open(field.first, car);
                require(menu.storageMaxScrollRows() > 0
                                && menu.f_38839_.stream().noneMatch(visibleSlot ->
                                visibleSlot.m_7993_().m_150930_(Items.f_42416_)),
                        "Repair supplies were not outside the visible pocket page");
                require(VehicleMaintenance.start(field.first, car)
                        && VehicleMaintenance.busy(car), "Pocket-funded repair did not start");
                // One tick before the deadline nothing is charged: condition stays 20, the crowbar
                // has no damage, and the material is still there.
                field.after(VehicleMaintenance.duration(VehicleMaintenance.Kind.REPAIR) - 1);
                require(car.condition() == 20 && tool.m_41773_() == 0
                        && menu.countAvailable(Items.f_42416_) == 1,
                        "Repair charged before deadline");
                // Two Items.f_42415_ are added to the pockets while the work runs. Payment at the
                // deadline must work on the live contents and keep these.
                require(menu.receiveFromContainer(new ItemStack(Items.f_42415_, 2)),
                        "Live pocket edit failed");
                field.after(1);
                // At the deadline condition goes from 20 to 45, the crowbar takes one point of
                // damage, the first mechanic becomes owner, and only the two repair materials
                // leave the pockets.
                require(car.condition() == 45 && tool.m_41773_() == 1
                                && car.owner().equals(field.first.m_20148_())
                                && menu.countAvailable(Items.f_42416_) == 0
                                && menu.countAvailable(NpcCatalog.item(
                                "material_weapon_metal")) == 0
                                && menu.countAvailable(Items.f_42415_) == 2,
                        "Wrong pocket payment, repair, tool wear or live cache");
                // Closing the menu must not write back a copy taken before payment.
                field.first.m_6915_();
                require(SurvivorInventory.count(field.first, Items.f_42415_) == 2
                                && SurvivorInventory.count(field.first, Items.f_42416_) == 0,
                        "Closing vehicle cargo restored stale pocket materials");
                // A second pass with no new time must not finish the same work again.
                VehicleMaintenance.advance();
                require(car.condition() == 45 && tool.m_41773_() == 1,
                        "Repeated completion charged repair twice");
                field.hidden(field.first);
            }
            helper.m_177412_();
        });
    }

    /**
     * Scans the extra equipment slots in order and returns the first stack holding clothing;
     * throws if there is none.
     */
    private static ItemStack pocketsCarrier(FakePlayer actor) {
        LastDaysPlayerData data = actor.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(IllegalStateException::new);
        for (int slot = 0; slot < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; slot++) {
            if (data.getExtraStack(slot).m_41720_() instanceof InventoryClothingItem) {
                return data.getExtraStack(slot);
            }
        }
        throw new IllegalStateException("No pocket carrier");
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_pocket_interrupt")
    public static void lateMissingMaterialsCancelWithoutPartialCostsAndClosedMenuCanFinishLegalRepair(
            GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
        UtilityVehicleEntity car = field.broken();
                ItemStack tool = field.hold(field.first, "item_crowbar");
                field.first.m_20260_(true);
                field.fullBelt(field.first);
                ItemStackInventory pockets = field.pockets(field.first, false);
                pockets.m_6836_(0, new ItemStack(NpcCatalog.item("material_weapon_metal"), 2));
                pockets.m_6836_(1, new ItemStack(Items.f_42416_));
                // The personal menu is opened without a car, so this test runs the same payment
                // path through the extra-inventory menu.
                ExtraInventoryMenu menu = field.open(field.first, null);
                VehicleMaintenance.start(field.first, car);
                require(VehicleMaintenance.busy(car), "Legal pocket repair did not start");
                // Takes one repair material out of the pockets after the work has started, so the
                // check at the deadline finds it missing.
                ItemStack removed = menu.extractMatching(new ItemStack(Items.f_42416_), 1);
                require(removed.m_41613_() == 1, "Could not move material during repair");
                field.finish(VehicleMaintenance.Kind.REPAIR);
                // Completion with a missing ingredient cancels everything: no condition change, no
                // owner, no tool wear, and the two weapon metal stay in place.
                require(car.condition() == 20 && car.owner() == null && tool.m_41773_() == 0
                                && !VehicleMaintenance.busy(car) && menu.countAvailable(
                                NpcCatalog.item("material_weapon_metal")) == 2,
                        "Late missing ingredient charged partial costs or repaired body");
                require(menu.receiveFromContainer(removed), "Could not return ingredient");
                // Moving two blocks during the work cancels it; the actor is put back afterwards
                // so the next start is in range again.
                VehicleMaintenance.start(field.first, car);
                Vec3 position = field.first.m_20182_();
                field.first.m_146884_(position.m_82520_(2.0D, 0.0D, 0.0D));
                field.finish(VehicleMaintenance.Kind.REPAIR);
                field.first.m_146884_(position);
                require(car.condition() == 20 && tool.m_41773_() == 0
                                && menu.countAvailable(Items.f_42416_) == 1,
                        "Movement cancellation charged pocket materials");
                // The menu is closed before the deadline; the repair must still complete and take
                // the materials from the garment itself.
                VehicleMaintenance.start(field.first, car);
                field.first.m_6915_();
                field.finish(VehicleMaintenance.Kind.REPAIR);
                require(car.condition() == 45 && tool.m_41773_() == 1
                                && SurvivorInventory.count(field.first, Items.f_42416_) == 0
                                && SurvivorInventory.count(field.first, NpcCatalog.item(
                                "material_weapon_metal")) == 0,
                        "Closing personal menu stranded or duplicated timed repair");
                field.hidden(field.first);
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_pocket_salvage")
    public static void partialSalvageUsesLivePocketsDropsExactRemainderAndCanBePickedUpWithoutHiddenWrites(
            GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
        UtilityVehicleEntity car = field.broken();
                // 100 damage turns the car into a wreck; the salvage test shows a body that has
                // not been damaged this way is refused.
                car.m_6469_(field.world.m_269111_().m_269264_(), 100.0F);
                ItemStack tool = salvageTool(field, field.first);
                field.fullBelt(field.first);
                // All pockets are full except the last slot, which holds 62 weapon metal. Only two
                // of the three salvaged metal fit, and none of the Items.f_42749_.
                ItemStackInventory pockets = field.pockets(field.first, true);
                pockets.m_6836_(pockets.m_6643_() - 1,
                        new ItemStack(NpcCatalog.item("material_weapon_metal"), 62));
                ExtraInventoryMenu menu = field.open(field.first, car);
                require(field.dropped(field.first).isEmpty(), "Salvage fixture contains old drops");
                VehicleMaintenance.start(field.first, car);
                // A second mechanic starts on the same wreck; the test then requires the second
                // mechanic to receive nothing.
                salvageTool(field, field.second);
                VehicleMaintenance.start(field.second, car);
                field.finish(VehicleMaintenance.Kind.SALVAGE);
                // Salvage removes the car and clears its site record, wears the tool once, and
                // tops the 62 stack up to 64.
                require(car.m_213877_() && tool.m_41773_() == 1
                                && VehicleSites.get(field.world).count() == 0
                                && menu.countAvailable(NpcCatalog.item(
                                "material_weapon_metal")) == 64,
                        "Salvage did not fill live pocket stack / retire one wreck");
                List<ItemEntity> drops = field.dropped(field.first);
                // The leftovers drop as two entities: one weapon metal (3 - 2) and the four
                // Items.f_42749_ that had no room. Any other item fails the test.
                require(drops.size() == 2, "Unexpected salvage drop entity count");
                int metal = 0;
                int iron = 0;
                for (ItemEntity entity : drops) {
                    ItemStack stack = entity.m_32055_();
                    if (stack.m_150930_(NpcCatalog.item("material_weapon_metal"))) {
                        metal += stack.m_41613_();
                    } else if (stack.m_150930_(Items.f_42749_)) {
                        iron += stack.m_41613_();
                    } else {
                        throw new IllegalStateException("Unexpected salvage item");
                    }
                }
                require(metal == 1 && iron == 4
                                && SurvivorInventory.count(field.second, NpcCatalog.item(
                                "material_weapon_metal")) == 0,
                        "Partial salvage lost, copied or paid another mechanic");
                field.first.m_6915_();
                require(SurvivorInventory.count(field.first, NpcCatalog.item(
                        "material_weapon_metal")) == 64, "Source removal/close restored stale garment");
                // Clears two belt slots so there is room for the picked-up items.
                field.first.m_150109_().m_6836_(1, ItemStack.f_41583_);
                field.first.m_150109_().m_6836_(2, ItemStack.f_41583_);
                for (ItemEntity entity : drops) {
                    // Removes the entity's pickup delay so the event can take it at once.
                    // Afterwards the first mechanic must hold 64 + 1 = 65 weapon metal and 4
                    // Items.f_42749_.
                    entity.m_32061_();
                    SurvivorInventory.pickup(new EntityItemPickupEvent(field.first, entity));
                    require(entity.m_213877_(), "Salvage remainder could not be picked up");
                }
                require(SurvivorInventory.count(field.first, NpcCatalog.item(
                                "material_weapon_metal")) == 65
                                && SurvivorInventory.count(field.first, Items.f_42749_) == 4,
                        "Pickup changed exact salvage ownership totals");
                // Starting salvage on the removed car must pay and wear nothing more.
                VehicleMaintenance.start(field.first, car);
                field.finish(VehicleMaintenance.Kind.SALVAGE);
                require(SurvivorInventory.count(field.first, NpcCatalog.item(
                        "material_weapon_metal")) == 65 && tool.m_41773_() == 1,
                        "Removed wreck paid or charged twice");
                field.hidden(field.first);
                field.hidden(field.second);
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_full_salvage")
    public static void completelyFullBelongingsDropAllSalvageAndPreserveGarmentContents(
            GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
                UtilityVehicleEntity car = field.broken();
                car.m_6469_(field.world.m_269111_().m_269264_(), 100.0F);
                ItemStack tool = salvageTool(field, field.first);
                field.fullBelt(field.first);
                // With the belt and every pocket slot full, all salvage has to drop.
                field.pockets(field.first, true);
                field.open(field.first, null);
                // A copy of the garment taken before the work; afterwards the live garment must
                // still match it exactly.
                ItemStack before = pocketsCarrier(field.first).m_41777_();
                require(field.dropped(field.first).isEmpty(), "Full salvage fixture contains old drops");
                VehicleMaintenance.start(field.first, car);
                field.finish(VehicleMaintenance.Kind.SALVAGE);
                int metal = 0;
                int iron = 0;
                for (ItemEntity entity : field.dropped(field.first)) {
                    ItemStack stack = entity.m_32055_();
                    if (stack.m_150930_(NpcCatalog.item("material_weapon_metal"))) {
                        metal += stack.m_41613_();
                    } else if (stack.m_150930_(Items.f_42749_)) {
                        iron += stack.m_41613_();
                    }
                }
                // The full salvage yield, three weapon metal and four Items.f_42749_, lies on the
                // ground. The tool is worn once, and neither item reached the inventory.
                require(car.m_213877_() && metal == 3 && iron == 4 && tool.m_41773_() == 1
                                && ItemStack.m_41728_(before, pocketsCarrier(field.first))
                                && SurvivorInventory.count(field.first, NpcCatalog.item(
                                "material_weapon_metal")) == 0
                                && SurvivorInventory.count(field.first, Items.f_42749_) == 0,
                        "Full belongings lost salvage, changed garment, or wrote hidden inventory");
                field.first.m_6915_();
                field.hidden(field.first);
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_salvage")
    public static void salvageChecksCargoProgressAndPaysOnce(GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
        UtilityVehicleEntity car = field.broken();
                ItemStack tool = salvageTool(field, field.first);
                // The broken car still has condition 20 and has not been damaged, so salvage must
                // refuse to start.
                VehicleMaintenance.start(field.first, car);
                require(!VehicleMaintenance.busy(car), "A repairable body was dismantled as a wreck");
                car.m_6469_(field.world.m_269111_().m_269264_(), 100.0F);
                // An item in the cargo blocks salvage from starting, and the cargo stays
                // untouched.
                car.cargo().m_6836_(0, new ItemStack(Items.f_42415_));
                VehicleMaintenance.start(field.first, car);
                require(!VehicleMaintenance.busy(car) && car.cargo().m_8020_(0)
                        .m_150930_(Items.f_42415_), "Salvage consumed loaded cargo");
                car.cargo().m_6211_();
                VehicleMaintenance.start(field.first, car);
                // One tick before the deadline the car still exists, the tool is unworn, and
                // nothing has been paid.
                field.after(VehicleMaintenance.duration(VehicleMaintenance.Kind.SALVAGE) - 1);
                require(!car.m_213877_() && tool.m_41773_() == 0
                                && count(field.first, "material_weapon_metal") == 0,
                        "Salvage paid or consumed tool before deadline");
                // Cargo added during the work cancels it at the deadline, so the loaded car is
                // kept.
                car.cargo().m_6836_(0, new ItemStack(Items.f_42415_));
                field.after(1);
                require(!car.m_213877_() && !VehicleMaintenance.busy(car)
                                && tool.m_41773_() == 0, "Late cargo insertion was destroyed");
                car.cargo().m_6211_();
                // A fresh run with a competing mechanic: one car removed, one tool use, and all
                // three weapon metal and four nuggets go to the first mechanic.
                VehicleMaintenance.start(field.first, car);
                salvageTool(field, field.second);
                VehicleMaintenance.start(field.second, car);
                field.finish(VehicleMaintenance.Kind.SALVAGE);
                require(car.m_213877_() && VehicleSites.get(field.world).count() == 0
                                && tool.m_41773_() == 1,
                        "Salvage failed to remove one wreck / charge one tool use");
                require(count(field.first, "material_weapon_metal") == 3
                                && count(field.first, "minecraft:iron_nugget") == 4
                                && count(field.second, "material_weapon_metal") == 0,
                        "Concurrent mechanics duplicated or stole salvage");
                VehicleMaintenance.start(field.first, car);
                field.finish(VehicleMaintenance.Kind.SALVAGE);
                require(count(field.first, "material_weapon_metal") == 3
                        && !VehicleMaintenance.busy(car), "Removed wreck paid twice");
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_replacement")
    public static void retiredSourcesPersistWaitAndUseFreshEntityIds(GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
        GameRules rules = LastDaysRules.rules(field.world);
                // Sets the replacement rule to 1. The checks below show the bay still blocked
                // 1,199 ticks after salvage and open after 1,200 once the other conditions allow
                // it.
                rules.m_46170_(LastDaysRules.VEHICLE_RESPAWN)
                        .m_151489_(1, field.world.m_7654_());
                UtilityVehicleEntity car = field.broken();
                car.m_6469_(field.world.m_269111_().m_269264_(), 100.0F);
                // The retired car's saved tag, kept to load a stale copy later.
                CompoundTag old = car.m_20240_(new CompoundTag());
                salvageTool(field, field.first);
                VehicleMaintenance.start(field.first, car);
                field.finish(VehicleMaintenance.Kind.SALVAGE);
                require(car.m_213877_(), "Wreck was not retired");
                field.after(1199);
                require(VehicleSites.trySpawn(field.world, field.garage) == null,
                        "Replacement bypassed cooldown");
                // Saving, loading and re-registering the site data stands in for a restart; the
                // cooldown must survive it.
                CompoundTag saved = VehicleSites.get(field.world).m_7176_(new CompoundTag());
                VehicleSites reload = VehicleSites.load(saved);
                reload.m_77762_();
                field.world.m_7654_().m_129783_().m_8895_()
                        .m_164855_("lastdays_vehicle_sites", reload);
                require(VehicleSites.trySpawn(field.world, field.garage) == null,
                        "Restart reset replacement cooldown");
                field.after(1);
                // Adds the second mechanic to the level so a player is present near the bay. The
                // finally block removes the player even if the check fails.
                field.world.m_8834_(field.second);
                try {
                    require(VehicleSites.trySpawn(field.world, field.garage) == null,
                            "Replacement appeared beside a watching player");
                } finally {
                    field.world.m_143261_(field.second, Entity.RemovalReason.DISCARDED);
                }
                // A vehicle limit of 0 blocks the spawn; going back to 1 lets the retired source
                // produce a car again.
                rules.m_46170_(LastDaysRules.VEHICLE_LIMIT)
                        .m_151489_(0, field.world.m_7654_());
                require(VehicleSites.trySpawn(field.world, field.garage) == null,
                        "Replacement ignored zero vehicle limit");
                rules.m_46170_(LastDaysRules.VEHICLE_LIMIT)
                        .m_151489_(1, field.world.m_7654_());
                UtilityVehicleEntity replacement = VehicleSites.trySpawn(field.world, field.garage);
                require(replacement != null, "Retired source never became available again");
                field.cars.add(replacement);
                // The replacement must be a new entity with a different UUID, unowned, unfuelled,
                // not operational, and missing a battery or wheels.
                require(!replacement.m_20148_().equals(car.m_20148_())
                                && !replacement.operational() && replacement.fuel() == 0
                                && replacement.owner() == null
                                && (!replacement.battery() || !replacement.wheels()),
                        "Replacement inherited identity, owner or ready supplies");
                // A copy loaded from the retired car's old tag must not count as current and must
                // not be able to retire the site's new car.
                UtilityVehicleEntity stale = LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(field.world);
                stale.m_20258_(old);
                require(!VehicleSites.current(stale) && !VehicleSites.retire(stale)
                                && VehicleSites.current(replacement)
                                && VehicleSites.get(field.world).count() == 1,
                        "Stale generation retired the new car");
                stale.m_146870_();
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_salvage_rights")
    public static void dismantleRightsAndOneTimeLocalSources(GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
        UtilityVehicleEntity car = field.broken();
                car.claim(field.first);
                car.m_6469_(field.world.m_269111_().m_269264_(), 100.0F);
                // The cargo menu is built for the first mechanic before the wreck is removed; at
                // the end it must stop being valid.
                VehicleCargoMenu menu = new VehicleCargoMenu(4, field.first.m_150109_(), car);
                // Unlocking lets the second mechanic use the car, but salvage must still be
                // refused.
                car.toggleLock(field.first);
                salvageTool(field, field.second);
                VehicleMaintenance.start(field.second, car);
                require(car.canUse(field.second) && !VehicleMaintenance.busy(car),
                        "Unlocked storage granted destructive rights");
                CampData camp = CampData.get(field.world);
                // A camp owned by the first mechanic is claimed with a chest block id, so rights
                // can be granted through invite and accept.
                camp.claim(field.world, field.base.m_7918_(1, 0, 20), field.first.m_20148_(),
                        "lastdays:block_wooden_chest");
                require(camp.invite(field.first.m_20148_(), field.second.m_20148_(),
                                        CampAccess.Right.STORAGE.bit, field.world.m_46467_())
                                && camp.accept(field.first.m_20148_(), field.second.m_20148_(),
                                field.world.m_46467_()), "Fixture failed to grant storage guest");
                // A guest with only the storage right may not dismantle.
                VehicleMaintenance.start(field.second, car);
                require(!VehicleMaintenance.busy(car), "Storage-only guest dismantled car");
                require(camp.invite(field.first.m_20148_(), field.second.m_20148_(),
                                        CampAccess.Right.DISMANTLE.bit, field.world.m_46467_())
                                && camp.accept(field.first.m_20148_(), field.second.m_20148_(),
                                field.world.m_46467_()), "Fixture failed to grant dismantle guest");
                // The car is locked again before the dismantle-only guest starts. That shows the
                // dismantle right works alone, without the storage right or an unlocked car.
                car.toggleLock(field.first);
                VehicleMaintenance.start(field.second, car);
                require(VehicleMaintenance.busy(car), "Dismantle permission required unrelated storage right");
                // The right is revoked during the work, so completion must not remove the car or
                // pay the guest.
                camp.revoke(field.first.m_20148_(), field.second.m_20148_());
        field.finish(VehicleMaintenance.Kind.SALVAGE);
                require(!car.m_213877_() && !VehicleMaintenance.busy(car)
                        && count(field.second, "material_weapon_metal") == 0,
                        "Revoked rights still paid salvage");
                // Under the LOCAL preset the site is one-time: after salvage, even 1,000,000 ticks
                // and a restart leave the bay empty.
                LastDaysRules.apply(field.world.m_7654_(), LastDaysRules.Preset.LOCAL);
                salvageTool(field, field.first);
                VehicleMaintenance.start(field.first, car);
                field.finish(VehicleMaintenance.Kind.SALVAGE);
                require(car.m_213877_() && !menu.m_6875_(field.first),
                        "Removed vehicle retained cached inventory access");
                field.after(1_000_000);
                require(VehicleSites.trySpawn(field.world, field.garage) == null,
                        "Local preset regenerated a one-time car");
                CompoundTag serialized = VehicleSites.get(field.world).m_7176_(new CompoundTag());
                VehicleSites reload = VehicleSites.load(serialized);
                reload.m_77762_();
                field.world.m_7654_().m_129783_().m_8895_()
                        .m_164855_("lastdays_vehicle_sites", reload);
                require(VehicleSites.trySpawn(field.world, field.garage) == null,
                        "Local restart restored salvaged vehicle");
                // Builds site data in the older form, a list under "Assigned" with Site and
                // Vehicle UUIDs, and requires one assignment to load from it.
                CompoundTag legacy = new CompoundTag();
                ListTag rows = new ListTag();
                CompoundTag row = new CompoundTag();
                row.m_128362_("Site", UUID.randomUUID());
                row.m_128362_("Vehicle", UUID.randomUUID());
                rows.add(row);
                legacy.m_128365_("Assigned", rows);
                require(VehicleSites.load(legacy).count() == 1,
                        "Old world lost unloaded vehicle assignments");
                // Every preset carries a replacement value: 0 for LOCAL, 240 for HARDCORE, 120 for
                // the others.
                for (LastDaysRules.Preset preset : LastDaysRules.Preset.values()) {
                    int value = WorldSettings.presetSnapshot(preset).m_128451_("vehicleRespawn");
                    require(value == (preset == LastDaysRules.Preset.LOCAL ? 0
                            : preset == LastDaysRules.Preset.HARDCORE ? 240 : 120),
                            "Preset lost replacement policy");
                }
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_restoration")
    public static void timedPartsRepairAndConcurrentMechanicsHaveOneCharge(GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
                UtilityVehicleEntity car = field.broken();
                // Both mechanics hold a battery. The second start comes while the car is busy and
                // must not charge or replace the first job.
                ItemStack battery = field.hold(field.first, "vehicle_battery");
                ItemStack spare = field.hold(field.second, "vehicle_battery");
                require(VehicleMaintenance.start(field.first, car)
                        && VehicleMaintenance.busy(car), "Battery work did not start");
                VehicleMaintenance.start(field.second, car);
                field.after(VehicleMaintenance.duration(VehicleMaintenance.Kind.BATTERY) - 1);
                require(!car.battery() && battery.m_41613_() == 1 && spare.m_41613_() == 1,
                        "Early/concurrent installation charged items");
                // At the deadline exactly the first battery is used up, the car gets a battery,
                // and the first mechanic becomes owner.
                field.after(1);
                require(car.battery() && battery.m_41619_() && spare.m_41613_() == 1
                                && car.owner().equals(field.first.m_20148_()),
                        "Completed installation did not consume exactly one battery / claim car");
                VehicleMaintenance.advance();
                require(spare.m_41613_() == 1,
                        "Second completion charged other mechanic");
                ItemStack wheels = field.hold(field.first, "vehicle_wheel_set");
                VehicleMaintenance.start(field.first, car);
                field.finish(VehicleMaintenance.Kind.WHEELS);
                require(car.wheels() && wheels.m_41619_(), "Wheel set did not install once");
                // Crowbar plus sneaking selects repair. Materials in belt slots 1 and 2 (two
                // weapon metal, one Items.f_42416_) pay for +25, from 20 to 45, and both slots end
                // empty.
                field.hold(field.first, "item_crowbar");
                field.first.m_20260_(true);
                field.first.m_150109_().m_6836_(1, new ItemStack(NpcCatalog.item(
                        "material_weapon_metal"), 2));
                field.first.m_150109_().m_6836_(2, new ItemStack(Items.f_42416_));
                VehicleMaintenance.start(field.first, car);
                field.finish(VehicleMaintenance.Kind.REPAIR);
                require(car.condition() == 45 && field.first.m_150109_().m_8020_(1).m_41619_()
                        && field.first.m_150109_().m_8020_(2).m_41619_(),
                        "Repair did not restore 25 / charge exact materials");
                // The crowbar must still be in the main hand after the repair.
                require(ShelterUpgrades.tool(field.first.m_21205_()),
                        "Repair consumed reusable crowbar");
                // Sneaking is turned off so the canister starts refuelling rather than another
                // kind of work.
                field.first.m_20260_(false);
                ItemStack can = field.hold(field.first, "vehicle_fuel_canister");
                VehicleSupplyItem.fuel(can, 2_000);
                VehicleMaintenance.start(field.first, car);
                field.finish(VehicleMaintenance.Kind.REFUEL);
                // All 2,000 units move from the canister to the car, and with battery, wheels and
                // repair done the car is operational.
                require(car.fuel() == 2_000 && VehicleSupplyItem.fuel(can) == 0
                        && car.operational(), "Restoration did not produce a usable car with conserved fuel");
                require(field.first.m_20329_(car), "Restored car could not be boarded");
                // A copy loaded from the saved tag must keep the owner, fuel and operational
                // state, but not the running work.
                CompoundTag saved = car.m_20240_(new CompoundTag());
                UtilityVehicleEntity copy = LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(field.world);
                copy.m_20258_(saved);
                require(copy.operational() && copy.owner().equals(field.first.m_20148_())
                                && copy.fuel() == 2_000 && !VehicleMaintenance.busy(copy),
                        "Restart lost completed restoration / persisted action lease");
                copy.m_146870_();
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_work_interrupt")
    public static void movementHandChangesDamageAndLogoutNeverConsumeCancelledWork(
            GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
        UtilityVehicleEntity car = field.broken();
                ItemStack battery = field.hold(field.first, "vehicle_battery");
                VehicleMaintenance.start(field.first, car);
                // Moving two blocks cancels the work at the deadline; the battery stays and the
                // car is not busy.
                field.first.m_146884_(field.first.m_20182_().m_82520_(2.0D, 0.0D, 0.0D));
                field.finish(VehicleMaintenance.Kind.BATTERY);
                require(!car.battery() && battery.m_41613_() == 1
                        && !VehicleMaintenance.busy(car), "Moving work consumed battery");
                // Returns to the shared start point, which is the second mechanic's position, so
                // the next start is in range.
                field.first.m_146884_(field.second.m_20182_());
                VehicleMaintenance.start(field.first, car);
                // A copy of the battery replaces the held stack. The work is tied to the original
                // stack, so it is cancelled and the copy is not used.
                ItemStack substitute = battery.m_41777_();
                field.first.m_21008_(InteractionHand.MAIN_HAND, substitute);
                field.finish(VehicleMaintenance.Kind.BATTERY);
                require(!car.battery() && substitute.m_41613_() == 1
                        && !VehicleMaintenance.busy(car), "Changing held stack bypassed action identity");
                VehicleMaintenance.start(field.first, car);
                // Even one point of damage cancels work on the car.
                car.m_6469_(field.world.m_269111_().m_269264_(), 1.0F);
                field.finish(VehicleMaintenance.Kind.BATTERY);
                require(!car.battery() && substitute.m_41613_() == 1,
                        "Damage did not cancel work on car");
                VehicleMaintenance.start(field.first, car);
                // Logging out cancels the player's work, so an unattended installation cannot
                // complete.
                VehicleMaintenance.logout(new PlayerEvent.PlayerLoggedOutEvent(field.first));
                field.finish(VehicleMaintenance.Kind.BATTERY);
                require(!car.battery() && substitute.m_41613_() == 1
                        && !VehicleMaintenance.busy(car), "Logout completed unattended installation");
                require(car.owner() == null, "Cancelled work claimed somebody's car");
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_fuel")
    public static void stationCanisterAndPartialTankConserveFuelAcrossSave(GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
        UtilityVehicleEntity car = field.broken();
                ItemStack can = field.hold(field.first, "vehicle_fuel_canister");
                // A new canister holds nothing, and the generated pump starts with 10,000 units.
                require(VehicleSupplyItem.fuel(can) == 0
                        && field.pump.stationFuel() == 10_000,
                        "Empty crafted canister gained free fuel / station missing stock");
                // Stands at (24, 1, 9), two blocks from the pump at (24, 1, 11), within reach for
                // filling.
                field.first.m_146884_(Vec3.m_82539_(field.base.m_7918_(24, 1, 9)));
                // One fill moves 2,000 units, the canister's full load: the station drops from
                // 10,000 to 8,000.
                require(VehicleFuelSources.fill(field.first, field.pump, InteractionHand.MAIN_HAND)
                                && VehicleSupplyItem.fuel(can) == 2_000
                                && field.pump.stationFuel() == 8_000,
                        "Station transfer did not conserve quantity");
                VehicleFuelSources.fill(field.first, field.pump, InteractionHand.MAIN_HAND);
                require(field.pump.stationFuel() == 8_000, "Full canister drained extra stock");
                // Reloading the station's own tag and marking it again with 10,000 must not refill
                // the stock.
                CompoundTag saved = field.pump.m_187482_();
                field.pump.m_142466_(saved);
                field.pump.markFuelStation(10_000);
                require(field.pump.stationFuel() == 8_000,
                        "Save/generator marker replenished used station");
                ItemStack second = field.hold(field.second, "vehicle_fuel_canister");
                field.second.m_146884_(field.first.m_20182_());
                VehicleFuelSources.fill(field.second, field.pump, InteractionHand.MAIN_HAND);
                // Fuel is conserved: station stock plus both canisters always totals 10,000.
                require(field.pump.stationFuel() + VehicleSupplyItem.fuel(can)
                                + VehicleSupplyItem.fuel(second) == 10_000,
                        "Two mechanics duplicated station fuel");
                // The car holds 9,500, so refuelling moves only 500 to reach 10,000 and leaves
                // 2,000 - 500 = 1,500 in the canister.
                car.addFuel(9_500);
                field.first.m_146884_(Vec3.m_82539_(field.base.m_7918_(8, 0, 18)));
                VehicleMaintenance.start(field.first, car);
                field.finish(VehicleMaintenance.Kind.REFUEL);
                require(car.fuel() == 10_000 && VehicleSupplyItem.fuel(can) == 1_500,
                        "Partial tank copied fuel / discarded remainder");
                VehicleMaintenance.start(field.first, car);
                field.finish(VehicleMaintenance.Kind.REFUEL);
                require(VehicleSupplyItem.fuel(can) == 1_500, "Full tank consumed further fuel");
                // Saving and reloading the canister stack must keep the 1,500 remainder.
                ItemStack loaded = ItemStack.m_41712_(can.m_41739_(new CompoundTag()));
                require(VehicleSupplyItem.fuel(loaded) == 1_500, "Canister save lost remainder");
                // Each round empties the second canister and fills it again. Five rounds of 2,000
                // are enough to drain whatever is left, and the stock ends at 0.
                for (int i = 0; i < 5; i++) {
                    VehicleSupplyItem.fuel(second, 0);
                    VehicleFuelSources.fill(field.second, field.pump, InteractionHand.MAIN_HAND);
                }
                require(field.pump.stationFuel() == 0, "Station stock did not deplete");
                VehicleSupplyItem.fuel(second, 0);
                VehicleFuelSources.fill(field.second, field.pump, InteractionHand.MAIN_HAND);
                require(VehicleSupplyItem.fuel(second) == 0, "Empty station created fuel");
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_vehicle_source")
    public static void actualGeneratedBaysSavedAssignmentsCapsAndPlaceableForgery(GameTestHelper helper) {
        BlockPos base = base(helper);
        GameTestEntityChunks.runRegion(helper, base.m_7918_(24, 0, 12), 48, 400, () -> {
            try (Field field = new Field(helper, base)) {
                // The garage bay parks at (8, 0, 15). The rotated copy must park at (51, 0, 6),
                // which is 32 + 27 - 8 and 21 - 15, facing a yaw of ±180.
                require(field.garage.vehicleBay() != null
                                && field.garage.vehicleBay().parking()
                                .equals(field.base.m_7918_(8, 0, 15)),
                        "Gas-station bay provenance absent");
                require(field.rotated.vehicleBay() != null
                                && field.rotated.vehicleBay().parking()
                                .equals(field.base.m_7918_(51, 0, 6))
                                && Math.abs(field.rotated.vehicleBay().yaw()) == 180.0F,
                        "Rotated bay lost world position/yaw");
                // Both stations must let a walker reach the storage and the fuel point from a spot
                // outside. The rotated start (38, 0, 20) and pump (35, 1, 10) are the half-turn
                // images of (21, 0, 1) and (24, 1, 11).
                require(accessible(field.world, field.base.m_7918_(21, 0, 1),
                                field.garage.m_58899_(), field.base)
                                && accessible(field.world, field.base.m_7918_(21, 0, 1),
                                field.pump.m_58899_(), field.base),
                        "Station parts/fuel require breaking the building");
                require(accessible(field.world, field.base.m_7918_(38, 0, 20),
                                field.rotated.m_58899_(), field.base.m_7918_(32, 0, 0))
                                && accessible(field.world, field.base.m_7918_(38, 0, 20),
                                field.base.m_7918_(35, 1, 10), field.base.m_7918_(32, 0, 0)),
                        "Rotated station has inaccessible parts/fuel");
                UtilityVehicleEntity car = field.spawn();
                // A generated car starts unfuelled, unowned, not operational, condition 20 to 55,
                // and missing a battery or wheels.
                require(!car.operational() && car.fuel() == 0 && car.condition() >= 20
                                && car.condition() <= 55 && (!car.battery() || !car.wheels())
                                && car.owner() == null, "World gave ready or owned car");
                // Driving the car eight blocks away must not free the bay, and saving and
                // reloading the site data must keep the assignment.
                car.m_146884_(car.m_20182_().m_82520_(8.0D, 0.0D, 0.0D));
                require(VehicleSites.trySpawn(field.world, field.garage) == null
                                && VehicleSites.get(field.world).count() == 1,
                        "Moving car respawned source");
                CompoundTag saved = VehicleSites.get(field.world).m_7176_(new CompoundTag());
                VehicleSites reloaded = VehicleSites.load(saved);
                reloaded.m_77762_();
                field.world.m_7654_().m_129783_().m_8895_()
                        .m_164855_("lastdays_vehicle_sites", reloaded);
                require(VehicleSites.trySpawn(field.world, field.garage) == null,
                        "Reload lost source assignment");
                // With the vehicle limit at 1 and one car assigned, the rotated bay may not spawn
                // another.
                LastDaysRules.rules(field.world)
                        .m_46170_(LastDaysRules.VEHICLE_LIMIT)
                        .m_151489_(1, field.world.m_7654_());
                require(VehicleSites.trySpawn(field.world, field.rotated) == null,
                        "World cap ignored assigned car");
                BlockPos pos = field.base.m_7918_(29, 0, 20);
                Block block = LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest").get();
                // A placed chest gets the garage's tag plus a forged bay and fuel-station data.
                // After the item-placement hook runs, the check requires the chest to hold no bay,
                // no fuel station and no spawn.
                field.world.m_7731_(pos, block.m_49966_(), 2);
                StorageBlockEntity forged = (StorageBlockEntity) field.world.m_7702_(pos);
                CompoundTag tag = field.garage.m_187482_();
                tag.m_128365_("VehicleBay", new VehicleBay(pos.m_7918_(0, 0, 3), 0.0F).save());
                tag.m_128379_("FuelStation", true);
                tag.m_128405_("StationFuel", 10_000);
                forged.m_142466_(tag);
                block.m_6402_(field.world, pos, field.world.m_8055_(pos), field.first,
                        new ItemStack(block));
                require(forged.vehicleBay() == null && !forged.isFuelStation()
                        && VehicleSites.trySpawn(field.world, forged) == null,
                        "ItemStack created a vehicle/fuel source");
            }
            helper.m_177412_();
        });
    }
}
