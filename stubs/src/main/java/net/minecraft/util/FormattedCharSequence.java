// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled text laid out for display: hands each character with its style to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    boolean m_13731_(Sink sink);

    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); i++) if (!sink.accept(i, style, text.charAt(i))) return false;
            return true;
        };
    }

    @FunctionalInterface
    interface Sink {
        boolean accept(int index, Style style, int codePoint);
    }
}
