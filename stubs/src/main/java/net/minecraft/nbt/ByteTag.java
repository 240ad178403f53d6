// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    /**
     * Makes a new tag on each call, where Minecraft caches one per byte value.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return 1; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }

    @Override public String toString() { return value + "b"; }
}
