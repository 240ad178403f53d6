// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

/** One player's advancement progress; kept per server and player UUID, so it outlives a respawned player object. */
public class PlayerAdvancements {
    private static final Map<MinecraftServer, Map<UUID, PlayerAdvancements>> ALL = new WeakHashMap<>();
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public static synchronized PlayerAdvancements of(MinecraftServer server, ServerPlayer player) {
        return ALL.computeIfAbsent(server, s -> new HashMap<>()).computeIfAbsent(player.m_20148_(), u -> new PlayerAdvancements());
    }
    public AdvancementProgress m_135996_(Advancement advancement) { return progress.computeIfAbsent(advancement, AdvancementProgress::new); }
    public boolean m_135988_(Advancement advancement, String criterion) { return m_135996_(advancement).m_8196_(criterion); }
}
