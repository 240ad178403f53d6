/*
 * Runs a zombie-virus disease on top of the persistent per-player data: bite() starts an infection
 * when a qualifying attacker lands a bite, tick() drives update() once per server tick, and cure()
 * ends it. The infection is a tick counter that stage() maps against duration() to stages 1 to 4,
 * and each stage brings a chat warning, a movement penalty, extra thirst or damage. A
 * "LastDaysNextVirusExposure" value in the player's persistent data is shared by bite() and
 * cure(), so a fresh exposure is ignored until that world time has passed. When the counter
 * reaches the full duration, the player either turns through ZombieRole or takes lethal damage.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Native Minecraft zombie infection rebuilt on top of persistent Last Days player data. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class Infection {
    /**
     * Fixed id of the speed modifier, so movement() can find, replace or remove the modifier it
     * added earlier without touching modifiers from other sources.
     */
    private static final UUID SICKNESS_SPEED = UUID.fromString("97e79cd3-92c1-4dd3-88bf-283561b26c5e");

    private Infection() { }

    /** Whether the item id names one of the drugs that act on the disease. */
    public static boolean medicine(String medicine) {
        return medicine.equals("med_antiseptic") || medicine.equals("med_antiviral");
    }

    public static boolean enabled(Player player) {
        return LastDaysRules.enabled(player.m_9236_())
            && LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.VIRUS);
    }

    /**
     * Converts the VIRUS_MINUTES rule, clamped to 10..1440, into ticks at 1200 ticks per minute,
     * so 10 gives 12000 and the maximum of 1,728,000 still fits in an int.
     */
    public static int duration(Player player) {
        return LastDaysRules.bounded(player.m_9236_(), LastDaysRules.VIRUS_MINUTES, 10, 1440) * 1200;
    }

    /**
     * Maps elapsed ticks to a stage by percentage of the duration: below 10% is 1, below 40% is 2,
     * below 80% is 3, otherwise 4, and 0 or fewer ticks is 0. With duration 12000, ticks 1200 give
     * 10% and stage 2, and 9600 give 80% and stage 4.
     */
    public static int stage(int ticks, int duration) {
        if (ticks <= 0) return 0;
        // The long multiply keeps ticks*100 from overflowing, and max(1, ...) prevents division by
        // zero.
        long percent = ticks * 100L / Math.max(1, duration);
        return percent < 10 ? 1 : percent < 40 ? 2 : percent < 80 ? 3 : 4;
    }

    /**
     * Antiviral treats any active infection, but antiseptic only works while the infection is
     * still in stage 1. Zombie-role players, players with the virus disabled, and players without
     * the data capability are never treatable.
     */
    public static boolean treatable(Player patient, String medicine) {
        return !ZombieRole.isZombie(patient) && enabled(patient)
            && patient.getCapability(LastDaysCapabilities.PLAYER_DATA).map(d -> d.infectionTicks() > 0
                && (medicine.equals("med_antiviral")
                    || medicine.equals("med_antiseptic") && stage(d.infectionTicks(), duration(patient)) == 1)).orElse(false);
    }

    public static void cure(Player patient, LastDaysPlayerData data) {
        data.setInfectionTicks(0);
        data.setInfectionNotice(0);
        movement(patient, 0);
        // Sets the next allowed exposure to the overworld time plus 6000 ticks, which bite()
        // checks before it will infect again.
        if (patient.m_20194_() != null) {
            patient.getPersistentData().m_128356_("LastDaysNextVirusExposure", patient.m_20194_().m_129783_().m_46467_() + 6000L);
        }
        if (!data.zombieRole()) {
            patient.m_5661_(Component.m_237113_("Вирус вылечен."), true);
        }
    }

    /**
     * Lowest priority, so the damage amount has already been adjusted by other listeners before
     * the amount > 0 check.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bite(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_ || event.getAmount() <= 0 || !enabled(player)
            || ZombieRole.isZombie(player) || player.m_7500_() || player.m_5833_()) return;
        DamageSource source = event.getSource();
        Entity attacker = source.m_7639_();
        // Only counts damage where the source reports the same entity for both of its entity
        // lookups.
        if (source.m_7640_() != attacker) return;
        boolean vanillaZombie = attacker instanceof Zombie && !(attacker instanceof ZombifiedPiglin);
        boolean survivorZombie = attacker instanceof Player hunter && ZombieRole.active(hunter);
        boolean thrall = attacker instanceof InfectedEntity;
        // Continues only for one of the three attacker kinds, and only if the damage has the first
        // checked type or comes from an active zombie-role player dealing the second checked type.
        if (!(vanillaZombie || survivorZombie || thrall)
            || !source.m_276093_(DamageTypes.f_268566_) && (!(attacker instanceof Player) || !ZombieRole.active((Player) attacker) || !source.m_276093_(DamageTypes.f_268464_))) return;
        int chance = LastDaysRules.bounded(player.m_9236_(), LastDaysRules.VIRUS_CHANCE, 0, 100);
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            long now = player.m_20194_().m_129783_().m_46467_();
            // Already-infected players are skipped, so repeat bites never restart the disease
            // clock.
            if (data.infectionTicks() > 0 || now < player.getPersistentData().m_128454_("LastDaysNextVirusExposure")) return;
            // The 300-tick cooldown is set before the roll, so a bite that fails to infect still
            // blocks the rolls that follow for that window.
            player.getPersistentData().m_128356_("LastDaysNextVirusExposure", now + 300L);
            // With chance 0 no roll succeeds, and with 100 every roll does.
            if (player.m_217043_().m_188503_(100) < chance) {
                data.setInfectionTicks(1);
                // The notice is set to 1 together with the first tick, so update() does not repeat
                // the stage-1 warning that is sent here.
                data.setInfectionNotice(1);
                player.m_5661_(Component.m_237113_("Укус заражённого. Срочно обработайте рану антисептиком; позже потребуется противовирусное средство."), false);
            }
        });
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_ || !event.player.m_6084_()) return;
        event.player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> update(event.player, data));
    }

    public static void update(Player player, LastDaysPlayerData data) {
        // On every early exit the speed modifier is cleared, so a paused or absent infection
        // leaves no slowdown behind.
        if (!enabled(player) || data.zombieRole() || player.m_7500_() || player.m_5833_() || !player.m_6084_()) {
            movement(player, 0); return;
        }
        if (data.infectionTicks() == 0) { movement(player, 0); return; }
        data.setInfectionTicks(data.infectionTicks() + 1);
        int stage = stage(data.infectionTicks(), duration(player));
        // infectionNotice records the highest stage already announced, so each stage's message is
        // sent only once even though update() runs every tick.
        if (stage > data.infectionNotice()) {
            data.setInfectionNotice(stage);
            String message = switch (stage) {
                case 2 -> "Началась лихорадка. Антисептик уже не поможет: ищите противовирусное средство.";
                case 3 -> "Вирус усиливается: слабость и жажда. Нужна медицинская помощь.";
                default -> "Критическое заражение. Срочно примените противовирусное средство!";
            };
            player.m_5661_(Component.m_237113_(message), false);
        }
        movement(player, stage);
        // Every 20 ticks from stage 2 on, thirst grows by 2 if the THIRST rule is on. For example,
        // the counter at 4820 with duration 12000 is in stage 3 and adds 2.
        if (stage >= 2 && data.infectionTicks() % 20 == 0 && LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.THIRST)) {
            data.addThirst(2);
        }
        if (data.infectionTicks() >= duration(player)) {
            // Reaching the full duration turns the player if ZombieRole.turn succeeds, and
            // otherwise deals Float.MAX_VALUE damage. Before that point, stage 4 deals 1 damage
            // every 200 ticks.
            if (!ZombieRole.turn(player, data)) {
                player.m_6469_(player.m_269291_().m_287172_(), Float.MAX_VALUE);
            }
        } else if (stage == 4 && data.infectionTicks() % 200 == 0) {
            player.m_6469_(player.m_269291_().m_269425_(), 1.0f);
        }
    }

    private static void movement(Player player, int stage) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        AttributeModifier old = speed.m_22111_(SICKNESS_SPEED);
        // The multiplier is -0.30 in stage 4 and -0.15 in stage 3, and stages 0 to 2 remove it.
        double wanted = stage >= 4 ? -0.30D : stage >= 3 ? -0.15D : 0.0D;
        // A modifier with a stale amount is removed first, so the add below installs the new
        // amount under the same id.
        if (old != null && old.m_22218_() != wanted) speed.m_22120_(SICKNESS_SPEED);
        if (wanted != 0.0D && speed.m_22111_(SICKNESS_SPEED) == null) {
            speed.m_22118_(new AttributeModifier(SICKNESS_SPEED, "Last Days virus weakness", wanted, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        if (stage >= 3) player.m_6858_(false);
    }
}
