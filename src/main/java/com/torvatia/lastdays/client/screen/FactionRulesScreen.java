/*
 * Edits three faction-related boolean world settings and a numeric task cooldown by sending
 * ChangeSettingPacket requests, and offers a link to the military rules screen. Widgets are built
 * in init with blank toggle labels. Each frame, the render pass relabels the toggles from
 * ClientWorldSettings and enables or disables every editing control by canEdit(), so server
 * updates show without a rebuild. Closing returns to the parent screen.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FactionRulesScreen extends Screen {

    private final Screen parent;
    /**
     * Toggle buttons keyed by setting name in insertion order; the key both picks the label in
     * render and names the setting sent on click.
     */
    private final Map<String, Button> toggles = new LinkedHashMap<>();
    private EditBox cooldown;
    private Button apply;

    public FactionRulesScreen(Screen parent) {
        super(Component.m_237113_("Отношения и поручения"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Widgets and the toggle map are cleared first because init can run again, for example on
        // resize, and would otherwise stack duplicate buttons.
        m_169413_();
        toggles.clear();

        // A "view" setting request with value 0 is sent on every init, before any widget is added.
        LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        // The panel is at most 380 pixels wide and keeps 12 pixels free on each side on narrow
        // screens: a screen width of 300 gives a 276-wide panel starting at 12.
        int panelWidth = Math.min(380, f_96543_ - 24);
        int left = (f_96543_ - panelWidth) / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("Охрана военных..."), button ->
                f_96541_.m_91152_(new MilitaryRulesScreen(this)))
                .m_252987_(left, 26, panelWidth, 18).m_253136_());
        String[] keys = {"factionRelations", "npcTasks", "keepFactionTrust"};
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            // A click sends the inverse of the client's current value (1 when false, 0 when true)
            // and changes nothing locally, so the label flips only after ClientWorldSettings is
            // updated.
            toggles.put(key, m_142416_(Button.m_253074_(Component.m_237119_(), button ->
                            LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(
                                    key, ClientWorldSettings.bool(key) ? 0 : 1)))
                    .m_252987_(left, 48 + index * 26, panelWidth, 20).m_253136_()));
        }

        cooldown = new EditBox(f_96547_, left + 168, 130, 54, 20,
                Component.m_237113_("Перерыв поручений"));
        cooldown.m_94144_(Integer.toString(ClientWorldSettings.integer("taskCooldown")));
        // Input is capped at four characters, so any parsed value is between -999 and 9999.
        cooldown.m_94199_(4);
        m_142416_(cooldown);
        apply = m_142416_(Button.m_253074_(Component.m_237113_("Задать"), button -> {
            try {
                LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(
                        "taskCooldown", Integer.parseInt(cooldown.m_94155_())));
            } catch (NumberFormatException ignored) {
                // нечисловой ввод не отправляется
            }
        }).m_252987_(left + 230, 130, panelWidth - 230, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 - 60, f_96544_ - 26, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics gui, int x, int y, float partial) {
        m_280273_(gui);
        // Recomputes the same left edge as init so the label lines up with the widgets.
        int left = (f_96543_ - Math.min(380, f_96543_ - 24)) / 2;
        gui.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFF);
        toggles.forEach((key, button) -> {
            // Re-evaluated every frame, so edit permission granted or revoked while the screen is
            // open takes effect immediately.
            button.f_93623_ = ClientWorldSettings.canEdit();
            String label = switch (key) {
                case "factionRelations" -> "Доверие группировок";
                case "npcTasks" -> "Поручения NPC";
                default -> "Доверие сохраняется после смерти";
            };
            button.m_93666_(Component.m_237113_(label + ": "
                    + (ClientWorldSettings.bool(key) ? "Да" : "Нет")));
        });
        gui.m_280488_(f_96547_, "Перерыв задач / мин", left, 136, 0xFFFFFF);
        cooldown.m_94186_(ClientWorldSettings.canEdit());
        apply.f_93623_ = ClientWorldSettings.canEdit();
        gui.m_280488_(f_96547_, "Shift + действие по NPC — поручения.",
                left, 162, 0xCCDDFF);
        gui.m_280488_(f_96547_, "Обмен: выжившие от 20, военные от 40 доверия.",
                left, 184, 0xD8CE9E);
        super.m_88315_(gui, x, y, partial);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
