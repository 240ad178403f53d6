/*
 * Runs the server-side reload, fire, unload and cancel rules for magazine-fed weapons, keeping all
 * state in a CompoundTag on the weapon stack and handing crossbows and break-action weapons to
 * their own mechanics classes. startReload picks one action from the current state and records its
 * start tick and cursors. advance is then called with the current tick to apply the clip's events
 * in order and play due sounds. cancel ends the action at the clip's end or on interruption. Items
 * in transit sit under the LOOSE keys until deliverOwned places them; anything unplaced stays
 * stored and blocks a new reload, and each state change ends in sync.
 */
package com.torvatia.lastdays.combat;

import com.torvatia.lastdays.animation.BeltFeedState;
import com.torvatia.lastdays.animation.ManualBoltState;
import com.torvatia.lastdays.animation.WeaponLoadOnlyClips;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.registry.LDSoundEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class WeaponMechanics {

    /**
     * FIRED means the chamber was emptied by a shot, EMPTY that the chamber flag was clear, JAMMED
     * that the reliability roll fell under the jam chance, and BLOCKED that hands, state, bolt,
     * feed cover or an existing jam stopped the trigger before any roll.
     */
    public enum Shot { FIRED, EMPTY, JAMMED, BLOCKED }

    /**
     * Keys for items in transit between the weapon, the inventory and the world; a non-empty stack
     * under any of them makes hasLoose true, and cancel and fullUnload try to deliver each one.
     */
    private static final String[] LOOSE = { "Reserved", "Incoming", "Detached", "Ejected" };

    private WeaponMechanics() {}

    /**
     * Returns whether an action began. Precedence: an unready belt feed with ammo is closed first,
     * then a jam is cleared, then a manual bolt with a spent case or a non-closed phase is cycled,
     * then an empty chamber with rounds in the magazine is chambered. Only after all of those is a
     * magazine taken from the player. Example: a manual bolt with SpentCase set and no jam gives
     * cycle_bolt and never touches the inventory.
     */
    public static boolean startReload(ServerPlayer player, ItemStack weapon, long now) {
        // The broken check runs before delegation, so crossbow and break-action weapons are
        // refused too.
        if (GearCondition.weapon(weapon) && GearCondition.broken(weapon)) return false;
        if (CrossbowWeaponMechanics.supports(weapon)) return CrossbowWeaponMechanics.startReload(player, weapon, now);
        if (BreakActionWeaponMechanics.supports(weapon)) return BreakActionWeaponMechanics.startReload(player, weapon, now);
        if (!WeaponHands.operable(player, weapon)
                || !WeaponMagazineState.enabled(weapon)
                || WeaponMagazineState.busy(weapon)
                || player.m_20142_()) return false;

        CompoundTag state = WeaponMagazineState.edit(weapon);
        // Loose items from a previous sequence are never overwritten.
        if (hasLoose(state)) {
            // cancel tries to deliver the stored items; if any remain afterwards the reload is
            // refused, so the new Reserved stack cannot overwrite them.
            cancel(player, weapon);
            if (hasLoose(state)) return false;
        }
        ItemStack magazine = WeaponMagazineState.stack(state, "Magazine");
        ItemStack reserved = ItemStack.f_41583_;
        String action;
        if (WeaponHandlingDefinition.forWeapon(weapon).beltFeed
                && !magazine.m_41619_()
                && (state.m_128471_("Chamber") || WeaponMagazineState.rounds(magazine) > 0)
                && !BeltFeedState.ready(state.m_128451_("FeedState"))) {
            action = "close_feed";
        } else if (state.m_128471_("Jammed")) {
            action = "clear_jam";
        } else if (WeaponHandlingDefinition.forWeapon(weapon).manualBolt
                && (state.m_128471_("SpentCase") || state.m_128451_("BoltPhase") != ManualBoltState.CLOSED)) {
            action = "cycle_bolt";
        } else if (!state.m_128471_("Chamber") && WeaponMagazineState.rounds(magazine) > 0) {
            action = "chamber";
        } else {
            // The magazine leaves the player's inventory here and is held under Reserved until the
            // take_new event moves it to Incoming.
            reserved = reserveMagazine(player, WeaponHandlingDefinition.forWeapon(weapon));
            if (reserved.m_41619_()) return false;
            // A chambered round selects reload_tactical, an empty chamber reload_empty.
            action = state.m_128471_("Chamber") ? "reload_tactical" : "reload_empty";
            // With no magazine installed, WeaponLoadOnlyClips maps the action name to its
            // load-only variant.
            if (magazine.m_41619_()) action = WeaponLoadOnlyClips.name(action);
        }

        var definition = WeaponHandlingDefinition.forWeapon(weapon);
        // Only non-reload manual-bolt actions resume; the stored BoltResumeTicks is clamped to
        // 0..clip duration. Example: a stored 12 with a 20-tick clip gives resume 12.
        int resume = definition.manualBolt && !action.startsWith("reload")
                ? Math.max(0, Math.min(definition.clip(action).durationTicks(), state.m_128451_("BoltResumeTicks")))
                : 0;
        int eventCursor = 0;
        int soundCursor = 0;
        // Cursors skip every event and sound at tick 12 or earlier in that example, so
        // already-applied steps are not repeated.
        if (resume > 0) {
            var clip = definition.clip(action);
            while (eventCursor < clip.events().size() && clip.events().get(eventCursor).tick() <= resume) eventCursor++;
            while (soundCursor < clip.sounds().size() && clip.sounds().get(soundCursor).tick() <= resume) soundCursor++;
        }
        WeaponMagazineState.ensureId(weapon);
        state.m_128359_("Action", action);
        // Backdating StartTick by resume makes advance compute elapsed as resume on its first
        // call, continuing the clip where it stopped.
        state.m_128356_("StartTick", now - resume);
        // Already-applied events are never replayed after a suspension; the action remains due at its scheduled end.
        state.m_128405_("EventCursor", eventCursor);
        state.m_128405_("SoundCursor", soundCursor);
        state.m_128405_("ElapsedTicks", resume);
        state.m_128379_("HadMagazine", !magazine.m_41619_());
        // When HammerCocked was never written, the chamber flag stands in for it.
        state.m_128379_("HadHammerCocked", state.m_128441_("HammerCocked")
                ? state.m_128471_("HammerCocked")
                : state.m_128471_("Chamber"));
        state.m_128359_("OldMagazineId", itemId(magazine));
        // With nothing reserved, the new magazine id repeats the installed one; itemId yields an
        // empty string for an empty stack.
        state.m_128359_("NewMagazineId", itemId(reserved.m_41619_() ? magazine : reserved));
        WeaponMagazineState.put(state, "Reserved", reserved);
        sync(player, weapon, now);
        return true;
    }

    /** Applies every mechanically due event and expires the active action at its stored tick deadline. */
    public static void advance(ServerPlayer player, ItemStack weapon, long now) {
        if (CrossbowWeaponMechanics.supports(weapon)) {
            CrossbowWeaponMechanics.advance(player, weapon, now);
            return;
        }
        if (BreakActionWeaponMechanics.supports(weapon)) {
            BreakActionWeaponMechanics.advance(player, weapon, now);
            return;
        }
        CompoundTag state = WeaponMagazineState.read(weapon);
        String action = state.m_128461_("Action");
        if (action.isEmpty()) return;
        var clip = WeaponHandlingDefinition.forWeapon(weapon).clip(action);
        if (clip == null) {
            // An action without a clip is cancelled instead of staying active.
            cancel(player, weapon);
            return;
        }

        // Elapsed is clamped to 0..duration. Example: StartTick 100, now 130, duration 20 gives
        // 20, so every remaining event runs and the action ends in this same call.
        int elapsed = (int) Math.max(0L, Math.min(clip.durationTicks(), now - state.m_128454_("StartTick")));
        int cursor = state.m_128451_("EventCursor");
        boolean changed = false;
        // The loop stops at the first event later than elapsed, so an event listed after a
        // later-tick event waits for it even if its own tick has passed.
        while (cursor < clip.events().size() && clip.events().get(cursor).tick() <= elapsed) {
            apply(player, state, WeaponHandlingDefinition.forWeapon(weapon), clip.events().get(cursor).type());
            cursor++;
            changed = true;
        }
        state.m_128405_("EventCursor", cursor);
        state.m_128405_("ElapsedTicks", elapsed);
        // poll returns the sounds now due plus the advanced cursor; each plays at the player's
        // position, scaled by the configured reload volume and pitch.
        var audio = WeaponSoundTimeline.poll(clip.sounds(), state.m_128451_("SoundCursor"), elapsed);
        state.m_128405_("SoundCursor", audio.cursor());
        for (var sound : audio.due())
            player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    LDSoundEvents.byName(sound.sound()).get(),
                    SoundSource.PLAYERS,
                    CombatSettings.weapon().reloadVolume() * sound.volume(),
                    CombatSettings.weapon().soundPitch() * sound.pitch());

        // Reaching the duration ends the action through cancel, which also clears the timing keys
        // and delivers loose items; otherwise a sync is sent only when an event changed state.
        if (elapsed >= clip.durationTicks()) cancel(player, weapon);
        else if (changed) sync(player, weapon, now);
    }

    /**
     * Belt-feed weapons first update FeedState and manual-bolt weapons run the bolt state machine.
     * For a manual bolt, an eject without extraction or a chamber without feed stops here, so the
     * switch below only acts when the bolt transition allows it. Event names not in the switch
     * change nothing further.
     */
    private static void apply(ServerPlayer player, CompoundTag state, WeaponHandlingDefinition definition, String event) {
        if (definition.beltFeed) {
            state.m_128405_("FeedState", BeltFeedState.apply(state.m_128451_("FeedState"), event));
        }
        if (definition.manualBolt) {
            ManualBoltState.State before = boltState(state);
            ManualBoltState.Transition transition = ManualBoltState.apply(before, event);
            // Extraction counts only with a spent case or a live round present; BoltEjectionLive
            // records whether it was the live round.
            if (transition.extract() && (before.spent() || state.m_128471_("Chamber"))) {
                // Each extraction gets its own serial number.
                state.m_128356_("BoltEjectionSerial", state.m_128454_("BoltEjectionSerial") + 1L);
                state.m_128379_("BoltEjectionLive", state.m_128471_("Chamber"));
            }
            putBoltState(state, transition.state());
            if (event.equals("eject") && !transition.extract()) return;
            if (event.equals("chamber") && !transition.feed()) return;
        }
        switch (event) {
            // The move events do nothing when the source is empty or the target occupied; stow
            // tries the inventory first, drop tries the world first.
            case "detach" -> move(state, "Magazine", "Detached");
            case "stow" -> deliverOwned(player, state, "Detached", false);
            case "drop" -> deliverOwned(player, state, "Detached", true);
            case "take_new" -> move(state, "Reserved", "Incoming");
            case "insert" -> move(state, "Incoming", "Magazine");
            case "eject" -> {
                state.m_128379_("HammerCocked", true);
                // A chambered live round joins any round already under Ejected or becomes a new
                // bullet item from bulletId, then is dropped into the world first; if placement
                // fails it stays under Ejected.
                if (state.m_128471_("Chamber")) {
                    state.m_128379_("Chamber", false);
                    ItemStack round = WeaponMagazineState.stack(state, "Ejected");
                    if (round.m_41619_())
                        round = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(definition.bulletId).get());
                    else
                        round.m_41769_(1);
                    WeaponMagazineState.put(state, "Ejected", round);
                    deliverOwned(player, state, "Ejected", true);
                }
            }
            case "chamber" -> {
                state.m_128379_("HammerCocked", true);
                feed(player, state, definition);
            }
            case "unjam" -> state.m_128379_("Jammed", false);
        }
    }

    /**
     * Checks run in a fixed order: hands and state, bolt, belt cover, jam, then an empty chamber.
     * A reliabilityRoll below GearCondition.jamProbability jams the weapon, keeps the round
     * chambered and lowers the hammer. Example: with probability 0.05, a roll of 0.02 jams and
     * 0.07 fires. When the f_35937_ ability flag is set, the jam roll, feeding and wear are
     * skipped.
     */
    public static Shot fireRound(ServerPlayer player, ItemStack weapon, float reliabilityRoll) {
        if (BreakActionWeaponMechanics.supports(weapon))
            return BreakActionWeaponMechanics.fireRound(player, weapon, reliabilityRoll);
        if (!WeaponHands.operable(player, weapon)
                || !WeaponMagazineState.enabled(weapon)
                || WeaponMagazineState.busy(weapon)
                || GearCondition.broken(weapon)) return Shot.BLOCKED;
        CompoundTag state = WeaponMagazineState.edit(weapon);
        var definition = WeaponHandlingDefinition.forWeapon(weapon);
        if (definition.manualBolt && (state.m_128451_("BoltPhase") != ManualBoltState.CLOSED || state.m_128471_("SpentCase")))
            return Shot.BLOCKED;
        if (WeaponHandlingDefinition.forWeapon(weapon).beltFeed
                && !BeltFeedState.ready(state.m_128451_("FeedState"))) return Shot.BLOCKED;
        if (state.m_128471_("Jammed")) return Shot.BLOCKED;
        if (!state.m_128471_("Chamber")) return Shot.EMPTY;
        WeaponMagazineState.ensureId(weapon);
        if (!player.m_150110_().f_35937_
                && reliabilityRoll < GearCondition.jamProbability(weapon,
                WeaponHandlingDefinition.forWeapon(weapon).jamProbability)) {
            state.m_128379_("HammerCocked", false);
            state.m_128379_("Jammed", true);
            sync(player, weapon, player.m_284548_().m_46467_());
            return Shot.JAMMED;
        }
        // A manual bolt clears its resume point and moves to the fired bolt state with the chamber
        // emptied, so the next shot needs cycle_bolt first.
        if (definition.manualBolt) {
            state.m_128405_("BoltResumeTicks", 0);
            putBoltState(state, ManualBoltState.fired(boltState(state), state.m_128471_("Chamber")));
            state.m_128379_("Chamber", false);
        } else if (!player.m_150110_().f_35937_) {
            state.m_128379_("Chamber", false);
            feed(player, state, definition);
        }
        if (!player.m_150110_().f_35937_) GearCondition.shot(weapon);
        state.m_128379_("HammerCocked", true);
        sync(player, weapon, player.m_284548_().m_46467_());
        return Shot.FIRED;
    }

    /**
     * Since && binds tighter than ||, this returns when the chamber is loaded or when a belt-feed
     * cover is not ready. Otherwise a round is chambered only if the magazine is compatible, holds
     * rounds and consumeRound succeeds, and the changed magazine is written back under Magazine.
     */
    private static void feed(ServerPlayer player, CompoundTag state, WeaponHandlingDefinition definition) {
        if (state.m_128471_("Chamber") || definition.beltFeed
                && !BeltFeedState.ready(state.m_128451_("FeedState"))) return;
        ItemStack magazine = WeaponMagazineState.stack(state, "Magazine");
        if (WeaponMagazineState.compatible(magazine, definition)
                && WeaponMagazineState.rounds(magazine) > 0
                && ((AmmoItem) magazine.m_41720_()).consumeRound(magazine, player)) {
            WeaponMagazineState.put(state, "Magazine", magazine);
            state.m_128379_("Chamber", true);
        }
    }

    /**
     * The bolt is stored as two keys, BoltPhase and SpentCase; this helper and putBoltState
     * convert between them and ManualBoltState.State.
     */
    private static ManualBoltState.State boltState(CompoundTag state) {
        return new ManualBoltState.State(state.m_128451_("BoltPhase"), state.m_128471_("SpentCase"));
    }

    private static void putBoltState(CompoundTag state, ManualBoltState.State bolt) {
        state.m_128405_("BoltPhase", bolt.phase());
        state.m_128379_("SpentCase", bolt.spent());
    }

    /**
     * Ends any active action while keeping bolt, feed, magazine and chamber state, so events
     * already applied stay applied.
     */
    public static void cancel(ServerPlayer player, ItemStack weapon) {
        if (!WeaponMagazineState.handlesActions(weapon)) return;
        if (CrossbowWeaponMechanics.supports(weapon)) {
            CrossbowWeaponMechanics.cancel(player, weapon);
            return;
        }
        if (BreakActionWeaponMechanics.supports(weapon)) {
            BreakActionWeaponMechanics.cancel(player, weapon);
            return;
        }
        CompoundTag state = WeaponMagazineState.read(weapon);
        var definition = WeaponHandlingDefinition.forWeapon(weapon);
        // For a manual bolt, an open bolt or a spent case stores the point where startReload will
        // resume; a closed bolt stores 0.
        if (definition.manualBolt && !state.m_128461_("Action").isEmpty()) {
            boolean boltOpen = state.m_128451_("BoltPhase") != ManualBoltState.CLOSED || state.m_128471_("SpentCase");
            // An open bolt records where the interrupted cycle can resume.
            state.m_128405_("BoltResumeTicks", boltOpen
                    ? definition.boltResumeTicks(state.m_128461_("Action"), state.m_128451_("ElapsedTicks"))
                    : 0);
        }
        state.m_128473_("Action");
        state.m_128473_("StartTick");
        state.m_128473_("EventCursor");
        state.m_128473_("ElapsedTicks");
        state.m_128473_("SoundCursor");
        // Loose items go to the inventory first, falling back to the world.
        for (String key : LOOSE) deliverOwned(player, state, key, false);
        sync(player, weapon, player.m_284548_().m_46467_());
    }

    /**
     * Moves a stack between keys only when the source holds something and the target is empty;
     * otherwise both stay as they are.
     */
    private static void move(CompoundTag state, String from, String to) {
        ItemStack value = WeaponMagazineState.stack(state, from);
        if (value.m_41619_() || !WeaponMagazineState.stack(state, to).m_41619_()) return;
        state.m_128473_(from);
        WeaponMagazineState.put(state, to, value);
    }

    /** Moves the loose item stored under the key out of the weapon state; whatever cannot be placed stays stored. */
    static void deliverOwned(ServerPlayer player, CompoundTag state, String key, boolean dropFirst) {
        ItemStack stack = WeaponMagazineState.stack(state, key);
        if (stack.m_41619_()) return;
        // The key is cleared before placement, and the finally block writes back whatever is still
        // left, so even an exception during insertion keeps the rest stored. The check after
        // insertion relies on the insert call shrinking the stack it is given.
        state.m_128473_(key);
        try {
            if (dropFirst && drop(player, stack))
                stack = ItemStack.f_41583_;
            else {
                if (SurvivorInventory.usesPockets(player)) SurvivorInventory.insert(player, stack);
                else player.m_150109_().m_36054_(stack);
                if (!stack.m_41619_() && drop(player, stack))
                    stack = ItemStack.f_41583_;
            }
        } finally {
            if (!stack.m_41619_()) WeaponMagazineState.put(state, key, stack);
        }
    }

    /**
     * Spawns a copy of the stack in front of the player and reports whether the entity was added. The given stack is
     * not modified; the caller clears it on success.
     */
    private static boolean drop(ServerPlayer player, ItemStack stack) {
        // The copy spawns 0.3 below the height read from the player, so the given stack stays
        // unchanged until the caller clears it.
        ItemEntity entity = new ItemEntity(player.m_284548_(), player.m_20185_(), player.m_20188_() - 0.3D,
                player.m_20189_(), stack.m_41777_());
        entity.m_32052_(player.m_20148_());
        entity.m_32060_();
        // Motion is the player's direction vector scaled by 0.12, plus 0.05 upward, so the item
        // lands just ahead of the player.
        entity.m_20256_(player.m_20154_().m_82490_(0.12D).m_82520_(0.0D, 0.05D, 0.0D));
        return player.m_284548_().m_7967_(entity);
    }

    private static boolean hasLoose(CompoundTag state) {
        for (String key : LOOSE) if (!WeaponMagazineState.stack(state, key).m_41619_()) return true;
        return false;
    }

    /** Returns the chambered round and the installed magazine to the player, then resets the weapon state. */
    public static void fullUnload(ServerPlayer player, ItemStack weapon) {
        if (!WeaponHands.operable(player, weapon) || !player.m_6084_()
                || player.m_5833_() || !WeaponMagazineState.handlesActions(weapon)) return;
        WeaponMagazineState.ensureId(weapon);
        // cancel first stops any running action and tries to deliver loose items before the weapon
        // is emptied.
        cancel(player, weapon);
        CompoundTag state = WeaponMagazineState.edit(weapon);
        if (BreakActionWeaponMechanics.supports(weapon)) {
            BreakActionWeaponMechanics.unload(player, weapon);
        } else if (CrossbowWeaponMechanics.supports(weapon)) {
            deliverOwned(player, state, "ArrowLoaded", false);
            deliverOwned(player, state, "ArrowReserved", false);
            // The crossbow's cocked flag is cleared even if an arrow could not be delivered; the
            // pending message below reports that case.
            state.m_128379_("CrossbowCocked", false);
        } else {
            for (String key : LOOSE) deliverOwned(player, state, key, false);
            if (!WeaponMagazineState.stack(state, "Ejected").m_41619_()
                    || !WeaponMagazineState.stack(state, "Detached").m_41619_()) {
                // Items still stored from an earlier failed delivery must be placed before anything else is taken out.
                player.m_5661_(Component.m_237115_("weapon.lastdays.unload_pending"), true);
                sync(player, weapon, player.m_9236_().m_46467_());
                return;
            }

            // The magazine goes to Detached and is then delivered; if it cannot be placed it stays
            // under Detached.
            move(state, "Magazine", "Detached");
            deliverOwned(player, state, "Detached", false);
            if (state.m_128471_("Chamber")) {
                // The chambered round becomes one new bullet item before delivery.
                WeaponMagazineState.put(state, "Ejected",
                        new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(WeaponHandlingDefinition.forWeapon(weapon).bulletId).get()));
                state.m_128379_("Chamber", false);
                deliverOwned(player, state, "Ejected", false);
            }
            // Hammer, bolt, resume point and jam are reset even when a delivery failed.
            state.m_128379_("HammerCocked", false);
            state.m_128379_("SpentCase", false);
            state.m_128405_("BoltPhase", ManualBoltState.CLOSED);
            state.m_128405_("BoltResumeTicks", 0);
            state.m_128379_("Jammed", false);
        }
        sync(player, weapon, player.m_9236_().m_46467_());
        // The pending message appears when pendingItems reports stored leftovers or an arrow is
        // still loaded.
        boolean pending = !WeaponMagazineState.pendingItems(weapon).isEmpty()
                || !WeaponMagazineState.stack(state, "ArrowLoaded").m_41619_();
        player.m_5661_(Component.m_237115_(pending
                ? "weapon.lastdays.unload_pending" : "weapon.lastdays.unloaded"), true);
    }

    /**
     * Removes only the magazine and leaves any chambered round; it is refused during an action or
     * while an earlier detached magazine still waits for delivery.
     */
    public static void unload(ServerPlayer player, ItemStack weapon) {
        if (!WeaponHands.operable(player, weapon) || !player.m_6084_() || player.m_5833_() || WeaponMagazineState.busy(weapon)) return;
        if (BreakActionWeaponMechanics.supports(weapon)) {
            BreakActionWeaponMechanics.unload(player, weapon);
            return;
        }
        if (!WeaponMagazineState.enabled(weapon)) return;
        CompoundTag state = WeaponMagazineState.edit(weapon);
        if (!WeaponMagazineState.stack(state, "Detached").m_41619_()) return;
        move(state, "Magazine", "Detached");
        deliverOwned(player, state, "Detached", false);
        LastDaysNetwork.sendHandlingState(player, weapon, player.m_9236_().m_46467_());
        // Only the open container menu is refreshed here, not the full sync used elsewhere.
        player.f_36096_.m_38946_();
    }

    /** Takes one usable magazine, preferring inventory slot 40. */
    private static ItemStack reserveMagazine(ServerPlayer player, WeaponHandlingDefinition definition) {
        // One item is taken from slot 40 when it is usable, otherwise the first usable stack found
        // through SurvivorInventory.
        if (usable(player.m_150109_().m_8020_(40), definition)) return player.m_150109_().m_7407_(40, 1);
        return SurvivorInventory.extractFirstAvailable(player, stack -> usable(stack, definition), 1);
    }

    /**
     * Requiring rounds above zero keeps empty magazines from ever being reserved.
     */
    private static boolean usable(ItemStack stack, WeaponHandlingDefinition definition) {
        return WeaponMagazineState.compatible(stack, definition) && WeaponMagazineState.rounds(stack) > 0;
    }

    private static String itemId(ItemStack stack) {
        return stack.m_41619_() ? "" : ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_();
    }

    /**
     * The inventory is marked changed, both menus refreshed, and the handling state sent with the
     * given tick.
     */
    private static void sync(ServerPlayer player, ItemStack weapon, long now) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        LastDaysNetwork.sendHandlingState(player, weapon, now);
    }
}
