/*
 * Caches the NPC task tag sent by the server and can open the task screen when it arrives;
 * snapshot returns the cached tag object itself.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.NpcTaskScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class ClientNpcTasks {
    private static CompoundTag data = new CompoundTag();
    public static CompoundTag snapshot() { return data; }
    public static void receive(CompoundTag value, boolean open) {
        data = value.m_6426_();
        if (open) Minecraft.m_91087_().m_91152_(new NpcTaskScreen());
    }
    public static void clear() { data = new CompoundTag(); }
}
