/*
 * Lets a player edit the attached parts of the gear item in their off-hand, using the toolkit
 * stack held in their main hand. The menu has two slots: a locked view of the off-hand (TARGET)
 * and a one-item donor container (DONOR). Button presses remove or swap a named part, store a
 * result code in a synced data slot, cost the toolkit one durability, and hand any displaced part
 * back to the player. On the server the menu stays valid only while the same toolkit stack and the
 * same off-hand item id from opening are still in place. Closing returns the donor item.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.maintenance.DetachedPartRepair;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.maintenance.GearParts;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;

/** Edits parts on the one gun that serves this player, against their private case and authoritative inventory. */
public final class WeaponToolkitMenu extends ExtraInventoryMenu {
    /**
     * Indexes into the menu's slot list, in the order the two slots are passed to the parent
     * constructor; quick move relies on DONOR being 1.
     */
    public static final int TARGET = 0;
    public static final int DONOR = 1;

    private final SimpleContainer donor;
    private final Inventory inventory;
    /**
     * Id of the off-hand item at opening; the server validity check requires the current off-hand
     * id to equal it, so a null id fails that check.
     */
    private final java.util.UUID owner;
    /**
     * Compared by reference on the server, so moving or replacing the main-hand stack invalidates
     * the menu.
     */
    private final net.minecraft.world.item.ItemStack toolkit;
    /**
     * Result of the last part button: 1 removed, 2 replaced, 3 nothing to remove, 4 incompatible
     * donor, 5 gun busy, 6 gun broken.
     */
    private final DataSlot status = DataSlot.m_39401_();
    private boolean closed;

    /**
     * Supplies a fresh one-slot container for the donor part.
     */
    public WeaponToolkitMenu(int id, Inventory inventory) { this(id, inventory, new SimpleContainer(1)); }

    private WeaponToolkitMenu(int id, Inventory inventory, SimpleContainer donor) {
        super(LDMenuTypes.WEAPON_TOOLKIT.get(), id, inventory, 0, List.of(
                new Slot(inventory, 40, 264, 22) {
                    @Override public boolean m_5857_(net.minecraft.world.item.ItemStack s) { return false; }
                    @Override public boolean m_8010_(Player p) { return false; }
                },
                new Slot(donor, 0, 298, 22) {
                    // Only stacks DetachedPartRepair accepts may go here, one item at most.
                    @Override public boolean m_5857_(net.minecraft.world.item.ItemStack s) { return DetachedPartRepair.supports(s); }
                    @Override public int m_6641_() { return 1; }
                }));
        this.inventory = inventory;
        this.donor = donor;
        this.owner = GearParts.id(inventory.f_35978_.m_21206_());
        this.toolkit = inventory.f_35978_.m_21205_();
        // Registered so the status code reaches the client.
        m_38895_(status);
    }

    public net.minecraft.world.item.ItemStack target() { return f_38839_.get(TARGET).m_7993_(); }
    public net.minecraft.world.item.ItemStack donor() { return donor.m_8020_(0); }
    public int status() { return status.m_6501_(); }
    public List<String> components() {
        // An empty list here makes every part button out of range.
        return GearCondition.supports(target()) ? GearParts.slots(target()) : List.of();
    }

    @Override public boolean m_6875_(Player p) {
        // On the client the toolkit reference and owner id checks are skipped; all the remaining
        // checks apply on both sides.
        return !closed && p == inventory.f_35978_ && p.m_6084_() && !p.m_5833_() && !p.m_20142_()
                && (p.m_9236_().f_46443_ || p.m_21205_() == toolkit)
                && !toolkit.m_41619_() && toolkit.m_150930_(LDItems.ITEMS_BY_NAME.get("tool_weapon_toolkit").get())
                && GearCondition.supports(p.m_21206_())
                && (p.m_9236_().f_46443_ || owner != null && owner.equals(GearParts.id(p.m_21206_())));
    }

    @Override public boolean m_6366_(Player p, int button) {
        // Buttons below SCROLL_BUTTON_BASE encode component index times two plus an action bit;
        // with components [a, b], buttons 0 to 3 are valid and button 3 replaces b.
        if (button >= SCROLL_BUTTON_BASE) return super.m_6366_(p, button);
        if (!(p instanceof ServerPlayer server) || !m_6875_(p) || button < 0 || button >= components().size() * 2) return false;
        var gun = p.m_21206_();
        // Busy and failed outcomes return true with a status code but cost no durability.
        if (WeaponMagazineState.busy(gun)) { status.m_6422_(5); return true; }
        // Even buttons remove a component, odd buttons replace it with the donor part.
        String component = components().get(button / 2);
        if (button % 2 == 0) { var removed = GearParts.remove(gun, component); if (removed.m_41619_()) { status.m_6422_(3); return true; } give(server, removed); status.m_6422_(1); }
        else {
            if (GearCondition.broken(gun)) { status.m_6422_(6); return true; }
            var incoming = donor();
            if (!GearParts.compatible(gun, component, incoming)) { status.m_6422_(4); return true; }
            // The donor container is marked changed after the swap; any non-empty old part goes
            // back to the player.
            var old = GearParts.replace(gun, component, incoming); donor.m_6596_();
            if (!old.m_41619_()) give(server, old);
            status.m_6422_(2);
        }
        // Only reached after a successful remove or replace.
        toolkit.m_41622_(1, p, e -> e.m_21190_(net.minecraft.world.InteractionHand.MAIN_HAND));
        // Both this menu and the player's own inventory menu broadcast, since the off-hand slot
        // belongs to both.
        inventory.m_6596_(); m_38946_(); p.f_36095_.m_38946_(); return true;
    }

    private void give(ServerPlayer p, net.minecraft.world.item.ItemStack part) {
        // Whatever remains in the stack after the pocket or inventory insert is dropped at the
        // player.
        if (SurvivorInventory.usesPockets(p)) receiveFromContainer(part); else p.m_150109_().m_36054_(part);
        if (!part.m_41619_()) p.m_36176_(part, false);
    }

    @Override public void m_150399_(int slot, int button, net.minecraft.world.inventory.ClickType type, Player player) { if (m_6875_(player)) super.m_150399_(slot, button, type, player); }

    @Override public net.minecraft.world.item.ItemStack m_7648_(Player p, int index) {
        // Index 0 is the locked target, so it and out-of-range indexes move nothing.
        if (!m_6875_(p) || index <= 0 || index >= f_38839_.size()) return net.minecraft.world.item.ItemStack.f_41583_;
        var slot = f_38839_.get(index); if (!slot.m_6657_()) return net.minecraft.world.item.ItemStack.f_41583_;
        var stack = slot.m_7993_(); var copy = stack.m_41777_();
        // Stacks that are not parts, outside the donor slot, fall back to the parent's quick move.
        if (index != DONOR && !DetachedPartRepair.supports(stack)) return super.m_7648_(p, index);
        // The donor item goes back to the player; a part from the player's slots goes into range 1
        // to 2, the donor slot alone.
        boolean moved = index == DONOR ? receiveFromContainer(stack) : m_38903_(stack, 1, 2, false);
        if (!moved) return net.minecraft.world.item.ItemStack.f_41583_;
        slot.m_269060_(stack.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : stack);
        slot.m_142406_(p, stack); return copy;
    }

    @Override public void m_6877_(Player p) {
        // The flag makes closing run once; on the server the donor item is offered back to a
        // living player and any remainder, or the whole stack for a dead one, is dropped.
        if (closed) return; closed = true;
        if (!p.m_9236_().f_46443_) { var returned = donor.m_8016_(0); if (p.m_6084_()) receiveFromContainer(returned); if (!returned.m_41619_()) p.m_36176_(returned, false); }
        super.m_6877_(p);
    }
}
