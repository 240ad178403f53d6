/*
 * Runs a scripted, client-driven check over each weapon in the animation catalog when the
 * lastdays.weaponLiveRegression property is true, and stays idle otherwise. tick() steps a
 * per-weapon phase machine through advance() and next(). server() queues inventory and magazine
 * seeding on the integrated server and holds the machine through the waiting flag until the client
 * thread hears back. Render callbacks feed frame() and arm(), which compare each pose against the
 * previous one, measured relative to the inverse camera matrix that beginFrame() must set first.
 * finish() writes a JSON report and a console summary.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.combat.WeaponActionManager;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.combat.WeaponHandlingDefinition;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.combat.WeaponMechanics;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.WeaponInputPacket;
import com.torvatia.lastdays.registry.LDItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.LevelResource;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Drives every catalogued weapon through all phases and asserts actual rendered-output invariants. */
public final class WeaponLiveRegression {
    /**
     * Read once at class load; when false, every entry point returns immediately.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.weaponLiveRegression");
    /**
     * Filled on the first usable tick from the catalog resource; index points into it, and each
     * step of the run reads the current name through WEAPONS.get(index).
     */
    private static final List<String> WEAPONS = new ArrayList<>();
    private static final JsonObject REPORT = new JsonObject();
    /**
     * Failure messages from both threads; any entry makes the final report say passed=false.
     */
    private static final List<String> ERRORS = new ArrayList<>();
    /**
     * Wall-clock gaps in milliseconds between consecutive weapon frames, pooled over all weapons
     * and sorted in finish() for the percentiles.
     */
    private static final List<Double> FRAME_MS = new ArrayList<>();
    /**
     * Snapshot of one arm's last rendered pose, with the action clock reading used to check that
     * animation time tracks real time.
     */
    private record ArmFrame(String weapon, UUID identity, String action, Vector3f position, Quaternionf rotation, long nanos, float actionSeconds) {}
    /**
     * Keyed by the left flag, so each arm is compared only with its own previous frame.
     */
    private static final Map<Boolean, ArmFrame> ARMS = new HashMap<>();
    /**
     * Action names seen during the current phase only; advance() records them and then clears
     * them.
     */
    private static final Set<String> PHASE_ACTIONS = new TreeSet<>();
    /**
     * JSON row of the weapon under test; null until the first weapon starts, which keeps frame()
     * and shot() inert during warmup.
     */
    private static JsonObject row;
    /**
     * -1 means warmup is still counting down; next() pre-increments it.
     */
    private static int index = -1;
    private static int phase;
    private static int tick;
    private static int limit;
    /**
     * True while a server() task is pending; tick() does nothing until the client-side completion
     * clears it.
     */
    private static boolean waiting;
    private static boolean done;
    /**
     * Holds the option value that tick() overwrites, so finish() can put it back; it is captured
     * only on the first pass.
     */
    private static Boolean previousPauseOnLostFocus;
    private static int warmupTicks;
    private static boolean noMagazine() {
        return System.getProperty("lastdays.weaponLiveMode", "").equals("no-magazine");
    }

    /**
     * True unless the mode is equip-with-mechanisms, and even in that mode true for weapon_bm16
     * and weapon_crossbow. It reads WEAPONS.get(index) only in that mode, so index must then be
     * valid.
     */
    private static boolean fullCycle() {
        return !"equip-with-mechanisms".equals(System.getProperty("lastdays.weaponLiveMode", ""))
                || WEAPONS.get(index).equals("weapon_bm16") || WEAPONS.get(index).equals("weapon_crossbow");
    }
    private static String lastWeapon = "";
    private static String lastAction = "";
    private static UUID lastIdentity;
    /**
     * Shared between beginFrame() and the pose callbacks, so each frame's poses use the camera
     * matrix from that same frame.
     */
    private static final Matrix4f CAMERA_FRAME_INVERSE = new Matrix4f();
    private static Vector3f lastPoint;
    private static Quaternionf lastRotation;
    private static long lastFrame;
    private static int frames;
    private static int shots;
    static void beginFrame(Matrix4f cameraFrame) {
        if (ENABLED && !done) CAMERA_FRAME_INVERSE.set(cameraFrame).invert();
    }
    private static final Set<String> ACTIONS = new TreeSet<>();
    private static double maxBoundaryTranslation;
    private static double maxBoundaryAngle;
    /**
     * Set on the client thread when a reseed is queued. server()'s completion task consumes it, so
     * the reload packet goes out only after the new state is on the stack.
     */
    private static boolean requestReloadAfterSeed;

    private WeaponLiveRegression() {}

    /**
     * Called each client tick. It builds the weapon list, waits out warmup, then drives inputs for
     * the current phase and calls advance() once tick reaches limit.
     */
    public static void tick() {
        if (!ENABLED || done) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skips the tick while the player, the level or the integrated server is null, or while
        // f_91080_ is set; none of these cases counts toward tick.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                || mc.f_91080_ != null) return;
        // Only a world folder named exactly "Weapon Lab Regression" is accepted; any other name
        // sets done, so the run never restarts in that session.
        if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize()
                .getFileName().toString().equals("Weapon Lab Regression")) {
            done = true;
            System.err.println("WEAPON_LIVE_REFUSED: use the disposable Weapon Lab Regression world");
            return;
        }
        if (previousPauseOnLostFocus == null) previousPauseOnLostFocus = mc.f_91066_.f_92126_;
        mc.f_91066_.f_92126_ = false;
        if (WEAPONS.isEmpty()) {
            JsonObject catalog = WeaponAnimationCatalog.readResource("viewmodels/weapon-animation-catalog.json");
            // Both catalog sections are scanned. A non-empty comma-separated filter keeps only
            // exact item matches, and no-magazine mode also drops the crossbow and the bm16.
            for (String section : new String[] { "items", "experimentalItems" })
                for (String item : catalog.getAsJsonObject(section).keySet())
                    if ((System.getProperty("lastdays.weaponLiveFilter", "").isEmpty()
                            || Arrays.asList(System.getProperty("lastdays.weaponLiveFilter").split(",")).contains(item))
                            && !(noMagazine() && (item.equals("weapon_crossbow") || item.equals("weapon_bm16"))))
                        WEAPONS.add(item);
            REPORT.addProperty("source", "Actual Forge client hand render, integrated server, normal input packets; disposable copied world");
            REPORT.addProperty("jumpThresholds", "Same weapon UUID only; 25mm tolerance + 5m/s weapon or 10m/s arm movement; action clock <=1.35x real elapsed time. Poses are measured relative to the current hand camera frame, excluding player look/view bob. These detect discontinuities, not aesthetic quality.");
            REPORT.add("weapons", new JsonObject());
            // Returns after loading, so the 80-tick countdown starts on the next tick.
            warmupTicks = 80; return;
        }
        // Each warmup tick decrements the counter; the tick it reaches zero starts weapon 0.
        if (index < 0) { if (--warmupTicks <= 0) next(); return; }
        if (waiting) return;

        tick++;
        // For example, in phase 1 with limit 25, the mapping is held for ticks 1–4, a type-0 input
        // packet goes out with true at tick 1 and false at tick 5, and 20 idle ticks follow.
        if (phase == 1 || (noMagazine() && phase == 3)) {
            mc.f_91066_.f_92096_.m_7249_(tick <= 4);
            if (tick == 1 || tick == 5) LastDaysNetwork.CHANNEL.sendToServer(new WeaponInputPacket((byte) 0, tick == 1));
        }
        // Phase 4 holds the other mapping for the first 25 of its 32 ticks.
        if (phase == 4) mc.f_91066_.f_92095_.m_7249_(tick <= 25);
        if (tick >= limit) advance();
    }

    /**
     * Closes the previous weapon's row with its coverage checks, then resets all per-weapon state
     * and queues seeding for the next weapon.
     */
    private static void next() {
        if (index >= 0) {
            row.addProperty("renderedFrames", frames);
            row.addProperty("shotVisuals", shots);
            row.add("actions", new Gson().toJsonTree(ACTIONS));
            row.addProperty("maxActionBoundaryTranslationMetres", maxBoundaryTranslation);
            row.addProperty("maxActionBoundaryAngleDegrees", maxBoundaryAngle);
            // A weapon fails if it had fewer than 20 frames, no shot callback, no reload-type
            // action in a full cycle, or, in no-magazine mode, no action ending in _no_magazine.
            if (frames < 20) ERRORS.add(WEAPONS.get(index) + ": insufficient live render coverage");
            if (noMagazine() && ACTIONS.stream().noneMatch(a -> a.endsWith("_no_magazine")))
                ERRORS.add(WEAPONS.get(index) + ": first-load clip not rendered");
            if (shots == 0) ERRORS.add(WEAPONS.get(index) + ": no shot visual received");
            if (fullCycle() && ACTIONS.stream().noneMatch(a -> a.startsWith("reload") || a.equals("load_arrow")))
                ERRORS.add(WEAPONS.get(index) + ": reload was not rendered");
            System.out.println("WEAPON_LIVE_DONE " + WEAPONS.get(index) + " frames=" + frames
                    + " shots=" + shots + " actions=" + ACTIONS
                    + " boundary=" + maxBoundaryTranslation + "/" + maxBoundaryAngle);
        }
        // Pre-increment: once it reaches the list size, the report is written and no new row is
        // started.
        if (++index == WEAPONS.size()) { finish(); return; }
        shots = 0; frames = 0; ACTIONS.clear(); ARMS.clear(); PHASE_ACTIONS.clear(); maxBoundaryAngle = maxBoundaryTranslation = 0.0D;
        lastPoint = null; lastRotation = null; lastFrame = 0L; lastAction = ""; lastWeapon = ""; lastIdentity = null;
        row = new JsonObject();
        row.addProperty("cycle", fullCycle() ? "full" : "equip/fire/interrupt/return");
        REPORT.getAsJsonObject("weapons").add(WEAPONS.get(index), row);
        // Phase 0 is a 30-tick settle, which starts only after the server seeding below clears
        // waiting.
        phase = 0; tick = 0; limit = 30; waiting = true;
        server(p -> {
            // Server side: clears pending weapon actions and the inventory, puts the weapon in
            // slot 0 and another item in slot 1, sets f_35977_ to 0 (phases 7 and 8 toggle it),
            // and seeds a ready or absent magazine.
            WeaponActionManager.clear(p); p.m_150109_().m_6211_(); p.m_150109_().f_35977_ = 0;
            ItemStack weapon = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(WEAPONS.get(index)).get());
            p.m_150109_().m_6836_(0, weapon); p.m_150109_().m_6836_(1, new ItemStack(Items.f_42398_));
            p.m_150110_().f_35934_ = true; p.m_150110_().f_35937_ = false; p.m_146926_(-20.0F); p.m_146922_(0.0F);
            seed(p, weapon, noMagazine() ? "absent" : "ready");
        });
        System.out.println("WEAPON_LIVE_BEGIN " + WEAPONS.get(index));
    }

    /**
     * Ends the current phase: releases both mappings, records and checks the actions seen, then
     * picks the next phase and sets it up.
     */
    private static void advance() {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92096_.m_7249_(false); mc.f_91066_.f_92095_.m_7249_(false);
        row.add("phase" + phase + "Actions", new Gson().toJsonTree(PHASE_ACTIONS));
        // Phase 2 must always show an action; phases 3 and 5 must as well unless in no-magazine
        // mode.
        if ((phase == 2 || (!noMagazine() && (phase == 3 || phase == 5))) && PHASE_ACTIONS.isEmpty())
            ERRORS.add(WEAPONS.get(index) + ": phase " + phase + " action was not rendered");
        PHASE_ACTIONS.clear();
        tick = 0; phase++;
        // The two modes exclude each other. No-magazine runs phases 0, 2, 3, 4, 7, 8;
        // equip-with-mechanisms for other weapons runs 0, 1, 4, 7, 8; otherwise 0 through 8 run.
        // Phase 9 falls to default and moves on to the next weapon.
        if (noMagazine() && phase == 1) phase = 2;
        else if (noMagazine() && phase == 5) phase = 7;
        if (!fullCycle() && phase == 2) phase = 4;
        else if (!fullCycle() && phase == 5) phase = 7;
        switch (phase) {
            // Manual-bolt weapons, the crossbow and the bm16 get 70 ticks, enough to cycle after
            // firing; the rest get 25.
            case 1 -> { limit = WeaponAnimationCatalog.manualBoltEnabled(WEAPONS.get(index)) || WEAPONS.get(index).equals("weapon_crossbow") || WEAPONS.get(index).equals("weapon_bm16") ? 70 : 25; }
            case 2 -> { limit = duration(noMagazine() ? "reload_empty_no_magazine" : "reload_tactical") + 20; reload(); }
            case 3 -> {
                // In no-magazine mode phase 3 is a firing phase driven by tick(). Otherwise the
                // weapon is reseeded empty, and the reload is sent after the seed through the flag
                // set below.
                if (noMagazine()) limit = WeaponAnimationCatalog.manualBoltEnabled(WEAPONS.get(index)) ? 70 : 25;
                else { limit = duration("reload_empty") + 15; waiting = true; server(p -> seed(p, p.m_21205_(), "empty")); }
            }
            case 4 -> limit = 32;
            case 5 -> { limit = duration("clear_jam") + 15;
                        // The crossbow skips the jam phase: it moves straight to phase 6 with an
                        // empty reseed and a queued reload. The break leaves the switch before the
                        // jam seed.
                        if (WEAPONS.get(index).equals("weapon_crossbow")) { phase = 6; limit = 20; waiting = true; requestReloadAfterSeed = true; server(p -> seed(p, p.m_21205_(), "empty")); break; }
                        waiting = true; server(p -> seed(p, p.m_21205_(), "jam")); }
            case 6 -> { limit = 20;
                        // Break-action and crossbow weapons need an empty reseed before phase 6's
                        // reload; others reload straight away.
                        if (WEAPONS.get(index).equals("weapon_bm16") || WEAPONS.get(index).equals("weapon_crossbow")) { waiting = true; requestReloadAfterSeed = true; server(p -> seed(p, p.m_21205_(), "empty")); }
                        else reload(); }
            case 7 -> { limit = 20; mc.f_91074_.m_150109_().f_35977_ = 1; }
            case 8 -> { limit = 20; mc.f_91074_.m_150109_().f_35977_ = 0; }
            default -> next();
        }
        // Runs after the switch so phases 3 and 5 both queue their reload. It is set on the client
        // thread before server()'s completion task can run there.
        if (!noMagazine() && (phase == 3 || phase == 5)) requestReloadAfterSeed = true;
    }

    /**
     * The crossbow uses a fixed 90 ticks; other weapons take the clip's duration from their
     * handling definition, so a missing clip fails there.
     */
    private static int duration(String clip) {
        String item = WEAPONS.get(index);
        if (item.equals("weapon_crossbow")) return 90;
        return WeaponHandlingDefinition.forItem(item).clip(clip).durationTicks();
    }
    private static void reload() { LastDaysNetwork.CHANNEL.sendToServer(new WeaponInputPacket((byte) 2, true)); }

    /**
     * Runs the action on the server thread against the player found by UUID, then syncs the
     * inventory and handling state. Exceptions are recorded as errors. The completion task runs
     * even after a failure, so waiting is always cleared and the run never stalls.
     */
    private static void server(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.m_91087_();
        UUID id = mc.f_91074_.m_20148_();
        mc.m_91092_().execute(() -> {
            try {
                ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(id);
                action.accept(p); p.m_150109_().m_6596_(); p.f_36096_.m_38946_();
                LastDaysNetwork.sendHandlingState(p, p.m_21205_(), p.m_284548_().m_46467_());
            } catch (Exception e) { synchronized (ERRORS) { ERRORS.add(WEAPONS.get(index) + ": " + e); } e.printStackTrace(); }
            mc.execute(() -> { waiting = false; if (requestReloadAfterSeed) { requestReloadAfterSeed = false; reload(); } });
        });
    }

    /**
     * Mode is ready, empty, jam or absent. Chamber is true only for ready and jam, and Jammed only
     * for jam. Each branch also puts a 32- or 8-count reserve stack in slot 40.
     */
    private static void seed(ServerPlayer p, ItemStack weapon, String mode) {
        WeaponMechanics.cancel(p, weapon); CompoundTag state = WeaponMagazineState.edit(weapon);
        state.m_128473_("Action"); WeaponMagazineState.ensureId(weapon);
        state.m_128379_("Jammed", mode.equals("jam")); state.m_128379_("Chamber", !mode.equals("empty") && !mode.equals("absent"));
        state.m_128379_("SpentCase", false); state.m_128405_("BoltPhase", 0); state.m_128405_("FeedState", 0);
        String item = ((WeaponItem) weapon.m_41720_()).itemId();
        if ("weapon_crossbow".equals(item)) { state.m_128379_("CrossbowCocked", !mode.equals("empty")); WeaponMagazineState.put(state, "ArrowLoaded", mode.equals("empty") ? ItemStack.f_41583_ : new ItemStack(Items.f_42412_)); p.m_150109_().m_6836_(40, new ItemStack(Items.f_42412_, 32)); }
        else if ("weapon_bm16".equals(item)) { state.m_128385_("BreakChambers", mode.equals("empty") ? new int[] {0,0} : mode.equals("jam") ? new int[] {3, 1} : new int[] {1,1}); state.m_128379_("BreakOpen", false); state.m_128405_("NextBarrel", 0); p.m_150109_().m_6836_(40, new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("bullet_slug").get(), 32)); }
        else { WeaponHandlingDefinition definition = WeaponHandlingDefinition.forItem(item); ItemStack magazine = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(definition.magazineIds.get(0)).get());
            // Empty calls m_41721_ with m_41776_(); other modes pass the smaller of 3 and that
            // value.
            if (mode.equals("empty")) magazine.m_41721_(magazine.m_41776_()); else magazine.m_41721_(Math.min(3, magazine.m_41776_()));
            WeaponMagazineState.put(state, "Magazine", mode.equals("absent") ? ItemStack.f_41583_ : magazine);
            p.m_150109_().m_6836_(40, new ItemStack(magazine.m_41720_(), 8)); }
    }
    static boolean enabled() { return ENABLED && !done; }
    public static void shot() { if (ENABLED && !done && row != null) shots++; }
    /**
     * Counts frames and actions for the current weapon, then checks the iron-sight rear point and
     * the rotation for jumps between consecutive frames.
     */
    static void frame(ItemStack stack, Matrix4f matrix, WeaponPresentationProfile profile) {
        if (!ENABLED || done || row == null || !(stack.m_41720_() instanceof WeaponItem weapon)
                || !weapon.itemId().equals(WEAPONS.get(index))) return;
        UUID identity = WeaponMagazineState.id(stack);
        // Left-multiplying by the inverse camera matrix removes player look and view bob from the
        // pose.
        matrix = new Matrix4f(CAMERA_FRAME_INVERSE).mul(matrix);
        frames++; String action = ClientWeaponHandling.state(stack).m_128461_("Action");
        if (!action.isEmpty()) { ACTIONS.add(action); PHASE_ACTIONS.add(action); }
        // The first frame after a reset gets dt 0, which both jump checks below exclude.
        long now = System.nanoTime(); double dt = lastFrame == 0 ? 0 : (now - lastFrame) / 1_000_000_000.0D;
        if (dt > 0) FRAME_MS.add(dt * 1000.0D);
        JsonArray rear = profile.data().getAsJsonObject("sights").getAsJsonObject("IRON").getAsJsonArray("rear");
        Vector3f point = matrix.transformPosition(new Vector3f(rear.get(0).getAsFloat()/16.0F, rear.get(1).getAsFloat()/16.0F, rear.get(2).getAsFloat()/16.0F));
        Quaternionf rotation = matrix.getUnnormalizedRotation(new Quaternionf()).normalize();
        if (!matrix.isFinite()) ERRORS.add(weapon.itemId() + ": non-finite rendered matrix");
        // Only action changes on the same weapon instance with frames under 50 ms apart count. At
        // dt=0.016 the limits are 0.025+0.08=0.105 m and 5+11.52=16.52°.
        if (lastPoint != null && dt > 0 && dt < 0.05D && weapon.itemId().equals(lastWeapon)
                && Objects.equals(identity, lastIdentity) && !action.equals(lastAction)) {
            double translation = point.distance(lastPoint);
            // Rotation angle is 2·acos(|dot|). The absolute value treats q and -q as the same
            // rotation, and clamping to 1 keeps acos from returning NaN.
            double angle = Math.toDegrees(2.0D * Math.acos(Math.min(1.0F, Math.abs(rotation.dot(lastRotation)))));
            maxBoundaryTranslation = Math.max(maxBoundaryTranslation, translation);
            maxBoundaryAngle = Math.max(maxBoundaryAngle, angle);
            if (translation > 0.025D + dt * 5.0D || angle > 5.0D + dt * 720.0D)
                ERRORS.add(weapon.itemId() + ": abrupt action boundary " + lastAction + " -> " + action
                        + " " + translation + "m / " + angle + "deg");
        }
        // Same frame-gap and identity rules, applied to every frame whatever the action, with a 5
        // m/s allowance.
        if (lastPoint != null && dt > 0 && dt < 0.05D && weapon.itemId().equals(lastWeapon)
                && Objects.equals(identity, lastIdentity)) {
            double step = point.distance(lastPoint);
            String key = "maxConsecutiveFrameTranslationMetres";
            row.addProperty(key, Math.max(row.has(key) ? row.get(key).getAsDouble() : 0.0D, step));
            if (step > 0.025D + dt * 5.0D) ERRORS.add(weapon.itemId() + ": consecutive render frame jump " + step + "m in "
                    + dt + "s phase=" + phase + " tick=" + tick + " action=" + action + " previous=" + lastAction);
        }
        lastPoint = point; lastRotation = rotation; lastFrame = now; lastWeapon = weapon.itemId(); lastIdentity = identity; lastAction = action;
    }
    /**
     * Tracks one arm's shoulder-offset point (0, 0.65, 0) and rotation in camera space, checking
     * frame steps, action-change steps and the action clock.
     */
    static void arm(ItemStack stack, boolean left, Matrix4f matrix) {
        if (!ENABLED || done || row == null || index < 0 || !(stack.m_41720_() instanceof WeaponItem weapon)
                || !weapon.itemId().equals(WEAPONS.get(index))) return;
        matrix = new Matrix4f(CAMERA_FRAME_INVERSE).mul(matrix);
        String action = ClientWeaponHandling.state(stack).m_128461_("Action"); long now = System.nanoTime();
        float seconds = action.isEmpty() ? 0.0F : ClientWeaponHandling.presentationSeconds(stack, Minecraft.m_91087_().m_91296_());
        Vector3f point = matrix.transformPosition(new Vector3f(0.0F, 0.65F, 0.0F));
        Quaternionf rotation = matrix.getUnnormalizedRotation(new Quaternionf()).normalize();
        if (!matrix.isFinite()) ERRORS.add(weapon.itemId() + ": non-finite arm matrix");
        // put() returns this side's previous snapshot, so each arm is compared with itself.
        ArmFrame previous = ARMS.put(left, new ArmFrame(weapon.itemId(), WeaponMagazineState.id(stack), action, point, rotation, now, seconds));
        if (previous != null && previous.weapon().equals(weapon.itemId())
                && Objects.equals(previous.identity(), WeaponMagazineState.id(stack)) && now - previous.nanos() < 50_000_000L) {
            double step = point.distance(previous.position()); double dt = (now - previous.nanos()) / 1_000_000_000.0D;
            // Checks that the action clock does not outrun real time. For example, 0.05 s of
            // action time over 0.02 s of real time gives 2.5, above the 1.35 limit. Gaps of 2 ms
            // or less are skipped to avoid tiny denominators.
            if (!action.isEmpty() && action.equals(previous.action()) && dt > 0.002D) {
                double ratio = (seconds - previous.actionSeconds()) / dt;
                if (ratio > 1.35D) ERRORS.add(weapon.itemId() + ": action clock jumped " + ratio + "x wall time");
            }
            String key = (left ? "left" : "right") + "ArmMaxFrameTranslationMetres";
            row.addProperty(key, Math.max(row.has(key) ? row.get(key).getAsDouble() : 0.0D, step));
            // The arm allowance is 10 m/s: at dt=0.02 the limit is 0.025+0.2=0.225 m.
            if (step > 0.025D + dt * 10.0D) ERRORS.add(weapon.itemId() + ": consecutive arm frame jump " + step
                    + "m phase=" + phase + " tick=" + tick + " action=" + action + " previous=" + previous.action()
                    + " seconds=" + previous.actionSeconds() + " -> " + seconds + " dt=" + (now - previous.nanos()) / 1_000_000_000.0D);
        }
        // The boundary check repeats the weapon-boundary rule for arms, with the same 720°/s
        // angular allowance.
        if (previous != null && previous.weapon().equals(weapon.itemId())
                && Objects.equals(previous.identity(), WeaponMagazineState.id(stack))
                && !previous.action().equals(action) && now - previous.nanos() < 50_000_000L) {
            double distance = point.distance(previous.position());
            double angle = Math.toDegrees(2.0D * Math.acos(Math.min(1.0F, Math.abs(rotation.dot(previous.rotation())))));
            String side = left ? "left" : "right";
            String key = side + "ArmMaxBoundaryMetres";
            row.addProperty(key, Math.max(row.has(key) ? row.get(key).getAsDouble() : 0.0D, distance));
            if (distance > 0.025D + 10.0D * (now - previous.nanos()) / 1_000_000_000.0D
                    || angle > 5.0D + 720.0D * (now - previous.nanos()) / 1_000_000_000.0D)
                ERRORS.add(weapon.itemId() + ": " + side + " arm boundary jump " + distance + "m / " + angle + "deg");
        }
    }
    private static void finish() {
        done = true; Minecraft mc = Minecraft.m_91087_(); mc.f_91066_.f_92096_.m_7249_(false); mc.f_91066_.f_92095_.m_7249_(false);
        FRAME_MS.sort(Double::compare); REPORT.add("errors", new Gson().toJsonTree(ERRORS)); REPORT.addProperty("passed", ERRORS.isEmpty());
        REPORT.addProperty("frameCount", FRAME_MS.size());
        // Nearest-rank percentiles on the sorted list: with 200 samples, P50 is index 100 and P99
        // index 198.
        if (!FRAME_MS.isEmpty()) { REPORT.addProperty("frameMsP50", FRAME_MS.get(FRAME_MS.size()/2)); REPORT.addProperty("frameMsP99", FRAME_MS.get((int)(FRAME_MS.size()*0.99D))); }
        // Written next to the path in f_91069_. An I/O failure is rethrown unchecked, so the
        // console summary and the option restore below do not run.
        try { Path path = mc.f_91069_.toPath().resolve("weapon-live-regression.json"); Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(REPORT)); } catch (Exception e) { throw new IllegalStateException(e); }
        System.out.println("WEAPON_LIVE_COMPLETE passed=" + ERRORS.isEmpty() + " errors=" + ERRORS);
        if (previousPauseOnLostFocus != null) mc.f_91066_.f_92126_ = previousPauseOnLostFocus;
        mc.m_91395_();
    }
}
