/*
 * Records which player, world, weapon and slot currently own weapon motion; bind reports whether
 * any of them changed, and clear forgets them.
 */
package com.torvatia.lastdays.animation;

import java.util.Objects;
import java.util.UUID;

public final class WeaponMotionOwner {
    private final WeaponPresentationContext context = new WeaponPresentationContext();
    private Object unidentifiedStack;
    private UUID weapon;
    private int slot = -1;

    public boolean bind(Object player, Object world, UUID nextWeapon, int nextSlot, Object nextStack) {
        // The stack is compared by reference only when no weapon id is given; with an id it is
        // stored as null, so stack changes are ignored.
        Object stack = nextWeapon == null ? nextStack : null;
        boolean changed = context.bind(player, world)
            || !Objects.equals(weapon, nextWeapon)
            || slot != nextSlot
            || unidentifiedStack != stack;
        weapon = nextWeapon;
        slot = nextSlot;
        unidentifiedStack = stack;
        return changed;
    }

    public void clear() {
        context.clear();
        weapon = null;
        slot = -1;
        unidentifiedStack = null;
    }
}
