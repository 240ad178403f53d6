// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> BY_NAME = new ConcurrentHashMap<>();

    private CapabilityManager() {
    }

    public static <T> Capability<T> get(CapabilityToken<T> token) { return byName(token.type()); }

    @SuppressWarnings("unchecked")
    static <T> Capability<T> byName(String name) { return (Capability<T>) BY_NAME.computeIfAbsent(name, Capability::new); }
}
