/*
 * Keeps client copies of server-sent weapon state, keyed by weapon UUID, and turns them into
 * animation poses, magazine stacks and blended presentation matrices for rendering. receive stores
 * each snapshot with the player's tick count and cancels local predicted motion for the held
 * weapon, while state prefers a snapshot over the stack's own stored state. pose lays a hammer
 * pose over a base pose, which is either an idle shape or a clip sampled from a per-item rig.
 * transition feeds that pose to one shared runtime, which is rebuilt when the rig changes.
 * ensureContext clears clocks and presentation whenever binding the snapshot store to the current
 * player and level returns true.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.BeltFeedState;
import com.torvatia.lastdays.animation.WeaponHammerPose;
import com.torvatia.lastdays.animation.WeaponHandlingRig;
import com.torvatia.lastdays.animation.WeaponHandlingRuntime;
import com.torvatia.lastdays.animation.WeaponKeyframeEdits;
import com.torvatia.lastdays.animation.WeaponMechanismPose;
import com.torvatia.lastdays.animation.WeaponPresentationClock;
import com.torvatia.lastdays.animation.WeaponPresentationOwner;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.CrossbowWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.combat.WeaponHandlingDefinition;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.registry.LDItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Bridges server-owned weapon state to the client-side weapon presentation. */
public final class ClientWeaponHandling {
    /**
     * Snapshots received from the server, looked up by weapon UUID in state and
     * presentationSeconds.
     */
    private static final WeaponHandlingSnapshots SNAPSHOTS = new WeaponHandlingSnapshots();
    /**
     * Fallback handling data for items without a presentation profile; it is also the source of
     * transitionDuration for every runtime built in transition.
     */
    private static final JsonObject DATA = LegacyJsonModel.readJson(WeaponAnimationCatalog.family("ak545").handling());
    public static final WeaponHandlingRig RIG = new WeaponHandlingRig(DATA);
    /**
     * Rigs cached by item path, each built from the edits object stored under the same key in
     * EDIT_KEYS.
     */
    private static final Map<String, WeaponHandlingRig> RIGS = new HashMap<>();
    private static final Map<String, JsonObject> EDIT_KEYS = new HashMap<>();
    /**
     * One runtime is shared by all weapons; actionRig records which rig it was built for, so
     * switching rigs replaces it.
     */
    private static WeaponHandlingRig actionRig;
    private static WeaponHandlingRuntime runtime;

    /**
     * Clears the caches and prebuilds rigs for catalog entries that have a registered item and a
     * presentation profile, skipping crossbow mechanisms.
     */
    static void warmUp() {
        RIGS.clear();
        EDIT_KEYS.clear();
        actionRig = null;
        resetPresentation();
        for (var entry : LegacyWeaponCatalog.entries()) {
            var item = LDItems.ITEMS_BY_NAME.get(entry.item());
            if (item == null || WeaponPresentationProfile.forItem(entry.item()) == null
                    || WeaponAnimationCatalog.mechanism(entry.item()).equals("crossbow")) continue;
            rig(new ItemStack(item.get()));
        }
    }

    private ClientWeaponHandling() {
    }

    /**
     * Identifies one run of an action, so restarting the same action with a new StartTick counts
     * as a new action for clocks and the runtime.
     */
    private record ActionKey(String action, long started) {
    }

    /**
     * ensureContext runs first so a player or level change drops stale data before anything is
     * stored. When the weapon is the main-hand item and an Action is set, the server's action
     * replaces local prediction: inspection is cancelled, then the bolt cycle for cycle_bolt on a
     * manual-bolt weapon, and the shot cycle otherwise.
     */
    public static void receive(UUID weapon, CompoundTag state) { var minecraft = Minecraft.m_91087_();
        ensureContext();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        long tick = minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_;
        // The player tick at reception lets presentationSeconds extrapolate elapsed time.
        SNAPSHOTS.receive(weapon, state, tick);
        if (minecraft.f_91074_ != null && weapon.equals(WeaponMagazineState.id(minecraft.f_91074_.m_21205_())) && !state.m_128461_("Action").isEmpty()) {
            ClientWeaponMotion.cancelInspection();
            var held = minecraft.f_91074_.m_21205_();
            if (held.m_41720_() instanceof WeaponItem weaponItem
                    && WeaponAnimationCatalog.manualBoltEnabled(weaponItem.itemId())
                    && state.m_128461_("Action").equals("cycle_bolt")) {
                ClientWeaponMotion.cancelBoltCycle();
            } else {
                ClientWeaponMotion.cancelShotCycle();
            }
        }
    }

    /**
     * The stack's own stored state is used only when no snapshot exists for its UUID.
     */
    public static CompoundTag state(ItemStack stack) {
        ensureContext();
        var snapshot = SNAPSHOTS.get(WeaponMagazineState.id(stack));
        return snapshot == null ? WeaponMagazineState.read(stack) : snapshot.state();
    }

    /**
     * True whenever any Action name is set.
     */
    public static boolean busy(ItemStack stack) {
        return !state(stack).m_128461_("Action").isEmpty();
    }

    /**
     * A null pose means the installed magazine. Otherwise the pose owner picks the slot: installed
     * to Magazine, old to Detached, new to Incoming, anything else to an empty stack. An empty
     * Incoming for "new" falls back to Reserved.
     */
    public static ItemStack magazine(ItemStack stack, WeaponHandlingRig.Pose pose) {
        var state = state(stack);
        if (pose == null) return WeaponMagazineState.stack(state, "Magazine");
        String slot = switch (pose.owner()) {
            case "installed" -> "Magazine";
            case "old" -> "Detached";
            case "new" -> "Incoming";
            default -> "";
        };
        var result = slot.isEmpty() ? ItemStack.f_41583_ : WeaponMagazineState.stack(state, slot);
        return result.m_41619_() && "new".equals(pose.owner())
                ? WeaponMagazineState.stack(state, "Reserved") : result;
    }

    /**
     * Adds a hammer value only when a profile exists and enables hammer poses. Break-action
     * weapons use the mask from their state when idle and BreakVisualHammerMask during an action.
     * Other weapons give 1 or 0: when idle, HammerCocked if that key is present, else Chamber;
     * during an action, HadHammerCocked. For example, an idle weapon with no HammerCocked key and
     * Chamber true gives 1.
     */
    public static WeaponHandlingRig.Pose pose(ItemStack stack, float partialTick) {
        var base = basePose(stack, partialTick);
        var key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        var profile = key == null ? null : WeaponPresentationProfile.forItem(key.m_135815_());
        if (profile == null || !WeaponHammerPose.enabled(profile.handlingData())) return base;
        var state = state(stack);
        String action = state.m_128461_("Action");
        boolean breakAction = BreakActionWeaponMechanics.supports(stack);
        int hammer = breakAction
                ? action.isEmpty() ? BreakActionWeaponMechanics.hammerMask(state)
                        : state.m_128451_("BreakVisualHammerMask")
                : ((action.isEmpty()
                ? state.m_128441_("HammerCocked") ? state.m_128471_("HammerCocked")
                        : state.m_128471_("Chamber")
                : state.m_128471_("HadHammerCocked")) ? 1 : 0);
        // A null base becomes an idle pose at the current bolt travel; idle weapons are posed at
        // time 0.
        return WeaponHammerPose.apply(profile.handlingData(),
                base == null ? WeaponHandlingRig.idle(ClientWeaponMotion.boltTravel()) : base,
                hammer, action, action.isEmpty() ? 0.0f : presentationSeconds(stack, partialTick));
    }

    /**
     * Crossbows never get a base pose here. An idle manual bolt resumes at BoltResumeTicks / 20
     * seconds, so 10 ticks gives 0.5. Break actions idle at 35 when open. Belt feed idles with
     * cover at -70 when open and feedBelt at 6 when unseated.
     */
    private static WeaponHandlingRig.Pose basePose(ItemStack stack, float partialTick) {
        if (CrossbowWeaponMechanics.supports(stack)) return null;
        var state = state(stack);
        String action = state.m_128461_("Action");
        if (action.isEmpty()) {
            if (WeaponHandlingDefinition.forWeapon(stack).manualBolt) {
                return rig(stack).manualBoltIdle(state.m_128451_("BoltResumeTicks") / 20.0f);
            }
            if (BreakActionWeaponMechanics.supports(stack)) {
                return WeaponHandlingRig.idle(state.m_128471_("BreakOpen") ? 35.0f : 0.0f);
            }
            if (WeaponHandlingDefinition.forWeapon(stack).beltFeed) {
                var idle = WeaponHandlingRig.idle(0.0f);
                int feed = state.m_128451_("FeedState");
                return new WeaponHandlingRig.Pose(idle.weapon(), idle.magazine(), idle.handOffset(),
                        idle.handBind(), idle.handOrientation(), idle.bolt(), idle.handTarget(), idle.nextTarget(),
                        idle.targetBlend(), idle.owner(), idle.grip(),
                        Map.of("cover", BeltFeedState.open(feed) ? -70.0F : 0.0F,
                                "feedBelt", BeltFeedState.unseated(feed) ? 6.0F : 0.0F));
            }
            return null;
        }
        // An action without a clip in the handling definition gives no base pose.
        if (WeaponHandlingDefinition.forWeapon(stack).clip(action) == null) return null;
        return rig(stack).sample(action, presentationSeconds(stack, partialTick),
                state.m_128471_("BreakOpen") || BeltFeedState.open(state.m_128451_("FeedState")));
    }

    /**
     * Without a snapshot, elapsed ticks are level time minus StartTick plus partialTick. With one,
     * they are presentationTicks plus player ticks since reception plus partialTick: 12 received
     * at tick 100, now 103, partial 0.5 gives 15.5 ticks, or 0.775 seconds before the clock
     * samples it.
     */
    public static float presentationSeconds(ItemStack weapon, float partialTick) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return 0.0f;
        var state = state(weapon);
        var snapshot = SNAPSHOTS.get(WeaponMagazineState.id(weapon));
        float ticks = snapshot == null ? minecraft.f_91073_.m_46467_() - state.m_128454_("StartTick") + partialTick
                : snapshot.presentationTicks() + (minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_)
                - snapshot.receivedTick() + partialTick;
        UUID id = WeaponMagazineState.id(weapon);
        String actionId = state.m_128461_("Action");
        // Going idle discards the weapon's clock, so the next action starts with a fresh one.
        if (actionId.isEmpty()) { CLOCKS.remove(id); return 0.0f; }
        var clock = CLOCKS.computeIfAbsent(id, ignored -> new WeaponPresentationClock());
        return (float) clock.sample(new ActionKey(actionId, state.m_128454_("StartTick")),
                Math.max(0.0f, ticks) / 20.0f, System.nanoTime(), minecraft.m_91104_());
    }

    /**
     * Access-ordered map that evicts the least recently used clock once more than 64 are held.
     */
    private static final Map<UUID, WeaponPresentationClock> CLOCKS =
            new LinkedHashMap<>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<UUID, WeaponPresentationClock> eldest) {
                    return size() > 64;
                }
            };
    /**
     * nanoTime of the previous transition call; 0 makes the next delta 0.
     */
    private static long presentationNanos;

    /**
     * Returns -1 without a player; otherwise the slot is resolved from the selected slot, the
     * container size and each slot's weapon UUID.
     */
    static int presentationSlot(ItemStack weapon) {
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null) return -1;
        var inv = player.m_150109_();
        return WeaponPresentationOwner.renderedSlot(WeaponMagazineState.id(weapon), inv.f_35977_,
                inv.m_6643_(), slot -> WeaponMagazineState.id(inv.m_8020_(slot)));
    }

    public record Presentation(Matrix4f weaponDelta, Matrix4f supportDelta, Matrix4f gripDelta,
            WeaponHandlingRig.Result solved) {}

    /**
     * The owner carries the stack itself only when it has no UUID. The action key is passed only
     * when there is a pose and an Action is set.
     */
    public static Presentation transition(ItemStack stack,
            WeaponHandlingRig.Pose pose, Matrix4f basePlan, Matrix4f baseSupport, Matrix4f baseGrip) {
        var minecraft = Minecraft.m_91087_();
        UUID item = WeaponMagazineState.id(stack);
        var state = state(stack);
        var owner = new WeaponPresentationOwner(minecraft.f_91074_, minecraft.f_91073_, item,
                presentationSlot(stack), item == null ? stack : null);
        Object action = pose != null && !state.m_128461_("Action").isEmpty()
                ? new ActionKey(state.m_128461_("Action"), state.m_128454_("StartTick")) : null;
        long now = System.nanoTime();
        // The delta is in seconds, so 16,666,667 ns gives about 0.0167; it is 0 on the first call
        // or when the client flag is set.
        double dt = presentationNanos == 0L || minecraft.m_91104_() ? 0.0 : (now - presentationNanos) / 1_000_000_000.0;
        presentationNanos = now;
        var rig = rig(stack);
        if (runtime == null || actionRig != rig) {
            actionRig = rig;
            runtime = new WeaponHandlingRuntime(rig, DATA.get("transitionDuration").getAsDouble());
        }
        var frame = runtime.sample(owner, action, pose, basePlan, baseSupport, baseGrip, dt);
        // The result is null only when there is no pose and no assemblies.
        var result = pose == null && frame.assemblies().isEmpty() ? null
                : new WeaponHandlingRig.Result(frame.weapon(), frame.support(),
                frame.magazine(), frame.bolt(), frame.assemblies());
        return new Presentation(frame.weaponDelta(), frame.supportDelta(), frame.gripDelta(), result);
    }

    /**
     * Zeroing presentationNanos makes the next transition use a zero delta.
     */
    public static void resetPresentation() {
        ClientCrossbowHandling.reset();
        if (runtime != null) runtime.reset();
        presentationNanos = 0;
    }

    private static void ensureContext() { var minecraft = Minecraft.m_91087_();
        if (SNAPSHOTS.bind(minecraft.f_91074_, minecraft.f_91073_)) {
            CLOCKS.clear();
            resetPresentation();
        }
    }

    /**
     * Full clear, used apart from the context change that ensureContext detects.
     */
    public static void reset() {
        CLOCKS.clear();
        SNAPSHOTS.clear();
        resetPresentation();
    }

    /**
     * Items that are unregistered or have no profile share RIG. A rig is rebuilt when it is
     * missing or the edits object differs by identity, so even an equal but new edits object
     * rebuilds it. If applying the edits throws, the unedited handling data is used. Each rig is
     * prepared before it is cached.
     */
    private static WeaponHandlingRig rig(ItemStack stack) {
        var weaponKey = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (weaponKey == null) return RIG;
        var profile = WeaponPresentationProfile.forItem(weaponKey.m_135815_());
        if (profile == null) return RIG;
        var item = weaponKey.m_135815_();
        var pose = PlayerViewmodelPreferences.weaponPose(item);
        var edits = pose != null && pose.has("animationEdits")
                ? pose.getAsJsonObject("animationEdits") : null;
        if (!RIGS.containsKey(item) || edits != EDIT_KEYS.get(item)) {
            JsonObject data = profile.handlingData();
            try { data = WeaponKeyframeEdits.apply(data, edits); }
            catch (RuntimeException ignored) { }
            WeaponHandlingRig rig = new WeaponHandlingRig(data);
            rig.prepare();
            RIGS.put(item, rig);
            EDIT_KEYS.put(item, edits);
        }
        return RIGS.get(item);
    }

    /** Returns the names of the bolt parts in the weapon's handling rig. */
    public static List<String> boltParts(String item) {
        var profile = WeaponPresentationProfile.forItem(item);
        // Items without a profile read the fallback handling data.
        JsonObject weaponData = profile == null ? DATA : profile.handlingData();
        List<String> parts = new ArrayList<>();
        weaponData.getAsJsonObject("rig").getAsJsonArray("boltParts").forEach(part -> parts.add(part.getAsString()));
        return parts;
    }

    /**
     * Reads the first three numbers of rig.boltTravelAxis, with the same fallback as boltParts.
     */
    public static Vector3f boltTravelAxis(String item) {
        var profile = WeaponPresentationProfile.forItem(item);
        JsonObject weaponData = profile == null ? DATA : profile.handlingData();
        var axis = weaponData.getAsJsonObject("rig").getAsJsonArray("boltTravelAxis");
        return new Vector3f(axis.get(0).getAsFloat(), axis.get(1).getAsFloat(), axis.get(2).getAsFloat());
    }

    /**
     * Builds the bolt's local transform from the rig section for the given travel distance.
     */
    public static Matrix4f boltTransform(String item, float distance) {
        var profile = WeaponPresentationProfile.forItem(item);
        JsonObject weaponData = profile == null ? DATA : profile.handlingData();
        return WeaponMechanismPose.local(weaponData.getAsJsonObject("rig"), distance);
    }
}
