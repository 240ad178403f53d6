// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    static MutableComponent copyOf(Component c) {
        MutableComponent copy = new MutableComponent(c.m_214077_());
        copy.style = c.m_7383_();
        copy.siblings.addAll(c.m_7360_());
        return copy;
    }

    @Override public ComponentContents m_214077_() { return contents; }

    @Override public Style m_7383_() { return style; }

    @Override public List<Component> m_7360_() { return siblings; }

    public MutableComponent m_6270_(Style style) { this.style = style; return this; }

    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }

    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }

    public MutableComponent m_130938_(UnaryOperator<Style> change) { return m_6270_(change.apply(style)); }

    public MutableComponent m_130940_(ChatFormatting format) { return m_6270_(style.apply(format)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }

    /**
     * Plain text here; Minecraft's toString is a debug form listing contents, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
