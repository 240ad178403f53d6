/*
 * Coordinates firing, reloading and unloading for a player holding a weapon in each hand, on the
 * server, with one Pair per player in PAIRS keyed by UUID. input handles each weapon packet. It
 * binds the pair to the ids of the current main-hand and off-hand stacks, records held triggers
 * and starts fire or reload on one hand at a time. tick runs at the end of each player tick. It
 * drops the pair when a hand changes or the player can no longer act, advances whichever hand is
 * busy, starts a queued off-hand reload and retries fire while a trigger is held. clear removes
 * the pair and cancels any action still running on its weapons.
 */
package com.torvatia.lastdays.combat;

import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.network.WeaponInputPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class AkimboActions {

    /**
     * Entries are created lazily by input and removed only through clear.
     */
    private static final Map<UUID, Pair> PAIRS = new HashMap<>();

    /**
     * main and off are the weapon ids the pair is bound to, right and left record whether the
     * main-hand or off-hand trigger is held, and queuedOff means an off-hand reload waits for the
     * main-hand reload to end.
     */
    private static final class Pair {
        UUID main;
        UUID off;
        boolean right;
        boolean left;
        boolean queuedOff;
    }

    /**
     * True only when the player has a pair and the stack's weapon id equals one of the bound ids;
     * a stack without an id never matches.
     */
    public static boolean owns(ServerPlayer player, ItemStack stack) {
        Pair pair = PAIRS.get(player.m_20148_());
        UUID id = WeaponMagazineState.id(stack);
        return pair != null && id != null && (id.equals(pair.main) || id.equals(pair.off));
    }

    /**
     * The map entry is removed first, so later calls see no pair. Every inventory slot is then
     * scanned by id, so a bound weapon moved to another slot still has its running action
     * cancelled. Players that are not ServerPlayer only lose the map entry.
     */
    public static void clear(Player player) {
        Pair pair = PAIRS.remove(player.m_20148_());
        if (pair == null || !(player instanceof ServerPlayer server)) return;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            UUID id = WeaponMagazineState.id(stack);
            if (id != null && (id.equals(pair.main) || id.equals(pair.off))
                && WeaponMagazineState.busy(stack)) WeaponMechanics.cancel(server, stack);
        }
    }

    /**
     * Returns true when the packet was consumed here; false only when the player is not akimbo and
     * the action is not FIRE_OFF.
     */
    public static boolean input(ServerPlayer player, byte action, boolean pressed) {
        if (!WeaponHands.akimbo(player)) {
            // Action 5 still releases a stale pair once the player is no longer akimbo
            if (action == WeaponInputPacket.FIRE_OFF) {
                clear(player);
                return true;
            }
            return false;
        }
        // Dead, spectating or zombie-role players lose the pair, and the input is still reported
        // as handled.
        if (!player.m_6084_() || player.m_5833_() || ZombieRole.active(player)) {
            clear(player);
            return true;
        }
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        Pair pair = PAIRS.computeIfAbsent(player.m_20148_(), id -> new Pair());
        // Both stacks get an id before comparing. Copies of one stack carry the same id, so the
        // off hand receives a fresh random id to keep the two weapons tracked apart.
        UUID mainId = WeaponMagazineState.ensureId(main);
        UUID offId = WeaponMagazineState.ensureId(off);
        if (mainId.equals(offId)) {
            offId = UUID.randomUUID();
            WeaponMagazineState.edit(off).m_128362_("Id", offId);
        }
        // When either held weapon differs from the bound ids, the old pair's actions are cancelled
        // and a fresh Pair is stored; clear already removed the entry, hence the put.
        if (pair.main != null && (!mainId.equals(pair.main) || !offId.equals(pair.off))) {
            clear(player);
            pair = new Pair();
            PAIRS.put(player.m_20148_(), pair);
        }
        pair.main = mainId;
        pair.off = offId;

        switch (action) {
            // Fire main hand
            case WeaponInputPacket.FIRE -> {
                pair.right = pressed;
                // Fire is refused while either hand is busy, but the held flag stays set, so tick
                // retries once the busy state ends.
                if (pressed && !WeaponHands.pairBusy(player)) {
                    ((WeaponItem) main.m_41720_()).tryFire(player, main);
                }
            }
            // Fire off hand
            case WeaponInputPacket.FIRE_OFF -> {
                pair.left = pressed;
                if (pressed && !WeaponHands.pairBusy(player)) {
                    ((WeaponItem) off.m_41720_()).tryFire(player, off);
                }
            }
            // Reload: main hand first, off hand queued after it
            case WeaponInputPacket.RELOAD -> {
                if (pressed) {
                    pair.left = false;
                    pair.right = false;
                    // Pressing reload while an action runs cancels both hands and starts nothing.
                    if (WeaponHands.pairBusy(player)) {
                        WeaponMechanics.cancel(player, main);
                        WeaponMechanics.cancel(player, off);
                        pair.queuedOff = false;
                    } else {
                        // Main hand reloads first and, if it starts, the off hand is queued for
                        // tick; if the main hand has nothing to reload, the off hand reloads at
                        // once.
                        boolean started = ((WeaponItem) main.m_41720_()).tryReload(player, main);
                        pair.queuedOff = started;
                        if (!started) ((WeaponItem) off.m_41720_()).tryReload(player, off);
                    }
                }
            }
            // Unload main hand
            case WeaponInputPacket.UNLOAD -> {
                // Only the main-hand weapon is unloaded; held flags and the queue are cleared so
                // tick neither refires nor reloads afterwards.
                if (pressed) {
                    pair.left = false;
                    pair.right = false;
                    pair.queuedOff = false;
                    WeaponMechanics.unload(player, main);
                }
            }
            // Fully unload both hands
            case WeaponInputPacket.FULL_UNLOAD -> {
                if (pressed) {
                    pair.left = false;
                    pair.right = false;
                    pair.queuedOff = false;
                    WeaponMechanics.fullUnload(player, main);
                    WeaponMechanics.fullUnload(player, off);
                }
            }
            default -> {
            }
        }
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the END phase, on the server side only; players without a pair are
        // skipped.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)) return;
        Pair pair = PAIRS.get(player.m_20148_());
        if (pair == null) return;
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        // The pair is dropped on death, spectating, leaving akimbo, taking the zombie role, or
        // swapping either weapon so that its id no longer matches.
        if (!player.m_6084_() || player.m_5833_() || !WeaponHands.akimbo(player)
            || !Objects.equals(pair.main, WeaponMagazineState.id(main))
            || !Objects.equals(pair.off, WeaponMagazineState.id(off))
            || ZombieRole.active(player)) {
            clear(player);
            return;
        }
        // Sprinting interrupts both hands and forgets held triggers and the queued reload, so
        // nothing resumes by itself when the sprint ends.
        if (player.m_20142_()) {
            if (WeaponHands.pairBusy(player)) {
                WeaponMechanics.cancel(player, main);
                WeaponMechanics.cancel(player, off);
            }
            pair.queuedOff = false;
            pair.left = false;
            pair.right = false;
            return;
        }
        // Only one hand advances per tick, main hand first, matching the one-action-at-a-time rule
        // in input.
        long now = player.m_9236_().m_46467_();
        if (WeaponMagazineState.busy(main)) WeaponMechanics.advance(player, main, now);
        else if (WeaponMagazineState.busy(off)) WeaponMechanics.advance(player, off, now);

        // The queued off-hand reload starts only once neither hand is busy, that is, after the
        // main-hand action has ended.
        if (!WeaponHands.pairBusy(player) && pair.queuedOff) {
            pair.queuedOff = false;
            ((WeaponItem) off.m_41720_()).tryReload(player, off);
        }
        // Held triggers retry fire on every tick in which no hand is busy.
        if (!WeaponHands.pairBusy(player)) {
            if (pair.right) ((WeaponItem) main.m_41720_()).tryFire(player, main);
            if (pair.left) ((WeaponItem) off.m_41720_()).tryFire(player, off);
        }
    }

    private AkimboActions() {
    }
}
