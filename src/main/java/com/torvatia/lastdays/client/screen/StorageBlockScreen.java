/*
 * Screen for a storage or corpse menu that is 320 wide, with optional page arrows and, for corpses
 * with more than one section, a button that cycles sections. Paging and section changes are sent
 * as numbered button clicks through the game mode, so page and section state stays with the menu.
 * Corpse menus also get section headers drawn over the slot grid and hover labels for fixed
 * equipment slots.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.CorpseInventoryView;
import com.torvatia.lastdays.menu.CorpseMenu;
import com.torvatia.lastdays.menu.SharedStorageMenu;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public final class StorageBlockScreen<T extends AbstractContainerMenu & SharedStorageMenu>
        extends ExtraInventoryScreen<T>{

    private final StorageBlockMenu storage;
    private Button corpseSection;

    public StorageBlockScreen(T menu,Inventory inventory, Component title) {
        super(menu, inventory, title);
        storage=menu.storageInventoryMenu();
        this.f_97726_=320;
        // The header is 66 when there are several pages, leaving room for the arrows and page
        // counter, and 30 otherwise. Example: one page with 12 rows gives 30+216=246, while 3
        // pages with 6 rows gives 66+108=174, which is raised to 240.
        this.f_97727_=Math.max(240,(storage.externalPages()>1?66:30)+ storage.storageRows()*18);
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        // The label is rebuilt on each tick so it follows section changes made by the menu,
        // trimmed to 76 pixels.
        if (corpseSection != null && storage instanceof CorpseMenu corpse) {
            corpseSection.m_93666_(Component.m_237113_(this.f_96547_.m_92834_(corpse.sectionTitle().getString(),76)));
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (storage instanceof CorpseMenu corpse && corpse.sectionCount()>1) {
            this.corpseSection = this.m_142416_(Button.m_253074_(corpse.sectionTitle(), button -> {
                if (StorageBlockScreen.this.f_97732_.m_142621_().m_41619_()) {
                    // The id is SECTION_BUTTON plus the next section index, wrapping around. With
                    // index 2 of 3 sections, (2+1)%3 gives 0. Nothing is sent unless the
                    // m_142621_().m_41619_() check passes.
                    StorageBlockScreen.this.f_96541_.f_91072_.m_105208_(StorageBlockScreen.this.f_97732_.f_38840_,CorpseMenu.SECTION_BUTTON+((corpse.sectionIndex()+1)%corpse.sectionCount()));
                }
            }).m_252987_(this.f_97735_+228,this.f_97736_+222,84,14).m_253136_());
        }
        if (storage.externalPages()>1) {
            int y=this.f_97736_+30+ storage.storageRows()*18;
            this.m_142416_(Button.m_253074_(Component.m_237113_("<"),button->page(-1)).m_252987_(this.f_97735_+238,y,24,16).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_(">"),button->page(1)).m_252987_(this.f_97735_+268,y,24,16).m_253136_());
        }
    }

    private void page(int direction) {
        int next=storage.externalPage()+direction;
        // Out-of-range targets are ignored, so "<" on the first page sends nothing.
        if (next<0||next>=storage.externalPages()||!this.f_97732_.m_142621_().m_41619_()) return;
        int action=storage instanceof CorpseMenu?CorpseMenu.PAGE_BUTTON:StorageBlockMenu.PAGE_BUTTON_BASE;
        // The click id is the base plus the target page, for example base+2 for the third page.
        this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_,action+next);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float tick) {
        super.m_88315_(graphics,mouseX,mouseY,tick);
        if (storage instanceof CorpseMenu corpse && corpse.corpse()!=null && corpse.corpse().appearance().m_128471_("FixedEquipment") &&
                this.f_97734_!=null && !this.f_97734_.m_6657_() && this.f_97734_.f_40219_<storage.externalSlotCount()) {
            // This is the catalog index of the hovered slot. Each page holds 27 slots and the
            // first 3 are excluded. Page 0, slot 5 gives 2.
            int source=storage.externalPage()*27+this.f_97734_.f_40219_-3;
            Component label=null;
            // Indices 0 to 9 come from the equipment catalog and 10 to 15 map in order onto
            // EquipmentSlot.values(). Other indices get no tooltip.
            if (source>=0&&source<10) {
                label=Component.m_237115_("equipment.lastdays."+ EquipmentSlotCatalog.entry(source).type().name().toLowerCase(Locale.ROOT));
            } else if (source>=10&&source<16) {
                label=Component.m_237115_("equipment.lastdays.native_"+EquipmentSlot.values()[source-10].m_20751_());
            }
            if (label!=null) graphics.m_280557_(this.f_96547_,label,mouseX,mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float tick, int mouseX, int mouseY) {
        super.m_7286_(graphics,tick,mouseX,mouseY);
        int x=this.f_97735_+235, y=this.f_97736_;
        if (storage.externalPages()>1)
            graphics.m_280056_(this.f_96547_,storage.externalPage()+1+" / "+storage.externalPages(),x+10,y+50+ storage.storageRows()*18,0xFFE1D5B9,false);
        for (int slot=0; slot< storage.externalSlotCount(); slot++) {
            // Non-corpse menus draw every slot. Corpse menus draw only slots that contentSlot
            // accepts at their index across all pages.
            if (!(storage instanceof CorpseMenu corpse) || corpse.contentSlot(storage.externalPage()*27+slot)) {
                Slot target=this.f_97732_.m_38853_(slot);
                LegacyInventoryStyle.slot(graphics,this.f_97735_+target.f_40220_,this.f_97736_+target.f_40221_);
            }
        }
        LegacyInventoryStyle.heading(graphics,this.f_96547_,this.f_97735_+220,this.f_97736_,100,this.f_96539_);
        if (storage instanceof CorpseMenu corpse) {
            for (int index=0; index<corpse.sections().size(); index++) {
                CorpseInventoryView.Section section=corpse.sections().get(index);
                // Converts the section start to a slot on this page. Sections that start on
                // another page get no header.
                int visible=section.start()-storage.externalPage()*27;
                if (visible<0||visible>= storage.externalSlotCount()) continue;
                // Rows are three slots wide and 18 pixels tall, so visible 7 puts the header in
                // row 2, at top+64.
                int sy=this.f_97736_+28+visible/3*18;
                graphics.m_280509_(this.f_97735_+232,sy,this.f_97735_+310,sy+16,0xDC000000);
                graphics.m_280056_(this.f_96547_,this.f_96547_.m_92834_(section.title().getString(),74),this.f_97735_+234,sy+4,corpse.sectionLive(index)?0xFFE0E0E0:0xFF777777,false);
            }
        }
        graphics.m_280262_();
    }
}
