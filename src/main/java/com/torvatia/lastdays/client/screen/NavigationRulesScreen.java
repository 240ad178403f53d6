/*
 * Lets the client view and change the world's compass and identification rules. The layout depends
 * on whether ClientWorldSettings had arrived when m_7856_ ran: without it, only a waiting line and
 * the "Готово" button appear, and m_86600_ calls m_232761_ once the data comes in. The two toggles
 * and the numeric rows send ChangeSettingPacket through LastDaysNetwork. updateControls refreshes
 * labels, edit rights and input colours from the cached settings on every m_86600_ call.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.WorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class NavigationRulesScreen extends Screen {
    private final Screen parent;
    private record Row(String key,String label,EditBox input,Button apply,int y){}
    private final List<Row> rows=new ArrayList<>();
    /**
     * received is captured when m_7856_ runs and decides whether toggle and names exist, so
     * updateControls returns early while it is false instead of touching null buttons.
     */
    private Button toggle,names;private int left,panel;private boolean received;
    public NavigationRulesScreen(Screen parent){super(Component.m_237113_("Компас и опознание"));this.parent=parent;}

    @Override protected void m_7856_(){
        // rows is cleared first because number() appends to it, so another layout pass would
        // otherwise duplicate rows.
        rows.clear();received=ClientWorldSettings.received();
        if(f_96541_.f_91074_!=null)LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view",0));
        // The panel is at most 380 wide and keeps 12 pixels on each side: a 300-wide window gives
        // panel 276 and left 12, and an 854-wide one gives panel 380 and left 237.
        panel=Math.min(380,f_96543_-24);left=(f_96543_-panel)/2;
        if(received){
            // A click sends the opposite of the cached value, 0 when it is on and 1 when it is
            // off. The label starts empty and is filled by updateControls.
            toggle=m_142416_(Button.m_253074_(Component.m_237119_(),b->send("compassEvents",ClientWorldSettings.bool("compassEvents")?0:1)).m_252987_(left,36,panel,20).m_253136_());
            toggle.m_257544_(Tooltip.m_257550_(Component.m_237113_("Ближайшие активные события и предупреждения. Компас должен быть у игрока. Без сканирования скрытого лута и врагов.")));
            names=m_142416_(Button.m_253074_(Component.m_237119_(),b->send("aimNames",ClientWorldSettings.bool("aimNames")?0:1)).m_252987_(left,65,panel,20).m_253136_());
            number("compassEventRadius","События / блоки",94,"64–1024. Отметки только текущего измерения, максимум 8 ближайших событий.");
            number("identificationRange","Опознание / блоки",123,"8–48. Жёлтый — нейтрал, зелёный — свой, красный — враг. Сквозь препятствия имя не показывается.");
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"),b->m_7379_()).m_252987_(f_96543_/2-60,f_96544_-26,120,20).m_253136_());
        updateControls();
    }
    /**
     * Nothing is sent without a player, before settings have arrived, or when the client may not
     * edit.
     */
    private void send(String key,int value){if(f_96541_.f_91074_!=null&&ClientWorldSettings.received()&&ClientWorldSettings.canEdit())LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(key,value));}
    private void number(String key,String label,int y,String help){
        // The box starts at left+panel-117 and is 57 wide, leaving 4 pixels before the apply
        // button at left+panel-56. It accepts only digits, at most 5 of them, and starts from the
        // cached value.
        var input=new EditBox(f_96547_,left+panel-117,y,57,20,Component.m_237113_(label));input.m_94153_(s->s.matches("[0-9]*"));input.m_94199_(5);input.m_94144_(Integer.toString(ClientWorldSettings.integer(key)));
        input.m_257544_(Tooltip.m_257550_(Component.m_237113_(help)));m_142416_(input);
        var apply=m_142416_(Button.m_253074_(Component.m_237113_("Задать"),b->{var value=parsed(input,key);if(value!=null)send(key,value);}).m_252987_(left+panel-56,y,56,20).m_253136_());
        var meta=WorldSettings.INTEGERS.get(key);apply.m_257544_(Tooltip.m_257550_(Component.m_237113_("Диапазон: "+meta.minimum()+"–"+meta.maximum())));rows.add(new Row(key,label,input,apply,y));
    }
    /**
     * Returns null for an empty box, because parseInt throws there, or for a value outside the
     * INTEGERS range. Five digits at most means parsing cannot overflow an int.
     */
    private Integer parsed(EditBox input,String key){try{int value=Integer.parseInt(input.m_94155_());var meta=WorldSettings.INTEGERS.get(key);return value>=meta.minimum()&&value<=meta.maximum()?Integer.valueOf(value):null;}catch(NumberFormatException ignored){return null;}}
    private void updateControls(){
        if(!received)return;boolean editable=ClientWorldSettings.canEdit();toggle.f_93623_=editable;names.f_93623_=editable;
        names.m_93666_(Component.m_237113_("Имена только при наведении: "+(ClientWorldSettings.bool("aimNames")?"Вкл":"Выкл")));
        toggle.m_93666_(Component.m_237113_("События на компасе: "+(ClientWorldSettings.bool("compassEvents")?"Вкл":"Выкл")));
        // Input that parses to null is drawn in 0xFF7070 and disables apply, so only in-range
        // values reach send.
        for(var row:rows){row.input.m_94186_(editable);row.input.m_94202_(parsed(row.input,row.key)==null?0xFF7070:0xFFFFFF);row.apply.f_93623_=editable&&parsed(row.input,row.key)!=null;}
    }
    /**
     * Without a player, the screen leaves through m_7379_. If settings arrive after a layout that
     * was made without them, m_232761_ is called.
     */
    @Override public void m_86600_(){if(f_96541_.f_91074_==null){m_7379_();return;}if(!received&&ClientWorldSettings.received())m_232761_();updateControls();}
    @Override public boolean m_7043_(){return false;}
    @Override public void m_88315_(GuiGraphics gui,int mouseX,int mouseY,float partial){
        m_280273_(gui);gui.m_280653_(f_96547_,f_96539_,f_96543_/2,12,0xFFFFFF);
        if(received){
            // Each label shows the cached value in brackets and is trimmed to panel-123, so it
            // ends before the text box.
            for(var row:rows)gui.m_280056_(f_96547_,f_96547_.m_92834_(row.label+" ("+ClientWorldSettings.integer(row.key)+")",panel-123),left,row.y+6,0xFFFFFF,false);
            var lines=f_96547_.m_92923_(Component.m_237113_("Без постоянного радара врагов. Событие на компасе показывает направление; наведите центр шкалы на отметку для названия и расстояния. Имена и отношения проверяет сервер."),panel);int yy=153;
            // Wrapped help starts at y 153 and steps by font height plus 2. Lines stop once one
            // would end below height-43, clear of the footer at height-39.
            for(FormattedCharSequence line:lines){if(yy+f_96547_.f_92710_>f_96544_-43)break;gui.m_280649_(f_96547_,line,left,yy,0xCCDDFF,false);yy+=f_96547_.f_92710_+2;}
            gui.m_280056_(f_96547_,f_96547_.m_92834_(ClientWorldSettings.canEdit()?"Изменения сохраняются в мире":"Изменяет владелец или администратор",panel),left,f_96544_-39,0xB5C6D0,false);
        }else gui.m_280137_(f_96547_,"Получение правил мира…",f_96543_/2,42,0xCCCCCC);
        super.m_88315_(gui,mouseX,mouseY,partial);
    }
    @Override public void m_7379_(){f_96541_.m_91152_(parent);}
}
