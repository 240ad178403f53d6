// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A book on a lectern: one slot, the page as data; buttons turn pages (1, 2, 100+n) or take the book (3). */
public class LecternMenu extends AbstractContainerMenu {
    private final Container lectern;
    private final ContainerData lecternData;

    public LecternMenu(int id) { this(id, new SimpleContainer(1), new SimpleContainerData(1)); }
    public LecternMenu(int id, Container lectern, ContainerData data) {
        // Neither the container size nor the data count is checked to be one, as Minecraft's
        // constructor does.
        super(MenuType.f_39973_, id);
        this.lectern = lectern;
        this.lecternData = data;
        m_38897_(new Slot(lectern, 0, 0, 0) {
            @Override public void m_6654_() {
                super.m_6654_();
                LecternMenu.this.m_6199_(lectern);
            }
        });
        m_38884_(data);
    }

    @Override public boolean m_6366_(Player player, int id) {
        if (id >= 100) {
            m_7511_(0, id - 100);
            return true;
        }
        switch (id) {
            case 1 -> m_7511_(0, lecternData.m_6413_(0) - 1);
            case 2 -> m_7511_(0, lecternData.m_6413_(0) + 1);
            case 3 -> {
                if (!player.m_36326_()) return false;
                ItemStack book = lectern.m_8016_(0);
                lectern.m_6596_();
                if (!player.m_150109_().m_36054_(book)) player.m_36176_(book, false);
            }
            default -> { return false; }
        }
        return true;
    }

    @Override public void m_7511_(int id, int value) {
        super.m_7511_(id, value);
        m_38946_();
    }

    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    @Override public boolean m_6875_(Player player) { return lectern.m_6542_(player); }

    public ItemStack m_39835_() { return lectern.m_8020_(0); }
    public int m_39836_() { return lecternData.m_6413_(0); }
}
