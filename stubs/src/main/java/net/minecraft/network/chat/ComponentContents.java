// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Plain text of this part alone. */
    String text();
}
