// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A value, either registered (a {@link Reference} knowing its key and tags) or direct. */
public interface Holder<T> extends Supplier<T> {
    T m_203334_();

    default T value() { return m_203334_(); }

    @Override default T get() { return m_203334_(); }

    Optional<ResourceKey<T>> m_203543_();

    default Optional<ResourceKey<T>> unwrapKey() { return m_203543_(); }

    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(k -> k == key).orElse(false); }

    default boolean is(ResourceKey<T> key) { return m_203565_(key); }

    boolean m_203656_(TagKey<T> tag);

    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    record Direct<T>(T m_203334_) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }

        @Override public boolean m_203656_(TagKey<T> tag) { return false; }
    }

    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        Reference(Registry<T> owner, ResourceKey<T> key, T value) { this.owner = owner; this.key = key; this.value = value; }

        public ResourceKey<T> m_205785_() { return key; }

        /**
         * Returns the stored value as it is, even null, whereas Minecraft's reference holder
         * throws an IllegalStateException when its value has not been bound.
         */
        @Override public T m_203334_() { return value; }

        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }

        @Override public boolean m_203656_(TagKey<T> tag) { return owner.tagged(tag, value); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
