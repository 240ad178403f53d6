// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * The client's side of player actions. Each would send its packet; with no transport here, each does at once what
 * the server does on that packet, for the server's player at the other end of the connection. The client's player
 * follows the server's on its next tick; only a menu click is predicted on this side first, on the client's menu.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The server's player this client plays, or null without a connection. */
    private ServerPlayer server() {
        ClientPacketListener connection = minecraft.m_91403_();
        return connection == null ? null : connection.serverPlayer();
    }

    /**
     * The server's player after the client's chosen hotbar slot went to it (sent before a use, as the carried-item
     * packet is): a use of the main hand stops when the slot changes.
     */
    private ServerPlayer carried() {
        ServerPlayer server = server();
        int slot = server == null ? -1 : minecraft.f_91074_.m_150109_().f_35977_;
        if (slot >= 0 && slot < 9 && server.m_150109_().f_35977_ != slot) {
            if (server.m_6117_() && server.m_7655_() == InteractionHand.MAIN_HAND) server.m_5810_();
            server.m_150109_().f_35977_ = slot;
        }
        return server;
    }

    /** The server's open menu when it is the one named and still valid for its player, else null. */
    private static AbstractContainerMenu menu(ServerPlayer player, int containerId) {
        return player == null || player.f_36096_.f_38840_ != containerId || !player.f_36096_.m_6875_(player) ? null : player.f_36096_;
    }

    /**
     * A slot click on the client's open menu of that id: predicted on it, then on the server's a spectator gets the
     * menu's full state back; otherwise the click, then the menu's changes go out.
     */
    public void m_171799_(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player.f_36096_.f_38840_ != containerId) return;
        player.f_36096_.m_150399_(slotId, button, type, player);
        ServerPlayer server = server();
        AbstractContainerMenu menu = menu(server, containerId);
        if (menu != null && server.m_5833_()) menu.m_150429_();
        else if (menu != null) {
            menu.m_150399_(slotId, button, type, server);
            menu.m_38946_();
        }
    }

    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer server = server();
        AbstractContainerMenu menu = menu(server, containerId);
        if (menu != null && !server.m_5833_() && menu.m_6366_(server, buttonId)) menu.m_38946_();
    }

    public void m_105217_(int containerId, Recipe<?> recipe, boolean shiftDown) {
        ServerPlayer server = server();
        if (menu(server, containerId) instanceof RecipeBookMenu<?> book && !server.m_5833_()) book.m_6951_(shiftDown, recipe, server);
    }

    /** An entity click: the interaction event, the entity's own interaction, then the held item's on a living target. */
    public InteractionResult m_105226_(Player player, Entity target, InteractionHand hand) {
        ServerPlayer server = carried();
        if (server == null || server.m_5833_()) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(server, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        InteractionResult result = target.m_6096_(server, hand);
        ItemStack stack = server.m_21120_(hand);
        if (!result.m_19077_() && !stack.m_41619_() && target instanceof LivingEntity living) result = stack.m_41720_().m_6880_(stack, server, living, hand);
        return result;
    }

    /** Using the held item: the right-click event, then the item's use; a stack it hands back replaces the held one. */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        ServerPlayer server = carried();
        ItemStack stack = server == null ? ItemStack.f_41583_ : server.m_21120_(hand);
        if (server == null || server.m_5833_() || server.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(server, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> result = stack.m_41682_(server.m_9236_(), server, hand);
        if (result.m_19095_() != stack || result.m_19095_().m_41613_() != count) server.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }

    /** A block click goes to the server's handler for it; its answer reaches the client through the sync. */
    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ServerPlayer server = carried();
        if (server != null) server.f_8906_.m_6371_(new ServerboundUseItemOnPacket(hand, hit, 0));
        return InteractionResult.PASS;
    }

    public void m_105277_(Player player) {
        ServerPlayer server = server();
        if (server != null) server.m_21253_();
    }
}
