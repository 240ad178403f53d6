// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    /**
     * Makes a new tag on each call, where Minecraft reuses one tag for zero.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return 6; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    @Override public String toString() { return value + "d"; }
}
