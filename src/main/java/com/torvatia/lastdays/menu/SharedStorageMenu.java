package com.torvatia.lastdays.menu;

/** Shared storage menu contract; delegates page and slot queries to a storage block menu. */
public interface SharedStorageMenu extends SharedInventoryMenu {
    StorageBlockMenu storageInventoryMenu();

    /**
     * The storage menu serves as its own personal inventory, so inherited and external queries
     * resolve to the same menu.
     */
    @Override default ExtraInventoryMenu personalInventory() { return storageInventoryMenu(); }
    default int externalPage() { return storageInventoryMenu().externalPage(); }
    default int externalPages() { return storageInventoryMenu().externalPages(); }
    default int externalSlotCount() { return storageInventoryMenu().externalSlotCount(); }
    default int storageRows() { return storageInventoryMenu().storageRows(); }
}
