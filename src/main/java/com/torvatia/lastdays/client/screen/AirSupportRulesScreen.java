/*
 * A settings screen for helicopter rules, with on/off buttons and numeric fields whose changes go
 * to the server as ChangeSettingPacket messages. Displayed values come from ClientWorldSettings,
 * and render refreshes the button labels and their enabled state each frame, so the screen
 * reflects server updates without being rebuilt. Closing returns to the screen that opened it.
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

public final class AirSupportRulesScreen extends Screen {
    /**
     * left and panel are set in init; row counts the layout rows that y() has handed out.
     */
    private final Screen parent; private int left; private int panel; private int row;
    /**
     * Insertion order matters because render pairs each entry with the names array by position.
     */
    private final Map<String, Button> toggles = new LinkedHashMap<>();
    public AirSupportRulesScreen(Screen parent) { super(Component.m_237113_("Военная авиация")); this.parent = parent; }
    @Override protected void m_7856_() {
        // init can run again, for example on resize, so the widget lists and row counter are reset
        // first; at width 300 the panel is 276 wide with left 12.
        toggles.clear(); labels.clear(); row = 0; panel = Math.min(380, f_96543_ - 24); left = (f_96543_ - panel) / 2;
        // Sent directly rather than through send, so it goes out even when the player cannot edit.
        LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        // The order of these toggle calls must match the names array in render.
        toggle("combatHelicopters", "Боевые вертолёты"); toggle("helicopterHunts", "Охота за низкую карму");
        toggle("helicopterRockets", "Ракетное вооружение"); toggle("helicopterDestruction", "Разрушение ракетами");
        number("helicopterKarma", "Порог охоты / карма"); number("helicopterDays", "Повторная охота / игровые дни");
        number("helicopterTrust", "Доверие для прикрытия"); number("helicopterDuration", "Продолжительность вылета / сек");
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 60, f_96544_ - 26, 120, 20).m_253136_());
    }
    /**
     * Each call takes the next row: row 0 gives y 30, row 1 gives y 50, and the eighth row gives y
     * 170.
     */
    private int y() { return 30 + (row++) * 20; }
    /**
     * Without edit permission the change is silently dropped.
     */
    private void send(String key, int value) { if (ClientWorldSettings.canEdit()) LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(key, value)); }
    private void toggle(String key, String label) {
        // Sends the opposite of the current client value; the label changes only after
        // ClientWorldSettings is updated.
        Button button = m_142416_(Button.m_253074_(Component.m_237113_(label), b -> send(key, ClientWorldSettings.bool(key) ? 0 : 1)).m_252987_(left, y(), panel, 18).m_253136_());
        // Only the destruction toggle gets an explanatory tooltip; the rest repeat their label.
        button.m_257544_(Tooltip.m_257550_(Component.m_237113_(key.equals("helicopterDestruction") ? "По умолчанию выключено. Также требуются общее разрешение разрушений и mobGriefing." : label)));
        toggles.put(key, button);
    }
    /**
     * The field starts from the current client value and sits just left of the Set button.
     */
    private void number(String key, String label) { int y = y(); EditBox input = new EditBox(f_96547_, left + panel - 104, y, 50, 18, Component.m_237113_(label)); input.m_94199_(5); input.m_94144_(Integer.toString(ClientWorldSettings.integer(key))); m_142416_(input);
        WorldSettings.IntegerSetting limits = WorldSettings.INTEGERS.get(key);
        // Text that does not parse, or lies outside the setting's minimum and maximum, is ignored
        // without feedback.
        m_142416_(Button.m_253074_(Component.m_237113_("Задать"), b -> { try { int value = Integer.parseInt(input.m_94155_()); if (value >= limits.minimum() && value <= limits.maximum()) send(key, value); } catch (NumberFormatException ignored) { } }).m_252987_(left + panel - 50, y, 50, 18).m_253136_());
        // The label keeps its row y so render can draw it on the same line as its field.
        labels.add(new Label(label, y)); }
    private final List<Label> labels = new ArrayList<>(); private record Label(String text, int y) {}
    @Override public void m_88315_(GuiGraphics g, int x, int y, float tick) {
        m_280273_(g); g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        int i = 0; String[] names = { "Боевые вертолёты", "Охота за низкую карму", "Ракетное вооружение", "Разрушение ракетами" };
        // Labels read "name: on/off" and buttons are enabled only when editing is allowed,
        // rechecked every frame.
        for (Map.Entry<String, Button> e : toggles.entrySet()) { e.getValue().m_93666_(Component.m_237113_(names[i++] + ": " + (ClientWorldSettings.bool(e.getKey()) ? "вкл" : "выкл"))); e.getValue().f_93623_ = ClientWorldSettings.canEdit(); }
        // Labels are clipped to panel - 110 pixels so they end before the field, which starts 104
        // pixels from the panel's right edge.
        for (Label label : labels) g.m_280056_(f_96547_, f_96547_.m_92834_(label.text(), panel - 110), left, label.y() + 4, 0xD5DFD9, false);
        g.m_280137_(f_96547_, "Разрушение отключается независимо от боевого урона", f_96543_ / 2, f_96544_ - 44, 0xB9C9CF);
        super.m_88315_(g, x, y, tick);
    }
    /**
     * Closing returns to the parent screen instead of leaving the menus.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
