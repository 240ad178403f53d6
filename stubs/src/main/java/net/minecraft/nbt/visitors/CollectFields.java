// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

/** Keeps only the selected fields (by path, name and kind) of a scanned root compound. */
public class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> selectors;
    private Tag result;

    public CollectFields(FieldSelector... selectors) { this.selectors = List.of(selectors); }

    @Override public void visitRoot(Tag root) {
        if (!(root instanceof CompoundTag tag)) return;
        CompoundTag out = new CompoundTag();
        for (FieldSelector s : selectors) {
            CompoundTag from = tag, to = out;
            for (String step : s.path()) {
                if (!from.m_128425_(step, Tag.TAG_COMPOUND)) { from = null; break; }
                from = from.m_128469_(step);
                if (!to.m_128425_(step, Tag.TAG_COMPOUND)) to.m_128365_(step, new CompoundTag());
                to = to.m_128469_(step);
            }
            if (from != null && from.m_128425_(s.name(), s.type().id())) to.m_128365_(s.name(), from.m_128423_(s.name()).m_6426_());
        }
        result = out;
    }

    public Tag m_197713_() { return result; }
}
