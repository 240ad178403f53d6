/*
 * Walks one throwaway server player, via StairWalkingProbe, along both lanes of every green margin
 * pocket in each city. Each walk runs from the pocket's index 0 position on the pavement to its
 * index 3 position and back. Positions come from the pocket's px and pz for each lane, offset by
 * the city origin. The summary reports walk and pocket counts plus the player's step height, width
 * and height as read after the walks.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.world.structure.CityGreenMargins;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Walks both lanes of each green margin pocket with native player collision. */
public final class GreenMarginGameplayProbe {
	public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> cities) {
		ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
				new GameProfile(UUID.randomUUID(), "GreenMarginProbe"));
		player.m_274367_(0.6F);
		int walks = 0, pockets = 0;
		for (Map<String, Object> city : cities) {
			int[] origin = (int[]) city.get("origin");
			for (var green : (List<CityGreenMargins.Pocket>) city.get("pockets")) {
				for (int lane = 0; lane <= 1; ++lane) {
					BlockPos curb = new BlockPos(origin[0] + green.px(0, lane), origin[1], origin[2] + green.pz(0, lane));
					// Start half a block higher when the pavement block has collision.
					double raised = level.m_8055_(curb).m_60812_(level, curb).m_83281_() ? 0 : 0.5;
					Vec3 curbCenter = new Vec3(curb.m_123341_() + 0.5, origin[1] + raised,
							curb.m_123343_() + 0.5);
					// Only the start can be raised. The lane end always uses the origin's y, so a
					// raised start walks down half a block.
					Vec3 laneEnd = new Vec3(origin[0] + green.px(3, lane) + 0.5, origin[1],
							origin[2] + green.pz(3, lane) + 0.5);
					StairWalkingProbe.walk(player, curbCenter, laneEnd);
					StairWalkingProbe.walk(player, laneEnd, curbCenter);
					walks += 2;
				}
				// Each pocket counts once after its two lanes, so walks reach four per pocket.
				++pockets;
			}
		}
		return Map.of("passed", true, "pockets", pockets, "noJumpWalks", walks, "jumpInput", false,
				"stepHeight", player.m_274421_(), "playerWidth", player.m_20205_(),
				"playerHeight", player.m_20206_(), "method",
				"native player collision and gravity; both lanes from established pavement to bench front and back");
	}
}
