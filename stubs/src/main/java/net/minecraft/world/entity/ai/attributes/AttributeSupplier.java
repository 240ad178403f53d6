// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) { this.values = Map.copyOf(values); }
    public static Builder m_22244_() { return new Builder(); }
    AttributeInstance create(Attribute attribute) { return values.containsKey(attribute) ? new AttributeInstance(attribute, values.get(attribute)) : null; }
    Iterable<Attribute> attributes() { return values.keySet(); }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();
        public Builder() { }
        public Builder m_22266_(Attribute attribute) { values.put(attribute, attribute.m_22082_()); return this; }
        public Builder m_22268_(Attribute attribute, double value) { values.put(attribute, value); return this; }
        /**
         * Minecraft's builder throws on changes after build, but this one stays usable.
         */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(values); }
    }
}
