/*
 * Stores the latest handling state per UUID, at most 64 entries in insertion order, along with a
 * running presentation tick count. bind ties the cache to a player and world through
 * WeaponPresentationContext and empties it whenever that binding changes. receive drops updates
 * unless the last bind had both player and world non-null.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.animation.WeaponPresentationContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/// Server-sent weapon states per id, with presentation time carried across repeated updates.
final class WeaponHandlingSnapshots {
	record Snapshot(CompoundTag state, long receivedTick, float presentationTicks) {
		Snapshot {
			state = state.m_6426_();
		}

		public CompoundTag state() {
			return state.m_6426_();
		}
	}

	private final WeaponPresentationContext context = new WeaponPresentationContext();
	private final Map<UUID, Snapshot> snapshots = new LinkedHashMap<>();
	private boolean available;

	boolean bind(final Object player, final Object world) {
		final boolean changed = context.bind(player, world);
		available = player != null && world != null;
		if (changed) snapshots.clear();
		return changed;
	}

	void receive(final UUID id, final CompoundTag state, final long tick) {
		if (!available) return;
		float presentation = state.m_128451_("ElapsedTicks");
		final Snapshot previous = snapshots.get(id);
		// Time carries over only when Action is non-empty and both Action and StartTick match the
		// stored state. It then takes the larger of ElapsedTicks and the previous count plus ticks
		// since receipt: 10 stored at tick 100, then 12 received at tick 104, gives max(12, 14) =
		// 14.
		if (previous != null && !state.m_128461_("Action").isEmpty()
				&& previous.state.m_128461_("Action").equals(state.m_128461_("Action"))
				&& previous.state.m_128454_("StartTick") == state.m_128454_("StartTick"))
			presentation = Math.max(presentation,
					previous.presentationTicks + Math.max(0L, tick - previous.receivedTick));
		// Evict the oldest entry once the cache is full.
		if (snapshots.size() >= 64 && !snapshots.containsKey(id))
			snapshots.remove(snapshots.keySet().iterator().next());
		snapshots.put(id, new Snapshot(state, tick, presentation));
	}

	Snapshot get(final UUID id) {
		return snapshots.get(id);
	}

	int size() {
		return snapshots.size();
	}

	/**
	 * Besides emptying the map, this resets the context and availability, so updates are ignored
	 * until bind runs again with a player and a world.
	 */
	void clear() {
		snapshots.clear();
		context.clear();
		available = false;
	}
}
