// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Access to registries by key; the stand-in has one store per registry, so every access sees the same ones. */
public interface RegistryAccess {
    RegistryAccess STORE = new RegistryAccess() { };

    /** The registry of the key (made empty on first use if nothing filled it yet). */
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { return BuiltInRegistries.registry(key); }

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return m_175515_(key); }
}
