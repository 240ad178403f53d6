// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.serialization;

import java.util.Optional;

/** A value together with the format it is in. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) { this.ops = ops; this.value = value == null ? ops.empty() : value; }

    public DynamicOps<T> getOps() { return ops; }

    public T getValue() { return value; }

    /** The entry under a key of this map value, if there is one. */
    public Optional<Dynamic<T>> get(String key) { return ops.get(value, key).result().map(v -> new Dynamic<>(ops, v)); }

    public DataResult<String> asString() { return ops.getStringValue(value); }

    public String asString(String defaultValue) { return asString().result().orElse(defaultValue); }
}
