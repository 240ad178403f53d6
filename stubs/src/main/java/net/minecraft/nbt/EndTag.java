// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;

/** The "no value" tag. */
final class EndTag implements Tag {
    static final EndTag INSTANCE = new EndTag();

    @Override public byte m_7060_() { return TAG_END; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) {
    }

    @Override public String toString() { return "END"; }
}
