// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class CustomizeGuiOverlayEvent extends Event {
    protected CustomizeGuiOverlayEvent(Window window, GuiGraphics guiGraphics, float partialTick) {
    }

    @Cancelable
    public static class BossEventProgress extends CustomizeGuiOverlayEvent {
        private final int y;

        /**
         * Window, graphics, tick and x are dropped; Forge keeps them for getters.
         */
        public BossEventProgress(Window window, GuiGraphics guiGraphics, float partialTick, int x, int y) {
            super(window, guiGraphics, partialTick);
            this.y = y;
        }

        public int getY() {
            return y;
        }
    }
}
