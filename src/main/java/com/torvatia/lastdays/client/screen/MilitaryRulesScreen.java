/*
 * Settings screen for military guards: a toggle for militarySecurity and two numeric fields,
 * militaryWarning and militaryTrust, each with its own apply button. Every control sends a
 * ChangeSettingPacket to the server. The screen asks for a fresh view on init and never writes
 * ClientWorldSettings itself; render reads those settings every frame to relabel the toggle and to
 * enable or disable each control by canEdit. Field text is read only when its apply button is
 * pressed.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MilitaryRulesScreen extends Screen {
    private final Screen parent;
    /**
     * Insertion-ordered map from setting key to its field; render uses only the values, to set
     * editability.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final List<Button> applyButtons = new ArrayList<>();
    private Button toggle;

    public MilitaryRulesScreen(Screen parent) {
        super(Component.m_237113_("Охрана военных"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Clearing the widgets and both collections first lets init run again, for example on
        // resize, without duplicating controls.
        m_169413_();
        fields.clear();
        applyButtons.clear();
        LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        // The panel is at most 380 px wide, keeps at least 12 px of margin per side on narrower
        // screens, and is centred.
        int panel = Math.min(380, f_96543_ - 24), left = (f_96543_ - panel) / 2;
        // Sends the inverse of the currently known value; the label changes only once the server's
        // new value reaches ClientWorldSettings.
        toggle = m_142416_(Button.m_253074_(Component.m_237119_(), button ->
                LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("militarySecurity", ClientWorldSettings.bool("militarySecurity") ? 0 : 1)))
                .m_252987_(left, 38, panel, 20).m_253136_());
        String[] keys = {"militaryWarning", "militaryTrust"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // Rows start at y 68 and are 28 px apart.
            int y = 68 + i * 28;
            EditBox field = new EditBox(f_96547_, left + panel - 126, y, 50, 20,
                    Component.m_237113_(i == 0 ? "Время на отступление" : "Доверие для прохода"));
            // Three characters fit every value in the labelled ranges, up to 100.
            field.m_94199_(3);
            field.m_94144_(Integer.toString(ClientWorldSettings.integer(key)));
            fields.put(key, field);
            m_142416_(field);
            applyButtons.add(m_142416_(Button.m_253074_(Component.m_237113_("Задать"), button -> {
                // Text that is not an integer is dropped with no packet and no feedback.
                try {
                    LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(key, Integer.parseInt(field.m_94155_())));
                } catch (NumberFormatException ignored) {
                }
            }).m_252987_(left + panel - 70, y, 70, 20).m_253136_()));
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 - 60, f_96544_ - 26, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics gui, int x, int y, float partial) {
        m_280273_(gui);
        // Same formula as in init, so the labels line up with the controls.
        int left = (f_96543_ - Math.min(380, f_96543_ - 24)) / 2;
        gui.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xffffff);
        // Refreshed every frame, so changes in permission or value from the server show without
        // rebuilding the screen.
        toggle.f_93623_ = ClientWorldSettings.canEdit();
        toggle.m_93666_(Component.m_237113_("Предупреждение часовых: " +
                (ClientWorldSettings.bool("militarySecurity") ? "Да" : "Нет")));
        fields.values().forEach(field -> field.m_94186_(ClientWorldSettings.canEdit()));
        applyButtons.forEach(button -> button.f_93623_ = ClientWorldSettings.canEdit());
        gui.m_280488_(f_96547_, "Отступление / сек (5–60)", left, 74, 0xffffff);
        gui.m_280488_(f_96547_, "Доверие для прохода (0–100)", left, 102, 0xffffff);
        gui.m_280488_(f_96547_, "Пост: 32 блока от военных припасов.", left, 130, 0xccddff);
        gui.m_280488_(f_96547_, "Сначала часовой должен вас заметить.", left, 148, 0xccddff);
        gui.m_280488_(f_96547_, "Отступите на 2 минуты, чтобы вас забыли.", left, 166, 0xd8ce9e);
        gui.m_280488_(f_96547_, "Нужны включённые NPC и отношения фракций.", left, 184, 0xd8ce9e);
        gui.m_280488_(f_96547_, "Поручения: до минуты на переговоры.", left, 202, 0xd8ce9e);
        super.m_88315_(gui, x, y, partial);
    }

    @Override
    public boolean m_7043_() {
        // Returns false so the game keeps running while this screen is open.
        return false;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
