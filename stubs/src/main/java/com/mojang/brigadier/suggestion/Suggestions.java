// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());
    private final StringRange range;
    private final List<Suggestion> list;

    public Suggestions(StringRange range, List<Suggestion> list) { this.range = range; this.list = list; }

    public StringRange getRange() { return range; }

    public List<Suggestion> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    /** All suggestions of several sources, sorted by text without repeats. */
    public static Suggestions merge(List<Suggestions> all) {
        LinkedHashSet<Suggestion> texts = new LinkedHashSet<>();
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestions s : all) {
            if (s.isEmpty()) continue;
            // Each suggestion keeps its own range here; Brigadier instead widens every suggestion
            // to the merged range before sorting them.
            texts.addAll(s.list);
            start = Math.min(start, s.range.start());
            end = Math.max(end, s.range.end());
        }
        if (texts.isEmpty()) return EMPTY;
        List<Suggestion> sorted = new ArrayList<>(texts);
        sorted.sort(Comparator.comparing(Suggestion::text, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(new StringRange(start, end), sorted);
    }
}
