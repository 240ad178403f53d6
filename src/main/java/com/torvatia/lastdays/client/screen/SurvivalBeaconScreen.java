/*
 * Beacon screen 320 px wide with a right-hand panel of effect buttons. Init makes one 18 px button
 * for every effect in each of the three tiers of BeaconBlockEntity's effect table, three per row,
 * plus regeneration, upgrade, confirm and cancel buttons. The primary and secondary fields hold
 * the chosen effects. Until the player clicks a choice, refresh copies them from the menu every
 * tick; after that, local picks stay. refresh also enables buttons by beacon level and an empty
 * carried stack, and confirm sends both picks to the server before closing.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.SurvivalBeaconMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;

public final class SurvivalBeaconScreen extends ExtraInventoryScreen<SurvivalBeaconMenu> {
    /**
     * tier is the 1-based beacon level the effect needs.
     */
    private record Choice(Button button, MobEffect effect, int tier) {}

    private final List<Choice> choices = new ArrayList<>();
    private Button regeneration;
    private Button upgrade;
    private Button confirm;
    private MobEffect primary;
    private MobEffect secondary;
    /**
     * Set by any choice click and never reset, so server values stop overwriting local picks even
     * across a re-init.
     */
    private boolean edited;

    public SurvivalBeaconScreen(SurvivalBeaconMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 320;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        choices.clear();
        int n = 0;
        for (int tier = 0; tier < 3; tier++) {
            for (MobEffect effect : BeaconBlockEntity.f_58646_[tier]) {
                // Example: the fifth effect (n = 4) lands in column 1, row 1, at offset x 246, y
                // 82.
                int x = 228 + (n % 3) * 18;
                int y = 60 + (n / 3) * 22;
                Button button = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
                    // If the upgrade was on (secondary equal to a non-null primary), the upgrade
                    // follows the new primary; otherwise secondary is left alone.
                    boolean enhanced = secondary == primary && primary != null;
                    primary = effect;
                    if (enhanced) secondary = effect;
                    edited = true;
                    refresh();
                }).m_252987_(f_97735_ + x, f_97736_ + y, 18, 18).m_253136_());
                choices.add(new Choice(button, effect, tier + 1));
                n++;
            }
        }
        regeneration = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            // Toggles regeneration as the secondary, replacing any upgrade.
            secondary = secondary == MobEffects.f_19605_ ? null : MobEffects.f_19605_;
            edited = true;
            refresh();
        }).m_252987_(f_97735_ + 228, f_97736_ + 112, 24, 20).m_253136_());
        upgrade = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            // Toggles the upgrade: secondary becomes the primary, or null if it already matched.
            secondary = secondary == primary ? null : primary;
            edited = true;
            refresh();
        }).m_252987_(f_97735_ + 256, f_97736_ + 112, 24, 20).m_253136_());
        confirm = m_142416_(Button.m_253074_(Component.m_237113_("OK"), b -> {
            // A null pick is sent as an empty Optional.
            f_96541_.m_91403_().m_104955_(new ServerboundSetBeaconPacket(Optional.ofNullable(primary), Optional.ofNullable(secondary)));
            f_96541_.f_91074_.m_6915_();
        }).m_252987_(f_97735_ + 228, f_97736_ + 150, 24, 16).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("×"), b -> f_96541_.f_91074_.m_6915_())
                .m_252987_(f_97735_ + 256, f_97736_ + 150, 24, 16).m_253136_());
        refresh();
    }

    private void refresh() {
        if (!edited) {
            primary = f_97732_.m_39057_();
            secondary = f_97732_.m_39058_();
        }
        // A tier-n effect needs a beacon level of at least n, and every choice is disabled while
        // the menu's carried stack is not empty.
        for (Choice choice : choices) choice.button.f_93623_ = f_97732_.m_39056_() >= choice.tier && f_97732_.m_142621_().m_41619_();
        // Regeneration and upgrade both need level 4 and a chosen primary.
        regeneration.f_93623_ = f_97732_.m_39056_() >= 4 && primary != null && f_97732_.m_142621_().m_41619_();
        upgrade.f_93623_ = regeneration.f_93623_;
        // Confirm additionally needs the menu's m_39059_ check and allowsSelection to pass for the
        // current pair.
        confirm.f_93623_ = f_97732_.m_39059_() && f_97732_.allowsSelection(primary, secondary) && f_97732_.m_142621_().m_41619_();
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        refresh();
    }

    private void selected(GuiGraphics g, Button button) {
        // Draws a gold frame one pixel larger than the button, behind it.
        g.m_280509_(button.m_252754_() - 1, button.m_252907_() - 1, button.m_252754_() + button.m_5711_() + 1, button.m_252907_() + button.m_93694_() + 1, 0xFFB7A275);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float tick, int mouseX, int mouseY) {
        super.m_7286_(g, tick, mouseX, mouseY);
        int x = f_97735_ + 220;
        int y = f_97736_;
        g.m_280509_(x, y, f_97735_ + f_97726_, y + f_97727_, 0xF0202528);
        LegacyInventoryStyle.heading(g, f_96547_, x, y, 100, Component.m_237115_("container.lastdays.beacon_title"));
        Slot slot = f_97732_.m_38853_(0);
        g.m_280509_(f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1, f_97735_ + slot.f_40220_ + 17, f_97736_ + slot.f_40221_ + 17, 0xFF101214);
        g.m_280509_(f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_, f_97735_ + slot.f_40220_ + 16, f_97736_ + slot.f_40221_ + 16, 0xFF4A5053);
        for (Choice choice : choices) if (primary == choice.effect) selected(g, choice.button);
        if (secondary == MobEffects.f_19605_) selected(g, regeneration);
        // The upgrade is framed only when secondary equals a non-null primary, matching how the
        // click handlers encode it.
        if (primary != null && secondary == primary) selected(g, upgrade);
        g.m_280614_(f_96547_, Component.m_237110_("container.lastdays.beacon_level", f_97732_.m_39056_()), f_97735_ + 228, f_97736_ + 140, 0xFFBDD5CB, false);
        g.m_280262_();
    }

    private void icon(GuiGraphics g, Button button, MobEffect effect) {
        // Centres a 16 px effect sprite in the button; a null effect, such as the upgrade before a
        // primary is chosen, draws nothing.
        if (effect != null) g.m_280159_(button.m_252754_() + (button.m_5711_() - 16) / 2, button.m_252907_() + (button.m_93694_() - 16) / 2, 0, 16, 16, f_96541_.m_91306_().m_118732_(effect));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float tick) {
        super.m_88315_(g, mouseX, mouseY, tick);
        for (Choice choice : choices) icon(g, choice.button, choice.effect);
        icon(g, regeneration, MobEffects.f_19605_);
        icon(g, upgrade, primary);
        // The "II" overlay marks the upgrade as the level-two version of the primary.
        if (primary != null) g.m_280056_(f_96547_, "II", upgrade.m_252754_() + 12, upgrade.m_252907_() + 10, 0xFFFFFFFF, true);
        for (Choice choice : choices) if (choice.button.m_5953_(mouseX, mouseY))
            g.m_280666_(f_96547_, List.of(choice.effect.m_19482_(), Component.m_237110_("container.lastdays.beacon_primary", choice.tier)), mouseX, mouseY);
        if (regeneration.m_5953_(mouseX, mouseY))
            g.m_280666_(f_96547_, List.of(MobEffects.f_19605_.m_19482_(), Component.m_237115_("container.lastdays.beacon_secondary")), mouseX, mouseY);
        if (upgrade.m_5953_(mouseX, mouseY)) g.m_280557_(f_96547_, Component.m_237115_("container.lastdays.beacon_upgrade"), mouseX, mouseY);
        if (confirm.m_5953_(mouseX, mouseY)) g.m_280557_(f_96547_, Component.m_237115_("container.lastdays.beacon_confirm"), mouseX, mouseY);
        Slot slot = f_97732_.m_38853_(0);
        // The payment hint shows only while the slot is empty and the pointer is over its 16 px
        // area.
        if (!slot.m_6657_() && mouseX >= f_97735_ + slot.f_40220_ && mouseX < f_97735_ + slot.f_40220_ + 16 && mouseY >= f_97736_ + slot.f_40221_ && mouseY < f_97736_ + slot.f_40221_ + 16)
            g.m_280557_(f_96547_, Component.m_237115_("container.lastdays.beacon_payment"), mouseX, mouseY);
    }
}
