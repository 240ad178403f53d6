/*
 * Client-to-server story action made of an action number and a short code string, forwarded to
 * StoryService.action for senders outside the zombie role.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.gameplay.StoryService;
import com.torvatia.lastdays.gameplay.ZombieRole;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record StoryActionPacket(int action, String code) {
    public StoryActionPacket(int action) { this(action, ""); }

    /**
     * Encode and decode both pass 12 as the string bound, so codes must stay within it.
     */
    public static void encode(StoryActionPacket p, FriendlyByteBuf b) { b.m_130130_(p.action); b.m_130072_(p.code, 12); }
    public static StoryActionPacket decode(FriendlyByteBuf b) { return new StoryActionPacket(b.m_130242_(), b.m_130136_(12)); }

    public static void handle(StoryActionPacket p, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // Only actions 0 through 9 inclusive get through; anything else is dropped silently.
        if (player == null || ZombieRole.isZombie(player) || p.action < 0 || p.action > 9) return;
        // Trimming and upper-casing with Locale.ROOT make " ab1 " arrive as "AB1", whatever the
        // server's locale.
        StoryService.action(player, p.action,
                p.code.trim().toUpperCase(Locale.ROOT));
    }
}
