// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.ComponentContents;

/** A key binding's name: it reads as the binding's key where the binding exists (the client), else as the binding's id. */
public record KeybindContents(String name) implements ComponentContents {
    @Override public String text() {
        KeyMapping mapping = KeyMapping.byName(name);
        return mapping == null ? name : mapping.m_90863_().getString();
    }
}
