// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/** A named key binding with its held state and a count of clicks not yet consumed. */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();
    private static final Map<String, KeyMapping> BY_NAME = new HashMap<>();
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(type, keyCode);
        BY_KEY.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        BY_NAME.put(name, this);
    }

    /** The key binding of that name, or null when none was made (a dedicated server has none). */
    public static KeyMapping byName(String name) {
        return BY_NAME.get(name);
    }

    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) mapping.clickCount++;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90857_() {
        return isDown;
    }

    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    public boolean m_90832_(int keysym, int scanCode) {
        return keysym == -1 ? key.type() == InputConstants.Type.SCANCODE && key.value() == scanCode
                : key.type() == InputConstants.Type.KEYSYM && key.value() == keysym;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Component m_90863_() {
        int code = key.value();
        if (key.type() == InputConstants.Type.MOUSE) {
            return Component.m_237115_(code == 0 ? "key.mouse.left" : code == 1 ? "key.mouse.right"
                    : code == 2 ? "key.mouse.middle" : "key.mouse." + (code + 1));
        }
        if (code >= 'A' && code <= 'Z' || code >= '0' && code <= '9') {
            return Component.m_237115_("key.keyboard." + Character.toString(code).toLowerCase(Locale.ROOT));
        }
        // The function keys F1 to F25 are GLFW codes 290 to 314.
        if (code >= 290 && code <= 314) return Component.m_237115_("key.keyboard.f" + (code - 289));
        // Any other key gets its bare code, such as key.keyboard.32 for GLFW's space key, where
        // the game gives named keys like key.keyboard.space.
        return Component.m_237115_("key.keyboard." + code);
    }

    /**
     * Sorts by raw category, then raw binding name, alphabetically; the game ranks categories by a
     * fixed order and names by translated text.
     */
    @Override
    public int compareTo(KeyMapping other) {
        return Comparator.comparing((KeyMapping k) -> k.category).thenComparing(k -> k.name).compare(this, other);
    }
}
