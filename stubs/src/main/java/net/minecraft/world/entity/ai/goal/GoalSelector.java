// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Runs goals by priority: lower numbers win, and a running goal holds its flags until a better goal takes them. */
public class GoalSelector {
    private final Set<WrappedGoal> available = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> locked = new EnumMap<>(Goal.Flag.class);
    private final EnumSet<Goal.Flag> disabled = EnumSet.noneOf(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) { available.add(new WrappedGoal(priority, goal)); }
    public void m_262460_(Predicate<Goal> filter) {
        for (WrappedGoal w : List.copyOf(available)) if (filter.test(w.m_26015_())) { w.m_8041_(); available.remove(w); }
        locked.values().removeIf(w -> !available.contains(w));
    }
    public Set<WrappedGoal> m_148105_() { return available; }

    public void m_25373_() {
        for (WrappedGoal w : List.copyOf(available))
            if (w.m_7620_() && (w.m_7684_().stream().anyMatch(disabled::contains) || !w.m_8045_())) w.m_8041_();
        locked.values().removeIf(w -> !w.m_7620_());
        // Goals are tried by priority here, not in the order they were added as in the real
        // selector.
        List<WrappedGoal> sorted = available.stream().sorted(java.util.Comparator.comparingInt(WrappedGoal::m_26012_)).toList();
        for (WrappedGoal w : sorted) {
            if (w.m_7620_() || !available.contains(w)) continue;
            // No code here adds to the disabled set, which the real selector fills through its
            // flag-disabling calls.
            if (w.m_7684_().stream().anyMatch(disabled::contains)) continue;
            boolean free = true;
            for (Goal.Flag f : w.m_7684_()) {
                WrappedGoal holder = locked.get(f);
                if (holder != null && !holder.m_26002_(w)) { free = false; break; }
            }
            if (!free || !w.m_8036_()) continue;
            for (Goal.Flag f : w.m_7684_()) {
                WrappedGoal holder = locked.get(f);
                if (holder != null) holder.m_8041_();
                locked.put(f, w);
            }
            locked.values().removeIf(x -> !x.m_7620_() && x != w);
            w.m_8056_();
        }
        for (WrappedGoal w : List.copyOf(available)) if (w.m_7620_()) w.m_8037_();
    }
}
