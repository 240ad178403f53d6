/*
 * Records structure placement in a sorted in-memory map from position to block id string, instead
 * of writing into a level, for the snapshot exporter. Views made by offset share the same map,
 * marker random and seed and differ only in their origin, so nested placements all land in one
 * map. The marker random selects the mode. When it is null, metro, industry and retail buildings
 * become single marker blocks. When it is set, those calls go through the parent placer, and
 * marker states passed to set may be expanded by StructureMarkerExpander.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

final class StructureSnapshotPlacer extends StructurePlacer {
    /**
     * Keyed by absolute position, which is the view's origin plus the local coordinates resolved
     * through at.
     */
    private final Map<BlockPos, String> blocks;
    private final RandomSource markerRandom;
    private final long generationSeed;

    StructureSnapshotPlacer() {
        this(null);
    }

    StructureSnapshotPlacer(RandomSource markerRandom) {
        this(markerRandom, 0);
    }

    StructureSnapshotPlacer(RandomSource markerRandom, long generationSeed) {
        // A TreeMap ordered by comparePos gives the exporter a deterministic x, y, z iteration
        // order.
        this(BlockPos.f_121853_, new TreeMap<>(StructureSnapshotPlacer::comparePos), markerRandom, generationSeed);
    }

    private StructureSnapshotPlacer(BlockPos origin, Map<BlockPos, String> blocks, RandomSource markerRandom,
            long generationSeed) {
        super(null, origin);
        this.blocks = blocks;
        this.markerRandom = markerRandom;
        this.generationSeed = generationSeed;
    }

    @Override
    public long generationSeed() {
        return generationSeed;
    }

    @Override
    public String stateId(int x, int y, int z) {
        // A stored id is returned exactly as stored, properties included. An unset position falls
        // back to the id of the default state that get returns.
        return blocks.getOrDefault(at(x, y, z), GenerationBridge.stateId(get(x, y, z)));
    }

    @Override
    public StructurePlacer offset(int x, int y, int z) {
        // The new view shares this view's map, so blocks written through it show up in this view
        // and in the export.
        return new StructureSnapshotPlacer(at(x, y, z), blocks, markerRandom, generationSeed);
    }

    @Override
    public void placeMetro(int x, int y, int z, int variant, RandomSource random) {
        if (markerRandom == null) {
            set(x, y, z, StructureBlocks.modBlock("block_house_creator_metro"));
        } else {
            super.placeMetro(x, y, z, variant, random);
        }
    }

    @Override
    public void placeIndustry(int x, int y, int z, IndustrialBuildingPiece.Kind kind, RandomSource random) {
        if (markerRandom == null) {
            set(x, y, z, StructureBlocks.modBlock("block_house_creator_warehouse"));
        } else {
            super.placeIndustry(x, y, z, kind, random);
        }
    }

    @Override
    public void placeRetail(int x, int y, int z, RetailBuildingPiece.Kind kind, RandomSource random) {
        if (markerRandom == null) {
            set(x, y, z, StructureBlocks.modBlock("block_house_creator_shop"));
        } else {
            super.placeRetail(x, y, z, kind, random);
        }
    }

    @Override
    public boolean hasClearVolume(int width, int height, int depth) {
        // Always true, so no piece is ever refused for lack of space while snapshotting.
        return true;
    }

    @Override
    public void set(int x, int y, int z, BlockState state) {
        // Expansion is tried only when a marker random exists. If the expander returns false, the
        // marker is stored like any other state.
        if (markerRandom != null && StructureMarkerExpander.isMarker(state)
                && StructureMarkerExpander.expand(this, x, y, z, state, markerRandom)) {
            return;
        }
        var pos = at(x, y, z);
        // States that pass this check are removed rather than stored, so writing one erases
        // whatever block was set there earlier.
        if (state.m_60795_()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, blockId(state));
        }
    }

    @Override
    public BlockState get(int x, int y, int z) {
        var pos = at(x, y, z);
        if (blocks.containsKey(pos)) {
            // Rebuilds the block from the stored id with its properties stripped, so properties
            // set earlier are not visible through get.
            return StructureBlocks.block(baseBlockId(blocks.get(pos)));
        }
        return y < 0 ? Blocks.f_50440_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    @Override
    public boolean isTopSurfaceSolid(int x, int y, int z) {
        // Every position below y 0 counts as solid, whatever get returns there.
        return y < 0 || !get(x, y, z).m_60795_();
    }

    Map<BlockPos, String> blocks() {
        return blocks;
    }

    private static String blockId(BlockState state) {
        // An id supplied by StructureSnapshotBlockIds is used unchanged.
        final String snapshotId = StructureSnapshotBlockIds.idFor(state);
        if (snapshotId != null) {
            return snapshotId;
        }
        final String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
        final List<String> properties = new ArrayList<>();
        for (var entry : state.m_61148_().entrySet()) {
            properties.add(entry.getKey().m_61708_() + "=" + propertyValue(entry.getKey(), entry.getValue()));
        }
        // Properties are sorted as name=value strings, so the same state always yields the same
        // text, in the form id[a=1,b=2]. A state without properties yields the bare id.
        Collections.sort(properties);
        return properties.isEmpty() ? id : id + "[" + String.join(",", properties) + "]";
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propertyValue(Property property, Comparable value) {
        return property.m_6940_(value);
    }

    /**
     * Drops the bracketed property part; for example, "x[a=1]" gives "x", and an id without "[" is
     * returned whole.
     */
    private static String baseBlockId(String snapshotId) {
        int stateStart = snapshotId.indexOf('[');
        return stateStart >= 0 ? snapshotId.substring(0, stateStart) : snapshotId;
    }

    /**
     * Orders positions by x, then y, then z.
     */
    private static int comparePos(BlockPos left, BlockPos right) {
        int x = Integer.compare(left.m_123341_(), right.m_123341_());
        if (x != 0) {
            return x;
        }
        int y = Integer.compare(left.m_123342_(), right.m_123342_());
        if (y != 0) {
            return y;
        }
        return Integer.compare(left.m_123343_(), right.m_123343_());
    }
}
