/*
 * Moves a player who wakes from a tent block to a clear spot beside it, so they are not left
 * inside the tent's drawn shape. The wake-up event records the tent position per player in a
 * weak-keyed map. On that player's next start-phase tick while awake, the entry is taken out and
 * find searches outward for a safe spot outside the tent's footprint box. The player is then
 * placed there, facing away from the tent.
 */
package com.torvatia.lastdays.gameplay;

import com.google.common.collect.MapMaker;
import com.torvatia.lastdays.block.LegacyTentBlock;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class TentExit {
    private TentExit() {}
    private record Waking(ServerLevel world, BlockPos tent) {}
    /**
     * Weak keys let an entry disappear with its player object if tick never consumes it.
     */
    private static final Map<ServerPlayer, Waking> WAKING = new MapMaker().weakKeys().makeMap();

    /**
     * The box is offset per facing around the tent block and runs from one block below to four
     * above; any facing other than east, south or west gets the north-style box.
     */
    public static AABB footprint(BlockState state, BlockPos tent) {
        double west, east, north, south;
        switch (state.m_61143_(LegacyTentBlock.FACING)) {
            case EAST -> { west = -2.26; east = 4.15; north = -1.01; south = 2.01; }
            case SOUTH -> { west = -1.01; east = 2.01; north = -2.26; south = 4.15; }
            case WEST -> { west = -2.4; east = 4.01; north = -1.01; south = 2.01; }
            default -> { west = -1.01; east = 2.01; north = -2.90; south = 3.51; }
        }
        return new AABB(tent.m_123341_() + west, tent.m_123342_() - 1, tent.m_123343_() + north,
                tent.m_123341_() + east, tent.m_123342_() + 4, tent.m_123343_() + south);
    }

    public static Optional<Vec3> find(ServerLevel world, BlockPos tent, EntityType<?> type) {
        // Checking that the chunk is loaded first keeps the lookup from loading distant terrain.
        if (!world.m_46805_(tent) || !(world.m_8055_(tent).m_60734_() instanceof LegacyTentBlock)) return Optional.empty();
        AABB bed = footprint(world.m_8055_(tent), tent);
        // Searches square rings of radius 1 to 6, nearest first, visiting only each ring's border
        // cells (8 at radius 1, 48 at radius 6); each cell tries the tent's level, then one up,
        // then one down.
        for (int ring = 1; ring <= 6; ++ring)
            for (int x = -ring; x <= ring; ++x)
                for (int z = -ring; z <= ring; ++z) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                    for (int y : new int[] {0, 1, -1}) {
                        BlockPos candidate = tent.m_7918_(x, y, z);
                        if (!SpawnSafety.safeAt(world, candidate)) continue;
                        Vec3 feet = Vec3.m_82539_(candidate);
                        AABB body = type.m_20680_().m_20393_(feet);
                        // The body must clear the footprint on X or Z, with height ignored, and
                        // must also hit no block collision; the first candidate passing both is
                        // returned.
                        if (body.f_82291_ <= bed.f_82288_ || body.f_82288_ >= bed.f_82291_ || body.f_82293_ <= bed.f_82290_ || body.f_82290_ >= bed.f_82293_)
                            if (world.m_45756_(null, body)) return Optional.of(feet);
                    }
                }
        return Optional.empty();
    }

    @SubscribeEvent public static void waking(PlayerWakeUpEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) player.m_21257_().ifPresent(pos -> {
            if (player.m_284548_().m_46805_(pos) && player.m_284548_().m_8055_(pos).m_60734_() instanceof LegacyTentBlock)
                WAKING.put(player, new Waking(player.m_284548_(), pos.m_7949_()));
        });
    }
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player) || player.m_5803_()) return;
        // Removing the entry first means each wake is handled once, even if the world changed, the
        // player died or no exit exists.
        Waking waking = WAKING.remove(player);
        if (waking == null || waking.world() != player.m_284548_() || !player.m_6084_()) return;
        BlockPos tent = waking.tent();
        find(player.m_284548_(), tent, player.m_6095_()).ifPresent(feet -> {
            Vec3 away = feet.m_82546_(Vec3.m_82539_(tent));
            // Yaw points from the tent to the exit; an exit straight toward +Z gives atan2(0, dz)
            // = 0 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-away.f_82479_, away.f_82481_));
            // Fake players get position and rotation set directly; other players go through the
            // level teleport call with the same yaw and zero pitch.
            if (player instanceof FakePlayer) {
                player.m_146884_(feet);
                player.m_146922_(yaw);
                player.m_146926_(0.0F);
            } else {
                player.m_8999_(player.m_284548_(), feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, 0.0F);
            }
        });
    }
}
