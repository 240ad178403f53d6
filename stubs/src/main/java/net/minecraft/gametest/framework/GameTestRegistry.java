// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

// The game tests the server knows: each @GameTest method of a registered holder class, as <class>.<method> in lower case.
public final class GameTestRegistry {
    private static final Map<String, Method> TESTS = new TreeMap<>();

    private GameTestRegistry() {}

    public static synchronized void register(Class<?> holder) {
        for (Method m : holder.getDeclaredMethods())
            if (m.isAnnotationPresent(GameTest.class)) TESTS.put((holder.getSimpleName() + "." + m.getName()).toLowerCase(Locale.ROOT), m);
    }

    public static synchronized Map<String, Method> tests() { return Collections.unmodifiableMap(new TreeMap<>(TESTS)); }
}
