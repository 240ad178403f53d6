/*
 * Food freshness is kept as a birth value on each stack, measured in FoodClock age rather than in
 * raw world time. On the server, stamp writes that birth once, and state turns the age since birth
 * into a number in which 35000 is one full shelf life. On the client the same math runs on a
 * projection built from the last clientSnapshot values.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.RottenFoodItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stores a raw food item's birth time on the server's serialized item stack. */
public final class FoodSpoilage {
    public static final String CREATED = "LastDaysFoodCreated";

    // Client-side projection only; server math is always FoodClock-backed.
    private static long clientAge;
    private static long clientWorldTime;
    private static int clientRate;
    private static boolean clientEnabled;

    private FoodSpoilage() {}

    /**
     * Stores the values from a clock sync; age() later projects forward from worldTime at rate
     * percent.
     */
    public static void clientSnapshot(long age, long worldTime, int rate,
                                      boolean enabled) {
        clientAge = age;
        clientWorldTime = worldTime;
        clientRate = rate;
        clientEnabled = enabled;
    }

    public static long age(Level level) {
        if (level instanceof ServerLevel server) {
            return FoodClock.get(server).age();
        }
        // The client adds elapsed world ticks × rate / 100, or nothing when disabled; a negative
        // elapsed value is clamped to 0. Example: snapshot age 1234 at time 9000 with rate 50
        // gives, at time 9400, 1234 + 400 × 50 / 100 = 1434.
        long elapsed = Math.max(0L, level.m_46467_() - clientWorldTime);
        return clientAge + elapsed * (clientEnabled ? clientRate : 0) / 100L;
    }

    public static boolean enabled(Level level) {
        return level.f_46443_
                ? clientEnabled
                : LastDaysRules.enabled(level)
                        && LastDaysRules.rules(level).m_46207_(LastDaysRules.FOOD_SPOILAGE);
    }

    /** Stamps food with its birth age; server side only. */
    public static void stamp(ItemStack stack, Level level) {
        if (!(stack.m_41720_() instanceof RottenFoodItem) || level.f_46443_) return;
        CompoundTag tag = stack.m_41784_();
        // Stacks that are already stamped are left alone, so stamping again never refreshes food.
        if (tag.m_128441_(CREATED)) return;
        // Legacy stacks: an absolute CreatedGameTime becomes the ticks elapsed since then;
        // otherwise the FoodState value is reused as age. Both are floored at 0.
        long age = tag.m_128441_("CreatedGameTime")
                ? Math.max(0L, level.m_46467_() - tag.m_128454_("CreatedGameTime"))
                : Math.max(0, tag.m_128451_("FoodState"));
        // Convert an absolute pre-cumulative timestamp to accumulated food age.
        tag.m_128356_(CREATED, age(level) - age);
        tag.m_128473_("FoodState");
        tag.m_128473_("CreatedGameTime");
    }

    /** Converts elapsed food age to a freshness state; 35000 marks one full shelf life. */
    public static int state(ItemStack stack, Level level, int shelfLifeMinutes) {
        // A shelf life of 0 marks food that never spoils. A null level skips the enabled check and
        // uses the raw clientAge.
        if (shelfLifeMinutes == 0 || (level != null && !enabled(level))) return 0;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return 0;
        // Stacks that were never migrated report their stored FoodState directly.
        if (!tag.m_128441_(CREATED)) return Math.max(0, tag.m_128451_("FoodState"));
        long now = level == null ? clientAge : age(level);
        long age = Math.max(0L, now - tag.m_128454_(CREATED));
        // Example: a 45-minute shelf life is 54000 ticks, so 27000 ticks of age give 17500; the
        // result is capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE,
                (double) age / (shelfLifeMinutes * 1200L) * 35000.0D);
    }
}
