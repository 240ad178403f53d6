/*
 * Runs game tests against the mod's storage loot. The first test rolls the hunting table many
 * times with fixed seeds and checks weapon rates and ammunition pairing. The second checks that
 * each native table yields only the items its manifest category allows, and that every weapon set
 * pairs a weapon with ammunition it accepts. The third checks that a storage block entity keeps
 * its assigned table across generation, save, reload, refresh and clipped placement, and the
 * fourth checks that a generated forest house puts a reachable hunting cabinet at a fixed offset.
 * Checks fail by throwing IllegalStateException from require, and tests that change the world
 * restore what they changed in finally blocks.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.CrossbowWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponHandlingDefinition;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.ItemStatCatalog;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.world.structure.AbandonedHousePiece;
import com.torvatia.lastdays.world.structure.ClippedStructurePlacer;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class LootCategoryGameTests {
    /**
     * A false condition ends the test at once by throwing with the given message.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    /**
     * Manifest entries may omit the namespace: "x" becomes "lastdays:x", while "a:b" is kept as
     * written, so ids compare equal to registry ids in full form.
     */
    private static String full(String id) { return id.contains(":") ? id : "lastdays:" + id; }
    /**
     * The manifest is parsed afresh on each call, and an IOException while reading is rethrown as
     * IllegalStateException.
     */
    private static JsonObject manifest() {
        try (InputStream stream = LootCategoryGameTests.class.getResourceAsStream("/assets/lastdays/content/loot_categories.json")) {
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) { throw new IllegalStateException(error); }
    }

    /**
     * Rolls the hunting table 4,096 times and requires shotgun rolls between 573.44 and 901.12 (so
     * 574 to 901) and crossbow rolls between 327.68 and 655.36 (so 328 to 655).
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 200, m_177043_ = "lastdays_hunting_weapon_availability")
    public static void huntingCachesProvideFindableMatchedEarlyWeaponsWithoutMilitarySpill(GameTestHelper h) {
        var world = h.m_177100_();
        // One parameter set, positioned from relative (2,2,2), is reused for every roll, so only
        // the seed differs between samples.
        var params = new LootParams.Builder(world)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(h.m_177449_(new BlockPos(2, 2, 2))))
                .m_287235_(LootContextParamSets.f_81411_);
        var table = world.m_7654_().m_278653_()
                .m_278676_(ResourceLocation.parse("lastdays:storage/hunting"));
        int guns = 0, bows = 0, unarmed = 0, samples = 4_096;
        for (int seed = 1; seed <= samples; seed++) {
            // Each sample's seed is a fixed offset plus the sample number times a large
            // multiplier, so the sequence, and therefore the counts, are the same on every run.
            var items = table.m_287214_(params, 334977452L + seed * 341873128712L);
            boolean gun = false, bow = false;
            var ids = new HashSet<String>();
            for (var stack : items) {
                String id = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_();
                ids.add(id);
                if (stack.m_41720_() instanceof WeaponItem) {
                    // Any weapon item other than the two hunting weapons fails the test
                    // immediately.
                    require(id.equals("weapon_bm16") || id.equals("weapon_crossbow"), "Hunting cache leaked another firearm: " + id);
                    gun |= id.equals("weapon_bm16"); bow |= id.equals("weapon_crossbow");
                }
            }
            // Matching ammunition must come in the same roll as its weapon, not merely somewhere
            // in the sample.
            if (gun) { guns++; require(ids.contains("ammo_bm16"), "Natural shotgun roll lacks matching ammunition"); }
            if (bow) { bows++; require(ids.contains("ammo_quiver"), "Natural crossbow roll lacks matching ammunition"); }
            // Because a roll holding both weapons throws, the three counters never overlap, and
            // guns plus bows plus unarmed always equals samples.
            require(!(gun && bow), "Single hunting point gives multiple complete weapon kits");
            if (!gun && !bow) unarmed++;
        }
        require(guns >= samples * .14 && guns <= samples * .22, "Shotgun availability outside intended early-loot band: " + guns + "/" + samples);
        require(bows >= samples * .08 && bows <= samples * .16, "Crossbow availability outside intended early-loot band: " + bows + "/" + samples);
        // Bounds are strict: 4,096 × .60 = 2,457.6 and 4,096 × .80 = 3,276.8, so unarmed must be
        // 2,458 to 3,276.
        require(unarmed > samples * .60 && unarmed < samples * .80, "Every early cache became an armory, or weapons remain too scarce");
        System.out.println("HUNTING_WEAPON_AVAILABILITY samples=" + samples + " shotguns=" + guns + " crossbows=" + bows + " noWeapon=" + unarmed);
        h.m_177412_();
    }

    /**
     * Checks category isolation for every table listed under tableCategories, then checks that
     * every weapon set yields a weapon together with ammunition that weapon accepts.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_loot_categories")
    public static void nativeLootCategoryIsolationAndMatchedMagazines(GameTestHelper h) {
        var world = h.m_177100_(); var manifest = manifest();
        var params = new LootParams.Builder(world)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(h.m_177449_(new BlockPos(2, 2, 2))))
                .m_287235_(LootContextParamSets.f_81411_);
        // classified gathers every id that any category lists in six groups, plus the excluded
        // ids. Tools are not gathered here but are included in allowed below, so a tool listed
        // only under tools is never reported as a leak.
        var classified = new HashSet<String>();
        for (var category : manifest.getAsJsonObject("categories").entrySet())
            for (String key : new String[]{"weapons", "magazines", "bullets", "clothing", "kits", "vehicleSupplies"})
                for (var item : category.getValue().getAsJsonObject().getAsJsonArray(key)) classified.add(full(item.getAsString()));
        classified.addAll(manifest.getAsJsonObject("excluded").keySet().stream().map(LootCategoryGameTests::full).toList());
        for (var entry : manifest.getAsJsonObject("tableCategories").entrySet()) {
            JsonObject category = manifest.getAsJsonObject("categories").getAsJsonObject(entry.getValue().getAsString());
            Set<String> allowed = new HashSet<>();
            for (String key : new String[]{"weapons", "magazines", "bullets", "clothing", "kits", "tools", "vehicleSupplies"})
                for (var item : category.getAsJsonArray(key)) allowed.add(full(item.getAsString()));
            var table = world.m_7654_().m_278653_().m_278676_(ResourceLocation.parse(entry.getKey()));
            int seen = 0;
            for (int seed = 1; seed <= 192; seed++)
                for (var stack : table.m_287214_(params, seed)) {
                    String id = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
                    // Unclassified ids may appear in any table, while a classified id must belong
                    // to this table's own category. The id keeps its namespace, so it matches the
                    // form produced by full().
                    require(!classified.contains(id) || allowed.contains(id), "Category leak: " + entry.getKey() + " -> " + id);
                    seen++;
                }
            // Tables named in emptyTables must produce nothing across all 192 seeds, and every
            // other table must produce at least one stack.
            boolean expectedEmpty = StreamSupport.stream(manifest.getAsJsonArray("emptyTables").spliterator(), false).anyMatch(element -> element.getAsString().equals(entry.getKey()));
            require(expectedEmpty ? seen == 0 : seen > 0, "Unexpected empty/nonempty native table: " + entry.getKey());
        }
        // Each catalogued weapon has a set table, rolled once with seed 42. The roll must give
        // exactly two stacks: the weapon and the item whose path equals the catalog's ammo entry.
        // Otherwise orElseThrow fails the test.
        for (var entry : ItemStatCatalog.weapons().entrySet()) {
            var table = world.m_7654_().m_278653_().m_278676_(ResourceLocation.parse("lastdays:storage/weapon_sets/" + entry.getKey()));
            var set = table.m_287214_(params, 42L);
            require(set.size() == 2, "Weapon set must yield both gun and magazine: " + entry.getKey() + " -> " + set);
            ItemStack weapon = set.stream().filter(s -> s.m_41720_() instanceof WeaponItem).findFirst().orElseThrow();
            ItemStack magazine = set.stream().filter(s -> ForgeRegistries.ITEMS.getKey(s.m_41720_()).m_135815_().equals(entry.getValue().ammo())).findFirst().orElseThrow();
            // Weapons without action handling are checked by a real reload. A fake player holds
            // the weapon at condition 10,000, the magazine's value is set to 1 in slot 1, and one
            // round sits in slot 2. Reload must succeed, leave the round stack empty and bring the
            // magazine value back to 0.
            if (!WeaponMagazineState.handlesActions(weapon)) {
                var actor = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "LegacyLootAmmo"));
                GearCondition.setAll(weapon, 10_000); actor.m_21008_(InteractionHand.MAIN_HAND, weapon);
                magazine.m_41721_(1); actor.m_150109_().m_6836_(1, magazine);
                ItemStack round = new ItemStack(((AmmoItem) magazine.m_41720_()).bulletItem()); actor.m_150109_().m_6836_(2, round);
                require(((WeaponItem) weapon.m_41720_()).tryReload(actor, weapon) && round.m_41619_() && magazine.m_41773_() == 0, "Legacy weapon rejects its loot ammunition: " + entry.getKey()); continue;
            }
            // Crossbows and break-action weapons are judged by the bullet item their ammunition
            // holds rather than by magazine compatibility, and each branch moves on to the next
            // weapon with continue.
            if (CrossbowWeaponMechanics.supports(weapon)) {
                require(((AmmoItem) magazine.m_41720_()).bulletItem() == Items.f_42412_, "Crossbow quiver does not contain arrows"); continue;
            }
            if (BreakActionWeaponMechanics.supports(weapon)) {
                require(((AmmoItem) magazine.m_41720_()).bulletItem() == LDItems.ITEMS_BY_NAME.get("bullet_slug").get(), "Break-action ammunition does not contain shotgun rounds"); continue;
            }
            // All remaining weapons must accept the magazine under their handling definition.
            require(WeaponMagazineState.compatible(magazine, WeaponHandlingDefinition.forWeapon(weapon)), "Native weapon rejects its loot magazine: " + entry.getKey());
        }
        h.m_177412_();
    }

    /**
     * Checks that a storage block keeps its contextual table. Repeated generation and a profile
     * change must not reroll; a reload from saved data must keep the table; a timed refresh under
     * COOP must use the saved table; LOCAL must not refresh. Clipped placement must leave a
     * neighbour alone, and personal or legacy data must fall back to the block's default table.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_loot_categories")
    public static void contextualContentsSurviveReloadRefreshAndDoNotReroll(GameTestHelper h) {
        // Rules, world time and the food clock's saved form are captured before any change, so the
        // finally block can put them back.
        var world = h.m_177100_(); var server = world.m_7654_(); var rules = LastDaysRules.rules(world); var previous = rules.m_46202_();
        long originalTime = world.m_46467_(); var worldData = (ServerLevelData) world.m_6106_(); var oldFood = FoodClock.get(server.m_129783_()).m_7176_(new CompoundTag());
        BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2)), other = pos.m_122029_();
        var state = LDBlocks.BLOCKS_BY_NAME.get("block_room_box").get().m_49966_();
        // fallback is the block's own table, which lootTable returns when no world table applies.
        var fallback = ((StorageBlock) state.m_60734_()).generatedLootTable();
        var hunting = ResourceLocation.parse("lastdays:storage/hunting");
        var old = world.m_8055_(pos); var oldOther = world.m_8055_(other);
        try {
            LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
            new StructurePlacer(world, pos).setLoot(0, 0, 0, state, hunting.toString());
            var storage = (StorageBlockEntity) world.m_7702_(pos);
            require(storage.isWorldContainer() && hunting.equals(storage.lootTable(fallback)), "Generator did not assign contextual contents");
            // saved is the data after the first generation. A second generation and remarking the
            // container as military armory must leave it unchanged.
            storage.tryGenerateLoot(world, fallback); var saved = storage.m_187482_();
            storage.tryGenerateLoot(world, fallback); storage.markWorldContainer(ResourceLocation.parse("lastdays:storage/military_armory"));
            require(saved.equals(storage.m_187482_()), "Opening or changing profile rerolled an opened container");
            // A new entity is given the level and loaded from saved, as happens after a restart.
            var reloaded = new StorageBlockEntity(pos, state); reloaded.m_142339_(world); reloaded.m_142466_(saved);
            require(hunting.equals(reloaded.lootTable(fallback)), "Restart lost the hunting profile");
            // empty is saved with slots 0 to 26 removed and both timestamps set to originalTime,
            // while the world clock moves 10,000 ticks ahead. The rare timer is set far shorter
            // than the common one, so exactly one refresh cycle is expected.
            var empty = saved.m_6426_(); for (int slot = 0; slot < 27; slot++) empty.m_128473_("Slot" + slot);
            empty.m_128356_("EmptiedAt", originalTime); empty.m_128356_("LastNearbyAt", originalTime); worldData.m_6253_(originalTime + 10_000L);
            rules.m_46170_(LastDaysRules.LOOT_MINUTES).m_151489_(100, server); rules.m_46170_(LastDaysRules.RARE_LOOT_MINUTES).m_151489_(1, server);
            reloaded.m_142466_(empty); reloaded.tickRefresh(world);
            require(reloaded.lootCycle() == 1L && hunting.equals(reloaded.lootTable(fallback)), "Refresh used furniture fallback instead of saved rare profile");
            // The same emptied data under the LOCAL preset must leave lootCycle at 0.
            LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL); reloaded.m_142466_(empty); reloaded.tickRefresh(world);
            require(reloaded.lootCycle() == 0L, "Local one-time container refreshed");
            // The neighbour is marked generated without becoming a world container, and gets one
            // item in slot 0 to detect any overwrite.
            world.m_7731_(other, state, 3); var personal = (StorageBlockEntity) world.m_7702_(other); personal.setLootGenerated();
            personal.inventory().m_6836_(0, new ItemStack(Items.f_42415_));
            // The clipped placer is bounded to pos's own x and z, so setLoot at offset (1,0,0)
            // targets a spot outside the bounds; the neighbour must keep its item and stay
            // personal.
            new ClippedStructurePlacer(world, pos, pos.m_123341_(), pos.m_123341_(), pos.m_123343_(), pos.m_123343_()).setLoot(1, 0, 0, state, hunting.toString());
            require(!personal.isWorldContainer() && personal.inventory().m_8020_(0).m_150930_(Items.f_42415_), "Clipped generation altered a neighbouring personal container");
            // A WorldLootTable string injected into a personal container's data must be ignored.
            CompoundTag forged = personal.m_187482_(); forged.m_128359_("WorldLootTable", hunting.toString());
            personal.m_142466_(forged); require(fallback.equals(personal.lootTable(fallback)), "Personal container acquired a profile from stale metadata");
            // Data with the WorldLootTable key removed must resolve to the fallback table.
            CompoundTag legacy = saved.m_6426_(); legacy.m_128473_("WorldLootTable"); reloaded.m_142466_(legacy);
            require(fallback.equals(reloaded.lootTable(fallback)), "Legacy containers lost their default table");
        } finally {
            // Both blocks and the world clock are reset even when a check above threw.
            world.m_7731_(pos, old, 3); world.m_7731_(other, oldOther, 3); worldData.m_6253_(originalTime);
            // The food clock is rebuilt from the captured tag and stored again under its data key.
            var restoredFood = FoodClock.load(oldFood); restoredFood.m_77762_(); server.m_129783_().m_8895_().m_164855_("lastdays_food_clock", restoredFood);
            rules.m_46176_(previous, server);
        }
        h.m_177412_();
    }

    // Breadth-first walk over standable spots inside the house until one has an unobstructed reach to the cabinet.
    private static boolean forestCabinetReachable(ServerLevel world, BlockPos origin, BlockPos cabinet) {
        var queue = new ArrayDeque<BlockPos>(); var seen = new HashSet<BlockPos>();
        // start is origin offset by (3,0,-1) and is not checked for standing room. It is marked
        // seen before the loop so it is never queued twice.
        BlockPos start = origin.m_7918_(3, 0, -1); queue.add(start); seen.add(start);
        while (!queue.isEmpty()) {
            BlockPos point = queue.remove();
            var feet = Vec3.m_82539_(point);
            // Only points within squared distance 9 of the cabinet's centre cast a ray from eye
            // height 1.62. The hit block must be the cabinet itself, so any collider in between
            // rejects that point.
            if (feet.m_82557_(Vec3.m_82512_(cabinet)) <= 9.0) {
                var hit = world.m_45547_(new ClipContext(feet.m_82520_(0.0, 1.62, 0.0), Vec3.m_82512_(cabinet), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
                if (hit.m_82425_().equals(cabinet)) return true;
            }
            // Neighbours are the four horizontal steps at the same level, one block up or one
            // block down.
            for (var direction : Direction.Plane.HORIZONTAL)
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos next = point.m_121945_(direction).m_7918_(0, dy, 0), relative = next.m_121996_(origin);
                    // The search stays inside relative x 0 to 6, y 0 to 2 and z -1 to 5 around
                    // origin.
                    if (relative.m_123341_() < 0 || relative.m_123341_() > 6 || relative.m_123343_() < -1 || relative.m_123343_() > 5 || relative.m_123342_() < 0 || relative.m_123342_() > 2 || seen.contains(next)) continue;
                    var at = Vec3.m_82539_(next); BlockPos floor = next.m_7495_();
                    var body = new AABB(at.f_82479_ - .3, at.f_82480_, at.f_82481_ - .3, at.f_82479_ + .3, at.f_82480_ + 1.8, at.f_82481_ + .3);
                    // For a step up, the second box starts at the current feet raised by dy, which
                    // catches a ceiling over the climb. For a step down, it starts one block above
                    // the target. For a level step, it equals body.
                    var raised = dy > 0 ? feet.m_82520_(0.0, dy, 0.0) : at.m_82520_(0.0, -dy, 0.0);
                    var overhead = new AABB(raised.f_82479_ - .3, raised.f_82480_, raised.f_82481_ - .3, raised.f_82479_ + .3, raised.f_82480_ + 1.8, raised.f_82481_ + .3);
                    // A spot is accepted only when the block below has a sturdy top face and both
                    // boxes are free of collision. Only accepted spots are marked seen, so a spot
                    // rejected from one side can still be reached from another.
                    if (world.m_8055_(floor).m_60783_(world, floor, Direction.UP) && world.m_45772_(body) && world.m_45772_(overhead)) { seen.add(next); queue.add(next); }
                }
        }
        // The queue ran out without any point having a clear line to the cabinet.
        return false;
    }

    /**
     * Over 32 seeds, rebuilds the forest house on cleared ground and requires, at origin offset
     * (1,1,4), a world container with the hunting table that can be reached on foot.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_loot_categories")
    public static void forestHouseContainsRealHuntingStorage(GameTestHelper h) {
        var world = h.m_177100_(); var origin = h.m_177449_(new BlockPos(1, 2, 1));
        var before = new HashMap<BlockPos, BlockState>(); var tiles = new HashMap<BlockPos, CompoundTag>();
        try {
            // Snapshots blocks and block-entity data in a 9×8×8 box of 576 positions around
            // origin, so the finally block can restore them.
            for (int x = -1; x <= 7; x++) for (int z = -1; z <= 6; z++) for (int y = -1; y <= 6; y++) {
                BlockPos pos = origin.m_7918_(x, y, z);
                before.put(pos, world.m_8055_(pos));
                if (world.m_7702_(pos) != null) tiles.put(pos, world.m_7702_(pos).m_187480_());
            }
            for (int seed = 0; seed < 32; seed++) {
                // Before each seed, the layer just below origin gets one state and every other
                // snapshot position gets another, so each house is built on the same ground.
                for (BlockPos pos : before.keySet()) world.m_7731_(pos, pos.m_123342_() == origin.m_123342_() - 1 ? Blocks.f_50440_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
                require(new AbandonedHousePiece(true).place(new StructurePlacer(world, origin), RandomSource.m_216335_(seed)), "Forest house refused valid fixture");
                BlockPos cabinet = origin.m_7918_(1, 1, 4);
                var storage = (StorageBlockEntity) world.m_7702_(cabinet);
                // lootTable is given null as fallback, so a match must come from the table stored
                // on the entity.
                require(storage != null && storage.isWorldContainer() && ResourceLocation.parse("lastdays:storage/hunting").equals(storage.lootTable(null)), "Hunting table is not connected to an actual generated cabinet");
                require(forestCabinetReachable(world, origin, cabinet), "Furniture blocks hunting supplies without destruction: seed " + seed);
            }
        } finally {
            // Blocks are restored first, then the saved data is reloaded into any block entity
            // that exists again at its position.
            before.forEach((pos, state) -> world.m_7731_(pos, state, 3));
            tiles.forEach((pos, tag) -> { if (world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag); });
        }
        h.m_177412_();
    }
}
