/*
 * Client screen for viewing and changing a world's story and rescue rules. Each init sends a
 * "view" packet to the server. Until ClientWorldSettings reports the settings as received, the
 * screen builds only the Done button and shows a waiting note. The tick hook rebuilds the widgets
 * once the settings arrive. Toggle buttons send the flipped boolean and number rows send the typed
 * value, both only when canEdit is true. Every tick reapplies edit permission and toggle captions,
 * because server replies change ClientWorldSettings outside this screen.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.WorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class StoryRulesScreen extends Screen {
    private final Screen parent;
    private final List<Button> controls = new ArrayList<>();
    private final List<EditBox> inputs = new ArrayList<>();
    private final Map<String, Button> toggles = new LinkedHashMap<>();
    /**
     * left and panel are the x and width of the centred column, and step is the row spacing;
     * received records whether settings had arrived at init, so the tick hook can spot the change.
     */
    private int left, panel, step; private boolean received;

    public StoryRulesScreen(Screen parent) { super(Component.m_237113_("Правила сюжета и спасения")); this.parent = parent; }

    /**
     * Nothing is sent without edit rights, so clicks are refused here even if a widget were
     * somehow active.
     */
    private void send(String k, int v) { if (ClientWorldSettings.canEdit()) LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(k, v)); }

    @Override protected void m_7856_() {
        m_169413_(); controls.clear(); inputs.clear(); toggles.clear();
        received = ClientWorldSettings.received();
        LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        // Example: a width of 300 gives panel 276 and left 12; a height of 240 gives (240-96)/6 =
        // 24 for step, while heights under 216 clamp it to 20 and heights over 264 clamp it to 28.
        panel = Math.min(380, f_96543_ - 24); left = (f_96543_ - panel) / 2; step = Math.max(20, Math.min(28, (f_96544_ - 96) / 6));
        // Each row sits at 38 + row*step; the render method draws the labels for rows 2–5 in this
        // same order, so the two lists must stay matched.
        if (received) { toggle("story", 0); toggle("keepStory", 1); number("storyGroupSize", "Лимит группы", 2); number("rescueWait", "Прилёт после волн / сек", 3); number("rescueWaveSize", "Заражённых в волне", 4); number("departureSeconds", "Время посадки / сек", 5); }
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 55, f_96544_ - 28, 110, 20).m_253136_());
        updateControls();
    }

    /**
     * The button starts with an empty caption that updateControls fills; a click sends the
     * opposite of the current client value as 0 or 1.
     */
    private void toggle(String k, int row) { Button b = m_142416_(Button.m_253074_(Component.m_237119_(), b2 -> send(k, ClientWorldSettings.bool(k) ? 0 : 1)).m_252987_(left, 38 + row * step, panel, 20).m_253136_()); controls.add(b); toggles.put(k, b); }
    private void number(String k, String label, int row) {
        // The box ends 60 px before the panel's right edge, leaving room for the 56 px set button
        // plus a 4 px gap.
        int y = 38 + row * step; EditBox input = new EditBox(f_96547_, left + panel - 114, y, 54, 20, Component.m_237113_(label));
        // A four-character cap and a digits-only filter keep the text empty or within 0–9999.
        input.m_94199_(4); input.m_94153_(s -> s.matches("[0-9]*")); input.m_94144_(Integer.toString(ClientWorldSettings.integer(k))); m_142416_(input); inputs.add(input);
        // The lookup has no null check, so every key passed to number must exist in
        // WorldSettings.INTEGERS.
        WorldSettings.IntegerSetting range = WorldSettings.INTEGERS.get(k);
        input.m_257544_(Tooltip.m_257550_(Component.m_237113_(label + " · " + range.minimum() + "–" + range.maximum())));
        // Empty text throws NumberFormatException and out-of-range values fail the check, so both
        // are dropped with nothing sent.
        Button button = m_142416_(Button.m_253074_(Component.m_237113_("Задать"), b -> { try { int value = Integer.parseInt(input.m_94155_()); if (value >= range.minimum() && value <= range.maximum()) send(k, value); } catch (NumberFormatException ignored) {} }).m_252987_(left + panel - 56, y, 56, 20).m_253136_());
        controls.add(button);
    }
    private void updateControls() {
        controls.forEach(b -> b.f_93623_ = ClientWorldSettings.canEdit()); inputs.forEach(input -> input.m_94186_(ClientWorldSettings.canEdit()));
        if (toggles.containsKey("story")) toggles.get("story").m_93666_(Component.m_237113_("Сюжет: " + (ClientWorldSettings.bool("story") ? "Вкл" : "Выкл")));
        if (toggles.containsKey("keepStory")) toggles.get("keepStory").m_93666_(Component.m_237113_("После смерти: " + (ClientWorldSettings.bool("keepStory") ? "сохранять сюжет" : "сбрасывать сюжет")));
    }
    /**
     * If the player is gone the screen closes; otherwise, the first tick that sees settings
     * received triggers a rebuild, which reruns init so the rule rows appear.
     */
    @Override public void m_86600_() { if (f_96541_.f_91074_ == null) m_7379_(); else { if (!received && ClientWorldSettings.received()) m_232761_(); updateControls(); } }
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        m_280273_(g); g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFF);
        // Labels sit 6 px below the top of rows 2–5 and are clipped to panel-120 so they end
        // before the input box.
        if (received) { String[] labels = {"Лимит группы", "Прилёт после волн / сек", "Заражённых в волне", "Время посадки / сек"}; for (int i = 0; i < labels.length; i++) g.m_280488_(f_96547_, f_96547_.m_92834_(labels[i], panel - 120), left, 44 + (i + 2) * step, 0xFFFFFF); }
        g.m_280137_(f_96547_, received ? (ClientWorldSettings.canEdit() ? "Изменения сохраняются в мире" : "Изменяет владелец или администратор") : "Получение правил мира…", f_96543_ / 2, f_96544_ - 43, 0xA8BAC5);
        super.m_88315_(g, mouseX, mouseY, pt);
    }
    /**
     * Closing returns to the screen that opened this one.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
