/*
 * Manages the physical component parts of clothing, kept in the gear's condition data under a
 * parts compound plus a flag that marks them as materialized. Every garment has an "outer" slot,
 * and gains "lining" or "seals" when its profile gives positive warmth or rain protection. Until
 * materialization, parts are made on demand with a quality taken from the overall fabric value.
 * materialize() stores those parts, and remove, replace and setQuality materialize first and then
 * change the stored parts. A part fits a slot only when its stored fit string matches the one
 * built from the garment's class, slot type and slot.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.registry.LDItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class ModularClothingParts {
    private static final String PARTS = "ClothingParts";
    private static final String MATERIALIZED = "PhysicalClothingParts";
    /**
     * Per-item clothing profiles keyed by registry path; items without a profile get only the
     * outer slot.
     */
    private static final JsonObject PROFILES = WeaponAnimationCatalog.readResource("content/clothing_survival.json");

    private ModularClothingParts() {}

    public static List<String> slots(ItemStack gear) {
        ArrayList<String> result = new ArrayList<>();
        result.add("outer");
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(gear.m_41720_());
        JsonObject profile = key != null && PROFILES.has(key.m_135815_())
                ? PROFILES.getAsJsonObject(key.m_135815_()) : null;
        if (profile != null && profile.get("warmth").getAsInt() > 0) result.add("lining");
        if (profile != null && profile.get("rainProtection").getAsInt() > 0) result.add("seals");
        return List.copyOf(result);
    }

    /**
     * The gear must be a ClothingItem, since the cast throws otherwise; the result has the form
     * class:slotType:slot.
     */
    public static String fit(ItemStack gear, String slot) {
        return RepairKitRules.classOf(gear) + ":"
                + ((ClothingItem) gear.m_41720_()).slotType().name() + ":" + slot;
    }

    public static boolean materialized(ItemStack gear) {
        return GearCondition.read(gear).m_128471_(MATERIALIZED);
    }

    // Quality for gear that predates physical parts, taken from its overall fabric value.
    private static int legacy(ItemStack gear) {
        CompoundTag state = GearCondition.read(gear);
        // Clamped to 0..10000, so a stored 12000 reads as 10000 and -5 reads as 0; gear with no
        // fabric value counts as perfect.
        return state.m_128441_("fabric") ? Math.max(0, Math.min(10_000, state.m_128451_("fabric"))) : 10_000;
    }

    public static ItemStack create(ItemStack gear, String slot, int quality) {
        ItemStack part = new ItemStack(LDItems.ITEMS_BY_NAME.get("part_clothing_" + slot).get());
        CompoundTag tag = part.m_41784_();
        // A fresh random id is given on every call, so two parts made from the same unmaterialized
        // garment never share an id.
        tag.m_128362_("PartId", UUID.randomUUID());
        tag.m_128359_("DonorClass", RepairKitRules.classOf(gear));
        tag.m_128359_("DonorItem", ForgeRegistries.ITEMS.getKey(gear.m_41720_()).m_135815_());
        tag.m_128359_("PartFit", fit(gear, slot));
        tag.m_128405_("PartQuality", Math.max(0, Math.min(10_000, quality)));
        return part;
    }

    public static int value(ItemStack gear, String slot) {
        // Before materialization every slot reports the same fabric-based quality.
        return materialized(gear) ? ModularWeaponParts.quality(part(gear, slot)) : legacy(gear);
    }

    public static ItemStack part(ItemStack gear, String slot) {
        if (!slots(gear).contains(slot)) return ItemStack.f_41583_;
        // For unmaterialized gear this builds a new part on each call instead of reading stored
        // data.
        return materialized(gear) ? ItemStack.m_41712_(GearCondition.read(gear).m_128469_(PARTS).m_128469_(slot))
                : create(gear, slot, legacy(gear));
    }

    public static void materialize(ItemStack gear) {
        // The flag makes this idempotent, so parts already stored are never rebuilt.
        if (materialized(gear)) return;
        CompoundTag parts = new CompoundTag();
        // This runs before the flag is set, so part() takes the creation branch and each slot gets
        // a part at the legacy quality.
        for (String slot : slots(gear)) parts.m_128365_(slot, part(gear, slot).m_41739_(new CompoundTag()));
        CompoundTag state = GearCondition.read(gear);
        state.m_128365_(PARTS, parts);
        state.m_128379_(MATERIALIZED, true);
        // A missing fabric value is filled in as 10000, the same default legacy() uses.
        if (!state.m_128441_("fabric")) state.m_128405_("fabric", 10_000);
        gear.m_41784_().m_128365_("LastDaysCondition", state);
    }

    public static ItemStack remove(ItemStack gear, String slot) {
        // An invalid slot returns an empty stack and leaves the gear unmaterialized.
        if (!slots(gear).contains(slot)) return ItemStack.f_41583_;
        materialize(gear);
        CompoundTag parts = GearCondition.read(gear).m_128469_(PARTS);
        // The stored part is returned and its slot key is removed from the parts compound.
        ItemStack old = ItemStack.m_41712_(parts.m_128469_(slot));
        parts.m_128473_(slot);
        return old;
    }

    public static boolean compatible(ItemStack gear, String slot, ItemStack part) {
        return slots(gear).contains(slot) && !part.m_41619_()
                && part.m_150930_(LDItems.ITEMS_BY_NAME.get("part_clothing_" + slot).get())
                && part.m_41782_() && fit(gear, slot).equals(part.m_41783_().m_128461_("PartFit"));
    }

    public static ItemStack replace(ItemStack gear, String slot, ItemStack incoming) {
        // Incompatible parts throw instead of being ignored.
        if (!compatible(gear, slot, incoming)) throw new IllegalArgumentException("Incompatible clothing component");
        ItemStack old = remove(gear, slot);
        ItemStack copy = incoming.m_41777_();
        // Only one item is installed, and incoming is shrunk by one after its copy has been
        // stored.
        copy.m_41764_(1);
        GearCondition.read(gear).m_128469_(PARTS).m_128365_(slot, copy.m_41739_(new CompoundTag()));
        incoming.m_41774_(1);
        return old;
    }

    public static void setQuality(ItemStack gear, String slot, int quality) {
        materialize(gear);
        CompoundTag parts = GearCondition.read(gear).m_128469_(PARTS);
        ItemStack part = ItemStack.m_41712_(parts.m_128469_(slot));
        // A slot with no stored part, for example one emptied by remove(), is left unchanged.
        if (part.m_41619_()) return;
        part.m_41784_().m_128405_("PartQuality", Math.max(0, Math.min(10_000, quality)));
        parts.m_128365_(slot, part.m_41739_(new CompoundTag()));
    }

    public static void setAll(ItemStack gear, int quality) {
        materialize(gear);
        for (String slot : slots(gear)) setQuality(gear, slot, quality);
        // Fabric is set to the same clamped value so the legacy quality agrees with the parts.
        GearCondition.read(gear).m_128405_("fabric", Math.max(0, Math.min(10_000, quality)));
    }

    public static void wear(ItemStack gear, int damage) {
        // At least one point is always taken: damage 0 on condition 500 gives 499.
        SimpleGear.set(gear, GearCondition.condition(gear) - Math.max(1, damage));
    }
}
