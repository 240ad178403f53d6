/*
 * Installs and removes weapon attachments on the server. Each weapon keeps the attachment code for
 * each slot under "Attachments" and the exact stack that paid for it under "AttachmentItems", so
 * removal gives back that same item rather than a fresh one. Both install and remove pass allowed
 * and then exchange, which plans payment and refund against the player's personal inventory before
 * committing. Only after a successful exchange do they rewrite the weapon tags, clear slot-bound
 * state and push a stock update. Stock counts go only to players who asked through requestStock;
 * these are tracked in a weak-keyed map with the request nonce and tick.
 */
package com.torvatia.lastdays.gameplay;

import com.google.common.collect.MapMaker;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.SharedInventoryMenu;
import com.torvatia.lastdays.network.AttachmentStockPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.registry.LDItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.crafting.StrictNBTIngredient;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.network.PacketDistributor;

/** Server-authoritative placement, removal, and exact item-cost ledger for weapon attachments. */
public final class WeaponAttachments {
    private static final String ITEMS = "AttachmentItems";
    /**
     * The nonce is echoed back in stock packets so the client can match a reply to its request,
     * and the game time of the accepted request is used for throttling.
     */
    private record Viewer(UUID nonce, long at) {}
    /**
     * Weak keys let a departed player's entry be collected without explicit cleanup; a player
     * absent from this map never receives stock packets.
     */
    private static final Map<ServerPlayer, Viewer> VIEWERS = new MapMaker().weakKeys().makeMap();

    private WeaponAttachments() {}

    /**
     * Uses the personal side of an open shared menu when there is one, otherwise wraps the
     * player's own inventory in a new menu with id -1, so planning and counting work the same way
     * in both cases.
     */
    private static ExtraInventoryMenu personal(Player player) {
        return player.f_36096_ instanceof SharedInventoryMenu open
            ? open.personalInventory() : new ExtraInventoryMenu(-1, player.m_150109_());
    }

    /**
     * Rejects client-side calls, players failing the liveness and mode checks, non-weapons,
     * weapons not held in either hand by identity, and weapons whose magazine is busy; exchange
     * calls this again right before committing.
     */
    private static boolean allowed(Player player, ItemStack weapon) {
        return !player.m_9236_().f_46443_ && player.m_6084_() && !player.m_5833_()
            && weapon.m_41720_() instanceof WeaponItem
            && (player.m_21205_() == weapon || player.m_21206_() == weapon)
            && !WeaponMagazineState.busy(weapon);
    }

    private static ItemStack prototype(WeaponAttachmentCatalog.Entry entry) {
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(entry.itemId()).get());
    }

    /**
     * Empty when the code is unknown, belongs to another slot or does not fit this weapon;
     * otherwise the stored stack for the slot trimmed to one if it is still the catalog item, else
     * a fresh prototype.
     */
    private static ItemStack installedItem(ItemStack weapon, String slot, String code) {
        WeaponAttachmentCatalog.Entry entry = WeaponAttachmentCatalog.byCode(code);
        if (entry == null || !entry.slot().equals(slot) || !(weapon.m_41720_() instanceof WeaponItem weaponItem)
                || !entry.accepts(weaponItem.itemId())) {
            return ItemStack.f_41583_;
        }
        CompoundTag stored = weapon.m_41737_(ITEMS);
        if (stored != null) {
            ItemStack item = ItemStack.m_41712_(stored.m_128469_(slot));
            if (item.m_150930_(LDItems.ITEMS_BY_NAME.get(entry.itemId()).get())) return item.m_255036_(1);
        }
        return prototype(entry);
    }

    /**
     * One stack per slot whose code resolves, invalid codes skipped; a weapon with no attachments
     * tag yields an empty immutable list.
     */
    public static List<ItemStack> installedItems(ItemStack weapon) {
        CompoundTag attachments = weapon.m_41737_("Attachments");
        if (attachments == null) return List.of();
        ArrayList<ItemStack> result = new ArrayList<>();
        for (String slot : attachments.m_128431_()) {
            ItemStack stack = installedItem(weapon, slot, attachments.m_128461_(slot));
            if (!stack.m_41619_()) result.add(stack);
        }
        return List.copyOf(result);
    }

    /**
     * With the payment-free ability flag, the explicit stack or a prototype is used; otherwise an
     * explicit source must be one of the two held stacks by identity, and with none given the
     * personal inventory is searched first and the off-hand stack second. Any rejection returns
     * false with nothing changed.
     */
    public static boolean install(Player player, ItemStack weapon, WeaponAttachmentCatalog.Entry entry,
            ItemStack explicitSource) {
        if (!allowed(player, weapon) || entry == null || !entry.accepts(((WeaponItem) weapon.m_41720_()).itemId())) return false;
        CompoundTag attachments = weapon.m_41737_("Attachments");
        String previous = attachments == null ? "" : attachments.m_128461_(entry.slot());
        // Reinstalling the code already in the slot is refused, so nothing is spent for no change.
        if (previous.equals(entry.code())) return false;

        ExtraInventoryMenu inventory = personal(player);
        ItemStack source;
        boolean offhand = false;
        if (player.m_150110_().f_35937_) {
            source = explicitSource.m_41619_() ? prototype(entry) : explicitSource.m_255036_(1);
        } else if (!explicitSource.m_41619_()) {
            if (player.m_21205_() != explicitSource && player.m_21206_() != explicitSource) return false;
            source = explicitSource.m_255036_(1);
            // An off-hand source stays out of the inventory plan and is paid by shrinking that
            // stack by one after the commit.
            offhand = player.m_21206_() == explicitSource;
        } else {
            source = inventory.findFirstAvailable(stack -> stack.m_150930_(LDItems.ITEMS_BY_NAME.get(entry.itemId()).get()));
            if (source.m_41619_() && player.m_21206_().m_150930_(LDItems.ITEMS_BY_NAME.get(entry.itemId()).get())) {
                source = player.m_21206_().m_255036_(1);
                offhand = true;
            }
        }
        // Rechecks the item type because an explicit source may be any stack.
        if (source.m_41619_() || !source.m_150930_(LDItems.ITEMS_BY_NAME.get(entry.itemId()).get())) {
            message(player, "missing");
            return false;
        }
        // Resolved before the tags change so the refund is the item that was paid for, or empty
        // when the slot was free.
        ItemStack old = installedItem(weapon, entry.slot(), previous);
        if (!exchange(player, weapon, inventory, source, offhand, old)) return false;

        // Tags are written only after the exchange committed, so a failed payment leaves the
        // weapon untouched; the stored copy keeps the source's NBT at count one.
        weapon.m_41698_("Attachments").m_128359_(entry.slot(), entry.code());
        weapon.m_41698_(ITEMS).m_128365_(entry.slot(), source.m_255036_(1).m_41739_(new CompoundTag()));
        clearSlotState(weapon, entry.slot());
        changed(player);
        message(player, previous.isBlank() ? "installed" : "replaced");
        return true;
    }

    /**
     * Refunds the installed item with no payment, then deletes both the code and the stored item
     * for the slot; a slot whose code no longer resolves is refused here.
     */
    public static boolean remove(Player player, ItemStack weapon, String slot) {
        if (!allowed(player, weapon)) return false;
        CompoundTag attachments = weapon.m_41737_("Attachments");
        if (attachments == null) return false;
        ItemStack old = installedItem(weapon, slot, attachments.m_128461_(slot));
        if (old.m_41619_()) return false;
        if (!exchange(player, weapon, personal(player), ItemStack.f_41583_, false, old)) return false;
        attachments.m_128473_(slot);
        CompoundTag stored = weapon.m_41737_(ITEMS);
        if (stored != null) stored.m_128473_(slot);
        clearSlotState(weapon, slot);
        changed(player);
        message(player, "removed");
        return true;
    }

    /**
     * Payment is planned alone first, then together with the refund; if the combined plan fails,
     * the refund is dropped in the world and only the payment is committed. Before committing,
     * allowed is rechecked and the off-hand stack must still equal its snapshot. If the commit
     * does not happen, the dropped entity is discarded so the refund is not duplicated.
     */
    private static boolean exchange(Player player, ItemStack weapon, ExtraInventoryMenu inventory,
            ItemStack source, boolean offhand, ItemStack returned) {
        // Payment-free players only receive the refund: it is added to the inventory, any
        // remainder is dropped, and a failed drop aborts.
        if (player.m_150110_().f_35937_) {
            if (!returned.m_41619_()) {
                player.m_150109_().m_36054_(returned);
                if (!returned.m_41619_() && drop(player, returned) == null) {
                    message(player, "return_failed");
                    return false;
                }
            }
            return true;
        }
        ItemStack handBefore = player.m_21206_().m_41777_();
        // No inventory cost for an off-hand source or a removal; otherwise one item matching the
        // source's exact NBT.
        List<ExtraInventoryMenu.MaterialCost> costs = source.m_41619_() || offhand ? List.of()
            : List.of(new ExtraInventoryMenu.MaterialCost(StrictNBTIngredient.of(source), 1));
        ExtraInventoryMenu.ConsumptionPlan payment = inventory.planConsumption(costs);
        if (payment == null) return false;
        ExtraInventoryMenu.ConsumptionPlan combined = inventory.planExchange(costs,
            returned.m_41619_() ? List.of() : List.of(returned));
        ItemEntity dropped = null;
        if (combined == null) {
            dropped = drop(player, returned);
            if (dropped == null) {
                message(player, "return_failed");
                return false;
            }
        }
        boolean committed = false;
        try {
            if (!allowed(player, weapon) || !ItemStack.m_41728_(handBefore, player.m_21206_())
                    || !(combined == null ? payment : combined).commit()) return false;
            if (offhand) player.m_21206_().m_41774_(1);
            committed = true;
            return true;
        } finally {
            if (!committed && dropped != null) dropped.m_146870_();
        }
    }

    /**
     * Spawns a copy below eye height with a small push along the look direction and the player as
     * owner. Returns null for an empty stack or a refused spawn; if the spawned entity was removed
     * or no longer matches, it is discarded and null is returned.
     */
    private static ItemEntity drop(Player player, ItemStack stack) {
        if (stack.m_41619_()) return null;
        ItemEntity entity = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20188_() - 0.3D,
            player.m_20189_(), stack.m_41777_());
        entity.m_32052_(player.m_20148_());
        entity.m_32060_();
        entity.m_20256_(player.m_20154_().m_82490_(0.12D).m_82520_(0.0D, 0.05D, 0.0D));
        if (!player.m_9236_().m_7967_(entity)) return null;
        if (entity.m_213877_() || !ItemStack.m_41728_(stack, entity.m_32055_())) {
            entity.m_146870_();
            return null;
        }
        return entity;
    }

    /**
     * Only the Fore_End slot has extra state: its laser flag is removed whenever that slot
     * changes.
     */
    private static void clearSlotState(ItemStack weapon, String slot) {
        if (slot.equals("Fore_End")) weapon.m_41784_().m_128473_("laser");
    }

    private static void message(Player player, String key) {
        player.m_5661_(Component.m_237115_("item.lastdays.attachment." + key), true);
    }

    /**
     * Marks the inventory and both menus changed so clients resync, then refreshes the stock view
     * for server players.
     */
    private static void changed(Player player) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        if (player instanceof ServerPlayer server) sendStock(server);
    }

    /**
     * Counts each catalog item in the personal menu when pockets are in use, otherwise across the
     * main inventory list, then adds the off-hand stack; for example, 3 in pockets plus an
     * off-hand stack of 2 reports 5.
     */
    public static Map<String, Integer> stock(Player player) {
        ExtraInventoryMenu inventory = personal(player);
        LinkedHashMap<String, Integer> stock = new LinkedHashMap<>();
        for (WeaponAttachmentCatalog.Entry entry : WeaponAttachmentCatalog.entries()) {
            Item item = LDItems.ITEMS_BY_NAME.get(entry.itemId()).get();
            int count = SurvivorInventory.usesPockets(player) ? inventory.countAvailable(item)
                : player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(item))
                    .mapToInt(ItemStack::m_41613_).sum();
            if (player.m_21206_().m_150930_(item)) count += player.m_21206_().m_41613_();
            stock.put(entry.code(), count);
        }
        return Map.copyOf(stock);
    }

    /**
     * Ignored unless the player is alive, passes the mode check and holds a weapon in the main
     * hand. A repeat within 10 ticks is dropped: after a request at 100, requests at 100 through
     * 109 are ignored and 110 is accepted. A clock earlier than the stored time is accepted, and
     * each accepted request replaces the nonce.
     */
    public static void requestStock(ServerPlayer player, UUID nonce) {
        if (!player.m_6084_() || player.m_5833_() || !(player.m_21205_().m_41720_() instanceof WeaponItem)) return;
        long now = player.m_9236_().m_46467_();
        Viewer previous = VIEWERS.get(player);
        if (previous != null && now >= previous.at() && now - previous.at() < 10) return;
        VIEWERS.put(player, new Viewer(nonce, now));
        sendStock(player);
    }

    /**
     * Sends only to players who requested stock, have a connection and are not fake players, using
     * the latest nonce.
     */
    public static void sendStock(ServerPlayer player) {
        Viewer viewer = VIEWERS.get(player);
        if (viewer == null || player.f_8906_ == null || player instanceof FakePlayer) return;
        LastDaysNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new AttachmentStockPacket(viewer.nonce(), stock(player)));
    }
}
