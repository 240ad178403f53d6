// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    /**
     * Makes a new tag on each call, where Minecraft caches -128 to 1024.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return 3; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override public String toString() { return value + ""; }
}
