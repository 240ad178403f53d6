// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }

    public Action<?> action() { return action; }

    public Object value() { return value; }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }

    @Override public int hashCode() { return Objects.hash(action, value); }

    public static final class Action<T> {
        /**
         * Only show_text exists here; Minecraft also has item and entity hover actions.
         */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;

        private Action(String name) { this.name = name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }
}
