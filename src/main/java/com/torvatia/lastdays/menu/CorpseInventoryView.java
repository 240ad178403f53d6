/*
 * Presents a corpse's loot as a single Container split into titled sections: equipment first, then
 * one section per stored clothing item that has pocket slots, then loose items. Every view slot
 * resolves through a Ref, either to a corpse inventory slot or to a slot inside a carrier stack's
 * pocket inventory. Pocket inventories are cached per corpse and reused while the same carrier
 * stack instance stays in its source slot. Reads and writes are forwarded to the resolved
 * container, and change notices go to live pockets and then to the corpse inventory.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.entity.CorpseEntity;
import com.torvatia.lastdays.item.InventoryClothingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Combined, equipment-first and wearable-container-aware view of corpse loot. */
public final class CorpseInventoryView implements Container {
    /**
     * start indexes the section's three-slot header row, and size counts that header plus its
     * entries.
     */
    public record Section(int start, int size, Component title) {}
    /**
     * A source of -1 marks a header or padding slot. A pocket of -1 means a direct inventory slot;
     * otherwise pocket is the slot inside the carrier.
     */
    private record Ref(int source, int pocket, ItemStack carrier) {}
    private record Pocket(ItemStack carrier, ItemStackInventory contents) {}
    /**
     * Shared by all views, so two views of one corpse edit the same pocket inventory; WeakHashMap
     * lets an entry go once its corpse key is no longer strongly reachable.
     */
    private static final Map<CorpseEntity, Map<Integer, Pocket>> POCKETS = new WeakHashMap<>();
    private final CorpseEntity corpse;
    private final List<Ref> refs = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();

    public CorpseInventoryView(CorpseEntity corpse) {
        this.corpse = corpse;
        HashSet<Integer> used = new HashSet<>();
        ArrayList<Ref> equipment = new ArrayList<>();
        // With FixedEquipment, the first fixedEquipmentSize slots count as equipment even when
        // empty.
        if (corpse.appearance().m_128471_("FixedEquipment")) for (int i = 0; i < corpse.fixedEquipmentSize(); i++) {used.add(i); equipment.add(new Ref(i, -1, ItemStack.f_41583_));}
        else {
            // Clothes entries are compound tags (type 10). A SourceSlot is kept only if it is in
            // range, non-empty and not yet used; used.add rejects duplicates.
            for (Tag tag : corpse.appearance().m_128437_("Clothes", 10)) {int slot = ((CompoundTag) tag).m_128451_("SourceSlot");
                if (slot >= 0 && slot < corpse.inventory().m_6643_() && !corpse.inventory().m_8020_(slot).m_41619_() && used.add(slot)) equipment.add(new Ref(slot, -1, ItemStack.f_41583_));}
            // For each equipped item, the first unused inventory slot holding the same item is
            // claimed; break limits this to one slot per equipment slot.
            for (EquipmentSlot slot : EquipmentSlot.values()) {ItemStack equipped = corpse.m_6844_(slot); if (equipped.m_41619_()) continue;
                for (int i = 0; i < corpse.inventory().m_6643_(); i++) if (!used.contains(i) && corpse.inventory().m_8020_(i).m_150930_(equipped.m_41720_())) {used.add(i); equipment.add(new Ref(i, -1, ItemStack.f_41583_)); break;}}
        }
        addSection(Component.m_237115_("container.lastdays.equipment"), equipment);
        ArrayList<Ref> loose = new ArrayList<>();
        // Loose slots are the unused ones; empty slots are included only with FixedEquipment.
        for (int i = 0; i < corpse.inventory().m_6643_(); i++) if (!used.contains(i) && (corpse.appearance().m_128471_("FixedEquipment") || !corpse.inventory().m_8020_(i).m_41619_())) loose.add(new Ref(i, -1, ItemStack.f_41583_));
        // Pocket sections come from every carrier slot, equipment slots included, and are titled
        // with the stack's hover name.
        for (int i = 0; i < corpse.inventory().m_6643_(); i++) {ItemStack carrier = corpse.inventory().m_8020_(i); if (carrier.m_41720_() instanceof InventoryClothingItem c && c.storageSlots() > 0) {
            ArrayList<Ref> pocket = new ArrayList<>(); for (int p = 0; p < c.storageSlots(); p++) pocket.add(new Ref(i, p, carrier)); addSection(carrier.m_41786_().m_6881_(), pocket);}}
        addSection(Component.m_237115_("container.lastdays.corpse_items"), loose);
        // A corpse with nothing to show still gets one section, pointing at inventory slot 0.
        if (refs.isEmpty()) addSection(Component.m_237115_("container.lastdays.corpse_items"), List.of(new Ref(0, -1, ItemStack.f_41583_)));
    }

    /**
     * Pads to a multiple of 3, adds a header row, then the entries. Example: with 7 refs, two
     * padding refs are added, the header fills 9–11, the entries start at 12, and start is 9.
     */
    private void addSection(Component title, List<Ref> entries) {
        if (entries.isEmpty()) return;
        while (refs.size() % 3 != 0) refs.add(new Ref(-1, -1, ItemStack.f_41583_));
        int start = refs.size();
        for (int i = 0; i < 3; i++) refs.add(new Ref(-1, -1, ItemStack.f_41583_));
        refs.addAll(entries);
        sections.add(new Section(start, refs.size() - start, title));
    }

    public List<Section> sections() {return List.copyOf(sections);}
    public boolean sectionLive(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= sections.size()) return false;
        // The first entry after the header decides liveness, so a pocket section goes dead once
        // its carrier is moved or replaced.
        Section section = sections.get(sectionIndex); return source(refs.get(section.start() + 3)) != null;
    }
    private Container source(Ref ref) {
        if (ref.source() < 0) return null; if (ref.pocket() < 0) return corpse.inventory();
        // The carrier is compared by identity, so a stale pocket resolves to null and its reads
        // and writes are dropped.
        if (corpse.inventory().m_8020_(ref.source()) != ref.carrier() || ref.carrier().m_41619_()) return null;
        Map<Integer, Pocket> pockets = POCKETS.computeIfAbsent(corpse, c -> new HashMap<>());
        Pocket pocket = pockets.get(ref.source());
        // A new pocket inventory is built when none is cached or the cached one belongs to a
        // different carrier instance.
        if (pocket == null || pocket.carrier() != ref.carrier()) {pocket = new Pocket(ref.carrier(), new ItemStackInventory(ref.carrier(), ((InventoryClothingItem) ref.carrier().m_41720_()).storageSlots())); pockets.put(ref.source(), pocket);}
        return pocket.contents();
    }
    private Ref ref(int slot) {return slot >= 0 && slot < refs.size() ? refs.get(slot) : null;}
    private int index(Ref ref) {return ref.pocket() < 0 ? ref.source() : ref.pocket();}

    @Override public int m_6643_() {return refs.size();}
    @Override public boolean m_7983_() {for (int i = 0; i < refs.size(); i++) if (!m_8020_(i).m_41619_()) return false; return true;}
    /**
     * Header, padding, out-of-range and stale slots read as empty.
     */
    @Override public ItemStack m_8020_(int slot) {Ref ref = ref(slot); Container c = ref == null ? null : source(ref); return c == null ? ItemStack.f_41583_ : c.m_8020_(index(ref));}
    /**
     * Marking the view changed after removal lets pockets and the corpse inventory record the
     * edit.
     */
    @Override public ItemStack m_7407_(int slot, int amount) {Ref ref = ref(slot); Container c = ref == null ? null : source(ref); if (c == null) return ItemStack.f_41583_; ItemStack removed = c.m_7407_(index(ref), amount); m_6596_(); return removed;}
    @Override public ItemStack m_8016_(int slot) {Ref ref = ref(slot); Container c = ref == null ? null : source(ref); if (c == null) return ItemStack.f_41583_; ItemStack removed = c.m_8016_(index(ref)); m_6596_(); return removed;}
    @Override public void m_6836_(int slot, ItemStack stack) {Ref ref = ref(slot); Container c = ref == null ? null : source(ref); if (c != null) {c.m_6836_(index(ref), stack); m_6596_();}}
    @Override public boolean m_7013_(int slot, ItemStack stack) {Ref ref = ref(slot); Container c = ref == null ? null : source(ref); return c != null && c.m_7013_(index(ref), stack);}
    /**
     * Only pockets whose carrier still sits in its source slot are notified; the corpse inventory
     * always is.
     */
    @Override public void m_6596_() {Map<Integer, Pocket> pockets = POCKETS.get(corpse); if (pockets != null) for (Map.Entry<Integer, Pocket> entry : pockets.entrySet()) if (corpse.inventory().m_8020_(entry.getKey()) == entry.getValue().carrier()) entry.getValue().contents().m_6596_(); corpse.inventory().m_6596_();}
    @Override public boolean m_6542_(Player player) {return corpse.inventory().m_6542_(player);}
    /**
     * Clearing goes through m_6836_, so header and stale slots are skipped.
     */
    @Override public void m_6211_() {for (int i = 0; i < refs.size(); i++) m_6836_(i, ItemStack.f_41583_);}
}
