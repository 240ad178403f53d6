/*
 * Stores each weapon's components as real part item stacks inside its condition tag, so that
 * removal, reinstall and swaps carry the same part NBT. Until a weapon is materialized, parts are
 * built on demand from its per-slot condition numbers. materialize snapshots every slot into
 * INSTALLED and sets MATERIALIZED; part, remove, replace and setQuality then read and write those
 * stored compounds. remove, replace and setQuality also write the per-slot condition int beside
 * INSTALLED, so readings of the slot follow the installed part. Compatibility compares fit strings
 * read from weapon_part_fits.json for each weapon id and slot.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.registry.LDItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

public final class ModularWeaponParts {
    public static final String INSTALLED = "InstalledParts", MATERIALIZED = "PhysicalParts";
    /**
     * FIVE is the slot list without "gas"; SIX adds it before "feed".
     */
    private static final List<String> FIVE = List.of("barrel","action","trigger","spring","feed"), SIX = List.of("barrel","action","trigger","spring","gas","feed");
    /**
     * Loaded once when the class is initialized.
     */
    private static final JsonObject FITS = WeaponAnimationCatalog.readResource("content/weapon_part_fits.json").getAsJsonObject("weapons");
    private ModularWeaponParts() {}

    /**
     * A weapon id or slot that is absent from the JSON makes this throw.
     */
    public static String fit(ItemStack weapon, String slot) { return FITS.getAsJsonObject(((WeaponItem) weapon.m_41720_()).itemId()).get(slot).getAsString(); }
    /**
     * Only the listed ids, plus any id containing "glock", get five slots; every other weapon gets
     * six.
     */
    public static List<String> slots(ItemStack weapon) { String id = ((WeaponItem) weapon.m_41720_()).itemId(); return id.equals("weapon_bm16") || id.equals("weapon_jng90") || id.equals("weapon_crossbow") || id.contains("glock") || id.equals("weapon_pm") || id.equals("weapon_desert_eagle") ? FIVE : SIX; }

    public static int legacyValue(ItemStack weapon, String slot) {
        // Older saves kept trigger and feed wear under "action", gas wear under "spring".
        CompoundTag t = GearCondition.read(weapon); String source = slot.equals("trigger") || slot.equals("feed") ? "action" : slot.equals("gas") ? "spring" : slot;
        // Stored values are clamped to 0–10000, and a missing key counts as full at 10000. For
        // example, trigger with action 4300 reads 4300.
        return t.m_128441_(source) ? Math.max(0, Math.min(10000, t.m_128451_(source))) : 10000;
    }

    public static boolean materialized(ItemStack weapon) { return GearCondition.read(weapon).m_128471_(MATERIALIZED); }

    /**
     * Returns an empty stack for a slot the weapon does not have. On a materialized weapon, a slot
     * removed from INSTALLED reads back as an empty stack, and missing depends on that.
     */
    public static ItemStack part(ItemStack weapon, String slot) {
        if (!slots(weapon).contains(slot)) return ItemStack.f_41583_;
        CompoundTag gear = GearCondition.read(weapon);
        if (gear.m_128471_(MATERIALIZED)) return ItemStack.m_41712_(gear.m_128469_(INSTALLED).m_128469_(slot));
        return create(weapon, slot, legacyValue(weapon, slot));
    }

    /**
     * Every call makes a new random PartId, so on a weapon that is not yet materialized, each
     * part() call returns a part with a different identity.
     */
    public static ItemStack create(ItemStack weapon, String slot, int quality) {
        RegistryObject<Item> item = LDItems.ITEMS_BY_NAME.get("part_weapon_" + slot);
        if (item == null) throw new IllegalStateException("Missing component item " + slot);
        ItemStack result = new ItemStack(item.get());
        result.m_41784_().m_128362_("PartId", UUID.randomUUID());
        result.m_41784_().m_128359_("DonorFamily", GearCondition.family(weapon));
        result.m_41784_().m_128359_("DonorWeapon", ((WeaponItem) weapon.m_41720_()).itemId());
        // Records the fit string from the donor weapon, which compatible later compares against
        // the target weapon.
        result.m_41784_().m_128359_("PartFit", fit(weapon, slot));
        result.m_41784_().m_128405_("PartQuality", Math.max(0, Math.min(10000, quality)));
        return result;
    }

    /**
     * An empty stack, or a stack with no tag, counts as quality 0.
     */
    public static int quality(ItemStack part) { return part.m_41619_() ? 0 : Math.max(0, Math.min(10000, part.m_41782_() ? part.m_41783_().m_128451_("PartQuality") : 0)); }

    public static void materialize(ItemStack weapon) {
        // Returns early once materialized, so stored parts are never rebuilt from condition
        // numbers.
        if (materialized(weapon)) return;
        CompoundTag installed = new CompoundTag();
        for (String slot : slots(weapon)) installed.m_128365_(slot, part(weapon, slot).m_41739_(new CompoundTag()));
        CompoundTag gear = GearCondition.read(weapon); gear.m_128379_(MATERIALIZED, true); gear.m_128365_(INSTALLED, installed); weapon.m_41784_().m_128365_("LastDaysCondition", gear);
    }

    public static ItemStack remove(ItemStack weapon, String slot) {
        if (!slots(weapon).contains(slot)) return ItemStack.f_41583_;
        materialize(weapon); CompoundTag gear = GearCondition.read(weapon), installed = gear.m_128469_(INSTALLED);
        // Takes the part out of INSTALLED and sets the slot's condition to 0.
        ItemStack result = ItemStack.m_41712_(installed.m_128469_(slot)); installed.m_128473_(slot); gear.m_128405_(slot, 0); return result;
    }

    public static boolean compatible(ItemStack weapon, String slot, ItemStack part) {
        // Parts without a recorded fit fall back to matching the donor family.
        return slots(weapon).contains(slot) && !part.m_41619_() && part.m_150930_(LDItems.ITEMS_BY_NAME.get("part_weapon_" + slot).get()) && part.m_41782_()
            && (part.m_41783_().m_128441_("PartFit") ? part.m_41783_().m_128461_("PartFit").equals(fit(weapon, slot))
            : part.m_41783_().m_128461_("DonorFamily").equals(GearCondition.family(weapon)) && fit(weapon, slot).equals(GearCondition.family(weapon) + ":" + slot));
    }

    /**
     * Throws before any change is made if the part does not fit. Otherwise it stores a one-item
     * copy, sets the slot condition to the copy's quality, and shrinks the incoming stack by one.
     * The old part comes back empty if the slot had already been removed.
     */
    public static ItemStack replace(ItemStack weapon, String slot, ItemStack incoming) {
        if (!compatible(weapon, slot, incoming)) throw new IllegalArgumentException("Incompatible component");
        materialize(weapon); ItemStack old = remove(weapon, slot); ItemStack copy = incoming.m_41777_(); copy.m_41764_(1);
        CompoundTag gear = GearCondition.read(weapon); gear.m_128469_(INSTALLED).m_128365_(slot, copy.m_41739_(new CompoundTag())); gear.m_128405_(slot, quality(copy)); incoming.m_41774_(1); return old;
    }

    public static void setQuality(ItemStack weapon, String slot, int quality) {
        materialize(weapon); CompoundTag gear = GearCondition.read(weapon), installed = gear.m_128469_(INSTALLED);
        // Does nothing if the slot has been removed.
        ItemStack part = ItemStack.m_41712_(installed.m_128469_(slot)); if (part.m_41619_()) return;
        part.m_41784_().m_128405_("PartQuality", Math.max(0, Math.min(10000, quality))); installed.m_128365_(slot, part.m_41739_(new CompoundTag())); gear.m_128405_(slot, Math.max(0, Math.min(10000, quality)));
    }

    /**
     * A weapon that is not yet materialized is never reported as missing a part.
     */
    public static boolean missing(ItemStack weapon) { if (!materialized(weapon)) return false; for (String slot : slots(weapon)) if (part(weapon, slot).m_41619_()) return true; return false; }
    /**
     * A removed slot reads as an empty part with quality 0, so it also makes the weapon defective.
     */
    public static boolean defective(ItemStack weapon) { for (String s : slots(weapon)) if (!s.equals("frame") && quality(part(weapon, s)) == 0) return true; return false; }
}
