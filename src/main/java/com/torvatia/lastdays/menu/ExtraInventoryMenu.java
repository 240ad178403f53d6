/*
 * Builds the survivor inventory menu and keeps its slots bound to the player's data. Equipment
 * stacks are copied from the player capability into a local container, and saveExtraInventory
 * writes them back whenever a container reports a change. Forty-four fixed storage slots go
 * through a scroll offset to pocket cells of worn InventoryClothingItem stacks, or to a recovery
 * area of native inventory and high extra slots. Click, shift-click and receive paths move items
 * between equipment, mounts, pockets and a six-slot belt. The material methods treat the main
 * inventory, each pocket and the mounted slots as one ordered source list. After m_6877_ sets
 * inventoryClosed, most methods do nothing.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.gameplay.JourneyProgress;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDMenuTypes;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.network.NetworkHooks;

/**
 * Survivor inventory menu: extra equipment slots, a scrolling storage panel over
 * the pockets of worn items and a recovery area, a six-slot belt, the offhand
 * and, on the three-panel layout, a 2×2 personal crafting grid.
 *
 * <p>Right-clicking a clothing item with an empty cursor swaps it into its
 * equipment slot.</p>
 */
public class ExtraInventoryMenu extends AbstractContainerMenu implements SharedInventoryMenu {

  /** Number of extra equipment slots. */
  private static final int EXTRA_SLOT_COUNT = LastDaysPlayerData.EQUIPMENT_SLOT_COUNT;
  /**
   * Visible slot i sits at row i / 4 and column i % 4. A pocket section narrower than four columns
   * leaves its right-hand cells inactive.
   */
  public static final int STORAGE_COLUMNS = 4;
  /** Button ids at or above this base carry a storage scroll row offset. */
  public static final int SCROLL_BUTTON_BASE = 64;
  /**
   * Button id that opens the hand-craft screen instead of scrolling. The scroll path requires a
   * row of zero or more, so this value never reaches it.
   */
  public static final int HAND_CRAFT_BUTTON = -1;
  /**
   * Grid origin used only when threePanelLayout returns false. In this class it returns true, so
   * storageSlotX and storageSlotY yield 122 and 28.
   */
  public static final int STORAGE_SLOT_X = 120;
  public static final int STORAGE_SLOT_Y = 22;
  /**
   * The recovery area also needs 11 rows of four cells (44 cells) to hold its 42 entries, plus a
   * header row.
   */
  private static final int STORAGE_VISIBLE_ROWS = 11;
  /**
   * The 44 slots are created once. Scrolling changes which cells they resolve to, not how many
   * slots exist.
   */
  private static final int STORAGE_VISIBLE_SLOTS =
      STORAGE_COLUMNS * STORAGE_VISIBLE_ROWS;

  private final Player player;
  /**
   * The grid, its result container and handSlotStart are set only when the constructor builds the
   * 2×2 grid. Otherwise they stay null and -1, and hasPersonalCrafting, m_6199_ and m_6877_ check
   * for that.
   */
  private CraftingContainer handGrid;
  private ResultContainer handResult;
  private int handSlotStart = -1;
  /**
   * Set last in m_6877_. From then on, clicks, quick moves, receives, plans and saves are refused
   * or skipped.
   */
  private boolean inventoryClosed;
  /**
   * Working copy of the capability's extra stacks. Pocket views and mounts read from it, and
   * saveExtraInventory copies it back.
   */
  private final SimpleContainer extraInventory;
  private final DynamicEquipmentStorageContainer storageInventory;
  /**
   * Half-open menu-index range of the 44 storage slots, used by isStorageSlot.
   */
  private final int storageSlotStart;
  private final int storageSlotEnd;
  /**
   * First visible storage row. It is registered as a data slot so the server value reaches the
   * client, and it is clamped again on every read.
   */
  private final DataSlot scroll = DataSlot.m_39401_();
  /**
   * A cached pocket view is reused only while extraInventory still holds the very same carrier
   * stack object. Replacing the stack makes storageFor build a new view.
   */
  private final ItemStack[] cachedCarriers = new ItemStack[EXTRA_SLOT_COUNT];
  private final ItemStackInventory[] cachedStorage = new ItemStackInventory[EXTRA_SLOT_COUNT];

  /**
   * playerInventoryEnd and hotbarEnd both mark the end of the six belt slots. The belt is player
   * inventory 0–5, and the offhand follows at offhandSlot.
   */
  private final int equipmentSlotStart, playerInventoryStart, playerInventoryEnd,
      hotbarEnd, offhandSlot;

  public boolean hasPersonalCrafting() {
    return handSlotStart >= 0;
  }

  /**
   * Five indices: the result slot at handSlotStart, then the four grid cells.
   */
  public boolean isPersonalCraftSlot(int index) {
    return handSlotStart >= 0 && index >= handSlotStart && index < handSlotStart + 5;
  }

  protected final boolean inventoryClosed() {
    return inventoryClosed;
  }

  public boolean isOffhandSlot(int index) {
    return index == offhandSlot;
  }

  /** Opens the survivor inventory with the storage panel at the top. */
  public ExtraInventoryMenu(int containerId, Inventory playerInventory) {
    this(containerId, playerInventory, 0);
  }

  /** Opens the survivor inventory at a requested storage scroll offset. */
  public ExtraInventoryMenu(int containerId, Inventory playerInventory,
                            int requestedStorageScrollRowOffset) {
    // A null external container produces an empty slot list, so equipment slots start at menu
    // index 0.
    this(LDMenuTypes.EXTRA_INVENTORY.get(), containerId, playerInventory,
        requestedStorageScrollRowOffset, (Container) null);
  }

  protected ExtraInventoryMenu(
      MenuType<?> type, int containerId, Inventory playerInventory,
      int requestedStorageScrollRowOffset,
      Container external) {
    this(type, containerId, playerInventory,
        requestedStorageScrollRowOffset, externalSlots(external));
  }

  /**
   * Lays external slots out three per row from (238, 28) at an 18-pixel pitch. For example, slot 4
   * is column 1, row 1, at (256, 46).
   */
  private static List<Slot> externalSlots(Container external) {
    List<Slot> result = new ArrayList<>();
    if (external != null) {
      for (int slot = 0; slot < external.m_6643_(); ++slot) {
        result.add(new Slot(external, slot,
            238 + slot % 3 * 18, 28 + slot / 3 * 18) {

          @Override
          public boolean m_5857_(ItemStack stack) {
            // A stack is accepted only if the external container allows it at this slot's index.
            return external.m_7013_(m_150661_(), stack);
          }
        });
      }
    }
    return result;
  }

  /**
   * @param externalSlots slots added before the equipment slots; empty for
   *                      ordinary opens
   */
  protected ExtraInventoryMenu(
      MenuType<?> type, int containerId, Inventory playerInventory,
      int requestedStorageScrollRowOffset, List<Slot> externalSlots) {
    super(type, containerId);
    player = playerInventory.f_35978_;
    // The extra inventory must load before the scroll clamp, because the row count depends on
    // which carriers are worn.
    extraInventory = createExtraInventory();
    // Rows past the 11 visible are scrollable. With 20 total rows the limit is 9, so a request of
    // 15 becomes 9 and a negative request becomes 0.
    int maxRows = Math.max(0, countEquipmentStorageRows() - STORAGE_VISIBLE_ROWS);
    scroll.m_6422_(clamp(requestedStorageScrollRowOffset, 0, maxRows));
    m_38895_(scroll);
    storageInventory = new DynamicEquipmentStorageContainer();

    // External slots come first, so their menu indices start at 0 and every later start index is
    // offset by their count.
    externalSlots.forEach(slot -> m_38897_(slot));

    // Equipment slots, one per catalog entry.
    equipmentSlotStart = f_38839_.size();
    // Later lookups reach an entry's slot at equipmentSlotStart + entry.index(), so catalog
    // iteration order is expected to match the entry indices.
    for (EquipmentSlotCatalog.Entry entry : EquipmentSlotCatalog.entries()) {
      m_38897_(new ExtraInventorySlot(extraInventory, entry.index(),
          threePanelLayout() ? entry.panelX() : entry.x(),
          threePanelLayout() ? entry.panelY() : entry.y(), entry.type()));
    }
    storageSlotStart = f_38839_.size();
    addVisibleStorageSlots();
    storageSlotEnd = f_38839_.size();
    // Player inventory slots 0–5 form the belt in a single row, at y 216 on the three-panel
    // layout.
    playerInventoryStart = f_38839_.size();
    for (int column = 0; column < 6; ++column) {
      m_38897_(new Slot(playerInventory, column,
          (threePanelLayout() ? 2 : 4) + column * 18,
          threePanelLayout() ? 216 : 149));
    }
    playerInventoryEnd = f_38839_.size();
    hotbarEnd = f_38839_.size();

    offhandSlot = f_38839_.size();
    // The offhand is player inventory index 40. It is part of the belt for quick moves through
    // isBeltSlot.
    m_38897_(new Slot(playerInventory, 40, 88, 184) {
      @Override
      public Pair<ResourceLocation, ResourceLocation> m_7543_() {
        return Pair.of(InventoryMenu.f_39692_, InventoryMenu.f_39697_);
      }
    });

    // Menus built as either survival crafting menu type get no personal grid. For them
    // handSlotStart stays -1 and isPersonalCraftSlot is always false.
    if (threePanelLayout() &&
        m_6772_() != LDMenuTypes.SURVIVAL_CRAFTING.get() &&
        m_6772_() != LDMenuTypes.SURVIVAL_HAND_CRAFT.get()) {
      // Passing this menu as the grid's owner makes grid edits call m_6199_, which recomputes the
      // result.
      handGrid = new TransientCraftingContainer(this, 2, 2);
      handResult = new ResultContainer();
      handSlotStart = f_38839_.size();
      // The result slot is added first, so handSlotStart points at it; quickMovePersonalCraft
      // tests index == handSlotStart.
      m_38897_(new PersonalCraftResult());
      for (int i = 0; i < 4; ++i) {
        // Cells 0–3 land at (8,151), (26,151), (8,169) and (26,169), from i % 2 for the column and
        // i / 2 for the row.
        m_38897_(new Slot(handGrid, i, 8 + (i % 2) * 18, 151 + (i / 2) * 18));
      }
    }
  }

  @Override
  public ExtraInventoryMenu personalInventory() {
    return this;
  }

  /**
   * Hands out a forwarding data slot, so another menu that registers it reads and writes this
   * menu's scroll value rather than a copy.
   */
  public void shareDataSlots(Consumer<DataSlot> sink) {
    sink.accept(new DataSlot() {
      @Override
      public int m_6501_() {
        return scroll.m_6501_();
      }

      @Override
      public void m_6422_(int value) {
        scroll.m_6422_(value);
      }
    });
  }

  @Override
  public boolean m_6875_(Player player) {
    return !inventoryClosed;
  }

  @Override
  public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
    if (inventoryClosed) {
      return;
    }
    // Swap clicks with buttons 6 to 8 are dropped before any snapshot or change.
    if (clickType == ClickType.SWAP && button >= 6
        && button <= 8) {
      return;
    }
    // One entry for each native inventory index from 6 to 40 inclusive, 35 in all. Snapshots are
    // taken only on the server, where resync packets are sent.
    ItemStack[] nativeBefore = new ItemStack[35];
    if (!player.m_9236_().f_46443_) {
      for (int i = 6; i <= 40; ++i) {
        nativeBefore[i - 6] =
            player.m_150109_().m_8020_(i).m_41777_();
      }
    }
    try {
      // A right-click with an empty cursor first tries to equip or mount the clicked stack.
      // Success skips vanilla click handling entirely.
      if (button == 1 && clickType == ClickType.PICKUP &&
          m_142621_().m_41619_() && equipFromClickedSlot(slotId)) {
        return;
      }
      super.m_150399_(slotId, button, clickType, player);
    } finally {
      // The finally block also runs after the early return. Each native slot 6–40 that differs
      // from its snapshot is sent to the client on its own.
      if (!player.m_9236_().f_46443_) {
        for (int i = 6; i <= 40; ++i) {
          if (!ItemStack.m_41728_(nativeBefore[i - 6],
              player.m_150109_().m_8020_(i))) {
            syncNativeSlot(i);
          }
        }
      }
    }
  }

  @Override
  public ItemStack m_7648_(Player player, int index) {
    // Personal craft slots have their own routing, which fills pockets and the belt through
    // receiveFromContainer.
    if (isPersonalCraftSlot(index)) {
      return quickMovePersonalCraft(player, index);
    }
    ItemStack result = ItemStack.f_41583_;
    if (inventoryClosed || index < 0 || index >= f_38839_.size()) {
      return result;
    }
    Slot slot = f_38839_.get(index);
    if (!slot.m_6657_() || !slot.m_8010_(player)) {
      return result;
    }
    ItemStack stack = slot.m_7993_();
    result = stack.m_41777_();
    // From equipment, the stack goes to the belt. From storage, it tries a mount first and then
    // the belt. If nothing fits, the method returns empty and leaves the slot unchanged.
    if (isEquipmentSlot(index) || isStorageSlot(index)) {
      if (!isStorageSlot(index) || !moveToMount(stack)) {
        if (!moveToBelt(stack)) {
          return ItemStack.f_41583_;
        }
      }
    } else if (isBeltSlot(index)) {
      // From the belt or offhand, the order is a mount, then the equipment slot for clothing,
      // otherwise the pockets.
      if (!moveFromBelt(stack)) {
        return ItemStack.f_41583_;
      }
    }
    // The moved stack was reduced in place, so the slot is written back with the remainder, or
    // emptied when none is left.
    if (stack.m_41619_()) {
      slot.m_269060_(ItemStack.f_41583_);
    } else {
      slot.m_269060_(stack);
    }
    slot.m_142406_(player, stack);
    return result;
  }

  private boolean isEquipmentSlot(int index) {
    return index >= equipmentSlotStart
        && index < equipmentSlotStart + EXTRA_SLOT_COUNT;
  }

  private boolean isStorageSlot(int index) {
    return index >= storageSlotStart && index < storageSlotEnd;
  }

  /**
   * The belt is the offhand plus the six slots from playerInventoryStart to hotbarEnd.
   */
  private boolean isBeltSlot(int index) {
    return index == offhandSlot ||
        index >= playerInventoryStart && index < hotbarEnd;
  }

  /**
   * Equipment and craft slots are never sources for a right-click equip, and indices outside the
   * slot list are rejected.
   */
  private boolean equipFromClickedSlot(int index) {
    if (index < 0 || index >= f_38839_.size() || isEquipmentSlot(index) ||
        isPersonalCraftSlot(index)) {
      return false;
    }
    Slot sourceSlot = f_38839_.get(index);
    if (!sourceSlot.m_6657_() || !sourceSlot.m_8010_(player)) {
      return false;
    }
    ItemStack sourceStack = sourceSlot.m_7993_();
    if (sourceStack.m_41720_() instanceof ClothingItem clothing) {
      // Only the first catalog slot of the garment's type is considered, even if later entries
      // share that type.
      int equipmentSlotIndex = EquipmentSlotCatalog.firstSlotOfType(clothing.slotType());
      if (equipmentSlotIndex < 0 || equipmentSlotIndex >= EXTRA_SLOT_COUNT) {
        return false;
      }
      Slot equipmentSlot = f_38839_.get(equipmentSlotStart + equipmentSlotIndex);
      ItemStack equippedStack = equipmentSlot.m_7993_();
      // An empty equipment slot needs no check. Otherwise the displaced garment must be accepted
      // by the clicked slot, or nothing swaps.
      if (!equippedStack.m_41619_() && !sourceSlot.m_5857_(equippedStack)) {
        return false;
      }
      // Both stacks are set before either slot is marked changed. The swap is then saved to the
      // capability and the visual equipment is synced.
      equipmentSlot.m_269060_(sourceStack);
      sourceSlot.m_269060_(equippedStack);
      equipmentSlot.m_6654_();
      sourceSlot.m_6654_();
      saveExtraInventory();
      if (player instanceof ServerPlayer serverPlayer) {
        LastDaysNetwork.syncVisualEquipment(serverPlayer);
      }
      return true;
    }
    // A non-clothing stack can only go to a mount, one item at a time. The source keeps the rest,
    // or is emptied when that was the last item.
    boolean moved = moveToMount(sourceStack);
    if (moved) {
      sourceSlot.m_269060_(
          sourceStack.m_41619_() ? ItemStack.f_41583_ : sourceStack);
      sourceSlot.m_6654_();
      saveExtraInventory();
    }
    return moved;
  }

  /**
   * Counts the visible cells that currently resolve to a pocket or recovery entry. Headers and
   * columns past a section's width do not count.
   */
  @Override
  public int storageSlotCount() {
    int count = 0;
    for (int slot = 0; slot < STORAGE_VISIBLE_SLOTS; ++slot) {
      if (isStorageSlotActive(slot)) {
        ++count;
      }
    }
    return count;
  }

  @Override
  public int storageScrollRowOffset() {
    // Clamped on read because carriers can change after scrolling. With the scroll at 9, removing
    // a pocket item that drops the limit to 3 makes this return 3.
    return clamp(scroll.m_6501_(), 0, storageMaxScrollRows());
  }

  @Override
  public int storageMaxScrollRows() {
    return Math.max(0, countEquipmentStorageRows() - STORAGE_VISIBLE_ROWS);
  }

  public boolean storageScrollable() {
    return storageMaxScrollRows() > 0;
  }

  public int storageVisibleRows() {
    return STORAGE_VISIBLE_ROWS;
  }

  @Override
  public boolean isStorageSlotActive(int visibleSlot) {
    return resolveStorageSlot(visibleSlot).valid();
  }

  /** Returns the pocket section shown at one visible slot, or null. */
  public StorageSection storageSectionForVisibleSlot(int visibleSlot) {
    // The column is not needed here: any cell in a section's header or pocket rows maps to that
    // section.
    int row = visibleSlot / STORAGE_COLUMNS;
    int column = visibleSlot % STORAGE_COLUMNS;
    int targetStorageRow = storageScrollRowOffset() + row;
    int storageRow = 0;
    // Sections stack in equipment slot order, each taking a header row plus its pocket rows, and
    // slots without an InventoryClothingItem take no rows.
    for (int equipmentSlot = 0; equipmentSlot < EXTRA_SLOT_COUNT; ++equipmentSlot) {
      ItemStack carrier = extraInventory.m_8020_(equipmentSlot);
      if (!(carrier.m_41720_() instanceof InventoryClothingItem inventoryItem)) {
        continue;
      }
      int sectionStartRow = storageRow;
      int sectionEndRow = sectionStartRow + sectionRowHeight(inventoryItem);
      if (targetStorageRow >= sectionStartRow &&
          targetStorageRow < sectionEndRow) {
        return createStorageSection(
            carrier, equipmentSlot, sectionStartRow, inventoryItem);
      }
      storageRow = sectionEndRow;
    }
    return null;
  }

  /** Returns the pocket sections currently visible in the fixed viewport. */
  public List<StorageSection> visibleStorageSections() {
    List<StorageSection> sections = new ArrayList<>();
    int visibleStartRow = storageScrollRowOffset();
    int visibleEndRow = visibleStartRow + STORAGE_VISIBLE_ROWS;
    int storageRow = 0;
    for (int equipmentSlot = 0;
        equipmentSlot < EXTRA_SLOT_COUNT; ++equipmentSlot) {
      ItemStack carrier = extraInventory.m_8020_(equipmentSlot);
      if (!(carrier.m_41720_() instanceof InventoryClothingItem inventoryItem)) {
        continue;
      }
      int sectionStartRow = storageRow;
      int sectionEndRow = sectionStartRow + sectionRowHeight(inventoryItem);
      // Half-open ranges overlap when the larger start is below the smaller end. For rows 5–16
      // visible and a section spanning 3–7, max(3,5)=5 < min(7,16)=7, so the section is listed.
      if (Math.max(sectionStartRow, visibleStartRow) <
          Math.min(sectionEndRow, visibleEndRow)) {
        sections.add(createStorageSection(
            carrier, equipmentSlot, sectionStartRow, inventoryItem));
      }
      storageRow = sectionEndRow;
    }
    return sections;
  }

  private StorageSection createStorageSection(
      ItemStack carrier, int equipmentSlot, int firstStorageRow,
      InventoryClothingItem inventoryItem) {
    // The carrier is passed as a copy. Used slots are counted through a fresh ItemStackInventory,
    // not the cached view.
    return new StorageSection(carrier.m_41777_(), equipmentSlot,
        firstStorageRow, inventoryItem.storageSlots(),
        countUsedStorageSlots(carrier, inventoryItem.storageSlots()),
        inventoryItem.storageColumns(), inventoryItem.storageRows());
  }

  public boolean threePanelLayout() { return true; }

  /** Local x of the 4-column storage panel's first slot. */
  public int storageSlotX() {
    // The three-panel origin is (122, 28), next to the equipment panel.
    return threePanelLayout() ? 122 : STORAGE_SLOT_X;
  }

  /** Local y of the storage grid's first row, matching storageSlotX. */
  public int storageSlotY() {
    return threePanelLayout() ? 28 : STORAGE_SLOT_Y;
  }

  private void addVisibleStorageSlots() {
    for (int i = 0; i < STORAGE_VISIBLE_SLOTS; ++i) {
      int column = i % STORAGE_COLUMNS;
      int row = i / STORAGE_COLUMNS;
      // Positions use a fixed 18-pixel pitch, and the three predicates are evaluated against the
      // current scroll on each call.
      m_38897_(new EquipmentStorageSlot(storageInventory, i,
          storageSlotX() + column * 18, storageSlotY() + row * 18,
          this::isStorageSlotActive,
          visible -> {
            var ref = resolveStorageSlot(visible);
            // True only for pocket cells; recovery entries, with an equipmentSlot of -1 or -2,
            // fail.
            return ref.valid() && ref.equipmentSlot() >= 0;
          },
          visible -> {
            var ref = resolveStorageSlot(visible);
            // Passes for pocket cells, recovery slots below 36, the offhand (40) and creative
            // players. That leaves only armor slots 36–39 subject to the EnchantmentHelper test on
            // their current stack.
            return ref.valid()
                && (ref.equipmentSlot() >= 0
                || ref.slot() < 36
                || ref.slot() == 40
                || player.m_7500_()
                || !EnchantmentHelper.m_44920_(player.m_150109_().m_8020_(ref.slot())));
          }));
    }
  }

  /**
   * Reads the carrier through a temporary view and counts its non-empty cells. Nothing is cached
   * or changed.
   */
  private int countUsedStorageSlots(ItemStack carrier, int size) {
    ItemStackInventory inventory = new ItemStackInventory(carrier, size);
    int used = 0;
    for (int slot = 0; slot < inventory.m_6643_(); ++slot) {
      if (!inventory.m_8020_(slot).m_41619_()) {
        ++used;
      }
    }
    return used;
  }

  private int countEquipmentStorageSlots() {
    int total = 0;
    for (int equipmentSlot = 0;
        equipmentSlot < EXTRA_SLOT_COUNT; ++equipmentSlot) {
      ItemStack carrier = extraInventory.m_8020_(equipmentSlot);
      if (carrier.m_41720_() instanceof InventoryClothingItem inventoryItem) {
        total += inventoryItem.storageSlots();
      }
    }
    return total;
  }

  /**
   * Each worn pocket item adds one header row plus its storage rows. For example, items with 2 and
   * 3 rows give 3 + 4 = 7.
   */
  private int countEquipmentStorageRows() {
    int total = 0;
    for (int equipmentSlot = 0; equipmentSlot < EXTRA_SLOT_COUNT; ++equipmentSlot) {
      ItemStack carrier = extraInventory.m_8020_(equipmentSlot);
      if (carrier.m_41720_() instanceof InventoryClothingItem inventoryItem) {
        total += sectionRowHeight(inventoryItem);
      }
    }
    // The recovery area adds 12 rows: a header plus 11 rows of four cells for up to 42 entries.
    // With 7 pocket rows the total is 19, and storageMaxScrollRows gives 8.
    return total + (hasRecoveryItems() ? 12 : 0);
  }

  /** Returns whether any item sits in the inventory or extra slots shown in the recovery area. */
  public boolean hasRecoveryItems() {
    // Checks native indices 6–39 here; the offhand at 40 is not checked.
    for (int i = 6; i < 40; ++i) {
      if (!player.m_150109_().m_8020_(i).m_41619_()) {
        return true;
      }
    }
    for (int i = 10; i < EXTRA_SLOT_COUNT; ++i) {
      if (!extraInventory.m_8020_(i).m_41619_()) {
        return true;
      }
    }
    return false;
  }

  /** Returns the recovery header's row relative to the scroll offset, or -1. */
  public int recoveryHeaderRow() {
    int rows = 0;
    for (int i = 0; i < EXTRA_SLOT_COUNT; ++i) {
      if (extraInventory.m_8020_(i).m_41720_() instanceof InventoryClothingItem item) {
        rows += sectionRowHeight(item);
      }
    }
    // The result can be negative when the header is scrolled above the viewport. For example, 7
    // pocket rows with a scroll of 2 put it at row 5.
    return hasRecoveryItems() ? rows - storageScrollRowOffset() : -1;
  }

  private static int sectionRowHeight(InventoryClothingItem inventoryItem) {
    // The added 1 is the section's header row, which never resolves to a cell.
    return 1 + inventoryItem.storageRows();
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  private SimpleContainer createExtraInventory() {
    ExtraInventoryContainer container = new ExtraInventoryContainer();
    // Each capability stack is copied in, so edits in the menu reach the player data only through
    // saveExtraInventory.
    player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
      for (int i = 0; i < EXTRA_SLOT_COUNT; ++i) {
        container.m_6836_(i, data.getExtraStack(i).m_41777_());
      }
    });
    // Until this call, stack changes made during loading do not trigger saveExtraInventory. A save
    // mid-load would write the still-empty later slots back into the capability.
    container.finishLoading();
    return container;
  }

  private void saveExtraInventory() {
    if (inventoryClosed) {
      return;
    }
    for (int i = 0; i < EXTRA_SLOT_COUNT; ++i) {
      // Only cached pocket views whose carrier is still the identical stack are marked changed.
      // Views of replaced carriers are left alone.
      if (cachedStorage[i] != null && cachedCarriers[i] == extraInventory.m_8020_(i)) {
        cachedStorage[i].m_6596_();
      }
    }
    // The client stops after the pocket views. Only the server writes to the capability or sends
    // visual syncs.
    if (player.m_9236_().f_46443_) {
      return;
    }
    // A one-element array lets the capability lambda report a visual change back to this method.
    boolean[] visualChanged = new boolean[] {false};
    player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
      // Visual slots are compared before the copy-back, since afterwards the data would always
      // match.
      for (int slot : LastDaysPlayerData.VISUAL_EQUIPMENT_SLOTS) {
        if (!sameVisualItem(data.getExtraStack(slot),
            extraInventory.m_8020_(slot))) {
          visualChanged[0] = true;
          break;
        }
      }
      for (int i = 0; i < EXTRA_SLOT_COUNT; ++i) {
        data.setExtraStack(i, extraInventory.m_8020_(i).m_41777_());
      }
    });
    if (visualChanged[0]
        && player instanceof ServerPlayer serverPlayer) {
      LastDaysNetwork.syncVisualEquipment(serverPlayer);
    }
  }

  /**
   * Two empty stacks match, and one empty against one non-empty does not. Two non-empty stacks
   * match on item alone, ignoring count and tags.
   */
  private static boolean sameVisualItem(
      ItemStack first, ItemStack second) {
    if (!first.m_41619_() && !second.m_41619_()) {
      return first.m_41720_() == second.m_41720_();
    }
    return first.m_41619_() && second.m_41619_();
  }

  private boolean moveToEquipmentSlot(ItemStack stack) {
    if (stack.m_41720_() instanceof ClothingItem clothing) {
      int slot = EquipmentSlotCatalog.firstSlotOfType(clothing.slotType());
      // Vanilla merging limited to the single-slot range of the garment type's first equipment
      // slot.
      return slot >= 0 && m_38903_(stack, equipmentSlotStart + slot,
          equipmentSlotStart + slot + 1, false);
    }
    return false;
  }

  /**
   * Garments and pocket items are never placed in pockets. The first pass merges into matching
   * stacks, and the second fills empty cells.
   */
  private boolean moveToStorageSlot(ItemStack stack) {
    int before = stack.m_41613_();
    if (stack.m_41720_() instanceof ClothingItem ||
        stack.m_41720_() instanceof InventoryClothingItem) {
      return false;
    }
    for (boolean empty : new boolean[] {false, true}) {
      transferToPockets(stack, empty);
    }
    saveExtraInventory();
    // Reports any progress. A stack of 20 with 10 merged ends at 10 < 20, so the result is true.
    return stack.m_41613_() < before;
  }

  /**
   * Fills the first empty mounted slot, in catalog order, that accepts the stack. Exactly one item
   * moves, so a stack of 16 leaves 15 behind.
   */
  private boolean moveToMount(ItemStack stack) {
    for (EquipmentSlotCatalog.Entry entry : EquipmentSlotCatalog.entries()) {
      if (!entry.mounted()) {
        continue;
      }
      Slot target = m_38853_(equipmentSlotStart + entry.index());
      if (!target.m_6657_() && target.m_5857_(stack)) {
        target.m_269060_(stack.m_41620_(1));
        target.m_6654_();
        saveExtraInventory();
        return true;
      }
    }
    return false;
  }

  private boolean moveFromBelt(ItemStack stack) {
    if (moveToMount(stack)) {
      return true;
    }
    if (stack.m_41720_() instanceof ClothingItem) {
      return moveToEquipmentSlot(stack);
    }
    return moveToStorageSlot(stack);
  }

  private boolean moveToBelt(ItemStack stack) {
    return m_38903_(stack, playerInventoryStart, hotbarEnd, false);
  }

  /**
   * Sections are walked in equipment order. At scroll 0 with one carrier of 2 rows, 3 columns and
   * 5 slots, visible slot 9 is row 2, column 1, local row 1, cell 1*3+1=4. Slot 10 gives 5, which
   * is past the carrier's five cells, so it is invalid.
   */
  private StorageRef resolveStorageSlot(int visibleSlot) {
    int targetStorageRow = storageScrollRowOffset() + (visibleSlot / STORAGE_COLUMNS);
    int targetStorageColumn = visibleSlot % STORAGE_COLUMNS;
    if (targetStorageRow < 0 || targetStorageColumn < 0) {
      return StorageRef.EMPTY;
    }
    int storageRow = 0;
    for (int equipmentSlot = 0; equipmentSlot < EXTRA_SLOT_COUNT; ++equipmentSlot) {
      ItemStack carrier = extraInventory.m_8020_(equipmentSlot);
      if (!(carrier.m_41720_() instanceof InventoryClothingItem inventoryItem)) {
        continue;
      }
      int sectionStartRow = storageRow;
      int sectionEndRow = sectionStartRow + sectionRowHeight(inventoryItem);
      if (targetStorageRow >= sectionStartRow &&
          targetStorageRow < sectionEndRow) {
        // A section's first row is its header, so every column there is inactive.
        if (targetStorageRow == sectionStartRow) {
          return StorageRef.EMPTY;
        }
        if (targetStorageColumn >= inventoryItem.storageColumns()) {
          return StorageRef.EMPTY;
        }
        int localRow = targetStorageRow - sectionStartRow - 1;
        int localSlot = localRow * inventoryItem.storageColumns() + targetStorageColumn;
        if (localSlot < inventoryItem.storageSlots()) {
          return new StorageRef(carrier, localSlot, inventoryItem.storageSlots(), equipmentSlot);
        }
        return StorageRef.EMPTY;
      }
      storageRow = sectionEndRow;
    }
    // Recovery area: armor and inventory slots 6-35 first, then extra slots 10 and up.
    int recoverySlot =
        (targetStorageRow - storageRow - 1) * STORAGE_COLUMNS + targetStorageColumn;
    // Here storageRow is the total number of pocket rows and is also the recovery header row. With
    // 7 pocket rows, row 9, column 2 gives (9-7-1)*4+2=6, which maps to native slot 8. Cells 0–3
    // map to 36–39.
    if (hasRecoveryItems() && targetStorageRow > storageRow &&
        recoverySlot >= 0 && recoverySlot < 34) {
      int nativeSlot = recoverySlot < 4
          ? recoverySlot + 36
          : recoverySlot + 2;
      // A size of 41 makes valid() accept any native index up to 40.
      return new StorageRef(ItemStack.f_41583_, nativeSlot, 41, -1);
    }
    if (hasRecoveryItems() && targetStorageRow > storageRow &&
        recoverySlot >= 34 && recoverySlot < 42) {
      // Cells 34–41 map to extra slots 10–17. The size check in valid() then requires that index
      // to be below EXTRA_SLOT_COUNT.
      return new StorageRef(
          ItemStack.f_41583_, recoverySlot - 24, EXTRA_SLOT_COUNT, -2);
    }
    return StorageRef.EMPTY;
  }

  /**
   * With empty false, only non-empty matching cells are topped up. With true, only empty cells are
   * filled. Pockets are visited in equipment slot order until the stack runs out.
   */
  private void transferToPockets(ItemStack stack, boolean empty) {
    for (int equipmentSlot = 0;
        equipmentSlot < EXTRA_SLOT_COUNT && !stack.m_41619_();
        ++equipmentSlot) {
      if (!(extraInventory.m_8020_(equipmentSlot).m_41720_()
          instanceof InventoryClothingItem)) {
        continue;
      }
      ItemStackInventory inventory = storageFor(equipmentSlot);
      for (int slot = 0;
          slot < inventory.m_6643_() && !stack.m_41619_();
          ++slot) {
        ItemStack target = inventory.m_8020_(slot);
        // The per-cell limit is the smaller of the stack's own maximum and the pocket container's
        // maximum.
        int limit = Math.min(stack.m_41741_(),
            inventory.m_6893_());
        if (!inventory.m_7013_(slot, stack)) {
          continue;
        }
        if (empty && target.m_41619_()) {
          inventory.m_6836_(slot,
              stack.m_41620_(Math.min(stack.m_41613_(), limit)));
        } else if (!empty && !target.m_41619_()
            && ItemStack.m_150942_(target, stack)) {
          int moved = Math.min(stack.m_41613_(),
              Math.max(0, limit - target.m_41613_()));
          if (moved > 0) {
            target.m_41769_(moved);
            stack.m_41774_(moved);
            inventory.m_6836_(slot, target);
          }
        }
      }
    }
  }

  /**
   * Merges only into non-empty belt stacks of the same item and tags. Empty belt slots are left
   * for moveToBelt. The identity check skips a slot that holds this very stack.
   */
  private void mergeIntoBelt(ItemStack stack) {
    for (int i = playerInventoryStart; i < hotbarEnd && !stack.m_41619_(); ++i) {
      Slot slot = m_38853_(i);
      ItemStack target = slot.m_7993_();
      if (target.m_41619_() || target == stack || !slot.m_5857_(stack) ||
          !ItemStack.m_150942_(target, stack)) {
        continue;
      }
      int moved = Math.min(stack.m_41613_(), Math.max(0, slot.m_5866_(stack) - target.m_41613_()));
      if (moved > 0) {
        target.m_41769_(moved);
        stack.m_41774_(moved);
        slot.m_6654_();
      }
    }
  }

  /**
   * Callers only pass slots holding an InventoryClothingItem, so the cast holds. A new view is
   * built only when the carrier object changes.
   */
  private ItemStackInventory storageFor(int equipmentSlot) {
    ItemStack carrier = extraInventory.m_8020_(equipmentSlot);
    if (cachedCarriers[equipmentSlot] != carrier || cachedStorage[equipmentSlot] == null) {
      cachedCarriers[equipmentSlot] = carrier;
      cachedStorage[equipmentSlot] = new ItemStackInventory(carrier,
          ((InventoryClothingItem) carrier.m_41720_()).storageSlots());
    }
    return cachedStorage[equipmentSlot];
  }

  @Override
  public boolean receiveFromContainer(ItemStack stack) {
    if (inventoryClosed) {
      return false;
    }
    int before = stack.m_41613_();
    // Clothing tries its equipment slot, and whatever does not fit goes straight to the belt,
    // never into pockets.
    moveToEquipmentSlot(stack);
    if (!(stack.m_41720_() instanceof ClothingItem)) {
      // For other items the order is: top up pockets, top up the belt, fill empty pocket cells,
      // then moveToBelt uses any empty belt slot.
      transferToPockets(stack, false);
      mergeIntoBelt(stack);
      transferToPockets(stack, true);
    }
    if (!stack.m_41619_()) {
      moveToBelt(stack);
    }
    saveExtraInventory();
    // Returns true when at least one item moved, even if a remainder is left in the stack.
    player.m_150109_().m_6596_();
    return stack.m_41613_() < before;
  }

  /**
   * Estimates space without moving anything. Each empty pocket cell counts a full stack's maximum,
   * and each matching cell counts its missing room. Belt slots count through roomFor. For example,
   * 40 items, one empty pocket cell (64) and no belt room gives true.
   */
  public boolean canReceiveFully(ItemStack stack) {
    if (inventoryClosed) {
      return false;
    }
    int remaining = stack.m_41613_();
    if (stack.m_41720_() instanceof ClothingItem clothing) {
      int equipment = EquipmentSlotCatalog.firstSlotOfType(clothing.slotType());
      if (equipment >= 0) {
        remaining -= roomFor(
            m_38853_(equipmentSlotStart + equipment), stack);
      }
    } else {
      for (int carrier = 0;
          carrier < EXTRA_SLOT_COUNT && remaining > 0;
          ++carrier) {
        if (!(extraInventory.m_8020_(carrier).m_41720_()
            instanceof InventoryClothingItem)) {
          continue;
        }
        ItemStackInventory contents = storageFor(carrier);
        for (int i = 0; i < contents.m_6643_(); ++i) {
          ItemStack target = contents.m_8020_(i);
          if (target.m_41619_()) {
            remaining -= stack.m_41741_();
          } else if (ItemStack.m_150942_(target, stack)) {
            remaining -= Math.max(0, target.m_41741_() - target.m_41613_());
          }
        }
      }
    }
    for (int i = playerInventoryStart; i < hotbarEnd && remaining > 0; ++i) {
      remaining -= roomFor(m_38853_(i), stack);
    }
    return remaining <= 0;
  }

  /**
   * A slot that rejects the stack or holds a different stack gives 0. Otherwise the room is the
   * slot's limit minus its current count.
   */
  private static int roomFor(Slot slot, ItemStack stack) {
    if (!slot.m_5857_(stack)) {
      return 0;
    }
    ItemStack current = slot.m_7993_();
    if (!current.m_41619_()
        && !ItemStack.m_150942_(current, stack)) {
      return 0;
    }
    return Math.max(0, slot.m_5866_(stack)
        - current.m_41613_());
  }

  /**
   * Finds the first matching stack in this menu's material storage without
   * mutating it and returns a one-item copy of it.
   */
  public ItemStack findFirstAvailable(Predicate<ItemStack> matches) {
    if (inventoryClosed) {
      return ItemStack.f_41583_;
    }
    // Sources are searched in materialSources order, so the main inventory is found before pockets
    // and mounts.
    for (Container source : materialSources()) {
      for (int slot = 0; slot < materialSize(source); ++slot) {
        ItemStack stack = source.m_8020_(slot);
        if (!stack.m_41619_() && matches.test(stack)) {
          return stack.m_255036_(1);
        }
      }
    }
    return ItemStack.f_41583_;
  }

  /** Visits current material stacks without copying or mutating them. */
  public void forEachAvailableStack(Consumer<ItemStack> visitor) {
    if (inventoryClosed) {
      return;
    }
    // Empty stacks are passed to the visitor too.
    for (Container source : materialSources()) {
      for (int i = 0; i < materialSize(source); ++i) {
        visitor.accept(source.m_8020_(i));
      }
    }
  }

  /** Splits up to {@code amount} items off the first matching material stack. */
  public ItemStack extractFirstAvailable(
      Predicate<ItemStack> matches, int amount) {
    // Splitting happens inside mutateFirstAvailable, so the shared saving and change broadcasts
    // run once the first match yields items.
    if (amount <= 0) {
      return ItemStack.f_41583_;
    }
    final ItemStack[] taken = new ItemStack[] {ItemStack.f_41583_};
    mutateFirstAvailable(stack -> {
      if (stack.m_41619_() || !matches.test(stack)) {
        return false;
      }
      taken[0] = stack.m_41620_(amount);
      return !taken[0].m_41619_();
    });
    return taken[0];
  }

  /** Applies the operation to material stacks until one reports a change,
   *  then saves and marks the inventories changed. */
  public boolean mutateFirstAvailable(Predicate<ItemStack> operation) {
    if (inventoryClosed) {
      return false;
    }
    for (Container source : materialSources()) {
      for (int slot = 0; slot < materialSize(source); ++slot) {
        ItemStack stack = source.m_8020_(slot);
        if (!stack.m_41619_() && operation.test(stack)) {
          // After the first change, the source is marked, the extra inventory is saved, and
          // m_38946_ is called on both the player's f_36095_ and f_36096_ menus.
          source.m_6596_();
          saveExtraInventory();
          player.m_150109_().m_6596_();
          player.f_36095_.m_38946_();
          player.f_36096_.m_38946_();
          return true;
        }
      }
    }
    return false;
  }

  /** Removes up to {@code amount} items matching {@code wanted} from inventory, pockets, and mounts. */
  public ItemStack extractMatching(ItemStack wanted, int amount) {
    if (inventoryClosed || wanted.m_41619_() || amount <= 0) {
      return ItemStack.f_41583_;
    }
    // The result starts as a zero-count copy of wanted and grows with each take. If nothing
    // matches, it stays at count 0.
    ItemStack result = wanted.m_255036_(0);
    int remaining = amount;
    for (Container source : materialSources()) {
      // Takes greedily in source order and may return less than requested. Wanting 10 with 4 in
      // the inventory and 3 in a pocket gives 7.
      for (int i = 0; i < materialSize(source) && remaining > 0; ++i) {
        ItemStack stack = source.m_8020_(i);
        if (ItemStack.m_150942_(stack, wanted)) {
          int take = Math.min(remaining, stack.m_41613_());
          source.m_7407_(i, take);
          source.m_6596_();
          result.m_41769_(take);
          remaining -= take;
        }
      }
    }
    saveExtraInventory();
    player.m_150109_().m_6596_();
    return result;
  }

  @Override
  public int countAvailable(Item item) {
    int total = 0;
    for (Container source : materialSources()) {
      for (int slot = 0; slot < materialSize(source); ++slot) {
        ItemStack stack = source.m_8020_(slot);
        if (stack.m_150930_(item)) {
          total += stack.m_41613_();
        }
      }
    }
    return total;
  }

  public boolean consumeAvailable(Item item, int amount) {
    // Fails up front if the total is short, so a partial removal never happens here. An amount of
    // 0 succeeds without change.
    if (inventoryClosed || amount < 0 || countAvailable(item) < amount) {
      return false;
    }
    int remaining = amount;
    for (Container source : materialSources()) {
      for (int slot = 0; slot < materialSize(source) && remaining > 0; ++slot) {
        ItemStack stack = source.m_8020_(slot);
        if (stack.m_150930_(item)) {
          int taken = Math.min(remaining, stack.m_41613_());
          source.m_7407_(slot, taken);
          source.m_6596_();
          remaining -= taken;
        }
      }
    }
    saveExtraInventory();
    player.m_150109_().m_6596_();
    return true;
  }

  /** An ingredient and how many matching items it requires. */
  public record MaterialCost(Ingredient ingredient, int count) {}

  /** Validated, inert material mutation plan. No item is removed or replaced
   *  until {@link #commit()} succeeds for the still-unchanged snapshot. */
  public final class ConsumptionPlan {
    /**
     * One list per source, in materialSources order. Index 0 is the player's 36 main slots, and
     * after holds the simulated contents.
     */
    private final List<Container> sources;
    private final List<List<ItemStack>> before;
    private final List<List<ItemStack>> after;
    /**
     * Snapshot of every extra stack, checked again in commit so a plan made against other
     * equipment is refused.
     */
    private final List<ItemStack> equipmentBefore = new ArrayList<>();
    private final ItemStack[] newEquipment = new ItemStack[EXTRA_SLOT_COUNT];
    /**
     * One entry per equipment slot. For a carrier worn at planning time, this is the same list
     * object as its after entry, so planned pocket inserts change after directly.
     */
    private final List<List<ItemStack>> plannedPockets = new ArrayList<>();
    private boolean committed;

    private ConsumptionPlan(List<Container> sources,
        List<List<ItemStack>> before, List<List<ItemStack>> after) {
      this.sources = sources;
      this.before = before;
      this.after = after;
      // Starts at 1 because source 0 is the player inventory, and pocket sources follow in
      // equipment slot order, as materialSources adds them.
      int source = 1;
      for (int slot = 0; slot < EXTRA_SLOT_COUNT; ++slot) {
        ItemStack carrier = extraInventory.m_8020_(slot);
        equipmentBefore.add(carrier.m_41777_());
        newEquipment[slot] = ItemStack.f_41583_;
        plannedPockets.add(
            carrier.m_41720_() instanceof InventoryClothingItem
                ? after.get(source++)
                : null);
      }
    }

    /** Plans rewards without mutating live storage; fails if any reward
     *  does not fit. */
    private boolean addRewards(List<ItemStack> rewards) {
      return addRewards(rewards, null);
    }

    /**
     * Each reward is copied. With no overflow list, the first reward that does not fully fit fails
     * the whole plan.
     */
    private boolean addRewards(List<ItemStack> rewards,
        List<ItemStack> overflow) {
      for (ItemStack reward : rewards) {
        if (reward.m_41619_()) {
          continue;
        }
        ItemStack incoming = reward.m_41777_();
        if (incoming.m_41720_() instanceof ClothingItem clothing) {
          int slot =
              EquipmentSlotCatalog.firstSlotOfType(clothing.slotType());
          // Only the first catalog slot of the type counts. It must be empty now, not yet planned
          // and accepting the garment, and only one item is worn.
          if (slot >= 0 && equipmentBefore.get(slot).m_41619_()
              && newEquipment[slot].m_41619_() && m_38853_(
                  equipmentSlotStart + slot).m_5857_(incoming)) {
            ItemStack garment = incoming.m_41620_(1);
            newEquipment[slot] = garment;
            if (garment.m_41720_()
                instanceof InventoryClothingItem carrier) {
              ItemStackInventory storage =
                  new ItemStackInventory(garment, carrier.storageSlots());
              ArrayList<ItemStack> contents = new ArrayList<>();
              for (int cell = 0; cell < storage.m_6643_(); ++cell) {
                contents.add(storage.m_8020_(cell).m_41777_());
              }
              // A planned garment with pockets gets its own planned contents, so later rewards in
              // this same call can go into it.
              plannedPockets.set(slot, contents);
            }
          }
          // Clothing that cannot be worn falls through to the belt or overflow.
        } else {
          // Non-clothing order: top up pockets, top up belt cells 0–5, then fill empty pocket
          // cells.
          for (List<ItemStack> contents : plannedPockets) {
            if (contents != null) {
              insertPlanned(contents, contents.size(), incoming, false);
            }
          }
          insertPlanned(after.get(0), 6,
              incoming, false);
          for (List<ItemStack> contents : plannedPockets) {
            if (contents != null) {
              insertPlanned(contents, contents.size(), incoming, true);
            }
          }
        }
        // Runs for every reward, garments included, and fills empty belt cells with what is left.
        insertPlanned(after.get(0), 6,
            incoming, true);
        if (!incoming.m_41619_()) {
          if (overflow == null) {
            return false;
          }
          overflow.add(incoming.m_41777_());
        }
      }
      return true;
    }

    /** Merges {@code incoming} into matching planned stacks, or, when
     *  {@code empty} is set, places it into empty cells. */
    private void insertPlanned(List<ItemStack> contents, int size,
        ItemStack incoming, boolean empty) {
      // The limit is each stack's own maximum. Unlike transferToPockets, no container limit or
      // placement rule is consulted.
      for (int cell = 0; cell < size && !incoming.m_41619_(); ++cell) {
        ItemStack target = contents.get(cell);
        if (!empty && !target.m_41619_()
            && ItemStack.m_150942_(target, incoming)) {
          int moved = Math.min(incoming.m_41613_(),
              Math.max(0, target.m_41741_() - target.m_41613_()));
          target.m_41769_(moved);
          incoming.m_41774_(moved);
        }
      }
      for (int cell = 0; cell < size && !incoming.m_41619_(); ++cell) {
        if (empty && contents.get(cell).m_41619_()) {
          contents.set(
              cell, incoming.m_41620_(
                  Math.min(incoming.m_41613_(), incoming.m_41741_())));
        }
      }
    }

    /**
     * Refused if already committed, if the menu is closed or if the player is not alive.
     */
    public boolean commit() {
      if (committed || inventoryClosed || !player.m_6084_()) {
        return false;
      }
      for (int slot = 0; slot < EXTRA_SLOT_COUNT; ++slot) {
        if (!ItemStack.m_41728_(equipmentBefore.get(slot),
            extraInventory.m_8020_(slot))) {
          return false;
        }
      }
      // Pocket sources keep their identity while their carriers are unchanged because storageFor
      // returns the cached view. A worn or removed carrier changes the list and fails the check.
      List<Container> current = materialSources();
      if (current.size() != sources.size()) {
        return false;
      }
      for (int i = 0; i < sources.size(); ++i) {
        if (current.get(i) != sources.get(i)) {
          return false;
        }
        // Any slot that differs from the planning snapshot aborts, and nothing has been written
        // yet at this point.
        for (int slot = 0; slot < before.get(i).size(); ++slot) {
          if (!ItemStack.m_41728_(before.get(i).get(slot),
              sources.get(i).m_8020_(slot))) {
            return false;
          }
        }
      }
      // Set before writing, so a second call returns false even though the writes below cannot
      // fail.
      committed = true;
      for (int i = 0; i < sources.size(); ++i) {
        for (int slot = 0; slot < after.get(i).size(); ++slot) {
          // Only slots whose planned contents differ from the snapshot are replaced.
          if (!ItemStack.m_41728_(before.get(i).get(slot), after.get(i).get(slot))) {
            sources.get(i).m_6836_(slot, after.get(i).get(slot).m_41777_());
          }
        }
        sources.get(i).m_6596_();
      }
      for (int slot = 0; slot < EXTRA_SLOT_COUNT; ++slot) {
        if (!newEquipment[slot].m_41619_()) {
          ItemStack garment = newEquipment[slot];
          // Planned pocket contents are written into the garment before the garment is placed in
          // its equipment slot.
          if (garment.m_41720_()
              instanceof InventoryClothingItem carrier) {
            ItemStackInventory storage =
                new ItemStackInventory(garment, carrier.storageSlots());
            for (int cell = 0; cell < storage.m_6643_(); ++cell) {
              storage.m_6836_(cell,
                  plannedPockets.get(slot).get(cell).m_41777_());
            }
          }
          extraInventory.m_6836_(slot, garment.m_41777_());
        }
      }
      saveExtraInventory();
      player.m_150109_().m_6596_();
      player.f_36095_.m_38946_();
      player.f_36096_.m_38946_();
      return true;
    }
  }

  /** Plans costs and rewards together; returns null if either cannot be met. */
  public ConsumptionPlan planExchange(List<MaterialCost> costs,
      List<ItemStack> rewards) {
    ConsumptionPlan plan = planConsumption(costs);
    return plan != null && plan.addRewards(rewards) ? plan : null;
  }

  /** Plans rewards only; those that do not fit are listed as overflow. */
  public ReceiptPlan planReceipt(List<ItemStack> rewards) {
    // An empty cost list always succeeds unless the menu is closed. Rewards that do not fit go to
    // overflow instead of failing.
    ConsumptionPlan plan = planConsumption(List.of());
    if (plan == null) {
      return null;
    }
    ArrayList<ItemStack> overflow = new ArrayList<>();
    plan.addRewards(rewards, overflow);
    return new ReceiptPlan(plan, List.copyOf(overflow));
  }

  public record ReceiptPlan(ConsumptionPlan inventory,
      List<ItemStack> overflow) {}

  /** Simulates removing every cost from the material sources; returns null
   *  if any cost is negative or cannot be paid. */
  public ConsumptionPlan planConsumption(List<MaterialCost> costs) {
    if (inventoryClosed) {
      return null;
    }
    List<Container> sources = materialSources();
    ArrayList<List<ItemStack>> before = new ArrayList<>();
    ArrayList<List<ItemStack>> after = new ArrayList<>();
    for (Container source : sources) {
      int size = materialSize(source);
      ArrayList<ItemStack> original = new ArrayList<>();
      ArrayList<ItemStack> planned = new ArrayList<>();
      for (int slot = 0; slot < size; ++slot) {
        original.add(source.m_8020_(slot).m_41777_());
        planned.add(source.m_8020_(slot).m_41777_());
      }
      before.add(original);
      after.add(planned);
    }
    for (MaterialCost cost : costs) {
      if (cost.count() < 0) {
        return null;
      }
      int left = cost.count();
      for (List<ItemStack> contents : after) {
        for (ItemStack stack : contents) {
          // Once a cost is paid, the rest of the stacks are skipped. Later costs see the reduced
          // counts, so two costs cannot count the same items twice.
          if (left == 0 || !cost.ingredient().test(stack)) {
            continue;
          }
          int taken = Math.min(left, stack.m_41613_());
          stack.m_41774_(taken);
          left -= taken;
        }
      }
      if (left != 0) {
        return null;
      }
    }
    return new ConsumptionPlan(sources, before, after);
  }

  /** The player inventory counts only its 36 main slots. */
  private int materialSize(Container source) {
    // The player inventory is limited to its 36 main slots, which leaves armor and the offhand out
    // of material searches.
    return source == player.m_150109_()
        ? 36 : source.m_6643_();
  }

  /**
   * The order is fixed as the main inventory, then each pocket in equipment slot order, then the
   * mounts. ConsumptionPlan depends on this order.
   */
  private List<Container> materialSources() {
    List<Container> sources = new ArrayList<>();
    sources.add(player.m_150109_());
    for (int slot = 0;
        slot < EXTRA_SLOT_COUNT; ++slot) {
      if (!(extraInventory.m_8020_(slot).m_41720_()
          instanceof InventoryClothingItem)) {
        continue;
      }
      sources.add(storageFor(slot));
    }
    sources.add(mountedMaterials);
    return sources;
  }

  /** Mounted equipment slots exposed as a material source. */
  private final Container mountedMaterials = new Container() {
    // Indices 0 and 1 map to extra slots 6 and 7, and indices from 2 up map to slot + 8, so 3 maps
    // to 11. Every operation forwards to extraInventory through this mapping.
    private static final int SLOTS = EXTRA_SLOT_COUNT - 10 + 2;

    @Override
    public int m_6643_() {
      return SLOTS;
    }

    private int equipmentIndex(int slot) {
      return slot < 2 ? slot + 6 : slot + 8;
    }

    @Override
    public boolean m_7983_() {
      for (int i = 0; i < m_6643_(); ++i) {
        if (!m_8020_(i).m_41619_()) {
          return false;
        }
      }
      return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
      return extraInventory.m_8020_(equipmentIndex(slot));
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
      return extraInventory.m_7407_(equipmentIndex(slot), amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
      return extraInventory.m_8016_(equipmentIndex(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
      extraInventory.m_6836_(equipmentIndex(slot), stack);
    }

    @Override
    public void m_6596_() {
      extraInventory.m_6596_();
    }

    @Override
    public boolean m_6542_(Player who) {
      return extraInventory.m_6542_(who);
    }

    @Override
    public void m_6211_() {
      for (int i = 0; i < m_6643_(); ++i) {
        m_6836_(i, ItemStack.f_41583_);
      }
    }
  };

  @Override
  public boolean m_6366_(Player player, int row) {
    // Opening the hand-craft screen is allowed only from the plain extra inventory menu type. The
    // player must be a living server player with this menu open, an empty cursor, pockets in use
    // and no zombie role.
    if (row == HAND_CRAFT_BUTTON &&
        m_6772_() == LDMenuTypes.EXTRA_INVENTORY.get()) {
      if (!(player instanceof ServerPlayer server) ||
          server.f_36096_ != this || !m_6875_(player) ||
          !player.m_6084_() || !m_142621_().m_41619_() ||
          !SurvivorInventory.usesPockets(player) ||
          ZombieRole.isZombie(player)) {
        return false;
      }
      NetworkHooks.openScreen(server, new SimpleMenuProvider(
          (id, inv, who) -> SurvivalCraftingMenu.handCraft(id, inv),
          Component.m_237115_("container.lastdays.hand_craft")));
      return true;
    }
    // Ids of 64 or more carry the row as an offset, so 67 scrolls to row 3. Smaller ids of zero or
    // more are taken as rows directly.
    if (row >= SCROLL_BUTTON_BASE) {
      row -= SCROLL_BUTTON_BASE;
    }
    // Scrolling needs an empty cursor and a row within the current limit. After the scroll,
    // m_38946_ is called so the slots show their new targets.
    if (m_6875_(player) && m_142621_().m_41619_() &&
        row >= 0 && row <= storageMaxScrollRows()) {
      scroll.m_6422_(row);
      m_38946_();
      return true;
    }
    return false;
  }

  /**
   * The packet uses container id -2, which the client applies directly to its player inventory
   * slot. This way native slots update even when this menu does not show them.
   */
  private void syncNativeSlot(int slot) {
    if (player instanceof ServerPlayer server) {
      server.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(
          -2, 0, slot,
          player.m_150109_().m_8020_(slot)));
    }
  }

  /**
   * Runs only on the server, and only when the personal grid exists and the menu is open.
   */
  @Override
  public void m_6199_(Container source) {
    if (handGrid == null || handResult == null ||
        !(player instanceof ServerPlayer server) || inventoryClosed) {
      return;
    }
    ItemStack result = ItemStack.f_41583_;
    Optional<CraftingRecipe> recipe = player.m_9236_().m_7465_().m_44015_(
        RecipeType.f_44107_, handGrid, player.m_9236_());
    // The result is kept only when the result container accepts the recipe for this player and the
    // crafted item is enabled for the level. Otherwise the result slot is cleared.
    if (recipe.isPresent() &&
        handResult.m_40135_(player.m_9236_(), server, recipe.get())) {
      ItemStack crafted =
          recipe.get().m_5874_(handGrid, player.m_9236_().m_9598_());
      if (crafted.m_246617_(player.m_9236_().m_246046_())) {
        result = crafted;
      }
    }
    handResult.m_6836_(0, result);
    // The packet is sent only when the player has a connection and its open menu has this menu's
    // container id. The slot is recorded on that menu with m_150404_ and sent with its state id.
    if (server.f_8906_ == null ||
        server.f_36096_.f_38840_ != f_38840_) {
      return;
    }
    AbstractContainerMenu host = server.f_36096_;
    host.m_150404_(handSlotStart, result);
    server.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(
        f_38840_, host.m_182425_(), handSlotStart, result));
  }

  /**
   * The stack goes back through receiveFromContainer while the player is alive and connected.
   * Anything left is dropped, on the server only.
   */
  private void returnCraftIngredient(Player player, ItemStack stack) {
    if (stack.m_41619_()) {
      return;
    }
    if (player.m_6084_() && (!(player instanceof ServerPlayer server) ||
        !server.m_9232_())) {
      receiveFromContainer(stack);
    }
    if (!stack.m_41619_() && !player.m_9236_().f_46443_) {
      player.m_36176_(stack, false);
    }
  }

  protected ItemStack quickMovePersonalCraft(Player player, int index) {
    if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) {
      return ItemStack.f_41583_;
    }
    Slot slot = m_38853_(index);
    ItemStack stack = slot.m_7993_();
    if (stack.m_41619_() || !slot.m_8010_(player)) {
      return ItemStack.f_41583_;
    }
    ItemStack before = stack.m_41777_();
    // For the result slot, the fit is checked before and after the item's m_7836_ callback, which
    // runs only on the server and can change the stack.
    if (index == handSlotStart) {
      if (!canReceiveFully(stack)) {
        return ItemStack.f_41583_;
      }
      if (!player.m_9236_().f_46443_) {
        stack.m_41720_().m_7836_(stack, player.m_9236_(), player);
      }
      if (!canReceiveFully(stack)) {
        return ItemStack.f_41583_;
      }
    }
    if (!receiveFromContainer(stack)) {
      return ItemStack.f_41583_;
    }
    if (index == handSlotStart) {
      // Only the result slot gets m_40234_, with the stack before and after the move, so it can
      // account for the crafted items that moved.
      slot.m_40234_(stack, before);
    }
    slot.m_269060_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
    slot.m_142406_(player, stack);
    return before;
  }

  @Override
  public boolean m_5882_(ItemStack stack, Slot slot) {
    // The result slot is excluded from this check, so collect-all clicks never pull items from it.
    return (handResult == null || slot.f_40218_ != handResult)
        && super.m_5882_(stack, slot);
  }

  @Override
  public void m_6877_(Player player) {
    if (inventoryClosed) {
      return;
    }
    // Grid contents go back to the player before m_6877_ on the base class, and the result is
    // cleared so it cannot be taken.
    if (!player.m_9236_().f_46443_ && handGrid != null) {
      for (int i = 0; i < 4; ++i) {
        returnCraftIngredient(player, handGrid.m_8016_(i));
      }
      handResult.m_6211_();
    }
    // A carried stack is cleared first and then given to the player through receiveFromContainer,
    // which still works because inventoryClosed is not set yet. Any rest is dropped.
    if (!player.m_9236_().f_46443_ && !m_142621_().m_41619_()) {
      ItemStack carried = m_142621_();
      m_142503_(ItemStack.f_41583_);
      if (player.m_6084_() && (!(player instanceof ServerPlayer server) ||
          !server.m_9232_())) {
        receiveFromContainer(carried);
      }
      if (!carried.m_41619_()) {
        player.m_36176_(carried, false);
      }
    }
    super.m_6877_(player);
    if (!player.m_9236_().f_46443_) {
      saveExtraInventory();
    }
    // Set last, because the returns and the save above depend on the menu still counting as open.
    inventoryClosed = true;
  }

  /**
   * Result slot of the 2×2 personal grid; consumes one of each ingredient and
   * keeps or returns the recipe's leftovers.
   */
  private final class PersonalCraftResult extends ResultSlot {
    PersonalCraftResult() {
      // The result slot sits at (80, 160) and shares the grid and result containers built by the
      // constructor.
      super(player, handGrid, handResult, 0, 80, 160);
    }

    @Override
    public void m_142406_(Player player, ItemStack crafted) {
      JourneyProgress.crafted(player, handGrid);
      m_5845_(crafted);
      ForgeHooks.setCraftingPlayer(player);
      NonNullList<ItemStack> remains;
      try {
        // The remaining items are computed with the crafting player set, and it is cleared in
        // finally even if the lookup throws.
        remains = player.m_9236_().m_7465_().m_44069_(
            RecipeType.f_44107_, handGrid, player.m_9236_());
      } finally {
        ForgeHooks.setCraftingPlayer(null);
      }
      for (int i = 0; i < remains.size(); ++i) {
        ItemStack current = handGrid.m_8020_(i);
        ItemStack remainder = remains.get(i);
        // Each non-empty cell loses one item. If a cell of 3 has a remainder of another item, 2
        // stay and the remainder goes back to the player.
        if (!current.m_41619_()) {
          handGrid.m_7407_(i, 1);
          current = handGrid.m_8020_(i);
        }
        if (remainder.m_41619_()) {
          continue;
        }
        if (current.m_41619_()) {
          handGrid.m_6836_(i, remainder);
        } else if (ItemStack.m_150942_(current, remainder)) {
          remainder.m_41769_(current.m_41613_());
          handGrid.m_6836_(i, remainder);
        } else {
          returnCraftIngredient(player, remainder);
        }
      }
    }
  }

  /**
   * Container behind the visible storage slots. On the server each visible
   * slot maps to a pocket cell, a player inventory slot or an extra slot;
   * the client keeps its own copy of the synced stacks.
   */
  private final class DynamicEquipmentStorageContainer implements Container {
    /**
     * Client-side store for the synced slot contents. The server never reads it.
     */
    private final SimpleContainer clientSlots =
        new SimpleContainer(STORAGE_VISIBLE_SLOTS);

    @Override
    public int m_6643_() {
      return STORAGE_VISIBLE_SLOTS;
    }

    private boolean isSlotActive(int slot) {
      return ExtraInventoryMenu.this.resolveStorageSlot(slot).valid();
    }

    @Override
    public boolean m_7983_() {
      for (int i = 0; i < m_6643_(); ++i) {
        if (!m_8020_(i).m_41619_()) {
          return false;
        }
      }
      return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
      // The client reads its local copy. The server resolves the slot through the current scroll
      // each time.
      if (player.m_9236_().f_46443_) {
        return clientSlots.m_8020_(slot);
      }
      StorageRef ref = ExtraInventoryMenu.this.resolveStorageSlot(slot);
      if (!ref.valid()) {
        return ItemStack.f_41583_;
      }
      // An equipmentSlot of -2 means an extra slot, any other negative value a native inventory
      // slot, and zero or more a pocket cell of that equipment slot.
      if (ref.equipmentSlot() == -2) {
        return extraInventory.m_8020_(ref.slot());
      }
      return ref.equipmentSlot() < 0
          ? player.m_150109_().m_8020_(ref.slot())
          : ExtraInventoryMenu.this.storageFor(ref.equipmentSlot()).m_8020_(ref.slot());
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
      if (player.m_9236_().f_46443_) {
        return clientSlots.m_7407_(slot, amount);
      }
      StorageRef ref = ExtraInventoryMenu.this.resolveStorageSlot(slot);
      if (!ref.valid()) {
        return ItemStack.f_41583_;
      }
      if (ref.equipmentSlot() == -2) {
        ItemStack removed = extraInventory.m_7407_(ref.slot(), amount);
        m_6596_();
        return removed;
      }
      // A native slot change is sent at once through syncNativeSlot instead of waiting for the
      // slot's own sync.
      if (ref.equipmentSlot() < 0) {
        ItemStack removed = player.m_150109_().m_7407_(ref.slot(), amount);
        ExtraInventoryMenu.this.syncNativeSlot(ref.slot());
        return removed;
      }
      ItemStackInventory inventory =
          ExtraInventoryMenu.this.storageFor(ref.equipmentSlot());
      ItemStack removed = inventory.m_7407_(ref.slot(), amount);
      // The pocket view is marked changed before the extra inventory is saved.
      inventory.m_6596_();
      m_6596_();
      return removed;
    }

    @Override
    public ItemStack m_8016_(int slot) {
      if (player.m_9236_().f_46443_) {
        return clientSlots.m_8016_(slot);
      }
      StorageRef ref = ExtraInventoryMenu.this.resolveStorageSlot(slot);
      if (!ref.valid()) {
        return ItemStack.f_41583_;
      }
      if (ref.equipmentSlot() == -2) {
        ItemStack removed = extraInventory.m_8016_(ref.slot());
        m_6596_();
        return removed;
      }
      if (ref.equipmentSlot() < 0) {
        ItemStack removed = player.m_150109_().m_8016_(ref.slot());
        ExtraInventoryMenu.this.syncNativeSlot(ref.slot());
        return removed;
      }
      ItemStackInventory inventory =
          ExtraInventoryMenu.this.storageFor(ref.equipmentSlot());
      ItemStack removed = inventory.m_8016_(ref.slot());
      inventory.m_6596_();
      m_6596_();
      return removed;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
      if (player.m_9236_().f_46443_) {
        clientSlots.m_6836_(slot, stack);
        return;
      }
      StorageRef ref = ExtraInventoryMenu.this.resolveStorageSlot(slot);
      if (!ref.valid()) {
        return;
      }
      if (ref.equipmentSlot() == -2) {
        extraInventory.m_6836_(ref.slot(), stack);
        m_6596_();
        return;
      }
      if (ref.equipmentSlot() < 0) {
        player.m_150109_().m_6836_(ref.slot(), stack);
        ExtraInventoryMenu.this.syncNativeSlot(ref.slot());
        return;
      }
      ItemStackInventory inventory =
          ExtraInventoryMenu.this.storageFor(ref.equipmentSlot());
      // Unlike the removal paths, the pocket view itself is not marked here. saveExtraInventory
      // marks it only while its carrier is unchanged.
      inventory.m_6836_(ref.slot(), stack);
      m_6596_();
    }

    @Override
    public void m_6596_() {
      // Every change in the visible storage goes through saveExtraInventory, which is skipped once
      // the menu is closed.
      ExtraInventoryMenu.this.saveExtraInventory();
    }

    @Override
    public boolean m_6542_(Player player) {
      return true;
    }

    @Override
    public void m_6211_() {
      for (int i = 0; i < m_6643_(); ++i) {
        m_6836_(i, ItemStack.f_41583_);
      }
    }
  }

  /**
   * slot indexes the target, size bounds it, and equipmentSlot names the source: zero or more for
   * a pocket, -1 for native inventory, -2 for an extra slot.
   */
  private record StorageRef(ItemStack carrier, int slot, int size, int equipmentSlot) {
    /**
     * A slot of -1 makes valid() false, so this marks headers, gaps and rows past the last
     * content.
     */
    private static final StorageRef EMPTY =
        new StorageRef(ItemStack.f_41583_, -1, 0, -1);

    private boolean valid() {
      return slot >= 0 && slot < size;
    }
  }

  /** One worn item's pocket section in the storage panel. */
  public record StorageSection(ItemStack carrier, int equipmentSlot,
      int firstStorageRow, int totalSlots, int usedSlots,
      int columns, int rows) {}

  /**
   * Saves to the capability on each change once loading is finished.
   */
  private final class ExtraInventoryContainer extends SimpleContainer {
    private boolean loading = true;

    private ExtraInventoryContainer() {
      super(EXTRA_SLOT_COUNT);
    }

    @Override
    public void m_6596_() {
      super.m_6596_();
      if (!loading) {
        saveExtraInventory();
      }
    }

    private void finishLoading() {
      loading = false;
    }
  }
}
