/*
 * Marks an entity on the client as aiming or not, storing the flag under "LastDaysWeaponAiming" in
 * that entity's persistent data.
 */
package com.torvatia.lastdays.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record ThirdPersonAimPacket(int entityId, UUID playerId, boolean aiming) {
    /**
     * The entity id uses a plain writeInt and readInt pair, not the m_130130_ form used in the
     * other packets.
     */
    public static void encode(ThirdPersonAimPacket p, FriendlyByteBuf b) { b.writeInt(p.entityId); b.m_130077_(p.playerId); b.writeBoolean(p.aiming); }
    public static ThirdPersonAimPacket decode(FriendlyByteBuf b) { return new ThirdPersonAimPacket(b.readInt(), b.m_130259_(), b.readBoolean()); }
    public static void handle(ThirdPersonAimPacket p, Supplier<NetworkEvent.Context> context) {
        // The entity is looked up by numeric id, and the flag is written only if its m_20148_
        // value equals playerId. This keeps a reused id from tagging the wrong entity.
        ClientLevel level = Minecraft.m_91087_().f_91073_; if (level == null) return; Entity entity = level.m_6815_(p.entityId); if (entity != null && entity.m_20148_().equals(p.playerId)) entity.getPersistentData().m_128379_("LastDaysWeaponAiming", p.aiming);
    }
}
