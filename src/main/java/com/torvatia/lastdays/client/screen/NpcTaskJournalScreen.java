/*
 * Shows the player's NPC contract journal from the client copy of FactionProgress. It lists the
 * active task with its stage progress, target and issuer position, or otherwise the outcome of the
 * last contract, followed by trust for every faction group. Rows are rebuilt as colored paragraphs
 * each frame, wrapped to the panel width and drawn inside a scissor region. The scroll offset is
 * shared between render and the mouse-wheel handler through scroll and contentHeight. One button
 * asks the server to abandon the active contract, and another returns to the parent screen.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.client.ClientFactionProgress;
import com.torvatia.lastdays.client.TaskGuidance;
import com.torvatia.lastdays.gameplay.FactionProgress;
import com.torvatia.lastdays.gameplay.NpcTaskCatalog;
import com.torvatia.lastdays.gameplay.NpcTasks;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.NpcTaskActionPacket;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Скроллируемый журнал текущего, завершённого и всех репутационных отношений. */
public final class NpcTaskJournalScreen extends Screen {
    private final Screen parent;
    private Button abandon;
    /**
     * scroll is the pixel offset of the text, and contentHeight is the full wrapped height
     * measured during the last render, which bounds scrolling.
     */
    private int scroll,contentHeight;
    /**
     * One block of text drawn in a single color and wrapped into as many lines as it needs.
     */
    private record Paragraph(String text,int color){}
    public NpcTaskJournalScreen(Screen parent){super(Component.m_237113_("Поручения NPC · необязательные"));this.parent=parent;}
    /**
     * The abandon action reads the contract id at click time and sends nothing if it is empty. The
     * two buttons split the panel two thirds to one third: panel 440 gives 290 px and 147 px with
     * a 3 px gap.
     */
    @Override protected void m_7856_(){int panel=Math.min(440,f_96543_-24),left=(f_96543_-panel)/2; abandon=m_142416_(Button.m_253074_(Component.m_237113_("Отказаться от задания"),button->{String id=ClientFactionProgress.data().contract(); if(!id.isEmpty())LastDaysNetwork.CHANNEL.sendToServer(new NpcTaskActionPacket(-1,3,id));}).m_252987_(left,f_96544_-26,panel*2/3-3,20).m_253136_()); m_142416_(Button.m_253074_(Component.m_237113_("В журнал"),button->m_7379_()).m_252987_(left+panel*2/3,f_96544_-26,panel-panel*2/3,20).m_253136_()); }
    /**
     * Abandon is enabled only while the contract id resolves to a catalog task.
     */
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float partial){m_280273_(g); int panel=Math.min(440,f_96543_-24),left=(f_96543_-panel)/2; g.m_280653_(f_96547_,f_96539_,f_96543_/2,12,0xFFFFFF); FactionProgress data=ClientFactionProgress.data(); ArrayList<Paragraph> rows=new ArrayList<>(); NpcTaskCatalog.Task task=NpcTaskCatalog.find(data.contract()); abandon.f_93623_=task!=null;
        // need comes from passing the objective amount through required. The task counts as ready
        // only on the last stage with done at least need, for example 5 of 5 on the last stage. In
        // that case the target line is hidden and only the issuer location remains.
        if(task!=null){int need=data.required(data.objective(task).amount()),done=ClientFactionProgress.progress(); boolean ready=data.lastStage()&&done>=need; rows.add(new Paragraph(task.title(),0xFFE4A2)); rows.add(new Paragraph("Следующий шаг: "+TaskGuidance.next().getString(),0xFFFFFF)); rows.add(new Paragraph(NpcTasks.description(task,data.stage(),need),0xAFBFBE)); rows.add(new Paragraph("Прогресс этапа: "+done+" / "+need,0x92D58A)); rows.add(new Paragraph(task.detail(),0xAFBFBE)); if(!ready&&data.target()!=null)rows.add(new Paragraph("Цель: "+data.target().m_123344_(),0xCCDDFF)); if(data.returnAt()!=null)rows.add(new Paragraph("Заказчик: "+TaskGuidance.issuer()+" · "+data.returnAt().m_123344_()+" · "+data.returnDimension(),0xCCDDFF)); rows.add(new Paragraph("Известная цель отмечена маркером в мире; после выполнения он ведёт к заказчику. Компас дублирует направление. Общий поиск предметов и охота не имеют выдуманной точки. Подойдите к заказчику и откройте его диалог. Другой НПЦ не принимает это поручение.",0xAFBFBE)); rows.add(new Paragraph("Смерть заказчика или ваша смерть провалят поручение. Нападение на заказчика тоже может его провалить. Можно отказаться кнопкой ниже; собранные вещи останутся у вас.",0xD5B784));}
        else {rows.add(new Paragraph("Нет активного поручения.",0xFFFFFF)); NpcTaskCatalog.Task last=NpcTaskCatalog.find(data.lastContract()); if(last!=null){String outcome=switch(data.lastOutcome()){case"COMPLETED"->"Выполнено"; case"FAILED"->"Провалено"; case"CANCELLED"->"Отменено"; default->"Завершено";}; rows.add(new Paragraph(outcome+": "+last.title(),0xD5B784)); rows.add(new Paragraph(data.lastReason(),0xDDDDDD));} rows.add(new Paragraph("Новое поручение можно взять в диалоге с доступным НПЦ. Одновременно активно одно поручение; отказ позволяет взять другое. Задания помогают заработать и повысить доверие, но не обязательны для эвакуации.",0xAFBFBE));}
        rows.add(new Paragraph("Доверие фракций",0xFFE4A2)); for(FactionProgress.Group group:FactionProgress.Group.values()) rows.add(new Paragraph(group.title()+": "+data.trust(group),0xCCDDFF));
        // Text starts 38 px from the top minus scroll; each wrapped line takes 11 px and each
        // paragraph adds 7 px more, so contentHeight sums those heights. The visible area is
        // bottom−38, which is height−74 px. With height 240 and content 300, scroll is clamped to
        // 0–134, and the ↕ mark shows whenever the content is taller than that area.
        int y=38-scroll,top=34,bottom=f_96544_-36; g.m_280588_(left,top,left+panel,bottom); for(Paragraph row:rows){for(FormattedCharSequence line:f_96547_.m_92923_(Component.m_237113_(row.text()),panel-4)){g.m_280649_(f_96547_,line,left,y,row.color(),false); y+=11;} y+=7;} contentHeight=y+scroll-38; g.m_280618_(); scroll=Mth.m_14045_(scroll,0,Math.max(0,contentHeight-(bottom-38))); if(contentHeight>bottom-38)g.m_280056_(f_96547_,"↕",left+panel-9,bottom-10,0xAAAAAA,false); super.m_88315_(g,mx,my,partial); }
    /**
     * Each wheel notch moves 22 px, with wheel up moving toward the top. The limit height−74
     * matches render's visible area and uses contentHeight from the last frame, which is 0 before
     * the first render, so scroll stays 0 until then.
     */
    @Override public boolean m_6050_(double mouseX,double mouseY,double amount){scroll=Mth.m_14045_(scroll-(int)(amount*22),0,Math.max(0,contentHeight-(f_96544_-74))); return true;}
    @Override public void m_7379_(){f_96541_.m_91152_(parent);} @Override public boolean m_7043_(){return false;}
}
