// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.components.events;

import java.util.List;

/** Routes input to the children: clicks to the first child that takes them, keys to the focused one. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> m_6702_();

    boolean m_7282_();

    void m_7897_(boolean dragging);

    GuiEventListener m_7222_();

    void m_7522_(GuiEventListener focused);

    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) m_7897_(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the game, the release goes to the focused child rather than to the child under the
     * mouse.
     */
    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        GuiEventListener focused = m_7222_();
        return focused != null && m_7282_() && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * The game offers the scroll only to the first hovered child; here each hovered child is tried
     * in turn.
     */
    @Override
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    @Override
    default boolean m_7933_(int key, int scanCode, int modifiers) {
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    @Override
    default boolean m_7920_(int key, int scanCode, int modifiers) {
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_7920_(key, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char character, int modifiers) {
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_5534_(character, modifiers);
    }
}
