/*
 * Adds a vehicle panel beside the cargo view of ExtraInventoryScreen. Four buttons send ids
 * 200–203 for the menu's f_38840_ through f_96541_.f_91072_, and the background pass draws the
 * car's external slots plus its body condition, fuel percent and wheel count when the menu has a
 * car.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.menu.VehicleCargoMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class VehicleScreen extends ExtraInventoryScreen<VehicleCargoMenu> {
    public VehicleScreen(VehicleCargoMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }

    @Override protected void m_7856_() {
        super.m_7856_();
        String[] labels = {"Поставить колёса", "Заправить", "Ремонт +50%", "Сесть за руль"};
        // Button i sends 200 + i, so the label order fixes each id, e.g. "Заправить" sends 201;
        // buttons stack 23 pixels apart from offset 139.
        for (int i = 0; i < 4; i++) {
            int action = 200 + i;
            m_142416_(Button.m_253074_(Component.m_237113_(labels[i]),
                    b -> { if (f_96541_.f_91072_ != null) f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, action); })
                    .m_252987_(f_97735_ + 224, f_97736_ + 139 + i * 23, 92, 20).m_253136_());
        }
    }

    @Override protected void m_7286_(GuiGraphics gui, float tick, int mouseX, int mouseY) {
        super.m_7286_(gui, tick, mouseX, mouseY);
        UtilityVehicleEntity car = f_97732_.car();
        // Without a car only the base background is drawn.
        if (car == null) return;
        int x = f_97735_ + 224;
        int y = f_97736_;
        LegacyInventoryStyle.heading(gui, f_96547_, f_97735_ + 220, y, 100, Component.m_237113_("Автомобиль"));
        for (int i = 0; i < f_97732_.externalSlotCount(); i++) {
            Slot s = f_97732_.m_38853_(i);
            LegacyInventoryStyle.slot(gui, f_97735_ + s.f_40220_, f_97736_ + s.f_40221_);
        }
        gui.m_280056_(f_96547_, "Кузов: " + car.condition() + "%", x, y + 91, 0xFFE1D5B9, false);
        // Multiplying before dividing keeps integer precision; for example fuel 30 with a TANK of
        // 120 shows 25%.
        gui.m_280056_(f_96547_, "Бак: " + car.fuel() * 100 / UtilityVehicleEntity.TANK + "%", x, y + 105, 0xFFE1D5B9, false);
        gui.m_280056_(f_96547_, "Колёса: " + (car.wheels() ? "4/4" : "2/4"), x, y + 119, 0xFFE1D5B9, false);
    }
}
