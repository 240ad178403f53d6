// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/** An event about one kind of object; listeners declared for {@code Event<Kind>} receive only that kind. */
public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) { this.type = type; }

    public Type getGenericType() { return type; }
}
