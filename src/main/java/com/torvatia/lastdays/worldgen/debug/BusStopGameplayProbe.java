/*
 * Drives one throwaway server player through every bus stop in the city data, using the walk
 * helper in StairWalkingProbe, and returns counts of the work done. Stops whose data carries a
 * style also have their roof and wall compared block by block with what CityBusStops returns for a
 * Stop rebuilt from the same map. All positions are offsets from the city origin. The side value
 * flips the z direction of the lanes, roof rows and wall. Shelter mismatches throw, so passed is
 * constant in the summary.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.world.structure.CityBusStops;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Traverses both boarding lanes with the server's native entity collision and no jump input. */
public final class BusStopGameplayProbe {
	public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> cities) {
		ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
				new GameProfile(UUID.randomUUID(), "BusStopProbe"));
		player.m_274367_(0.6F);
		int walks = 0, count = 0, styleCells = 0;
		for (Map<String, Object> city : cities) {
			int[] origin = (int[]) city.get("origin");
			for (Map<String, Object> stopData : (List<Map<String, Object>>) city.get("stops")) {
				int x = (int) stopData.get("x"), z = (int) stopData.get("z"),
						side = (int) stopData.get("side");
				if (stopData.containsKey("style")) {
					var stop = new CityBusStops.Stop(x, z, side,
							(int) stopData.get("roadZ"), (int) stopData.get("halfWidth"),
							(String) stopData.get("style"));
					for (int dx = 0; dx < 9; ++dx)
						for (int row = 0; row < 4; ++row) {
							BlockPos roof = new BlockPos(origin[0] + x + dx, origin[1] + 4, origin[2] + z + side * row);
							if (!level.m_8055_(roof).equals(CityBusStops.roof(stop)))
								throw new IllegalStateException("Wrong bus shelter roof " + roof);
							++styleCells;
						}
					// The wall stands on row 3 and is four blocks high. Its top layer over columns
					// 7 and 8 is skipped, so each styled stop checks 36 roof cells plus 34 wall
					// cells and adds 70 to styleCells.
					for (int dx = 0; dx < 9; ++dx)
						for (int y = 0; y < 4; ++y) {
							if (y == 3 && dx >= 7) continue;
							BlockPos wall = new BlockPos(origin[0] + x + dx, origin[1] + y, origin[2] + z + side * 3);
							if (!level.m_8055_(wall).equals(CityBusStops.wall(stop, dx, y)))
								throw new IllegalStateException("Wrong bus shelter wall " + wall);
							++styleCells;
						}
				}
				// Walk both boarding lanes end to end and back.
				for (int row = 0; row < 2; ++row) {
					// Lanes are rows 0 and 1 at z plus side times row. The bench end lies 8 blocks
					// further along x on the same row, so each lane runs from x offset 0.5 to 8.5.
					Vec3 street = new Vec3(origin[0] + x + 0.5, origin[1], origin[2] + z + side * row + 0.5);
					Vec3 bench = new Vec3(origin[0] + x + 8.5, origin[1], street.f_82481_);
					StairWalkingProbe.walk(player, street, bench);
					StairWalkingProbe.walk(player, bench, street);
					walks += 2;
				}
				// Cross the sidewalk curb connection in both directions.
				Vec3 front = new Vec3(origin[0] + x + 4.5, origin[1] + 0.5, origin[2] + z - side + 0.5);
				// The curb crossing runs along z through the stop's middle column (x plus 4.5),
				// from one block before the stop line (z minus side) to one block past it. It
				// starts half a block higher than it ends.
				Vec3 bus = new Vec3(front.f_82479_, origin[1], origin[2] + z + side + 0.5);
				StairWalkingProbe.walk(player, front, bus);
				StairWalkingProbe.walk(player, bus, front);
				walks += 2;
				++count;
			}
		}
		return Map.of("passed", true, "stops", count, "noJumpWalks", walks, "jumpInput", false,
				"styleCells", styleCells,
				"method", "native normal-player collision, both boarding lanes and sidewalk curb connection, both directions without jumping");
	}
}
