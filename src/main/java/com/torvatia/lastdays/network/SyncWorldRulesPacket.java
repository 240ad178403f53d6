/*
 * Server-to-client sync of five world rule flags: enabled, thirst, destruction, building and pvp.
 * handle passes them to ClientPlayerData.updateRules.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.ClientPlayerData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SyncWorldRulesPacket(boolean enabled, boolean thirst, boolean destruction, boolean building, boolean pvp) {
    public static void encode(SyncWorldRulesPacket p, FriendlyByteBuf b) {
        // The five flags carry no names on the wire, so their order here must match decode and the
        // updateRules arguments.
        b.writeBoolean(p.enabled); b.writeBoolean(p.thirst); b.writeBoolean(p.destruction); b.writeBoolean(p.building); b.writeBoolean(p.pvp);
    }
    public static SyncWorldRulesPacket decode(FriendlyByteBuf b) {
        return new SyncWorldRulesPacket(b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean());
    }
    public static void handle(SyncWorldRulesPacket p, Supplier<NetworkEvent.Context> context) {
        ClientPlayerData.updateRules(p.enabled,p.thirst,p.destruction,p.building,p.pvp);
    }
}
