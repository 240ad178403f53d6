/*
 * Holds back certain container screens briefly after they open. opening records the time each
 * qualifying new screen opens in a weak map. pending is true for half a second after that time,
 * and while it is true the render and input handlers cancel the screen's own drawing and input.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.LegacyInventoryStyle;
import com.torvatia.lastdays.menu.ShelterCraftingMenu;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws a placeholder frame and blocks input for a short handoff after native container screens open. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class SharedInventoryTransition {
    /**
     * Weak keys let closed screens be collected without explicit removal; opening also drops the
     * screen being replaced.
     */
    private static final Map<Screen, Long> OPENED = new WeakHashMap<>();
    /**
     * 500,000,000 ns is 0.5 s.
     */
    private static final long HANDOFF_NANOS = 500_000_000L;
    private SharedInventoryTransition() {}

    private static boolean nativeAdapted(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> container)) return false;
        // Compares exact classes, so a subclass of one of these menus gets no handoff.
        Class<?> type = container.m_6262_().getClass();
        return type == CraftingMenu.class || type == FurnaceMenu.class
                || type == SmokerMenu.class || type == BlastFurnaceMenu.class
                || type == ChestMenu.class || type == HopperMenu.class
                || type == DispenserMenu.class || type == ShulkerBoxMenu.class
                || type == ShelterCraftingMenu.class;
    }

    /**
     * LOWEST priority runs after other listeners, so a cancellation by any of them is seen here
     * and nothing is recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void opening(ScreenEvent.Opening event) {
        OPENED.remove(event.getCurrentScreen());
        Minecraft mc = Minecraft.m_91087_();
        // Skipped when there is no player, when m_7500_ or m_5833_ is true, or when the client is
        // in the zombie role.
        if (event.isCanceled() || mc.f_91074_ == null
                || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()
                || ClientPlayerData.zombieRole()) return;
        if (nativeAdapted(event.getNewScreen()))
            OPENED.put(event.getNewScreen(), System.nanoTime());
    }

    private static boolean pending(Screen screen) {
        Long opened = OPENED.get(screen);
        // Uses a nanoTime difference, which is not affected by wall-clock changes. After 0.5 s the
        // entry stays in the map but no longer counts.
        return opened != null && System.nanoTime() - opened < HANDOFF_NANOS;
    }

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Pre event) {
        if (!pending(event.getScreen())) return;
        // Cancelling replaces the screen's own render with this layout for the frame.
        event.setCanceled(true);
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();
        Screen screen = event.getScreen();
        screen.m_280273_(g);
        // Centres a 320 by 240 block holding three panels at offsets 0, 116 and 220, with widths
        // 112, 100 and 100; for example, a 480-wide screen gives x = 80.
        int x = (screen.f_96543_ - 320) / 2, y = (screen.f_96544_ - 240) / 2;
        for (int[] panel : new int[][] {{0, 112}, {116, 100}, {220, 100}})
            LegacyInventoryStyle.panel(g, x + panel[0], y, panel[1], 240);
        LegacyInventoryStyle.heading(g, mc.f_91062_, x, y, 112,
                Component.m_237115_("container.lastdays.character"));
        LegacyInventoryStyle.heading(g, mc.f_91062_, x + 116, y, 100,
                Component.m_237115_("container.lastdays.pockets"));
        LegacyInventoryStyle.heading(g, mc.f_91062_, x + 220, y, 100,
                screen.m_96636_());
        // Draws ten slot outlines in two columns of five spaced 20 apart, then a row of six spaced
        // 18 apart near the bottom.
        for (int i = 0; i < 10; i++)
            LegacyInventoryStyle.slot(g, x + (i < 5 ? 8 : 88), y + 28 + (i % 5) * 20);
        for (int i = 0; i < 6; i++) LegacyInventoryStyle.slot(g, x + 2 + i * 18, y + 216);
        // The player model is drawn through InventoryScreen.m_274545_ at size 40, and only when a
        // player exists.
        if (mc.f_91074_ != null)
            InventoryScreen.m_274545_(g, x + 56, y + 121,
                    40, 0.0F, 0.0F, mc.f_91074_);
    }

    // Input is swallowed while the placeholder frame is shown.
    @SubscribeEvent public static void click(ScreenEvent.MouseButtonPressed.Pre event) {
        if (pending(event.getScreen())) event.setCanceled(true);
    }
    @SubscribeEvent public static void key(ScreenEvent.KeyPressed.Pre event) {
        if (pending(event.getScreen())) event.setCanceled(true);
    }
    @SubscribeEvent public static void scroll(ScreenEvent.MouseScrolled.Pre event) {
        if (pending(event.getScreen())) event.setCanceled(true);
    }
}
