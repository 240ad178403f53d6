/*
 * Rebuilds each street light listed in the seeds from its cells and checks the placed world
 * against it. Each cell's block state must match exactly, shaft cells must have a thin collision
 * shape, and emitting head blocks must give light 15 with a full-block shape. A new server player
 * then walks both sidewalk lanes past each lamp, there and back, through StairWalkingProbe. Any
 * mismatch throws IllegalStateException, so a returned map always reports passed as true.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.world.structure.CityStreetLights;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Checks the placed street-light parts, their light and collision, and walks the sidewalk lanes past each lamp. */
public final class StreetLightGameplayProbe {
    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> seeds) {
        // A new probe player is made on each call; its step height is set to 0.6 before any walk,
        // and the value it reports is read back into the result.
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "StreetLightProbe"));
        player.m_274367_(0.6F);
        int lamps = 0;
        int emittingHeads = 0;
        int walkedLanes = 0;
        for (Map<String, Object> seed : seeds) {
            // Each seed must hold an int[] origin of at least three values and a list of lamps;
            // cell and lane coordinates are offsets from that origin.
            int[] origin = (int[]) seed.get("origin");
            for (CityStreetLights.Lamp lamp : (List<CityStreetLights.Lamp>) seed.get("lamps")) {
                for (CityStreetLights.Cell cell : CityStreetLights.cells(lamp)) {
                    BlockPos pos = new BlockPos(origin[0] + cell.x(), origin[1] + cell.y(),
                            origin[2] + cell.z());
                    BlockState state = level.m_8055_(pos);
                    if (!state.equals(cell.state())) {
                        throw new IllegalStateException("Missing street light part " + pos
                                + ": " + state + " != " + cell.state());
                    }
                    // Only cells in the lamp's own column strictly between the base and the lamp
                    // height count as shaft: with height 5 that is y 1 to 4. Such a cell fails if
                    // its shape is empty or wider than 0.13 in x or z.
                    if (cell.y() > 0 && cell.y() < lamp.height()
                            && cell.x() == lamp.x() && cell.z() == lamp.z()) {
                        VoxelShape shape = state.m_60812_(level, pos);
                        if (shape.m_83281_() || shape.m_83215_().m_82362_() > 0.13D
                                || shape.m_83215_().m_82385_() > 0.13D)
                            throw new IllegalStateException("Street light shaft is not narrow " + pos);
                    }
                    if (state.m_60713_(Blocks.f_50386_)) {
                        if (state.getLightEmission(level, pos) != 15
                                || !Block.m_49916_(state.m_60812_(level, pos)))
                            throw new IllegalStateException("Street light emission/body changed " + pos);
                        // Each matching cell counts once, so a lamp with two such cells adds two
                        // to emissionChecks.
                        ++emittingHeads;
                    }
                }
                // Walk each sidewalk lane past the lamp in both directions without jumping.
                for (int side = 1; side <= 2; ++side) {
                    // Lanes run from offset -3 to 3 along the lamp and start half a block above
                    // origin height at block centres. Two sides each walked both ways give four
                    // walks per lamp.
                    Vec3 startWorld = new Vec3(origin[0] + lamp.px(side, -3) + 0.5D, origin[1] + 0.5D,
                            origin[2] + lamp.pz(side, -3) + 0.5D);
                    Vec3 endWorld = new Vec3(origin[0] + lamp.px(side, 3) + 0.5D, origin[1] + 0.5D,
                            origin[2] + lamp.pz(side, 3) + 0.5D);
                    StairWalkingProbe.walk(player, startWorld, endWorld);
                    StairWalkingProbe.walk(player, endWorld, startWorld);
                    walkedLanes += 2;
                }
                ++lamps;
            }
        }
        return Map.of("passed", true, "lamps", lamps, "emissionChecks", emittingHeads,
                "noJumpWalks", walkedLanes, "jumpInput", false,
                "stepHeight", player.m_274421_(), "playerWidth", player.m_20205_(),
                "playerHeight", player.m_20206_(), "lightLevel", 15,
                "method", "actual BlockState light emission and collision; both retained sidewalk "
                        + "lanes walked in both directions without jumping");
    }
}
