/*
 * Writes structures into a world-generation level relative to an origin: every call takes local
 * coordinates that at() adds to the origin, and offset() makes placers for sub-pieces at shifted
 * origins. All block writes go through set(), which adjusts iron bar arms, records each write to
 * StructurePlacementTrace when tracing is active, tags storage blocks, and turns exceptions into
 * trace errors instead of throwing. Loot, sign and vehicle bay helpers write the block first, then
 * set up its block entity only at loaded positions that acceptsWrite allows. Pieces run through
 * placePiece, which wraps GenerationBridge in the trace.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.worldgen.audit.StructurePlacementTrace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class StructurePlacer {
    private final WorldGenLevel level;
    private final BlockPos origin;

    public StructurePlacer(WorldGenLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /**
     * Offsets stack: offset(1, 0, 2).offset(3, 0, 0) gives an origin 4 along x and 2 along z from
     * this one.
     */
    public StructurePlacer offset(int x, int y, int z) {
        return new StructurePlacer(level, at(x, y, z));
    }

    public long generationSeed() {
        // Without a level the seed is 0.
        return level == null ? 0L : level.m_7328_();
    }

    public String stateId(int x, int y, int z) {
        return GenerationBridge.stateId(get(x, y, z));
    }

    public boolean placePiece(StructurePiece piece, RandomSource random) {
        // The boolean is whatever the trace wrapper returns around the deferred GenerationBridge
        // call.
        return StructurePlacementTrace.piece(piece, this, () -> GenerationBridge.piece(piece, this, random));
    }

    public void placeMetro(int x, int y, int z, int variant, RandomSource random) {
        // The placement result is ignored here, unlike the industrial and retail helpers, which
        // throw on refusal.
        offset(x, y, z).placePiece(new MetroPiece(variant), random);
    }

    public void placeIndustry(int x, int y, int z,
                              com.torvatia.lastdays.world.structure.IndustrialBuildingPiece.Kind kind,
                              RandomSource random) {
        if (!offset(x, y, z).placePiece(new com.torvatia.lastdays.world.structure.IndustrialBuildingPiece(kind), random)) {
            throw new IllegalStateException("Planned industrial hall refused placement: "
                    + kind + " at " + at(x, y, z));
        }
    }

    public void placeRetail(int x, int y, int z,
                            com.torvatia.lastdays.world.structure.RetailBuildingPiece.Kind kind,
                            RandomSource random) {
        if (!offset(x, y, z).placePiece(
                new com.torvatia.lastdays.world.structure.RetailBuildingPiece(kind), random)) {
            throw new IllegalStateException("Planned shop refused placement at " + at(x, y, z));
        }
    }

    public WorldGenLevel world() {
        return level;
    }

    public void markVehicleBay(int x, int y, int z, int parkX, int parkY, int parkZ, float yaw) {
        // Returns without effect when there is no level, the write is vetoed or the position is
        // not loaded.
        if (level == null || !acceptsWrite(x, y, z) || !level.m_46805_(at(x, y, z))) return;
        if (level.m_7702_(at(x, y, z)) instanceof StorageBlockEntity bay) {
            // The yaw becomes a rounded step: yaw 90 gives dx -1, dz 0, and yaw 45 gives dx -1, dz
            // 1.
            int dx = (int) Math.round(-Math.sin(Math.toRadians(yaw)));
            int dz = (int) Math.round(Math.cos(Math.toRadians(yaw)));
            BlockPos point = at(parkX, parkY, parkZ);
            BlockPos forward = at(parkX + dx, parkY, parkZ + dz).m_121996_(point);
            // The yaw is recomputed from that step, snapping it to 45-degree directions: a step of
            // (-1, 1) gives 45, and yaw 30 rounds to step (0, 1) and stores 0.
            float actualYaw = (float) Math.toDegrees(Math.atan2(-forward.m_123341_(), forward.m_123343_()));
            bay.markVehicleBay(new com.torvatia.lastdays.gameplay.VehicleBay(point, actualYaw));
        }
    }

    public boolean reject(String reason, int x, int y, int z) {
        // When tracing is inactive this returns false without reading the block; callers return
        // the result directly as their failure value.
        return StructurePlacementTrace.active()
                && StructurePlacementTrace.reject(reason, at(x, y, z), get(x, y, z).toString());
    }

    /**
     * Scans a width by depth footprint: the layer at y -1 needs a sturdy top face, and layers 0 to
     * height-1 must be air or replaceable; for 2 by 3 by 1 that is 2 ground checks and 6 volume
     * checks, stopping at the first failure.
     */
    public boolean hasClearVolume(int width, int height, int depth) {
        for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) {
            BlockPos ground = at(x, -1, z); BlockState groundState = get(x, -1, z);
            if (!groundState.m_60783_(level, ground, Direction.UP))
                return reject("unsupported_ground", x, -1, z);
            for (int y = 0; y < height; y++) { BlockState state = get(x, y, z);
                if (!state.m_60795_() && !state.m_247087_())
                    return reject("occupied_volume", x, y, z); }
        }
        return true;
    }

    public void box(int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        // Bounds are inclusive on both ends, and a lower bound above the upper one writes nothing;
        // box(0,0,0,2,0,1) writes 6 blocks.
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++)
            for (int z = z1; z <= z2; z++) set(x, y, z, state);
    }

    public void hollowBox(int x1, int y1, int z1, int x2, int y2, int z2, BlockState wall, BlockState inside) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++)
            for (int z = z1; z <= z2; z++) set(x, y, z,
                    x == x1 || x == x2 || y == y1 || y == y2 || z == z1 || z == z2 ? wall : inside);
    }

    public void clear(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Uses the same default state that get() returns when a read fails.
        box(x1, y1, z1, x2, y2, z2, Blocks.f_50016_.m_49966_());
    }

    public void setSign(int x, int y, int z, Direction facing, String... lines) {
        set(x, y, z, Blocks.f_50095_.m_49966_().m_61124_(StandingSignBlock.f_56987_,
                Math.floorMod(Math.round(facing.m_122435_() / 22.5F), 16)));
        // Sign text is applied only when a sign block entity exists at a loaded, writable
        // position; the facing's angle divided by 22.5 gives one of 16 rotation steps, for example
        // 270 gives 12.
        if (level != null && acceptsWrite(x, y, z) && level.m_46805_(at(x, y, z))
                && level.m_7702_(at(x, y, z)) instanceof SignBlockEntity sign) StructureNotice.initialize(sign, lines);
    }

    public boolean acceptsWrite(int x, int y, int z) {
        // Always true here; the loot, sign and vehicle bay helpers still consult it, so a subclass
        // can veto block entity setup.
        return true;
    }

    public void set(int x, int y, int z, BlockState state) {
        try {
            if (state.m_60734_() instanceof IronBarsBlock) {
                BlockPos pos = at(x, y, z);
                // Connect bars to loaded neighbours while keeping every arm the state already had.
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    BlockPos neighbour = pos.m_121945_(side);
                    if (level.m_46805_(neighbour)) {
                        BooleanProperty property = switch (side) {
                            case NORTH -> BlockStateProperties.f_61368_;
                            case SOUTH -> BlockStateProperties.f_61370_;
                            case EAST -> BlockStateProperties.f_61369_;
                            default -> BlockStateProperties.f_61371_;
                        };
                        // Records the authored arm before the shape update, which may drop it when
                        // the neighbour does not connect.
                        boolean authoredArm = state.m_61143_(property);
                        state = state.m_60728_(side, level.m_8055_(neighbour), level, pos, neighbour);
                        if (authoredArm) state = state.m_61124_(property, true);
                    }
                }
            }
            boolean applied = level.m_7731_(at(x, y, z), state, 2);
            // A write counts as successful if the level reported it applied or the position
            // already holds the requested state.
            if (StructurePlacementTrace.active())
                StructurePlacementTrace.write(at(x, y, z), state,
                        applied || level.m_8055_(at(x, y, z)).equals(state));
            // Storage blocks placed here are tagged as world containers even without a loot table.
            if (state.m_60734_() instanceof StorageBlock
                    && level.m_7702_(at(x, y, z)) instanceof StorageBlockEntity storage)
                storage.markWorldContainer();
        } catch (Throwable error) {
            // Any failure, including a null level, is recorded instead of propagated, so one bad
            // write does not abort the rest of a piece.
            StructurePlacementTrace.error("write_exception", at(x, y, z), error);
        }
    }

    public void setLockedLoot(int x, int y, int z, BlockState state, String table, int difficulty) {
        // The container is written and given its table first, so the lock applies to an already
        // configured cache.
        setLoot(x, y, z, state, table);
        if (level != null && acceptsWrite(x, y, z) && level.m_46805_(at(x, y, z))
                && level.m_7702_(at(x, y, z)) instanceof StorageBlockEntity storage)
            com.torvatia.lastdays.gameplay.WorldLocks.markCache(storage, difficulty);
    }

    public void setLoot(int x, int y, int z, BlockState state, String table) {
        set(x, y, z, state);
        // The table is attached only when the placed block matches the requested block, so a
        // refused write leaves no stray loot marking.
        if (level != null && acceptsWrite(x, y, z) && level.m_46805_(at(x, y, z))
                && level.m_8055_(at(x, y, z)).m_60713_(state.m_60734_())
                && level.m_7702_(at(x, y, z)) instanceof StorageBlockEntity storage)
            storage.markWorldContainer(ResourceLocation.parse(table));
    }

    public BlockState get(int x, int y, int z) {
        try { return level.m_8055_(at(x, y, z)); }
        catch (Throwable error) {
            // Read failures are traced and reported as the default state, so callers such as
            // hasClearVolume treat them as empty.
            StructurePlacementTrace.error("read_exception", at(x, y, z), error);
            return Blocks.f_50016_.m_49966_();
        }
    }

    public boolean isTopSurfaceSolid(int x, int y, int z) {
        // Any failure counts as not solid.
        try { return !get(x, y, z).m_60795_()
                && get(x, y, z).m_60783_(level, at(x, y, z), Direction.UP); }
        catch (Throwable ignored) { return false; }
    }

    public void lineX(int x1, int x2, int y, int z, BlockState state) {
        // Inclusive range; x1 above x2 writes nothing.
        for (int x = x1; x <= x2; x++) set(x, y, z, state);
    }

    public void lineZ(int x, int y, int z1, int z2, BlockState state) {
        for (int z = z1; z <= z2; z++) set(x, y, z, state);
    }

    public BlockPos at(int x, int y, int z) {
        return origin.m_7918_(x, y, z);
    }
}
