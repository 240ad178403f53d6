/*
 * Builds a crafting screen, either its own 2x2 hand grid or the parent's 3x3 grid, whose slots all
 * come from an inner CraftInventory (an ExtraInventoryMenu), so the player's extended personal
 * inventory sits beside the grid. The constructor makes the result slot and the grid slots and
 * passes them to CraftInventory. It then copies that menu's slots into this menu at the same
 * indices and shares its data slots. Clicks, quick moves and buttons pass the validity check
 * m_6875_ and are then forwarded to the inner menu, with the carried stack copied across. Closing
 * hands the grid back once, guarded by closed.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.gameplay.JourneyProgress;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.network.NetworkHooks;

public final class SurvivalCraftingMenu extends CraftingMenu implements SharedInventoryMenu {
    private final Inventory inventory;
    /**
     * Extra condition inside m_6875_: the handCraft factory requires pockets and a non-zombie
     * player, while the public constructors accept every player.
     */
    private final Predicate<Player> authorized;
    private final CraftingContainer grid;
    private final ResultContainer result;
    private final CraftInventory personal;
    private final boolean handCraft;
    /**
     * Set by the first close, so grid items are returned only once and grid changes after closing
     * no longer recompute the result.
     */
    private boolean closed;

    public SurvivalCraftingMenu(int id, Inventory inventory) {
        this(id, inventory, player -> true);
    }

    public SurvivalCraftingMenu(int id, Inventory inventory, Predicate<Player> authorized) {
        this(id, inventory, authorized, false);
    }

    public static SurvivalCraftingMenu handCraft(int id, Inventory inventory) {
        return new SurvivalCraftingMenu(id, inventory,
                player -> SurvivorInventory.usesPockets(player) && !ZombieRole.isZombie(player), true);
    }

    private SurvivalCraftingMenu(int id, Inventory inventory, Predicate<Player> authorized, boolean handCraft) {
        super(id, inventory, ContainerLevelAccess.f_39287_);
        this.inventory = inventory;
        this.authorized = authorized;
        this.handCraft = handCraft;
        // Hand crafting makes its own 2x2 grid and result container; otherwise the containers
        // behind the parent's slots 1 and 0 are reused, so both menus work on the same items.
        this.grid = handCraft ? new TransientCraftingContainer(this, 2, 2)
                : (CraftingContainer) m_38853_(1).f_40218_;
        this.result = handCraft ? new ResultContainer() : (ResultContainer) m_38853_(0).f_40218_;

        List<Slot> external = new ArrayList<>();
        // The result slot is added first, so it is index 0 of the external list, and
        // CraftInventory's quick move treats index 0 as the output.
        external.add(new ResultSlot(inventory.f_35978_, grid, result, 0, 80, handCraft ? 160 : 157) {
            @Override
            public void m_142406_(Player player, ItemStack crafted) {
                JourneyProgress.crafted(player, grid);
                m_5845_(crafted);
                ForgeHooks.setCraftingPlayer(player);
                NonNullList<ItemStack> remains;
                try {
                    remains = player.m_9236_().m_7465_().m_44069_(RecipeType.f_44107_, grid,
                            player.m_9236_());
                } finally {
                    ForgeHooks.setCraftingPlayer(null);
                }
                // One item is removed from each non-empty cell before its remainder is placed.
                // Example: a cell with 1 bucket-holding item and an empty-bucket remainder becomes
                // empty, so the remainder goes there. A cell of 2 with a different remainder keeps
                // 1, and the remainder goes to returnOrDrop.
                for (int i = 0; i < remains.size(); i++) {
                    ItemStack current = grid.m_8020_(i);
                    ItemStack remainder = remains.get(i);
                    if (!current.m_41619_()) {
                        grid.m_7407_(i, 1);
                        current = grid.m_8020_(i);
                    }
                    if (remainder.m_41619_()) continue;
                    if (current.m_41619_()) {
                        grid.m_6836_(i, remainder);
                    } else if (ItemStack.m_150942_(current, remainder)) {
                        remainder.m_41769_(current.m_41613_());
                        grid.m_6836_(i, remainder);
                    } else {
                        returnOrDrop(player, remainder);
                    }
                }
            }
        });
        // Cells are laid out row-major, 18 pixels apart. With width 2, cell 3 is column 1, row 1:
        // x = 8 + 18 = 26 and y = 151 + 18 = 169 in hand-craft mode.
        for (int i = 0; i < grid.m_6643_(); i++)
            external.add(new Slot(grid, i, 8 + i % grid.m_39347_() * 18,
                    (handCraft ? 151 : 139) + i / grid.m_39347_() * 18));

        // CraftInventory builds the full slot set. The loop overwrites this menu's slots at
        // matching indices, appends the rest and resets each slot's f_40219_, so both menus use
        // the same number for a slot.
        personal = new CraftInventory(id, inventory, external);
        for (int i = 0; i < personal.f_38839_.size(); i++) {
            Slot slot = personal.m_38853_(i);
            if (i < f_38839_.size()) {
                f_38839_.set(i, slot);
                slot.f_40219_ = i;
            } else m_38897_(slot);
        }
        // The inner menu's data slots are registered here too, so their values sync through this
        // menu.
        personal.shareDataSlots(this::m_38895_);
    }

    @Override
    public MenuType<?> m_6772_() {
        return handCraft ? LDMenuTypes.SURVIVAL_HAND_CRAFT.get() : LDMenuTypes.SURVIVAL_CRAFTING.get();
    }

    public boolean handCraft() {
        return handCraft;
    }

    /**
     * Result plus grid cells: 5 for hand crafting, 10 for a 3x3 grid.
     */
    public int externalSlots() {
        return 1 + grid.m_6643_();
    }

    @Override
    public int m_6635_() {
        // grid is null until the constructor assigns it, so any call made before then gets 3x3
        // values (3, 3, and 10 slots).
        return grid == null ? 3 : grid.m_39347_();
    }

    @Override
    public int m_6656_() {
        return grid == null ? 3 : grid.m_39346_();
    }

    @Override
    public int m_6653_() {
        return grid == null ? 10 : externalSlots();
    }

    @Override
    public void m_5816_(StackedContents contents) {
        if (grid != null) grid.m_5809_(contents);
    }

    @Override
    public boolean m_6032_(Recipe<? super CraftingContainer> recipe) {
        return grid != null && recipe.m_5818_(grid, inventory.f_35978_.m_9236_());
    }

    @Override
    public ExtraInventoryMenu personalInventory() {
        return personal;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Fails after close, for any player other than the owner, for a player for whom m_6084_ is
        // false, or when authorized rejects the player.
        return !closed && player == inventory.f_35978_ && player.m_6084_() && authorized.test(player);
    }

    @Override
    public void m_6199_(Container source) {
        // Skipped after close, so emptying the grid while closing does not produce a new result.
        if (grid != null && !closed) {
            m_150546_(this, inventory.f_35978_.m_9236_(), inventory.f_35978_, grid, result);
        }
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        // The inner menu holds the real slots. The carried stack is copied into it before the
        // click and read back in finally, so it survives a throwing click.
        if (!m_6875_(player)) return;
        personal.m_142503_(m_142621_());
        try {
            personal.m_150399_(slot, button, type, player);
        } finally {
            m_142503_(personal.m_142621_());
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        return m_6875_(player) ? personal.m_7648_(player, slot) : net.minecraft.world.item.ItemStack.f_41583_;
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        // Buttons act only with an empty carried stack. Scroll buttons go to the inner menu.
        // Button 1 in hand-craft mode opens an ExtraInventoryMenu screen, but only while this is
        // the player's open menu. Button 0 empties the grid.
        if (!m_6875_(player) || !m_142621_().m_41619_()) return false;
        if (button >= ExtraInventoryMenu.SCROLL_BUTTON_BASE) {
            boolean changed = personal.m_6366_(player, button);
            m_38946_();
            return changed;
        }
        if (button == 1 && handCraft && player instanceof ServerPlayer server
                && server.f_36096_ == this) {
            NetworkHooks.openScreen(server, new SimpleMenuProvider((id, inv, who) -> new ExtraInventoryMenu(id, inv),
                    Component.m_237115_("container.lastdays.extra_inventory")));
            return true;
        }
        if (button != 0) return false;
        for (int i = 0; i < grid.m_6643_(); i++) {
            ItemStack stack = grid.m_8020_(i);
            // receiveFromContainer shrinks the stack in place by what it stored, and whatever did
            // not fit is written back into the cell.
            personal.receiveFromContainer(stack);
            grid.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        }
        m_38946_();
        return true;
    }

    @Override
    public void m_6951_(boolean all, Recipe<?> recipe, ServerPlayer player) { }

    /**
     * Personal storage is tried only while m_6084_ holds and, for a ServerPlayer, m_9232_ is
     * false; any leftover is dropped, but only when f_46443_ is false.
     */
    private void returnOrDrop(Player player, ItemStack stack) {
        if (player.m_6084_() && (!(player instanceof ServerPlayer server) || !server.m_9232_())) {
            personal.receiveFromContainer(stack);
        }
        if (!stack.m_41619_() && !player.m_9236_().f_46443_) player.m_36176_(stack, false);
    }

    @Override
    public void m_6877_(Player player) {
        if (closed) return;
        closed = true;
        // Grid items are returned only where f_46443_ is false. The carried stack is then moved to
        // the inner menu and cleared here, so only the inner close handles it, and super runs in
        // finally.
        if (!player.m_9236_().f_46443_) {
            for (int i = 0; i < grid.m_6643_(); i++) returnOrDrop(player, grid.m_8016_(i));
        }
        result.m_6211_();
        personal.m_142503_(m_142621_());
        m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        try {
            personal.m_6877_(player);
        } finally {
            super.m_6877_(player);
        }
    }

    /**
     * Inner menu that owns every slot of the crafting screen and adds output-aware rules for
     * m_5882_ and quick moves.
     */
    private final class CraftInventory extends ExtraInventoryMenu {
        CraftInventory(int id, Inventory inventory, List<Slot> external) {
            super(SurvivalCraftingMenu.this.m_6772_(), id, inventory, 0, external);
        }

        @Override
        public boolean m_5882_(ItemStack stack, Slot slot) {
            // The result container's slot is excluded from m_5882_, so gathering never pulls
            // stacks out of the output.
            return slot.f_40218_ != SurvivalCraftingMenu.this.result && super.m_5882_(stack, slot);
        }

        @Override
        public ItemStack m_7648_(Player player, int index) {
            if (!SurvivalCraftingMenu.this.m_6875_(player) || index < 0 || index >= f_38839_.size()) {
                return net.minecraft.world.item.ItemStack.f_41583_;
            }
            Slot slot = m_38853_(index);
            ItemStack stack = slot.m_7993_();
            if (stack.m_41619_() || !slot.m_8010_(player)) return net.minecraft.world.item.ItemStack.f_41583_;
            ItemStack original = stack.m_41777_();
            // Player-side stacks go into grid cells 1 to externalSlots()-1; if no cell takes any,
            // the ExtraInventoryMenu fallback handles them.
            if (index >= SurvivalCraftingMenu.this.externalSlots()) {
                if (!m_38903_(stack, 1, SurvivalCraftingMenu.this.externalSlots(), false)) {
                    return super.m_7648_(player, index);
                }
            } else {
                // The output is taken only if it fits whole. This is checked again after m_7836_
                // because the stack is passed to that hook. m_40234_ then gets the original copy
                // to reckon the amount taken.
                if (index == 0) {
                    if (!canReceiveFully(stack)) return net.minecraft.world.item.ItemStack.f_41583_;
                    if (!player.m_9236_().f_46443_) {
                        stack.m_41720_().m_7836_(stack, player.m_9236_(), player);
                    }
                    if (!canReceiveFully(stack)) return net.minecraft.world.item.ItemStack.f_41583_;
                }
                if (!receiveFromContainer(stack)) return net.minecraft.world.item.ItemStack.f_41583_;
                if (index == 0) slot.m_40234_(stack, original);
            }
            slot.m_269060_(stack.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : stack);
            slot.m_142406_(player, stack);
            return original;
        }
    }
}
