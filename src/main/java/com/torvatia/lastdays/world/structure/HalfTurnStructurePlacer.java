/*
 * Wraps a parent placer so that every local x and z is mirrored across a fixed width×depth plan
 * and every block state is rotated 180°. Y is only shifted by the accumulated offset. offset()
 * makes a new wrapper around the same parent with summed ox/oy/oz instead of wrapping this one, so
 * the mirror stays anchored to the original plan.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Разворачивает каждую точку и blockstate на 180° внутри фиксированных
 * размеров plan.
 */
public final class HalfTurnStructurePlacer extends StructurePlacer {
    private final StructurePlacer parent;
    private final int width;
    private final int depth;
    private final int ox;
    private final int oy;
    private final int oz;

    public HalfTurnStructurePlacer(StructurePlacer parent, int width, int depth) {
        this(parent, width, depth, 0, 0, 0);
    }

    private HalfTurnStructurePlacer(StructurePlacer parent, int width, int depth, int ox, int oy, int oz) {
        // The base origin is the parent's position of this wrapper's local (0,0,0) after
        // mirroring.
        super(parent.world(), parent.at(width - 1 - ox, oy, depth - 1 - oz));
        this.parent = parent;
        this.width = width;
        this.depth = depth;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
    }

    /**
     * With width 28 and ox 0, local x 0 maps to parent x 27 and local x 27 maps to parent x 0. Z
     * works the same way with depth.
     */
    private int x(int value) { return width - 1 - ox - value; }
    private int z(int value) { return depth - 1 - oz - value; }

    @Override public BlockPos at(int x, int y, int z) { return parent.at(x(x), oy + y, z(z)); }
    @Override public long generationSeed() { return parent.generationSeed(); }
    @Override public StructurePlacer offset(int x, int y, int z) {
        return new HalfTurnStructurePlacer(parent, width, depth, ox + x, oy + y, oz + z);
    }
    @Override public boolean acceptsWrite(int x, int y, int z) { return parent.acceptsWrite(x(x), oy + y, z(z)); }
    @Override public void set(int x, int y, int z, BlockState state) {
        parent.set(x(x), oy + y, z(z), state.m_60717_(Rotation.CLOCKWISE_180));
    }
    @Override public BlockState get(int x, int y, int z) {
        return parent.get(x(x), oy + y, z(z)).m_60717_(Rotation.CLOCKWISE_180);
    }
    @Override public boolean isTopSurfaceSolid(int x, int y, int z) {
        return parent.isTopSurfaceSolid(x(x), oy + y, z(z));
    }
    /**
     * A box on local x 0..w-1 lands on parent x width-1-ox down to width-ox-w, so the parent check
     * must start from that lower corner. With width 28, ox 0 and w 28, it starts at 0.
     */
    @Override public boolean hasClearVolume(int w, int h, int d) {
        return parent.offset(width - ox - w, oy, depth - oz - d).hasClearVolume(w, h, d);
    }
}
