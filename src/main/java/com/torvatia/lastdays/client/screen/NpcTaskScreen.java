/*
 * Shows the NPC task dialog from the snapshot held by ClientNpcTasks and sends button presses to
 * the server as NpcTaskActionPacket messages for that NPC. Every read goes through data(), so each
 * frame shows the latest snapshot. An empty Active id gives a browsing layout with arrows and a
 * take button; otherwise it shows hand-in and refuse buttons for the active task. The tick handler
 * rebuilds the widgets when Active changes, sends action 0 every 40 ticks while the NPC is alive
 * and nearby, and closes the screen otherwise.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.client.ClientNpcTasks;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.NpcTaskActionPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;

public final class NpcTaskScreen extends Screen {
   private int selected, ticks, left, panel, detailScroll;
   /**
    * Active id the current widgets were built for, compared each tick to detect a layout switch.
    */
   private String lastActive="";
   private Button take,complete,abandon,previous,next,allegiance;
   public NpcTaskScreen(){super(Component.m_237113_("Поручения группировки"));}
   private CompoundTag data(){return ClientNpcTasks.snapshot();}
   /**
    * Every action carries the snapshot's NPC id, a numeric code and a task id, which is empty
    * where no task applies.
    */
   private void action(int action,String task){LastDaysNetwork.CHANNEL.sendToServer(new NpcTaskActionPacket(data().m_128451_("NpcId"),action,task));}
   /**
    * select wraps with floorMod, so stepping back from 0 with 3 choices lands on 2, and it resets
    * the detail scroll. init then clears all widgets and nulls the fields, so only the current
    * layout's buttons exist.
    */
   private void select(int offset){ListTag choices=data().m_128437_("Choices",10); if(!choices.isEmpty()){selected=Math.floorMod(selected+offset,choices.size()); detailScroll=0;}}   @Override protected void m_7856_(){
      m_169413_(); allegiance=null; previous=next=abandon=complete=take=null;
      // The panel is capped at 500 with 12 px margins: width 400 gives panel 376 and left 12.
      panel=Math.min(500,f_96543_-24); left=(f_96543_-panel)/2; lastActive=data().m_128461_("Active"); detailScroll=0; int y=f_96544_-26;
      // Sends 5 when already a member and 4 otherwise; render refreshes the label and the enabled
      // state.
      if(data().m_128471_("BanditNpc")) allegiance=m_142416_(Button.m_253074_(Component.m_237113_("Вступить в банду"),b->action(data().m_128471_("BanditMember")?5:4,"")).m_252987_(left+panel-126,8,126,20).m_253136_());
      // Take re-reads Choices on click and checks the index, since the list may have shrunk after
      // the last frame.
      if(lastActive.isEmpty()){previous=m_142416_(Button.m_253074_(Component.m_237113_("◀"),b->select(-1)).m_252987_(left,60,24,20).m_253136_());next=m_142416_(Button.m_253074_(Component.m_237113_("▶"),b->select(1)).m_252987_(left+panel-24,60,24,20).m_253136_());take=m_142416_(Button.m_253074_(Component.m_237113_("Взять поручение"),b->{ListTag c=data().m_128437_("Choices",10); if(selected<c.size()) action(1,c.m_128728_(selected).m_128461_("Id"));}).m_252987_(left,y,panel-90,20).m_253136_());}
      else{int half=(panel-96)/2;complete=m_142416_(Button.m_253074_(Component.m_237113_("Сдать"),b->action(2,data().m_128461_("Active"))).m_252987_(left,y,half,20).m_253136_());abandon=m_142416_(Button.m_253074_(Component.m_237113_("Отказаться"),b->action(3,data().m_128461_("Active"))).m_252987_(left+half+4,y,half,20).m_253136_());}
      m_142416_(Button.m_253074_(Component.m_237113_("Готово"),b->m_7379_()).m_252987_(left+panel-84,y,84,20).m_253136_());
   }   @Override public void m_86600_(){if(!lastActive.equals(data().m_128461_("Active")))m_7856_(); if(f_96541_.f_91074_!=null&&f_96541_.f_91073_!=null){Entity npc=f_96541_.f_91073_.m_6815_(data().m_128451_("NpcId")); if(npc!=null&&npc.m_6084_()&&!(f_96541_.f_91074_.m_20280_(npc)>64)){if(++ticks%40==0)action(0,"");}else m_7379_();}}
   /**
    * Wraps to panel-12 and shows (bottom-top)/10 lines of 10 px each: height 300 gives bottom 184
    * and 9 lines. Scroll is clamped here, so the wheel handler may overshoot; drawing is clipped
    * and an arrow marks overflow.
    */
   private void details(GuiGraphics g,String text){int top=86,bottom=Math.max(95,f_96544_-116); int visible=Math.max(1,(bottom-top)/10); List<FormattedCharSequence> lines=f_96547_.m_92923_(Component.m_237113_(text),panel-12); detailScroll=Math.max(0,Math.min(detailScroll,Math.max(0,lines.size()-visible))); g.m_280588_(left,top,left+panel,bottom); for(int i=detailScroll;i<Math.min(lines.size(),detailScroll+visible);i++) g.m_280648_(f_96547_,lines.get(i),left+2,top+(i-detailScroll)*10,0xEEEEEE); g.m_280618_(); if(lines.size()>visible) g.m_280488_(f_96547_,"↕",left+panel-8,top,0xAAAAAA);}
   /**
    * A positive wheel delta moves up one line over the details area; elsewhere the default
    * handling applies.
    */
   @Override public boolean m_6050_(double x,double y,double delta){if(x>=left&&x<=left+panel&&y>=86&&y<f_96544_-116){detailScroll-=delta>0?1:-1;return true;}return super.m_6050_(x,y,delta);}   @Override public void m_88315_(GuiGraphics g,int mx,int my,float delta){
      m_280273_(g); g.m_280137_(f_96547_,"Поручения: "+data().m_128461_("Group"),data().m_128471_("BanditNpc")?left+Math.max(40,(panel-130)/2):f_96543_/2,12,0xFFFFFF);
      g.m_280488_(f_96547_,"Доверие: Выж. "+data().m_128451_("SURVIVORS")+" · Банд. "+data().m_128451_("BANDITS")+" · Воен. "+data().m_128451_("MILITARY"),left,30,0xCCDDFF);
      // Ceiling division by 1200 rounds the cooldown up to whole minutes: 1201 shows 2, 1200 shows
      // 1, 0 shows 0.
      g.m_280488_(f_96547_,"Лично для вас у этого НПЦ: "+data().m_128451_("Stock")+" · Перерыв: "+((data().m_128451_("Cooldown")+1199)/1200)+" мин",left,44,0xAAAAAA);
      if(allegiance!=null){allegiance.m_93666_(Component.m_237113_(data().m_128471_("BanditMember")?"Покинуть банду":"Вступить в банду"));allegiance.f_93623_=data().m_128471_("CanTalk")&&(data().m_128471_("BanditMember")||data().m_128471_("CanJoinBandits"));}
      String status="Нет предложений.";
      // Clamped because a newer snapshot can hold fewer choices; take is enabled only if the
      // player can talk and the shown choice is Available.
      if(lastActive.isEmpty()){ListTag c=data().m_128437_("Choices",10);boolean has=!c.isEmpty();previous.f_93623_=next.f_93623_=has;take.f_93623_=false;if(has){selected=Math.max(0,Math.min(selected,c.size()-1));CompoundTag t=c.m_128728_(selected);g.m_280137_(f_96547_,f_96547_.m_92834_((selected+1)+"/"+c.size()+" · "+t.m_128461_("Title"),panel-60),f_96543_/2,66,0xFFE4A2);details(g,t.m_128461_("Detail"));g.m_280488_(f_96547_,"Доверие +"+t.m_128451_("Trust")+" · Опыт +"+t.m_128451_("Experience"),left,f_96544_-107,0x92D58A);g.m_280554_(f_96547_,Component.m_237113_("Награда: "+t.m_128461_("Reward")),left,f_96544_-93,panel,0xD8CE9E);status=t.m_128461_("Unavailable");if(status.isEmpty())status="Один активный заказ. Сдать нужно этому квестодателю. Его смерть провалит заказ.";take.f_93623_=data().m_128471_("CanTalk")&&t.m_128471_("Available");}}
      else{g.m_280137_(f_96547_,f_96547_.m_92834_(data().m_128461_("ActiveTitle"),panel),f_96543_/2,66,0xFFE4A2);details(g,data().m_128461_("ActiveDetail"));g.m_280488_(f_96547_,"Выполнено: "+data().m_128451_("Progress")+"/"+data().m_128451_("Required"),left,f_96544_-107,0x92D58A);g.m_280488_(f_96547_,"Группировка: "+data().m_128461_("ActiveGroup"),left,f_96544_-93,0xCCDDFF);complete.f_93623_=data().m_128471_("CanComplete");abandon.f_93623_=data().m_128471_("CanTalk");status=complete.f_93623_?"Все этапы выполнены. Можно получить награду.":data().m_128471_("Ready")?"Вернитесь к "+(data().m_128461_("IssuerName").isBlank()?"своему заказчику":data().m_128461_("IssuerName")):data().m_128471_("Delivery")?"Соберите припасы. Вернитесь к своему заказчику.":data().m_128471_("TargetKnown")?"Конкретная цель отмечена в мире. Маркер показывает расстояние и высоту.":"Место не задано: выполняйте условие в подходящем месте. После выполнения появится маркер заказчика.";}
      // Later assignments win: a non-member at a bandit NPC sees BanditStatus, and a non-empty
      // PostWarning overrides every other status.
      if(data().m_128471_("BanditNpc")&&!data().m_128471_("BanditMember"))status=data().m_128461_("BanditStatus");if(!data().m_128461_("PostWarning").isEmpty())status=data().m_128461_("PostWarning"); g.m_280554_(f_96547_,Component.m_237113_(status),left,f_96544_-62,panel,0xD5B784); super.m_88315_(g,mx,my,delta);
   }   @Override public boolean m_7043_(){return false;}
}
