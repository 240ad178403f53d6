/*
 * Stores a rescue beacon that is charged from a matched virus sample and antidote, then bound to
 * one caller's UUID. The two-slot reagents container accepts only the right item per slot, and
 * only until charging. ready requires both stacks to carry the same laboratory origin and
 * dimension. charge consumes one of each and sets the flag. After charging, only the bound caller
 * can damage integrity, and integrity reaching zero destroys the block. All state, including both
 * reagent slots, is saved and reloaded.
 */
package com.torvatia.lastdays.block.entity;

import com.torvatia.lastdays.menu.RescueBeaconMenu;
import com.torvatia.lastdays.registry.LDBlockEntityTypes;
import com.torvatia.lastdays.registry.LDItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class RescueBeaconBlockEntity extends BlockEntity implements MenuProvider {
    private boolean charged;
    /**
     * Ranges from 0 to 100; load clamps it to this range.
     */
    private int integrity = 100;
    /**
     * UUID of the caller allowed to damage the beacon, or null when none has been assigned.
     */
    private UUID call;

    public int integrity() { return integrity; }

    public void attack(UUID attacker, int damage) {
        // Ignored on the client, before charging, with no caller set, from any other UUID or for
        // non-positive damage.
        if (f_58857_ == null || f_58857_.f_46443_ || !charged
                || call == null || !call.equals(attacker) || damage <= 0) return;
        // For example, 30 integrity and 45 damage gives 0, and the block is then destroyed through
        // m_46961_ with true.
        integrity = Math.max(0, integrity - damage);
        m_6596_();
        if (integrity == 0) f_58857_.m_46961_(f_58858_, true);
    }

    public boolean belongsTo(UUID owner) {
        // An uncharged beacon belongs to anyone; a charged one belongs only to the assigned
        // caller, and to no one while that caller is null.
        return !charged || call != null && call.equals(owner);
    }

    public void assignCall(UUID owner) {
        call = owner;
        m_6596_();
    }

    /**
     * Each reagent change also marks the beacon dirty, so slot contents are saved with it.
     */
    public final SimpleContainer reagents = new SimpleContainer(2) {
        @Override public void m_6596_() {
            super.m_6596_();
            RescueBeaconBlockEntity.this.m_6596_();
        }

        @Override public boolean m_7013_(int slot, ItemStack stack) {
            // Slot 0 takes only the virus sample and slot 1 only the antidote; both refuse
            // everything once charged.
            return !charged && stack.m_150930_(LDItems.ITEMS_BY_NAME.get(
                    slot == 0 ? "lab_virus_sample" : "lab_antidote").get());
        }

        @Override public boolean m_6542_(Player player) {
            return Container.m_272074_(RescueBeaconBlockEntity.this, player);
        }

        @Override public int m_6893_() { return 1; }
    };

    public RescueBeaconBlockEntity(BlockPos pos, BlockState state) {
        super(LDBlockEntityTypes.RESCUE_BEACON.get(), pos, state);
    }

    public boolean charged() { return charged; }

    public boolean ready() {
        if (charged) return true;
        ItemStack sample = reagents.m_8020_(0);
        ItemStack antidote = reagents.m_8020_(1);
        // Both stacks must be the expected items and carry tags before any tag values are
        // compared.
        if (!sample.m_150930_(LDItems.ITEMS_BY_NAME.get("lab_virus_sample").get())
                || !antidote.m_150930_(LDItems.ITEMS_BY_NAME.get("lab_antidote").get())
                || !sample.m_41782_() || !antidote.m_41782_()) return false;
        var sampleTag = sample.m_41783_(); var antidoteTag = antidote.m_41783_();
        // The origin longs must be equal, and the dimension strings must be non-empty and equal; a
        // sample and an antidote from different laboratories never match.
        return sampleTag.m_128441_("LaboratoryOrigin") && antidoteTag.m_128441_("LaboratoryOrigin")
                && sampleTag.m_128454_("LaboratoryOrigin") == antidoteTag.m_128454_("LaboratoryOrigin")
                && !sampleTag.m_128461_("LaboratoryDimension").isEmpty()
                && sampleTag.m_128461_("LaboratoryDimension").equals(antidoteTag.m_128461_("LaboratoryDimension"));
    }

    public boolean charge() {
        // Charging again returns true without consuming anything.
        if (charged) return true;
        if (!ready()) return false;
        // Takes one item from each slot, which is all that charging consumes.
        reagents.m_7407_(0, 1);
        reagents.m_7407_(1, 1);
        charged = true;
        m_6596_();
        return true;
    }

    @Override public Component m_5446_() { return Component.m_237115_("block.lastdays.rescue_beacon"); }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new RescueBeaconMenu(id, inventory, this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Integrity", integrity);
        tag.m_128379_("Charged", charged);
        if (call != null) tag.m_128362_("Call", call);
        // Both slots are written even when empty, so load always finds both keys.
        for (int i = 0; i < 2; i++) tag.m_128365_("Reagent" + i, reagents.m_8020_(i).m_41739_(new CompoundTag()));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        charged = tag.m_128471_("Charged");
        // A missing value restores full integrity, and a stored 150 becomes 100.
        integrity = tag.m_128441_("Integrity")
                ? Math.max(0, Math.min(100, tag.m_128451_("Integrity"))) : 100;
        // The caller is restored only when the tag holds a Call UUID; otherwise it is reset to
        // null.
        call = tag.m_128403_("Call") ? tag.m_128342_("Call") : null;
        for (int i = 0; i < 2; i++) {
            reagents.m_6836_(i, ItemStack.m_41712_(tag.m_128469_("Reagent" + i)));
        }
    }
}
