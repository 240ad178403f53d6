/*
 * Edits three numeric world settings and one on/off setting, then sends each change to the server
 * as a ChangeSettingPacket. On every initialisation a "view" packet with value 0 is sent first.
 * Fields are pre-filled from ClientWorldSettings, and each frame all editors are enabled only when
 * those settings have been received and editing is permitted. Numbers are checked against the
 * WorldSettings ranges before anything is sent.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.WorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SurvivalHealthRulesScreen extends Screen {
    private final Screen parent;
    /**
     * Holds every editable widget so rendering can toggle them together. The "Done" button is left
     * out, so it always stays usable.
     */
    private final List<AbstractWidget> editors = new ArrayList<>();
    private Button corpses;
    public SurvivalHealthRulesScreen(Screen parent) { super(Component.m_237113_("Травмы, вирус и тела")); this.parent = parent; }
    @Override protected void m_7856_() {
        // Initialisation runs again on resize, so old widgets must be dropped here.
        editors.clear();
        LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        // The column is up to 360 px wide with 12 px margins. With a screen width of 300 it is 276
        // wide, starting at x 12.
        int left = (f_96543_ - Math.min(360, f_96543_ - 24)) / 2;
        int w = Math.min(360, f_96543_ - 24);
        String[][] fields = {{"bleedingChance", "Кровотечение при ударе / %"}, {"virusChance", "Заражение при укусе / %"}, {"corpseRiseSeconds", "Возвращение тела / сек"}};
        for (int i = 0; i < fields.length; i++) {
            String key = fields[i][0];
            int y = 48 + i * 28;
            EditBox box = m_142416_(new EditBox(f_96547_, left + w - 103, y, 48, 20, Component.m_237113_(fields[i][1])));
            // Input is limited to four digits. Because the filter also accepts an empty string,
            // parsing can fail, and that case is caught below.
            box.m_94199_(4);
            box.m_94153_(value -> value.matches("[0-9]*"));
            box.m_94144_(Integer.toString(ClientWorldSettings.integer(key)));
            Button apply = m_142416_(Button.m_253074_(Component.m_237113_("OK"), ignored -> {
                try {
                    int value = Integer.parseInt(box.m_94155_());
                    WorldSettings.IntegerSetting range = WorldSettings.INTEGERS.get(key);
                    // Out-of-range values are simply not sent, and the box keeps the typed text.
                    if (value >= range.minimum() && value <= range.maximum()) LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(key, value));
                } catch (NumberFormatException ignoredError) {
                }
            }).m_252987_(left + w - 49, y, 49, 20).m_253136_());
            editors.add(box);
            editors.add(apply);
        }
        // Sends the opposite of the value currently known on the client. The label is refreshed
        // each frame in rendering rather than here.
        corpses = m_142416_(Button.m_253074_(Component.m_237119_(), ignored -> LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("corpseReanimation", ClientWorldSettings.bool("corpseReanimation") ? 0 : 1))).m_252987_(left, 138, w, 20).m_253136_());
        editors.add(corpses);
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"), ignored -> m_7379_()).m_252987_(f_96543_ / 2 - 60, f_96544_ - 26, 120, 20).m_253136_());
    }
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        m_280273_(g);
        // Recomputed with the same formula as initialisation, so labels line up with their fields.
        int left = (f_96543_ - Math.min(360, f_96543_ - 24)) / 2;
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 15, 0xFFE1E7DC);
        // These captions must stay in the same order as the fields in initialisation; each is
        // drawn 6 px below its row's top.
        String[] labels = {"Кровотечение при ударе / %", "Заражение при укусе / %", "Возвращение тела / сек"};
        for (int i = 0; i < labels.length; i++) g.m_280056_(f_96547_, labels[i], left, 54 + i * 28, 0xFFE1E7DC, false);
        // Re-checked every frame so the widgets unlock as soon as the server's settings arrive.
        for (AbstractWidget widget : editors) widget.f_93623_ = ClientWorldSettings.received() && ClientWorldSettings.canEdit();
        corpses.m_93666_(Component.m_237113_("Заражённые тела встают: " + (ClientWorldSettings.bool("corpseReanimation") ? "да" : "нет")));
        g.m_280554_(f_96547_, Component.m_237113_("Вирус: одна проверка в минуту. После лечения — 5 минут защиты. Повторные удары не усиливают активную рану."), left, 170, Math.min(360, f_96543_ - 24), 0xFFA9B5AF);
        super.m_88315_(g, mouseX, mouseY, delta);
    }
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
}
