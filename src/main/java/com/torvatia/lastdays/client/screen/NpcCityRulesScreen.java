/*
 * Lets a player view and change world settings for NPC groups: two toggles for patrols and
 * retreat, and three numeric fields for maximum group size, route radius and resettlement
 * interval. Each control sends one key/value ChangeSettingPacket to the server over the shared
 * channel, and nothing here changes the values locally. Widgets are built in init from the cached
 * ClientWorldSettings values. Rendering re-reads those values every frame to refresh the toggle
 * labels and to enable or lock the controls according to canEdit. Closing returns to the parent
 * screen.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Маршруты, размер групп и частота повторных заселений городов. */
public final class NpcCityRulesScreen extends Screen {
    /**
     * Screen that is shown again when this one closes.
     */
    private final Screen parent;
    private EditBox size;
    private EditBox radius;
    private EditBox site;
    private Button patrol;
    private Button retreat;
    private Button sizeApply;
    private Button radiusApply;
    private Button siteApply;
    /**
     * Every edit goes through here as one named setting with an integer value, and the toggles
     * encode booleans as 0 or 1.
     */
    private void send(String key,int value){
        LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(key,value));
    }
    public NpcCityRulesScreen(Screen parent){super(Component.m_237113_("Группы и маршруты NPC"));this.parent=parent;}

    @Override protected void m_7856_(){
        // Clears the old widgets so that a resize rebuilds them without duplicates, then sends the
        // "view" key with value 0. The panel is at most 380 px wide and keeps 12 px margins, so a
        // 320 px window gives panel 296 and left 12.
        m_169413_(); send("view",0); int panel=Math.min(380,f_96543_-24), left=(f_96543_-panel)/2;
        // The toggle sends the opposite of the client's cached value: 1 when it is off, 0 when it
        // is on. Its label is set in render, so it starts empty and changes only when the cached
        // value does.
        patrol=m_142416_(Button.m_253074_(Component.m_237119_(),b->send("npcPatrols",ClientWorldSettings.bool("npcPatrols")?0:1)).m_252987_(left,48,panel,20).m_253136_());
        retreat=m_142416_(Button.m_253074_(Component.m_237119_(),b->send("npcRetreat",ClientWorldSettings.bool("npcRetreat")?0:1)).m_252987_(left,76,panel,20).m_253136_());
        // The one-character limit admits a single digit, but with no filter a non-digit can also
        // be typed; the apply button's parse then drops it.
        size=new EditBox(f_96547_,left+168,112,54,20,Component.m_237113_("Максимум бойцов в группе")); size.m_94144_(Integer.toString(ClientWorldSettings.integer("npcGroupSize"))); size.m_94199_(1); size.m_257544_(Tooltip.m_257550_(Component.m_237113_("Верхний предел: военные — до 4, бандиты — 3–4, выжившие — 1–3. Местный лимит и безопасные места также ограничивают группу."))); m_142416_(size);
        // Empty or non-numeric text makes parseInt throw, and the click then sends nothing. The
        // button fills the rest of the row, so panel 296 leaves it 66 px.
        sizeApply=m_142416_(Button.m_253074_(Component.m_237113_("Задать"),b->{try{send("npcGroupSize",Integer.parseInt(size.m_94155_()));}catch(NumberFormatException ignored){}}).m_252987_(left+230,112,panel-230,20).m_253136_());
        // Two characters fit radius values up to 99, and no digit filter is set on this field.
        radius=new EditBox(f_96547_,left+168,140,54,20,Component.m_237113_("Радиус маршрута")); radius.m_94144_(Integer.toString(ClientWorldSettings.integer("npcPatrolRadius"))); radius.m_94199_(2); m_142416_(radius);
        radiusApply=m_142416_(Button.m_253074_(Component.m_237113_("Задать"),b->{try{send("npcPatrolRadius",Integer.parseInt(radius.m_94155_()));}catch(NumberFormatException ignored){}}).m_252987_(left+230,140,panel-230,20).m_253136_());
        // Four digits cover the 1440 upper bound. The filter rejects any non-digit edit, so only
        // an empty field can fail to parse.
        site=new EditBox(f_96547_,left+168,168,54,20,Component.m_237113_("Повторное заселение / мин")); site.m_94144_(Integer.toString(ClientWorldSettings.integer("npcSiteMinutes"))); site.m_94199_(4); site.m_94153_(v->v.matches("[0-9]*")); site.m_257544_(Tooltip.m_257550_(Component.m_237113_("Перерыв между новыми группами: 5–1440 минут игрового времени. Соседние ящики в радиусе 96 блоков имеют общий перерыв."))); m_142416_(site);
        siteApply=m_142416_(Button.m_253074_(Component.m_237113_("Задать"),b->{try{send("npcSiteMinutes",Integer.parseInt(site.m_94155_()));}catch(NumberFormatException ignored){}}).m_252987_(left+230,168,panel-230,20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"),b->m_7379_()).m_252987_(f_96543_/2-60,f_96544_-26,120,20).m_253136_());
    }
    /**
     * Recomputes left exactly as init does so the captions line up with the fields. Edit
     * permission is checked every frame, so the controls lock or unlock as soon as
     * ClientWorldSettings changes. The range captions are only text, and nothing on this side
     * enforces those ranges.
     */
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float pt){m_280273_(g); int left=(f_96543_-Math.min(380,f_96543_-24))/2; g.m_280653_(f_96547_,f_96539_,f_96543_/2,12,0xFFFFFF); patrol.m_93666_(Component.m_237113_("Патрули: "+(ClientWorldSettings.bool("npcPatrols")?"Вкл":"Выкл"))); retreat.m_93666_(Component.m_237113_("Отступление: "+(ClientWorldSettings.bool("npcRetreat")?"Вкл":"Выкл"))); patrol.f_93623_=retreat.f_93623_=sizeApply.f_93623_=radiusApply.f_93623_=siteApply.f_93623_=ClientWorldSettings.canEdit(); size.m_94186_(ClientWorldSettings.canEdit()); radius.m_94186_(ClientWorldSettings.canEdit()); site.m_94186_(ClientWorldSettings.canEdit()); g.m_280488_(f_96547_,"Макс. группа / 1–4",left,118,0xFFFFFF); g.m_280488_(f_96547_,"Радиус / 16–96",left,146,0xFFFFFF); g.m_280488_(f_96547_,"Заселение / 5–1440 мин",left,174,0xFFFFFF); g.m_280488_(f_96547_,"Группы сохраняются; погибшие бойцы не заменяются.",left,196,0xAAAAAA); super.m_88315_(g,mx,my,pt);}
    @Override public void m_7379_(){f_96541_.m_91152_(parent);}
    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean m_7043_(){return false;}
}
