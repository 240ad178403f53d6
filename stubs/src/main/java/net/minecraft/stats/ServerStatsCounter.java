// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/** A player's statistic counters (kept in memory only). */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int m_13015_(Stat<?> stat) { return values.getOrDefault(stat, 0); }
    public void m_6085_(Player player, Stat<?> stat, int value) { values.put(stat, value); }
    public void m_13023_(Player player, Stat<?> stat, int amount) { m_6085_(player, stat, (int) Math.min((long) m_13015_(stat) + amount, Integer.MAX_VALUE)); }
}
