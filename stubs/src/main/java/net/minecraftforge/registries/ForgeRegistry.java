// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Forge's view of a registry: the same store the vanilla registry of that key uses. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;

    public ForgeRegistry(ResourceKey<Registry<V>> key) { this.key = key; }

    private Registry<V> store() { return BuiltInRegistries.registry(key); }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override public ResourceLocation getKey(V value) { return store().m_7981_(value); }

    @Override public V getValue(ResourceLocation id) { return store().m_7745_(id); }

    @Override public boolean containsKey(ResourceLocation id) { return store().m_7804_(id); }

    @Override public Collection<V> getValues() {
        Collection<V> out = new ArrayList<>();
        store().forEach(out::add);
        return Collections.unmodifiableCollection(out);
    }

    @Override public Iterator<V> iterator() { return store().iterator(); }
}
