/*
 * Builds the client journal hub with two pages: a story page that shows the current objective from
 * a server snapshot, and a group page for joining, creating or leaving a group. The init override
 * rebuilds the widgets for the chosen page and asks the server for a fresh snapshot. The render
 * override reads StoryJournalClient.snapshot() every frame to relabel and enable buttons and to
 * draw wrapped, scrollable paragraphs. Every server request is a StoryActionPacket with an integer
 * code, and joining also sends a group code string. The scroll offset and measured content height
 * are shared between rendering and mouse scrolling.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.client.CampaignObjective;
import com.torvatia.lastdays.client.ClientFactionProgress;
import com.torvatia.lastdays.client.ObjectiveTracker;
import com.torvatia.lastdays.client.StoryJournalClient;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.StoryActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Journal hub: story objective page, group page and links to the other journal screens. */
public final class StoryJournalScreen extends Screen {
    /**
     * One block of text drawn in a single RGB colour; render wraps it to the panel width.
     */
    private record Paragraph(String text, int color) {}
    private Button action;
    private Button tracker;
    private Button tasks;
    private Button create;
    private Button leave;
    private Button join;
    private EditBox invite;
    /**
     * Selects the page; only the group page creates invite, join, create and leave, so those
     * fields stay null until it is first shown.
     */
    private boolean groupPage;
    /**
     * Pixel offset of the story text, clamped in render and in the scroll handler.
     */
    private int scroll;
    /**
     * Height of all story lines measured during the last render, so the scroll handler uses the
     * previous frame's value, and 0 before the first frame.
     */
    private int contentHeight;

    public StoryJournalScreen() { super(Component.m_237113_("Журнал Last Days")); }

    /**
     * Panel is at most 440 wide with a 12 px margin on each side, for example width 300 gives 276,
     * and left() then centres it at 12.
     */
    private int panel() { return Math.min(440, this.f_96543_ - 24); }
    private int left() { return (this.f_96543_ - panel()) / 2; }

    private void openJourney() {
        if (this.f_96541_.f_91074_ == null) return;
        ClientAdvancements progress = this.f_96541_.f_91074_.f_108617_.m_105145_();
        // The anonymous subclass selects the lastdays:journey/root tab when that advancement
        // exists, and on close it returns to this same journal instance, so groupPage and scroll
        // survive the trip.
        this.f_96541_.m_91152_(new AdvancementsScreen(progress) {
            @Override protected void m_7856_() { super.m_7856_(); Advancement root = progress.m_104396_().m_139337_(ResourceLocation.parse("lastdays:journey/root")); if (root != null) progress.m_104401_(root, true); }
            @Override public void m_7379_() { f_96541_.m_91152_(StoryJournalScreen.this); }
        });
    }

    @Override protected void m_7856_() {
        m_169413_();
        // Four buttons share the width: with w = 276, buttonWidth is 69, and each is 66 wide with
        // a 3 px gap. The last one takes w - 3 * 69, which absorbs any remainder.
        int w = panel(); int x = left(); int buttonWidth = w / 4;
        // Every rebuild, including each page toggle, sends code 0, the same request as the refresh
        // button.
        LastDaysNetwork.CHANNEL.sendToServer(new StoryActionPacket(0));
        action = m_142416_(Button.m_253074_(Component.m_237113_("Открыть GPS"), b -> {
            // Reads the snapshot at click time, so the packet follows the same priority as the
            // label drawn each frame: Escaped first, then stage 7, then assembly, then the GPS.
            CompoundTag data = StoryJournalClient.snapshot(); int stage = data.m_128451_("Stage");
            LastDaysNetwork.CHANNEL.sendToServer(new StoryActionPacket(data.m_128471_("Escaped") ? 7 : stage == 7 ? 6 : data.m_128471_("CanAssemble") ? 1 : 8));
        }).m_252987_(x, this.f_96544_ - 74, w / 2 - 2, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Обновить"), b -> LastDaysNetwork.CHANNEL.sendToServer(new StoryActionPacket(0))).m_252987_(x + w / 2 + 2, this.f_96544_ - 74, w - w / 2 - 2, 20).m_253136_());
        tasks = m_142416_(Button.m_253074_(Component.m_237113_("Поручения"), b -> this.f_96541_.m_91152_(new NpcTaskJournalScreen(this))).m_252987_(x, this.f_96544_ - 50, buttonWidth - 3, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Достижения"), b -> this.openJourney()).m_252987_(x + buttonWidth, this.f_96544_ - 50, buttonWidth - 3, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Памятка"), b -> this.f_96541_.m_91152_(new SurvivalGuideScreen(this))).m_252987_(x + buttonWidth * 2, this.f_96544_ - 50, buttonWidth - 3, 20).m_253136_());
        // Resets scroll and re-runs init so only the widgets of the new page are built.
        m_142416_(Button.m_253074_(Component.m_237113_("Группа"), b -> { groupPage = !groupPage; scroll = 0; this.m_7856_(); }).m_252987_(x + buttonWidth * 3, this.f_96544_ - 50, w - buttonWidth * 3, 20).m_253136_());
        tracker = m_142416_(Button.m_253074_(Component.m_237113_("Цель на экране"), b -> ObjectiveTracker.toggle()).m_252987_(x, this.f_96544_ - 26, w / 2 - 2, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Готово"), b -> this.m_7379_()).m_252987_(x + w / 2 + 2, this.f_96544_ - 26, w - w / 2 - 2, 20).m_253136_());
        if (groupPage) {
            // The group code box is passed 6 through m_94199_, and join sends its current text
            // with code 3.
            invite = new EditBox(this.f_96547_, x, 80, 100, 20, Component.m_237113_("Код группы")); invite.m_94199_(6); m_142416_(invite);
            join = m_142416_(Button.m_253074_(Component.m_237113_("Вступить по коду"), b -> LastDaysNetwork.CHANNEL.sendToServer(new StoryActionPacket(3, invite.m_94155_()))).m_252987_(x + 106, 80, w - 106, 20).m_253136_());
            create = m_142416_(Button.m_253074_(Component.m_237113_("Создать группу"), b -> LastDaysNetwork.CHANNEL.sendToServer(new StoryActionPacket(2))).m_252987_(x, 108, w / 2 - 2, 20).m_253136_());
            leave = m_142416_(Button.m_253074_(Component.m_237113_("Выйти из группы"), b -> LastDaysNetwork.CHANNEL.sendToServer(new StoryActionPacket(4))).m_252987_(x + w / 2 + 2, 108, w - w / 2 - 2, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Радио: запросить авиаприкрытие"), b -> LastDaysNetwork.CHANNEL.sendToServer(new StoryActionPacket(9))).m_252987_(x, 136, w, 20).m_253136_());
        }
    }

    /**
     * Reads a block position from the tag and formats it as a coordinate string.
     */
    private static String position(CompoundTag tag) { return NbtUtils.m_129239_(tag).m_123344_(); }

    /**
     * Order is fixed: objective title and detail first, then an optional rescue failure, then
     * either the laboratory block or the story block, and two route and help paragraphs always
     * last.
     */
    private List<Paragraph> paragraphs(CompoundTag data) {
        ArrayList<Paragraph> result = new ArrayList<>();
        CampaignObjective objective = CampaignObjective.from(data);
        result.add(new Paragraph(objective.title(), 0xFFE4A2));
        result.add(new Paragraph(objective.detail(), 0xFFFFFF));
        if (!data.m_128461_("RescueFailure").isEmpty()) result.add(new Paragraph(data.m_128461_("RescueFailure"), 0xFF9B89));
        if (data.m_128471_("LaboratoryRequired")) {
            CompoundTag lab = data.m_128469_("Laboratory");
            // Tag type 10 is a compound, so the entrance line appears only when Origin is present,
            // shown offset by (8, 1, 2) from it.
            if (lab.m_128425_("Origin", 10)) result.add(new Paragraph("Вход в лабораторию: " + NbtUtils.m_129239_(lab.m_128469_("Origin")).m_7918_(8, 1, 2).m_123344_(), 0xB5E3FF));
            result.add(new Paragraph("Образец: " + (lab.m_128471_("Sample") ? "получен" : "нужен")
                + " · Противоядие: " + (lab.m_128471_("Antidote") ? "получено" : "нужно"), 0xA4E1B1));
            result.add(new Paragraph(data.m_128471_("GPS") ? "GPS: возьмите прибор в руку и откройте ПКМ. Выберите лабораторию на карте и поставьте метку; компас покажет направление."
                : "GPS необязателен, но помогает найти объект. Рация сообщает о событиях и открывает этот журнал; она не является ключом от лаборатории.", 0xAFBFBE));
        } else if (data.m_128471_("StoryEnabled")) {
            // Stage thresholds differ: flask lines below 5, beacon materials below 4, waves only
            // at 5, passengers at 7 or 8.
            if (data.m_128451_("Stage") < 5) {
                result.add(new Paragraph("Колбы при себе: образец — " + (data.m_128471_("HaveSample") ? "есть" : "нет") + ", противоядие — " + (data.m_128471_("HaveAntidote") ? "есть" : "нет"), 0xA4E1B1));
                if (data.m_128471_("BeaconKnown")) result.add(new Paragraph("В маяке: образец — " + (data.m_128471_("BeaconSample") ? "есть" : "нет") + ", противоядие — " + (data.m_128471_("BeaconAntidote") ? "есть" : "нет") + ". " + (data.m_128471_("BeaconReady") ? "Колбы подходят для запуска." : "Нужны подходящие колбы из одного комплекса."), 0xA4E1B1));
                result.add(new Paragraph("Если колбы потеряны, одного выполненного этапа недостаточно: верните реальные предметы из своего тела, хранилища или у товарища.", 0xAFBFBE));
            }
            if (data.m_128425_("Landing", 10)) result.add(new Paragraph("Посадочная площадка: " + position(data.m_128469_("Landing")), 0xB5E3FF));
            if (data.m_128451_("Stage") < 4) {
                result.add(new Paragraph("Материалы для маяка:", 0xE3C17F));
                for (Tag value : data.m_128437_("Recipe", 10)) { CompoundTag item = (CompoundTag) value; result.add(new Paragraph(item.m_128461_("Label") + ": " + item.m_128451_("Have") + " / " + item.m_128451_("Need"), 0xFFFFFF)); }
            }
            // Ticks are rounded up to seconds: 21 ticks gives 40 / 20 = 2, and 20 gives 39 / 20 =
            // 1.
            if (data.m_128451_("Stage") == 5) result.add(new Paragraph(data.m_128471_("RescueCleared") ? "До начала захода: " + ((data.m_128451_("RescueTicks") + 19) / 20) + " сек." : "Волна " + data.m_128451_("RescueWave") + " / 3 · осталось врагов: " + data.m_128451_("RescueWaveRemaining"), 0xA4E1B1));
            if (data.m_128451_("Stage") == 7 || data.m_128451_("Stage") == 8) result.add(new Paragraph("На борту: " + data.m_128451_("TransportPassengers") + " / 8", 0xA4E1B1));
        }
        result.add(new Paragraph("Маршрут: лаборатория → две колбы → маяк на любом верстаке → установка и запуск → оборона → посадка и вылет.", 0xAFBFBE));
        result.add(new Paragraph("Поручения NPC — отдельные необязательные задания. Прогресс, цель, сдача и отказ доступны кнопкой «Поручения». Поселение для эвакуации не обязательно.", 0xAFBFBE));
        return result;
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g); CompoundTag data = StoryJournalClient.snapshot(); int x = left(); int w = panel();
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF);
        tracker.m_93666_(Component.m_237113_("Цель на экране: " + (ObjectiveTracker.visible() ? "вкл" : "выкл")));
        // A marker is appended to the label while a faction contract is set.
        tasks.m_93666_(Component.m_237113_(ClientFactionProgress.data().contract().isEmpty() ? "Поручения" : "Поручение •"));
        action.f_93624_ = !groupPage;
        if (groupPage) {
            boolean grouped = data.m_128471_("Grouped");
            g.m_280488_(this.f_96547_, "Совместное прохождение", x, 34, 0xFFE4A2);
            g.m_280554_(this.f_96547_, Component.m_237113_(grouped ? "Код: " + data.m_128461_("GroupCode") + " · Участников: " + data.m_128451_("GroupSize") + " / " + data.m_128451_("GroupLimit") : "Группа объединяет сюжетный прогресс. Припасы остаются личными."), x, 50, w, 0xFFFFFF);
            // Join and create both need the story to be enabled, create also needs the player not
            // to have escaped, and leave is blocked while InFlight is set.
            invite.m_94186_(!grouped); join.f_93623_ = !grouped && data.m_128471_("StoryEnabled"); create.f_93623_ = !grouped && data.m_128471_("StoryEnabled") && !data.m_128471_("Escaped"); leave.f_93623_ = grouped && !data.m_128471_("InFlight");
        } else {
            int stage = data.m_128451_("Stage");
            // Label priority matches the click handler: escaped, then stage 7 with a countdown
            // (negative ticks read as 0), then assembly, then a held GPS, then a GPS not in hand,
            // else not found.
            action.m_93666_(Component.m_237113_(data.m_128471_("Escaped") ? "Вернуться в мир" : stage == 7 ? "Вылет через " + ((Math.max(0, data.m_128451_("DepartureTicks")) + 19) / 20) + " с" : data.m_128471_("CanAssemble") ? "Собрать передатчик" : data.m_128471_("GpsHeld") ? "Открыть GPS" : data.m_128471_("GPS") ? "Возьмите GPS в руку" : "GPS не найден"));
            // At stage 7 the button is always disabled, so code 6 from the click handler cannot be
            // sent from this state. After escaping, CanReturn alone decides whether it is enabled.
            action.f_93623_ = data.m_128471_("Escaped") ? data.m_128471_("CanReturn") : stage == 7 ? false : data.m_128471_("CanAssemble") || data.m_128471_("GpsHeld");
            // Viewport runs from 34 to height - 82 and drawing is clipped to it; the text starts 4
            // px below the top, shifted up by scroll.
            int top = 34, bottom = this.f_96544_ - 82; int y = top + 4 - scroll; g.m_280588_(x, top, x + w, bottom);
            for (Paragraph paragraph : paragraphs(data)) {
                // Each wrapped line takes 11 px and each paragraph adds 7 px after it, so
                // paragraphs of 1, 2 and 1 lines measure 4 * 11 + 3 * 7 = 65.
                for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(paragraph.text()), w - 4)) { g.m_280649_(this.f_96547_, line, x, y, paragraph.color(), false); y += 11; }
                y += 7;
            }
            // The clip is released before the clamp. The visible height is bottom - top - 4 =
            // height - 120, so scroll stays between 0 and contentHeight minus that, and the arrow
            // hint appears only when the content is taller.
            contentHeight = y + scroll - top - 4; g.m_280618_(); scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentHeight - (bottom - top - 4))); if (contentHeight > bottom - top - 4) g.m_280056_(this.f_96547_, "↕", x + w - 9, bottom - 10, 0xAAAAAA, false);
        }
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /**
     * On the story page one notch of amount 1 moves the text by 22 px, clamped with height - 120,
     * the same visible height render uses. On the group page the event goes to the superclass.
     */
    @Override public boolean m_6050_(double x, double y, double amount) { if (!groupPage){ scroll = Mth.m_14045_(scroll - (int)(amount * 22), 0, Math.max(0, contentHeight - (this.f_96544_ - 120))); return true;} return super.m_6050_(x, y, amount); }
    @Override public boolean m_7043_() { return false; }
}
