// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The server side of a player's connection; there is no transport here, so sent packets go nowhere. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server; this.f_9742_ = connection; this.f_9743_ = player;
        player.f_8906_ = this;
    }
    public void m_9829_(Packet<?> packet) { m_243119_(packet, null); }
    public void m_243119_(Packet<?> packet, PacketSendListener listener) { }

    /**
     * A packet from this player's client, for its open menu while that is still valid: an anvil's new item name, a
     * beacon's chosen effects, a merchant offer picked (its payment filled from the inventory). Others are dropped.
     */
    public void handle(Packet<?> packet) {
        AbstractContainerMenu menu = f_9743_.f_36096_;
        if (!menu.m_6875_(f_9743_)) return;
        if (packet instanceof ServerboundRenameItemPacket rename && menu instanceof AnvilMenu anvil) anvil.m_39020_(rename.name());
        else if (packet instanceof ServerboundSetBeaconPacket beacon && menu instanceof BeaconMenu beaconMenu) beaconMenu.m_219972_(beacon.primary(), beacon.secondary());
        else if (packet instanceof ServerboundSelectTradePacket select && menu instanceof MerchantMenu merchant) {
            merchant.m_40063_(select.item());
            merchant.m_40072_(select.item());
        }
        menu.m_38946_();
    }

    /**
     * A click on a block: accepted when the player can reach the block (its block reach and 1.0 more, to the block's centre) and the
     * clicked point lies within 1.0000001 of the block's centre on each axis.
     */
    public void m_6371_(ServerboundUseItemOnPacket packet) {
        ServerLevel level = f_9743_.m_284548_();
        InteractionHand hand = packet.m_134706_();
        ItemStack stack = f_9743_.m_21120_(hand);
        BlockHitResult hit = packet.m_134705_();
        BlockPos pos = hit.m_82425_();
        if (!f_9743_.canReach(pos, 1.0) || !level.m_46805_(pos)) return;
        Vec3 delta = hit.m_82450_().m_82546_(Vec3.m_82512_(pos));
        if (!(Math.abs(delta.f_82479_) < 1.0000001 && Math.abs(delta.f_82480_) < 1.0000001 && Math.abs(delta.f_82481_) < 1.0000001)) return;
        InteractionResult result = f_9743_.f_8941_.m_7179_(f_9743_, level, stack, hand, hit);
        if (result.m_19080_()) f_9743_.m_21011_(hand, true);
    }
}
