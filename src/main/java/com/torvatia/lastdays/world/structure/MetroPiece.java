/*
 * Carves an underground metro below the city with its surface entrances, and reports the same
 * layout as plain data. place() picks stations and tunnel legs for one of four variants, then lays
 * tunnels, station halls and service rooms through a placer shifted down by DEPTH_OFFSET. After
 * that it builds each surface exit and its stair shaft on the unshifted placer. Station interiors
 * are written in local u/v coordinates through stationBox, so one layout serves all four corners
 * mirrored. The underpass and sewer pieces run inside place(), after which stairwells are cleared
 * again and luggage loot is set. surfaceReservations, undergroundStorage and describe rebuild the
 * plan from the variant without placing blocks, so their numbers must track the placement code.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.DungeonStores;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;

/**
 * A two-level metro tied to the city footprint. Surface entrance halls lead
 * down stairwells to corner stations with platforms beside two parallel
 * tracks, joined by running tunnels.
 */
public final class MetroPiece implements StructurePiece {
    private static final int SURFACE_Y = 0;
    /**
     * Public so describe and callers share one offset; every underground module is drawn through a
     * placer shifted down by this, so a local y of -11 lands at absolute -19.
     */
    public static final int DEPTH_OFFSET = 8;
    private static final int STATION_Y = -14;
    /**
     * Lowest tunnel shell layer in the shifted placer's frame; with DEPTH_OFFSET 8 that is
     * absolute -21.
     */
    private static final int TUNNEL_Y = -13;
    private static final BlockState STONE_BRICKS = Blocks.f_50222_.m_49966_();
    private static final BlockState CRACKED = Blocks.f_50224_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    /**
     * Always 0 to 3 after the constructor; selects the layout in MetroNetworkPlan.forVariant.
     */
    private final int variant;

    /**
     * Variant 0, the full four-station ring.
     */
    public MetroPiece() {
        this(0);
    }

    public MetroPiece(int variant) {
        // floorMod keeps the result in 0..3 for negative input too, so -1 becomes 3 (elbow) and 5
        // becomes 1 (line).
        this.variant = Math.floorMod(variant, 4);
    }


    @Override
    public Map<String, String> generationParameters() {
        // Records the normalised variant and a fixed service-stores marker; the map built by
        // Map.of is immutable.
        return Map.of("variant", Integer.toString(variant), "serviceStoresVersion", "2");
    }

    @Override
    public boolean place(StructurePlacer p, RandomSource r) {
        MetroNetworkPlan network = MetroNetworkPlan.forVariant(variant);
        // Everything below street level goes through this shifted placer, so local y values in the
        // station and tunnel code sit DEPTH_OFFSET blocks lower in the world.
        StructurePlacer under = p.offset(0, -DEPTH_OFFSET, 0);
        // Tunnels go first so the station shells drawn next overwrite their ends;
        // clearTunnelJunctions, called from placePlatformModule, then lays the track through each
        // station again.
        for (TunnelSegment leg : network.tunnels()) placeTunnelModule(under, leg);
        for (MetroStationNode node : network.stations()) placePlatformModule(under, node, network);
        placeServiceRooms(under, network);

        // Each exit gets its own hall and stairwell: withExit swaps in the exit's x,z as the
        // entrance, so the helpers, which read entranceX and entranceZ, build at the exit, twice
        // for the north-east station.
        for (MetroStationNode node : network.stations()) {
            for (MetroExit exit : exits(node)) {
                MetroStationNode anchored = node.withExit(exit);
                placeEntranceModule(p, anchored, exit);
                placeVerticalConnector(p, anchored, network, exit);
            }
            placePassengerBridge(under, node);

            // Reopens the three-wide doorway at u 19..21 between the service room (walled at v
            // -10) and the station interior (from v -8), the same cells placeServiceRooms cleared,
            // repeated after the entrance, stair and bridge steps.
            if (node.corner() != MetroCorner.SOUTH_EAST) {
                stationBox(under, node, 19, -11, -10, 21, -9, -8, AIR);
            }

            // The south-east station instead gets a passage at u 17..19 with a floor at y -12 and
            // headroom -11..-9, running from v -13 inside the room out to v -8.
            if (node.corner() == MetroCorner.SOUTH_EAST) {
                stationBox(under, node, 17, -12, -13, 19, -12, -8, STONE_BRICKS);
                stationBox(under, node, 17, -11, -13, 19, -9, -8, AIR);
            }
        }

        // Both pieces use the surface placer and may cut through the metro, which is why the
        // stairwells are cleared again below.
        new PedestrianUnderpassPiece().place(p, r);
        new CitySewerPiece().place(p, r);

        // Keep the stairwells clear after the underpasses and sewer are placed.
        for (MetroStationNode node : network.stations()) {
            for (MetroExit exit : exits(node)) {
                // Matches the stair loop in placeVerticalConnector: 25 steps for the remote exit,
                // 20 otherwise, one block down and one block south per step.
                for (int i = 0; i < (exit.remote() ? 25 : 20); i++) {
                    int descentY = SURFACE_Y - i;
                    int planZ = exit.z() + i;
                    // Only the 6-wide, 4-high headroom above each step is cleared; the steps and
                    // the shell are not rebuilt.
                    p.box(exit.x() - 2, descentY + 1, planZ, exit.x() + 3, descentY + 4, planZ, AIR);
                }
            }
        }

        // Passenger luggage and clothing beside the trackside benches.
        for (MetroStationNode node : network.stations()) {
            // inward and bench are stationBox's u and v directions, so the suitcases sit at u 15,
            // v 6 and u 26, v 2, beside the benches on v 4, one above the platform at y -11; for
            // the north-east station (48,-36) the first lands at x 33, z -42.
            int inward = -Integer.signum(node.platformX());
            int bench = Integer.signum(node.platformZ());
            under.setLoot(node.platformX() + inward * 15, -10, node.platformZ() + bench * 6,
                    StructureBlocks.facing(StructureBlocks.modBlock("block_suitcase"), bench > 0 ? Direction.NORTH : Direction.SOUTH),
                    "lastdays:storage/luggage");
            under.setLoot(node.platformX() + inward * 26, -10, node.platformZ() + bench * 2,
                    StructureBlocks.facing(StructureBlocks.modBlock("block_suitcase"), bench > 0 ? Direction.SOUTH : Direction.NORTH),
                    "lastdays:storage/residential_clothing");
        }
        // Always reports success.
        return true;
    }

    private static void placeEntranceModule(StructurePlacer p, MetroStationNode n, MetroExit exit) {
        // n is the exit-anchored node, so ex and ez are the exit position.
        int ex = n.entranceX();
        int ez = n.entranceZ();
        // Wide enough for the full building interior and roof overhang.
        p.box(ex - 5, SURFACE_Y - 1, ez - 5, ex + 5, SURFACE_Y, ez + 5, Blocks.f_50470_.m_49966_());
        // Clears y 1..9 over the whole 11x11 pad so nothing left there sits inside the hall or its
        // roof.
        p.box(ex - 5, SURFACE_Y + 1, ez - 5, ex + 5, SURFACE_Y + 9, ez + 5, AIR);
        int approachX = exit.approachX();
        int approachZ = exit.approachZ();
        // approachZ has already been snapped by metroCurbZ in the MetroExit constructor.
        PedestrianUnderpassPiece.approach(p, ex, ez, approachX, approachZ);
        // An approach with the same x as the exit routes the trail round the east side: 3 east
        // from the hall corner, then along x ex+7 to the curb z. Otherwise it leaves the corner on
        // the approach's side, goes 3 north to ez-7 and then across to approachX.
        if (approachX == ex) {
            PedestrianUnderpassPiece.trail(p, ex + 4, ez - 4, ex + 7, ez - 4);
            PedestrianUnderpassPiece.trail(p, ex + 7, ez - 4, ex + 7, approachZ);
        } else {
            PedestrianUnderpassPiece.trail(p, ex + (approachX < ex ? -4 : 4), ez - 4, ex + (approachX < ex ? -4 : 4), ez - 7);
            PedestrianUnderpassPiece.trail(p, ex + (approachX < ex ? -4 : 4), ez - 7, approachX, ez - 7);
        }

        // Entrance shell with a doorway framing the stair landing.
        p.box(ex - 3, SURFACE_Y, ez - 3, ex + 4, SURFACE_Y + 4, ez + 3, STONE_BRICKS);
        p.box(ex - 2, SURFACE_Y + 1, ez - 2, ex + 3, SURFACE_Y + 4, ez + 2, AIR);
        p.box(ex - 3, SURFACE_Y + 5, ez - 3, ex + 4, SURFACE_Y + 5, ez + 3, STONE_BRICKS);
        // The doorway sits at ez + surfaceDoorOffset; every cityRing node uses -3, the same z-3
        // that describe reports as doorZ, so the shell's north wall is opened across its inner
        // width.
        p.box(ex - 2, SURFACE_Y + 1, ez + n.surfaceDoorOffset(), ex + 3, SURFACE_Y + 4, ez + n.surfaceDoorOffset(), AIR);
        // Fills the wall above the doorway from y+5 to y+8 before the architrave loop writes its
        // own block into part of it.
        p.box(ex - 2, SURFACE_Y + 5, ez + n.surfaceDoorOffset(), ex + 2, SURFACE_Y + 8, ez + n.surfaceDoorOffset(), Blocks.f_50542_.m_49966_());

        // A face-on architrave above the doorway.
        for (int i = 0; i < 4; i++) {
            for (int z = 0; z < 5; z++) {
                if (z == 0 || z == 4 || i == 1 && (z == 1 || z == 3) || i == 2 && z == 2) {
                    p.set(ex - 2 + z, SURFACE_Y + 8 - i, ez + n.surfaceDoorOffset(), Blocks.f_50504_.m_49966_());
                }
            }
        }

        // Side supports.
        p.box(ex - 3, SURFACE_Y + 1, ez - 1, ex - 3, SURFACE_Y + 3, ez + 1, Blocks.f_50203_.m_49966_());
        p.box(ex + 4, SURFACE_Y + 1, ez - 1, ex + 4, SURFACE_Y + 3, ez + 1, Blocks.f_50203_.m_49966_());
        // The shell becomes an open veranda for open stair exits.
        if (exit.style().equals("open_stair")) {
            p.box(ex - 3, SURFACE_Y + 1, ez - 2, ex + 3, SURFACE_Y + 3, ez + 2, AIR);
            for (int side : new int[] {-3, 3}) {
                p.box(ex + side, SURFACE_Y + 1, ez - 2, ex + side, SURFACE_Y + 1, ez + 2, Blocks.f_50183_.m_49966_());
                p.box(ex + side, SURFACE_Y + 2, ez + 2, ex + side, SURFACE_Y + 3, ez + 2, Blocks.f_50075_.m_49966_());
            }
        }
    }

    private static void placeVerticalConnector(StructurePlacer p, MetroStationNode node, MetroNetworkPlan network, MetroExit exit) {
        // Dig downward to a horizontal access passage.
        if (exit.remote()) placeRemoteAccess(p);
        else placeAccessTunnel(p, node);
        // Lays this station's track ends and platform-end openings again on the shifted placer,
        // after the access passages may have cut across them.
        clearTunnelJunctions(p.offset(0, -DEPTH_OFFSET, 0), node, network);
        // NORTH facing is used for every step; the flight always descends southward, toward
        // increasing z.
        BlockState facing = Blocks.f_50194_.m_49966_()
                .m_61124_(StairBlock.f_56841_, Direction.NORTH);
        // A non-remote exit at z -40 gets steps at y 0..-19 and z -40..-21; placeAccessTunnel then
        // starts at turnZ = entranceZ + 20, one block past the last step.
        for (int i = 0; i < (exit.remote() ? 25 : 20); i++) {
            // One stair step per block along the entrance axis, walled and roofed.
            int ex = node.entranceX();
            int ay = SURFACE_Y - i;
            int az = node.entranceZ() + i;
            // Each step writes an 8-wide shell slab from y-1 to y+5 at its own z, hollows it to 6
            // wide and 4 high, then sets the step, so no step overwrites an earlier slab's air.
            p.box(ex - 3, ay - 1, az, ex + 4, ay + 5, az, STONE_BRICKS);
            p.box(ex - 2, ay + 1, az, ex + 3, ay + 4, az, AIR);
            p.box(ex - 2, ay, az, ex + 3, ay, az, facing);
        }
        // Only the remote exit at x 84 uses this: x 81 is its shell's west face (ex-3), and the
        // opening runs from the last step at z -16 to z -11, across the remote passage at z -14.
        if (exit.remote()) p.box(81, SURFACE_Y - 24, -16, 81, SURFACE_Y - 21, -11, AIR);
        // Clears again the two hall rows just north of the stair head (z ez-2 and ez-1) over the
        // stair's inner width.
        p.box(node.entranceX() - 2, SURFACE_Y + 1, node.entranceZ() - 2, node.entranceX() + 3, SURFACE_Y + 4, node.entranceZ() - 1, AIR);
    }

    private static void placeAccessTunnel(StructurePlacer p, MetroStationNode node) {
        int ex = node.entranceX();
        // One past the last of the 20 steps.
        int turnZ = node.entranceZ() + 20;
        if (node.platformZ() < 0) {
            int side = Integer.signum(ex);
            // The legs chain end to start, all with -20 as their last value; for the north-west
            // exit (-36,-40) side is -1 and turnZ -20, giving points (-36,-20), (-36,-12),
            // (-12,-12), (-12,-28), (-20,-28).
            PedestrianUnderpassPiece.corridors(p,
                    new int[] {ex, turnZ, ex, -12, -20},
                    new int[] {ex, -12, side * 12, -12, -20},
                    new int[] {side * 12, -12, side * 12, -28, -20},
                    new int[] {side * 12, -28, side * 20, -28, -20});
            // Opens a 5-wide gap at the corridor's end over absolute y -19..-16, the band of
            // station levels -11..-8 under the shifted placer; describe reports z -28 as hallZ for
            // north stations.
            p.box(side * 20 - 2, -19, -28, side * 20 + 2, -16, -28, AIR);
        } else {
            // For the south-east exit (24,8): turnZ 28 and lobbyX 32, so the passage runs east to
            // (32,28) and then to z 29, which describe reports as hallZ for south stations.
            int lobbyX = ex + 8;
            PedestrianUnderpassPiece.corridors(p,
                    new int[] {ex, turnZ, lobbyX, turnZ, -20},
                    new int[] {lobbyX, turnZ, lobbyX, 29, -20});
            p.box(lobbyX - 2, -19, 29, lobbyX + 2, -16, 29, AIR);
        }
    }

    private static void placeRemoteAccess(StructurePlacer p) {
        // The remote exit reaches the station down its own passage.
        PedestrianUnderpassPiece.corridor(p, 18, -14, 87, -14, -25);
        PedestrianUnderpassPiece.stairs(p, 20, -15, 0, -1, -24, 1, 5);
        p.box(24, -24, -16, 25, -21, -11, AIR);
        PedestrianUnderpassPiece.corridor(p, 20, -20, 20, -28, -20);
        // Ends with the same gap at x 18..22, z -28 that placeAccessTunnel opens for the
        // north-east station (side 1, so side*20 is 20).
        p.box(18, -19, -28, 22, -16, -28, AIR);
    }

    /** Surface area kept clear for the metro. */
    public record SurfaceReserve(int minX, int maxX, int minZ, int maxZ) {}

    /**
     * One rectangle per exit: x covers 8 either side of the exit and 2 past the approach point; z
     * runs from the lower of z-8 and approachZ-2 to 3 past the last step (z+22 for 20 steps, z+27
     * for 25). For the south-east exit (24,8), x spans 16..32 and maxZ is 30. Underpass and sewer
     * reserves are appended to a mutable ArrayList.
     */
    public static List<SurfaceReserve> surfaceReservations(int variant) {
        List<SurfaceReserve> r = new ArrayList<>(MetroNetworkPlan.forVariant(variant).stations().stream()
                .flatMap(s -> exits(s).stream())
                .map(e -> new SurfaceReserve(Math.min(e.x() - 8, e.approachX() - 2), Math.max(e.x() + 8, e.approachX() + 2),
                        Math.min(e.z() - 8, e.approachZ() - 2), e.z() + (e.remote() ? 27 : 22)))
                .toList());
        r.addAll(PedestrianUnderpassPiece.surfaceReservations());
        r.addAll(CitySewerPiece.surfaceReservations());
        return r;
    }

    private record MetroExit(int x, int z, String style, int approachX, int approachZ, String street, int side) {
        /**
         * Replaces approachZ with CityRoadNetwork.metroCurbZ of it, so every reader, including
         * describe and surfaceReservations, sees the adjusted value rather than the literal in
         * exits().
         */
        MetroExit { approachZ = CityRoadNetwork.metroCurbZ(approachZ); }
        /**
         * Only the style "second_end" marks a remote exit, which gets the 25-step stair and
         * placeRemoteAccess.
         */
        boolean remote() { return style.equals("second_end"); }
    }

    /**
     * Fixed per corner, one exit each and two for the north-east station; place,
     * surfaceReservations, undergroundStorage and describe all iterate this list.
     */
    private static List<MetroExit> exits(MetroStationNode n) {
        return switch (n.corner()) {
            case NORTH_WEST -> List.of(new MetroExit(-36, -40, "vestibule", -36, -67, "north", 1));
            // The north-east station has a second, remote exit.
            case NORTH_EAST -> List.of(new MetroExit(36, -40, "vestibule", 45, -40, "east", -1),
                    new MetroExit(84, -40, "second_end", 59, -40, "east", 1));
            case SOUTH_EAST -> List.of(new MetroExit(24, 8, "side_passage", 24, -13, "central", 1));
            case SOUTH_WEST -> List.of(new MetroExit(-36, 8, "open_stair", -36, -13, "central", 1));
        };
    }

    private static void placePlatformModule(StructurePlacer p, MetroStationNode n, MetroNetworkPlan network) {
        // All coordinates here are local: u grows toward x = 0 and v away from z = 0 (see
        // stationBox), so the same calls mirror into each corner.
        StationFinish finish = StationFinish.forCorner(n.corner());
        // Shell u -12..31, y -14..-3, v -9..11; the air interior leaves y -14 and -13 solid and
        // the floor layer at -12.
        stationBox(p, n, -12, -14, -9, 31, -3, 11, STONE_BRICKS);
        stationBox(p, n, -11, -11, -8, 30, -4, 10, AIR);
        stationBox(p, n, -11, -12, -8, 30, -12, 10, Blocks.f_152555_.m_49966_());
        // Platform-side walls and ceiling.
        stationBox(p, n, -12, -10, -9, 31, -5, -9, finish.wall());
        stationBox(p, n, -12, -10, 11, 31, -5, 11, finish.wall());
        stationBox(p, n, -11, -3, -5, 30, -3, 7, finish.wall());
        // The platform is an island at y -11 filling v 1..7, exactly between the track lines at v
        // 0 and v 8 laid by clearTunnelJunctions, with edge rows v 1 and v 7 and a centre strip v
        // 3..5 in the corner's floor finish.
        stationBox(p, n, 6, -11, 1, 29, -11, 7, Blocks.f_50281_.m_49966_());
        stationBox(p, n, 6, -11, 1, 29, -11, 1, Blocks.f_50494_.m_49966_());
        stationBox(p, n, 6, -11, 7, 29, -11, 7, Blocks.f_50494_.m_49966_());
        stationBox(p, n, 6, -11, 3, 29, -11, 5, finish.floor());
        // A step up onto the platform at its inner end.
        BlockState accessStep = Blocks.f_50284_.m_49966_()
                .m_61124_(StairBlock.f_56841_,
                        n.platformX() > 0 ? Direction.WEST : Direction.EAST);
        // Sits at u 5, just before the platform's first column u 6; its facing is WEST when
        // platformX > 0 and EAST otherwise, which in both cases points along +u.
        stationBox(p, n, 5, -11, 1, 5, -11, 7, accessStep);
        // Three wall rows at y -7..-5 each sit one block further in from the side walls (v -8, -7,
        // -6 and 10, 9, 8), stepping the ceiling edge inward.
        for (int tier = 0; tier < 3; tier++) {
            int y = -7 + tier;
            stationBox(p, n, -11, y, -8 + tier, 30, y, -8 + tier, finish.wall());
            stationBox(p, n, -11, y, 10 - tier, 30, y, 10 - tier, finish.wall());
        }
        stationBox(p, n, 1, -6, -6, 29, -6, -6, Blocks.f_50386_.m_49966_());
        stationBox(p, n, 1, -6, 8, 29, -6, 8, Blocks.f_50386_.m_49966_());
        // Pillars at u 10, 16, 22 and 28 on the platform's centre line v 4, each with panels on
        // both side walls (v -9 and 11) and a ceiling cap.
        for (int u = 10; u <= 28; u += 6) {
            stationBox(p, n, u, -10, 4, u, -5, 4, Blocks.f_50283_.m_49966_());
            stationBox(p, n, u - 1, -4, 3, u + 1, -4, 5, finish.wall());
            stationBox(p, n, u, -5, 3, u, -5, 5, Blocks.f_50386_.m_49966_());
            for (int side : new int[] {-9, 11}) {
                stationBox(p, n, u - 1, -10, side, u + 1, -6, side, finish.accent());
                stationBox(p, n, u, -9, side, u, -7, side, Blocks.f_50542_.m_49966_());
            }
            stationBox(p, n, u - 1, -3, 4, u + 1, -3, 4, finish.accent());
            stationBox(p, n, u, -3, 3, u, -3, 5, finish.accent());
        }
        // Benches at u 14..15 and 25..26 on v 4; place() sets suitcases beside them.
        for (int u : new int[] {14, 25}) {
            stationBox(p, n, u, -10, 4, u + 1, -10, 4,
                    Blocks.f_50637_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        }
        // Compact control room.
        stationBox(p, n, -5, -12, -7, 3, -12, -3, Blocks.f_50281_.m_49966_());
        for (int u : new int[] {-4, -1, 2}) stationBox(p, n, u, -11, -5, u, -11, -5, Blocks.f_50075_.m_49966_());
        stationBox(p, n, -5, -8, -7, 3, -8, -7, Blocks.f_50386_.m_49966_());
        // Runs after the shell, whose floor fill at y -12 covers the track lines;
        // clearTunnelJunctions puts the rail base and rails back there.
        clearTunnelJunctions(p, n, network);
    }

    /**
     * The bridge climbs from v -6 to a deck at y -8 spanning v -2..6, directly above the track
     * clearance y -11..-9 on line v 0. It then drops four steps along u at 9..12 back to y -11 on
     * the platform (v 1..6).
     */
    private static void placePassengerBridge(StructurePlacer p, MetroStationNode node) {
        // Stairs up to a deck crossing over to the platform, with ladders down.
        BlockState up = Blocks.f_50284_.m_49966_()
                .m_61124_(StairBlock.f_56841_, node.platformZ() > 0 ? Direction.SOUTH : Direction.NORTH);
        for (int i = 0; i < 4; i++) {
            int v = -6 + i;
            // Step i sits at v -6+i and y -11+i, solid beneath down to -12 and clear four blocks
            // above, so the flight rises from y -11 to -8.
            int runnerY = -11 + i;
            stationBox(p, node, 2, -12, v, 7, runnerY - 1, v, STONE_BRICKS);
            stationBox(p, node, 2, runnerY, v, 7, runnerY, v, up);
            stationBox(p, node, 2, runnerY + 1, v, 7, runnerY + 4, v, AIR);
        }
        stationBox(p, node, 2, -8, -2, 7, -8, 6, Blocks.f_50472_.m_49966_());
        stationBox(p, node, 2, -7, -2, 7, -4, 6, AIR);
        stationBox(p, node, 8, -8, 1, 8, -8, 6, Blocks.f_50472_.m_49966_());
        stationBox(p, node, 8, -7, 1, 8, -4, 6, AIR);
        BlockState down = Blocks.f_50284_.m_49966_()
                .m_61124_(StairBlock.f_56841_, node.platformX() > 0 ? Direction.EAST : Direction.WEST);
        // The far stair descends from the deck back to platform level.
        for (int i = 0; i < 4; i++) {
            int u = 9 + i;
            int y = -8 - i;
            stationBox(p, node, u, -12, 1, u, y - 1, 6, STONE_BRICKS);
            stationBox(p, node, u, y, 1, u, y, 6, down);
            stationBox(p, node, u, y + 1, 1, u, y + 4, 6, AIR);
        }
        // Places a line at y -6, two above the deck, at u 1 over v -2..2 and at u 8 over v -2..0.
        for (int u : new int[] {1, 8}) {
            stationBox(p, node, u, -6, -2, u, -6, u == 8 ? 0 : 2,
                    Blocks.f_50183_.m_49966_());
        }
    }

    /**
     * Maps local (u, v) to x = platformX - sign(platformX)*u and z = platformZ +
     * sign(platformZ)*v, then sorts the corners for p.box. For the north-east station (48,-36), u
     * 31 and v 11 give x 17 and z -47. A zero platform coordinate would collapse that axis to one
     * line; every cityRing station has nonzero ones.
     */
    private static void stationBox(StructurePlacer p, MetroStationNode n, int u1, int y1, int v1, int u2, int y2, int v2, BlockState state) {
        int sx = -Integer.signum(n.platformX());
        int sz = Integer.signum(n.platformZ());
        int ax = n.platformX() + sx * u1;
        int bx = n.platformX() + sx * u2;
        int az = n.platformZ() + sz * v1;
        int bz = n.platformZ() + sz * v2;
        p.box(Math.min(ax, bx), y1, Math.min(az, bz), Math.max(ax, bx), y2, Math.max(az, bz), state);
    }

    private static void clearTunnelJunctions(StructurePlacer p, MetroStationNode n, MetroNetworkPlan network) {
        // Here sx and sz both point toward the city centre, unlike stationBox's v, so track 1 is
        // offset 8 blocks outward on both axes, onto the outer-ring lines from cityRing.
        int sx = -Integer.signum(n.platformX());
        int sz = -Integer.signum(n.platformZ());
        // Platform ends open only where a horizontal tunnel joins; otherwise
        // they are barred.
        if (network.hasHorizontal(n)) {
            // u 31 is the station's inward end wall; v -2..2 and 6..10 are five-wide openings
            // around the two track lines.
            for (int v : new int[] {0, 8}) stationBox(p, n, 31, -11, v - 2, 31, -8, v + 2, AIR);
        } else {
            // A barrier block on each track line at u 30, the last cell before the end wall.
            for (int v : new int[] {0, 8}) stationBox(p, n, 30, -11, v, 30, -10, v, Blocks.f_50075_.m_49966_());
        }
        for (int track = 0; track < 2; track++) {
            int z = n.platformZ() - sz * track * 8;
            int x = n.platformX() - sx * track * 8;
            // Track 1 starts 8 further out, hence the extra 8: with a horizontal leg both tracks
            // run to u 32 (track 0 from u 1, track 1 from u -7), one past the end wall; without
            // one both stop at u 29, before the barrier.
            int endDepth = (network.hasHorizontal(n) ? 32 : 29) + track * 8;
            for (int i = 1; i <= endDepth; i++) {
                int px = x + sx * i;
                p.box(px, -11, z, px, -9, z, AIR);
                // Each rail cell gets a base block at y -12, replacing whatever was there,
                // including the station floor fill.
                p.set(px, -12, z, Blocks.f_49994_.m_49966_());
                p.set(px, -11, z, railX());
            }
            if (network.hasVertical(n)) {
                // Twenty cells toward the centre in z join the north-south tunnel; for the
                // north-west station's track 0 that is z -35..-16.
                for (int i = 1; i <= 20; i++) {
                    int tz = z + sz * i;
                    p.box(x, -11, tz, x, -9, tz, AIR);
                    p.set(x, -12, tz, Blocks.f_49994_.m_49966_());
                    p.set(x, -11, tz, railZ());
                }
            }
            // The track end turns into a vertical tunnel or stays straight.
            p.box(x, -11, z, x, -9, z, AIR);
            p.set(x, -12, z, Blocks.f_49994_.m_49966_());
            // The corner shape joins the two inward directions: north-west tracks run toward +x
            // and +z, so cornerRail gives SOUTH_EAST.
            p.set(x, -11, z, network.hasVertical(n) ? cornerRail(n.corner()) : railX());
            if (!network.hasVertical(n)) {
                // Dead ends get a bumper.
                p.set(x - sx, -12, z, STONE_BRICKS);
                p.set(x - sx, -11, z, Blocks.f_50075_.m_49966_());
            }
        }
    }

    /**
     * Per-corner wall, floor and accent states for placePlatformModule; the south-west floor
     * reuses the block that fills the station's base floor.
     */
    private record StationFinish(BlockState wall, BlockState floor, BlockState accent) {
        static StationFinish forCorner(MetroCorner corner) {
            return switch (corner) {
                case NORTH_WEST -> new StationFinish(Blocks.f_50472_.m_49966_(), Blocks.f_50175_.m_49966_(), Blocks.f_50301_.m_49966_());
                case NORTH_EAST -> new StationFinish(Blocks.f_50062_.m_49966_(), Blocks.f_50387_.m_49966_(), Blocks.f_50535_.m_49966_());
                case SOUTH_EAST -> new StationFinish(Blocks.f_50281_.m_49966_(), Blocks.f_50387_.m_49966_(), Blocks.f_50300_.m_49966_());
                case SOUTH_WEST -> new StationFinish(Blocks.f_50472_.m_49966_(), Blocks.f_152555_.m_49966_(), Blocks.f_50537_.m_49966_());
            };
        }
    }

    /**
     * Each leg is a cracked shell 7 wide from local y -13 to -8 with a 5-wide bed at -12,
     * three-high air above and one rail line on the centre. North-south legs read only x1 and
     * east-west legs only z1, matching the TunnelSegment factories; endpoints are sorted, so
     * either order works.
     */
    private static void placeTunnelModule(StructurePlacer p, TunnelSegment leg) {
        if (leg.axis() == MetroAxis.NORTH_SOUTH) {
            int z1 = Math.min(leg.z1(), leg.z2());
            int z2 = Math.max(leg.z1(), leg.z2());
            // SURFACE_Y - DEPTH_OFFSET is -8, so the shell top is local -8, absolute -16 under the
            // shifted placer.
            p.box(leg.x1() - 3, TUNNEL_Y, z1, leg.x1() + 3, SURFACE_Y - DEPTH_OFFSET, z2, CRACKED);
            p.box(leg.x1() - 2, -12, z1, leg.x1() + 2, -12, z2, STONE_BRICKS);
            p.box(leg.x1() - 2, -11, z1, leg.x1() + 2, -9, z2, AIR);
            for (int z = z1; z <= z2; z++) {
                p.set(leg.x1(), -12, z, Blocks.f_49994_.m_49966_());
                p.set(leg.x1(), -11, z, railZ());
            }
            return;
        }

        int x1 = Math.min(leg.x1(), leg.x2());
        int x2 = Math.max(leg.x1(), leg.x2());
        p.box(x1, TUNNEL_Y, leg.z1() - 3, x2, SURFACE_Y - DEPTH_OFFSET, leg.z1() + 3, CRACKED);
        p.box(x1, -12, leg.z1() - 2, x2, -12, leg.z1() + 2, STONE_BRICKS);
        p.box(x1, -11, leg.z1() - 2, x2, -9, leg.z1() + 2, AIR);
        for (int x = x1; x <= x2; x++) {
            p.set(x, -12, leg.z1(), Blocks.f_49994_.m_49966_());
            p.set(x, -11, leg.z1(), railX());
        }
    }

    private static void placeServiceRooms(StructurePlacer p, MetroNetworkPlan network) {
        for (MetroStationNode n : network.stations()) {
            // A small storage room behind each station.
            stationBox(p, n, 17, -12, -16, 23, -8, -10, STONE_BRICKS);
            stationBox(p, n, 18, -11, -15, 22, -9, -11, AIR);
            stationBox(p, n, 19, -11, -10, 21, -9, -8, AIR);
            // The pool seed is fixed per station as px*31 + pz*17, so a corner always draws the
            // same pick; north-west gives -48*31 + -36*17 = -2100.
            stationBox(p, n, 18, -11, -14, 18, -11, -14, StructureBlocks.randomPool("metro_storage", RandomSource.m_216335_(n.platformX() * 31L + n.platformZ() * 17L)));
            stationBox(p, n, 20, -11, -15, 20, -11, -15, StructureBlocks.placement("utility_crate"));
            stationBox(p, n, 21, -11, -15, 21, -11, -15, StructureBlocks.placement("medical_cabinet"));
            stationBox(p, n, 22, -11, -14, 22, -11, -14, Blocks.f_50681_.m_49966_());
            // inward and bench are stationBox's u and v directions, so the crate is at local u 18,
            // v -14 and the ammo and medicine spots are u 19, v -13 and u 21, v -12.
            int inward = -Integer.signum(n.platformX());
            int bench = Integer.signum(n.platformZ());
            int cabinetX = n.platformX() + inward * 18;
            int cabinetZ = n.platformZ() + bench * -14;
            p.setLoot(cabinetX, -11, cabinetZ, StructureBlocks.placement("utility_crate"), "lastdays:storage/sewer_equipment");
            BlockPos cabinet = p.at(cabinetX, -11, cabinetZ);
            BlockPos ammo = p.at(n.platformX() + inward * 19, -11, n.platformZ() + bench * -13);
            BlockPos medicine = p.at(n.platformX() + inward * 21, -11, n.platformZ() + bench * -12);
            DungeonStores.mark(p, cabinet, cabinet, ammo, medicine);
        }
    }

    /**
     * Straight rail along x, for east-west tunnels and station tracks.
     */
    private static BlockState railX() {
        return Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, RailShape.EAST_WEST);
    }

    /**
     * Straight rail along z, for north-south tunnels and the turn-off toward them.
     */
    private static BlockState railZ() {
        return Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, RailShape.NORTH_SOUTH);
    }

    /**
     * Each shape joins the corner's two inward directions, linking the station's x track to its
     * north-south tunnel.
     */
    private static BlockState cornerRail(MetroCorner corner) {
        return Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, switch (corner) {
            case NORTH_WEST -> RailShape.SOUTH_EAST;
            case NORTH_EAST -> RailShape.SOUTH_WEST;
            case SOUTH_EAST -> RailShape.NORTH_WEST;
            case SOUTH_WEST -> RailShape.NORTH_EAST;
        });
    }

    /**
     * Quadrant of a station; selects its exits, finishes and corner rail.
     */
    private enum MetroCorner {
        NORTH_WEST(-6, -6), NORTH_EAST(6, -6), SOUTH_EAST(6, 6), SOUTH_WEST(-6, 6);
        private final int serviceOffsetX;
        private final int serviceOffsetZ;
        MetroCorner(int serviceOffsetX, int serviceOffsetZ) { this.serviceOffsetX = serviceOffsetX; this.serviceOffsetZ = serviceOffsetZ; }
        int serviceOffsetX() { return serviceOffsetX; }
        int serviceOffsetZ() { return serviceOffsetZ; }
    }

    /**
     * Stations and tunnel legs of the metro. Variants use subsets of the
     * full city ring.
     */
    private record MetroNetworkPlan(List<MetroStationNode> stations, List<TunnelSegment> tunnels) {
        /**
         * Tunnel indexes from cityRing: 0..3 are the inner north, east, south and west legs, 4..7
         * the matching outer legs. Each variant keeps inner and outer legs in pairs (0/4, 1/5,
         * 2/6), so the inner-leg tests below also describe the outer track; station lists are
         * subList views of the base list.
         */
        static MetroNetworkPlan forVariant(int variant) {
            MetroNetworkPlan base = cityRing();
            return switch (Math.floorMod(variant, 4)) {
                // Line between the two north stations.
                case 1 -> new MetroNetworkPlan(base.stations().subList(0, 2), List.of(base.tunnels().get(0), base.tunnels().get(4)));
                // U: the ring without its west legs.
                case 2 -> new MetroNetworkPlan(base.stations(), List.of(base.tunnels().get(0), base.tunnels().get(1), base.tunnels().get(2), base.tunnels().get(4), base.tunnels().get(5), base.tunnels().get(6)));
                // Elbow over three stations.
                case 3 -> new MetroNetworkPlan(base.stations().subList(0, 3), List.of(base.tunnels().get(0), base.tunnels().get(1), base.tunnels().get(4), base.tunnels().get(5)));
                default -> base;
            };
        }

        boolean hasHorizontal(MetroStationNode node) {
            // Only inner-ring legs can match, since outer legs sit 8 blocks off the platform line
            // and end 8 past it. In the line variant the north-west station has a horizontal leg
            // but no vertical one, so its tracks end in bumpers.
            return tunnels.stream().anyMatch(s -> s.axis() == MetroAxis.EAST_WEST
                    && s.z1() == node.platformZ() && (s.x1() == node.platformX() || s.x2() == node.platformX()));
        }

        boolean hasVertical(MetroStationNode node) {
            // In the elbow variant the south-east station matches leg 1 (x 48, z -36..36) here but
            // has no horizontal leg, because leg 2 is dropped.
            return tunnels.stream().anyMatch(s -> s.axis() == MetroAxis.NORTH_SOUTH
                    && s.x1() == node.platformX() && (s.z1() == node.platformZ() || s.z2() == node.platformZ()));
        }

        static MetroNetworkPlan cityRing() {
            // Stations sit at x ±48, z ±36; inner legs join platform coordinates directly and
            // outer legs run 8 further out with 8 of overhang, e.g. the outer north leg spans x
            // -56..56 at z -44.
            MetroStationNode nw = new MetroStationNode(-36, -40, -48, -36, MetroCorner.NORTH_WEST, Direction.NORTH, -3);
            MetroStationNode ne = new MetroStationNode(36, -40, 48, -36, MetroCorner.NORTH_EAST, Direction.NORTH, -3);
            MetroStationNode se = new MetroStationNode(36, 8, 48, 36, MetroCorner.SOUTH_EAST, Direction.SOUTH, -3);
            MetroStationNode sw = new MetroStationNode(-36, 8, -48, 36, MetroCorner.SOUTH_WEST, Direction.SOUTH, -3);
            List<MetroStationNode> stations = List.of(nw, ne, se, sw);
            List<TunnelSegment> tunnels = List.of(
                    TunnelSegment.x(nw.platformX(), ne.platformX(), nw.platformZ()),
                    TunnelSegment.z(ne.platformX(), ne.platformZ(), se.platformZ()),
                    TunnelSegment.x(sw.platformX(), se.platformX(), se.platformZ()),
                    TunnelSegment.z(nw.platformX(), nw.platformZ(), sw.platformZ()),
                    // Outer ring for the second track.
                    TunnelSegment.x(nw.platformX() - 8, ne.platformX() + 8, nw.platformZ() - 8),
                    TunnelSegment.z(ne.platformX() + 8, ne.platformZ() - 8, se.platformZ() + 8),
                    TunnelSegment.x(sw.platformX() - 8, se.platformX() + 8, se.platformZ() + 8),
                    TunnelSegment.z(nw.platformX() - 8, nw.platformZ() - 8, sw.platformZ() + 8));
            return new MetroNetworkPlan(stations, tunnels);
        }
    }
    /**
     * place() swaps in each exit's position through withExit before any surface work; platform
     * coordinates and corner drive all underground placement.
     */
    private record MetroStationNode(int entranceX, int entranceZ, int platformX, int platformZ,
                                    MetroCorner corner, Direction ladderFacing, int surfaceDoorOffset) {
        MetroStationNode withExit(MetroExit exit) {
            return new MetroStationNode(exit.x(), exit.z(), platformX, platformZ, corner, ladderFacing, surfaceDoorOffset);
        }
    }

    /** Underground storage spots of the sewer and the metro stations. */
    public static List<Map<String, Object>> undergroundStorage(int variant) {
        // Starts from the sewer's list and adds five entries per station, three in the service
        // room and two suitcases. Coordinates are in the surface placer's frame, so the room's
        // item level -11 becomes -19 and the suitcase level -10 becomes -18.
        List<Map<String, Object>> rooms = new ArrayList<>(CitySewerPiece.storage());
        for (MetroStationNode n : MetroNetworkPlan.forVariant(variant).stations()) {
            int inward = -Integer.signum(n.platformX());
            int bench = Integer.signum(n.platformZ());
            // Local u 20, v -13, the same array instance for all three service entries of a
            // station; describe's service point lands on this cell.
            int[] cabinet = {n.platformX() + inward * 20, -19, n.platformZ() + bench * -13};
            // Each row holds u, v of the item and then of the spot to stand on; the items match
            // placeServiceRooms at u 18 v -14, u 20 v -15 and u 21 v -15, each approached from v
            // -14.
            for (int[] spot : new int[][] {
                    {18, -14, 19, -14}, {20, -15, 20, -14}, {21, -15, 21, -14}}) {
                String tag = spot[0] == 18 ? "station_store" : spot[0] == 20 ? "station_tools" : "station_medical";
                Map<String, Object> it = new LinkedHashMap<>();
                it.put("at", new int[] {n.platformX() + inward * spot[0], -19, n.platformZ() + bench * spot[1]});
                it.put("approach", new int[] {n.platformX() + inward * spot[2], -19, n.platformZ() + bench * spot[3]});
                it.put("anchor", cabinet);
                it.put("role", tag);
                // The store spot has no placement key because its block comes from the random
                // pool.
                if (spot[0] != 18) it.put("placement", spot[0] == 20 ? "utility_crate" : "medical_cabinet");
                rooms.add(it);
            }
            // Suitcases at u 15 v 6 and u 26 v 2, each approached from one block nearer the bench
            // line v 4, with a shared anchor at u 13 v 3.
            for (int[] bag : new int[][] {{15, 6, 15, 5}, {26, 2, 26, 3}}) {
                boolean clothes = bag[0] == 26;
                Map<String, Object> it = new LinkedHashMap<>();
                it.put("at", new int[] {n.platformX() + inward * bag[0], -18, n.platformZ() + bench * bag[1]});
                it.put("approach", new int[] {n.platformX() + inward * bag[2], -18, n.platformZ() + bench * bag[3]});
                it.put("anchor", new int[] {n.platformX() + inward * 13, -18, n.platformZ() + bench * 3});
                it.put("role", clothes ? "passenger_clothing" : "passenger_luggage");
                it.put("placement", clothes ? "passenger_clothing" : "passenger_luggage");
                rooms.add(it);
            }
        }
        return rooms;
    }

    /** Data-driven description of the metro site. */
    public static Map<String, Object> describe(int variant) {
        // Uses the same plan and exits as place(); several values are fixed numbers that mirror
        // the placement code rather than being read from it.
        MetroNetworkPlan network = MetroNetworkPlan.forVariant(variant);
        List<Map<String, Object>> stations = new ArrayList<>();
        for (MetroStationNode n : network.stations()) {
            // Plain signs here, not stationBox's inward u, so points are written as absolute x, z.
            int sx = Integer.signum(n.platformX());
            int sz = Integer.signum(n.platformZ());
            List<Map<String, Object>> exits = new ArrayList<>();
            for (MetroExit e : exits(n)) {
                Map<String, Object> exit = new LinkedHashMap<>();
                exit.put("x", e.x());
                exit.put("z", e.z());
                exit.put("style", e.style());
                // Matches surfaceDoorOffset -3 of every cityRing node.
                exit.put("doorZ", e.z() - 3);
                // The z of the gap placeAccessTunnel opens: -28 for north stations, 29 for south.
                exit.put("hallZ", sz < 0 ? -28 : 29);
                exit.put("approach", new int[] {e.approachX(), e.approachZ()});
                exit.put("street", e.street());
                exit.put("streetSide", e.side());
                exit.put("remote", e.remote());
                exits.add(exit);
            }
            // For the north-east station, island (30,-18,-40) is local u 18, v 4, on the
            // platform's centre line one block above its surface, and service (28,-19,-23) is u
            // 20, v -13, the undergroundStorage anchor. This map comes from Map.of, so it is
            // immutable and unordered.
            stations.add(Map.of(
                    "corner", n.corner().name(),
                    "x", n.platformX(), "z", n.platformZ(),
                    "horizontal", network.hasHorizontal(n),
                    "vertical", network.hasVertical(n),
                    "exits", exits,
                    "island", new int[] {sx * 30, -18, sz * 40},
                    "service", new int[] {sx * 28, -19, sz * 23}));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        // Follows forVariant's cases: 0 ring, 1 line, 2 u, 3 elbow.
        data.put("layout", new String[] {"ring", "line", "u", "elbow"}[Math.floorMod(variant, 4)]);
        data.put("walkWidth", PedestrianUnderpassPiece.WALK_WIDTH);
        data.put("depthOffset", DEPTH_OFFSET);
        // Rail level -11 under the shifted placer is absolute -19; -20 is the level passed to the
        // access corridors.
        data.put("railY", -DEPTH_OFFSET - 11);
        data.put("hallFloorY", -DEPTH_OFFSET - 12);
        data.put("underpasses", PedestrianUnderpassPiece.describe());
        data.put("sewer", CitySewerPiece.describe());
        data.put("undergroundStorage", undergroundStorage(variant));
        data.put("variant", Math.floorMod(variant, 4));
        data.put("stations", stations);
        // The raw TunnelSegment records, inner and outer legs alike.
        data.put("segments", network.tunnels());
        return data;
    }

    private enum MetroAxis { EAST_WEST, NORTH_SOUTH }

    /**
     * x() stores one z twice for an east-west leg, and z() one x twice for a north-south leg.
     */
    private record TunnelSegment(int x1, int z1, int x2, int z2, MetroAxis axis) {
        static TunnelSegment x(int x1, int x2, int z) { return new TunnelSegment(x1, z, x2, z, MetroAxis.EAST_WEST); }

        static TunnelSegment z(int x, int z1, int z2) { return new TunnelSegment(x, z1, x, z2, MetroAxis.NORTH_SOUTH); }
    }
}
