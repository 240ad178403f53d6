/*
 * Lays out one full-width button per entry of CommunityLinks.all(), in list order, plus a back
 * button, and draws a title, an intro line and, when there is room, each link's wrapped
 * description under its button. m_7856_ computes the layout, decides once whether descriptions fit
 * and records each row's top in rowTops. m_88315_ reads rowTops and the same panel width every
 * frame, so both must wrap text the same way. A link click goes through a ConfirmLinkScreen that
 * passes the URL to Util only when accepted, then switches back here.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.client.CommunityLinks;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A compact menu of community links.
 *
 * <p>Each entry uses a standard Minecraft button and the vanilla link confirmation screen before
 * opening the URL.</p>
 */
public final class CommunityScreen extends Screen {
    private final Screen parent;
    private int top;
    private int left;
    private int panel;
    private boolean showDescriptions;
    /**
     * Top y of each link button, indexed like CommunityLinks.all(); cleared on every layout pass
     * so it never keeps rows from an earlier size.
     */
    private final java.util.List<Integer> rowTops = new java.util.ArrayList<>();

    public CommunityScreen(Screen parent) {
        super(Component.m_237115_("screen.lastdays.community"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 400 wide with at least 12px each side: a 320-wide window gives
        // panel 296 and left 12, and rows start at y 58 below the intro.
        panel = Math.min(400, this.f_96543_ - 24); left = (this.f_96543_ - panel) / 2; top = 58; rowTops.clear();
        // Descriptions are only drawn under the buttons when all of them fit on screen
        showDescriptions = CommunityLinks.all().stream().mapToInt(link -> 32 + this.f_96547_.m_92923_(link.descriptionComponent(), panel - 8).size() * 10).sum() <= this.f_96544_ - 104;
        for (var link : CommunityLinks.all()) {
            rowTops.add(top);
            this.m_142416_(Button.m_253074_(link.titleComponent(), button ->
                this.f_96541_.m_91152_(new ConfirmLinkScreen(accepted -> {
                    if (accepted) {
                        Util.m_137581_().m_137646_(link.url());
                    }
                    this.f_96541_.m_91152_(this);
                }, link.url(), true))
            ).m_252987_(left, top, panel, 20).m_257505_(Tooltip.m_257550_(link.descriptionComponent())).m_253136_());
            // Must use the same per-row height as the fit check so rows land where it assumed;
            // without descriptions rows sit 30 apart, a 10px gap under each 20-high button.
            top += showDescriptions ? 32 + this.f_96547_.m_92923_(link.descriptionComponent(), panel - 8).size() * 10 : 30;
        }
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
            .m_252987_(this.f_96543_ / 2 - 60, this.f_96544_ - 26, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 14, 0xFFE2A7);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.lastdays.community_intro"),
            this.f_96543_ / 2, 34, 0xBCBDB4);
        if (showDescriptions) {
            for (int index = 0; index < CommunityLinks.all().size(); index++) {
                // Descriptions start 22 below the row top, just under the 20-high button.
                var link = CommunityLinks.all().get(index); int y = rowTops.get(index) + 22;
                for (FormattedCharSequence line : this.f_96547_.m_92923_(link.descriptionComponent(), panel - 8)) {
                    graphics.m_280649_(this.f_96547_, line, left + 4, y, 0xBABDB8, false); y += 10;
                }
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Returns to the screen that opened this one.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
