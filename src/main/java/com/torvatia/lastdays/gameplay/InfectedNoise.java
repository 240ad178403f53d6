/*
 * Turns gunshots and player movement into noises that pull nearby infected toward a point. shot
 * throttles each shooter through its persistent data: a 10-tick cooldown, then a responder budget
 * refilled once per 100-tick burst, which it passes to emitBounded as a cap and then reduces by
 * the number of infected actually alerted. emit applies the configured responder cap directly.
 * emitBounded ranks live infected by a height-weighted distance, raycasts from the source to each,
 * shortens reach when the ray is blocked, and calls hearNoise on the nearest eligible ones.
 * movement emits a 16-block noise every 20 ticks for qualifying players.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.InfectedEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class InfectedNoise {
    private InfectedNoise() {
    }

    public static void shot(LivingEntity shooter, ItemStack weapon, boolean suppressed) {
        // Players matching either m_7500_ or m_5833_ make no noise and do not consume cooldown or
        // budget.
        if (shooter instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            return;
        }
        if (shooter.m_9236_().f_46443_) {
            return;
        }
        long time = shooter.m_9236_().m_46467_();
        CompoundTag data = shooter.getPersistentData();
        // A stored time of 100 blocks shots at ticks 100 to 109; the time >= stored guard means a
        // stored value ahead of the clock never blocks.
        if (data.m_128441_("LastDaysGunshotNoiseAt")
            && time >= data.m_128454_("LastDaysGunshotNoiseAt")
            && time - data.m_128454_("LastDaysGunshotNoiseAt") < 10L) {
            return;
        }
        data.m_128356_("LastDaysGunshotNoiseAt", time);
        ResourceLocation identifier = ForgeRegistries.ITEMS.getKey(weapon.m_41720_());
        // The registry path "weapon_crossbow" always gives 8, suppressed weapons give 18, and
        // others use the rule clamped to 8..96; a null key falls through to the last two cases.
        int radius = identifier != null && identifier.m_135815_().equals("weapon_crossbow")
            ? 8
            : suppressed
                ? 18
                : LastDaysRules.bounded(shooter.m_9236_(), LastDaysRules.GUNSHOT_RADIUS, 8, 96);
        // The window is measured from the burst's first shot, not the latest one: a burst started
        // at tick 0 refills at tick 101 even if shots kept coming.
        if (!data.m_128441_("LastDaysNoiseBurst") || time - data.m_128454_("LastDaysNoiseBurst") > 100L) {
            data.m_128356_("LastDaysNoiseBurst", time);
            data.m_128405_(
                "LastDaysNoiseBudget",
                LastDaysRules.bounded(shooter.m_9236_(), LastDaysRules.NOISE_RESPONDERS, 1, 32)
            );
        }
        int budget = data.m_128451_("LastDaysNoiseBudget");
        // Once the budget is spent, shots stay silent until the burst window resets.
        if (budget <= 0) {
            return;
        }
        int spent = emitBounded(
            shooter.m_9236_(),
            shooter.m_20182_(),
            Math.min(radius, LastDaysRules.bounded(shooter.m_9236_(), LastDaysRules.GUNSHOT_RADIUS, 8, 96)),
            budget
        );
        data.m_128405_("LastDaysNoiseBudget", Math.max(0, budget - spent));
    }

    public static void emit(Level level, Vec3 source, int radius) {
        emitBounded(level, source, radius, LastDaysRules.bounded(level, LastDaysRules.NOISE_RESPONDERS, 1, 32));
    }

    private static int emitBounded(Level level, Vec3 source, int radius, int responders) {
        // Returns 0 in every excluded case, so shot then leaves the budget unchanged.
        if (!(level instanceof ServerLevel server)
            || !LastDaysRules.enabled(level)
            || !LastDaysRules.rules(level).m_46207_(LastDaysRules.INFECTED)) {
            return 0;
        }
        // Clamps into 0..96; a negative radius becomes 0, so only infected at the source itself
        // can match.
        int maximumRadius = Math.max(0, Math.min(96, radius));
        List<InfectedEntity> nearby = server.m_6443_(
            InfectedEntity.class,
            new AABB(source, source).m_82400_(maximumRadius),
            entity -> entity.m_6084_() && acousticDistanceSquared(entity, source) <= maximumRadius * maximumRadius
        );
        // Sorting nearest first spends a limited budget on the closest listeners.
        nearby.sort(Comparator.comparingDouble(entity -> acousticDistanceSquared(entity, source)));
        int spent = 0;
        int checked = 0;
        // Takes the lower of the caller's cap and the rule, so shot's remaining budget can only
        // lower the count.
        int limit = Math.min(responders, LastDaysRules.bounded(level, LastDaysRules.NOISE_RESPONDERS, 1, 32));
        for (InfectedEntity infected : nearby) {
            checked++;
            // checked counts every candidate, including those that fail the reach test, so at most
            // 32 raycasts run per noise.
            if (checked > 32 || spent >= limit) {
                break;
            }
            // The ray starts 1.2 blocks above the source, is stopped by block colliders, ignores
            // fluids and goes to the infected's m_146892_ point.
            Vec3 ear = source.m_82520_(0.0D, 1.2D, 0.0D);
            BlockHitResult hit = server.m_45547_(new ClipContext(
                ear,
                infected.m_146892_(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                infected
            ));
            // Blocked line of sight muffles the noise to a third of its reach.
            double reachable = hit.m_6662_() == HitResult.Type.MISS ? maximumRadius : maximumRadius / 3.0D;
            // With radius 18 and a blocked ray, reach is 6, so an infected 10 blocks away is
            // skipped and not counted as spent.
            if (acousticDistanceSquared(infected, source) <= reachable * reachable) {
                infected.hearNoise(source);
                spent++;
            }
        }
        return spent;
    }

    /**
     * Vertical offset is tripled, so noise spreads poorly across floors: 3 blocks sideways and 4
     * up give 9 + 144 = 153, about 12.4 blocks.
     */
    private static double acousticDistanceSquared(InfectedEntity infected, Vec3 source) {
        double x = infected.m_20185_() - source.f_82479_;
        double z = infected.m_20189_() - source.f_82481_;
        double y = (infected.m_20186_() - source.f_82480_) * 3.0D;
        return x * x + y * y + z * z;
    }

    @SubscribeEvent
    public static void movement(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Runs only in the END phase, on levels without f_46443_ set, and on every 20th value of
        // f_19797_.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_ || player.f_19797_ % 20 != 0) {
            return;
        }
        if (player.m_20142_() && !player.m_7500_() && !player.m_5833_()) {
            emit(player.m_9236_(), player.m_20182_(), 16);
        }
    }
}
