// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/** A fixed list of holders. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> holders();

    default Stream<Holder<T>> stream() { return holders().stream(); }

    default int size() { return holders().size(); }

    @Override default Iterator<Holder<T>> iterator() { return holders().iterator(); }

    static <T> HolderSet<T> m_205800_(List<? extends Holder<T>> holders) { List<Holder<T>> list = List.copyOf(holders); return () -> list; }
}
