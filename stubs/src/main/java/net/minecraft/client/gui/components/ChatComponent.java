// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat: the messages the client adds to it, in order; nothing is drawn. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void m_93785_(Component message) {
        messages.add(message);
    }

    public List<Component> messages() {
        return messages;
    }

    public void m_93795_(boolean clearSentHistory) { }
}
