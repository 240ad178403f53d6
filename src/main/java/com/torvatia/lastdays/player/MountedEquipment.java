/*
 * Decides which item stacks may be mounted in each special equipment slot, mostly by matching the
 * item's registry key. The compass slot also takes Items.f_42522_; every other slot requires the
 * lastdays namespace and a fixed item path.
 */
package com.torvatia.lastdays.player;

import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.item.WeaponItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class MountedEquipment {
    private MountedEquipment() {
    }

    public static boolean accepts(EquipmentSlotType slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (slot == EquipmentSlotType.COMPASS) {
            return stack.m_150930_(Items.f_42522_)
                    || key != null && key.toString().equals("lastdays:survival_compass");
        }
        // Empty stacks, and items outside the lastdays namespace, are rejected for all non-compass
        // slots; unlisted slot types reach default and return false.
        if (key == null || !key.m_135827_().equals("lastdays")) return false;
        String id = key.m_135815_();
        return switch (slot) {
            case WATCH -> id.equals("item_clock");
            case RADIO -> id.equals("item_radio");
            case FLASK -> id.equals("drink_flask");
            case SHOVEL -> id.equals("shovel_sapper");
            case GRENADE -> id.equals("item_grenade_f1");
            case HOLSTER -> pistol(id);
            // The sling takes any WeaponItem except the three pistols, so the holster and the
            // sling never accept the same item.
            case SLING -> stack.m_41720_() instanceof WeaponItem && !pistol(id);
            default -> false;
        };
    }

    private static boolean pistol(String id) {
        return id.equals("weapon_pm") || id.equals("weapon_glock17")
                || id.equals("weapon_desert_eagle");
    }
}
