// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The client end of a connection: its tab list, advancements and the menus the server opens for it. There is no
 * transport here: the server runs in this process, so the other end is the server's player itself, the tab list
 * answers from the server's player list and the server hands its menu packets to this listener. Sent packets still go
 * nowhere.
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
     * The open-screen packet: the client makes its own menu of the type over its player's inventory (from the extra
     * data a Forge menu type reads, null without it) with the screen registered for it, opens that screen and makes
     * the menu its player's; with no screen registered for the type (or no type) it keeps its own inventory menu.
     */
    public void openScreen(int id, MenuType<?> type, Component title, byte[] extraData) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (type == null || player == null) return;
        Screen screen = MenuScreens.create(type, id, player.m_150109_(), title, extraData == null ? null : new FriendlyByteBuf(Unpooled.wrappedBuffer(extraData)));
        if (!(screen instanceof MenuAccess<?> access)) return;
        player.f_36096_ = access.m_6262_();
        minecraft.m_91152_(screen);
    }

    /**
     * What a menu the server opened for this client sends, applied to the client's menu of the same id if it is the
     * open one: the full state (slots, carried stack, state id, then each data value), a slot, the carried stack or a
     * data value.
     */
    public ContainerSynchronizer menuSynchronizer() {
        return new ContainerSynchronizer() {
            @Override public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
                AbstractContainerMenu own = open(menu);
                if (own == null) return;
                own.initializeContents(menu.m_182425_(), items, carried);
                for (int i = 0; i < data.length; i++) own.m_7511_(i, data[i]);
            }
            @Override public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
                AbstractContainerMenu own = open(menu);
                if (own != null) own.setItem(slot, menu.m_182425_(), stack);
            }
            @Override public void m_142529_(AbstractContainerMenu menu, ItemStack carried) {
                AbstractContainerMenu own = open(menu);
                if (own != null) own.m_142503_(carried.m_41777_());
            }
            @Override public void m_142145_(AbstractContainerMenu menu, int id, int value) {
                AbstractContainerMenu own = open(menu);
                if (own != null) own.m_7511_(id, value);
            }
        };
    }

    /**
     * The merchant-offers packet: the client's open merchant menu of that id takes a copy of the offers, the trader's
     * level and experience, and whether it shows its progress and restocks.
     */
    public void merchantOffers(int id, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player.f_36096_.f_38840_ != id || !(player.f_36096_ instanceof MerchantMenu menu)) return;
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer offer : offers) copy.add(new MerchantOffer(offer.m_45384_()));
        menu.setOffers(copy);
        menu.setXp(xp);
        menu.m_40069_(level);
        menu.m_40048_(showProgress);
        menu.m_40058_(canRestock);
    }

    /**
     * A packet the server sent this client, read from its bytes as the client reads it: a menu slot (of the open menu
     * with that id; container id -1 is the carried stack, -2 a slot of the player's inventory). Others are not read
     * here.
     */
    public void handle(Packet<?> packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (!(packet instanceof ClientboundContainerSetSlotPacket) || player == null) return;
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        ((ClientboundContainerSetSlotPacket) packet).m_5779_(data);
        int id = data.readByte(), stateId = data.m_130242_(), slot = data.m_130242_();
        ItemStack stack = data.m_130267_();
        if (id == -1) player.f_36096_.m_142503_(stack);
        else if (id == -2) player.m_150109_().m_6836_(slot, stack);
        else if (id == player.f_36096_.f_38840_) player.f_36096_.setItem(slot, stateId, stack);
    }

    /** The client player's open menu when it has the id of the server's menu, else null. */
    private static AbstractContainerMenu open(AbstractContainerMenu sent) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.f_36096_.f_38840_ == sent.f_38840_ ? player.f_36096_ : null;
    }

    public PlayerInfo m_104949_(UUID id) {
        ServerPlayer self = server.get();
        ServerPlayer player = self == null ? null : self.f_8924_.m_6846_().m_11259_(id);
        return player == null ? null : new PlayerInfo(player.m_36316_(), player.f_8941_.m_9290_());
    }

    /** A packet to the server: with no transport, the server player's connection handles it at once. */
    public void m_104955_(Packet<?> packet) {
        ServerPlayer player = server.get();
        if (player != null && player.f_8906_ != null) player.f_8906_.handle(packet);
    }

    public ClientAdvancements m_105145_() {
        return advancements;
    }
}
