// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

/** Would keep the selected fields of a scanned root compound; chunks are never scanned from disk here, so it collects nothing. */
public class CollectFields implements StreamTagVisitor {
    public CollectFields(FieldSelector... selectors) { }

    public Tag m_197713_() { return null; }
}
