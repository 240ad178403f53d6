// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Values in registration order, found by id, key, value and numeric id. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Minecraft's registry refuses writes once it is frozen; this stub has no frozen state, so a
     * registration succeeds at any time as long as both key and value are new.
     */
    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> valueKey, T value) {
        if (value == null) throw new NullPointerException("Null value for " + valueKey);
        if (byLocation.containsKey(valueKey.m_135782_())) throw new IllegalStateException("Adding duplicate key '" + valueKey + "' to registry " + key.m_135782_());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.m_135782_());
        Holder.Reference<T> holder = new Holder.Reference<>(this, valueKey, value);
        byId.add(holder);
        byLocation.put(valueKey.m_135782_(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override public ResourceLocation m_7981_(T value) { Holder.Reference<T> h = byValue.get(value); return h == null ? null : h.m_205785_().m_135782_(); }

    @Override public T m_7745_(ResourceLocation id) { Holder.Reference<T> h = id == null ? null : byLocation.get(id); return h == null ? null : h.m_203334_(); }

    @Override public boolean m_7804_(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override public Set<ResourceLocation> m_6566_() { return java.util.Collections.unmodifiableSet(byLocation.keySet()); }

    /**
     * Gives a fresh, modifiable snapshot in registration order, whereas Minecraft gives an
     * unmodifiable live view, so values registered after this call do not show up in the returned
     * set.
     */
    @Override public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> h : byId) out.add(Map.entry(h.m_205785_(), h.m_203334_()));
        return out;
    }

    @Override public int m_7447_(T value) { Holder.Reference<T> h = byValue.get(value); return h == null ? -1 : byId.indexOf(h); }

    @Override public T m_7942_(int id) { return id >= 0 && id < byId.size() ? byId.get(id).m_203334_() : null; }

    @Override public int size() { return byId.size(); }

    @Override public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> valueKey) { return Optional.ofNullable(byLocation.get(valueKey.m_135782_())); }

    @Override public Holder<T> m_263177_(T value) { Holder.Reference<T> h = byValue.get(value); return h != null ? h : Holder.m_205709_(value); }

    @Override public synchronized void m_205997_(Map<TagKey<T>, List<Holder<T>>> bound) {
        bound.forEach((tag, holders) -> {
            Set<T> members = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
            for (Holder<T> h : holders) members.add(h.m_203334_());
            tags.put(tag, members);
        });
    }

    @Override public Collection<T> tagValues(TagKey<T> tag) { return tags.getOrDefault(tag, Set.of()); }

    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::m_203334_).iterator(); }

    @Override public String toString() { return "Registry[" + key.m_135782_() + " (" + byId.size() + ")]"; }
}
