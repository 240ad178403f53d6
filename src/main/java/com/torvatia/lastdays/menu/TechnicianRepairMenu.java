/*
 * Opens a repair screen for the item in inventory slot 40, shown in a single extra slot that
 * refuses both placing and taking. The item and a copy of it are captured at construction. The
 * menu stays valid only while the player's m_21206_ item is that same object and still matches the
 * copy, the villager passes the technician check within m_20280_ 64, and the item is supported.
 * The price is computed once where f_46443_ is unset and synced through a DataSlot alongside a
 * status value. Button 0 pays and repairs, then refreshes the copy so the repaired item still
 * matches.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.maintenance.TechnicianRepair;
import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Shows the offhand item for repair by a technician villager, with a synced price and status. */
public final class TechnicianRepairMenu extends ExtraInventoryMenu {
    private final Inventory inventory;
    /**
     * Resolved again on every use via m_6815_, so a removed or different entity yields null.
     */
    private final int npcId;
    private final ItemStack original;
    /**
     * Copy that m_6875_ compares against, to detect any change to the item since opening or since
     * the last repair.
     */
    private final ItemStack snapshot;
    /**
     * 0 means no repair is offered; it is set when the villager is missing or refusal returns
     * non-empty text.
     */
    private final DataSlot price = DataSlot.m_39401_();
    /**
     * 0 at first, 1 after a repair, 2 after a failed payAndRepair.
     */
    private final DataSlot status = DataSlot.m_39401_();
    private boolean closed;

    public TechnicianRepairMenu(int id, Inventory inv, int npcId) {
        super(LDMenuTypes.TECHNICIAN_REPAIR.get(), id, inv, 0, List.of(
                new Slot(inv, 40, 264, 22) {
                    @Override public boolean m_5857_(ItemStack stack) { return false; }
                    @Override public boolean m_8010_(Player player) { return false; }
                }));
        this.inventory = inv;
        this.npcId = npcId;
        this.original = inv.f_35978_.m_21206_();
        this.snapshot = original.m_41777_();
        m_38895_(price); m_38895_(status);
        // Computed only where f_46443_ is unset; the other side receives it through the DataSlot.
        if (!inv.f_35978_.m_9236_().f_46443_) {
            Villager npc = npc();
            price.m_6422_(npc == null || !TechnicianRepair.refusal(npc, original).isEmpty()
                    ? 0 : TechnicianRepair.price(original));
        }
    }

    private Villager npc() {
        return inventory.f_35978_.m_9236_().m_6815_(npcId)
                instanceof Villager villager ? villager : null;
    }
    public ItemStack target() { return f_38839_.get(0).m_7993_(); }
    public int price() { return price.m_6501_(); }
    public int status() { return status.m_6501_(); }
    public String refusal() {
        Villager npc = npc();
        // A missing villager reports the technician_class refusal key.
        return npc == null ? "technician_class" : TechnicianRepair.refusal(npc, target());
    }

    @Override public boolean m_6875_(Player player) {
        Villager npc = npc();
        return !closed && player == inventory.f_35978_ && player.m_6084_() && !player.m_5833_()
                && !player.m_20142_() && npc != null && TechnicianRepair.technician(npc)
                && player.m_20280_(npc) <= 64.0 && player.m_142582_(npc)
                && GearCondition.supports(target())
                && (player.m_9236_().f_46443_ || original == player.m_21206_()
                && ItemStack.m_41728_(snapshot, target()));
    }

    @Override public boolean m_6366_(Player player, int id) {
        // Ids at or above SCROLL_BUTTON_BASE go to the inherited handler; only id 0 repairs, and
        // only for a ServerPlayer whose f_36096_ is this menu.
        if (id >= SCROLL_BUTTON_BASE) return super.m_6366_(player, id);
        if (id != 0 || !(player instanceof ServerPlayer)
                || player.f_36096_ != this || !m_6875_(player)) return false;
        if (!TechnicianRepair.payAndRepair(player, npc(), target(), price())) {
            // A failed payment or repair still returns true, so the status 2 change goes out.
            status.m_6422_(2); m_38946_(); return true;
        }
        status.m_6422_(1);
        // Copies the repaired tag into snapshot so the item keeps passing the ItemStack.m_41728_
        // test.
        snapshot.m_41751_(target().m_41782_() ? target().m_41783_().m_6426_() : null);
        // Price drops to 0, so each menu offers one repair.
        price.m_6422_(0); inventory.m_6596_(); m_38946_(); player.f_36095_.m_38946_();
        return true;
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        // Index 0 is the mirrored offhand slot, so quick move acts only on the inherited slots.
        return index > 0 && m_6875_(player) ? super.m_7648_(player, index) : ItemStack.f_41583_;
    }
    @Override public void m_150399_(int id, int button, ClickType type, Player player) {
        if (m_6875_(player)) super.m_150399_(id, button, type, player);
    }
    @Override public void m_6877_(Player player) {
        if (closed) return; closed = true; super.m_6877_(player);
    }
}
