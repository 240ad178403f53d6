/*
 * Shows the shelter world settings, lets a player with edit rights change them through
 * ChangeSettingPacket messages, and lists fixed usage hints. Opening the screen sends a view
 * request, and the toggle and the limit field send new values. Each frame re-reads
 * ClientWorldSettings for the toggle label and for whether the controls are usable. Closing
 * returns to the screen that opened this one.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ShelterRulesScreen extends Screen {
    private final Screen parent;
    private Button toggle;
    private EditBox limit;
    private Button apply;

    public ShelterRulesScreen(Screen parent) {
        super(Component.m_237113_("Оборудование убежища"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Sent on every init, including window resizes, always with value 0.
        LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        int panel = Math.min(380, f_96543_ - 24), left = (f_96543_ - panel) / 2;
        // Sends the inverse of the client's current shelters flag, 0 when true and 1 when false;
        // the label stays empty until render sets it.
        toggle = m_142416_(Button.m_253074_(Component.m_237119_(), b -> LastDaysNetwork.CHANNEL.sendToServer(
                new ChangeSettingPacket("shelters", ClientWorldSettings.bool("shelters") ? 0 : 1))).m_252987_(left, 40, panel, 20).m_253136_());
        limit = new EditBox(f_96547_, left + panel - 120, 70, 40, 20, Component.m_237113_("Убежищ на игрока"));
        // A max length of 1 limits input to a single character.
        limit.m_94199_(1);
        limit.m_94144_(Integer.toString(ClientWorldSettings.integer("shelterLimit")));
        m_142416_(limit);
        apply = m_142416_(Button.m_253074_(Component.m_237113_("Задать"), b -> {
            // Empty or non-numeric text throws NumberFormatException and nothing is sent; the 0–4
            // range shown in the label is not checked here.
            try {
                LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("shelterLimit", Integer.parseInt(limit.m_94155_())));
            } catch (NumberFormatException ignored) { }
        }).m_252987_(left + panel - 70, 70, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 60, f_96544_ - 26, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Recomputes left the same way init does, so the text lines up with the widgets.
        int left = (f_96543_ - Math.min(380, f_96543_ - 24)) / 2;
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFF);
        boolean canChange = ClientWorldSettings.canEdit();
        // Follows canEdit every frame, so edit rights that arrive after the view request apply
        // without reopening the screen.
        toggle.f_93623_ = apply.f_93623_ = canChange;
        limit.m_94186_(canChange);
        toggle.m_93666_(Component.m_237113_("Освоение и улучшения: " + (ClientWorldSettings.bool("shelters") ? "Да" : "Нет")));
        graphics.m_280488_(f_96547_, "Убежищ на игрока (0–4)", left, 76, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Ищите дом с табличкой в деревне.", left, 106, 0xCCDDFF);
        graphics.m_280488_(f_96547_, "Стоимость показана при осмотре ящика.", left, 124, 0xCCDDFF);
        graphics.m_280488_(f_96547_, "Улучшение: Shift + ПКМ с гвоздодёром.", left, 142, 0xCCDDFF);
        graphics.m_280488_(f_96547_, "Хранение → сон → дверь → рабочее место.", left, 160, 0xD8CE9E);
        graphics.m_280488_(f_96547_, "Доступ — существующие приглашения лагеря.", left, 178, 0xD8CE9E);
        graphics.m_280488_(f_96547_, "Улучшения требуют материалов. Смерть их сохраняет.", left, 196, 0xD8CE9E);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Returns to the screen passed to the constructor.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Not a pause screen, so the game keeps running while it is open.
        return false;
    }
}
