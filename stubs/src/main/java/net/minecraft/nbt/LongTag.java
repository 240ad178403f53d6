// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    /**
     * Makes a new tag on each call, where Minecraft caches -128 to 1024.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return 4; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }

    @Override public String toString() { return value + "L"; }
}
