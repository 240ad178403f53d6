// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.components;

/** The chat; nothing is drawn or kept. */
public class ChatComponent {
    public void m_93795_(boolean clearSentHistory) { }
}
