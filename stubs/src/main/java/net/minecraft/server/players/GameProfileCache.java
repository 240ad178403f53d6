// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

// Profiles of players seen on this server, by id.
public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();

    public void m_11029_(GameProfile profile) { profiles.put(profile.getId(), profile); }
    public Optional<GameProfile> m_11002_(UUID id) { return Optional.ofNullable(profiles.get(id)); }
}
