// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The client's side of player actions. The server is not reachable here (no transport), so each
 * action only runs the client-side step the game would predict.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_171799_(int containerId, int slotId, int button, ClickType type, Player player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ == containerId) menu.m_150399_(slotId, button, type, player);
    }

    public void m_105208_(int containerId, int buttonId) {
        AbstractContainerMenu menu = minecraft.f_91074_.f_36096_;
        if (menu.f_38840_ == containerId) menu.m_6366_(minecraft.f_91074_, buttonId);
    }

    /** Recipe placement is decided by the server; nothing happens on this side. */
    public void m_105217_(int containerId, Recipe<?> recipe, boolean shiftDown) {
    }

    public InteractionResult m_105226_(Player player, Entity target, InteractionHand hand) {
        return target.m_6096_(player, hand);
    }

    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        return player.m_21120_(hand).m_41682_(player.m_9236_(), player, hand).m_19089_();
    }

    /** Block use is decided by the server; the client step passes. */
    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public void m_105277_(Player player) {
        player.m_21253_();
    }
}
