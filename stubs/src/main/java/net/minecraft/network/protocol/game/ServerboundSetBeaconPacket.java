// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Optional;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;

/** The two effects chosen in a beacon menu (absent ones travel as -1). */
public class ServerboundSetBeaconPacket implements Packet<ServerGamePacketListener> {
    private final Optional<MobEffect> primary;
    private final Optional<MobEffect> secondary;

    public ServerboundSetBeaconPacket(Optional<MobEffect> primary, Optional<MobEffect> secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public Optional<MobEffect> primary() { return primary; }
    public Optional<MobEffect> secondary() { return secondary; }

    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(primary.map(MobEffect::m_19459_).orElse(-1));
        buffer.m_130130_(secondary.map(MobEffect::m_19459_).orElse(-1));
    }
}
