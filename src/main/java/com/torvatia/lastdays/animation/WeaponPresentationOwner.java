/*
 * Identifies a presentation owner, comparing player, world and fallback by reference and the
 * weapon id by value; its hash code agrees with that equality.
 */
package com.torvatia.lastdays.animation;

import java.util.Objects;
import java.util.UUID;
import java.util.function.IntFunction;

public record WeaponPresentationOwner(Object player, Object world, UUID weapon, int slot, Object fallback) {
    /**
     * Prefers the selected slot when it holds the rendered id, otherwise returns the first
     * matching slot below count; a null id or no match falls back to selected.
     */
    public static int renderedSlot(UUID rendered, int selected, int count, IntFunction<UUID> idAt) {
        if (rendered == null || rendered.equals(idAt.apply(selected))) return selected;
        for (int index = 0; index < count; index++) if (rendered.equals(idAt.apply(index))) return index;
        return selected;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WeaponPresentationOwner owner
            && player == owner.player
            && world == owner.world
            && Objects.equals(weapon, owner.weapon)
            && slot == owner.slot
            && fallback == owner.fallback;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            System.identityHashCode(player),
            System.identityHashCode(world),
            weapon,
            slot,
            System.identityHashCode(fallback)
        );
    }
}
