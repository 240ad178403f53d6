/*
 * Draws and drives a container screen for a personal inventory in one of two layouts: a classic
 * single background with equipment, pockets and a scrollable storage grid, or a three-panel
 * character, pockets and vicinity view, chosen by personal.threePanelLayout(). Layout and scroll
 * questions are answered by the ExtraInventoryMenu that the menu's personalInventory() returns.
 * Beyond that, the screen keeps only a drag flag of its own. Mouse clicks, drags and wheel turns
 * over the storage area become a clamped row offset, which is sent as a menu button request. The
 * new offset appears only once the menu reports it, and the next frame's headers, slot frames and
 * scrollbar thumb then follow it.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.client.ClientPlayerData;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.SurvivalRanks;
import com.torvatia.lastdays.gameplay.SurvivorBelt;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.SharedInventoryMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class ExtraInventoryScreen<T extends AbstractContainerMenu & SharedInventoryMenu>
        extends AbstractContainerScreen<T> {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("lastdays", "textures/gui/container/inventory.png");

    private static final ResourceLocation SLOT =
            ResourceLocation.fromNamespaceAndPath("lastdays", "textures/gui/container/slot.png");
    /**
     * Scrollbar track geometry for the classic layout, in pixels from the screen's left and top
     * edges; the three-panel layout uses its own track at 204, 28 with a height of 198 instead.
     */
    private static final int SCROLLBAR_X = 239;
    private static final int SCROLLBAR_Y = 23;
    private static final int SCROLLBAR_WIDTH = 12;
    private static final int SCROLLBAR_HEIGHT = 112;
    private static final int SCROLL_THUMB_HEIGHT = 15;

    /**
     * Set when a left click lands on the scrollbar with an empty cursor, so later drags keep
     * scrolling the storage even after the pointer leaves the track; it is cleared on left
     * release.
     */
    private boolean scrollingStorage;

    /**
     * Read fresh on every frame and input event, so a layout or scroll change reported by the menu
     * shows up without rebuilding the screen.
     */
    protected final ExtraInventoryMenu personal;

    public ExtraInventoryScreen(T menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);

        this.personal = ((SharedInventoryMenu) menu).personalInventory();

        // Обычный инвентарь шире классического 176x166
        this.f_97726_ = personal.threePanelLayout() ? 320 : 256;
        this.f_97727_ = personal.threePanelLayout() ? 240 : 169;

        // Подписи уводятся за пределы экрана
        this.f_97729_ = 1000;
        this.f_97731_ = 1000;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters here: background first, then the superclass draws slots and items, then
        // hovered-item tooltips, so the custom tooltips below end up on top of everything else.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
        renderStorageSectionTooltip(graphics, mouseX, mouseY);
        // The hover box spans 29..83 by 25..120, around where the three-panel layout draws the
        // player model. Health is rounded to a percent of maximum health, so 15 of 20 shows 75%.
        // Food level is scaled by five, so 20 shows 100%. Water is 100 minus a hundredth of the
        // client thirst value, so 2500 shows 75%.
        if (personal.threePanelLayout() && f_96541_.f_91074_ != null
                && mouseX >= f_97735_ + 29 && mouseX < f_97735_ + 84 && mouseY >= f_97736_ + 25 && mouseY < f_97736_ + 121) {
            LocalPlayer player = f_96541_.f_91074_;
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(player.m_5446_());
            tooltip.add(Component.m_237113_("Здоровье: " + Math.round(player.m_21223_() * 100.0F / player.m_21233_()) + "%"));
            tooltip.add(Component.m_237113_("Еда: " + player.m_36324_().m_38702_() * 5
                    + "% · Вода: " + (100 - ClientPlayerData.thirst() / 100) + "%"));
            if (ClientWorldSettings.bool("reputation")) {
                int experience = ClientPlayerData.reputationExperience();
                tooltip.add(Component.m_237113_(SurvivalRanks.name(experience) + " · " + experience + " опыта"));
                tooltip.add(Component.m_237113_("Карма: " + ClientPlayerData.karma()));
            }
            tooltip.add(Component.m_237113_("Восстановление: еда ≥60%, вода ≥50%,"));
            tooltip.add(Component.m_237113_("нет кровотечения, бега и плавания."));
            graphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
        }
        if (!personal.threePanelLayout()) {
            return;
        }
        // An equipment name tooltip appears only when a menu slot sits at exactly that entry's
        // panel offset and holds no item, so filled slots keep the normal item tooltip instead.
        for (EquipmentSlotCatalog.Entry entry : EquipmentSlotCatalog.entries()) {
            int slotX = f_97735_ + entry.panelX();
            int slotY = f_97736_ + entry.panelY();
            if (mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16
                    && f_97732_.f_38839_.stream().anyMatch(s -> s.f_40220_ == slotX - f_97735_ && s.f_40221_ == slotY - f_97736_
                    && !s.m_6657_())) {
                graphics.m_280557_(f_96547_,
                        Component.m_237115_("equipment.lastdays."
                                + entry.type().name().toLowerCase(Locale.ROOT)),
                        mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click counts as a scrollbar click only with the left button, a scrollable storage, the
        // pointer on the track and nothing on the cursor; anything else falls through to normal
        // slot handling.
        if (button == 0 && personal.storageScrollable()
                && isOverScrollbar(mouseX, mouseY) && carriedStackEmpty()) {
            scrollingStorage = true;
            scrollStorageToMouse(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) scrollingStorage = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                           double dragX, double dragY) {
        // Needs the flag set by a scrollbar click, so drags that started on a slot never scroll
        // the storage.
        if (scrollingStorage && button == 0 && carriedStackEmpty()) {
            scrollStorageToMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (personal.storageScrollable()
                && isOverStoragePanel(mouseX, mouseY) && carriedStackEmpty()) {
            // Wheel up (positive delta) moves one row toward the top and wheel down one row toward
            // the bottom, per event; openScrolled clamps the result, so scrolling past either end
            // sends nothing.
            int direction = delta > 0 ? -1 : 1;
            openScrolled(personal.storageScrollRowOffset() + direction);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;

        // The three-panel layout draws all of its frames itself and never uses the classic
        // background texture.
        if (personal.threePanelLayout()) {
            renderThreePanels(graphics, mouseX, mouseY);
            return;
        }

        graphics.m_280218_(BACKGROUND, x, y, 0, 0, f_97726_, f_97727_);
        graphics.m_280509_(x, y + 99, x + 114, y + 142, 0xFF161B1E);
        graphics.m_280614_(f_96547_, Component.m_237115_("container.lastdays.transfer_hint"),
                x + 5, y + 110, 0xFFD1D5D6, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("container.lastdays.equip_hint"),
                x + 5, y + 123, 0xFFD1D5D6, false);

        graphics.m_280614_(f_96547_, Component.m_237115_("container.lastdays.equipment"),
                x + 5, y + 6, 0xFFE1D5B9, false);

        // Cells run left to right in rows of STORAGE_COLUMNS on an 18-pixel pitch, and the index
        // is offset-relative; inactive indices get no slot image.
        for (int index = 0; index < ExtraInventoryMenu.STORAGE_COLUMNS * personal.storageVisibleRows(); index++) {
            if (!personal.isStorageSlotActive(index)) {
                continue;
            }
            int slotX = index % ExtraInventoryMenu.STORAGE_COLUMNS;
            int slotY = index / ExtraInventoryMenu.STORAGE_COLUMNS;
            graphics.m_280163_(SLOT, x + personal.storageSlotX() + slotX * 18,
                    y + personal.storageSlotY() + slotY * 18,
                    0, 0, 16, 16, 16, 16);
        }
        graphics.m_280614_(f_96547_, Component.m_237115_("container.lastdays.pockets"),
                x + 129, y + 6, 0xFFE1D5B9, false);
        renderStorageSectionHeaders(graphics, x, y);
        int recoveryRow = personal.recoveryHeaderRow();
        // The recovery label is drawn only when its row lies within the visible rows, so a
        // negative or scrolled-out row is skipped.
        if (recoveryRow >= 0 && recoveryRow < personal.storageVisibleRows()) {
            graphics.m_280614_(f_96547_,
                    Component.m_237115_("container.lastdays.recovery"),
                    x + personal.storageSlotX(),
                    y + personal.storageSlotY() + recoveryRow * 18,
                    0xFFFFCF78, false);
        }
        if (personal.storageScrollable()) {
            // The thumb position scales the track's free travel by the current offset over the
            // maximum offset. Travel is 112 - 15 = 97, so offset 2 of 4 gives round(48.5) = 49
            // pixels below the track top.
            int maximumTravel = SCROLLBAR_HEIGHT - SCROLL_THUMB_HEIGHT;
            int thumbY = y + SCROLLBAR_Y
                    + Math.round(maximumTravel * ((float) personal.storageScrollRowOffset()
                    / personal.storageMaxScrollRows()));
            graphics.m_280509_(x + SCROLLBAR_X, thumbY,
                    x + SCROLLBAR_X + SCROLLBAR_WIDTH, thumbY + SCROLL_THUMB_HEIGHT, 0xFF5E5E5E);
            graphics.m_280509_(x + SCROLLBAR_X + 1, thumbY + 1,
                    x + SCROLLBAR_X + SCROLLBAR_WIDTH - 1,
                    thumbY + SCROLL_THUMB_HEIGHT - 1, 0xFF767676);
        }
    }

    /**
     * Draws three side-by-side panels 112, 100 and 100 pixels wide with 4-pixel gaps, then every
     * slot frame, label and the scrollbar over them.
     */
    private void renderThreePanels(GuiGraphics g, int mouseX, int mouseY) {
        int x = f_97735_, y = f_97736_;
        panel(g, x, y, 112, f_97727_, "container.lastdays.character");
        panel(g, x + 116, y, 100, f_97727_, "container.lastdays.pockets");
        panel(g, x + 220, y, 100, f_97727_, "container.lastdays.vicinity");
        // The vicinity hint is shown only when the open menu is of the EXTRA_INVENTORY type.
        if (f_97732_.m_6772_() == LDMenuTypes.EXTRA_INVENTORY.get()) {
            g.m_280554_(f_96547_, Component.m_237115_("container.lastdays.vicinity_hint"),
                    x + 228, y + 32, 84, 0xFF929C9D);
        }

        for (EquipmentSlotCatalog.Entry entry : EquipmentSlotCatalog.entries()) {
            // Entries marked legacyMount get no frame in this layout.
            if (entry.legacyMount()) {
                continue;
            }
            slotFrame(g, x + entry.panelX(), y + entry.panelY());
        }
        if (f_96541_.f_91074_ != null) {
            // Draws the local player at x+56, y+121 with scale 40, passing the cursor's offset
            // from (x+56, y+77) so that the model turns toward the pointer.
            InventoryScreen.m_274545_(
                    g, x + 56, y + 121, 40,
                    x + 56 - mouseX, y + 77 - mouseY, f_96541_.f_91074_);
        }

        int craftingTop = y + 138;
        if (personal.hasPersonalCrafting()) {
            g.m_280614_(f_96547_, Component.m_237115_("container.lastdays.craft"),
                    x + 8, craftingTop, 0xFFE1D5B9, false);
            // Scans every menu slot and frames those the menu flags as personal crafting slots, at
            // each slot's own position, so moving a crafting slot in the menu moves its frame too.
            for (int index = 0; index < f_97732_.f_38839_.size(); index++) {
                if (!personal.isPersonalCraftSlot(index)) {
                    continue;
                }
                Slot slot = f_97732_.m_38853_(index);
                slotFrame(g, x + slot.f_40220_, y + slot.f_40221_);
            }
            g.m_280056_(f_96547_, ">", x + 59, y + 164, 0xFF767676, false);
        }

        // Fixed frame for the off-hand slot, with its short label just to the left.
        slotFrame(g, x + 88, y + 184);
        g.m_280614_(f_96547_, Component.m_237115_("hands.lastdays.offhand_short"),
                x + 65, y + 190, 0xFFB7BCBE, false);
        if (ClientWorldSettings.bool("reputation")) {
            g.m_280056_(f_96547_, "★ " + ClientPlayerData.karma(), x + 8, y + 192, 0xFFB7BCBE, false);
        }

        g.m_280614_(f_96547_, Component.m_237115_("container.lastdays.belt"),
                x + 8, y + 204, 0xFFB7BCBE, false);
        // SurvivorBelt.SIZE belt frames placed 18 pixels apart, starting 2 pixels from the panel's
        // left edge.
        for (int i = 0; i < SurvivorBelt.SIZE; i++) {
            slotFrame(g, x + 2 + i * 18, y + 216);
        }

        for (int index = 0; index < ExtraInventoryMenu.STORAGE_COLUMNS * personal.storageVisibleRows(); index++) {
            if (!personal.isStorageSlotActive(index)) {
                continue;
            }
            slotFrame(g, x + personal.storageSlotX() + (index % ExtraInventoryMenu.STORAGE_COLUMNS) * 18,
                    y + personal.storageSlotY() + (index / ExtraInventoryMenu.STORAGE_COLUMNS) * 18);
        }
        renderStorageSectionHeaders(g, x, y);
        int recoveryRow = personal.recoveryHeaderRow();
        if (recoveryRow >= 0 && recoveryRow < personal.storageVisibleRows()) {
            g.m_280614_(f_96547_, Component.m_237115_("container.lastdays.recovery"),
                    x + 122, y + 28 + recoveryRow * 18, 0xFFFFCF78, false);
        }
        // The track here is 198 pixels tall from y+28, so the thumb travels 198 - 15 = 183; offset
        // 1 of 3 puts it round(61.0) = 61 pixels down.
        if (personal.storageScrollable()) {
            g.m_280509_(x + 204, y + 28, x + 212, y + 226, 0xDC000000);
            int thumbY = y + 28 + Math.round(183.0F
                    * ((float) personal.storageScrollRowOffset() / personal.storageMaxScrollRows()));
            g.m_280509_(x + 205, thumbY, x + 211, thumbY + SCROLL_THUMB_HEIGHT, 0xFF767676);
        }
    }

    private void panel(GuiGraphics g, int x, int y, int width, int height, String labelKey) {
        LegacyInventoryStyle.panel(g, x, y, width, height);
        LegacyInventoryStyle.heading(g, f_96547_, x, y, width, Component.m_237115_(labelKey));
    }

    private static void slotFrame(GuiGraphics g, int x, int y) {
        LegacyInventoryStyle.slot(g, x, y);
    }

    /**
     * Overlays a header on the first visible row of each section, at visible row = first row minus
     * the scroll offset. A section whose first row has scrolled above the top, or falls below the
     * last visible row, gets no header; first row 5 at offset 3 is drawn on visible row 2.
     */
    private void renderStorageSectionHeaders(GuiGraphics graphics, int x, int y) {
        for (ExtraInventoryMenu.StorageSection section : personal.visibleStorageSections()) {
            int visibleRow = Math.max(0,
                    section.firstStorageRow() - personal.storageScrollRowOffset());
            if (section.firstStorageRow() < personal.storageScrollRowOffset()
                    || visibleRow >= personal.storageVisibleRows()) {
                continue;
            }

            int headerX = x + personal.storageSlotX();
            int headerY = y + personal.storageSlotY() + visibleRow * 18;
            graphics.m_280509_(headerX - 1, headerY - 1, headerX
                    + (personal.threePanelLayout() ? 82 : 118), headerY + 17, 0x88000000);
            graphics.m_280480_(section.carrier(), headerX, headerY);
            // The carrier name is trimmed to 72 pixels in the classic layout and 55 in the
            // three-panel one, so it fits inside the dark strip next to the icon.
            String name = f_96547_.m_92834_(section.carrier().m_41786_().getString(),
                    personal.threePanelLayout() ? 55 : 72);
            graphics.m_280056_(f_96547_, name, headerX + 18, headerY + 1, 0xFFE0E0E0, false);
            graphics.m_280056_(f_96547_, section.usedSlots() + "/" + section.totalSlots(),
                    headerX + 18, headerY + 10, 0xFFB7BCBE, false);
        }
    }

    /**
     * Shows a tooltip only over grid cells that are not active slots. It looks up the section
     * owning that cell and lists the carrier name, used/total slots and the grid size; a cell with
     * no section shows nothing.
     */
    private void renderStorageSectionTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int visibleSlot = hoveredStorageCell(mouseX, mouseY);
        if (visibleSlot < 0 || personal.isStorageSlotActive(visibleSlot)) {
            return;
        }
        ExtraInventoryMenu.StorageSection section =
                personal.storageSectionForVisibleSlot(visibleSlot);
        if (section != null) {
            graphics.m_280666_(f_96547_, List.of(section.carrier().m_41786_(),
                    Component.m_237113_(section.usedSlots() + "/" + section.totalSlots()
                            + " slots, " + section.columns() + "x" + section.rows())
                            .m_130940_(ChatFormatting.GRAY)), mouseX, mouseY);
        }
    }

    private int hoveredStorageSlot(int mouseX, int mouseY) {
        int visibleSlot = hoveredStorageCell(mouseX, mouseY);
        return visibleSlot >= 0 && personal.isStorageSlotActive(visibleSlot)
                ? visibleSlot : -1;
    }

    /**
     * Maps the pointer to a visible cell index in a four-column grid of 16-pixel cells on an
     * 18-pixel pitch, returning -1 outside the grid or in the 2-pixel gaps. Local (40, 20) gives
     * column 2, row 1, index 6, while a local x of 34 falls in a gap since 34 % 18 = 16.
     */
    private int hoveredStorageCell(int mouseX, int mouseY) {
        int localX = mouseX - f_97735_ - personal.storageSlotX();
        int localY = mouseY - f_97736_ - personal.storageSlotY();
        if (localX < 0 || localY < 0) {
            return -1;
        }
        int column = localX / 18;
        int row = localY / 18;
        if (column < 0 || column >= 4 || row < 0 || row >= personal.storageVisibleRows()) {
            return -1;
        }
        if (localX % 18 >= 16 || localY % 18 >= 16) return -1;
        return row * 4 + column;
    }

    private boolean isOverScrollbar(double mouseX, double mouseY) {
        int x = f_97735_ + (personal.threePanelLayout() ? 204 : SCROLLBAR_X);
        int y = f_97736_ + (personal.threePanelLayout() ? 28 : SCROLLBAR_Y);
        return mouseX >= x && mouseX < x + SCROLLBAR_WIDTH
                && mouseY >= y && mouseY < y + (personal.threePanelLayout() ? 198 : SCROLLBAR_HEIGHT);
    }

    /**
     * The classic area is 117..254 by 19..157 and the three-panel area is 116..215 by 19..225,
     * both relative to the screen's top-left.
     */
    private boolean isOverStoragePanel(double mouseX, double mouseY) {
        return mouseX >= f_97735_ + (personal.threePanelLayout() ? 116 : 117)
                && mouseX < f_97735_ + (personal.threePanelLayout() ? 216 : 255)
                && mouseY >= f_97736_ + 19
                && mouseY < f_97736_ + (personal.threePanelLayout() ? 226 : 158);
    }

    /**
     * A missing client or player counts as an empty cursor so the scroll checks don't block;
     * otherwise it tests the stack carried on the cursor in the player's open menu.
     */
    private boolean carriedStackEmpty() {
        return f_96541_ == null || f_96541_.f_91074_ == null
                || f_96541_.f_91074_.f_36096_.m_142621_().m_41619_();
    }

    /**
     * Centres the thumb on the pointer: subtracts the track top and half the thumb height, divides
     * by the free travel, clamps to 0..1 and scales by the maximum rows. In the classic layout, a
     * pointer 56 pixels below the track top gives (56 - 7.5) / 97 = 0.5, which with 4 maximum rows
     * requests offset 2.
     */
    private void scrollStorageToMouse(double mouseY) {
        int trackTop = f_97736_ + (personal.threePanelLayout() ? 28 : SCROLLBAR_Y);
        int trackTravel = (personal.threePanelLayout() ? 198 : SCROLLBAR_HEIGHT)
                - SCROLL_THUMB_HEIGHT;
        float normalized = ((float) mouseY - trackTop - SCROLL_THUMB_HEIGHT / 2.0F)
                / (float) trackTravel;
        int rowOffset = Math.round(clamp(normalized, 0F, 1F) * personal.storageMaxScrollRows());
        openScrolled(rowOffset);
    }

    /**
     * Requests the offset from the menu as button id SCROLL_BUTTON_BASE plus the clamped offset,
     * rather than setting it locally. An unchanged value sends nothing: -1 clamps to 0 and is
     * dropped when already at the top.
     */
    private void openScrolled(int rowOffset) {
        int clamped = Math.max(0, Math.min(personal.storageMaxScrollRows(), rowOffset));
        if (clamped != personal.storageScrollRowOffset()) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, ExtraInventoryMenu.SCROLL_BUTTON_BASE + clamped);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

}
