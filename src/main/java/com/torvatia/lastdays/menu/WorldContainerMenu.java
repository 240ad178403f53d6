/*
 * Shows a world container as a vanilla chest screen while a StorageBlockMenu over the same
 * container, or a ShulkerStorageView of a shulker box, does the real work. The constructor swaps
 * the chest's slots for the storage menu's own slot objects and shares its data slots, so both
 * menus see the same slots. Clicks, quick moves, buttons and closing are forwarded to that menu,
 * with the carried stack copied into it before and back afterwards. Access needs the menu still
 * open, the storage menu's validity and the authorization predicate.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.registry.LDMenuTypes;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;

/** Chest screen for a world container, driven by a StorageBlockMenu whose slots it shares. */
public final class WorldContainerMenu extends ChestMenu implements SharedStorageMenu {
    private final StorageBlockMenu personal;
    private final java.util.function.Predicate<Player> authorized;
    private boolean closed;

    public WorldContainerMenu(int id, Inventory input, Container source,
            java.util.function.Predicate<Player> authorized) {
        // Shulker handling is chosen by the container's runtime type.
        this(id, input, source, authorized, source instanceof ShulkerBoxBlockEntity);
    }

    public WorldContainerMenu(int id, Inventory input, Container source,
            java.util.function.Predicate<Player> authorized, boolean shulker) {
        super(LDMenuTypes.WORLD_CONTAINER.get(), id, input, source, 0);
        this.authorized = authorized;
        personal = new StorageBlockMenu(LDMenuTypes.WORLD_CONTAINER.get(), id, input, shulker ? new ShulkerStorageView(source) : source, null, false);

        // Reuse the personal menu's slot objects instead of copies.
        for (int index = 0; index < personal.f_38839_.size(); index++) {
            Slot slot = personal.m_38853_(index);
            if (index < f_38839_.size()) {
                f_38839_.set(index, slot);
                slot.f_40219_ = index;
            } else m_38897_(slot);
        }
        // Registers the storage menu's data slots here so they sync through this menu.
        personal.shareDataSlots(this::m_38895_);
    }

    public WorldContainerMenu(int id, Inventory input, int size) {
        // Sized constructors allow every player; checkedSize throws before construction for sizes
        // outside 1 to 54.
        this(id, input, new SimpleContainer(checkedSize(size)), player -> true);
    }

    public WorldContainerMenu(int id, Inventory input, int size, boolean shulker) {
        this(id, input, new SimpleContainer(checkedSize(size)), player -> true, shulker);
    }

    private static int checkedSize(int size) {
        if (size < 1 || size > 54) throw new IllegalArgumentException("Invalid searched container size");
        return size;
    }

    @Override public StorageBlockMenu storageInventoryMenu() { return personal; }
    /**
     * Rounds up, so 27 slots give 3 rows and 10 slots give 2.
     */
    public int m_39265_() { return (m_39261_().m_6643_() + 8) / 9; }

    @Override public boolean m_6875_(Player player) {
        return !closed && personal.m_6875_(player) && authorized.test(player);
    }

    @Override public void m_150399_(int slot, int button, net.minecraft.world.inventory.ClickType type, Player player) {
        if (!m_6875_(player)) return;
        personal.m_142503_(m_142621_());
        // The finally block copies the carried stack back even if the delegated click throws.
        try { personal.m_150399_(slot, button, type, player); } finally { m_142503_(personal.m_142621_()); }
    }

    @Override public net.minecraft.world.item.ItemStack m_7648_(Player player, int slot) {
        return m_6875_(player) ? personal.m_7648_(player, slot) : net.minecraft.world.item.ItemStack.f_41583_;
    }

    @Override public boolean m_6366_(Player player, int button) {
        // Buttons are refused while holding a stack, and the storage menu's carried stack is
        // cleared before delegating.
        if (!m_6875_(player) || !m_142621_().m_41619_()) return false;
        personal.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        boolean changed = personal.m_6366_(player, button);
        if (changed) m_38946_();
        return changed;
    }

    @Override public void m_6877_(Player player) {
        if (closed) return; closed = true;
        // The carried stack moves into the storage menu, whose close handles it, and this menu's
        // copy is cleared so the parent close does not handle it as well.
        personal.m_142503_(m_142621_()); m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        try { personal.m_6877_(player); } finally { super.m_6877_(player); }
    }
}
