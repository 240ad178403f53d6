// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A handle to an entry by id; it resolves from the registry once the register event has added the entry. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<? super T>> registryKey;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<? super T>> registryKey) { this.name = name; this.registryKey = registryKey; }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey, String modid) { return new RegistryObject<>(name, registryKey); }

    @SuppressWarnings("unchecked")
    private T value() { return (T) BuiltInRegistries.registry(registryKey).m_7745_(name); }

    @Override public T get() {
        T v = value();
        if (v == null) throw new NullPointerException("Registry Object not present: " + name);
        return v;
    }

    public boolean isPresent() { return value() != null; }

    public ResourceLocation getId() { return name; }

    @SuppressWarnings("unchecked")
    public Optional<ResourceKey<T>> getKey() { return Optional.of(ResourceKey.m_135785_((ResourceKey<Registry<T>>) registryKey, name)); }

    @Override public String toString() { return "RegistryObject[" + name + "]"; }
}
