// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game HUD's state: chat and the action-bar message. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;
    private boolean animateOverlayMessageColor;

    public ChatComponent m_93076_() {
        return chat;
    }

    public void m_93063_(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.animateOverlayMessageColor = animateColor;
    }
}
