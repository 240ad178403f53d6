// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    @Override public boolean equals(Object o) { return o instanceof GameProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name); }

    @Override public int hashCode() { return Objects.hash(id, name); }

    @Override public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}
