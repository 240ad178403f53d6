// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Supplier;

/** A value made on first use; once invalidated it is empty for good and its listeners have run. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private final NonNullSupplier<T> supplier;
    private T resolved;
    private boolean valid = true;
    private final List<NonNullConsumer<LazyOptional<T>>> listeners = new ArrayList<>();

    private LazyOptional(NonNullSupplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) { return supplier == null ? empty() : new LazyOptional<>(supplier); }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    private synchronized T value() {
        if (!isPresent()) return null;
        if (resolved == null) {
            resolved = supplier.get();
            if (resolved == null) throw new IllegalStateException("Supplier should not return null value");
        }
        return resolved;
    }

    public boolean isPresent() { return supplier != null && valid; }

    public void ifPresent(NonNullConsumer<? super T> consumer) { T v = value(); if (v != null) consumer.accept(v); }

    public <U> Optional<U> map(NonNullFunction<? super T, ? extends U> mapper) { T v = value(); return v == null ? Optional.empty() : Optional.ofNullable(mapper.apply(v)); }

    public Optional<T> resolve() { return Optional.ofNullable(value()); }

    public T orElse(T other) { T v = value(); return v != null ? v : other; }

    public T orElseThrow() { T v = value(); if (v == null) throw new NoSuchElementException("No value present"); return v; }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> error) throws X { T v = value(); if (v == null) throw error.get(); return v; }

    public void addListener(NonNullConsumer<LazyOptional<T>> listener) {
        if (isPresent()) listeners.add(listener); else listener.accept(this);
    }

    public void invalidate() {
        if (!valid || supplier == null) return;
        valid = false;
        for (NonNullConsumer<LazyOptional<T>> l : listeners) l.accept(this);
    }
}
