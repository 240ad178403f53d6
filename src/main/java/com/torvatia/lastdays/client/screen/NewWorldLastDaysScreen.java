/*
 * Offers four Last Days presets during world creation and writes the chosen one into the parent's
 * creation state. Each button passes its index to choose. choose looks up the post-nuclear world
 * preset, applies the LastDaysRules game rules and game mode, and returns to the parent. If that
 * preset is missing, only the message below the buttons changes.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.LastDaysRules;

import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public final class NewWorldLastDaysScreen extends Screen {
    private final CreateWorldScreen parent;private Component message=Component.m_237115_("screen.lastdays.new_world.scope");
    public NewWorldLastDaysScreen(CreateWorldScreen parent){super(Component.m_237115_("screen.lastdays.new_world.title"));this.parent=parent;}
    @Override protected void m_7856_(){String[] keys={"local","coop","server","hardcore"};
        // Buttons stack at y 55, 85, 115 and 145. Index i is later used as Preset.values()[i].
        for(int i=0;i<keys.length;i++){int value=i;m_142416_(Button.m_253074_(Component.m_237115_("screen.lastdays.new_world."+keys[i]),b->choose(value)).m_252987_(f_96543_/2-140,55+i*30,280,20).m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.lastdays.new_world."+keys[i]+".description"))).m_253136_());}
        m_142416_(Button.m_253074_(Component.m_237115_("screen.lastdays.new_world.back"),b->m_7379_()).m_252987_(f_96543_/2-100,f_96544_-28,200,20).m_253136_());}
    /**
     * Searches both preset lists of the creation state for one whose key id equals
     * "pnw:post_nuclear_world", skipping entries with a null holder.
     */
    private void choose(int value){WorldCreationUiState ui=parent.m_267748_();var world=Stream.concat(ui.m_267815_().stream(),ui.m_267674_().stream()).filter(t->t.f_267398_()!=null&&t.f_267398_().m_203543_().map(k->k.m_135782_().toString().equals("pnw:post_nuclear_world")).orElse(false)).findFirst();
        if(world.isEmpty()){message=Component.m_237115_("screen.lastdays.new_world.unavailable");return;}
        // The rules are taken from the current state, changed by the preset and written back
        // before the world preset is selected.
        GameRules rules=ui.m_267721_().m_46202_();LastDaysRules.apply(rules,LastDaysRules.Preset.values()[value]);ui.m_267656_(rules);ui.m_267576_(world.get());
        // Only index 3, the "hardcore" button, selects HARDCORE; the other three select SURVIVAL.
        ui.m_267616_(value==3?WorldCreationUiState.SelectedGameMode.HARDCORE:WorldCreationUiState.SelectedGameMode.SURVIVAL);m_7379_();}
    @Override public void m_88315_(GuiGraphics gui,int mouseX,int mouseY,float partial){m_280273_(gui);gui.m_280653_(f_96547_,f_96539_,f_96543_/2,15,0xFFFFFF);
        gui.m_280554_(f_96547_,Component.m_237115_("screen.lastdays.new_world.help"),f_96543_/2-140,31,280,0xC5D6E0);
        gui.m_280554_(f_96547_,message,f_96543_/2-140,f_96544_-56,280,0xD6C7B0);super.m_88315_(gui,mouseX,mouseY,partial);}
    @Override public void m_7379_(){f_96541_.m_91152_(parent);}
}
