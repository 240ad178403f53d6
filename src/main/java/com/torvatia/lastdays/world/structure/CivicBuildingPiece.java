/*
 * Builds one of three civic building layouts through a StructurePlacer, and exposes static
 * storage, description and walk-graph data for the same layouts. place lays the shell, floor
 * slabs, front windows, accent band, front double door and a two-deep apron. It then calls the
 * interior routine for the kind and finally places every entry from storage(kind), so containers
 * overwrite anything already at their spot. describe and walks reuse the width, depth, floor and
 * entrance helpers, which keeps their coordinates in step with what place builds. All coordinates
 * are local to the piece origin, and storeys sit four blocks apart at y = f * 4.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.PairedOpenings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class CivicBuildingPiece implements StructurePiece {
	/**
	 * Each static helper below switches on this value, and any kind that is neither HOSPITAL nor
	 * POLICE takes the last branch.
	 */
	public enum Kind { HOSPITAL, POLICE, BANK }

	private final Kind kind;

	public CivicBuildingPiece(Kind kind) { this.kind = kind; }

	/**
	 * For example, BANK falls through both tests and gets width 11 and depth 11.
	 */
	public static int width(Kind kind) { return kind == Kind.HOSPITAL ? 35 : kind == Kind.POLICE ? 12 : 11; }
	public static int depth(Kind kind) { return kind == Kind.HOSPITAL ? 19 : kind == Kind.POLICE ? 10 : 11; }
	public static int floors(Kind kind) { return kind == Kind.HOSPITAL ? 4 : kind == Kind.POLICE ? 2 : 1; }
	/**
	 * This is the west column of the two-wide front door; the second leaf sits at entranceX + 1,
	 * so HOSPITAL uses x 16 and 17.
	 */
	public static int entranceX(Kind kind) { return kind == Kind.HOSPITAL ? 16 : kind == Kind.POLICE ? 5 : 4; }

	/**
	 * Every instance reports this same single parameter whatever its kind.
	 */
	@Override public Map<String, String> generationParameters() { return Map.of("locks", "1"); }

	@Override public String generationId() {
		// POLICE maps to "lastdays:police_station"; the others use the lowercased enum name, so
		// HOSPITAL gives "lastdays:hospital".
		return "lastdays:" + (kind == Kind.POLICE ? "police_station" : kind.name().toLowerCase(Locale.ROOT));
	}

	@Override public boolean place(StructurePlacer placer, RandomSource random) {
		// roof is the top y of the shell: four floors give 16, and one floor gives 4.
		int w = width(kind), d = depth(kind), roof = floors(kind) * 4;
		BlockState wall = (kind == Kind.HOSPITAL ? Blocks.f_50287_
				: kind == Kind.POLICE ? Blocks.f_50076_ : Blocks.f_50471_).m_49966_();
		// The shell spans x 0..w-1, y 0..roof and z 0..d-1; every later call places blocks inside
		// or against it.
		placer.hollowBox(0, 0, 0, w - 1, roof, d - 1, wall, Blocks.f_50016_.m_49966_());
		// Resets the ground layer one block in from each wall to the same state hollowBox took as
		// its second state.
		placer.box(1, 0, 1, w - 2, 0, d - 2, Blocks.f_50016_.m_49966_());
		placer.box(0, -2, 0, w - 1, -2, d - 1, Blocks.f_50069_.m_49966_());
		// Slabs sit one below each storey base (y = f * 4 - 1), so they are at -1, 3, 7 and 11 for
		// four floors, and each spans the full footprint including the walls.
		for (int f = 0; f < floors(kind); f++) placer.box(0, f * 4 - 1, 0, w - 1, f * 4 - 1, d - 1, Blocks.f_50470_.m_49966_());
		// Windows fill y+1..y+2 of each storey on the front wall but skip x values divisible by 5,
		// which leaves wall pillars at x 5, 10, 15 and so on.
		for (int f = 0; f < floors(kind); f++) for (int x = 1; x < w - 1; x++) if (x % 5 != 0) placer.box(x, f * 4 + 1, d - 1, x, f * 4 + 2, d - 1, Blocks.f_50203_.m_49966_());
		BlockState accent = (kind == Kind.HOSPITAL ? Blocks.f_50504_ : kind == Kind.POLICE ? Blocks.f_50501_ : Blocks.f_50291_).m_49966_();
		// This runs after the slabs, so along the front wall the band replaces the slab edge at y
		// = 3.
		placer.box(1, 3, d - 1, w - 2, 3, d - 1, accent);
		// The door comes after the windows, so its two leaves overwrite the ground-floor front
		// wall at entranceX and entranceX + 1.
		doubleDoor(placer, entranceX(kind), 0, d - 1, Direction.SOUTH);
		// The apron covers z = d and d + 1 outside the door with the same two layers as under the
		// building, then clears y 0..2 above them.
		placer.box(entranceX(kind), -2, d, entranceX(kind) + 1, -2, d + 1, Blocks.f_50069_.m_49966_());
		placer.box(entranceX(kind), -1, d, entranceX(kind) + 1, -1, d + 1, Blocks.f_50470_.m_49966_());
		placer.box(entranceX(kind), 0, d, entranceX(kind) + 1, 2, d + 1, Blocks.f_50016_.m_49966_());
		// Interiors run after the shell, so their partitions, doors and windows overwrite shell
		// blocks where they overlap.
		if (kind == Kind.HOSPITAL) hospital(placer);
		else if (kind == Kind.POLICE) police(placer);
		else bank(placer);
		for (Map<String, Object> entry : storage(kind)) {
			int[] at = (int[]) entry.get("at");
			String placement = (String) entry.get("placement");
			BlockState furniture = StructureBlocks.storagePlacement(entry);
			// Only POLICE entries get loot tables, and the armory is the only locked one; every
			// other kind and placement, bank_safe included, goes through a plain set.
			if (kind == Kind.POLICE && placement.equals("police_room_box"))
				placer.setLoot(at[0], at[1], at[2], furniture, "lastdays:storage/police_station");
			else if (kind == Kind.POLICE && placement.equals("police_armory"))
				placer.setLockedLoot(at[0], at[1], at[2], furniture, "lastdays:storage/police_armory", 2);
			else placer.set(at[0], at[1], at[2], furniture);
		}
		// Every call reports success; nothing above checks for failure.
		return true;
	}

	private static void hospital(StructurePlacer placer) {
		for (int f = 0; f < 4; f++) {
			int y = f * 4;
			// Partitions at x 13 and 20 run z 1..17 on each storey and leave a corridor over x
			// 14..19.
			for (int x : new int[]{13, 20}) placer.box(x, y, 1, x, y + 2, 17, Blocks.f_50287_.m_49966_());
			// With WEST or EAST facing, doubleDoor steps along z, so these pairs fill z 10-11 and
			// 16-17 on the west partition and z 4-5 and 10-11 on the east one.
			for (int z : new int[]{10, 16}) doubleDoor(placer, 13, y, z, Direction.WEST);
			for (int z : new int[]{4, 10}) doubleDoor(placer, 20, y, z, Direction.EAST);
			// Cross walls split each wing: one at z = 8 in the west wing with a door at x 7, and
			// one at z = 7 in the east wing with a door at x 27.
			placer.box(1, y, 8, 12, y + 2, 8, Blocks.f_50287_.m_49966_());
			door(placer, 7, y, 8, Direction.NORTH);
			placer.box(21, y, 7, 33, y + 2, 7, Blocks.f_50287_.m_49966_());
			door(placer, 27, y, 7, Direction.NORTH);
			// Side windows sit on x 0 and x 34, which are the two end walls because the width is
			// 35.
			for (int side : new int[]{0, 34}) for (int z : new int[]{3,4,9,10,15,16}) placer.box(side, y + 1, z, side, y + 2, z, Blocks.f_50203_.m_49966_());
			for (int x : new int[]{3,4,5,6,7,8,9,10,24,25,26,27,28,29,30,31}) placer.box(x, y + 1, 0, x, y + 2, 0, Blocks.f_50203_.m_49966_());
			// Floors 0 and 1 each get eight beds, two at each listed x, whose foot and head cover
			// z 2..3 and 9..10, with a different bed block on each floor.
			if (f < 2) {
				for (int x : new int[]{4, 10, 24, 30}) {
					bed(placer, x, y, 2, f == 0 ? Blocks.f_50066_ : Blocks.f_50017_);
					bed(placer, x, y, 9, f == 0 ? Blocks.f_50066_ : Blocks.f_50017_);
				}
				if (f == 0) desk(placer, 1, 5, y, 6);
			} else if (f == 2) {
				for (int z : new int[]{2, 9}) {
					desk(placer, 2, 5, y, z); desk(placer, 9, 11, y, z); desk(placer, 23, 25, y, z); desk(placer, 29, 32, y, z);
				}
				for (int x : new int[]{3, 10, 24, 30}) placer.set(x, y + 1, 2, Blocks.f_50255_.m_49966_());
				placer.set(5, y, 5, Blocks.f_50256_.m_49966_());
				placer.set(31, y, 5, Blocks.f_50256_.m_49966_());
			} else {
				desk(placer, 2, 5, y, 2); desk(placer, 9, 11, y, 2); placer.box(1, y, 4, 1, y + 1, 6, Blocks.f_50078_.m_49966_());
				for (int x : new int[]{4, 10}) bed(placer, x, y, 9, Blocks.f_50066_);
				placer.set(24, y, 2, Blocks.f_50094_.m_49966_().m_61124_(FurnaceBlock.f_48683_, Direction.SOUTH));
				placer.box(25, y, 2, 26, y, 2, Blocks.f_50472_.m_49966_());
				placer.set(30, y, 2, Blocks.f_50256_.m_49966_());
				desk(placer, 24, 26, y, 10);
				placer.set(25, y, 9, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
				placer.set(25, y, 11, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
			}
			// y + 3 is the top block of each storey, which for f < 3 is the slab layer of the
			// storey above.
			for (int x : new int[]{7, 27}) for (int z : new int[]{5, 11}) placer.set(x, y + 3, z, Blocks.f_50386_.m_49966_());
			placer.set(31, y, 6, Blocks.f_50256_.m_49966_());
			placer.box(10, y, 7, 11, y, 7, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
			placer.box(24, y, 12, 26, y, 12, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
			for (int z : new int[]{5, 11, 16}) placer.set(16, y + 3, z, Blocks.f_50386_.m_49966_());
		}
		// Four floors give three flights at x 2..3, each climbing from z 15 to z 12 and landing at
		// z 11 on the next storey.
		stairs(placer, 2, 15, 4);
		// These two runs form a cross on the front wall (z 18) across the second-storey window
		// band, overwriting it.
		placer.box(28, 4, 18, 28, 6, 18, Blocks.f_50542_.m_49966_());
		placer.box(27, 5, 18, 29, 5, 18, Blocks.f_50542_.m_49966_());
	}

	private static void police(StructurePlacer placer) {
		for (int f = 0; f < 2; f++) {
			int y = f * 4;
			// The ground floor uses a state with two boolean properties set true, and the upper
			// floor uses the solid wall block.
			BlockState partition = f == 0
					? Blocks.f_50183_.m_49966_().m_61124_(BlockStateProperties.f_61368_, true).m_61124_(BlockStateProperties.f_61370_, true)
					: Blocks.f_50076_.m_49966_();
			// The partition runs along x = 8 over z 1..4, with its door at z 3.
			placer.box(8, y, 1, 8, y + 2, 4, partition);
			door(placer, 8, y, 3, Direction.EAST);
			placer.set(9, y, 1, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
			placer.box(4, y, 5, 7, y + 2, 5, Blocks.f_50076_.m_49966_());
			door(placer, 5, y, 5, Direction.NORTH);
			desk(placer, 6, 7, y, 1); desk(placer, 6, 7, y, 6); placer.box(10, y, 6, 10, y + 1, 6, Blocks.f_50078_.m_49966_());
			placer.set(3, y, 8, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
			// The upper floor replaces the stair placed at (9, y, 1) just above, so this must stay
			// after that set.
			if (f == 1) {
				placer.set(9, y, 1, Blocks.f_50078_.m_49966_());
				placer.set(10, y + 1, 1, Blocks.f_50183_.m_49966_().m_61124_(BlockStateProperties.f_61369_, true).m_61124_(BlockStateProperties.f_61371_, true));
			}
			for (int z : new int[]{1,2}) placer.box(0, y + 1, z, 0, y + 2, z, Blocks.f_50203_.m_49966_());
			for (int z : new int[]{6,7}) placer.box(11, y + 1, z, 11, y + 2, z, Blocks.f_50203_.m_49966_());
			for (int x : new int[]{4,5,6,9,10}) placer.box(x, y + 1, 0, x, y + 2, 0, Blocks.f_50203_.m_49966_());
			placer.set(6, y + 3, 6, Blocks.f_50386_.m_49966_());
		}
		// A counter along z = 8 at x 9..10 with an item on top at x 10, built only at ground
		// level.
		placer.box(9, 0, 8, 10, 0, 8, Blocks.f_50472_.m_49966_());
		placer.set(10, 1, 8, Blocks.f_50165_.m_49966_());
		// Two floors give one flight at x 1..2, climbing from z 6 to z 3.
		stairs(placer, 1, 6, 2);
	}

	private static void bank(StructurePlacer placer) {
		// A wall along z = 5 with a double door at x 4..5 splits the front hall from the back
		// rooms.
		placer.box(1, 0, 5, 9, 2, 5, Blocks.f_50471_.m_49966_());
		doubleDoor(placer, 4, 0, 5, Direction.NORTH);
		placer.box(3, 0, 1, 3, 2, 4, Blocks.f_50471_.m_49966_()); door(placer, 3, 0, 3, Direction.WEST);
		// The x = 6 wall rises to y = 3 and the next call roofs x 7..9, z 1..4 with the same
		// block, enclosing the room that holds the two bank_safe entries.
		placer.box(6, 0, 1, 6, 3, 4, Blocks.f_50075_.m_49966_()); door(placer, 6, 0, 3, Direction.EAST);
		placer.box(7, 3, 1, 9, 3, 4, Blocks.f_50075_.m_49966_());
		// Counters on each side of the door gap along z = 6, each with a two-high layer above it.
		placer.box(1, 0, 6, 3, 0, 6, Blocks.f_50472_.m_49966_());
		placer.box(6, 0, 6, 9, 0, 6, Blocks.f_50472_.m_49966_());
		placer.box(1, 1, 6, 3, 2, 6, Blocks.f_50185_.m_49966_());
		placer.box(6, 1, 6, 9, 2, 6, Blocks.f_50185_.m_49966_());
		placer.set(1, 0, 1, Blocks.f_50078_.m_49966_());
		desk(placer, 2, 2, 0, 1);
		for (int x : new int[]{1,2,8,9}) placer.set(x, 0, 8, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
		for (int side : new int[]{0, 10}) for (int z : new int[]{7,8}) placer.box(side, 1, z, side, 2, z, Blocks.f_50203_.m_49966_());
		for (int x : new int[]{1,2,4,5}) placer.box(x, 1, 0, x, 2, 0, Blocks.f_50203_.m_49966_());
		placer.set(4, 3, 8, Blocks.f_50386_.m_49966_());
		placer.set(5, 3, 3, Blocks.f_50386_.m_49966_());
	}

	// Stair run climbing north between consecutive floors, with headroom cleared above each step.
	private static void stairs(StructurePlacer placer, int x, int z, int count) {
		// count is the number of floors, so count - 1 flights are built, each rising four blocks
		// over four steps northward.
		for (int f = 0; f < count - 1; f++) {
			int base = f * 4;
			for (int i = 0; i < 4; i++) {
				// Clearing y base+i+1..base+i+3 above each step also cuts through the slab of the
				// next storey at base + 3 and opens the stairwell.
				placer.box(x, base + i + 1, z - i, x + 1, base + i + 3, z - i, Blocks.f_50016_.m_49966_());
				placer.box(x, base + i, z - i, x + 1, base + i, z - i, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
			}
			// A railing on the upper storey at x + 2 runs beside the opening; for the hospital (x
			// 2, z 15) it covers x 4, z 13..15.
			placer.box(x + 2, base + 4, z - 2, x + 2, base + 4, z, Blocks.f_50183_.m_49966_().m_61124_(BlockStateProperties.f_61368_, true).m_61124_(BlockStateProperties.f_61370_, true));
		}
	}
	/**
	 * The surface covers left..right inclusive on row z, and one item sits above the left end.
	 */
	private static void desk(StructurePlacer placer, int left, int right, int y, int z) {
		placer.box(left, y, z, right, y, z, Blocks.f_50472_.m_49966_());
		placer.set(left, y + 1, z, Blocks.f_50165_.m_49966_());
	}
	private static void bed(StructurePlacer placer, int x, int y, int z, Block block) {
		// Foot goes at z and head at z + 1, so the bed spans two blocks southward.
		BlockState state = block.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH);
		placer.set(x, y, z, state.m_61124_(BedBlock.f_49440_, BedPart.FOOT)); placer.set(x, y, z + 1, state.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
	}
	private static void doubleDoor(StructurePlacer placer, int x, int y, int z, Direction facing) {
		for (int i = 0; i < 2; i++) {
			// A facing on the Z axis steps the leaves along x, and one on the X axis steps them
			// along z, so the pair always lies across the doorway.
			int xx = x + (facing.m_122434_() == Direction.Axis.Z ? i : 0), zz = z + (facing.m_122434_() == Direction.Axis.X ? i : 0);
			// Each leaf takes its hinge side from PairedOpenings.hinge for that facing and leaf
			// index.
			BlockState state = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, facing).m_61124_(DoorBlock.f_52728_, PairedOpenings.hinge(facing, i));
			placer.set(xx, y, zz, state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
			placer.set(xx, y + 1, zz, state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
		}
	}
	private static void door(StructurePlacer placer, int x, int y, int z, Direction facing) {
		// A single door sets only facing and half and leaves the hinge at the default state's
		// value.
		BlockState state = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, facing);
		placer.set(x, y, z, state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
		placer.set(x, y + 1, z, state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
	}

	private static Map<String, Object> bin(int x, int y, int z, int ax, int az, String placement, String room) {
		// The approach point reuses the container's y. Map.of rejects null, so placement and room
		// must be non-null.
		return Map.of("at", new int[]{x, y, z}, "approach", new int[]{ax, y, az}, "placement", placement, "room", room);
	}

	/**
	 * The hospital gives three entries per floor (12 in all), police two per floor (4) and the
	 * bank a fixed 4; the returned list cannot be modified.
	 */
	public static List<Map<String, Object>> storage(Kind kind) {
		ArrayList<Map<String, Object>> out = new ArrayList<>();
		if (kind == Kind.HOSPITAL) {
			for (int f = 0; f < 4; f++) {
				int y = f * 4;
				out.add(bin(9, y, 5, 7, 5, f == 3 ? "utility_crate" : "medical_cabinet", f == 0 ? "triage" : f == 1 ? "ward" : f == 2 ? "laboratory" : "staff"));
				out.add(bin(29, y, 8, 27, 8, f == 3 ? "food_market_crate" : "medical_cabinet", f == 0 ? "treatment" : f == 1 ? "ward_annex" : f == 2 ? "laboratory_annex" : "staff_kitchen"));
				out.add(bin(31, y, 15, 29, 15, "utility_crate", "supplies"));
			}
		}
		if (kind == Kind.POLICE) for (int f = 0; f < 2; f++) {
			// The ground floor puts a room box at (10, 0, 1) with approach (10, 0, 3), and the
			// upper floor puts the armory at (9, 4, 2) with approach (9, 4, 3).
			out.add(bin(f == 0 ? 10 : 9, f * 4, f == 0 ? 1 : 2, f == 0 ? 10 : 9, 3, f == 0 ? "police_room_box" : "police_armory", f == 0 ? "holding" : "armory"));
			out.add(bin(10, f * 4, 7, 8, 7, "police_room_box", "office"));
		}
		if (kind == Kind.BANK) { out.add(bin(1,0,1,2,2,"utility_crate","office")); out.add(bin(1,0,4,2,4,"food_market_crate","staff")); out.add(bin(8,0,2,7,2,"bank_safe","vault")); out.add(bin(9,0,2,9,3,"bank_safe","vault")); }
		return List.copyOf(out);
	}

	public static Map<String, Object> describe(Kind kind, int x, int z) {
		// Insertion order keeps the keys in the order they are put.
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		result.put("kind", kind.name().toLowerCase(Locale.ROOT)); result.put("origin", new int[]{x, 0, z});
		// The entrance is one block in front of the front wall: a hospital at origin (100, 200)
		// gives (116, 0, 219).
		result.put("entrance", new int[]{x + entranceX(kind), 0, z + depth(kind)});
		result.put("width", width(kind)); result.put("depth", depth(kind));
		// Height counts layers 0..roof, so it is floors * 4 + 1, which is 17 for the hospital.
		result.put("height", floors(kind) * 4 + 1); result.put("floors", floors(kind));
		result.put("storage", storage(kind)); result.put("walks", walks(kind));
		return result;
	}

	/**
	 * Each edge is stored as a flat array holding endpoint a and then endpoint b.
	 */
	private static void edge(List<int[]> edges, int ax, int ay, int az, int bx, int by, int bz) { edges.add(new int[]{ax, ay, az, bx, by, bz}); }

	public static List<int[]> walks(Kind kind) {
		ArrayList<int[]> edges = new ArrayList<>();
		int front = entranceX(kind), d = depth(kind);
		int hall = kind == Kind.HOSPITAL ? 16 : kind == Kind.POLICE ? 7 : 8;
		// Two parallel lanes run from the apron row z = d in to the hall row, and a short edge
		// links them there.
		edge(edges, front, 0, d, front, 0, hall); edge(edges, front + 1, 0, d, front + 1, 0, hall); edge(edges, front + 1, 0, hall, front, 0, hall);
		if (kind == Kind.HOSPITAL) for (int f = 0; f < 4; f++) {
			int y = f * 4;
			edge(edges, 16, y, 16, 16, y, 11); edge(edges, 16, y, 11, 16, y, 5); edge(edges, 16, y, 11, 7, y, 11); edge(edges, 7, y, 11, 7, y, 5);
			edge(edges, 16, y, 5, 27, y, 5); edge(edges, 27, y, 5, 27, y, 8);
			edge(edges, 27, y, 8, 27, y, 15); edge(edges, 27, y, 15, 29, y, 15);
			for (int lane = 2; lane <= 3; lane++) {
				edge(edges, 16, y, 16, lane, y, 16); edge(edges, 16, y, 11, lane, y, 11);
				// Stair edges join row 16 on one storey to row 11 four blocks up, which matches
				// the flights built by stairs(placer, 2, 15, 4).
				if (f < 3) edge(edges, lane, y, 16, lane, y + 4, 11);
			}
		}
		if (kind == Kind.POLICE) for (int f = 0; f < 2; f++) {
			int y = f * 4;
			edge(edges, 5, y, 7, 5, y, 3); edge(edges, 5, y, 3, 9, y, 3); if (f == 0) edge(edges, 9, y, 3, 10, y, 3); edge(edges, 5, y, 7, 8, y, 7); edge(edges, 5, y, 3, 5, y, 2);
			for (int lane = 1; lane <= 2; lane++) {
				edge(edges, 5, y, 7, lane, y, 7); edge(edges, 5, y, 2, lane, y, 2);
				// Only the ground storey gets a stair edge, rising to row 2 at y 4, because the
				// police station has a single flight.
				if (f == 0) edge(edges, lane, 0, 7, lane, 4, 2);
			}
		}
		// The bank has one storey, so every edge lies at y 0.
		if (kind == Kind.BANK) {
			edge(edges, 4, 0, 8, 4, 0, 3); edge(edges, 4, 0, 3, 2, 0, 3); edge(edges, 2, 0, 3, 2, 0, 2); edge(edges, 2, 0, 3, 2, 0, 4);
			edge(edges, 4, 0, 3, 7, 0, 3); edge(edges, 7, 0, 3, 7, 0, 2); edge(edges, 7, 0, 3, 9, 0, 3);
		}
		return List.copyOf(edges);
	}
}
