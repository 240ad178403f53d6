/*
 * Remembers a player and world by reference; bind reports whether either changed, and matches
 * needs both stored and identical.
 */
package com.torvatia.lastdays.animation;

public final class WeaponPresentationContext {
    private Object player;
    private Object world;

    public boolean bind(Object nextPlayer, Object nextWorld) {
        boolean changed = player != nextPlayer || world != nextWorld;
        player = nextPlayer;
        world = nextWorld;
        return changed;
    }

    public boolean matches(Object nextPlayer, Object nextWorld) {
        return player != null && world != null && player == nextPlayer && world == nextWorld;
    }

    public void clear() {
        player = null;
        world = null;
    }
}
