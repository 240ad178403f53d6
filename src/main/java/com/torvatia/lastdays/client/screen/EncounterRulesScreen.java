/*
 * Shows and edits world settings held in ClientWorldSettings: one toggle for npcProgression and
 * numeric rows for gunshotRadius and noiseResponders. m_7856_ sends a "view" packet to the server
 * and builds the controls only if settings are already received; m_86600_ calls m_232761_ once
 * they arrive later, and refreshes enabled state and colours every tick. Changes leave only
 * through send, which needs a player and ClientWorldSettings reporting both received and canEdit.
 * Each Row keeps its key so updateControls and rendering can look up stored values and ranges.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.WorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Client UI for shared world rules on gunshot noise and enemy rank progression. */
public final class EncounterRulesScreen extends Screen {
    /**
     * y is the row's top, shared by the input, the apply button and the label drawn in render.
     */
    private record Row(String key, String label, EditBox input, Button apply, int y) {}
    private final Screen parent; private final List<Row> rows = new ArrayList<>();
    /**
     * received is captured when the screen is built and decides whether the controls exist; toggle
     * stays null while it is false.
     */
    private Button toggle; private int left; private int panel; private boolean received;

    public EncounterRulesScreen(Screen parent) { super(Component.m_237113_("Шум и ранги врагов")); this.parent = parent; }

    @Override
    protected void m_7856_() {
        rows.clear(); received = ClientWorldSettings.received(); if (f_96541_.f_91074_ != null) LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        panel = Math.min(380, f_96543_ - 24); left = (f_96543_ - panel) / 2;
        if (received) {
            // Sends the opposite of the stored value: on sends 0, off sends 1; the label text is
            // set later in updateControls.
            toggle = m_142416_(Button.m_253074_(Component.m_237119_(), b -> send("npcProgression", ClientWorldSettings.bool("npcProgression") ? 0 : 1)).m_252987_(left, 36, panel, 20).m_253136_());
            toggle.m_257544_(Tooltip.m_257550_(Component.m_237113_("Влияет на новых бандитов и военных рядом с ближайшим игроком. Ранг и одежда существующих NPC сохраняются.")));
            number("gunshotRadius", "Слышимость выстрела", 65, "На открытом месте. Стены уменьшают радиус втрое, этажи ослабляют шум. Глушитель — 18 блоков, арбалет — 8, не больше установленного радиуса.");
            number("noiseResponders", "Откликаются на шум", 94, "Максимум заражённых на один звук. Стрельба не создаёт новых зомби.");
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 60, f_96544_ - 26, 120, 20).m_253136_());
        updateControls();
    }

    private void send(String key, int value) { if (f_96541_.f_91074_ != null && ClientWorldSettings.received() && ClientWorldSettings.canEdit()) LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(key, value)); }

    private void number(String key, String label, int y, String help) {
        // The box ends 60 from the panel's right edge, leaving a 4px gap before the 56-wide apply
        // button, and the label drawn at left is clipped to panel - 123, ending 6px before the
        // box.
        EditBox input = new EditBox(f_96547_, left + panel - 117, y, 57, 20, Component.m_237113_(label));
        // The filter admits digits only, so no minus sign can be typed; an empty box still passes
        // the filter and is rejected by parsed.
        input.m_94153_(s -> s.matches("[0-9]*")); input.m_94199_(5); input.m_94144_(Integer.toString(ClientWorldSettings.integer(key))); input.m_257544_(Tooltip.m_257550_(Component.m_237113_(help))); m_142416_(input);
        // Sends only when parsed accepts the text; otherwise the click does nothing.
        Button apply = m_142416_(Button.m_253074_(Component.m_237113_("Задать"), b -> { Integer value = parsed(input, key); if (value != null) send(key, value); }).m_252987_(left + panel - 56, y, 56, 20).m_253136_());
        WorldSettings.IntegerSetting range = WorldSettings.INTEGERS.get(key); apply.m_257544_(Tooltip.m_257550_(Component.m_237113_("Диапазон: " + range.minimum() + "–" + range.maximum())));
        rows.add(new Row(key, label, input, apply, y));
    }

    /** Returns the entered value, or null when it is not a number inside the setting's range. */
    private Integer parsed(EditBox input, String key) {
        // Bounds are inclusive: for a 1–100 range, "100" is returned while "101" gives null, and
        // an empty box fails parseInt and also gives null.
        try { int value = Integer.parseInt(input.m_94155_()); WorldSettings.IntegerSetting range = WorldSettings.INTEGERS.get(key); return value < range.minimum() || value > range.maximum() ? null : value; }
        catch (NumberFormatException ignored) { return null; }
    }

    private void updateControls() {
        // The early return is needed because toggle and rows exist only when received was true at
        // build time.
        if (!received) return; boolean editable = ClientWorldSettings.canEdit(); toggle.f_93623_ = editable;
        toggle.m_93666_(Component.m_237113_("Ранги врагов по опыту: " + (ClientWorldSettings.bool("npcProgression") ? "Вкл" : "Выкл")));
        // Invalid text turns red and keeps apply disabled even for users who can edit.
        for (Row row : rows) { row.input.m_94186_(editable); row.input.m_94202_(parsed(row.input, row.key) == null ? 0xFF7070 : 0xFFFFFF); row.apply.f_93623_ = editable && parsed(row.input, row.key) != null; }
    }

    /**
     * Without a player the screen returns to parent; once settings arrive after a build that had
     * none, m_232761_ is called so the controls get created.
     */
    @Override public void m_86600_() { if (f_96541_.f_91074_ == null) { m_7379_(); return; } if (!received && ClientWorldSettings.received()) m_232761_(); updateControls(); }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics); graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFF);
        if (received) {
            // The bracket shows the stored value from ClientWorldSettings, not the typed text, so
            // it reflects the setting rather than a pending edit.
            for (Row row : rows) graphics.m_280056_(f_96547_, f_96547_.m_92834_(row.label + " (" + ClientWorldSettings.integer(row.key) + ")", panel - 123), left, row.y + 6, 0xFFFFFF, false);
            String help = "Четыре ранга NPC: новичок, опытный, ветеран, мастер. Опыт текущей жизни меняет состав новых встреч; военные опаснее бандитов. После смерти опыт игрока сбрасывается."; int lineY = 124;
            // Wrapping stops before reaching height - 43, so help lines never overlap the status
            // line at height - 39 or the button at height - 26.
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(help), panel)) { if (lineY + f_96547_.f_92710_ > f_96544_ - 43) break; graphics.m_280649_(f_96547_, line, left, lineY, 0xCCDDFF, false); lineY += f_96547_.f_92710_ + 2; }
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(ClientWorldSettings.canEdit() ? "Изменения сохраняются в мире" : "Изменяет владелец или администратор", panel), left, f_96544_ - 39, 0xB5C6D0, false);
        } else graphics.m_280137_(f_96547_, "Получение правил мира…", f_96543_ / 2, 42, 0xCCCCCC);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Returns to the screen that opened this one.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
}
