/*
 * Menu that shows a block's storage one 27-slot page at a time next to the inherited personal
 * inventory. The constructors chain to a private one that wraps the container in a
 * SearchContainerPage, optionally calls m_5856_ on it, and registers a DataSlot holding the page
 * number. Button ids choose the page through setExternalPage, quick moves go either into personal
 * storage or into the whole external container, and each interaction re-checks m_6875_ first.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.block.entity.TentBlockEntity;
import com.torvatia.lastdays.gameplay.CampAccess;
import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class StorageBlockMenu extends ExtraInventoryMenu implements SharedStorageMenu {
    /**
     * Button id PAGE_BUTTON_BASE + n selects page n; with 64 as the exclusive upper bound, pages 0
     * to 31 can be chosen.
     */
    public static final int PAGE_BUTTON_BASE = 32;
    private final Container storage;
    private final SearchContainerPage externalPage;
    private final BlockEntity blockEntity;
    private final boolean ownsLifecycle;
    private final DataSlot pageData;

    public StorageBlockMenu(int id, Inventory inventory, BlockPos pos) {
        this(id, inventory, resolveStorage(inventory, pos),
                inventory.f_35978_.m_9236_().m_7702_(pos));
    }

    public StorageBlockMenu(int id, Inventory inventory, Container storage, BlockEntity entity) {
        this(LDMenuTypes.STORAGE_BLOCK.get(), id, inventory, storage, entity);
    }

    protected StorageBlockMenu(MenuType<?> type, int id, Inventory inventory, Container storage,
            BlockEntity entity) {
        this(type, id, inventory, storage, entity, true);
    }

    /** {@code ownsLifecycle=false} skips opening and closing the storage container
     *  with this menu. */
    protected StorageBlockMenu(MenuType<?> type, int id, Inventory inventory, Container storage,
            BlockEntity entity, boolean ownsLifecycle) {
        // The level's f_46443_ flag becomes the page view's client mode, so page offsets are
        // applied only when it is false.
        this(type, id, inventory, new SearchContainerPage(storage,
                inventory.f_35978_.m_9236_().f_46443_), entity, ownsLifecycle);
    }

    private StorageBlockMenu(MenuType<?> type, int id, Inventory inventory,
            SearchContainerPage view, BlockEntity entity, boolean ownsLifecycle) {
        super(type, id, inventory, 0, view);
        this.externalPage = view;
        this.storage = view.source;
        this.blockEntity = entity;
        this.ownsLifecycle = ownsLifecycle;
        if (ownsLifecycle) storage.m_5856_(inventory.f_35978_);
        this.pageData = new DataSlot() {
            @Override public int m_6501_() { return externalPage.page; }
            @Override public void m_6422_(int value) {
                // Incoming values are clamped to 0..pages()-1: with 60 source slots pages() is 3,
                // so 7 becomes 2 and -1 becomes 0.
                externalPage.page = Math.max(0, Math.min(value, externalPage.pages() - 1));
            }
        };
        m_38895_(pageData);
    }

    /** Block entity this menu was opened for; may be null. */
    public BlockEntity sourceBlockEntity() { return blockEntity; }
    @Override public StorageBlockMenu storageInventoryMenu() { return this; }

    @Override
    public void shareDataSlots(Consumer<DataSlot> sink) {
        super.shareDataSlots(sink);
        // The sink gets a separate forwarding DataSlot instead of pageData, so the registering
        // menu has its own slot object while reads and clamped writes still reach
        // externalPage.page.
        sink.accept(new DataSlot() {
            @Override public int m_6501_() { return pageData.m_6501_(); }
            @Override public void m_6422_(int value) { pageData.m_6422_(value); }
        });
    }

    @Override public boolean m_6875_(Player player) {
        // With a known block entity, access also needs the tent's storageInRange or
        // Container.m_272074_ for other entities, plus CampAccess.storage; a null block entity
        // skips both.
        return super.m_6875_(player) && storage.m_6542_(player)
                && (blockEntity == null || ((blockEntity instanceof TentBlockEntity tent
                        ? tent.storageInRange(player)
                        : Container.m_272074_(blockEntity, player)) && CampAccess.storage(blockEntity, player)));
    }

    @Override public void m_150399_(int slot, int button, ClickType type,
            Player player) {
        if (m_6875_(player)) super.m_150399_(slot, button, type, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        if (isPersonalCraftSlot(index)) return quickMovePersonalCraft(player, index);

        Slot source = f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) return ItemStack.f_41583_;
        ItemStack stack = source.m_7993_();
        ItemStack original = stack.m_41777_();
        // Page slots move into personal storage; other slots go into the whole external container,
        // not just the visible page.
        boolean moved = index < externalSlotCount()
                ? receiveFromContainer(stack) : moveToExternalStorage(stack);
        if (!moved) return ItemStack.f_41583_;
        source.m_269060_(stack.m_41619_()
                ? ItemStack.f_41583_ : stack);
        source.m_142406_(player, stack);
        // stack was shrunk in place, so the slot keeps any remainder and the copy from before the
        // move is returned.
        return original;
    }

    @Override
    public void m_6877_(Player player) {
        if (inventoryClosed()) return;
        super.m_6877_(player);
        // Only a menu that called m_5856_ in its constructor calls m_5785_ here, so the two stay
        // paired.
        if (ownsLifecycle) storage.m_5785_(player);
    }

    // Merges into matching stacks first, then fills empty slots that accept the item.
    private boolean moveToExternalStorage(ItemStack stack) {
        int before = stack.m_41613_();
        for (int i = 0; i < storage.m_6643_() && !stack.m_41619_(); i++) {
            ItemStack target = storage.m_8020_(i);
            if (target.m_41619_() || !storage.m_7013_(i, stack)
                    || !ItemStack.m_150942_(target, stack)) continue;
            // Room is capped by both limits: with m_6893_ 64, a target limit of 16 and 10 already
            // present, room is 6.
            int room = Math.min(storage.m_6893_(), target.m_41741_()) - target.m_41613_();
            int amount = Math.min(stack.m_41613_(), room);
            if (amount > 0) { target.m_41769_(amount); stack.m_41774_(amount); storage.m_6596_(); }
        }
        for (int i = 0; i < storage.m_6643_() && !stack.m_41619_(); i++) {
            if (!storage.m_8020_(i).m_41619_() || !storage.m_7013_(i, stack)) continue;
            // A 40-item stack whose limit is 16 fills three empty slots with 16, 16 and 8.
            int amount = Math.min(stack.m_41613_(), Math.min(storage.m_6893_(), stack.m_41741_()));
            storage.m_6836_(i, stack.m_41620_(amount));
        }
        // A partial move counts as success; only an unchanged count reports false.
        return stack.m_41613_() < before;
    }

    /** Button ids from 32 up to 63 select an external storage page. */
    @Override public boolean m_6366_(Player player, int id) {
        if (id >= PAGE_BUTTON_BASE && id < 64) {
            return setExternalPage(player, id - PAGE_BUTTON_BASE);
        }
        return super.m_6366_(player, id);
    }

    protected boolean setExternalPage(Player player, int page) {
        // Refused while m_142621_() is not empty, when access fails, or for a page outside
        // 0..externalPages()-1.
        if (!m_6875_(player) || !m_142621_().m_41619_()
                || page < 0 || page >= externalPages()) return false;
        this.externalPage.page = page;
        m_38946_();
        return true;
    }

    @Override public int externalPage() { return externalPage.page; }
    @Override public int externalPages() { return externalPage.pages(); }
    @Override public int externalSlotCount() { return externalPage.m_6643_(); }
    /**
     * Three slots per row, rounded up and at least 1: 27 slots give 9 rows and 0 give 1.
     */
    @Override public int storageRows() { return Math.max(1, (externalSlotCount() + 2) / 3); }

    private static Container resolveStorage(Inventory inventory, BlockPos pos) {
        // StorageBlockEntity is tested before TentBlockEntity; any other block entity, or none,
        // gets a new 27-slot SimpleContainer.
        if (inventory.f_35978_.m_9236_().m_7702_(pos)
                instanceof StorageBlockEntity storageEntity) {
            return storageEntity.inventory();
        }
        if (inventory.f_35978_.m_9236_().m_7702_(pos)
                instanceof TentBlockEntity tentEntity) {
            return tentEntity.inventory();
        }
        return new SimpleContainer(27);
    }
}
