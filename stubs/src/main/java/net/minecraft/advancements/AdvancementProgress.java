// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Advancement advancement) { this.advancement = advancement; for (String c : advancement.criteria()) criteria.put(c, false); }
    /** Done when each requirement group has a done criterion. */
    public boolean m_8193_() { return !criteria.isEmpty() && advancement.requirements().stream().allMatch(group -> group.stream().anyMatch(c -> criteria.getOrDefault(c, false))); }
    public boolean m_8196_(String criterion) { return criteria.containsKey(criterion) && !criteria.put(criterion, true); }
    public boolean done(String criterion) { return criteria.getOrDefault(criterion, false); }
}
