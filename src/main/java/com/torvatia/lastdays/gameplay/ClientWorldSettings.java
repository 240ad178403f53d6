/*
 * Keeps a static client copy of the last world settings received, with a flag telling whether any
 * have arrived yet.
 */
package com.torvatia.lastdays.gameplay;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

/** Client-side copy of the last received world settings. */
public final class ClientWorldSettings {
    private static CompoundTag values = new CompoundTag();
    private static boolean received;

    private ClientWorldSettings() {}

    public static void update(CompoundTag snapshot) {
        // A copy is stored so later changes to the caller's tag do not alter the cached values.
        values = snapshot.m_6426_();
        received = true;
    }

    public static void clear() {
        values = new CompoundTag();
        received = false;
    }

    /** True once settings were received and every key of the preset snapshot matches them. */
    public static boolean matchesPreset(LastDaysRules.Preset preset) {
        if (!received) return false;
        var expected = WorldSettings.presetSnapshot(preset);
        // Only the preset's keys are compared, so extra keys in the received settings do not
        // affect the result.
        return expected.m_128431_().stream()
                .allMatch(key -> Objects.equals(expected.m_128423_(key), values.m_128423_(key)));
    }

    public static boolean received() { return received; }
    public static boolean canEdit() { return received && values.m_128471_("CanEdit"); }
    /**
     * Missing keys read as false or zero.
     */
    public static boolean bool(String key) { return values.m_128471_(key); }
    public static int integer(String key) { return values.m_128451_(key); }
}
