// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: value, cursor, length limit, filter and responder. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private int textColor = 0xE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void setValue(String text) {
        m_94144_(text);
    }

    public String m_94155_() {
        return value;
    }

    public String getValue() {
        return m_94155_();
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            changed();
        }
    }

    public void setMaxLength(int length) {
        m_94199_(length);
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void setEditable(boolean editable) {
        m_94186_(editable);
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setFilter(Predicate<String> filter) {
        m_94153_(filter);
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void setTextColor(int color) {
        m_94202_(color);
    }

    public boolean m_94204_() {
        return f_93624_ && visible && m_93696_() && editable;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private void insert(String text) {
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        // Text that would pass the length limit is refused whole here; the game instead keeps as
        // much of it as fits.
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursor += text.length();
        changed();
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (!m_94204_() || character < 32 || character == 127) return false;
        if (editable) insert(Character.toString(character));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!m_94204_()) return false;
        // Modifiers are ignored and there is no selection or clipboard, unlike the game, which
        // also handles Ctrl with these keys and Ctrl+A, C, V and X.
        switch (key) {
            case 259 -> {
                if (cursor > 0 && editable) remove(cursor - 1);
            }
            case 261 -> {
                if (cursor < value.length() && editable) remove(cursor);
            }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    private void remove(int index) {
        String next = value.substring(0, index) + value.substring(index + 1);
        if (!filter.test(next)) return;
        value = next;
        cursor = index;
        changed();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // The game's click also moves the cursor to the clicked character; here the cursor stays
        // where it was.
        m_93692_(true);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
