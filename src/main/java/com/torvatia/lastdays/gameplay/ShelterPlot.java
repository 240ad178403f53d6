/*
 * Describes a shelter footprint by its origin, a sign of 1 or -1 that flips the x and z axes, and
 * an x extent of 6 or 9. at maps local offsets to world positions, and the named points, bounds
 * and contains all build on it. save and load carry the three values through a tag.
 */
package com.torvatia.lastdays.gameplay;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

public record ShelterPlot(BlockPos origin, int sign, int maxX) {
    public ShelterPlot(BlockPos origin, int sign) { this(origin, sign, 6); }
    public ShelterPlot { origin = origin.m_7949_(); if (maxX != 6 && maxX != 9) throw new IllegalArgumentException("Shelter extent"); if (sign != 1 && sign != -1) throw new IllegalArgumentException("Shelter orientation"); }
    /**
     * With sign -1, at(3,1,0) gives the origin plus (-3, 1, 0); y is never flipped.
     */
    public BlockPos at(int x, int y, int z) { return origin.m_7918_(this.sign * x, y, this.sign * z); }
    public BlockPos anchor() { return at(1, 1, 4); }
    public BlockPos bed() { return at(4,1,3); }
    public BlockPos bedHead() { return at(4,1,4); }
    public BlockPos door() { return at(3,1,0); }
    public BlockPos bench() { return at(5,1,1); }
    public Direction front() { return this.sign == 1 ? Direction.NORTH : Direction.SOUTH; }
    public BlockPos min() { BlockPos end = at(maxX,0,5); return new BlockPos(Math.min(origin.m_123341_(), end.m_123341_()), origin.m_123342_()-1, Math.min(origin.m_123343_(), end.m_123343_())); }
    public BlockPos max() { BlockPos end = at(maxX,0,5); return new BlockPos(Math.max(origin.m_123341_(), end.m_123341_()), origin.m_123342_()+4, Math.max(origin.m_123343_(), end.m_123343_())); }
    /**
     * Undoes at: multiplying by sign again turns world offsets back into local ones before
     * checking x 0..maxX, z 0..5 and y -1..4.
     */
    public boolean contains(BlockPos pos) { int x=(pos.m_123341_()-origin.m_123341_())*this.sign, z=(pos.m_123343_()-origin.m_123343_())*this.sign, y=pos.m_123342_()-origin.m_123342_(); return x>=0&&x<=maxX&&z>=0&&z<=5&&y>=-1&&y<=4; }
    public CompoundTag save() { CompoundTag tag=new CompoundTag(); tag.m_128356_("Origin", origin.m_121878_()); tag.m_128405_("Sign", this.sign); tag.m_128405_("MaxX", maxX); return tag; }
    /**
     * Returns null for a missing origin, a sign other than 1 or -1, an extent other than 6 or 9,
     * or a plot whose anchor differs from the one given. An absent MaxX means 6.
     */
    public static ShelterPlot load(CompoundTag tag, BlockPos anchor) { if (!tag.m_128425_("Origin",4)||Math.abs(tag.m_128451_("Sign"))!=1) return null; int extent=tag.m_128425_("MaxX",3)?tag.m_128451_("MaxX"):6; if(extent!=6&&extent!=9) return null; ShelterPlot plot=new ShelterPlot(BlockPos.m_122022_(tag.m_128454_("Origin")), tag.m_128451_("Sign"), extent); return plot.anchor().equals(anchor)?plot:null; }
}
