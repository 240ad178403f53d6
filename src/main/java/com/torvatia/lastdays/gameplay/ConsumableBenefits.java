/*
 * Loads per-item consumable profiles from a bundled JSON resource into an immutable map when the
 * class initialises, then serves three callers from it: hydration lookups, the stimulant-use gate
 * and the post-consumption effect logic, plus tooltip lines. Each profile belongs to a group, and
 * all profiles in a group share one cooldown timestamp kept in the player's persistent data under
 * LastDaysConsumableCooldowns. canUseStimulant and apply both read that timestamp; apply is the
 * only writer, and it starts the cooldown only when some benefit actually took hold.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.item.RottenFoodItem;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class ConsumableBenefits {
    /**
     * Fixed vocabulary of effect ids the JSON may name, in both "effects"/"drawbacks" entries and
     * "cures"; any other id fails loading.
     */
    private static final Map<String, MobEffect> EFFECTS = Map.of(
            "speed", MobEffects.f_19596_, "haste", MobEffects.f_19598_, "jump", MobEffects.f_19603_,
            "nausea", MobEffects.f_19604_, "weakness", MobEffects.f_19613_, "slowness", MobEffects.f_19597_,
            "poison", MobEffects.f_19614_, "hunger", MobEffects.f_19612_);
    /**
     * Built during class initialisation, so a missing or invalid resource throws there and leaves
     * the class unusable rather than partly loaded.
     */
    private static final Map<String, Profile> PROFILES = load();

    private ConsumableBenefits() {
    }

    private static MobEffect effect(String id) {
        // Turns an unknown id into an exception carrying the id, instead of storing a null effect
        // in a profile.
        return Objects.requireNonNull(EFFECTS.get(id), "Unknown consumable effect: " + id);
    }

    /**
     * Reads an optional array of {effect, seconds, amplifier} objects; an absent key yields an
     * empty list. Seconds must be 1..180 and amplifier 0..1, so the largest duration is 180 * 20 =
     * 3600 ticks when applied.
     */
    private static List<Effect> effects(JsonObject root, String key) {
        List<Effect> result = new ArrayList<>();
        if (root.has(key)) {
            for (JsonElement element : root.getAsJsonArray(key)) {
                JsonObject entry = element.getAsJsonObject();
                int seconds = entry.get("seconds").getAsInt();
                int amplifier = entry.get("amplifier").getAsInt();
                if (seconds < 1 || seconds > 180 || amplifier < 0 || amplifier > 1) {
                    throw new IllegalStateException("Invalid consumable effect");
                }
                result.add(new Effect(effect(entry.get("effect").getAsString()), seconds, amplifier));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Every top-level key becomes a profile name matched against item registry paths, with
     * "cooked_meal" handled specially by profile(). Optional numeric fields default to 0 and
     * "healthy" to false; cooldownSeconds must be 30..600, hydration -2000..6000, heal 0..2,
     * painReliefSeconds 0..30, and group one of five fixed names.
     */
    private static Map<String, Profile> load() {
        try (InputStream input = ConsumableBenefits.class.getResourceAsStream(
                "/assets/lastdays/content/consumable_benefits.json")) {
            if (input == null) {
                throw new IllegalStateException("Missing consumable benefits");
            }
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Map<String, Profile> profiles = new HashMap<>();
            root.entrySet().forEach(entry -> {
                JsonObject value = entry.getValue().getAsJsonObject();
                List<MobEffect> cures = new ArrayList<>();
                if (value.has("cures")) {
                    value.getAsJsonArray("cures").forEach(element ->
                            cures.add(effect(element.getAsString())));
                }
                String group = value.get("group").getAsString();
                int cooldown = value.get("cooldownSeconds").getAsInt();
                int hydration = value.has("hydration") ? value.get("hydration").getAsInt() : 0;
                int heal = value.has("heal") ? value.get("heal").getAsInt() : 0;
                int pain = value.has("painReliefSeconds") ? value.get("painReliefSeconds").getAsInt() : 0;
                if (!Set.of("stimulant", "sugar", "recovery", "alcohol", "remedy").contains(group)
                        || cooldown < 30 || cooldown > 600 || hydration < -2000 || hydration > 6000
                        || heal < 0 || heal > 2 || pain < 0 || pain > 30) {
                    throw new IllegalStateException("Invalid consumable profile: " + entry.getKey());
                }
                profiles.put(entry.getKey(), new Profile(group, cooldown, hydration, heal, pain,
                        value.has("healthy") && value.get("healthy").getAsBoolean(),
                        effects(value, "effects"), effects(value, "drawbacks"),
                        List.copyOf(cures)));
            });
            return Map.copyOf(profiles);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns null for items outside the lastdays namespace or without an entry, which every
     * public method treats as "no profile".
     */
    private static Profile profile(ItemStack stack) {
        // Cooked meals share one profile regardless of the underlying item
        if (stack.m_41782_() && stack.m_41783_().m_128471_("LastDaysCooked")) {
            return PROFILES.get("cooked_meal");
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null || !key.m_135827_().equals("lastdays")
                ? null : PROFILES.get(key.m_135815_());
    }

    /**
     * Callers supply their own fallback, which is returned unchanged when the stack has no
     * profile.
     */
    public static int hydration(ItemStack stack, int fallback) {
        Profile value = profile(stack);
        return value == null ? fallback : value.hydration;
    }

    /**
     * The side flagged by f_46443_ always passes, leaving the decision to the other side. Zombies,
     * players failing m_6084_ or matching m_5833_, and unprofiled stacks are refused.
     */
    public static boolean canUseStimulant(Player player, ItemStack stack) {
        if (player.m_9236_().f_46443_) {
            return true;
        }
        if (ZombieRole.isZombie(player) || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        Profile value = profile(stack);
        if (value == null) {
            return false;
        }
        // Stored availability tick minus the current value; a group never used reads as 0, so the
        // result is negative and use is allowed.
        long remaining = player.getPersistentData()
                .m_128469_("LastDaysConsumableCooldowns").m_128454_(value.group)
                - player.m_20194_().m_129783_().m_46467_();
        if (remaining <= 0L) {
            return true;
        }
        if (player instanceof ServerPlayer server) {
            // Rounds the remaining ticks up to whole seconds, e.g. 21 ticks gives (21 + 19) / 20 =
            // 2.
            server.m_5661_(Component.m_237110_("message.lastdays.stimulant_cooldown",
                    (remaining + 19L) / 20L), true);
        }
        return false;
    }

    /**
     * Only fresh items give anything; non-fresh items return before hydration, drawbacks or
     * cooldown handling.
     */
    public static void apply(Player player, ItemStack consumed, boolean fresh, boolean drink) {
        Profile value = profile(consumed);
        if (value == null || !fresh || player.m_9236_().f_46443_ || !player.m_6084_()
                || player.m_5833_() || ZombieRole.isZombie(player)) {
            return;
        }
        // Drinks are skipped here, presumably because their hydration is handled on another path;
        // food subtracts its hydration from thirst, so a negative value raises thirst.
        if (!drink && value.hydration != 0) {
            player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .ifPresent(data -> data.subtractThirst(value.hydration));
        }
        // Drawbacks are applied before the cooldown check, so they land even when the group is
        // cooling down.
        for (Effect entry : value.drawbacks) {
            player.m_7292_(new MobEffectInstance(entry.effect, entry.seconds * 20, entry.amplifier));
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        CompoundTag cooldowns = player.getPersistentData()
                .m_128469_("LastDaysConsumableCooldowns");
        long availableAt = cooldowns.m_128454_(value.group);
        if (now < availableAt) {
            if (player instanceof ServerPlayer server) {
                server.m_5661_(Component.m_237110_("message.lastdays.food_bonus_cooldown",
                        (availableAt - now + 19L) / 20L), true);
            }
        } else {
            // One-element array so the lambdas below can set it while the variable stays
            // effectively final.
            boolean[] applied = {false};
            for (Effect entry : value.effects) {
                applied[0] |= player.m_7292_(new MobEffectInstance(entry.effect, entry.seconds * 20, entry.amplifier));
            }
            for (MobEffect cure : value.cures) {
                if (player.m_21023_(cure)) {
                    player.m_21195_(cure);
                    applied[0] = true;
                }
            }
            // Only extends relief: a longer pain relief already running is never shortened, and
            // nothing happens unless the player is fractured and the TRAUMA rule is active.
            if (value.painRelief > 0) {
                player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
                    if (data.fractured() && LastDaysRules.enabled(player.m_9236_())
                            && LastDaysRules.rules(player.m_9236_())
                                    .m_46207_(LastDaysRules.TRAUMA)
                            && data.painReliefTicks() < value.painRelief * 20) {
                        data.setPainReliefTicks(value.painRelief * 20);
                        applied[0] = true;
                    }
                });
            }
            // Profiles not marked healthy heal unconditionally. Healthy ones need no bleeding, the
            // m_38702_ value at least 12, and thirst at or below 5000 unless the thirst rule is
            // off; a missing capability blocks healing.
            if (value.heal > 0 && player.m_21223_() < player.m_21233_()) {
                boolean healthy = !value.healthy || player.getCapability(
                        LastDaysCapabilities.PLAYER_DATA).map(data ->
                        data.bleeding() == 0 && player.m_36324_().m_38702_() >= 12
                                && (!LastDaysRules.enabled(player.m_9236_())
                                || !LastDaysRules.rules(player.m_9236_())
                                        .m_46207_(LastDaysRules.THIRST)
                                || data.thirst() <= 5000)).orElse(false);
                if (healthy) {
                    float previous = player.m_21223_();
                    player.m_5634_(value.heal);
                    // Compares health before and after so that healing which changes nothing does
                    // not count as applied.
                    if (player.m_21223_() > previous) {
                        applied[0] = true;
                        player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                .ifPresent(LastDaysPlayerData::healingPulse);
                    }
                }
            }
            // The cooldown starts only when some effect, cure, relief or heal took hold; e.g. a
            // 30-second cooldown sets now + 600.
            if (applied[0]) {
                cooldowns.m_128356_(value.group, now + value.cooldown * 20L);
                player.getPersistentData().m_128365_("LastDaysConsumableCooldowns", cooldowns);
            }
        }
        // Syncs even when the bonus was blocked, since thirst may still have changed.
        if (player instanceof ServerPlayer server) {
            LastDaysNetwork.syncLocalStats(server);
        }
    }

    /**
     * Appends lines in a fixed order: benefits in blue, hydration in aqua or red, drawbacks in
     * red, and conditions and the shared cooldown in gray.
     */
    public static void tooltip(ItemStack stack, List<Component> lines) {
        Profile value = profile(stack);
        if (value == null) {
            return;
        }
        for (Effect entry : value.effects) {
            // The amplifier is shown one higher, so amplifier 0 reads as level 1.
            lines.add(Component.m_237110_("tooltip.lastdays.consumable_effect",
                    entry.effect.m_19482_(), entry.amplifier + 1, entry.seconds)
                    .m_130940_(ChatFormatting.BLUE));
        }
        if (value.heal > 0) {
            lines.add(Component.m_237110_("tooltip.lastdays.food_heal", value.heal)
                    .m_130940_(ChatFormatting.BLUE));
        }
        if (value.healthy) {
            lines.add(Component.m_237115_("tooltip.lastdays.food_heal_conditions").m_130940_(ChatFormatting.GRAY));
        }
        if (value.painRelief > 0) {
            lines.add(Component.m_237110_("tooltip.lastdays.food_pain_relief", value.painRelief)
                    .m_130940_(ChatFormatting.BLUE));
        }
        for (MobEffect cure : value.cures) {
            lines.add(Component.m_237110_("tooltip.lastdays.food_cure", cure.m_19482_())
                    .m_130940_(ChatFormatting.BLUE));
        }
        if (!value.cures.isEmpty()) {
            lines.add(Component.m_237115_("tooltip.lastdays.food_no_virus_cure").m_130940_(ChatFormatting.GRAY));
        }
        if (value.hydration != 0) {
            lines.add(Component.m_237110_("tooltip.lastdays.food_hydration",
                    (value.hydration > 0 ? "+" : "") + value.hydration / 100)
                    .m_130940_(value.hydration > 0 ? ChatFormatting.AQUA : ChatFormatting.RED));
        }
        for (Effect entry : value.drawbacks) {
            lines.add(Component.m_237110_("tooltip.lastdays.consumable_effect",
                    entry.effect.m_19482_(), entry.amplifier + 1, entry.seconds)
                    .m_130940_(ChatFormatting.RED));
        }
        lines.add(Component.m_237110_("tooltip.lastdays.food_shared_cooldown",
                value.cooldown, Component.m_237115_("consumable.lastdays.group." + value.group))
                .m_130940_(ChatFormatting.GRAY));
        if (stack.m_41720_() instanceof RottenFoodItem) {
            lines.add(Component.m_237115_("tooltip.lastdays.food_fresh_only").m_130940_(ChatFormatting.GRAY));
        }
    }

    private record Effect(MobEffect effect, int seconds, int amplifier) {
    }

    private record Profile(String group, int cooldown, int hydration, int heal, int painRelief,
            boolean healthy, List<Effect> effects, List<Effect> drawbacks, List<MobEffect> cures) {
    }
}
