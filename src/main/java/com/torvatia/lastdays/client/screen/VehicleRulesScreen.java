/*
 * Shows and edits the vehicle world rules on the client, asking the server for them with a "view"
 * ChangeSettingPacket during setup and building the toggle and three numeric rows only if
 * ClientWorldSettings already reports them received. Each row pairs a digit-only EditBox with an
 * apply button that checks the text against the WorldSettings.INTEGERS range for its key before
 * send forwards it. The periodic method keeps each control's enabled state and text colour in step
 * with ClientWorldSettings, and drawing shows each row's stored value beside its label.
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

/** Every vehicle-specific world rule. */
public final class VehicleRulesScreen extends Screen {
    /**
     * One numeric rule: its setting key, label, input box, apply button, and the y offset shared
     * by the drawn label and both widgets.
     */
    private record Row(String key, String label, EditBox input, Button apply, int y) {}

    private final Screen parent;
    private final List<Row> rows = new ArrayList<>();
    private Button toggle;
    private int left, panel;
    /**
     * Snapshot of ClientWorldSettings.received() taken at setup; while false no rule widgets
     * exist, so toggle is unset and updateControls returns early.
     */
    private boolean received;

    public VehicleRulesScreen(Screen parent) {
        super(Component.m_237113_("Наземный транспорт"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        rows.clear();
        received = ClientWorldSettings.received();
        if (f_96541_.f_91074_ != null)
            LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        // Width is capped at 380 but keeps 12 pixels free on each side; a screen 300 wide gives
        // panel 276 and left 12.
        panel = Math.min(380, f_96543_ - 24); left = (f_96543_ - panel) / 2;
        if (received) {
            // The toggle sends the opposite of the current vehicles flag, 0 while on and 1 while
            // off; its label is filled in by updateControls.
            toggle = m_142416_(Button.m_253074_(Component.m_237119_(), b -> send("vehicles",
                    ClientWorldSettings.bool("vehicles") ? 0 : 1)).m_252987_(left, 36, panel, 20).m_253136_());
            toggle.m_257544_(Tooltip.m_257550_(Component.m_237113_("Выключение останавливает использование и появление машин. Найденные машины и их груз сохраняются.")));
            number("vehicleLimit", "Машин в мире", 65,
                    "Лимит найденных машин, включая выгруженные. 0 запрещает новые машины. Снижение не удаляет уже найденные.");
            number("vehicleSpeed", "Скорость / %", 94,
                    "100 — обычная скорость. Диапазон 25–150. Изменение действует на существующий транспорт.");
            number("vehicleRespawn", "Замена остовов / мин", 123,
                    "После полного разбора новая неисправная машина может появиться на исходной площадке без игроков ближе 32 блоков. 0 — без замены. Срок считается от разбора и сохраняется при перезапуске.");
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 60, f_96544_ - 26, 120, 20).m_253136_());
        updateControls();
    }

    /**
     * Sends nothing unless a player exists, settings were received and this client may edit,
     * guarding the callbacks beyond the enabled flags.
     */
    private void send(String key, int value) {
        if (f_96541_.f_91074_ != null && ClientWorldSettings.received() && ClientWorldSettings.canEdit())
            LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(key, value));
    }

    /**
     * The input ends 60 pixels left of the panel's right edge and the 56-wide apply button starts
     * 56 left of it, leaving a 4-pixel gap.
     */
    private void number(String key, String label, int y, String help) {
        EditBox input = new EditBox(f_96547_, left + panel - 117, y, 57, 20, Component.m_237113_(label));
        // The predicate accepts only digit strings, including the empty one, which parsed then
        // rejects through NumberFormatException.
        input.m_94153_(s -> s.matches("[0-9]*"));
        input.m_94199_(5);
        input.m_94144_(Integer.toString(ClientWorldSettings.integer(key)));
        input.m_257544_(Tooltip.m_257550_(Component.m_237113_(help)));
        m_142416_(input);
        Button apply = m_142416_(Button.m_253074_(Component.m_237113_("Задать"), b -> {
            Integer value = parsed(input, key);
            if (value != null) send(key, value);
        }).m_252987_(left + panel - 56, y, 56, 20).m_253136_());
        // The range comes straight from WorldSettings.INTEGERS, so every key passed here needs an
        // entry there.
        WorldSettings.IntegerSetting range = WorldSettings.INTEGERS.get(key);
        apply.m_257544_(Tooltip.m_257550_(Component.m_237113_("Диапазон: " + range.minimum() + "–" + range.maximum())));
        rows.add(new Row(key, label, input, apply, y));
    }

    /**
     * Returns the value only when it parses and lies in the key's inclusive range, else null; with
     * range 25–150, "200" gives null and "100" gives 100.
     */
    private Integer parsed(EditBox input, String key) {
        try {
            int value = Integer.parseInt(input.m_94155_());
            WorldSettings.IntegerSetting range = WorldSettings.INTEGERS.get(key);
            return value >= range.minimum() && value <= range.maximum() ? value : null;
        } catch (NumberFormatException ignored) { return null; }
    }

    private void updateControls() {
        if (!received) return;
        boolean editable = ClientWorldSettings.canEdit();
        toggle.f_93623_ = editable;
        toggle.m_93666_(Component.m_237113_("Машины: " + (ClientWorldSettings.bool("vehicles") ? "Вкл" : "Выкл")));
        for (Row row : rows) {
            row.input.m_94186_(editable);
            // Invalid text turns red and disables apply; valid text is white, and apply is enabled
            // only if this client may also edit.
            row.input.m_94202_(parsed(row.input, row.key) == null ? 0xFF7070 : 0xFFFFFF);
            row.apply.f_93623_ = editable && parsed(row.input, row.key) != null;
        }
    }

    /**
     * Leaves as soon as there is no player, and calls m_232761_ when settings arrive after a setup
     * that found none.
     */
    @Override
    public void m_86600_() {
        if (f_96541_.f_91074_ == null) { m_7379_(); return; }
        if (!received && ClientWorldSettings.received()) m_232761_();
        updateControls();
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        m_280273_(gui);
        gui.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFF);
        if (received) {
            for (Row row : rows)
                gui.m_280056_(f_96547_, f_96547_.m_92834_(row.label + " (" + ClientWorldSettings.integer(row.key) + ")",
                        panel - 123), left, row.y + 6, 0xFFFFFF, false);
            String help = "Машины и детали — у мастерских и АЗС. Ремонт: Shift + ПКМ с гвоздодёром. Разбор остова: Shift + ПКМ инструментом демонтажа; сначала заберите груз.";
            // Help lines wrap to the panel width below the last row and stop before coming within
            // 43 pixels of the bottom, which holds the status line and the button.
            int lineY = 153;
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(help), panel)) {
                if (lineY + f_96547_.f_92710_ > f_96544_ - 43) break;
                gui.m_280649_(f_96547_, line, left, lineY, 0xCCDDFF, false);
                lineY += f_96547_.f_92710_ + 2;
            }
            gui.m_280056_(f_96547_, f_96547_.m_92834_(ClientWorldSettings.canEdit()
                            ? "Изменения сохраняются в мире" : "Изменяет владелец или администратор", panel),
                    left, f_96544_ - 39, 0xB5C6D0, false);
        } else {
            gui.m_280137_(f_96547_, "Получение правил мира…", f_96543_ / 2, 42, 0xCCCCCC);
        }
        super.m_88315_(gui, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_7043_() { return false; }
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
