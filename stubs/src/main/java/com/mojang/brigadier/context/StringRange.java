// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.brigadier.context;

public record StringRange(int start, int end) {
    public static StringRange at(int pos) { return new StringRange(pos, pos); }

    public boolean isEmpty() { return start == end; }

    public String get(String input) { return input.substring(start, end); }
}
