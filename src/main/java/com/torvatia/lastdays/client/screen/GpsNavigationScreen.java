/*
 * Shows a laboratory navigation panel built from StoryJournalClient's journal snapshot. While open
 * it sends StoryActionPacket(0) every 20 ticks and closes once there is no local player. Each
 * frame draws the target block, distance and course when the journal has a LabNavigation tag, then
 * one wrapped status message chosen from journal and laboratory flags.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.client.StoryJournalClient;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.StoryActionPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GpsNavigationScreen extends Screen {
    /**
     * Counts ticks since opening; only its value modulo 20 matters.
     */
    private int ticks;

    public GpsNavigationScreen() { super(Component.m_237113_("GPS")); }

    @Override protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 - 55, f_96544_ - 30, 110, 20).m_253136_());
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * ticks is pre-incremented, so the first request goes out on the 20th tick, not on opening.
     */
    @Override public void m_86600_() {
        if (f_96541_.f_91074_ == null) { m_7379_(); return; }
        // refresh the journal snapshot once a second
        if (++ticks % 20 == 0) LastDaysNetwork.CHANNEL.sendToServer(new StoryActionPacket(0));
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Width is capped at 330 but leaves 12 px per side on narrow screens; the 42 px at the
        // bottom is kept for the done button.
        int width = Math.min(330, f_96543_ - 24), left = (f_96543_ - width) / 2, top = 28, bottom = f_96544_ - 42;
        graphics.m_280509_(left - 5, top - 5, left + width + 5, bottom, 0xE82A332B);
        graphics.m_280509_(left, top, left + width, bottom - 5, 0xF0101D18);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 8, 0xC2F3AD);

        CompoundTag journal = StoryJournalClient.snapshot();
        CompoundTag laboratory = journal.m_128469_("Laboratory");
        int line = top + 30;
        // Tag type 10 is a compound, so the coordinate block appears only when LabNavigation is
        // stored as one.
        if (journal.m_128425_("LabNavigation", 10)) {
            BlockPos target = NbtUtils.m_129239_(journal.m_128469_("LabNavigation"));
            graphics.m_280430_(f_96547_, Component.m_237115_("gps.lastdays.target"), left + 10, line,
                    0x9BCEA2);
            line += 17;
            graphics.m_280430_(f_96547_, Component.m_237110_("gps.lastdays.coords", target.m_123341_(),
                    target.m_123342_(), target.m_123343_()), left + 10, line, 0xE3FFDC);
            line += 18;
            graphics.m_280430_(f_96547_, Component.m_237110_("gps.lastdays.distance",
                    Math.round(journal.m_128459_("LabDistance")),
                    Math.round(journal.m_128459_("LabCourse"))), left + 10, line, 0xE3FFDC);
            line += 20;
        }

        // The first matching flag wins, so a missing GPS hides every later state; the chosen word
        // forms the key gps.lastdays.<key>.
        String key = !journal.m_128471_("GPS") ? "missing"
                : !laboratory.m_128471_("Heard") ? "radio"
                : journal.m_128471_("GpsSearching") ? "searching"
                : laboratory.m_128471_("Sample") && laboratory.m_128471_("Antidote") ? "complete"
                : !laboratory.m_128425_("Origin", 10) ? "no_target"
                : journal.m_128471_("LabInside") ? "inside" : "entrance";
        for (FormattedCharSequence row : f_96547_.m_92923_(Component.m_237115_("gps.lastdays." + key), width - 20)) {
            // Rows that would cross 12 px above the panel bottom are cut off, so long text is
            // truncated rather than drawn over the frame.
            if (line + f_96547_.f_92710_ > bottom - 12) break;
            graphics.m_280648_(f_96547_, row, left + 10, line, 0xB0D2B7);
            line += f_96547_.f_92710_ + 3;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
