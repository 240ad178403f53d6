// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    /**
     * Makes a new tag on each call, where Minecraft reuses one tag for zero.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return 5; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override public String toString() { return value + "f"; }
}
