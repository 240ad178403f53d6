// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/** A player using the item in a hand on a block. */
public class ServerboundUseItemOnPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private final BlockHitResult blockHit;
    private final int sequence;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hit, int sequence) {
        this.hand = hand;
        this.blockHit = hit;
        this.sequence = sequence;
    }

    public InteractionHand m_134706_() { return hand; }
    public BlockHitResult m_134705_() { return blockHit; }

    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(hand.ordinal());
        buffer.m_130064_(blockHit.m_82425_());
        buffer.m_130130_(blockHit.m_82434_().ordinal());
        buffer.m_130130_(sequence);
    }
}
