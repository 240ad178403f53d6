/*
 * Menu over a corpse's inventory split into titled sections, paged through the inherited
 * external-page mechanism. On the server it wraps a CorpseInventoryView. On the client it is
 * rebuilt from the buffer that write fills: an empty SimpleContainer of the same size, the same
 * section list, and the entity found by id. Per-section live flags travel as data slots. Every
 * external slot is swapped for one that asks contentSlot with its absolute index, so a section's
 * first three slots and dead sections stay hidden and locked. Button ids pick a section or a page,
 * and the selected section index follows the page.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.entity.CorpseEntity;
import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CorpseMenu extends StorageBlockMenu {
    /**
     * Ids from 1024 to 2047 select section id minus 1024. The click handler tests PAGE_BUTTON
     * first, so the two ranges never overlap.
     */
    public static final int SECTION_BUTTON = 1024;
    /**
     * Ids from 2048 up select page id minus 2048; 2051 asks for page 3.
     */
    public static final int PAGE_BUTTON = 2048;

    private final CorpseEntity corpse;
    private final List<CorpseInventoryView.Section> sections;
    /**
     * Index of the selected section, kept in a standalone data slot so the client sees it. Read it
     * through sectionIndex, which clamps it.
     */
    private final DataSlot section = DataSlot.m_39401_();
    /**
     * One entry per section, in section order, so entry i answers sectionLive(i).
     */
    private final List<DataSlot> liveSections = new ArrayList<>();

    public CorpseEntity corpse() { return corpse; }

    public List<CorpseInventoryView.Section> sections() { return sections; }

    /**
     * An index outside the list counts as not live.
     */
    public boolean sectionLive(int index) { return index >= 0 && index < liveSections.size() && liveSections.get(index).m_6501_() != 0; }

    /**
     * Takes the first section whose range holds the index and returns that section's live flag.
     * With start 10 and size 8, indices 13 to 17 are content and 10 to 12 are not. An index
     * outside every section gives false.
     */
    public boolean contentSlot(int absolute) {
        for (int i = 0; i < sections.size(); i++) {
            CorpseInventoryView.Section row = sections.get(i);
            // The first three slots of each section are not content slots.
            if (absolute >= row.start() + 3 && absolute < row.start() + row.size()) return sectionLive(i);
        }
        return false;
    }

    /**
     * With no sections the inner min gives -1 and the max lifts it to 0. Callers must check for an
     * empty list before indexing, as sectionTitle does.
     */
    public int sectionIndex() { return Math.max(0, Math.min(section.m_6501_(), sections.size() - 1)); }

    public int sectionCount() { return sections.size(); }

    public Component sectionTitle() { return sections.isEmpty() ? Component.m_237115_("container.lastdays.corpse_items") : sections.get(sectionIndex()).title(); }

    public CorpseMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, read(inventory, data));
    }

    public CorpseMenu(int id, Inventory inventory, CorpseEntity corpse) {
        this(id, inventory, context(corpse));
    }

    private record Context(CorpseEntity corpse, Container source, List<CorpseInventoryView.Section> sections) {}

    private static Context context(CorpseEntity corpse) {
        CorpseInventoryView view = new CorpseInventoryView(corpse);
        return new Context(corpse, view, view.sections());
    }

    /**
     * Reads in the order write uses: entity id, container size, section count, then start, length
     * and title for each section. Size must be 1 to 16384, count 0 to 64, and every section must
     * fit inside size.
     */
    private static Context read(Inventory inventory, FriendlyByteBuf data) {
        int entity = data.m_130242_();
        int size = data.m_130242_();
        int count = data.m_130242_();
        if (size < 1 || size > 16384 || count < 0 || count > 64) throw new IllegalArgumentException("Invalid corpse view");
        ArrayList<CorpseInventoryView.Section> sections = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int start = data.m_130242_();
            int length = data.m_130242_();
            Component name = data.m_130238_();
            if (start < 0 || length < 0 || start + length > size) throw new IllegalArgumentException("Invalid corpse section");
            sections.add(new CorpseInventoryView.Section(start, length, name));
        }
        // The corpse is null when the id does not resolve to a CorpseEntity in the player's level.
        return new Context(inventory.f_35978_.m_9236_().m_6815_(entity) instanceof CorpseEntity corpse ? corpse : null,
                new SimpleContainer(size), sections);
    }

    private CorpseMenu(int id, Inventory inventory, Context context) {
        super((MenuType) LDMenuTypes.CORPSE.get(), id, inventory, context.source(), null);
        corpse = context.corpse();
        sections = context.sections();
        // The selected-section slot is registered first, then one live slot per section. Both
        // sides build from the same section list, so slot order and count match.
        m_38895_(section);
        for (int i = 0; i < sections.size(); i++) {
            int index = i;
            DataSlot live = new DataSlot() {
                private int remote = 1;
                // Where the source is the view, the flag is computed on each read. Otherwise it
                // holds the last received value, which starts at 1 (live) until a sync arrives.
                @Override public int m_6501_() { return context.source() instanceof CorpseInventoryView view ? view.sectionLive(index) ? 1 : 0 : remote; }
                @Override public void m_6422_(int value) { remote = value; }
            };
            liveSections.add(live);
            m_38895_(live);
        }
        // Each replacement keeps the old slot's container, container index and position, and takes
        // index i, so it sits exactly where the original did.
        for (int i = 0; i < externalSlotCount(); i++) {
            int visible = i;
            Slot previous = m_38853_(i);
            Slot replacement = new Slot(previous.f_40218_, previous.m_150661_(), previous.f_40220_, previous.f_40221_) {
                // Absolute index is page times PAGE_SIZE plus the visible position.
                @Override public boolean m_6659_() { return contentSlot(externalPage() * SearchContainerPage.PAGE_SIZE + visible); }
                @Override public boolean m_5857_(ItemStack stack) { return contentSlot(externalPage() * SearchContainerPage.PAGE_SIZE + visible) && super.m_5857_(stack); }
                @Override public boolean m_8010_(Player player) { return contentSlot(externalPage() * SearchContainerPage.PAGE_SIZE + visible) && super.m_8010_(player); }
            };
            replacement.f_40219_ = i;
            f_38839_.set(i, replacement);
        }
    }

    /**
     * Write order must mirror read, or the client takes sizes and titles from the wrong fields.
     */
    public static void write(FriendlyByteBuf buffer, CorpseEntity corpse, CorpseInventoryView view) {
        buffer.m_130130_(corpse.m_19879_());
        buffer.m_130130_(view.m_6643_());
        buffer.m_130130_(view.sections().size());
        for (CorpseInventoryView.Section section : view.sections()) {
            buffer.m_130130_(section.start());
            buffer.m_130130_(section.size());
            buffer.m_130083_(section.title());
        }
    }

    public CorpseMenu(int id, Inventory inventory, CorpseEntity corpse, CorpseInventoryView view) {
        this(id, inventory, new Context(corpse, view, view.sections()));
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        if (button >= PAGE_BUTTON) {
            boolean accepted = setExternalPage(player, button - PAGE_BUTTON);
            if (accepted) {
                int first = externalPage() * SearchContainerPage.PAGE_SIZE;
                // Selects the first section that ends after the page's first absolute index. With
                // sections [0,40) and [40,90), a page starting at 54 selects section 1.
                for (int i = 0; i < sections.size(); i++) if (first < sections.get(i).start() + sections.get(i).size()) { section.m_6422_(i); break; }
                m_38946_();
            }
            return accepted;
        }
        if (button >= SECTION_BUTTON) {
            int index = button - SECTION_BUTTON;
            // Refused unless the menu is still valid, nothing is carried and the index is in
            // range.
            if (!m_6875_(player) || !m_142621_().m_41619_() || index < 0 || index >= sections.size()) return false;
            // Integer division picks the page that holds the section's first slot.
            boolean accepted = setExternalPage(player, sections.get(index).start() / SearchContainerPage.PAGE_SIZE);
            if (accepted) { section.m_6422_(index); m_38946_(); }
            return accepted;
        }
        boolean accepted = super.m_6366_(player, button);
        // Other page buttons handled by the parent also move the selected section to the new
        // page's first section.
        if (accepted && button >= PAGE_BUTTON_BASE && button < 64) {
            int first = externalPage() * SearchContainerPage.PAGE_SIZE;
            for (int i = 0; i < sections.size(); i++) if (first < sections.get(i).start() + sections.get(i).size()) { section.m_6422_(i); break; }
        }
        return accepted;
    }
}
