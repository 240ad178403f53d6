// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** A key binding's name; with no key bindings here it reads as the binding's id. */
public record KeybindContents(String name) implements ComponentContents {
    @Override public String text() { return name; }
}
