// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<UUID, AttributeModifier> permanent = new LinkedHashMap<>();
    private double base;

    public AttributeInstance(Attribute attribute, double base) { this.attribute = attribute; this.base = base; }
    public Attribute m_22099_() { return attribute; }
    public void m_22100_(double base) { this.base = base; }
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    public Collection<AttributeModifier> m_22122_() { return List.copyOf(modifiers.values()); }
    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    public void m_22125_(AttributeModifier modifier) { m_22118_(modifier); permanent.put(modifier.m_22209_(), modifier); }
    public void m_22120_(UUID id) { modifiers.remove(id); permanent.remove(id); }
    public void m_22130_(AttributeModifier modifier) { m_22120_(modifier.m_22209_()); }
    // ((base + additions) * (1 + sum of base multipliers)) * product of (1 + total multipliers), then clamped.
    public double m_22135_() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) v += m.m_22218_();
        double r = v;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) r += v * m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) r *= 1.0 + m.m_22218_();
        return attribute.m_6740_(r);
    }
    /**
     * Copies only the permanent modifiers and re-adds them as permanent, whereas Minecraft's copy
     * also carries the transient ones.
     */
    void copyFrom(AttributeInstance other) { base = other.base; modifiers.clear(); permanent.clear(); other.permanent.values().forEach(this::m_22125_); }
    /**
     * Writes the description id under Name, whereas Minecraft writes the attribute's registry name
     * there.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", attribute.m_22087_());
        tag.m_128347_("Base", base);
        ListTag list = new ListTag();
        for (AttributeModifier m : permanent.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("UUID", m.m_22209_()); t.m_128359_("Name", m.m_22214_()); t.m_128347_("Amount", m.m_22218_()); t.m_128405_("Operation", m.m_22217_().ordinal());
            list.add(t);
        }
        tag.m_128365_("Modifiers", list);
        return tag;
    }
    void load(CompoundTag tag) {
        base = tag.m_128459_("Base");
        for (Tag raw : tag.m_128437_("Modifiers", 10)) {
            CompoundTag t = (CompoundTag) raw;
            // A bad Operation index throws here, whereas Minecraft logs and skips a modifier it
            // cannot read.
            AttributeModifier m = new AttributeModifier(t.m_128342_("UUID"), t.m_128461_("Name"), t.m_128459_("Amount"), AttributeModifier.Operation.values()[t.m_128451_("Operation")]);
            m_22120_(m.m_22209_());
            m_22125_(m);
        }
    }
}
