// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns counted in ticks; the owner advances them with m_41518_ each tick. */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean m_41519_(Item item) { return endTicks.getOrDefault(item, 0) > tickCount; }
    public void m_41524_(Item item, int ticks) { endTicks.put(item, tickCount + ticks); }
    public void m_41527_(Item item) { endTicks.remove(item); }
    public void m_41518_() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
