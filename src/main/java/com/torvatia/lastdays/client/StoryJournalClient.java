/*
 * Keeps the last story journal tag the client received and hands it out through snapshot. On
 * request it opens either the GPS screen or the journal screen.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.GpsNavigationScreen;
import com.torvatia.lastdays.client.screen.StoryJournalScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class StoryJournalClient {
    private static CompoundTag data = new CompoundTag();

    private StoryJournalClient() {}

    public static CompoundTag snapshot() { return data.m_6426_(); }
    public static void clear() { data = new CompoundTag(); }

    public static void update(CompoundTag tag, boolean open) {
        data = tag.m_6426_();
        // A true OpenGps flag in the incoming tag chooses the GPS screen over the journal.
        if (open) Minecraft.m_91087_().m_91152_(tag.m_128471_("OpenGps") ? new GpsNavigationScreen() : new StoryJournalScreen());
    }
}
