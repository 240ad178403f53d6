/*
 * Models a manual bolt as four phases driven by named events. bolt_unlock, eject, chamber and
 * bolt_lock move CLOSED to UNLOCKED to REAR to FORWARD and back to CLOSED, each only from the
 * phase before it. States are immutable records. apply returns the next state plus flags marking
 * the extract and feed steps, and fired marks a ready closed bolt as spent.
 */
package com.torvatia.lastdays.animation;

/** Mechanical bolt phase transitions. */
public final class ManualBoltState {
    public static final int CLOSED = 0, UNLOCKED = 1, REAR = 2, FORWARD = 3;

    public record State(int phase, boolean spent) {
        public State {
            if (phase < CLOSED || phase > FORWARD) throw new IllegalArgumentException("Invalid bolt phase");
            // A spent case may exist only in CLOSED or UNLOCKED, because eject clears it on
            // entering REAR.
            if (spent && phase >= REAR) throw new IllegalArgumentException("Spent case after extraction");
        }
    }

    public record Transition(State state, boolean extract, boolean feed) {
    }

    private ManualBoltState() {
    }

    /** Elapsed ticks shifted by the unlock offset between cycles, clamped to the duration. */
    public static int resumeTicks(int elapsed, int unlockTick,
                                  int cycleUnlockTick, int duration) {
        // Elapsed 10, unlockTick 6 and cycleUnlockTick 4 give 10 - 2 = 8, which is then clamped to
        // 0..duration.
        return Math.max(0, Math.min(duration, elapsed - (unlockTick - cycleUnlockTick)));
    }

    public static boolean ready(State state, boolean chambered) {
        // Firing needs a closed, unspent bolt with a round chambered; fired throws otherwise.
        return state.phase() == CLOSED && !state.spent() && chambered;
    }

    public static State fired(State state, boolean chambered) {
        if (!ready(state, chambered)) throw new IllegalStateException("Manual bolt is not ready");
        return new State(CLOSED, true);
    }

    public static Transition apply(State state, String event) {
        return switch (event) {
            // Unlock carries the spent flag forward so the case remains for eject; eject clears it
            // and raises extract, and chamber raises feed.
            case "bolt_unlock" -> state.phase() == CLOSED
                    ? new Transition(new State(UNLOCKED, state.spent()), false, false) : unchanged(state);
            case "eject" -> state.phase() == UNLOCKED
                    ? new Transition(new State(REAR, false), true, false) : unchanged(state);
            case "chamber" -> state.phase() == REAR
                    ? new Transition(new State(FORWARD, false), false, true) : unchanged(state);
            case "bolt_lock" -> state.phase() == FORWARD
                    ? new Transition(new State(CLOSED, false), false, false) : unchanged(state);
            // Unknown events, and events arriving in the wrong phase, return the same state with
            // both flags false.
            default -> unchanged(state);
        };
    }

    private static Transition unchanged(State state) {
        return new Transition(state, false, false);
    }
}
