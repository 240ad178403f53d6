// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour, named when it is one of the formatting colours. */
public record TextColor(int value, String name) {
    static TextColor of(ChatFormatting f) { return new TextColor(f.m_126665_(), f.name().toLowerCase(java.util.Locale.ROOT)); }

    static TextColor parse(String s) {
        if (s.startsWith("#")) return new TextColor(Integer.parseInt(s.substring(1), 16), null);
        for (ChatFormatting f : ChatFormatting.values()) if (f.m_126664_() && f.name().equalsIgnoreCase(s)) return of(f);
        return null;
    }

    String serialize() { return name != null ? name : String.format("#%06X", value); }
}
