// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * One store of values by id. Every registry is a {@link MappedRegistry} reached through
 * {@code BuiltInRegistries.registry(key)}; vanilla constants add themselves with the static register methods.
 */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Adds a value under a key; a key taken twice is an error. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    ResourceLocation m_7981_(T value);

    default ResourceLocation getKey(T value) { return m_7981_(value); }

    T m_7745_(ResourceLocation id);

    default T get(ResourceLocation id) { return m_7745_(id); }

    default Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); }

    boolean m_7804_(ResourceLocation id);

    Set<ResourceLocation> m_6566_();

    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    int m_7447_(T value);

    T m_7942_(int id);

    int size();

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) { return m_246971_(key); }

    /** The registered holder of a value, or a direct holder for an unregistered one. */
    Holder<T> m_263177_(T value);

    /** Sets the members of tags (replacing any earlier binding of the same tags). */
    void m_205997_(Map<TagKey<T>, List<Holder<T>>> tags);

    Collection<T> tagValues(TagKey<T> tag);

    default boolean tagged(TagKey<T> tag, T value) { return tagValues(tag).contains(value); }

    static <T> T m_122965_(Registry<? super T> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.m_135785_(registry.key(), id), value);
    }

    static <V, T extends V> T m_122961_(Registry<V> registry, String id, T value) {
        return m_122965_(registry, new ResourceLocation(id), value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T register(Registry<? super T> registry, ResourceKey<? super T> key, T value) {
        ((Registry<Object>) registry).register((ResourceKey<Object>) key, value);
        return value;
    }
}
