/*
 * Registers one sound event per id from SoundRegistryCatalog under the lastdays namespace and
 * indexes them by name, with EMPTY as a required fallback.
 */
package com.torvatia.lastdays.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LDSoundEvents {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "lastdays");

    public static final Map<String, RegistryObject<SoundEvent>> SOUNDS_BY_NAME = new LinkedHashMap<>();

    public static final RegistryObject<SoundEvent> EMPTY;

    static {
        for (String name : SoundRegistryCatalog.soundIds()) {
            registerSound(name);
        }
        EMPTY = SOUNDS_BY_NAME.get("empty");
        // Class initialization fails when the catalog lacks an empty id, so byName always has a
        // non-null entry to fall back to.
        if (EMPTY == null) {
            throw new IllegalStateException("Required sound event is missing from sounds.json: empty");
        }
    }

    private LDSoundEvents() {
    }

    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }

    /**
     * Unknown names return EMPTY instead of null. LDItems passes weapon shot and reload sound
     * names here, so a misspelled name yields the empty sound rather than a null.
     */
    public static RegistryObject<SoundEvent> byName(String name) {
        RegistryObject<SoundEvent> sound = SOUNDS_BY_NAME.get(name);
        return sound != null ? sound : EMPTY;
    }

    private static RegistryObject<SoundEvent> registerSound(String name) {
        // The sound's id reuses the registry name as its path in the lastdays namespace.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("lastdays", name);
        RegistryObject<SoundEvent> sound = SOUNDS.register(name, () -> SoundEvent.m_262824_(id));
        SOUNDS_BY_NAME.put(name, sound);
        return sound;
    }
}
