// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity implements MenuProvider {
    private ItemStack book = ItemStack.f_41583_;
    private int page;
    // The one-slot view of the book a lectern menu works on.
    private final Container bookAccess = new SimpleContainer(1) {
        @Override public ItemStack m_8020_(int slot) { return slot == 0 ? book : ItemStack.f_41583_; }
        @Override public ItemStack m_7407_(int slot, int amount) { return slot == 0 ? m_8016_(0) : ItemStack.f_41583_; }
        @Override public ItemStack m_8016_(int slot) {
            if (slot != 0) return ItemStack.f_41583_;
            ItemStack taken = book;
            m_59538_(ItemStack.f_41583_, null);
            return taken;
        }
        @Override public void m_6836_(int slot, ItemStack stack) { if (slot == 0) m_59538_(stack, null); }
        @Override public boolean m_7983_() { return book.m_41619_(); }
        @Override public boolean m_6542_(Player player) { return Container.m_272074_(LecternBlockEntity.this, player); }
    };
    private final ContainerData dataAccess = new ContainerData() {
        @Override public int m_6413_(int index) { return index == 0 ? page : 0; }
        @Override public void m_8050_(int index, int value) { if (index == 0) setPage(value); }
        @Override public int m_6499_() { return 1; }
    };

    public LecternBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.LECTERN, pos, state); }

    public ItemStack m_59566_() { return book; }
    public boolean m_59567_() { return !book.m_41619_(); }
    public int m_59568_() { return page; }

    public void m_59538_(ItemStack stack, Player reader) {
        // The stack is stored as given and the has-book flag is set here. Minecraft's setBook
        // first resolves written-book text for the reader and leaves the flag to the lectern
        // block.
        book = stack;
        page = 0;
        if (f_58857_ != null && m_58900_().m_61138_(LecternBlock.f_54467_)) f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(LecternBlock.f_54467_, m_59567_()), 3);
        m_6596_();
    }

    private int pageCount() {
        CompoundTag tag = book.m_41783_();
        return tag == null ? 1 : Math.max(1, tag.m_128437_("pages", 8).size());
    }

    private void setPage(int value) {
        int clamped = Math.max(0, Math.min(value, pageCount() - 1));
        // A page change only marks the lectern as changed, whereas Minecraft also sends the
        // lectern's short redstone pulse on each page turn.
        if (clamped != page) { page = clamped; m_6596_(); }
    }

    // Comparator output: 1 on the first page up to 15 on the last.
    public int m_59569_() {
        int pages = pageCount();
        return pages > 1 ? (int) Math.floor((float) page / (pages - 1) * 14.0F) + 1 : 15;
    }

    @Override public Component m_5446_() { return Component.m_237115_("container.lectern"); }
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { return new LecternMenu(id, bookAccess, dataAccess); }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (m_59567_()) { tag.m_128365_("Book", book.m_41739_(new CompoundTag())); tag.m_128405_("Page", page); }
    }
    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        book = tag.m_128425_("Book", 10) ? ItemStack.m_41712_(tag.m_128469_("Book")) : ItemStack.f_41583_;
        // The page is read without clamping, whereas Minecraft clamps it to the book's page range
        // on load.
        page = tag.m_128451_("Page");
    }
}
