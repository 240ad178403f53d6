/*
 * Builds a scrollable, tabbed survival guide whose pages come from a JSON resource read once when
 * the class loads. Each page's title, paragraphs and recipe breakdowns are pre-wrapped into
 * coloured lines during initialisation. Rendering and scrolling then work only on that line list.
 * Picking a tab stores the page index and rebuilds the screen, and closing returns to the screen
 * that opened it.
 */
package com.torvatia.lastdays.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

public final class SurvivalGuideScreen extends Screen {
    /**
     * One pre-wrapped display row. An empty sequence serves as a spacer.
     */
    private record Line(FormattedCharSequence text, int colour) {}
    /**
     * Loaded in the static initialiser, so a missing or empty guide fails when the class is first
     * used rather than when a page is drawn.
     */
    private static final List<JsonObject> PAGES = load();
    /**
     * scroll is a pixel offset into the line list, kept within 0..maximumScroll(). left, panel,
     * top and bottom bound the text viewport and are set in initialisation.
     */
    private final Screen parent; private final List<Line> lines = new ArrayList<>(); private int page, scroll, left, panel, top, bottom;
    public SurvivalGuideScreen(Screen parent) { super(Component.m_237113_("Памятка выжившего")); this.parent = parent; }
    /**
     * Each page object must carry "tab", "title", "paragraphs" and "recipes", since initialisation
     * reads them without checks. An I/O failure is rethrown unchecked, so it also surfaces as a
     * class-load failure.
     */
    private static List<JsonObject> load() { try (InputStream source = SurvivalGuideScreen.class.getResourceAsStream("/assets/lastdays/content/survival_guide.json")) { if (source == null) throw new IllegalStateException("Missing survival guide"); ArrayList<JsonObject> loaded = new ArrayList<>(); for (JsonElement item : JsonParser.parseReader(new InputStreamReader(source, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("pages")) loaded.add(item.getAsJsonObject()); if (loaded.isEmpty()) throw new IllegalStateException("Empty survival guide"); return List.copyOf(loaded); } catch (IOException error) { throw new IllegalStateException(error); } }
    /**
     * Tabs sit four to a row, 22 px apart, each a quarter of the panel minus a 3 px gap. With a
     * screen width of 300: panel is 276, left is 12 and cell is 69, so the fifth tab sits at x 12,
     * y 54. The current page's tab is disabled. Scroll is clamped after the lines are rebuilt
     * because the new content may be shorter.
     */
    @Override protected void m_7856_() { panel = Math.min(400, f_96543_ - 24); left = (f_96543_ - panel) / 2; top = 86; bottom = f_96544_ - 48; lines.clear(); int columns = 4, cell = panel / columns; for (int i = 0; i < PAGES.size(); i++) { int selected = i; Button tab = m_142416_(Button.m_253074_(Component.m_237113_(PAGES.get(i).get("tab").getAsString()), ignored -> { page = selected; scroll = 0; m_232761_(); }).m_252987_(left + i % columns * cell, 32 + i / columns * 22, cell - 3, 20).m_253136_()); tab.f_93623_ = page != i; } JsonObject current = PAGES.get(page); text(Component.m_237113_(current.get("title").getAsString()), 0xFFE4A2); for (JsonElement paragraph : current.getAsJsonArray("paragraphs")) { text(Component.m_237113_(paragraph.getAsString()), 0xD8E0E5); blank(); } for (JsonElement id : current.getAsJsonArray("recipes")) recipe(id.getAsString()); scroll = Mth.m_14045_(scroll, 0, maximumScroll()); m_142416_(Button.m_253074_(Component.m_237113_("В журнал"), ignored -> m_7379_()).m_252987_(f_96543_ / 2 - 60, f_96544_ - 26, 120, 20).m_253136_()); }
    /**
     * Wraps at panel width minus 12, so one paragraph can add several rows of the same colour.
     */
    private void text(Component value, int colour) { for (FormattedCharSequence line : f_96547_.m_92923_(value, panel - 12)) lines.add(new Line(line, colour)); }
    private void blank() { lines.add(new Line(Component.m_237119_().m_7532_(), 0xFFFFFF)); }
    private void recipe(String id) {
        // Yields null when there is no client level or the id is unknown, which leads to the
        // fallback text below.
        Recipe<?> recipe = f_96541_.f_91073_ == null ? null : f_96541_.f_91073_.m_7465_().m_44043_(ResourceLocation.parse(id)).orElse(null);
        if (recipe == null) { text(Component.m_237113_("Один из рецептов недоступен в этом мире."), 0xB5C6D0); blank(); return; }
        // The size check reports whether the recipe fits the 2×2 inventory grid.
        ItemStack result = recipe.m_8043_(f_96541_.f_91073_.m_9598_()); text(Component.m_237113_("Крафт: ").m_7220_(result.m_41786_()).m_130946_(" ×" + result.m_41613_()), 0xA4E1B1); text(Component.m_237113_(recipe.m_8004_(2, 2) ? "Можно собрать в инвентаре (2×2)." : "Нужен верстак 3×3."), 0xB5C6D0);
        // Insertion order decides the letters: the first distinct ingredient becomes A, the next
        // B, and so on. pattern gets one entry per ingredient slot, with "·" for empty slots.
        LinkedHashMap<String, String> keys = new LinkedHashMap<>(); LinkedHashMap<String, Integer> counts = new LinkedHashMap<>(); LinkedHashMap<String, Component> names = new LinkedHashMap<>(); ArrayList<String> pattern = new ArrayList<>();
        // Identical ingredients are grouped by their JSON form and share one letter
        for (Ingredient ingredient : recipe.m_7527_()) { if (ingredient.m_43947_()) { pattern.add("·"); continue; } String raw = ingredient.m_43942_().toString(); if (!keys.containsKey(raw)) { keys.put(raw, String.valueOf((char) ('A' + keys.size()))); ItemStack[] choices = ingredient.m_43908_(); names.put(raw, choices.length == 0 ? Component.m_237113_("Нет доступного материала") : choices[0].m_41786_().m_6881_().m_130946_(choices.length > 1 ? " (или подходящий аналог)" : "")); } counts.merge(raw, 1, Integer::sum); pattern.add(keys.get(raw)); }
        // Two identical ingredients spread over four slots appear once, for example "A — Planks
        // ×4". Only the first accepted item is named, with a note when others would also fit.
        keys.forEach((raw, key) -> text(Component.m_237113_(key + " — ").m_7220_(names.get(raw)).m_130946_(" ×" + counts.get(raw)), 0xD8E0E5));
        // pattern is read row by row: with width 3, row 1 is entries 3 to 5. The grid is therefore
        // drawn top to bottom in slot order.
        if (recipe instanceof ShapedRecipe shaped) { text(Component.m_237113_("Расположение сверху вниз:"), 0xB5C6D0); for (int row = 0; row < shaped.m_44221_(); row++) text(Component.m_237113_(String.join("   ", pattern.subList(row * shaped.m_44220_(), (row + 1) * shaped.m_44220_()))), 0xFFFFFF); }
        else text(Component.m_237113_("Материалы можно положить в любом порядке."), 0xB5C6D0); blank();
    }
    /**
     * Line height is the font height plus 3 px of spacing. Maximum scroll is the content height
     * minus the viewport height, never below 0. For example, 40 lines at 12 px give 480, and a 106
     * px viewport leaves 374.
     */
    private int lineHeight() { return f_96547_.f_92710_ + 3; } private int maximumScroll() { return Math.max(0, lines.size() * lineHeight() - Math.max(1, bottom - top)); }
    /**
     * Only wheel movement over the text panel scrolls, three lines per notch; a positive amount
     * moves the view up. Elsewhere the event passes to the base screen.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double amount) { if (mouseX >= left && mouseX <= left + panel && mouseY >= top && mouseY <= bottom) { scroll = Mth.m_14045_(scroll - (int) (amount * lineHeight() * 3), 0, maximumScroll()); return true; } return super.m_6050_(mouseX, mouseY, amount); }
    /**
     * Arrow keys move one line and Page keys move one viewport height, with the same clamp; Home
     * and End jump to either end.
     */
    @Override public boolean m_7933_(int key, int scan, int modifiers) { int step = key == InputConstants.KEY_DOWN ? lineHeight() : key == InputConstants.KEY_UP ? -lineHeight() : key == InputConstants.KEY_PAGEDOWN ? bottom - top : key == InputConstants.KEY_PAGEUP ? -(bottom - top) : 0; if (step != 0) { scroll = Mth.m_14045_(scroll + step, 0, maximumScroll()); return true; } if (key == InputConstants.KEY_HOME) { scroll = 0; return true; } if (key == InputConstants.KEY_END) { scroll = maximumScroll(); return true; } return super.m_7933_(key, scan, modifiers); }
    /**
     * Text is clipped to the panel, and only rows overlapping the viewport are drawn. The
     * scrollbar thumb is proportional but at least 12 px: a 106 px rail over 480 px of content
     * gives 23, and at full scroll it sits at top plus 83.
     */
    @Override public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float delta) { m_280273_(gui); gui.m_280509_(0, 0, f_96543_, f_96544_, 0xFF151B1E); gui.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFF); gui.m_280588_(left, top, left + panel, bottom); for (int i = 0; i < lines.size(); i++) { int y = top + i * lineHeight() - scroll; if (y + f_96547_.f_92710_ >= top && y < bottom) gui.m_280649_(f_96547_, lines.get(i).text, left, y, lines.get(i).colour, false); } gui.m_280618_(); if (maximumScroll() > 0) { int railHeight = bottom - top; int thumb = Math.max(12, railHeight * railHeight / (lines.size() * lineHeight())); int offset = top + (railHeight - thumb) * scroll / maximumScroll(); gui.m_280509_(left + panel - 4, top, left + panel - 2, bottom, 0x66445566); gui.m_280509_(left + panel - 4, offset, left + panel - 2, offset + thumb, 0xFFB5C6D0); } gui.m_280137_(f_96547_, "Колесо мыши / ↑ ↓ — прокрутка", f_96543_ / 2, f_96544_ - 40, 0xB5C6D0); super.m_88315_(gui, mouseX, mouseY, delta); }
    /**
     * Returning false keeps the game running while the guide is open.
     */
    @Override public boolean m_7043_() { return false; }
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
