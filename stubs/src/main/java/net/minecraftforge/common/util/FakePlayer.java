// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;

/** A server player with no client: invulnerable, never ticked by itself, and its packets go nowhere. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.m_7654_(), level, profile);
        this.f_8906_ = new ServerGamePacketListenerImpl(level.m_7654_(), new Connection(PacketFlow.SERVERBOUND), this);
    }
    @Override public void m_5661_(Component message, boolean actionBar) { }
    @Override public void m_213846_(Component message) { }
    @Override public void m_6278_(Stat<?> stat, int amount) { }
    @Override public boolean m_6673_(DamageSource source) { return true; }
    @Override public void m_6667_(DamageSource source) { }
    @Override public void m_8119_() { }
}
