/*
 * Maps marker blocks to the structure pieces or legacy road types they stand for, and expands a
 * marker where it sits. expand builds a placer offset to the marker's cell and hands it to a fresh
 * piece, running RuinedStructurePass only after a successful placement, or passes it to
 * LegacyRoadPiece for road markers. In live mode, lookup uses a block-identity map built lazily
 * from MARKERS; in snapshot mode, it scans MARKERS and resolves each id, and expansion itself is
 * disabled.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

final class StructureMarkerExpander {
    private StructureMarkerExpander() {
    }

    static boolean isMarker(BlockState state) {
        // True for any block listed in MARKERS, in either lookup mode.
        return marker(state) != null;
    }

    static boolean expand(StructurePlacer placer, int x, int y, int z, BlockState marker, RandomSource random) {
        // Snapshot mode and a null random both leave the marker unexpanded and return false.
        if (StructureSnapshotBlockIds.isEnabled() || random == null) return false;
        Marker expanded = marker(marker);
        if (expanded == null) return false;
        // Coordinates inside the piece are relative to the marker's own cell.
        StructurePlacer nested = placer.offset(x, y, z);
        if (expanded.pieceFactory != null) {
            StructurePiece piece = expanded.pieceFactory.create();
            boolean placed = nested.placePiece(piece, random);
            // The ruin pass gets the same random and nested placer, so its edits use the piece's
            // own coordinates.
            if (placed) RuinedStructurePass.applyIfSupported(piece, nested, random);
            return placed;
        }
        // Road markers ignore random; the result is whatever LegacyRoadPiece.place returns.
        return LegacyRoadPiece.place(nested, expanded.roadType);
    }

    private static Marker marker(BlockState state) {
        // Snapshot mode scans MARKERS and resolves each id on every call without touching
        // LiveMarkers, so the live index is never built from snapshot ids.
        if (StructureSnapshotBlockIds.isEnabled()) {
            for (Marker marker : MARKERS) {
                if (state.m_60713_(StructureBlocks.modBlock(marker.id).m_60734_())) return marker;
            }
            return null;
        }
        return LiveMarkers.BY_BLOCK.get(state.m_60734_());
    }

    private static final class LiveMarkers {
        /**
         * As a field of a nested holder class, this map is built on first access to BY_BLOCK, not
         * when the outer class loads.
         */
        static final Map<Block, Marker> BY_BLOCK = index();

        private static Map<Block, Marker> index() {
            IdentityHashMap<Block, Marker> markers = new IdentityHashMap<>();
            // putIfAbsent keeps the first MARKERS entry when two ids resolve to the same block,
            // matching the first-match order of the snapshot scan.
            for (Marker marker : MARKERS) markers.putIfAbsent(StructureBlocks.modBlock(marker.id).m_60734_(), marker);
            return Collections.unmodifiableMap(markers);
        }
    }

    private interface PieceFactory {
        StructurePiece create();
    }

    /**
     * Records are built only through piece and road, so exactly one of pieceFactory and roadType
     * is set; expand tests pieceFactory first.
     */
    private record Marker(String id, PieceFactory pieceFactory, LegacyRoadPiece.Type roadType) {
    }

    private static Marker piece(String id, PieceFactory factory) {
        return new Marker(id, factory, null);
    }

    private static Marker road(String id, LegacyRoadPiece.Type type) {
        return new Marker(id, null, type);
    }

    /**
     * Order matters only for blocks shared by several ids, where the earlier entry wins. Each id
     * resolves through StructureBlocks.modBlock, so an unregistered one throws at lookup time.
     */
    private static final Marker[] MARKERS = {
            piece("block_city_creator", CityPiece::new),
            piece("block_house_creator_fourstorey_house", FourstoreyHousePiece::new),
            piece("block_house_creator_fourstorey_house_rotare", FourstoreyHouseRotarePiece::new),
            piece("block_house_creator_eightstorey_house", EightstoreyHousePiece::new),
            piece("block_house_creator_eightstorey_house_rotare", EightstoreyHouseRotarePiece::new),
            piece("block_house_creator_shop", ShopPiece::new),
            piece("block_house_creator_police_station", PoliceStationPiece::new),
            piece("block_house_creator_bank", BankPiece::new),
            piece("block_house_creator_hospital", HospitalPiece::new),
            piece("block_house_creator_square", SquarePiece::new),
            piece("block_house_creator_gas_station", GasStationPiece::new),
            piece("block_house_creator_school", SchoolPiece::new),
            piece("block_house_creator_warehouse", WarehousePiece::new),
            piece("block_house_creator_fire_station", FireStationPiece::new),
            piece("block_house_creator_supermarket", SupermarketPiece::new),
            piece("block_house_creator_shelter", ShelterPiece::new),
            piece("block_house_creator_barrack", AirfieldBarrackPiece::new),
            piece("block_house_creator_hangar", AirfieldHangarPiece::new),
            piece("block_house_creator_hangar_building", HangarBuildingPiece::new),
            piece("block_house_creator_metro", MetroPiece::new),
            piece("block_house_creator_metro_input", MetroInputPiece::new),
            piece("block_house_creator_metro_hall", MetroHallPiece::new),
            piece("block_house_creator_metro_station", MetroStationPiece::new),
            piece("block_house_creator_metro_line", MetroLinePiece::new),
            piece("block_house_creator_metro_line_stash", MetroLineStashPiece::new),
            road("block_road_creator", LegacyRoadPiece.Type.CENTER),
            road("block_road_creator_ox", LegacyRoadPiece.Type.X),
            road("block_road_creator_oy", LegacyRoadPiece.Type.Z),
            road("block_road_creator_ox_crosswalk", LegacyRoadPiece.Type.X_CROSSWALK),
            road("block_road_creator_oy_crosswalk", LegacyRoadPiece.Type.Z_CROSSWALK)
    };
}
