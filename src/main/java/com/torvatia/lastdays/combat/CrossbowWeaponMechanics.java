/*
 * Runs the crossbow reload cycle and firing as state kept in the weapon's magazine tag.
 * startReload moves one round from a quiver or a loose stack into RESERVED and records an action
 * name and a start tick. advance, called with the current game tick, replays that action's timed
 * events from a JSON cycle resource: "cock" sets CrossbowCocked and "seat" moves the reserved
 * round into LOADED. When the action ends or cancel is called, the action keys are cleared and any
 * reserved round goes to WeaponMechanics.deliverOwned. fireArrow removes the loaded round and
 * clears the cocked flag, and each state change ends in sync.
 */
package com.torvatia.lastdays.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.CrossbowState;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.network.LastDaysNetwork;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CrossbowWeaponMechanics {
    public static final String RESERVED = "ArrowReserved";
    public static final String LOADED = "ArrowLoaded";

    /**
     * Read once at class load. The resource's "actions" object maps action names to durationTicks
     * and an events array of tick/type entries. advance stops at the first event whose tick is
     * still ahead, so events must be listed in ascending tick order.
     */
    private static final JsonObject CYCLE = load();

    private CrossbowWeaponMechanics() {
    }

    private static JsonObject load() {
        return WeaponAnimationCatalog.readResource(WeaponAnimationCatalog.mechanismPath("weapon_crossbow", "cycle"));
    }

    public static boolean supports(ItemStack weapon) {
        return weapon.m_41720_() instanceof WeaponItem item
                && WeaponAnimationCatalog.mechanism(item.itemId()).equals("crossbow");
    }

    public static CrossbowState read(ItemStack weapon) {
        CompoundTag tag = WeaponMagazineState.read(weapon);
        return new CrossbowState(
                tag.m_128471_("CrossbowCocked"),
                !WeaponMagazineState.stack(tag, LOADED).m_41619_());
    }

    /**
     * Returns false, with nothing changed, while the weapon is already loaded, busy, broken or not
     * the exact stack instance from m_21205_.
     */
    public static boolean startReload(ServerPlayer player, ItemStack weapon, long now) {
        if (!supports(weapon)
                || GearCondition.broken(weapon)
                || player.m_21205_() != weapon
                || !player.m_6084_()
                || player.m_5833_()
                || player.m_20142_()
                || WeaponMagazineState.busy(weapon)
                || read(weapon).loaded()) {
            return false;
        }

        CompoundTag tag = WeaponMagazineState.edit(weapon);
        returnReserved(player, tag);
        // If a reserved round is still present after returnReserved, the reload is refused, so a
        // new round never overwrites an old one.
        if (!WeaponMagazineState.stack(tag, RESERVED).m_41619_()) {
            return false;
        }

        ItemStack arrows = reserve(player);
        if (arrows.m_41619_()) {
            return false;
        }

        WeaponMagazineState.ensureId(weapon);
        WeaponMagazineState.put(tag, RESERVED, arrows);
        // An already-cocked crossbow only needs the load_arrow clip. Otherwise reload_empty runs,
        // and its events cock the weapon before seating the round.
        tag.m_128359_("Action", read(weapon).cocked() ? "load_arrow" : "reload_empty");
        tag.m_128356_("StartTick", now);
        tag.m_128405_("EventCursor", 0);
        tag.m_128405_("ElapsedTicks", 0);
        sync(player, weapon, now);
        return true;
    }

    /**
     * Sources are tried in order: a quiver in m_21206_, the first usable quiver in the inventory,
     * one loose Items.f_42412_ from the inventory, then one split from the m_21206_ stack. A
     * quiver is spent in place, so a fresh one-item stack stands in for the round it gave. The
     * result is empty when nothing can supply a round.
     */
    private static ItemStack reserve(ServerPlayer player) {
        if (consumeQuiver(player.m_21206_())
                || SurvivorInventory.mutateFirstAvailable(player, CrossbowWeaponMechanics::consumeQuiver)) {
            return new ItemStack(Items.f_42412_);
        }

        ItemStack loose = SurvivorInventory.extractFirstAvailable(player,
                stack -> stack.m_150930_(Items.f_42412_), 1);
        // This returns the loose round when one was found. It also returns the empty stack when
        // m_21206_ holds no Items.f_42412_, which leaves only the split below.
        if (!loose.m_41619_() || !player.m_21206_().m_150930_(Items.f_42412_)) {
            return loose;
        }
        return player.m_21206_().m_41620_(1);
    }

    private static boolean consumeQuiver(ItemStack stack) {
        if (!(stack.m_41720_() instanceof AmmoItem ammo)
                || ammo.bulletItem() != Items.f_42412_
                || WeaponMagazineState.rounds(stack) <= 0) {
            return false;
        }
        // Quiver rounds are spent by raising the damage value.
        stack.m_41721_(stack.m_41773_() + 1);
        return true;
    }

    public static void advance(ServerPlayer player, ItemStack weapon, long now) {
        if (!supports(weapon)) {
            return;
        }
        CompoundTag tag = WeaponMagazineState.read(weapon);
        String action = tag.m_128461_("Action");
        if (action.isEmpty()) {
            return;
        }

        JsonObject actions = CYCLE.getAsJsonObject("actions");
        if (!actions.has(action)) {
            cancel(player, weapon);
            return;
        }

        JsonObject clip = actions.getAsJsonObject(action);
        // now − StartTick is clamped to [0, durationTicks], then the larger of that and the stored
        // ElapsedTicks is kept, so progress never goes backwards. With duration 20, a stored value
        // of 7, StartTick 100 and now 95: max(0, −5) = 0, then min(20, 0) = 0, then max(7, 0) = 7.
        int elapsed = (int) Math.max(
                tag.m_128451_("ElapsedTicks"),
                Math.min(clip.get("durationTicks").getAsInt(), Math.max(0L, now - tag.m_128454_("StartTick"))));

        int cursor = tag.m_128451_("EventCursor");
        int beforeCursor = cursor;
        JsonArray events = clip.getAsJsonArray("events");
        // A late call catches up on every event whose tick has passed, in one pass. EventCursor is
        // stored afterwards, so each event runs once per action.
        while (cursor < events.size()
                && events.get(cursor).getAsJsonObject().get("tick").getAsInt() <= elapsed) {
            String type = events.get(cursor).getAsJsonObject().get("type").getAsString();
            CrossbowState state = read(weapon);
            if (type.equals("cock")) {
                state.cock();
                tag.m_128379_("CrossbowCocked", state.cocked());
            } else if (type.equals("seat")) {
                ItemStack reserved = WeaponMagazineState.stack(tag, RESERVED);
                // If the reserved stack is not exactly one round, or seat() refuses, the round
                // stays in RESERVED, and the cancel at the end of the clip sends it to
                // deliverOwned.
                if (reserved.m_150930_(Items.f_42412_) && reserved.m_41613_() == 1 && state.seat()) {
                    WeaponMagazineState.put(tag, LOADED, reserved);
                    tag.m_128473_(RESERVED);
                }
            }
            cursor++;
        }

        tag.m_128405_("EventCursor", cursor);
        tag.m_128405_("ElapsedTicks", elapsed);
        // Finishing a clip goes through cancel, which clears the action keys and syncs. Otherwise
        // a sync is sent only when at least one event ran.
        if (elapsed >= clip.get("durationTicks").getAsInt()) {
            cancel(player, weapon);
        } else if (cursor != beforeCursor) {
            sync(player, weapon, now);
        }
    }

    public static void cancel(ServerPlayer player, ItemStack weapon) {
        if (!supports(weapon)) {
            return;
        }
        CompoundTag tag = WeaponMagazineState.edit(weapon);
        returnReserved(player, tag);
        tag.m_128473_("Action");
        tag.m_128473_("StartTick");
        tag.m_128473_("EventCursor");
        tag.m_128473_("ElapsedTicks");
        sync(player, weapon, player.m_284548_().m_46467_());
    }

    private static void sync(ServerPlayer player, ItemStack weapon, long now) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        LastDaysNetwork.sendHandlingState(player, weapon, now);
    }

    private static void returnReserved(ServerPlayer player, CompoundTag tag) {
        WeaponMechanics.deliverOwned(player, tag, RESERVED, false);
    }

    /**
     * Returns ItemStack.f_41583_ whenever nothing is fired. A zero value for spring, action or
     * trigger blocks the shot. GearCondition.shot wear is skipped only when f_35937_ on m_150110_
     * is set.
     */
    public static ItemStack fireArrow(ServerPlayer player, ItemStack weapon) {
        if (!supports(weapon)
                || GearCondition.broken(weapon)
                || player.m_21205_() != weapon
                || WeaponMagazineState.busy(weapon)) {
            return ItemStack.f_41583_;
        }

        CompoundTag tag = WeaponMagazineState.edit(weapon);
        CrossbowState state = read(weapon);
        ItemStack arrow = WeaponMagazineState.stack(tag, LOADED);
        if (GearCondition.value(weapon, "spring") == 0
                || GearCondition.value(weapon, "action") == 0
                || GearCondition.value(weapon, "trigger") == 0
                || GearCondition.broken(weapon)
                || !arrow.m_150930_(Items.f_42412_) || arrow.m_41613_() != 1 || !state.fire()) {
            return ItemStack.f_41583_;
        }

        if (!player.m_150110_().f_35937_) {
            GearCondition.shot(weapon);
        }
        tag.m_128473_(LOADED);
        tag.m_128379_("CrossbowCocked", false);
        sync(player, weapon, player.m_284548_().m_46467_());
        return arrow;
    }
}
