/*
 * Client screen for a lock minigame backed by LockMenu: it draws progress, stress and result read
 * from the menu and turns input into menu button ids sent to the server. Mouse x sets an angle
 * from 0 to 180 while no pressure is held, and the space key holds pressure. Ids 0–90 carry angle
 * / 2, 101 means pressure on and 102 pressure off. The container tick resends a changed angle and
 * the pressure state every fourth tick. Once the menu reports a non-zero result, sending stops and
 * the screen closes 25 ticks later.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.LockMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class LockScreen extends AbstractContainerScreen<LockMenu> {
    /**
     * angle starts at 90, the centre; lastAngle of -1 forces a send on the first update;
     * finishedTicks counts ticks after a result.
     */
    private int angle = 90, ticks, lastAngle = -1, finishedTicks;
    private boolean pressure;

    public LockScreen(LockMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 260;
        f_97727_ = 200;
        f_97731_ = 999;
    }

    /**
     * Does nothing when f_91072_ is null; otherwise passes the id together with the menu's
     * f_38840_.
     */
    private void send(int button) {
        if (f_96541_.f_91072_ != null) f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, button);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (f_97732_.result() != 0) {
            // Pressure is cleared, and the early return stops every further tick send.
            pressure = false;
            if (++finishedTicks >= 25) m_7379_();
            return;
        }
        // Limits updates to one every 4 ticks.
        if (++ticks % 4 != 0) return;
        if (angle != lastAngle) {
            send(angle / 2);
            lastAngle = angle;
        }
        // Pressure state is sent on every update, so the server sees the current state at least
        // every 4 ticks even without key events.
        send(pressure ? 101 : 102);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // 32 is the space key code; sending the angle before 101 means the press is applied at the
        // current angle.
        if (key == 32) {
            pressure = true;
            send(angle / 2);
            send(101);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        if (key == 32) {
            pressure = false;
            // Release is sent at once rather than waiting for the next tick update.
            send(102);
            return true;
        }
        return super.m_7920_(key, scan, modifiers);
    }

    @Override
    public void m_94757_(double x, double y) {
        // Maps x across the 204 px track from f_97735_ + 28 to + 232 onto 180 down to 0, then
        // clamps; x at f_97735_ + 130 gives 180 - 90 = 90. The angle stays frozen while pressure
        // is held.
        if (!pressure) angle = Math.max(0, Math.min(180, 180 - (int) ((x - f_97735_ - 28D) * 180D / 204D)));
        super.m_94757_(x, y);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int x, int y) {
        // The minigame is the whole panel; title and prompts are drawn inside it.
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        g.m_280509_(x, y, x + 260, y + 200, 0xF0111D25);
        g.m_280509_(x + 1, y + 1, x + 259, y + 199, 0xF01A2932);
        g.m_280653_(f_96547_, Component.m_237115_(f_97732_.tool == 0 ? "lock.lastdays.crowbar" : "lock.lastdays.pick"), x + 130, y + 12, 0xddebe9);
        g.m_280653_(f_96547_, Component.m_237110_("lock.lastdays.grade", f_97732_.difficulty), x + 130, y + 30, 0x98b8b7);
        int cx = x + 130, cy = y + 102;
        for (int a = 0; a <= 180; a += 3) {
            double radians = Math.toRadians(a);
            // Forms a semicircle of 61 dots, one every 3 degrees at radius 50; y is subtracted
            // because screen y grows downward, so the arc sits above the centre.
            int px = cx + (int) (Math.cos(radians) * 50), py = cy - (int) (Math.sin(radians) * 50);
            g.m_280509_(px, py, px + 2, py + 2, 0xFF8CA5AE);
        }
        // The 45 px needle along the current angle is drawn only for tool 1.
        if (f_97732_.tool == 1) {
            double radians = Math.toRadians(angle);
            for (int i = 0; i < 45; i++) {
                int px = cx + (int) (Math.cos(radians) * i), py = cy - (int) (Math.sin(radians) * i);
                g.m_280509_(px, py, px + 2, py + 2, 0xFFE2D39E);
            }
        }
        g.m_280509_(x + 28, y + 116, x + 232, y + 124, 0xFF091117);
        // Progress scale is difficulty × 80 for tool 0, otherwise 100; with difficulty 2 and
        // progress 80, the fill is 80 × 204 / 160 = 102 px, half the bar.
        int max = f_97732_.tool == 0 ? f_97732_.difficulty * 80 : 100;
        g.m_280509_(x + 28, y + 116, x + 28 + Math.min(204, f_97732_.progress() * 204 / max), y + 124, 0xFFA5E9D0);
        g.m_280509_(x + 28, y + 132, x + 232, y + 136, 0xFF091117);
        // Stress is scaled against 100 and capped at the 204 px bar width.
        g.m_280509_(x + 28, y + 132, x + 28 + Math.min(204, f_97732_.stress() * 204 / 100), y + 136, 0xFFE88C72);
        // Results 1–3 select outcome messages; 0 or any other value shows the hint for the current
        // tool.
        String key = switch (f_97732_.result()) {
            case 1 -> "lock.lastdays.opened";
            case 2 -> "lock.lastdays.broken";
            case 3 -> "lock.lastdays.interrupted";
            default -> f_97732_.tool == 0 ? "lock.lastdays.force_hint" : "lock.lastdays.pick_hint";
        };
        g.m_280554_(f_96547_, Component.m_237115_(key), x + 20, y + 148, 220, 0xddebe9);
        g.m_280653_(f_96547_, Component.m_237115_("lock.lastdays.cancel"), x + 130, y + 184, 0x8ca5ae);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // The background is drawn before super draws the panel on top of it.
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
    }
}
