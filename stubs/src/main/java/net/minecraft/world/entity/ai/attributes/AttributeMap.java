// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import com.google.common.collect.Multimap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        // All instances are made now, so save writes each one, whereas Minecraft makes instances
        // on first use.
        for (Attribute a : supplier.attributes()) instances.put(a, supplier.create(a));
    }
    public AttributeInstance m_22146_(Attribute attribute) { return instances.get(attribute); }
    public double m_22181_(Attribute attribute) {
        AttributeInstance i = instances.get(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        return i.m_22135_();
    }
    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((a, m) -> { AttributeInstance i = m_22146_(a); if (i != null) { i.m_22130_(m); i.m_22118_(m); } });
    }
    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (AttributeInstance i : instances.values()) list.add(i.save());
        return list;
    }
    public void m_22168_(ListTag list) {
        for (Tag raw : list) {
            CompoundTag t = (CompoundTag) raw;
            // Matched by description id, not by registry name as in Minecraft.
            for (AttributeInstance i : instances.values()) if (i.m_22099_().m_22087_().equals(t.m_128461_("Name"))) i.load(t);
        }
    }
}
