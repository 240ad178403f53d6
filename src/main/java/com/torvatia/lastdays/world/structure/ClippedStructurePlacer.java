/*
 * Restricts a structure's block writes to a fixed world x/z rectangle, with no limit on y. Reads
 * outside that rectangle never touch the world: get returns fixed states, and isTopSurfaceSolid
 * treats cells below the origin as supported and all others as unsupported. A second rectangle
 * limits where a whole footprint checked by hasClearVolume may start and end. Before the first
 * qualifying block lands in a column, that column is emptied upward from a base height. Offset
 * copies share the clip, the base height, the random source and the set of cleaned columns, so
 * each column is cleared only once for the whole structure.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.worldgen.audit.StructurePlacementTrace;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ClippedStructurePlacer extends StructurePlacer {
    /**
     * Clip rectangle in world coordinates, inclusive at both ends; writes and real reads happen
     * only for x/z inside it.
     */
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    /**
     * Inclusive world bounds that a hasClearVolume footprint must fit within; the shorter
     * constructors set them to the full int range, so that check always passes for them.
     */
    private final int placementMinX;
    private final int placementMaxX;
    private final int placementMinZ;
    private final int placementMaxZ;
    /**
     * Passed to StructureMarkerExpander.expand on every set; it is null when the six-argument
     * constructor is used.
     */
    private final RandomSource random;
    /**
     * World y of the root origin; offset copies keep this value, so the cleanup height does not
     * follow sub-placers up or down.
     */
    private final int cleanupBaseY;
    /**
     * Shared by reference among a placer and all its offset copies; it holds the packed x/z key of
     * each column already cleared.
     */
    private final Set<Long> cleanedColumns;

    public ClippedStructurePlacer(WorldGenLevel world,
                                  BlockPos origin,
                                  int minX,
                                  int maxX,
                                  int minZ,
                                  int maxZ) {
        // No random source, so markers are expanded with null.
        this(world, origin, minX, maxX, minZ, maxZ, null);
    }

    public ClippedStructurePlacer(WorldGenLevel world,
                                  BlockPos origin,
                                  int minX,
                                  int maxX,
                                  int minZ,
                                  int maxZ,
                                  RandomSource random) {
        // Placement bounds cover the whole int range, so volumeInsidePlacementBounds accepts any
        // footprint.
        this(
                world,
                origin,
                minX,
                maxX,
                minZ,
                maxZ,
                Integer.MIN_VALUE,
                Integer.MAX_VALUE,
                Integer.MIN_VALUE,
                Integer.MAX_VALUE,
                random
        );
    }

    public ClippedStructurePlacer(WorldGenLevel world,
                                  BlockPos origin,
                                  int minX,
                                  int maxX,
                                  int minZ,
                                  int maxZ,
                                  int placementMinX,
                                  int placementMaxX,
                                  int placementMinZ,
                                  int placementMaxZ,
                                  RandomSource random) {
        // Starts a fresh structure: the cleanup base is the origin's m_123342_ and no column is
        // marked as cleared yet.
        this(
                world,
                origin,
                minX,
                maxX,
                minZ,
                maxZ,
                placementMinX,
                placementMaxX,
                placementMinZ,
                placementMaxZ,
                random,
                origin.m_123342_(),
                new HashSet<>()
        );
    }

    private ClippedStructurePlacer(WorldGenLevel world,
                                   BlockPos origin,
                                   int minX,
                                   int maxX,
                                   int minZ,
                                   int maxZ,
                                   int placementMinX,
                                   int placementMaxX,
                                   int placementMinZ,
                                   int placementMaxZ,
                                   RandomSource random,
                                   int cleanupBaseY,
                                   Set<Long> cleanedColumns) {
        super(world, origin);
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.placementMinX = placementMinX;
        this.placementMaxX = placementMaxX;
        this.placementMinZ = placementMinZ;
        this.placementMaxZ = placementMaxZ;
        this.random = random;
        this.cleanupBaseY = cleanupBaseY;
        this.cleanedColumns = cleanedColumns;
    }

    @Override
    public StructurePlacer offset(int x, int y, int z) {
        // Only the origin moves, while all bounds stay in world coordinates, so the clip rectangle
        // stays fixed in the world however far a sub-placer is offset.
        BlockPos offsetOrigin = at(x, y, z);
        return new ClippedStructurePlacer(
                world(),
                offsetOrigin,
                minX,
                maxX,
                minZ,
                maxZ,
                placementMinX,
                placementMaxX,
                placementMinZ,
                placementMaxZ,
                random,
                cleanupBaseY,
                cleanedColumns
        );
    }

    @Override
    public boolean hasClearVolume(int width, int height, int depth) {
        // Compares only the footprint corners at(0,0,0) and at(width-1,0,depth-1) with the
        // placement bounds, before any block is read.
        if (!volumeInsidePlacementBounds(width, depth)) {
            return reject("outside_reserved_bounds", 0, 0, 0);
        }

        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                BlockPos ground = at(x, -1, z);
                // Columns outside the clip are skipped entirely, so a structure whose cut-off part
                // hangs over unsuitable terrain can still pass.
                if (!insideClip(ground)) {
                    continue;
                }

                // The cell under each column must give top support; the clipped isTopSurfaceSolid
                // is used here, so a support check that throws also leads to rejection.
                if (!isTopSurfaceSolid(x, -1, z)) {
                    return reject("unsupported_ground", x, -1, z);
                }

                for (int y = 0; y < height; y++) {
                    BlockState state = get(x, y, z);
                    // A cell passes if its state reports either m_60795_ or m_247087_; the first
                    // cell that reports neither is rejected with its relative position.
                    if (!state.m_60795_() && !state.m_247087_()) {
                        return reject("occupied_volume", x, y, z);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean acceptsWrite(int x, int y, int z) {
        return insideClip(at(x, y, z));
    }

    /**
     * Package-private read of the shared cleanup base for other code in this package.
     */
    int shadowCleanupBaseY() {
        return cleanupBaseY;
    }

    @Override
    public void set(int x, int y, int z, BlockState state) {
        BlockPos pos = at(x, y, z);
        // Markers go to the expander before the clip test, so a marker at a clipped position can
        // still expand; when expand returns true, nothing else is written here.
        if (StructureMarkerExpander.expand(this, x, y, z, state, random)) {
            return;
        }
        if (!insideClip(pos)) {
            return;
        }
        // The column is cleared before the write so the new block survives; later writes in the
        // same column skip clearing, so earlier structure blocks are not erased.
        clearColumnForStructure(pos, state);
        super.set(x, y, z, state);
    }

    @Override
    public void box(int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        // Marker boxes skip the clamping below and are passed to the parent's box unchanged.
        if (StructureMarkerExpander.isMarker(state)) {
            super.box(x1, y1, z1, x2, y2, z2, state);
            return;
        }

        // Clamps the box's x/z to the clip in relative coordinates. With origin x 100, minX 96,
        // maxX 111 and a box from -10 to 20, the loop runs from -4 to 11, which is 16 columns
        // instead of 31. y is not clamped, and set still checks each cell.
        int ax = Math.max(x1, minX - at(0, 0, 0).m_123341_());
        int bx = Math.min(x2, maxX - at(0, 0, 0).m_123341_());
        int az = Math.max(z1, minZ - at(0, 0, 0).m_123343_());
        int bz = Math.min(z2, maxZ - at(0, 0, 0).m_123343_());
        for (int x = ax; x <= bx; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = az; z <= bz; z++) {
                    set(x, y, z, state);
                }
            }
        }
    }

    @Override
    public void hollowBox(int x1, int y1, int z1, int x2, int y2, int z2, BlockState wall, BlockState inside) {
        if (StructureMarkerExpander.isMarker(wall) || StructureMarkerExpander.isMarker(inside)) {
            super.hollowBox(x1, y1, z1, x2, y2, z2, wall, inside);
            return;
        }

        // Same clamping as in box, which skips columns that set would drop anyway.
        int ax = Math.max(x1, minX - at(0, 0, 0).m_123341_());
        int bx = Math.min(x2, maxX - at(0, 0, 0).m_123341_());
        int az = Math.max(z1, minZ - at(0, 0, 0).m_123343_());
        int bz = Math.min(z2, maxZ - at(0, 0, 0).m_123343_());
        for (int x = ax; x <= bx; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = az; z <= bz; z++) {
                    // Edges are tested against the unclamped corners, so a wall that lies outside
                    // the clip is simply not drawn and no wall appears in its place at the clip
                    // line; cells along that line get the inside state.
                    boolean edge = x == x1 || x == x2 || y == y1 || y == y2 || z == z1 || z == z2;
                    set(x, y, z, edge ? wall : inside);
                }
            }
        }
    }

    @Override
    public BlockState get(int x, int y, int z) {
        BlockPos pos = at(x, y, z);
        if (!insideClip(pos)) {
            // Outside the clip, below the origin counts as ground and above as air.
            return y < 0 ? Blocks.f_50440_.m_49966_()
                    : Blocks.f_50016_.m_49966_();
        }
        return super.get(x, y, z);
    }

    @Override
    public boolean isTopSurfaceSolid(int x, int y, int z) {
        BlockPos pos = at(x, y, z);
        if (!insideClip(pos)) {
            // Agrees with get outside the clip: any cell below the origin gives support, and any
            // cell at or above it does not.
            return y < 0;
        }
        // Any Throwable from reading or testing the state is traced as support_check_exception and
        // counted as unsupported, so hasClearVolume rejects the placement instead of failing.
        try {
            return !get(x, y, z).m_60795_()
                    && get(x, y, z).m_60783_(world(), pos, Direction.UP);
        } catch (Throwable error) {
            StructurePlacementTrace.error("support_check_exception", pos, error);
            return false;
        }
    }

    /**
     * Inclusive on all four sides; y is ignored.
     */
    private boolean insideClip(BlockPos pos) {
        return pos.m_123341_() >= minX
                && pos.m_123341_() <= maxX
                && pos.m_123343_() >= minZ
                && pos.m_123343_() <= maxZ;
    }

    private boolean volumeInsidePlacementBounds(int width, int depth) {
        BlockPos min = at(0, 0, 0);
        BlockPos max = at(width - 1, 0, depth - 1);
        return min.m_123341_() >= placementMinX
                && max.m_123341_() <= placementMaxX
                && min.m_123343_() >= placementMinZ
                && max.m_123343_() <= placementMaxZ;
    }

    private void clearColumnForStructure(BlockPos pos, BlockState state) {
        // States that report m_60795_, and writes below the base, never start a clear and do not
        // mark the column as cleaned.
        if (state.m_60795_() || pos.m_123342_() < cleanupBaseY) {
            return;
        }

        // Each x/z column is cleared only once per structure.
        long key = (((long) pos.m_123341_()) << 32) ^ (pos.m_123343_() & 0xFFFFFFFFL);
        // x fills the high 32 bits and z's low 32 bits fill the rest, so every x/z pair gets its
        // own key; for example x 1, z -1 gives 0x1FFFFFFFF. add returns false if any placer
        // sharing this set has already seen the column.
        if (!cleanedColumns.add(key)) {
            return;
        }

        // Clears at most 49 cells: with a base of 64 and m_151558_ of 320, topY is min(112, 319) =
        // 112, so y 64 to 112 is cleared; the cap keeps topY below m_151558_.
        int topY = Math.min(cleanupBaseY + 48, world().m_151558_() - 1);
        BlockPos.MutableBlockPos clearPos = new BlockPos.MutableBlockPos(pos.m_123341_(), cleanupBaseY, pos.m_123343_());
        for (int y = cleanupBaseY; y <= topY; y++) {
            clearPos.m_142448_(y);
            // Cells that already report m_60795_ are left as they are, which avoids needless
            // writes.
            if (!world().m_8055_(clearPos).m_60795_()) {
                world().m_7731_(
                        clearPos,
                        Blocks.f_50016_.m_49966_(),
                        2
                );
            }
        }
    }
}
