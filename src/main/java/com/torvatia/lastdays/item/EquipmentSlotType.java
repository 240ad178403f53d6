/*
 * Equipment slots a clothing item can fill; the stat catalog turns JSON slot strings into these
 * constants with valueOf, so those strings must match the names exactly.
 */
package com.torvatia.lastdays.item;

public enum EquipmentSlotType {
    HEADWEAR,
    OUTWEAR,
    PANTS,
    BOOTS,
    MASK,
    BACKPACK,
    EQUIPMENT,
    DECORATIVE,
    VEST,
    EQUIPMENT2,
    WATCH,
    RADIO,
    FLASK,
    SHOVEL,
    GRENADE,
    HOLSTER,
    SLING,
    COMPASS
}
