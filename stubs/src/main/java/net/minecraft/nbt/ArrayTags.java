// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** The three array tag kinds. */
final class ArrayTags {
    private ArrayTags() {
    }

    record Bytes(byte[] v) implements Tag {
        @Override public byte m_7060_() { return TAG_BYTE_ARRAY; }

        @Override public Tag m_6426_() { return new Bytes(v.clone()); }

        @Override public void write(DataOutput out) throws IOException { out.writeInt(v.length); out.write(v); }

        @Override public boolean equals(Object o) { return o instanceof Bytes b && Arrays.equals(b.v, v); }

        @Override public int hashCode() { return Arrays.hashCode(v); }

        /**
         * Prints [B;1, 2] for bytes 1 and 2, where Minecraft prints [B;1B,2B].
         */
        @Override public String toString() { return "[B;" + Arrays.toString(v).replaceAll("[\\[\\]]", "") + "]"; }
    }

    record Ints(int[] v) implements Tag {
        @Override public byte m_7060_() { return TAG_INT_ARRAY; }

        @Override public Tag m_6426_() { return new Ints(v.clone()); }

        @Override public void write(DataOutput out) throws IOException { out.writeInt(v.length); for (int i : v) out.writeInt(i); }

        @Override public boolean equals(Object o) { return o instanceof Ints b && Arrays.equals(b.v, v); }

        @Override public int hashCode() { return Arrays.hashCode(v); }

        /**
         * Prints [I;1, 2], where Minecraft prints [I;1,2].
         */
        @Override public String toString() { return "[I;" + Arrays.toString(v).replaceAll("[\\[\\]]", "") + "]"; }
    }

    record Longs(long[] v) implements Tag {
        @Override public byte m_7060_() { return TAG_LONG_ARRAY; }

        @Override public Tag m_6426_() { return new Longs(v.clone()); }

        @Override public void write(DataOutput out) throws IOException { out.writeInt(v.length); for (long i : v) out.writeLong(i); }

        @Override public boolean equals(Object o) { return o instanceof Longs b && Arrays.equals(b.v, v); }

        @Override public int hashCode() { return Arrays.hashCode(v); }

        /**
         * Prints [L;1, 2], where Minecraft prints [L;1L,2L].
         */
        @Override public String toString() { return "[L;" + Arrays.toString(v).replaceAll("[\\[\\]]", "") + "]"; }
    }
}
