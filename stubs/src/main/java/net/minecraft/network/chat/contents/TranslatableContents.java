// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** A translation key with arguments; with no language loaded it reads as the key (or its fallback). */
public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }

    public String m_237508_() { return key; }

    public String fallback() { return fallback; }

    public Object[] m_237523_() { return args; }

    @Override public String text() { return fallback != null ? fallback : key; }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }

    @Override public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : a).toArray()) + "}";
    }
}
