/*
 * Lowers damage taken by players according to the clothing in their extra equipment slots.
 * Per-item protection comes from a bundled JSON resource read once when the class loads. The same
 * profiles feed both the damage handler and the item tooltip, each scaled by the item's current
 * gear condition divided by 10,000.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.combat.GunfireDamageSource;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Reduces player damage by the data-defined protection of worn clothing. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class ClothingProtection {
    /**
     * Melee and ballistic are damage reduction percentages before condition scaling; the flag
     * marks a helmet that counts as head protection.
     */
    public record Profile(int melee, int ballistic, boolean ballisticHelmet) {}

    private static final Profile NONE = new Profile(0, 0, false);
    private static final Map<String, Profile> PROFILES = load();

    private ClothingProtection() {}

    /**
     * Each JSON key is an item path in the lastdays namespace; melee or ballistic outside 0 to 60
     * throws, so class loading fails.
     */
    private static Map<String, Profile> load() {
        var profiles = new HashMap<String, Profile>();
        WeaponAnimationCatalog.readResource("content/clothing_protection.json").entrySet()
                .forEach(entry -> {
                    var key = entry.getKey();
                    var e = entry.getValue().getAsJsonObject();
                    int melee = e.get("melee").getAsInt(), ballistic = e.get("ballistic").getAsInt();
                    if (melee < 0 || melee > 60 || ballistic < 0 || ballistic > 60)
                        throw new IllegalStateException("Invalid clothing protection: " + key);
                    profiles.put(key, new Profile(melee, ballistic, e.get("ballisticHelmet").getAsBoolean()));
                });
        return Map.copyOf(profiles);
    }

    public static Profile profile(ItemStack stack) {
        // Non-clothing items, empty stacks, items outside the lastdays namespace and unlisted
        // items all get the zero profile.
        if (!(stack.m_41720_() instanceof ClothingItem) || stack.m_41619_()) return NONE;
        var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null || !id.m_135827_().equals("lastdays") ? NONE
                : PROFILES.getOrDefault(id.m_135815_(), NONE);
    }

    /** An intact ballistic helmet or armor with any defense counts as head protection. */
    public static boolean protectsHead(ItemStack stack) {
        return profile(stack).ballisticHelmet() && GearCondition.condition(stack) > 0
                || stack.m_41720_() instanceof ArmorItem armor && armor.m_40404_() > 0;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hurt(LivingHurtEvent event) {
        // Skips non-positive amounts, non-players, client-side events, worlds with the rules
        // turned off, and sources carrying the first tag checked here.
        if (event.getAmount() <= 0f || !(event.getEntity() instanceof Player player)
                || player.m_9236_().f_46443_ || !LastDaysRules.enabled(player.m_9236_())
                || event.getSource().m_269533_(DamageTypeTags.f_268490_)) return;
        var source = event.getSource();
        // Gunfire headshots get no clothing reduction at all.
        if (source instanceof GunfireDamageSource bullet && bullet.headshot()) return;

        boolean explosion = source.m_269533_(DamageTypeTags.f_268415_);
        boolean ballistic = source instanceof GunfireDamageSource
                || source.m_269533_(DamageTypeTags.f_268524_);
        // Damage that is neither ballistic nor explosive is reduced only when it has a causing
        // entity and lacks the tag tested here.
        if (!ballistic && !explosion && (source.m_7639_() == null
                || source.m_269533_(DamageTypeTags.f_268745_))) return;

        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            double total = 0;
            for (int slot = 0; slot < EquipmentSlotCatalog.slotCount(); slot++) {
                var stack = data.getExtraStack(slot);
                // A stack counts only when it is clothing worn in a slot of its own type; headwear
                // is left out against ballistic damage.
                if (!(stack.m_41720_() instanceof ClothingItem clothing)
                        || clothing.slotType() != EquipmentSlotCatalog.entry(slot).type()
                        || (ballistic && clothing.slotType() == EquipmentSlotType.HEADWEAR)) continue;
                var profile = profile(stack);
                // Each item adds its ballistic value for gunfire or explosions, or its melee value
                // otherwise, times condition / 10,000.
                total += (ballistic || explosion ? profile.ballistic() : profile.melee())
                        * GearCondition.condition(stack) / 10_000.0;
            }
            // Example: items with ballistic 30 and 40 at condition 10,000 total 70. Against
            // gunfire this caps at 60, so damage is multiplied by 0.4. An explosion takes 70 × 0.6
            // = 42, capped at 40, so damage is multiplied by 0.6.
            double cap = explosion ? 40.0 : 60.0;
            if (explosion) total *= 0.60;
            event.setAmount(event.getAmount() * (float) (1.0 - Math.min(cap, total) / 100.0));
        });
    }

    public static void tooltip(ItemStack stack, List<Component> tooltip) {
        var profile = profile(stack);
        double condition = GearCondition.condition(stack) / 10_000.0;
        // Headwear shows only its melee value; other clothing shows melee and ballistic, each
        // rounded after condition scaling, so melee 25 at condition 5,000 shows 13.
        if (stack.m_41720_() instanceof ClothingItem clothing
                && clothing.slotType() == EquipmentSlotType.HEADWEAR) {
            tooltip.add(Component.m_237110_("tooltip.lastdays.clothing_head_protection",
                    Math.round(profile.melee() * condition)));
        } else tooltip.add(Component.m_237110_("tooltip.lastdays.clothing_protection",
                Math.round(profile.melee() * condition),
                Math.round(profile.ballistic() * condition)));
        if (profile.ballisticHelmet())
            tooltip.add(Component.m_237115_("tooltip.lastdays.ballistic_helmet"));
        var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Weather protection is looked up by item path alone; items without a thermal profile add
        // no line.
        var weather = id == null ? null : ThermalSurvival.profile(id.m_135815_());
        if (weather != null) tooltip.add(Component.m_237110_(
                "tooltip.lastdays.clothing_weather", Math.round(weather.warmth() * condition),
                Math.round(weather.rainProtection() * condition)));
    }
}
