// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.eventbus.api;

import java.io.Serializable;
import java.util.function.Consumer;

public interface IEventBus {
    /** A class: its static {@link SubscribeEvent} methods; any other object: its instance ones. */
    void register(Object target);

    void unregister(Object target);

    /** The event type is read from the lambda or method reference itself. */
    <T extends Event> void addListener(TypedConsumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Runs every matching listener; true when the event ended cancelled. */
    boolean post(Event event);

    /** A listener whose parameter type can be recovered at run time. */
    @FunctionalInterface
    interface TypedConsumer<T> extends Consumer<T>, Serializable {
    }
}
