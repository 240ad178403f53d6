// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client;

/** One named option value. */
public final class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = initial;
    }

    public T m_231551_() {
        return value;
    }

    public void m_231514_(T value) {
        this.value = value;
    }

    /** Takes the value of a saved "key:value" line for this option; a line for another option or a bad value is passed over. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void read(String line) {
        if (!line.startsWith(key + ":")) return;
        String text = line.substring(key.length() + 1);
        try {
            value = (T) (value instanceof Integer ? Integer.valueOf(text) : value instanceof Double ? Double.valueOf(text)
                    : value instanceof Boolean ? Boolean.valueOf(text) : value instanceof Enum<?> e ? Enum.valueOf((Class) e.getDeclaringClass(), text) : text);
        } catch (IllegalArgumentException ignored) {
            // The default stays, as the game passes over a value it cannot read.
        }
    }

    @Override
    public String toString() {
        return key + ":" + value;
    }
}
