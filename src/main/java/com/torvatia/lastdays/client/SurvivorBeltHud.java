/*
 * Replaces the vanilla hotbar with a belt of SurvivorBelt.SIZE cells whenever
 * SurvivorInventory.usesPockets holds for the local player. The render handler cancels the hotbar
 * overlay and draws the belt from the first inventory slots, plus an extra stack and an attack
 * bar. The scroll handler moves the selection through SurvivorBelt.scroll. The tick handler drains
 * hotbar keys beyond the belt and keeps the selected slot inside it.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.SurvivorBelt;
import com.torvatia.lastdays.gameplay.SurvivorInventory;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class SurvivorBeltHud {
    private static final ResourceLocation SLOT = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/gui/container/slot.png");

    /**
     * All three handlers share this gate, so without a player or pockets, vanilla behaviour is
     * left untouched.
     */
    private static boolean active() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && SurvivorInventory.usesPockets(player);
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // Rendering stops here when the belt is inactive or that option flag is set, so the
        // vanilla hotbar is not cancelled in either case.
        if (!active() || mc.f_91066_.f_92062_) return;
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        event.setCanceled(true);
        var gui = event.getGuiGraphics();
        // Centering six 20 px cells needs an offset of half of 120 px, which is 60; the row sits
        // 22 px above the bottom edge.
        int x = mc.m_91268_().m_85445_() / 2 - 60, y = mc.m_91268_().m_85446_() - 22;
        // Six-slot belt replaces the vanilla hotbar
        for (int i = 0; i < SurvivorBelt.SIZE; i++) {
            cell(gui, x + i * 20, y, mc.f_91074_.m_150109_().m_8020_(i), mc.f_91074_.m_150109_().f_35977_ == i);
            var key = mc.f_91066_.f_92056_[i].m_90863_(); keyLabel(gui, key, x + i * 20 + 1, y + 1);
        }
        // This extra stack is drawn 26 px left of the belt and only when it is not empty.
        if (!mc.f_91074_.m_21206_().m_41619_()) {
            cell(gui, x - 26, y, mc.f_91074_.m_21206_(), false);
            keyLabel(gui, mc.f_91066_.f_92093_.m_90863_(), x - 25, y + 1);
        }
        if (mc.f_91066_.m_232120_().m_231551_() == AttackIndicatorStatus.HOTBAR) {
            float progress = mc.f_91074_.m_36403_(0.0F);
            // The bar is 16 px tall and fills from the bottom; for example, a progress of 0.5 puts
            // its top at y + 10. It is shown only while progress is below 1.0.
            if (progress < 1.0F) {
                gui.m_280509_(x + 124, y + 2, x + 127, y + 18, 0xFF252825); gui.m_280509_(x + 124, y + 18 - (int) (progress * 16), x + 127, y + 18, 0xFFC6AD78);
            }
        }
    }

    private static void keyLabel(GuiGraphics gui, Component key, int x, int y) {
        // Push, translate and pop keep the 0.75 scale and the z offset of 200 from affecting later
        // drawing.
        gui.m_280168_().m_85836_(); gui.m_280168_().m_252880_(x, y, 200); gui.m_280168_().m_85841_(0.75F, 0.75F, 1.0F);
        gui.m_280614_(Minecraft.m_91087_().f_91062_, key, 0, 0, 0xFFE1D5B9, true); gui.m_280168_().m_85849_();
    }

    private static void cell(GuiGraphics gui, int x, int y, ItemStack stack, boolean selected) {
        gui.m_280509_(x, y, x + 20, y + 20, selected ? 0xFFE1D5B9 : 0xD01B1E1C); gui.m_280163_(SLOT, x + 2, y + 2, 0, 0, 16, 16, 16, 16);
        gui.m_280480_(stack, x + 2, y + 2); gui.m_280370_(Minecraft.m_91087_().f_91062_, stack, x + 2, y + 2);
    }

    @SubscribeEvent
    public static void wheel(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // A scroll is taken over only when no screen is open and the delta is nonzero.
        if (!active() || mc.f_91080_ != null || event.getScrollDelta() == 0) return;
        event.setCanceled(true);
        mc.f_91074_.m_150109_().f_35977_ = SurvivorBelt.scroll(mc.f_91074_.m_150109_().f_35977_, event.getScrollDelta());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!active()) return;
        // Swallow presses of the hotbar keys beyond the belt
        for (int i = SurvivorBelt.SIZE; i < 9; i++) {
            // The queued clicks are drained and the key is forced to not-pressed, so slots past
            // the belt can never be selected by key.
            while (mc.f_91066_.f_92056_[i].m_90859_()) {}
            mc.f_91066_.f_92056_[i].m_7249_(false);
        }
        // A selection outside 0 to SIZE−1, for example 7 set elsewhere, falls back to slot 0.
        if (mc.f_91074_.m_150109_().f_35977_ >= SurvivorBelt.SIZE || mc.f_91074_.m_150109_().f_35977_ < 0) mc.f_91074_.m_150109_().f_35977_ = 0;
    }
}
