// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu: slots over containers, the stack on the cursor, clicks that move stacks between them,
 * and change tracking that sends what differs through a synchronizer.
 */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final NonNullList<Slot> slots = f_38839_;
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final NonNullList<ItemStack> lastSlots = NonNullList.m_122779_();
    private final NonNullList<ItemStack> remoteSlots = NonNullList.m_122779_();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private final Set<Slot> quickcraftSlots = new HashSet<>();
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack remoteCarried = ItemStack.f_41583_;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private int stateId;
    private boolean suppressRemoteUpdates;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> type, int id) {
        this.menuType = type;
        this.f_38840_ = id;
    }

    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }
    public abstract boolean m_6875_(Player player);
    public boolean stillValid(Player player) { return m_6875_(player); }
    public abstract ItemStack m_7648_(Player player, int index);

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = slot.index = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        remoteSlots.add(ItemStack.f_41583_);
        return slot;
    }
    protected DataSlot m_38895_(DataSlot slot) {
        dataSlots.add(slot);
        remoteDataSlots.add(0);
        return slot;
    }
    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) m_38895_(DataSlot.m_39406_(data, i));
    }
    /** The player's 27 main slots, then the 9 hotbar slots, at the usual screen offsets. */
    void addPlayerSlots(Container inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) m_38897_(new Slot(inventory, column + row * 9 + 9, x + column * 18, y + row * 18));
        }
        for (int column = 0; column < 9; column++) m_38897_(new Slot(inventory, column, x + column * 18, y + 58));
    }

    /** Valid while the player is within 8 blocks of the menu's block (always, for menus without one). */
    // When blocks are named, one of them must still stand there.
    static boolean stillNear(ContainerLevelAccess access, Player player, net.minecraft.world.level.block.Block... blocks) {
        return access.m_39299_((level, pos) -> {
            if (blocks.length > 0 && java.util.Arrays.stream(blocks).noneMatch(level.m_8055_(pos)::m_60713_)) return false;
            double dx = player.m_20185_() - (pos.m_123341_() + 0.5D);
            double dy = player.m_20186_() - (pos.m_123342_() + 0.5D);
            double dz = player.m_20189_() - (pos.m_123343_() + 0.5D);
            return dx * dx + dy * dy + dz * dz <= 64.0D;
        }, true);
    }

    /**
     * Shift-click for menus whose first {@code own} slots are theirs and the rest the player's 36:
     * own slots empty into the player's (result slot {@code result} reports what it crafted), player
     * stacks go to slots intoStart..intoEnd-1, or (with no such range) between main inventory and hotbar.
     */
    ItemStack quickMove(Player player, int index, int own, int result, int intoStart, int intoEnd) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index < own) {
            if (!m_38903_(stack, own, f_38839_.size(), true)) return ItemStack.f_41583_;
            if (index == result) slot.m_40234_(stack, copy);
        } else if (intoStart < intoEnd) {
            if (!m_38903_(stack, intoStart, intoEnd, false)) return ItemStack.f_41583_;
        } else if (index < own + 27) {
            if (!m_38903_(stack, own + 27, own + 36, false)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, own, own + 27, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); }
    public Slot getSlot(int index) { return m_38853_(index); }
    public final ItemStack quickMoveStack(Player player, int index) { return m_7648_(player, index); }
    public final boolean clickMenuButton(Player player, int id) { return m_6366_(player, id); }
    public void m_7511_(int id, int value) { dataSlots.get(id).m_6422_(value); }

    public ItemStack m_142621_() { return carried; }
    public ItemStack getCarried() { return m_142621_(); }
    public void m_142503_(ItemStack stack) { carried = stack; }
    public int m_182425_() { return stateId; }

    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        m_150429_();
    }
    /** Sends every slot, the carried stack and all data values as the remote's new baseline (a new state id). */
    public void m_150429_() {
        stateId = stateId + 1 & 32767;
        for (int i = 0; i < f_38839_.size(); i++) remoteSlots.set(i, f_38839_.get(i).m_7993_().m_41777_());
        remoteCarried = carried.m_41777_();
        int[] values = new int[dataSlots.size()];
        for (int i = 0; i < values.length; i++) remoteDataSlots.set(i, values[i] = dataSlots.get(i).m_6501_());
        if (synchronizer != null) synchronizer.m_142589_(this, remoteSlots, remoteCarried, values);
    }
    /** On the client: the server's full state (each slot, the carried stack) and its state id. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) m_38853_(i).m_5852_(items.get(i).m_41777_());
        this.carried = carried.m_41777_();
        this.stateId = stateId;
    }
    /** On the client: one slot as the server sent it, with its state id. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        m_38853_(slot).m_5852_(stack.m_41777_());
        this.stateId = stateId;
    }
    /**
     * Nothing in this stub clears the flag, so remote updates stay off for good; Minecraft pairs
     * it with a method that resumes them.
     */
    public void m_150443_() { suppressRemoteUpdates = true; }
    public void m_150404_(int slot, ItemStack stack) { remoteSlots.set(slot, stack.m_41777_()); }

    public final void broadcastChanges() { m_38946_(); }
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack stack = f_38839_.get(i).m_7993_();
            // Only the copy is refreshed here; Minecraft also tells every added ContainerListener
            // about the changed slot, which this stub cannot hold.
            if (!ItemStack.m_41728_(lastSlots.get(i), stack)) lastSlots.set(i, stack.m_41777_());
            if (!suppressRemoteUpdates && !ItemStack.m_41728_(remoteSlots.get(i), stack)) {
                remoteSlots.set(i, stack.m_41777_());
                if (synchronizer != null) synchronizer.m_142074_(this, i, stack.m_41777_());
            }
        }
        if (!suppressRemoteUpdates && !ItemStack.m_41728_(carried, remoteCarried)) {
            remoteCarried = carried.m_41777_();
            if (synchronizer != null) synchronizer.m_142529_(this, remoteCarried);
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).m_6501_();
            if (!suppressRemoteUpdates && remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) synchronizer.m_142145_(this, i, value);
            }
        }
    }

    public void m_6199_(Container container) { m_38946_(); }
    public boolean m_6366_(Player player, int id) { return false; }
    public boolean m_5882_(ItemStack stack, Slot slot) { return true; }
    public boolean m_5622_(Slot slot) { return true; }

    /** Closing: the carried stack goes back to the player's inventory (or is dropped if they are gone). */
    public void m_6877_(Player player) {
        if (player instanceof ServerPlayer server && !carried.m_41619_()) {
            if (player.m_6084_() && !server.m_9232_()) giveBack(player, carried);
            else player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }
    protected void m_150411_(Player player, Container container) {
        boolean gone = !player.m_6084_() || player instanceof ServerPlayer server && server.m_9232_();
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (gone) player.m_36176_(stack, false);
            else giveBack(player, stack);
        }
    }
    private static void giveBack(Player player, ItemStack stack) {
        Inventory inventory = player.m_150109_();
        if (!inventory.m_36054_(stack) && !stack.m_41619_()) player.m_36176_(stack, false);
    }

    public final void clicked(int slotId, int button, ClickType type, Player player) { m_150399_(slotId, button, type, player); }
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        // Exceptions from a click leave unwrapped here, while Minecraft wraps them in a crash
        // report naming the click.
        doClick(slotId, button, type, player);
    }

    private void doClick(int slotId, int button, ClickType type, Player player) {
        Inventory inventory = player.m_150109_();
        if (type == ClickType.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
        } else if (quickcraftStatus != 0) {
            resetQuickCraft();
        } else if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            boolean primary = button == 0;
            if (slotId == -999) {
                if (!carried.m_41619_()) {
                    if (primary) {
                        player.m_36176_(carried, true);
                        carried = ItemStack.f_41583_;
                    } else {
                        player.m_36176_(carried.m_41620_(1), true);
                    }
                }
            } else if (type == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = f_38839_.get(slotId);
                if (!slot.m_8010_(player)) return;
                ItemStack moved = m_7648_(player, slotId);
                while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) moved = m_7648_(player, slotId);
            } else {
                if (slotId < 0) return;
                pickup(f_38839_.get(slotId), primary, player);
            }
        } else if (type == ClickType.SWAP && slotId >= 0 && (button >= 0 && button < 9 || button == 40)) {
            swap(f_38839_.get(slotId), button, inventory, player);
        } else if (type == ClickType.CLONE && player.m_150110_().f_35937_ && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            if (slot.m_6657_()) carried = slot.m_7993_().m_255036_(slot.m_7993_().m_41741_());
        } else if (type == ClickType.THROW && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            int count = button == 0 ? 1 : slot.m_7993_().m_41613_();
            ItemStack taken = slot.m_150647_(count, Integer.MAX_VALUE, player);
            if (!taken.m_41619_()) player.m_36176_(taken, true);
        } else if (type == ClickType.PICKUP_ALL && slotId >= 0) {
            pickupAll(f_38839_.get(slotId), button, player);
        }
    }

    private void pickup(Slot slot, boolean primary, Player player) {
        // This stub lets neither the carried item nor the slot's item override the click (as
        // bundles do in Minecraft) before the normal pickup and place.
        ItemStack here = slot.m_7993_();
        if (here.m_41619_()) {
            if (!carried.m_41619_()) carried = slot.m_150656_(carried, primary ? carried.m_41613_() : 1);
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                int count = primary ? here.m_41613_() : (here.m_41613_() + 1) / 2;
                Optional<ItemStack> taken = slot.m_150641_(count, Integer.MAX_VALUE, player);
                taken.ifPresent(stack -> {
                    carried = stack;
                    slot.m_142406_(player, stack);
                });
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(here, carried)) {
                    carried = slot.m_150656_(carried, primary ? carried.m_41613_() : 1);
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    ItemStack placed = carried;
                    carried = here;
                    slot.m_269060_(placed);
                }
            } else if (ItemStack.m_150942_(here, carried)) {
                ItemStack held = carried;
                slot.m_150641_(here.m_41613_(), held.m_41741_() - held.m_41613_(), player).ifPresent(stack -> {
                    held.m_41769_(stack.m_41613_());
                    slot.m_142406_(player, stack);
                });
            }
        }
        slot.m_6654_();
    }

    /** Number keys 0-8 swap with the hotbar slot, 40 with the offhand. */
    private void swap(Slot slot, int button, Inventory inventory, Player player) {
        ItemStack hot = inventory.m_8020_(button);
        ItemStack here = slot.m_7993_();
        if (hot.m_41619_() && here.m_41619_()) return;
        if (hot.m_41619_()) {
            if (slot.m_8010_(player)) {
                inventory.m_6836_(button, here);
                slot.m_269060_(ItemStack.f_41583_);
                slot.m_142406_(player, here);
            }
        } else if (here.m_41619_()) {
            if (slot.m_5857_(hot)) {
                int max = slot.m_5866_(hot);
                if (hot.m_41613_() > max) {
                    slot.m_269060_(hot.m_41620_(max));
                } else {
                    inventory.m_6836_(button, ItemStack.f_41583_);
                    slot.m_269060_(hot);
                }
            }
        } else if (slot.m_8010_(player) && slot.m_5857_(hot)) {
            int max = slot.m_5866_(hot);
            if (hot.m_41613_() > max) {
                slot.m_269060_(hot.m_41620_(max));
                slot.m_142406_(player, here);
                giveBack(player, here);
            } else {
                inventory.m_6836_(button, here);
                slot.m_269060_(hot);
                slot.m_142406_(player, here);
            }
        }
    }

    private void pickupAll(Slot clicked, int button, Player player) {
        if (carried.m_41619_() || clicked.m_6657_() && clicked.m_8010_(player)) return;
        int start = button == 0 ? 0 : f_38839_.size() - 1;
        int step = button == 0 ? 1 : -1;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < f_38839_.size() && carried.m_41613_() < carried.m_41741_(); i += step) {
                Slot slot = f_38839_.get(i);
                if (slot.m_6657_() && m_38899_(slot, carried, true) && slot.m_8010_(player) && m_5882_(carried, slot)) {
                    ItemStack stack = slot.m_7993_();
                    if (pass != 0 || stack.m_41613_() != stack.m_41741_()) {
                        carried.m_41769_(slot.m_150647_(stack.m_41613_(), carried.m_41741_() - carried.m_41613_(), player).m_41613_());
                    }
                }
            }
        }
    }

    /** Dragging: button carries the stage (0 start, 1 add slot, 2 end) and the split mode. */
    private void quickCraft(int slotId, int button, Player player) {
        int previous = quickcraftStatus;
        quickcraftStatus = button & 3;
        if ((previous != 1 || quickcraftStatus != 2) && previous != quickcraftStatus || carried.m_41619_()) {
            resetQuickCraft();
        } else if (quickcraftStatus == 0) {
            quickcraftType = button >> 2 & 3;
            if (quickcraftType == 0 || quickcraftType == 1 || quickcraftType == 2 && player.m_150110_().f_35937_) {
                quickcraftStatus = 1;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == 1) {
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            Slot slot = f_38839_.get(slotId);
            if (m_38899_(slot, carried, true) && slot.m_5857_(carried)
                    && (quickcraftType == 2 || carried.m_41613_() > quickcraftSlots.size()) && m_5622_(slot)) {
                quickcraftSlots.add(slot);
            }
        } else if (quickcraftStatus == 2) {
            if (quickcraftSlots.size() == 1) {
                int only = quickcraftSlots.iterator().next().f_40219_;
                resetQuickCraft();
                doClick(only, quickcraftType, ClickType.PICKUP, player);
                return;
            }
            if (!quickcraftSlots.isEmpty()) {
                ItemStack source = carried.m_41777_();
                int remaining = carried.m_41613_();
                for (Slot slot : quickcraftSlots) {
                    if (m_38899_(slot, carried, true) && slot.m_5857_(carried)
                            && (quickcraftType == 2 || carried.m_41613_() >= quickcraftSlots.size()) && m_5622_(slot)) {
                        int existing = slot.m_6657_() ? slot.m_7993_().m_41613_() : 0;
                        int max = Math.min(source.m_41741_(), slot.m_5866_(source));
                        int share = switch (quickcraftType) {
                            case 0 -> source.m_41613_() / quickcraftSlots.size();
                            case 1 -> 1;
                            default -> source.m_41741_();
                        };
                        int target = Math.min(share + existing, max);
                        remaining -= target - existing;
                        slot.m_269060_(source.m_255036_(target));
                    }
                }
                source.m_41764_(remaining);
                carried = source;
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }
    private void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    public static boolean m_38899_(Slot slot, ItemStack stack, boolean sizeMatters) {
        boolean empty = slot == null || !slot.m_6657_();
        if (!empty && ItemStack.m_150942_(stack, slot.m_7993_())) {
            return slot.m_7993_().m_41613_() + (sizeMatters ? 0 : stack.m_41613_()) <= stack.m_41741_();
        }
        return empty;
    }

    /** Moves stack into slots start..end-1 (merging first, then empty slots); true if anything moved. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int max = slot.m_5866_(here);
                    int total = here.m_41613_() + stack.m_41613_();
                    if (total <= max) {
                        stack.m_41764_(0);
                        here.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (here.m_41613_() < max) {
                        stack.m_41774_(max - here.m_41613_());
                        here.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.m_41619_()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_269060_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
