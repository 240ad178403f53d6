/*
 * Answers a radio use with up to three spoken reports on nearby world events, each with kind,
 * compass direction, rounded distance and phase. send first applies a per-player radio cooldown.
 * It then rejects the wrong dimension or disabled events, and filters and sorts the battles that
 * WorldEvents holds. point supplies the position used for distance, ordering and bearing, so a
 * moving carrier is followed instead of the fixed center.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.registry.LDItems;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Radio reports of the nearest world events, with direction, distance and phase. */
public final class RadioReports {
    private RadioReports() {}

    /**
     * Uses the carrier's current position while b.carrier() is set and world.m_8791_ finds a
     * LivingEntity passing e.m_6084_(); otherwise falls back to b.center().
     */
    private static BlockPos point(ServerLevel world, WorldEvents.Battle b) {
        if (b.carrier() != null && world.m_8791_(b.carrier()) instanceof LivingEntity e && e.m_6084_()) {
            return e.m_20183_();
        }
        return b.center();
    }

    public static void send(ServerPlayer player) {
        // When the radio item is already flagged, nothing is sent, and the 100 set on the next
        // line is not renewed; this stops repeated use from flooding chat.
        if (player.m_36335_().m_41519_(LDItems.ITEMS_BY_NAME.get("item_radio").get())) return;
        player.m_36335_().m_41524_(LDItems.ITEMS_BY_NAME.get("item_radio").get(), 100);
        ServerLevel world = player.m_284548_();
        // Only the level matching Level.f_46428_ with world events enabled gets reports; anywhere
        // else the player hears the silent message.
        if (world.m_46472_() != Level.f_46428_ || !WorldEvents.enabled(world)) {
            player.m_213846_(Component.m_237115_("utility.lastdays.radio_silent"));
            return;
        }
        // Skips cooldown-phase battles, and skips caravans and rescues whose rules are off. It
        // keeps battles whose squared distance is at most 1024 squared (within 1024 blocks,
        // without a square root), sorts them nearest first and keeps three.
        List<WorldEvents.Battle> active = WorldEvents.get(world).battles().stream()
                .filter(b -> b.phase() != WorldEvents.Phase.COOLDOWN)
                .filter(b -> b.kind() != WorldEvents.Kind.CARAVAN || LastDaysRules.rules(world).m_46207_(LastDaysRules.CARAVANS))
                .filter(b -> b.kind() != WorldEvents.Kind.RESCUE || WorldEvents.rescueEnabled(world))
                .filter(b -> point(world, b).m_123331_(player.m_20183_()) <= 1024.0 * 1024.0)
                .sorted(Comparator.comparingDouble(b -> point(world, b).m_123331_(player.m_20183_())))
                .limit(3).toList();
        if (active.isEmpty()) {
            player.m_213846_(Component.m_237115_("utility.lastdays.radio_silent"));
            return;
        }
        for (WorldEvents.Battle b : active) {
            BlockPos target = point(world, b);
            double dx = target.m_123341_() - player.m_20185_();
            double dz = target.m_123343_() - player.m_20189_();
            // With -z as north, atan2(dx, -dz) gives clockwise degrees from north. For example,
            // dx=100, dz=0 gives 90, which is E. A bearing of 350 gives 350/45=7.78, which rounds
            // to 8, and 8 % 8 = 0 wraps back to N.
            double bearing = (Math.toDegrees(Math.atan2(dx, -dz)) + 360.0) % 360.0;
            String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
            String kind = switch (b.kind()) {
                case SUPPLY_BATTLE -> "utility.lastdays.radio_battle";
                case CARAVAN -> "utility.lastdays.radio_caravan";
                case RESCUE -> "utility.lastdays.radio_rescue";
            };
            // Rounds the horizontal distance to the nearest 50. For example, 130 gives 2.6, which
            // rounds to 3, so 150; 20 rounds to 0, which the Math.max below raises to 50.
            int distance = (int) (Math.round(Math.sqrt(dx * dx + dz * dz) / 50.0) * 50L);
            // WARNING phase is reported as a warning; every other phase left after the cooldown
            // filter is reported as active.
            player.m_213846_(Component.m_237110_("utility.lastdays.radio_report", Component.m_237115_(kind),
                    Component.m_237115_("utility.lastdays.direction." + names[(int) Math.round(bearing / 45.0) % 8]),
                    Math.max(50, distance), Component.m_237115_(b.phase() == WorldEvents.Phase.WARNING
                    ? "utility.lastdays.radio_warning" : "utility.lastdays.radio_active")));
        }
    }
}
