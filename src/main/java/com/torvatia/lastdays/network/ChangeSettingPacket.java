/*
 * Client request to change a named world setting; WorldSettings.apply decides the outcome, and
 * whenever there is a sender, the rules are sent back to that sender in every branch.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.gameplay.WorldSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S world setting change; WorldSettings.apply decides whether it is accepted. */
public record ChangeSettingPacket(String setting, int value) {
    public static void encode(ChangeSettingPacket p, FriendlyByteBuf b) {
        // The setting name is limited to 40 characters in both encode and decode.
        b.m_130072_(p.setting, 40);
        b.m_130130_(p.value);
    }

    public static ChangeSettingPacket decode(FriendlyByteBuf b) {
        return new ChangeSettingPacket(b.m_130136_(40), b.m_130242_());
    }

    public static void handle(ChangeSettingPacket p, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player == null) return;
        // The pair view with value 0 is a read-only request: it resyncs the rules and never calls
        // apply.
        if (p.setting.equals("view") && p.value == 0) { LastDaysNetwork.syncRules(player); return; }
        // A rejected change shows the player a Russian message saying the change was refused for
        // lack of rights or an out-of-range value; the rules are resent either way.
        if (!WorldSettings.apply(player, p.setting, p.value))
            player.m_5661_(Component.m_237113_(
                    "Настройка отклонена: нет прав или значение вне допустимого диапазона."), true);
        LastDaysNetwork.syncRules(player);
    }
}
