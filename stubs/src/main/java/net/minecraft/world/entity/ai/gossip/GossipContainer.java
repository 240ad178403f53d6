// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.gossip;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** What a villager has heard about each entity; reputation is the weighted sum. */
public class GossipContainer {
    private final Map<UUID, EnumMap<GossipType, Integer>> gossips = new HashMap<>();

    public void m_26191_(UUID target, GossipType type, int value) {
        EnumMap<GossipType, Integer> g = gossips.computeIfAbsent(target, k -> new EnumMap<>(GossipType.class));
        int v = Math.max(0, Math.min(type.f_26274_, g.getOrDefault(type, 0) + value));
        if (v == 0) g.remove(type); else g.put(type, v);
    }
    public int m_26195_(UUID target, Predicate<GossipType> filter) {
        int sum = 0;
        EnumMap<GossipType, Integer> g = gossips.get(target);
        if (g != null) for (Map.Entry<GossipType, Integer> e : g.entrySet()) if (filter.test(e.getKey())) sum += e.getValue() * e.getKey().f_26273_;
        return sum;
    }
}
