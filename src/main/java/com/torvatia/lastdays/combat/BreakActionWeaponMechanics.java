/*
 * Runs reload, fire, unload and cancel for the weapon whose item id is weapon_bm16, keeping all
 * state in the weapon's NBT tag: two chamber values, an open flag, the next barrel, a hammer
 * bitmask and slots for reserved and extracted ammunition. startReload reserves rounds from the
 * player, picks a clip name and stamps a start tick. advance, called while the weapon is busy,
 * replays the clip's timed events through apply (open, extract, cock, load, close), plays its
 * sounds and calls cancel when the clip ends. cancel and unload hand loose stacks back to the
 * player. Each of startReload, cancel, unload and fireRound (when it reaches the write) ends with
 * sync so the inventory and the client's handling state refresh. Clip timings, the default bullet
 * id and the jam probability come from a JSON resource read once.
 */
package com.torvatia.lastdays.combat;

import com.google.gson.JsonParser;
import com.torvatia.lastdays.animation.BreakActionState;
import com.torvatia.lastdays.animation.WeaponHammerPose;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.registry.LDSoundEvents;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class BreakActionWeaponMechanics {

    /**
     * Ammo taken from the player at reload start is held under this key and fed into chambers by
     * load events; EXTRACTED plus a barrel index holds the shell pulled from that barrel.
     */
    public static final String RESERVED = "ShellReserved";
    public static final String EXTRACTED = "ShellExtracted";

    /**
     * Loaded during class initialisation; a missing or unreadable resource throws
     * IllegalStateException, so class initialisation fails and the class cannot be used.
     */
    private static final WeaponHandlingDefinition DEFINITION = loadDefinition();

    public static boolean supports(ItemStack weapon) {
        return weapon.m_41720_() instanceof WeaponItem i && i.itemId().equals("weapon_bm16");
    }

    private static WeaponHandlingDefinition loadDefinition() {
        try (InputStream source = BreakActionWeaponMechanics.class.getResourceAsStream(
            "/assets/lastdays/viewmodels/bm16-handling.json")) {
            if (source == null) throw new IllegalStateException("Missing BM16 handling data");
            return WeaponHandlingDefinition.fromData(JsonParser.parseReader(new InputStreamReader(source,
                StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public static BreakActionState read(ItemStack weapon) {
        return read(WeaponMagazineState.read(weapon));
    }

    /**
     * Bit i set means barrel i's hammer is cocked; tags without BreakHammerMask fall back to a
     * mask derived from the chamber array.
     */
    public static int hammerMask(CompoundTag tag) {
        return tag.m_128441_("BreakHammerMask") ? tag.m_128451_("BreakHammerMask")
            : WeaponHammerPose.legacyMask(tag.m_128465_("BreakChambers"));
    }

    /**
     * An empty or absent chamber array yields a default state; the open flag and next barrel are
     * read only when chambers exist.
     */
    private static BreakActionState read(CompoundTag tag) {
        int[] slots = tag.m_128465_("BreakChambers");
        return slots.length == 0 ? new BreakActionState()
            : new BreakActionState(slots, tag.m_128471_("BreakOpen"), tag.m_128451_("NextBarrel"));
    }

    private static void write(CompoundTag tag, BreakActionState state) {
        tag.m_128385_("BreakChambers", state.chambers());
        tag.m_128379_("BreakOpen", state.open());
        tag.m_128405_("NextBarrel", state.next());
        tag.m_128379_("Jammed", state.jammed());
    }

    /**
     * The main-hand check is by identity, so a copy of the held stack is refused. A dead,
     * spectating or sprinting player, or an action already running, also refuses the reload.
     */
    public static boolean startReload(ServerPlayer player, ItemStack weapon, long now) {
        if (!supports(weapon) || player.m_21205_() != weapon || !player.m_6084_()
            || player.m_5833_() || player.m_20142_()
            || WeaponMagazineState.busy(weapon)) return false;

        CompoundTag tag = WeaponMagazineState.edit(weapon);
        // Loose stacks from an earlier action are handed back first; if any reserved or extracted
        // slot is still filled afterwards, the reload is refused so those items are not
        // overwritten.
        returnLoose(player, tag);
        if (!WeaponMagazineState.stack(tag, RESERVED).m_41619_()
            || !WeaponMagazineState.stack(tag, EXTRACTED).m_41619_()) return false;
        for (int i = 0; i < 2; i++) {
            if (!WeaponMagazineState.stack(tag, EXTRACTED + i).m_41619_()) return false;
        }
        BreakActionState state = read(tag);
        int need = 0;
        boolean extraction = false;
        // Chamber value 1 holds a live round; 2 and 3 hold a shell that must be extracted
        for (int value : state.chambers()) {
            if (value != BreakActionState.LIVE) need++;
            if (value == BreakActionState.SPENT || value == BreakActionState.MISFIRE) extraction = true;
        }
        // needsCock is true when a hammer bit that the chamber contents call for is missing; for
        // example, required bits 3 with mask 1 give 1 & 3 = 1, which is not 3.
        boolean needsCock = (hammerMask(tag) & WeaponHammerPose.legacyMask(state.chambers()))
            != WeaponHammerPose.legacyMask(state.chambers());
        // Nothing to load, an action already closed and every needed hammer cocked means there is
        // no work.
        if (need == 0 && !state.open() && !needsCock) return false;
        ItemStack source = reserve(player, need);
        // Reached with no reserved source only when rounds are needed, since reserve(0) returns
        // empty and that case was already settled above. The reload still proceeds without ammo if
        // it can extract shells, close an open action or cock hammers.
        if (source.m_41619_() && !extraction && !state.open() && !needsCock) return false;

        // Clip choice: need 0 and closed gives cock_hammers, need 0 and open gives chamber;
        // otherwise clear_jam when jammed, reload_tactical when a live round remains, reload_empty
        // when none does.
        String action = need == 0 && !state.open() ? "cock_hammers"
            : need == 0 ? "chamber" : state.jammed() ? "clear_jam"
            : state.liveRounds() > 0 ? "reload_tactical" : "reload_empty";
        // The visual fields snapshot chambers, hammers and the reserved count at the start, before
        // events change the real values.
        tag.m_128405_("BreakVisualHammerMask", hammerMask(tag));
        tag.m_128405_("BreakHammerMask", hammerMask(tag));
        WeaponMagazineState.ensureId(weapon);
        write(tag, state);
        WeaponMagazineState.put(tag, RESERVED, source);
        tag.m_128385_("BreakVisualChambers", state.chambers());
        tag.m_128405_("BreakVisualReserved", source.m_41613_());
        tag.m_128359_("Action", action);
        // Cursors and elapsed ticks reset so advance replays the clip from its first event and
        // sound.
        tag.m_128356_("StartTick", now);
        tag.m_128405_("EventCursor", 0);
        tag.m_128405_("ElapsedTicks", 0);
        tag.m_128405_("SoundCursor", 0);
        sync(player, weapon, now);
        return true;
    }

    public static void advance(ServerPlayer player, ItemStack weapon, long now) {
        CompoundTag tag = WeaponMagazineState.read(weapon);
        String action = tag.m_128461_("Action");
        if (action.isEmpty()) return;
        WeaponHandlingDefinition.Clip clip = DEFINITION.clip(action);
        if (clip == null) {
            cancel(player, weapon);
            return;
        }
        // Elapsed ticks are clamped to the range 0 to duration. With a duration of 40 and 55 ticks
        // since the start this gives 40, which ends the clip below; a start tick later than now
        // gives 0.
        int elapsed = (int) Math.max(0, Math.min(clip.durationTicks(), now - tag.m_128454_("StartTick")));
        int cursor = tag.m_128451_("EventCursor");
        boolean eventApplied = false;
        // Every event whose tick has been reached since the last call runs now, so one late call
        // catches up on several events; the stored cursor keeps each event from running twice.
        while (cursor < clip.events().size() && clip.events().get(cursor).tick() <= elapsed) {
            apply(player, tag, clip.events().get(cursor++).type());
            eventApplied = true;
        }
        tag.m_128405_("EventCursor", cursor);
        tag.m_128405_("ElapsedTicks", elapsed);
        // Sounds use their own cursor the same way, so each cue plays once even when several come
        // due in one call.
        WeaponSoundTimeline.Batch sounds = WeaponSoundTimeline
            .poll(clip.sounds(), tag.m_128451_("SoundCursor"), elapsed);
        tag.m_128405_("SoundCursor", sounds.cursor());
        for (WeaponHandlingDefinition.SoundCue cue : sounds.due()) {
            // Volume and pitch are the global weapon settings scaled by each cue's own values.
            player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                LDSoundEvents.byName(cue.sound()).get(), SoundSource.PLAYERS,
                CombatSettings.weapon().reloadVolume() * cue.volume(),
                CombatSettings.weapon().soundPitch() * cue.pitch());
        }
        // At the clip's end, cancel clears the action keys, returns leftovers and does the sync.
        if (elapsed >= clip.durationTicks()) {
            cancel(player, weapon);
            return;
        }
        // Mid-clip, clients are resynced only when an event changed the state.
        if (eventApplied) sync(player, weapon, now);
    }

    /**
     * Each event rereads and rewrites the whole state. An event name ending in 0 targets barrel 0;
     * any other ending targets barrel 1.
     */
    private static void apply(ServerPlayer player, CompoundTag tag, String event) {
        BreakActionState state = read(tag);
        if (event.equals("open")) state.setOpen(true);
        else if (event.equals("close")) state.setOpen(false);
        else if (event.startsWith("extract")) {
            int barrel = event.endsWith("0") ? 0 : 1;
            int value = state.chambers()[barrel];
            // Only spent or misfired chambers are extracted; when the extraction's live count is
            // positive, a stack of that size built by shell goes into that barrel's extracted
            // slot.
            if (value == BreakActionState.SPENT || value == BreakActionState.MISFIRE) {
                BreakActionState.Extraction shell = state.extract(barrel);
                if (shell.live() > 0) {
                    WeaponMagazineState.put(tag, EXTRACTED + barrel, shell(tag, barrel, shell.live()));
                }
            }
        } else if (event.startsWith("cock")) {
            int barrel = event.endsWith("0") ? 0 : 1;
            // Cocking sets the barrel's bit; for example, cocking barrel 1 on mask 1 gives 1 | 2 =
            // 3.
            tag.m_128405_("BreakHammerMask", hammerMask(tag) | (1 << barrel));
        } else if (event.startsWith("load")) {
            ItemStack reserved = WeaponMagazineState.stack(tag, RESERVED);
            int barrel = event.endsWith("0") ? 0 : 1;
            // A load needs a reserved round and a chamber the state accepts. It records the
            // round's item path for that barrel, clears that barrel's hammer bit so the barrel
            // must be cocked again, and takes one round from the reserve.
            if (!reserved.m_41619_() && state.load(barrel)) {
                tag.m_128359_("BreakAmmo" + barrel, ForgeRegistries.ITEMS.getKey(reserved.m_41720_()).m_135815_());
                tag.m_128405_("BreakHammerMask", hammerMask(tag) & ~(1 << barrel));
                reserved.m_41774_(1);
                WeaponMagazineState.put(tag, RESERVED, reserved);
            }
        }
        write(tag, state);
        // Extracted stacks are offered to the player right after each event rather than waiting
        // for the clip to end.
        WeaponMechanics.deliverOwned(player, tag, EXTRACTED, true);
        for (int i = 0; i < 2; i++) WeaponMechanics.deliverOwned(player, tag, EXTRACTED + i, false);
    }

    /**
     * Blocked when the weapon is not the main-hand instance, is busy, is open, jammed or broken,
     * or the chosen barrel's hammer is down.
     */
    public static WeaponMechanics.Shot fireRound(ServerPlayer player, ItemStack weapon, float jamRoll) {
        if (!supports(weapon) || player.m_21205_() != weapon || WeaponMagazineState.busy(weapon)) {
            return WeaponMechanics.Shot.BLOCKED;
        }
        CompoundTag tag = WeaponMagazineState.edit(weapon);
        BreakActionState state = read(tag);
        if (state.open() || state.jammed() || GearCondition.broken(weapon)) return WeaponMechanics.Shot.BLOCKED;
        int barrel = -1;
        // Searches from the next barrel and wraps around; with next 1 and chambers LIVE, SPENT,
        // barrel 1 is checked first, then barrel 0 is chosen.
        for (int delta = 0; delta < 2; delta++) {
            int candidate = (state.next() + delta) % 2;
            if (state.chambers()[candidate] == BreakActionState.LIVE) {
                barrel = candidate;
                break;
            }
        }
        // The buckshot flag is recorded before the hammer check, so buckshot() reflects the chosen
        // round even when the shot is then blocked.
        if (barrel >= 0) {
            tag.m_128379_("BreakLastBuckshot",
                tag.m_128461_("BreakAmmo" + barrel).equals("bullet_buckshot"));
        }
        if (barrel >= 0 && (hammerMask(tag) & (1 << barrel)) == 0) return WeaponMechanics.Shot.BLOCKED;
        // Players with the instant-build ability get FIRED or EMPTY from the live count, with no
        // change to chambers, hammers or wear.
        if (player.m_150110_().f_35937_) return state.liveRounds() > 0
            ? WeaponMechanics.Shot.FIRED : WeaponMechanics.Shot.EMPTY;
        int mask = hammerMask(tag);
        // The shot jams when the roll falls below the wear-adjusted jam probability.
        BreakActionState.Shot result = state.fire(jamRoll
            < GearCondition.jamProbability(weapon, DEFINITION.jamProbability));
        // The chosen barrel's hammer bit drops whatever the result; with no live barrel the mask
        // stays unchanged.
        if (barrel >= 0) tag.m_128405_("BreakHammerMask", mask & ~(1 << barrel));
        if (result == BreakActionState.Shot.FIRED && !player.m_150110_().f_35937_) {
            GearCondition.shot(weapon);
        }
        WeaponMagazineState.ensureId(weapon);
        write(tag, state);
        sync(player, weapon, player.m_284548_().m_46467_());
        // The result is mapped by constant name, so both Shot enums must share their names.
        return WeaponMechanics.Shot.valueOf(result.name());
    }

    /**
     * Only timing and visual keys are removed, so chamber and hammer changes already applied by
     * events stay; reserved rounds go back to the player.
     */
    public static void cancel(ServerPlayer player, ItemStack weapon) {
        CompoundTag tag = WeaponMagazineState.read(weapon);
        for (String key : new String[] { "Action", "StartTick", "EventCursor", "ElapsedTicks", "SoundCursor",
            "BreakVisualChambers", "BreakVisualReserved", "BreakVisualHammerMask" }) tag.m_128473_(key);
        returnLoose(player, tag);
        sync(player, weapon, player.m_284548_().m_46467_());
    }

    /**
     * Opens the action and extracts both barrels into empty per-barrel slots; unlike the extract
     * event, there is no chamber value check here. It stops early if the plain EXTRACTED slot
     * still holds a stack after the first returnLoose.
     */
    public static void unload(ServerPlayer player, ItemStack weapon) {
        if (!supports(weapon) || WeaponMagazineState.busy(weapon)) return;
        CompoundTag tag = WeaponMagazineState.edit(weapon);
        returnLoose(player, tag);
        if (!WeaponMagazineState.stack(tag, EXTRACTED).m_41619_()) return;
        BreakActionState state = read(tag);
        state.setOpen(true);
        for (int i = 0; i < 2; i++) {
            if (WeaponMagazineState.stack(tag, EXTRACTED + i).m_41619_()) {
                BreakActionState.Extraction shell = state.extract(i);
                if (shell.live() > 0) {
                    WeaponMagazineState.put(tag, EXTRACTED + i, shell(tag, i, shell.live()));
                }
            }
        }
        write(tag, state);
        returnLoose(player, tag);
        sync(player, weapon, player.m_9236_().m_46467_());
    }

    /**
     * The extracted stack is buckshot when that barrel last loaded buckshot, otherwise the default
     * bullet from the handling data.
     */
    private static ItemStack shell(CompoundTag tag, int barrel, int count) {
        String id = tag.m_128461_("BreakAmmo" + barrel);
        return new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(
            id.equals("bullet_buckshot") ? id : DEFINITION.bulletId).get(), count);
    }

    public static boolean buckshot(ItemStack weapon) {
        return WeaponMagazineState.read(weapon).m_128471_("BreakLastBuckshot");
    }

    private static void returnLoose(ServerPlayer player, CompoundTag tag) {
        WeaponMechanics.deliverOwned(player, tag, RESERVED, false);
        WeaponMechanics.deliverOwned(player, tag, EXTRACTED, false);
        for (int i = 0; i < 2; i++) WeaponMechanics.deliverOwned(player, tag, EXTRACTED + i, false);
    }

    /**
     * Buckshot is preferred, then the default bullet, each taken first from the off hand (split up
     * to the wanted count) and then from the survivor inventory. If both fail, single rounds are
     * drawn one at a time through consumeShell until the wanted count is reached or none remain,
     * and they are returned as default bullets. Players with the instant-build ability get new
     * bullets with nothing consumed.
     */
    private static ItemStack reserve(ServerPlayer player, int wanted) {
        if (wanted == 0) return ItemStack.f_41583_;
        if (player.m_150110_().f_35937_) return bullet(wanted);
        for (String preferred : new String[] { "bullet_buckshot", DEFINITION.bulletId }) {
            if (player.m_21206_().m_150930_(LDItems.ITEMS_BY_NAME.get(preferred).get())) {
                return player.m_21206_().m_41620_(Math.min(wanted, player.m_21206_().m_41613_()));
            }
            ItemStack reserved = SurvivorInventory.extractFirstAvailable(player,
                stack -> stack.m_150930_(LDItems.ITEMS_BY_NAME.get(preferred).get()), wanted);
            if (!reserved.m_41619_()) return reserved;
        }
        int count = 0;
        while (count < wanted && SurvivorInventory.mutateFirstAvailable(player,
            stack -> consumeShell(stack, player))) {
            count++;
        }
        return count == 0 ? ItemStack.f_41583_ : bullet(count);
    }

    /**
     * Accepts a loose default bullet, shrinking it by one, or an ammo_bm16 AmmoItem whose
     * consumeRound yields a round.
     */
    private static boolean consumeShell(ItemStack stack, ServerPlayer player) {
        if (stack.m_41619_()) return false;
        if (stack.m_150930_(LDItems.ITEMS_BY_NAME.get(DEFINITION.bulletId).get())) {
            stack.m_41774_(1);
            return true;
        }
        return stack.m_150930_(LDItems.ITEMS_BY_NAME.get("ammo_bm16").get())
            && stack.m_41720_() instanceof AmmoItem ammo
            && ammo.consumeRound(stack, player);
    }

    private static ItemStack bullet(int count) {
        return new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(DEFINITION.bulletId).get(), count);
    }

    /**
     * Marks the inventory changed, pushes changes for both the inventory menu and the open
     * container menu, then sends the handling state stamped with the given tick.
     */
    private static void sync(ServerPlayer player, ItemStack weapon, long now) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        LastDaysNetwork.sendHandlingState(player, weapon, now);
    }

    private BreakActionWeaponMechanics() {
    }
}
