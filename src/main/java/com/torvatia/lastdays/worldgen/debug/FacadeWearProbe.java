/*
 * Checks weathered facade panels on each apartment home. An anchor block near the origin must
 * still be one of three listed block types. ApartmentFacadeWear then supplies the wear cells for
 * that anchor and floor count. A cell still holding the anchor's block throws. A cell holding its
 * replacement block must have a full-block collision shape. Any other block is skipped. Each home
 * needs at least one checked replacement, and the summary counts them per home and in total.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.world.structure.ApartmentFacadeWear;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Checks that worn facade panels keep full-cube collision. */
public final class FacadeWearProbe {
	public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> homes) {
		List<Map<String, Object>> results = new ArrayList<>();
		int patches = 0;
		for (Map<String, Object> home : homes) {
			int[] origin = (int[]) home.get("origin");
			boolean rotated = (boolean) home.get("rotated");
			int floors = (int) home.get("floors");
			// A rotated home swaps axes: the anchor sits at offset (14,2,0) rather than (0,2,2).
			BlockPos anchorPos = new BlockPos(origin[0] + (rotated ? 14 : 0), origin[1] + 2, origin[2] + (rotated ? 0 : 2));
			BlockState anchor = level.m_8055_(anchorPos);
			if (!anchor.m_60713_(Blocks.f_50076_) && !anchor.m_60713_(Blocks.f_50498_)
					&& !anchor.m_60713_(Blocks.f_50287_))
				throw new IllegalStateException("Lost original facade style " + anchorPos);
			int count = 0;
			for (var cell : ApartmentFacadeWear.cells(floors, anchor)) {
				// Rotation maps a cell's (x, z) to (16 - z, x). The unrotated anchor column (0, 2)
				// lands on (14, 0), which is the rotated anchor offset.
				BlockPos pos = new BlockPos(origin[0] + (rotated ? 16 - cell.z() : cell.x()), origin[1] + cell.y(),
						origin[2] + (rotated ? cell.x() : cell.z()));
				BlockState actual = level.m_8055_(pos);
				if (actual.m_60713_(anchor.m_60734_())) throw new IllegalStateException("Unweathered facade panel " + pos);
				if (!actual.m_60713_(cell.replacement().m_60734_())) continue;
				if (!Block.m_49916_(actual.m_60812_(level, pos)))
					throw new IllegalStateException("Changed facade collision " + pos);
				++count;
			}
			if (count == 0) throw new IllegalStateException("No facade wear " + anchorPos);
			patches += count;
			// Each counted cell had exactly one full-cube test, so fullCubeChecks equals patches.
			results.add(Map.of("origin", origin, "patches", count, "fullCubeChecks", count));
		}
		return Map.of("passed", true, "homes", results, "patches", patches, "fullCubeChecks", patches,
				"method", "native Block.isShapeFullBlock at every worn facade panel; original style anchor retained");
	}
}
