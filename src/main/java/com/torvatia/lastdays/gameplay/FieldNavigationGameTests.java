/*
 * Game tests for the field navigation code, run in structures registered under the lastdays
 * namespace. The first test places grass and water at known surface cells. It then uses and
 * surveys a region map, and checks the sampled cells, the loaded chunk count, a mark that survives
 * a save round trip, and refreshing only while the map is held. The second test checks who may
 * mark a map, compass detection through an extra inventory menu, and the angle and anchor
 * arithmetic. The third rolls five storage loot tables to prove both navigation items can drop.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.NavigationItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.navigation.FieldNavigation;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/// Runs map scanning over real loaded chunks.
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class FieldNavigationGameTests {
	/**
	 * Throwing here is how a failed condition fails the game test; the message names the behaviour
	 * that broke.
	 */
	private static void require(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}

	private static Item item(String key) {
		return LDItems.ITEMS_BY_NAME.get(key).get();
	}

	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_field_map_survey")
	public static void physicalMapSurveysLoadedSurfaceOnlyAndSavesIdentityTerrainAndMark(GameTestHelper h) {
		BlockPos origin = h.m_177449_(new BlockPos(2, 2, 2));
		GameTestEntityChunks.runRegion(h, origin, 32, () -> {
			ServerLevel world = h.m_177100_();
			FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "MapSurveyor"));
			p.m_146884_(Vec3.m_82539_(origin));
			// Snaps x to the centre of its 8-block cell so the sample sits well inside one map
			// cell: an origin x of -3 gives floorDiv -1, so -8 + 4 = -4, while 13 gives 8 + 4 =
			// 12.
			int x = Math.floorDiv(origin.m_123341_(), 8) * 8 + 4;
			int z = Math.floorDiv(origin.m_123343_(), 8) * 8 + 4;
			BlockPos grass = new BlockPos(x, world.m_151558_() - 4, z);
			// Eight blocks east lands in the neighbouring cell, which is why the water check below
			// reads index cx + 1.
			BlockPos water = grass.m_7918_(8, 0, 0);
			// The original states are kept so the finally block can put the terrain back even when
			// an assertion throws.
			BlockState oldGrass = world.m_8055_(grass);
			BlockState oldWater = world.m_8055_(water);
			try {
				world.m_7731_(grass, Blocks.f_50440_.m_49966_(), 3);
				world.m_7731_(water, Blocks.f_49990_.m_49966_(), 3);
				ItemStack map = new ItemStack(item("region_map"));
				p.m_21008_(InteractionHand.MAIN_HAND, map);
				item("region_map").m_7203_(world, p, InteractionHand.MAIN_HAND);
				CompoundTag data = FieldNavigation.data(map);
				require(FieldNavigation.valid(data), "Using physical map did not print valid region");
				// The loaded-chunk count is taken right before the survey, and the survey must
				// leave it unchanged, so it may only read chunks that already exist.
				int loaded = world.m_7726_().m_8482_();
				FieldNavigation.survey(p, map);
				require(loaded == world.m_7726_().m_8482_(), "Map survey generated/loaded terrain");
				// Turns the block offset from the map's stored corner into a cell column. Cells
				// form a 128-by-128 row-major grid indexed cz * 128 + cx, and 2 and 1 are the
				// codes expected for grass and water.
				int cx = (x - data.m_128451_("X")) / 8;
				int cz = (z - data.m_128451_("Z")) / 8;
				byte[] cells = data.m_128463_("Cells");
				require(cells[cz * 128 + cx] == 2 && cells[cz * 128 + cx + 1] == 1, "Map did not sample actual grass/water surface");
				// Cell 0 is the corner cell at the map's stored X and Z, far from the surveyed
				// spot, so it must still hold 0.
				require(cells[0] == 0, "Map revealed distant unvisited cell");
				require(FieldNavigation.mark(p, data.m_128342_("Id"), 10, 20), "Held map rejected own mark");
				// Serialising the stack to a tag and rebuilding it must keep the id, the mark at
				// 10, 20 and the exact cell bytes.
				ItemStack restored = ItemStack.m_41712_(map.m_41739_(new CompoundTag()));
				CompoundTag saved = FieldNavigation.data(restored);
				require(saved.m_128342_("Id").equals(data.m_128342_("Id"))
					&& saved.m_128451_("MarkX") == 10 && saved.m_128451_("MarkZ") == 20
					&& Arrays.equals(cells, saved.m_128463_("Cells")), "Saved/dropped map lost survey or annotation");
				// Replacing the grass with another block makes a refresh observable: its cell code
				// should change from 2 to 5.
				world.m_7731_(grass, Blocks.f_50069_.m_49966_(), 3);
				p.f_19797_ = 40;
				((NavigationItem) item("region_map")).m_6883_(map, world, p, 0, false);
				// The inventory tick whose last argument is false must leave the old code 2 in
				// place; the next call passes true and must rewrite it to 5.
				require(FieldNavigation.data(map).m_128463_("Cells")[cz * 128 + cx] == 2, "Stored map surveyed without being held");
				((NavigationItem) item("region_map")).m_6883_(map, world, p, 0, true);
				require(FieldNavigation.data(map).m_128463_("Cells")[cz * 128 + cx] == 5, "Held map did not refresh surface");
				h.m_177412_();
			} finally {
				// Both blocks are restored whatever the outcome, so a failing run does not leave
				// modified terrain for later tests.
				world.m_7731_(grass, oldGrass, 3);
				world.m_7731_(water, oldWater, 3);
			}
		});
	}

	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_field_map_authority")
	public static void markRequiresHeldIdentityDimensionBoundsAndCompassBearingUsesNorth(GameTestHelper h) {
		ServerLevel world = h.m_177100_();
		FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "MapOwner"));
		FakePlayer other = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "MapOther"));
		ItemStack map = new ItemStack(item("region_map"));
		p.m_21008_(InteractionHand.MAIN_HAND, map);
		CompoundTag data = FieldNavigation.initialize(p, map);
		UUID id = data.m_128342_("Id");
		// A mark must fail for a player not holding the map, for an unknown id, and for x outside
		// 0 to 127 (128 and -1 with z of 1).
		require(!FieldNavigation.mark(other, id, 1, 1)
			&& !FieldNavigation.mark(p, UUID.randomUUID(), 1, 1)
			&& !FieldNavigation.mark(p, id, 128, 1) && !FieldNavigation.mark(p, id, -1, 1),
			"Map mark bypassed ownership/id/bounds");
		// 127, 127 is the last valid cell, and -1, -1 together must be accepted, which the message
		// treats as clearing the mark.
		require(FieldNavigation.mark(p, id, 127, 127) && FieldNavigation.mark(p, id, -1, -1),
			"Map edge/clear action failed");
		// Edits the tag returned by initialize and relies on it being the stack's live data; the
		// line after restores the level's own dimension id.
		data.m_128359_("Dimension", "minecraft:the_nether");
		require(!FieldNavigation.mark(p, id, 1, 1) && !FieldNavigation.survey(p, map), "Map modified from wrong dimension");
		data.m_128359_("Dimension", world.m_46472_().m_135782_().toString());

		// With the main hand emptied, the same id must no longer be markable, so an open map
		// screen cannot keep marking a map that has left the hand.
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		require(!FieldNavigation.mark(p, id, 1, 1), "Stale map screen retained annotation authority");
		// Compass detection is checked against the player's current container menu, first while
		// empty and then after a compass is received into it.
		ExtraInventoryMenu menu = new ExtraInventoryMenu(4, p.m_150109_());
		p.f_36096_ = menu;
		require(!FieldNavigation.hasCompass(p), "Invented compass ownership");
		menu.receiveFromContainer(new ItemStack(item("survival_compass")));
		require(FieldNavigation.hasCompass(p), "Live inventory compass not recognized");
		p.m_6915_();
		// For these four inputs the bearing equals (angle + 180) mod 360: 180 gives 0, -90 gives
		// 90, 0 gives 180 and 90 gives 270.
		require(FieldNavigation.bearing(180) == 0 && FieldNavigation.bearing(-90) == 90
			&& FieldNavigation.bearing(0) == 180 && FieldNavigation.bearing(90) == 270,
			"Compass points toward spawn instead of north");
		// Course from a dx, dz offset runs clockwise from negative z: negative z is 0, positive x
		// is 90, positive z is 180 and negative x is 270.
		require(FieldNavigation.course(0, -10) == 0 && FieldNavigation.course(10, 0) == 90
			&& FieldNavigation.course(0, 10) == 180 && FieldNavigation.course(-10, 0) == 270,
			"Waypoint course axes reversed");
		// Anchors must fall on an 8-block boundary even for negative input, and coordinate 0
		// anchors at -512, half of 128 cells of 8 blocks.
		require(FieldNavigation.regionOrigin(-1) % 8 == 0 && FieldNavigation.regionOrigin(0) == -512,
			"Negative-coordinate map anchor failed");
		h.m_177412_();
	}

	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_field_navigation_loot")
	public static void navigationToolsAreFindableInLoadedNativeTablesAndUseExistingAssets(GameTestHelper h) {
		ServerLevel world = h.m_177100_();
		LootParams params = new LootParams.Builder(world)
			.m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(h.m_177449_(new BlockPos(2, 2, 2))))
			.m_287235_(LootContextParamSets.f_81411_);
		// Each table is rolled with seeds 1 to 128 and must yield both the map and the compass at
		// least once across those rolls; a table missing either fails with its name.
		for (String table : new String[] {"luggage", "hunting", "police_station", "fuel_station", "military"}) {
			boolean map = false;
			boolean compass = false;
			LootTable loot = world.m_7654_().m_278653_().m_278676_(ResourceLocation.parse("lastdays:storage/" + table));
			for (int seed = 1; seed <= 128; ++seed) for (ItemStack stack : loot.m_287214_(params, seed)) {
				map |= stack.m_150930_(item("region_map"));
				compass |= stack.m_150930_(item("survival_compass"));
			}
			require(map && compass, "Native navigation loot unreachable: " + table);
		}
		// Both items must return 1 from the same item query, which the failure message ties to
		// copies stacking and sharing one survey.
		require(item("region_map").m_41459_() == 1 && item("survival_compass").m_41459_() == 1,
			"Navigation items stack/share mutable survey");
		h.m_177412_();
	}
}
