package com.torvatia.lastdays.combat;

import java.util.ArrayList;
import java.util.List;

/** Advances through timed weapon sound cues, skipping cues that are already too far behind. */
public final class WeaponSoundTimeline {
    private WeaponSoundTimeline() {
    }

    /**
     * Cues must be sorted by tick, because the scan stops at the first future cue.
     */
    public static Batch poll(List<WeaponHandlingDefinition.SoundCue> cues, int previous, int elapsedTick) {
        // The cursor is clamped to [0, size].
        int cursor = Math.max(0, Math.min(cues.size(), previous));
        ArrayList<WeaponHandlingDefinition.SoundCue> due = new ArrayList<>();
        // The returned cursor also moves past skipped cues. At tick 10, a cue at tick 7 is skipped
        // and one at tick 8 plays.
        while (cursor < cues.size() && cues.get(cursor).tick() <= elapsedTick) {
            WeaponHandlingDefinition.SoundCue cue = cues.get(cursor++);
            // Cues more than two ticks late are passed over instead of played.
            if (elapsedTick - cue.tick() <= 2) due.add(cue);
        }
        return new Batch(cursor, List.copyOf(due));
    }

    public record Batch(int cursor, List<WeaponHandlingDefinition.SoundCue> due) {
    }
}
