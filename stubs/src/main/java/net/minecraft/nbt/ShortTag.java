// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    /**
     * Always a new tag here; Minecraft reuses cached tags for small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return 2; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }

    @Override public String toString() { return value + "s"; }
}
