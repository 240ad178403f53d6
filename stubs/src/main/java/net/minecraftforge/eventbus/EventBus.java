// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.eventbus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Listeners by event type: a posted event reaches every listener of its class or a superclass, by priority. */
public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled, Consumer<Event> action) {
        boolean accepts(Event e) {
            if (!type.isInstance(e)) return false;
            return generic == null || !(e instanceof GenericEvent<?> g) || generic.equals(g.getGenericType());
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Method m : methods(cls)) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but requires " + m.getParameterCount() + " arguments. Event handler methods must require a single argument, and it must be an Event.");
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            Type param = m.getGenericParameterTypes()[0];
            Type generic = param instanceof ParameterizedType p && GenericEvent.class.isAssignableFrom(m.getParameterTypes()[0]) ? raw(p.getActualTypeArguments()[0]) : null;
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            listeners.add(new Listener(target, m.getParameterTypes()[0], generic, sub.priority(), sub.receiveCanceled(), e -> invoke(m, receiver, e)));
            found++;
        }
        if (found == 0) throw new IllegalArgumentException(cls + " has no @SubscribeEvent methods, but register was called anyway. The event bus only recognizes listener methods that have the @SubscribeEvent annotation.");
    }

    private static Type raw(Type t) { return t instanceof ParameterizedType p ? p.getRawType() : t; }

    private static List<Method> methods(Class<?> cls) {
        List<Method> out = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) for (Method m : c.getDeclaredMethods()) out.add(m);
        return out;
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException r) throw r;
            if (ex.getCause() instanceof Error err) throw err;
            throw new RuntimeException(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override public void unregister(Object target) { listeners.removeIf(l -> l.owner == target); }

    @Override public <T extends Event> void addListener(TypedConsumer<T> consumer) {
        add(consumer, EventPriority.NORMAL, false, eventType(consumer), consumer);
    }

    @Override public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(consumer, priority, receiveCanceled, eventType, consumer);
    }

    @SuppressWarnings("unchecked")
    private <T extends Event> void add(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<T> consumer) {
        // Forge refuses a GenericEvent type in addListener and points to addGenericListener; this
        // stub accepts it with no generic filter, so the listener gets that event class whatever
        // its generic type.
        listeners.add(new Listener(owner, type, null, priority, receiveCanceled, e -> consumer.accept((T) e)));
    }

    /** Reads the parameter type a lambda or method reference was compiled for. */
    private static Class<?> eventType(Object lambda) {
        try {
            // Forge finds the event type from the lambda's class without serializing it; this stub
            // reads it through writeReplace, which only serializable lambdas have, so any other
            // lambda makes addListener throw IllegalArgumentException.
            Method replace = lambda.getClass().getDeclaredMethod("writeReplace");
            replace.setAccessible(true);
            SerializedLambda form = (SerializedLambda) replace.invoke(lambda);
            String sig = form.getInstantiatedMethodType();
            String desc = sig.substring(sig.indexOf('(') + 1, sig.indexOf(')'));
            String name = desc.substring(1, desc.indexOf(';')).replace('/', '.');
            return Class.forName(name, false, lambda.getClass().getClassLoader());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new IllegalArgumentException("Cannot tell the event type of listener " + lambda, ex);
        }
    }

    @Override public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener l : listeners) if (l.accepts(event)) matching.add(l);
        matching.sort(Comparator.comparing(Listener::priority));
        for (Listener l : matching) if (!event.isCanceled() || l.receiveCanceled) l.action.accept(event);
        return event.isCancelable() && event.isCanceled();
    }

    /** Number of listeners registered (for the start's summary). */
    public int listenerCount() { return listeners.size(); }
}
