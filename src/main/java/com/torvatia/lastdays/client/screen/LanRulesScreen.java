/*
 * Gates opening a world to LAN behind a summary of its rules. On init it asks the server for the
 * current settings, then shows destruction, PvP and loot refresh read from ClientWorldSettings. An
 * editor can either keep the rules or request the cooperative preset. Keeping the rules, or seeing
 * the preset confirmed during tick polling, switches to the lan screen and sets allowed, so
 * allows() answers true for that exact screen instance. Closing returns to parent without setting
 * allowed.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shows the world rules before the world is opened to LAN and offers the cooperative preset. */
public final class LanRulesScreen extends Screen {
    /**
     * parent is where closing leads; lan is the screen opened on acceptance, and the only one
     * allows() approves, compared by identity.
     */
    private final Screen parent, lan;
    /**
     * allowed becomes true only in openLan; pending marks a preset request still waiting for
     * confirmation.
     */
    private boolean allowed, pending;
    /**
     * Ticks since the last preset request; reset on each request.
     */
    private int elapsed;
    private Button coop;
    private String message = "Правила мира сохраняются при открытии локальной сети";

    public LanRulesScreen(Screen parent, Screen lan) {
        super(Component.m_237113_("Last Days в локальной сети"));
        this.parent = parent;
        this.lan = lan;
    }

    public boolean allows(Screen target) {
        return allowed && target == lan;
    }

    @Override
    protected void m_7856_() {
        // Requests the current values with a view request so the summary and canEdit reflect the
        // server's state.
        LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        m_142416_(Button.m_253074_(Component.m_237113_("Оставить текущие правила"), button -> openLan())
                .m_252987_(f_96543_ / 2 - 140, 122, 280, 20).m_253136_());
        coop = m_142416_(Button.m_253074_(Component.m_237113_("Применить кооперативный пресет"), button -> {
            LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("preset", 1));
            // Confirmation arrives asynchronously, so the tick method polls for it while pending
            // is set.
            pending = true;
            elapsed = 0;
            message = "Ожидание правил от сервера…";
        }).m_252987_(f_96543_ / 2 - 140, 147, 280, 20).m_253136_());
        // Initial enablement only; the tick method keeps it updated afterwards.
        coop.f_93623_ = ClientWorldSettings.canEdit();
        m_142416_(Button.m_253074_(Component.m_237113_("Назад"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 - 70, f_96544_ - 28, 140, 20).m_253136_());
    }

    private void openLan() {
        allowed = true;
        f_96541_.m_91152_(lan);
    }

    @Override
    public void m_86600_() {
        // Disabled while a request is pending, which prevents repeat requests, and whenever the
        // client may not edit.
        coop.f_93623_ = !pending && ClientWorldSettings.canEdit();
        if (!pending) return;
        elapsed++;
        if (ClientWorldSettings.matchesPreset(LastDaysRules.Preset.COOP)) openLan();
        else if (elapsed > 100) {
            pending = false;
            message = "Подтверждение не получено. Проверьте правила на F8.";
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 16, 0xffffff);
        // Rebuilt every frame from ClientWorldSettings, so values change on screen as soon as the
        // server's reply is stored.
        String rules = "Разрушение: " + (ClientWorldSettings.bool("destruction") ? "разрешено" : "запрещено") +
                ". Бой между игроками: " + (ClientWorldSettings.bool("pvp") ? "включён" : "выключен") +
                ". Обновление лута: " + ClientWorldSettings.integer("lootMinutes") + " мин.";
        g.m_280554_(f_96547_, Component.m_237113_(rules), f_96543_ / 2 - 140, 42, 280, 0xdde5ee);
        g.m_280554_(f_96547_, Component.m_237113_("Кооперативный пресет защищает карту, обновляет лут и выключает бой между игроками. Изменения сохраняются в мире."), f_96543_ / 2 - 140, 81, 280, 0xc5d6e0);
        g.m_280554_(f_96547_, Component.m_237113_(message), f_96543_ / 2 - 140, f_96544_ - 55, 280, 0xd6c7b0);
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    public void m_7379_() {
        // Leaves allowed false, so allows() keeps refusing the lan screen after a cancel.
        f_96541_.m_91152_(parent);
    }
}
