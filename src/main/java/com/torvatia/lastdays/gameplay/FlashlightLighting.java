/*
 * Lights blocks in front of players holding a switched-on flashlight, recomputing the lit set
 * every fourth tick of each server level. For each such player, reach comes from
 * LoadedShotPath.distance with 16 and a loaded-chunk test. A ray cast then finds the first
 * colliding block, and up to four points along the beam are sampled. The new set replaces the one
 * stored in ACTIVE: stale light blocks are removed and new positions get the light block and a
 * scheduled tick.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.combat.LoadedShotPath;
import com.torvatia.lastdays.item.LegacyFlashlightItem;
import com.torvatia.lastdays.registry.LDBlocks;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class FlashlightLighting {
	/**
	 * Keyed weakly by level, so an entry does not keep a level reachable; each value is the set
	 * lit during the last update.
	 */
	private static final WeakHashMap<ServerLevel, Set<BlockPos>> ACTIVE = new WeakHashMap<>();

	private FlashlightLighting() {
	}

	public static boolean enabled(ItemStack stack) {
		return stack.m_41720_() instanceof LegacyFlashlightItem && stack.m_41782_() && stack.m_41783_().m_128471_("FlashlightOn");
	}

	/**
	 * Returns false for any level that has no entry yet.
	 */
	public static boolean retained(ServerLevel world, BlockPos pos) {
		return ACTIVE.getOrDefault(world, Set.of()).contains(pos);
	}

	@SubscribeEvent
	public static void tick(TickEvent.LevelTickEvent event) {
		// Work runs only at the end phase, on server levels, and when game time is a multiple of
		// 4.
		if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel world) || world.m_46467_() % 4 != 0) return;
		Set<BlockPos> next = new HashSet<>();
		for (ServerPlayer player : world.m_6907_()) {
			if (!player.m_6084_() || player.m_5833_()) continue;
			boolean on = false;
			for (InteractionHand hand : InteractionHand.values()) {
				on |= enabled(player.m_21120_(hand));
			}
			if (!on) continue;
			Vec3 eye = player.m_146892_();
			Vec3 look = player.m_20154_();
			double reach = LoadedShotPath.distance(eye.f_82479_, eye.f_82481_, look.f_82479_, look.f_82481_, 16,
				(x, z) -> world.m_7726_().m_7131_(x, z) != null);
			Vec3 end = world.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(reach)), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player)).m_82450_();
			double length = eye.m_82554_(end);
			// Samples at the eye, at 3 and 7 blocks out, and just short of the hit. A length of 5
			// gives 0, 3 and 4.6 and skips 7; the set drops any duplicate positions.
			for (double distance : new double[] {0, 3, 7, Math.max(0, length - 0.4)}) {
				if (distance > length) continue;
				BlockPos pos = BlockPos.m_274446_(eye.m_82549_(look.m_82490_(distance)));
				if (!world.m_46805_(pos)) continue;
				BlockState state = world.m_8055_(pos);
				if (state.m_60795_() || state.m_60713_(LDBlocks.FLASHLIGHT_LIGHT.get())) next.add(pos.m_7949_());
			}
		}
		// Old positions that are still in next are skipped, so a steady beam is not removed and
		// placed again.
		Set<BlockPos> previous = ACTIVE.put(world, next);
		if (previous != null) for (BlockPos pos : previous) {
			if (!next.contains(pos) && world.m_46805_(pos) && world.m_8055_(pos).m_60713_(LDBlocks.FLASHLIGHT_LIGHT.get())) {
				world.m_7471_(pos, false);
			}
		}
		for (BlockPos pos : next) {
			// Only positions not already holding the light are placed, each with a tick scheduled
			// 20 ticks later.
			if (!world.m_8055_(pos).m_60713_(LDBlocks.FLASHLIGHT_LIGHT.get())) {
				world.m_7731_(pos, LDBlocks.FLASHLIGHT_LIGHT.get().m_49966_(), 3);
				world.m_186460_(pos, LDBlocks.FLASHLIGHT_LIGHT.get(), 20);
			}
		}
	}
}
