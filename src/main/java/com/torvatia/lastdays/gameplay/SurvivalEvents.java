/*
 * Server-side survival rules for players, driven by Forge events. Each end-of-tick player update
 * runs the rescue tick and then, when LastDaysRules.enabled holds, player start-up and the advance
 * step. Damage events may set a fracture or bleeding, and death drops are extended with stored
 * equipment and handed to the corpse logic. All three handlers read and write the same per-player
 * data capability. The fracture slowdown is tracked through one fixed modifier UUID so it can be
 * found and removed later.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.SharedInventoryMenu;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class SurvivalEvents {
    /**
     * A fixed UUID lets updateMovement find the same modifier on later ticks, so it can skip
     * re-adding it and can remove it.
     */
    private static final UUID FRACTURE_MODIFIER = UUID.fromString("c48d014a-b41c-44af-8ab2-aab8a1b5a37c");

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase counts, so the work runs once per tick, and only for server players
        // for whom m_6084_ holds.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !player.m_6084_()) return;
        // The rescue tick runs before the capability lookup and the rules check, so it runs even
        // with the mod's rules off.
        StoryService.tickRescue(player);
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            // With the rules off, counters do not advance, but thermal state still updates and
            // passing trauma=false removes any fracture slowdown left from when the rules were on.
            if (!LastDaysRules.enabled(player.m_9236_())) {
                data.setSpawnGraceTicks(0);
                ThermalSurvival.update(player, data);
                updateMovement(player, data, false);
                return;
            }
            PlayerStart.initialize(player, data);
            advance(player, data);
        });
    }

    /**
     * One survival step for a single player; the caller passes that player's own capability data.
     * Counters advance first, so the modulo checks below see the new survivalTicks value.
     */
    public static void advance(ServerPlayer player, LastDaysPlayerData data) {
        // Zombie-role players, and players for whom m_7500_ or m_5833_ holds, get only thermal
        // updates and removal of the slowdown; thirst, healing and grace are frozen.
        if (data.zombieRole()) { ThermalSurvival.update(player, data); updateMovement(player, data, false); return; }
        if (player.m_7500_() || player.m_5833_()) { ThermalSurvival.update(player, data); updateMovement(player, data, false); return; }
        data.advanceSurvivalTick();
        data.tickHealing();
        if (data.spawnGraceTicks() > 0) data.setSpawnGraceTicks(data.spawnGraceTicks() - 1);
        // A persistent NBT flag requests bleeding. Math.max raises 0 to 1 but keeps any higher
        // level, and removing the flag makes it fire once.
        if (player.getPersistentData().m_128471_("LastDaysBleeding")) { data.setBleeding(Math.max(1, data.bleeding())); player.getPersistentData().m_128473_("LastDaysBleeding"); }
        boolean trauma = LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.TRAUMA);
        // With the trauma rule off, all injury state is wiped every tick, so turning the rule off
        // ends existing fractures and bleeding.
        if (!trauma) { data.setBleeding(0); data.setFractured(false); data.setPainReliefTicks(0); }
        if (trauma) SurvivalRecovery.bleeding(player, data);
        // This runs after the wipe, so a fracture cleared above also loses its speed modifier on
        // this same tick.
        updateMovement(player, data, trauma);
        // The countdown comes after updateMovement, so the tick on which relief reaches 0 still
        // counts as relieved, and the slowdown returns the next tick.
        if (data.painReliefTicks() > 0) data.setPainReliefTicks(data.painReliefTicks() - 1);
        boolean thirstEnabled = LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.THIRST);
        // Thirst grows once per 20 survival ticks by the rate clamped to 0..100, doubled when
        // m_20142_ holds. Rate 10 taking thirst from 5995 to 6005 crosses 6000, and the first
        // warning fires once, only on that crossing.
        if (thirstEnabled && data.survivalTicks() % 20 == 0) {
            int before = data.thirst();
            int rate = LastDaysRules.bounded(player.m_9236_(), LastDaysRules.THIRST_RATE, 0, 100);
            data.addThirst(rate * (player.m_20142_() ? 2 : 1));
            if (before < 6000 && data.thirst() >= 6000) warning(player, "Вы хотите пить. Найдите воду.");
            if (before < 8500 && data.thirst() >= 8500) warning(player, "Сильное обезвоживание. Срочно выпейте воду.");
        }
        // At 8500 or more, m_6858_(false) is called on every tick, not only on the 20-tick step.
        if (thirstEnabled && data.thirst() >= 8500) {
            player.m_6858_(false);
        }
        // At maximum thirst, 1.0 damage is dealt only on ticks where survivalTicks() is exactly 0.
        if (thirstEnabled && data.thirst() >= LastDaysPlayerData.MAX_THIRST && data.survivalTicks() == 0) player.m_6469_(player.m_269291_().m_269064_(), 1.0F);
        ThermalSurvival.update(player, data);
        SurvivalRecovery.rest(player, data);
        // Client stats sync on the same 20-tick step as thirst.
        if (data.survivalTicks() % 20 == 0) LastDaysNetwork.syncLocalStats(player);
    }

    /**
     * Keeps the modifier's presence in line with the impaired state, which needs trauma on, a
     * fracture, and no pain relief left.
     */
    private static void updateMovement(ServerPlayer player, LastDaysPlayerData data, boolean trauma) {
        AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
        if (movement == null) return;
        boolean impaired = trauma && data.fractured() && data.painReliefTicks() == 0;
        if (!impaired && movement.m_22111_(FRACTURE_MODIFIER) != null) {
            movement.m_22120_(FRACTURE_MODIFIER);
        }
        if (impaired) {
            if (movement.m_22111_(FRACTURE_MODIFIER) == null) {
                // MULTIPLY_TOTAL with -0.55 scales the final speed by 0.45, so 0.1 becomes 0.045.
                // The null check keeps it from being added twice.
                movement.m_22118_(new AttributeModifier(FRACTURE_MODIFIER, "Last Days fracture",
                        -0.55D, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
            player.m_6858_(false);
        }
    }

    /**
     * LOWEST priority means the amount read here is the one left after other handlers have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void injury(LivingDamageEvent event) {
        // Exits for non-server players, rules or trauma off, players for whom m_7500_ or m_5833_
        // holds, zombies, and non-positive damage.
        if (!(event.getEntity() instanceof ServerPlayer player) || !LastDaysRules.enabled(player.m_9236_()) || !LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.TRAUMA) || player.m_7500_() || player.m_5833_() || ZombieRole.isZombie(player) || event.getAmount() <= 0.0F) return;
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            // Tagged damage of 6.0 or more fractures the player. This branch is tested first, so a
            // hit that fits both only fractures.
            if (event.getSource().m_269533_(DamageTypeTags.f_268549_) && event.getAmount() >= 6.0F) {
                data.setFractured(true);
                warning(player, "Перелом ноги. Используйте шину; морфин временно облегчит боль.");
            } else if (event.getSource().m_7639_() instanceof LivingEntity && event.getAmount() >= 0.5F && (event.getSource().m_269533_(DamageTypeTags.f_268524_) || event.getSource().m_276093_(DamageTypes.f_268566_) || event.getSource().m_276093_(DamageTypes.f_268464_)) && player.f_8924_.m_129783_().m_46467_() >= player.getPersistentData().m_128454_("LastDaysNextWoundTick") && player.m_217043_().m_188503_(100) < LastDaysRules.bounded(player.m_9236_(), LastDaysRules.BLEEDING_CHANCE, 0, 100)) {
                // Bleeding needs a living source, at least 0.5 damage, one of the listed kinds,
                // the cooldown tick reached, and a 0..99 roll below the clamped chance (chance 25
                // passes on 0–24). The cooldown is set 400 ticks ahead even when already bleeding.
                player.getPersistentData().m_128356_("LastDaysNextWoundTick",
                        player.f_8924_.m_129783_().m_46467_() + 400L);
                // Returning here also skips the stats sync below.
                if (data.bleeding() > 0) return;
                data.setBleeding(1);
                warning(player, "Кровотечение. Используйте бинт или тряпку.");
            }
            LastDaysNetwork.syncLocalStats(player);
        });
    }

    private static void warning(ServerPlayer player, String text) {
        if (!(player instanceof FakePlayer)) {
            player.m_5661_(Component.m_237113_(text), true);
        }
    }

    /**
     * Runs last so that it sees the drop list after other handlers have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Closing an open shared menu may drop items. captureDrops points those into this event's
        // list, and finally restores the earlier target even if closing throws.
        if (player.f_36096_ instanceof SharedInventoryMenu) {
            Collection<ItemEntity> menuDrops = player.captureDrops(event.getDrops());
            try { player.m_6915_(); } finally { player.captureDrops(menuDrops); }
        }
        // The equipment and corpse steps need life rules active and GameRules.f_46133_ false.
        if (!LastDaysRules.lifeActive(player.m_9236_()) || LastDaysRules.rules(player.m_9236_()).m_46207_(GameRules.f_46133_)) return;
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            CorpseLifecycle.collectPlayerEquipment(player, data);
            // Each non-empty equipment slot becomes a copied ItemEntity at the player's position.
            // Clearing afterwards stops the same equipment from being dropped again.
            for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) {
                ItemStack copy = data.getExtraStack(i);
                if (copy.m_41619_()) continue;
                ItemEntity stored = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), copy.m_41777_());
                stored.m_32060_();
                event.getDrops().add(stored);
            }
            data.clearEquipment();
        });
        // Loot lifetime in minutes, clamped to 1..1440, applies to the whole list, including menu
        // and equipment drops.
        DeathLoot.configure(event.getDrops(), LastDaysRules.bounded(player.m_9236_(), LastDaysRules.DEATH_LOOT_MINUTES, 1, 1440));
        // The event is cancelled only when capture succeeds and leaves no drops.
        if (CorpseLifecycle.capture(player, event.getDrops()) && event.getDrops().isEmpty()) event.setCanceled(true);
    }
}
