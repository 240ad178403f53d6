/*
 * Runs a scripted self-check of the StoryProgress rescue flow and throws IllegalStateException at
 * the first expectation that fails. One progress object goes through landing, calling the rescue,
 * three kill-gated waves, the arrival countdown, save and reload, a legacy save, failure and a
 * zero-wave call. The returned map lists every check as true, so getting a result at all means all
 * of them passed.
 */
package com.torvatia.lastdays.gameplay;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class CampaignStateChecks {
    private CampaignStateChecks() {
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Builds a reloaded copy whose defence data has the given spawn count and whose Defeated
     * bitmask has the low dead bits set. For example, dead=5 gives (1<<5)-1 = 31 = 0b11111. The
     * int shift only gives a correct mask for dead up to 31.
     */
    private static StoryProgress defeats(StoryProgress source, int spawned, int dead) {
        CompoundTag tag = source.save();
        CompoundTag defence = tag.m_128469_("Defence");
        defence.m_128405_("Spawned", spawned);
        defence.m_128405_("Defeated", (1 << dead) - 1);
        StoryProgress copy = new StoryProgress();
        copy.load(tag);
        return copy;
    }

    public static Map<String, Boolean> verify() {
        StoryProgress story = new StoryProgress();
        story.preparedLanding(new BlockPos(0, 64, 0), new BlockPos(0, 64, -4), "minecraft:overworld");
        story.callRescue(45, 6);
        // A 45-second rescue is 900 ticks, and the first wave of 6 is expected as soon as the
        // rescue is called.
        require(story.defence().due(900) == 6, "First wave not six");

        // 600 updates of 20 ticks each, with no kills, must leave the countdown stuck at the full
        // 900 ticks in stage 5.
        for (long tick = 20L; tick <= 12_000L; tick += 20L) {
            story.advanceRescue(tick);
        }

        require(story.stage() == 5 && story.rescueTicks() == 900, "Waiting alone bypassed the raid");

        // Five of six deaths must keep wave one open with one enemy remaining, so wave two is
        // released only by the last kill.
        story = defeats(story, 6, 5);
        require(story.defence().due(0) == 6 && story.defence().remainingWave() == 1,
                "Last enemy did not gate wave two");
        story = defeats(story, 6, 6);
        require(story.defence().due(0) == 12 && story.defence().wave() == 2,
                "Wave two did not unlock on six deaths");
        story = defeats(story, 12, 12);
        require(story.defence().due(0) == 18 && story.defence().wave() == 3, "Wave three did not unlock");
        story = defeats(story, 18, 18);
        require(story.defence().cleared(), "Full raid not cleared after reload");

        // The first update after clearance takes 20 ticks off, 900 to 880. Repeating the same tick
        // must return false and take nothing.
        require(story.advanceRescue(12_020L) && story.rescueTicks() == 880,
                "Arrival timer did not start after clearance");
        require(!story.advanceRescue(12_020L) && story.rescueTicks() == 880,
                "Shared same-tick update consumed time twice");
        // 44 more updates of 20 ticks take 880 down to exactly 0, which should unlock stage 6.
        for (long tick = 12_040L; tick <= 12_900L; tick += 20L) {
            story.advanceRescue(tick);
        }

        require(story.stage() == 6 && story.rescueTicks() == 0, "Transport not unlocked after 45 seconds");
        StoryProgress copy = new StoryProgress();
        copy.load(story.save());
        require(copy.stage() == 6 && copy.defence().cleared(), "Ready flight not preserved");

        // Builds an older-style save by removing the Version and Defeated entries mid-wait. It
        // must still count down, 600 to 580, rather than stall.
        CompoundTag old = story.save();
        old.m_128405_("Stage", 5);
        old.m_128405_("RescueTicks", 600);
        old.m_128469_("Defence").m_128473_("Version");
        old.m_128469_("Defence").m_128473_("Defeated");
        copy.load(old);
        require(copy.advanceRescue(13_000L) && copy.rescueTicks() == 580, "Legacy ongoing wait deadlocked");

        // Failure must return to stage 4 and discard the raid call and totals. A later call with
        // zero waves must count as cleared at once.
        story.rescueFailed("test");
        require(story.stage() == 4 && story.defence().call() == null && story.defence().total() == 0,
                "Failure retained old raid");
        story.callRescue(45, 0);
        require(story.defence().cleared(), "Disabled waves block rescue");
        return Map.of(
                "kill_gated_three_waves", true,
                "arrival_after_clearance", true,
                "save_reload", true,
                "shared_tick_deduplication", true,
                "legacy_wait_compatibility", true,
                "failure_reset", true,
                "zero_wave_configuration", true);
    }
}
