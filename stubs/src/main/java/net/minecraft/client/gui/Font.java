// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;

/** Text metrics with a fixed advance of 6 units per character (4 for a space); nothing is drawn. */
public class Font {
    public final int f_92710_ = 9;

    static int advance(int codePoint) {
        return codePoint == ' ' ? 4 : 6;
    }

    public int m_92895_(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) width += advance(text.codePointAt(i));
        return width;
    }

    public int m_92724_(FormattedCharSequence text) {
        int[] width = {0};
        text.m_13731_((index, style, codePoint) -> {
            width[0] += advance(codePoint);
            return true;
        });
        return width[0];
    }

    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        int end = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            width += advance(text.codePointAt(end));
            if (width > maxWidth) break;
            end = next;
        }
        return text.substring(0, end);
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return m_92834_(text, maxWidth);
    }

    /** Greedy word wrap; a single word wider than the line is cut by width. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        // Every line here gets the empty style, so the component's styles are dropped, unlike the
        // game's split, which keeps each part's style.
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (m_92895_(candidate) <= maxWidth || line.isEmpty() && m_92895_(word) <= maxWidth) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
                line = word;
                while (m_92895_(line) > maxWidth && line.length() > 1) {
                    String head = m_92834_(line, maxWidth);
                    if (head.isEmpty()) head = line.substring(0, 1);
                    lines.add(FormattedCharSequence.m_13714_(head, Style.f_131099_));
                    line = line.substring(head.length());
                }
            }
            lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        }
        return lines;
    }

    /** Would draw the text in the world; returns the x after it. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text);
    }

    public enum DisplayMode { NORMAL }
}
