/*
 * Lets the player switch whether the zombiePlayers world setting is on, and shows the rules for
 * that role. On opening, it sends a "view" packet so the server can reply with settings. The
 * toggle button sends the inverse of the client's current copy in ClientWorldSettings. Each frame,
 * the button's label and active state are read back from that copy. Closing returns to the parent
 * screen.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ZombieRulesScreen extends Screen {
    private final Screen parent;
    private Button enabled;

    public ZombieRulesScreen(Screen parent) {
        super(Component.m_237113_("Обращение в заражённого"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        int content = Math.min(380, f_96543_ - 24);
        int left = (f_96543_ - content) / 2;
        // Sends 0 when the client copy reads true and 1 otherwise; the label changes only after
        // that copy is updated.
        enabled = m_142416_(Button.m_253074_(Component.m_237119_(), button ->
                LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("zombiePlayers",
                        ClientWorldSettings.bool("zombiePlayers") ? 0 : 1)))
                .m_252987_(left, 54, content, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 - 60, f_96544_ - 26, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int content = Math.min(380, f_96543_ - 24);
        int left = (f_96543_ - content) / 2;
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xffffff);
        // Refreshed every frame so edit permission and the label follow settings that arrive after
        // the screen opened.
        enabled.f_93623_ = ClientWorldSettings.canEdit();
        enabled.m_93666_(Component.m_237113_("После критического вируса: "
                + (ClientWorldSettings.bool("zombiePlayers") ? "Обращение" : "Смерть")));
        graphics.m_280488_(f_96547_, "G — прыжок / 8 сек. V — крик / 20 сек.", left, 88, 0xccddff);
        graphics.m_280488_(f_96547_, "Запас охоты: 10 минут. Добыча восстанавливает его.", left, 110, 0xd8ce9e);
        graphics.m_280488_(f_96547_, "Вещи остаются миру. Торговля и эвакуация закрыты.", left, 132, 0xd8ce9e);
        // The first text is shown only when a client level exists and its m_6106_().m_5466_() is
        // true; otherwise, including with no level loaded, the second text is shown.
        graphics.m_280488_(f_96547_, f_96541_.f_91073_ != null && f_96541_.f_91073_.m_6106_().m_5466_()
                ? "Хардкор: гибель завершает игру." : "После гибели — новая человеческая жизнь.", left, 154, 0xd8ce9e);
        graphics.m_280488_(f_96547_, "Выключение приостанавливает существующую роль.", left, 176, 0xaaaaaa);
        // Called last so the buttons draw over the background and text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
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
