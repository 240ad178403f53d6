// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    /**
     * Unlike the game's class, two values with the same serialized name are not rejected.
     */
    protected EnumProperty(String name, Class<T> type, Collection<T> values) { super(name, type); this.values = List.copyOf(values); }


    @Override public Collection<T> m_6908_() { return values; }
    @Override public String m_6940_(T value) { return value.m_7912_(); }
    @Override public Optional<T> m_6215_(String text) {
        for (T v : values) if (v.m_7912_().equals(text)) return Optional.of(v);
        return Optional.empty();
    }
}
