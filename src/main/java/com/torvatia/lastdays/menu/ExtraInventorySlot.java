/*
 * Single-item equipment slot tied to one EquipmentSlotType. It takes a stack that
 * MountedEquipment.accepts for that type, or a ClothingItem declaring the same type. When empty it
 * shows a placeholder icon chosen by the type. Slots built with container index 10 or higher
 * refuse placement, pickup and activity.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.player.MountedEquipment;
import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ExtraInventorySlot extends Slot {
    private final EquipmentSlotType slotType;
    private final boolean legacy;

    public ExtraInventorySlot(Container container, int slot, int x, int y, EquipmentSlotType slotType) {
        super(container, slot, x, y);
        this.slotType = slotType;
        // Slots from index 10 on are legacy and stay disabled.
        this.legacy = slot >= 10;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        // Legacy slots refuse everything, whatever the item.
        return !legacy && (MountedEquipment.accepts(slotType, stack) || stack.m_41720_() instanceof ClothingItem clothing && clothing.slotType() == slotType);
    }

    @Override
    public boolean m_6659_() {
        return !legacy;
    }

    @Override
    public boolean m_8010_(Player player) {
        return !legacy;
    }

    @Override
    public Pair<ResourceLocation, ResourceLocation> m_7543_() {
        // The compass uses a texture from the default namespace. The listed types use lastdays
        // item textures, and any other type falls back to the parent's icon.
        if (slotType == EquipmentSlotType.COMPASS) return Pair.of(InventoryMenu.f_39692_, ResourceLocation.withDefaultNamespace("item/compass_16"));
        String item = switch (slotType) {
            case WATCH -> "item_clock";
            case RADIO -> "item_radio";
            case FLASK -> "drink_flask";
            case SHOVEL -> "shovel_sapper";
            case GRENADE -> "item_grenade_f1";
            case HOLSTER -> "weapon_pm";
            case SLING -> "weapon_ak74n";
            default -> null;
        };
        return item == null ? super.m_7543_() : Pair.of(InventoryMenu.f_39692_, ResourceLocation.fromNamespaceAndPath("lastdays", "item/" + item));
    }

    @Override
    public int m_6641_() {
        // Each slot holds at most one item.
        return 1;
    }
}
