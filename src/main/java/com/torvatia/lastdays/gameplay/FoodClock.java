/*
 * Keeps one food age as saved data on the server's main level and advances it each time it is
 * fetched. Each fetch measures world time since the previous fetch. While spoilage is on, that
 * time is added, scaled by the food-rate rule in percent, with the part below 100 carried in
 * remainder so fractional progress is kept.
 */
package com.torvatia.lastdays.gameplay;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/// One authoritative age for all foods, kept on the overworld.
public final class FoodClock extends SavedData {
	private long age;
	private long previousWorldTime = Long.MIN_VALUE;
	private int remainder;

	public static FoodClock get(ServerLevel level) {
		ServerLevel world = level.m_7654_().m_129783_();
		FoodClock clock = world.m_8895_().m_164861_(FoodClock::load, FoodClock::new, "lastdays_food_clock");
		clock.advance(world);
		return clock;
	}

	public long age() { return age; }

	private void advance(ServerLevel level) {
		long now = level.m_46467_();
		// The first call after creation, or after a load without WorldTime, counts as 0 elapsed,
		// and a backward jump also counts as 0.
		long elapsed = previousWorldTime == Long.MIN_VALUE ? 0 : Math.max(0, now - previousWorldTime);
		// Time is used up even while spoilage is off, so disabled periods never age food later.
		previousWorldTime = now;
		if (LastDaysRules.enabled(level) && LastDaysRules.rules(level).m_46207_(LastDaysRules.FOOD_SPOILAGE)) {
			int rate = LastDaysRules.bounded(level, LastDaysRules.FOOD_RATE, 0, 400);
			// With elapsed 3, rate 150 and remainder 70 this gives 520, so age gains 5 and
			// remainder becomes 20. The cap of one billion keeps the product with 400 within a
			// long.
			long scaled = Math.min(elapsed, 1_000_000_000L) * rate + remainder;
			age += scaled / 100;
			remainder = (int) (scaled % 100);
		}
		if (elapsed != 0) m_77762_();
	}

	public static FoodClock load(CompoundTag tag) {
		FoodClock clock = new FoodClock();
		clock.age = Math.max(0, tag.m_128454_("Age"));
		clock.previousWorldTime = tag.m_128441_("WorldTime") ? tag.m_128454_("WorldTime") : Long.MIN_VALUE;
		clock.remainder = Math.floorMod(tag.m_128451_("Remainder"), 100);
		return clock;
	}

	@Override public CompoundTag m_7176_(CompoundTag tag) {
		tag.m_128356_("Age", age);
		tag.m_128356_("WorldTime", previousWorldTime);
		tag.m_128405_("Remainder", remainder);
		return tag;
	}
}
