/*
 * Static drawing helpers for inventory-styled screens: solid frames and heading bars made by
 * stretching single texels of a 256×256 texture, a 16×16 slot sprite, and two ARGB text colours.
 */
package com.torvatia.lastdays.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Shared drawing helpers for the inventory-styled screens. */
public final class LegacyInventoryStyle {
    private static final ResourceLocation BACKGROUND = ResourceLocation.parse("lastdays:textures/gui/container/inventory.png");
    private static final ResourceLocation SLOT = ResourceLocation.parse("lastdays:textures/gui/container/slot.png");
    public static final int TEXT = 0xffe0e0e0;
    public static final int SECONDARY = 0xffb7bcbe;

    private LegacyInventoryStyle() {
    }

    /**
     * Samples one texel at (u, v) of the 256×256 texture and stretches it over width × height,
     * producing a solid rectangle of that texel's colour.
     */
    private static void pixel(GuiGraphics g, int x, int y, int width, int height, float u, float v) {
        g.m_280411_(BACKGROUND, x, y, width, height, u, v, 1, 1, 256, 256);
    }

    /** Draws a frame by stretching two single texture pixels: an outer border and an inner fill. */
    public static void panel(GuiGraphics g, int x, int y, int width, int height) {
        pixel(g, x, y, width, height, 120, 0);
        // Inset by one pixel on each side so the outer colour remains as a 1 px border; a width or
        // height below 2 leaves no fill.
        pixel(g, x + 1, y + 1, width - 2, height - 2, 119, 25);
    }

    public static void heading(GuiGraphics g, Font font, int x, int y, int width, Component title) {
        // The bar is 21 px tall and sits inside the panel's 1 px border.
        pixel(g, x + 1, y + 1, width - 2, 21, 120, 0);
        // The title is trimmed to width - 8 pixels and centred on x + width / 2.
        g.m_280137_(font, font.m_92834_(title.getString(), width - 8), x + width / 2, y + 8, TEXT);
    }

    public static void slot(GuiGraphics g, int x, int y) {
        // The whole 16×16 texture is drawn at its own size.
        g.m_280163_(SLOT, x, y, 0, 0, 16, 16, 16, 16);
    }
}
