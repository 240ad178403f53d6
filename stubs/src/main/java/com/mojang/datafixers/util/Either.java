// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.datafixers.util;

import java.util.Optional;

/** One of two values. */
public abstract class Either<L, R> {
    private Either() {
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    /**
     * Lefts and rights made here compare by identity, unlike DataFixerUpper's, which compare their
     * held values.
     */
    public static <L, R> Either<L, R> left(L value) {
        return new Either<>() {
            @Override public Optional<L> left() { return Optional.of(value); }

            @Override public Optional<R> right() { return Optional.empty(); }

            @Override public String toString() { return "Left[" + value + "]"; }
        };
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>() {
            @Override public Optional<L> left() { return Optional.empty(); }

            @Override public Optional<R> right() { return Optional.of(value); }

            @Override public String toString() { return "Right[" + value + "]"; }
        };
    }
}
