// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;

/**
 * The client end of a connection: its tab list and advancements. There is no transport here: the server runs in
 * this process, so the other end is the server's player itself and the tab list answers from the server's player
 * list. Sent packets still go nowhere.
 */
public class ClientPacketListener {
    private final Supplier<ServerPlayer> server;
    private final ClientAdvancements advancements = new ClientAdvancements();

    /** server: the server's player at the other end (it changes on respawn). */
    public ClientPacketListener(Supplier<ServerPlayer> server) {
        this.server = server;
    }

    /** The server's player this client plays, or null once it has left. */
    public ServerPlayer serverPlayer() {
        return server.get();
    }

    /**
     * What a menu the server opened for this client sends to the client's copy, which here is that same menu: its
     * data values are set on it as the client sets them; its slots and carried stack are already the client's.
     */
    public ContainerSynchronizer menuSynchronizer() {
        return new ContainerSynchronizer() {
            @Override public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
                for (int i = 0; i < data.length; i++) menu.m_7511_(i, data[i]);
            }
            @Override public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) { }
            @Override public void m_142529_(AbstractContainerMenu menu, ItemStack carried) { }
            @Override public void m_142145_(AbstractContainerMenu menu, int id, int value) { menu.m_7511_(id, value); }
        };
    }

    public PlayerInfo m_104949_(UUID id) {
        ServerPlayer self = server.get();
        ServerPlayer player = self == null ? null : self.f_8924_.m_6846_().m_11259_(id);
        return player == null ? null : new PlayerInfo(player.m_36316_(), player.f_8941_.m_9290_());
    }

    public void m_104955_(Packet<?> packet) {
    }

    public ClientAdvancements m_105145_() {
        return advancements;
    }
}
