// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class Stats {
    /**
     * None of these is registered, unlike Minecraft's stat types, which go into their registry.
     */
    public static final StatType<Item> f_12981_ = new StatType<>("minecraft:crafted");
    public static final StatType<Item> f_12982_ = new StatType<>("minecraft:used");
    public static final StatType<Item> f_12984_ = new StatType<>("minecraft:picked_up");
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("minecraft:custom");
    public static final ResourceLocation f_12941_ = new ResourceLocation("minecraft", "traded_with_villager");
    public static final ResourceLocation f_12964_ = new ResourceLocation("minecraft", "enchant_item");
}
