/*
 * Runs a two-client cooperative care, death and pickup check as a per-tick state machine, with
 * host and guest each calling tick with their role. The two sides move in lock-step by writing and
 * polling JSON marker files in a shared directory. On the host, checks that touch server players
 * are queued onto the integrated server through server(), and their results come back to the
 * client thread through complete(), which also moves to the next phase. All state is static, and
 * next() zeroes the tick counter so every ticks threshold counts from entry into the current
 * phase. Once finish or fail sets finished, tick returns at once.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Paired native-client probe for cooperative care, death respawn and drop pickup. */
public final class MultiplayerCareProbe {
    /**
     * Current step of this role: host phases run 0 to 16 and guest phases 0 to 13. The host parks
     * in phase 90 while a server task is pending; no branch matches 90, so the task is not queued
     * twice. complete() then sets the real next phase.
     */
    private static int phase;
    /**
     * Ticks since the last next() call. This count also drives the timeout, so every phase,
     * including the parked phase 90, has its own limit.
     */
    private static int ticks;
    /**
     * Counts guest connection starts. Trace: the first and second disconnects pass the check 1<3
     * and 2<3 and retry, but the third fails, so at most three connections are tried.
     */
    private static int connectionAttempts;
    /**
     * Counts retry passes in host phase 15; a thirteenth pass that still finds drops fails the
     * run.
     */
    private static int pickupTrips;
    private static boolean finished;
    /**
     * Reassigned from the arguments on every tick, together with out, success and failure.
     */
    private static String role;
    private static Path out;
    private static Consumer<Map<String, Object>> success;
    private static Consumer<String> failure;
    /**
     * Insertion-ordered, so the audit JSON keeps the order the checks ran in. The host writes it
     * to disk twice and passes it to finish. The guest only stores remoteDeathSeen here.
     */
    private static final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * NBT-aware item counts of both players taken just before the host's death. Phase 13 compares
     * this to inventories plus drops, and phase 15 compares it to inventories alone after pickup.
     */
    private static Map<String, Integer> beforeDeath;
    /**
     * Host position before death; it becomes the walk target in the first care-pickup-go.json.
     */
    private static Vec3 deathPoint;
    /**
     * Guest withdrawal point chosen by findAway in guest phase 8 and walked to in phase 9.
     */
    private static Vec3 awayPoint;
    /**
     * Entity ids of the death drops, captured in phase 13 so phase 15 can look each one up again.
     */
    private static List<UUID> dropIds = List.of();
    /**
     * Host player object from before death. After respawn the new owner must be a different
     * object, and this object's box, grown by 8, is the area searched for drops.
     */
    private static ServerPlayer previousLife;

    private MultiplayerCareProbe() {}

    /**
     * Entry point called every client tick by both roles. It stores the callbacks and hands
     * control to host() or guest(). Any exception, including a failed require, ends in fail() with
     * the role and phase attached.
     */
    public static void tick(String name, Path directory, Consumer<Map<String, Object>> done,
                            Consumer<String> failed) {
        // Keeps both callbacks from firing again after a result has been reported.
        if (finished) return;
        role = name;
        out = directory;
        success = done;
        failure = failed;
        try {
            // When the JVM system property lastdays.dedicatedCareRegression is "true", the host
            // hands its whole tick to DedicatedCareClientProbe and this state machine does not run
            // for it.
            if (role.equals("host") && Boolean.getBoolean("lastdays.dedicatedCareRegression")) {
                DedicatedCareClientProbe.tick(directory, done, failed); return;
            }
            ticks++;
            // A status line every 100 ticks, for diagnosing a stalled phase from the log.
            if (ticks % 100 == 0) LastDaysMod.LOGGER.info(
                "Care role={} phase={} screen={} player={} overlay={}", role, phase,
                mc().f_91080_ == null ? "none" : mc().f_91080_.getClass().getName(),
                mc().f_91074_ != null,
                mc().m_91265_() == null ? "none" : mc().m_91265_().getClass().getName());
            // Per-phase timeout, for example phase 3 fails once ticks reaches 2400. Phase 1 gets
            // 4800 because the guest may need several connection attempts.
            require(ticks < (phase == 1 ? 4800 : 2400), "Care timeout role=" + role + " phase=" + phase);
            if (role.equals("host")) {
                // Re-applied on every tick of these phases before host() runs, so the input state
                // holds for the whole phase.
                if (phase == 3 || phase == 5 || phase == 7) mc().f_91066_.f_92095_.m_7249_(true);
                if (phase == 9) mc().f_91066_.f_92090_.m_7249_(true);
                host();
            }
            else {
                // Guest counterpart of the per-phase input holds: f_92090_ in phases 4 and 5,
                // f_92095_ in phase 8.
                if (phase == 4 || phase == 5) mc().f_91066_.f_92090_.m_7249_(true);
                if (phase == 8) mc().f_91066_.f_92095_.m_7249_(true);
                guest();
            }
        } catch (Exception error) { fail(error.toString()); }
    }

    private static Minecraft mc() { return Minecraft.m_91087_(); }

    // Host side: each phase waits for the guest's marker file, then verifies on the server thread.
    private static void host() throws Exception {
        Minecraft mc = mc();
        // Waits until world settings have arrived and 40 ticks have passed. It then publishes the
        // integrated server on a port from HttpUtil and writes that port for the guest to connect
        // to.
        if (phase == 0 && ticks > 40 && ClientWorldSettings.received()) {
            IntegratedServer game = mc.m_91092_();
            game.m_129985_(false);
            int port = HttpUtil.m_13939_();
            require(game.m_7386_(GameType.SURVIVAL, false, port), "Care LAN publish failed");
            write("care-ready.json", Map.of("port", port)); next(1);
        } else if (phase == 1 && exists("care-guest-ready.json")) {
            // Parks in phase 90 before queuing, so later ticks cannot queue the same server check
            // again while it is pending.
            next(90); server(owner -> {
                ServerPlayer guest = guestPlayer();
                require(guest.f_8906_ != null, "Real remote patient required");
                // The starting supplies must be exactly one rag on the host and one splint on the
                // guest, or the care steps below cannot be judged.
                require(quantity(owner, "lastdays:item_rag") == 1
                    && quantity(guest, "lastdays:med_splint") == 1, "Saved found medicine missing");
                require(owner.m_20280_(guest) < 9 && owner.m_142582_(guest), "Saved patients out of reach");
                // Seeds the injuries to treat, a fracture on the host and bleeding level 1 on the
                // guest, then syncs both players' stats to their clients.
                owner.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).setFractured(true);
                guest.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).setBleeding(1);
                LastDaysNetwork.syncLocalStats(owner); LastDaysNetwork.syncLocalStats(guest);
                // Runs on the client thread: it writes the marker, equips the rag on the host
                // client, then moves on.
                complete(() -> { write("care-injuries.json", Map.of("seeded", true));
                    SurvivalCampLiveRegression.equip("lastdays:item_rag"); next(2); });
            });
        } else if (phase == 2 && exists("care-injuries-seen.json") && ticks > 20) { interact("LDGuest"); next(3); }
        else if (phase == 3 && ticks > 25) {
            // After 25 ticks of held input, bleeding must still be 1 and the rag still present,
            // which proves the unconsented attempt changed nothing.
            release(); next(90); server(owner -> {
                require(guestPlayer().getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(IllegalStateException::new).bleeding() == 1
                    && quantity(owner, "lastdays:item_rag") == 1, "Treatment without consent changed patient/supplies");
                complete(() -> { proof.put("noConsentRejected", true);
                    write("care-consent-request.json", Map.of("ready", true)); next(4); });
            });
        } else if (phase == 4 && exists("care-consent-ready.json")) { interact("LDGuest"); next(5); }
        else if (phase == 5 && ticks > 25) {
            release(); next(90); server(owner -> {
                require(guestPlayer().getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(IllegalStateException::new).bleeding() == 1
                    && quantity(owner, "lastdays:item_rag") == 1, "Interrupted treatment consumed/healed");
                complete(() -> { proof.put("interruptedMedicineRetained", true); next(6); });
            });
        } else if (phase == 6 && ticks > 20) { interact("LDGuest"); next(7); }
        else if (phase == 7 && (ticks == 20 || ticks == 120)) { int at = ticks;
            server(owner -> { ServerPlayer patient = guestPlayer();
                complete(() -> write("care-treatment-state-" + at + ".json", Map.of(
                    "using", owner.m_6117_(), "remaining", owner.m_21212_(),
                    "hand", owner.m_21205_().toString(), "consent", patient.m_6144_(),
                    "bleeding", patient.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .orElseThrow(IllegalStateException::new).bleeding()))); });
        } else if (phase == 7 && exists("care-bleeding-healed.json")) {
            // Completion must take bleeding to 0 and use up exactly the one rag.
            release(); next(90); server(owner -> {
                require(guestPlayer().getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(IllegalStateException::new).bleeding() == 0
                    && quantity(owner, "lastdays:item_rag") == 0, "Bandaging mismatch");
                // Starts f_92090_ on the host ahead of the splint step; phase 9 keeps applying it
                // each tick.
                complete(() -> { proof.put("partnerBandageConsumedOnce", true); mc.f_91066_.f_92090_.m_7249_(true); next(8); });
            });
        } else if (phase == 8 && ticks > 20) { write("care-splint-request.json", Map.of("ready", true)); next(9); }
        else if (phase == 9 && !ClientPlayerData.fractured() && exists("care-splint-sent.json")) {
            mc.f_91066_.f_92090_.m_7249_(false); next(90); server(owner -> {
                require(!owner.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(IllegalStateException::new).fractured()
                    && quantity(guestPlayer(), "lastdays:med_splint") == 0, "Partner splint consumed incorrectly");
                complete(() -> { proof.put("partnerSplintConsumedOnce", true);
                    // Writes the treatment audit; the guest waits for this file before
                    // withdrawing.
                    write("care-treatment-audit.json", proof); next(10); });
            });
        } else if (phase == 10 && exists("care-guest-away.json")) {
            // Guest must be clear of the host (m_20280_ above 9) so the death and the pickup walk
            // are observed from a distance.
            next(90); server(owner -> {
                require(owner.m_20280_(guestPlayer()) > 9, "Guest must stand away before death");
                beforeDeath = combined(owner, guestPlayer(), List.of());
                // Both the old player object and its position are needed after respawn to find
                // drops and to walk back.
                previousLife = owner; deathPoint = owner.m_20182_();
                // The respawn point comes from findRespawn, so the respawn lands close by with a
                // clear straight path back.
                BlockPos respawn = findRespawn(owner);
                owner.m_9158_(owner.m_9236_().m_46472_(), respawn, 0.0f, true, false);
                LastDaysPlayerData data = owner.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(IllegalStateException::new);
                // Non-zero karma, experience and injuries are seeded before death so phase 13 can
                // prove that respawn resets them to zero.
                data.setKarma(75); data.reputation().addExperience(300); data.setFractured(true); data.setBleeding(1);
                // Float.MAX_VALUE damage; m_21224_ must then be true, otherwise the run fails with
                // the death message.
                require(owner.m_6469_(owner.m_269291_().m_287172_(), Float.MAX_VALUE) && owner.m_21224_(),
                    "Actual server death failed");
                complete(() -> { proof.put("beforeDeath", beforeDeath);
                    proof.put("fixtureRespawn", List.of(respawn.m_123341_(), respawn.m_123342_(), respawn.m_123343_())); next(11); });
            });
        } else if (phase == 11 && mc.f_91080_ instanceof DeathScreen && ticks > 30) {
            // Waits 30 ticks on the DeathScreen before capturing, so the screen is fully shown.
            MultiplayerSettingsLiveRegression.capture("host-coop-death"); next(12);
        } else if (phase == 12 && ticks > 20 && mc.f_91080_ instanceof DeathScreen screen) {
            // Finds an active button whose label equals the translated deathScreen.respawn text
            // and presses it. If none matches yet, the phase stays at 12 and retries next tick
            // until timeout.
            for (GuiEventListener widget : screen.m_6702_())
                if (widget instanceof Button button && button.f_93623_
                    && button.m_6035_().getString().equals(Component.m_237115_("deathScreen.respawn").getString()))
                { button.m_5691_(); next(13); return; }
        } else if (phase == 13 && mc.f_91074_ != null && mc.f_91074_.m_6084_()
                && !(mc.f_91080_ instanceof DeathScreen) && ticks > 40) {
            // Checked on the host client after the new player exists and the death screen has
            // closed: every seeded value must be zero again.
            require(ClientPlayerData.karma() == 0 && ClientPlayerData.reputationExperience() == 0
                && !ClientPlayerData.fractured() && ClientPlayerData.bleeding() == 0, "Native life stats not reset");
            next(90); server(owner -> {
                // Only item entities carrying the LastDaysDeathBatch tag count as death drops.
                // This keeps other items near the death spot out of the comparison.
                List<ItemEntity> drops = owner.m_284548_().m_6443_(ItemEntity.class,
                    previousLife.m_20191_().m_82400_(8), item -> item.m_32055_().m_41783_() != null
                        && item.m_32055_().m_41783_().m_128403_("LastDaysDeathBatch"));
                require(owner != previousLife && SurvivalDeathLiveRegression.stacks(owner).isEmpty(), "Respawn retained items or repeated starter");
                // Inventories plus drops must equal the pre-death counts key for key, so a lost or
                // duplicated stack, or changed NBT, fails.
                require(!drops.isEmpty() && combined(owner, guestPlayer(), drops).equals(beforeDeath), "Death lost/duplicated items with NBT");
                // Each drop's LastDaysDeathExpires value must lie ahead of the level's m_46467_
                // value.
                require(drops.stream().allMatch(item -> item.m_32055_().m_41783_().m_128454_("LastDaysDeathExpires")
                    > owner.m_284548_().m_46467_()), "Drop expiry missing");
                dropIds = drops.stream().map(Entity::m_20148_).toList();
                complete(() -> { proof.put("nativeDeathRespawn", true); proof.put("lifeReset", true);
                    // atMillis is 1.5 s ahead, giving both clients one shared start time so their
                    // walks and pickups overlap; walkToDeath returns false until then.
                    proof.put("noRepeatedStarter", true); write("care-pickup-go.json", Map.of("atMillis", System.currentTimeMillis() + 1500L,
                        "point", List.of(deathPoint.f_82479_, deathPoint.f_82480_, deathPoint.f_82481_))); next(14); });
            });
        } else if (phase == 14 && walkToDeath()) next(15);
        else if (phase == 15 && ticks > 40 && exists("care-guest-picked.json")) {
            next(90); server(owner -> {
                // Drop ids whose entity can no longer be found, or whose m_213877_ is true, count
                // as picked up.
                List<Entity> remaining = dropIds.stream().map(id -> owner.m_284548_().m_8791_(id))
                    .filter(Objects::nonNull).filter(entity -> !entity.m_213877_()).toList();
                if (!remaining.isEmpty()) {
                    // Send both clients to a safe block touching the first leftover drop and retry.
                    require(++pickupTrips <= 12, "Death drops remain after twelve native pickup passes");
                    ItemEntity item = (ItemEntity) remaining.get(0);
                    ArrayList<BlockPos> candidates = new ArrayList<>();
                    // Checks the 3x3 blocks around the drop. A block is kept if it is safe and the
                    // host's box, moved there and grown by 0.8/0.4/0.8, overlaps the drop's box.
                    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                        BlockPos p = item.m_20183_().m_7918_(dx, 0, dz);
                        if (SpawnSafety.safeAt(owner.m_284548_(), p) && owner.m_6095_().m_20680_()
                                .m_20393_(Vec3.m_82539_(p)).m_82377_(0.8, 0.4, 0.8)
                                .m_82381_(item.m_20191_())) candidates.add(p);
                    }
                    require(!candidates.isEmpty(), "No safe native pickup contact point");
                    // The nearest candidate to the drop comes first.
                    candidates.sort(Comparator.comparingDouble(p -> Vec3.m_82539_(p).m_82557_(item.m_20182_())));
                    Vec3 point = Vec3.m_82539_(candidates.get(0));
                    // atMillis is now, so the retry walk starts at once; the host goes back to
                    // phase 14.
                    complete(() -> { write("care-pickup-go.json", Map.of("atMillis", System.currentTimeMillis(),
                        "point", List.of(point.f_82479_, point.f_82480_, point.f_82481_))); next(14); });
                    return;
                }
                // With no drops left, the two inventories alone must equal the pre-death counts.
                Map<String, Integer> finalCounts = combined(owner, guestPlayer(), List.of());
                require(finalCounts.equals(beforeDeath), "Concurrent pickup lost/duplicated NBT");
                // Death-batch and expiry tags must be gone from every picked-up stack.
                require(Stream.concat(
                    SurvivalDeathLiveRegression.stacks(owner).stream(), SurvivalDeathLiveRegression.stacks(guestPlayer()).stream())
                    .noneMatch(stack -> stack.m_41783_() != null && (stack.m_41783_().m_128441_("LastDaysDeathBatch") || stack.m_41783_().m_128441_("LastDaysDeathExpires"))), "Pickup retained expiry tags");
                // Counted on the server thread; each client later compares its own client
                // inventory against its entry in the written audit.
                Map<String, Integer> hostItems = counts(owner), guestItems = counts(guestPlayer());
                complete(() -> { proof.put("afterPickup", finalCounts); proof.put("hostInventory", hostItems);
                    proof.put("guestInventory", guestItems); proof.put("pickupExpiryRemoved", true);
                    proof.put("remainingDrops", 0); proof.put("passed", true);
                    proof.put("method", "Two native LAN clients; saved starter rag and city-looted splint; diagnostic injuries and nearby respawn; native interaction, interrupted/complete partner care, death screen/respawn and concurrent keyboard walking pickup; no supply injection");
                    write("care-server-audit.json", proof); next(16); });
            });
        } else if (phase == 16 && exists("guest-result.json") && ticks > 40) {
            // Host finishes only if the guest reported success and the host client inventory
            // matches the server-side counts.
            require(read("guest-result.json").get("passed").getAsBoolean(), "Guest failed");
            require(MultiplayerLootProbe.clientInventory().equals(MultiplayerLootProbe.counts(
                read("care-server-audit.json").getAsJsonObject("hostInventory"))), "Host pickup inventory unsynchronized");
            finish(proof);
        }
    }

    private static void guest() throws Exception {
        Minecraft mc = mc();
        // Checked before the phase branches: a disconnect in phase 1 writes a numbered failure
        // marker, goes back to the TitleScreen and to phase 0. Phase 0 only reconnects from a
        // TitleScreen.
        if (phase == 1 && mc.f_91080_ instanceof DisconnectedScreen) {
            write("care-connection-failure-" + connectionAttempts + ".json", Map.of("screen",
                mc.f_91080_.m_142562_().getString()));
            require(connectionAttempts < 3, "Native guest disconnected repeatedly: "
                + mc.f_91080_.m_142562_().getString());
            mc.m_91152_(new TitleScreen()); next(0); return;
        }
        // Checked on every phase-10 tick alongside the other branches. The flag is set if the
        // listed LDHost player has m_21224_ true, and it is required in phase 13.
        if (phase == 10 && mc.f_91073_ != null && mc.f_91073_.m_6907_().stream().anyMatch(p ->
                p.m_36316_().getName().equals("LDHost") && p.m_21224_())) proof.put("remoteDeathSeen", true);
        if (phase == 0 && ticks > 40 && mc.m_91265_() == null && mc.f_91080_ instanceof TitleScreen
                && exists("care-ready.json")) {
            connectionAttempts++;
            String address = "127.0.0.1:" + read("care-ready.json").get("port").getAsInt();
            ConnectScreen.m_278792_(mc.f_91080_, mc, ServerAddress.m_171864_(address),
                new ServerData("Owned cooperative care", address, true), false); next(1);
        } else if (phase == 1 && ticks == 60 && mc.f_91074_ == null) MultiplayerSettingsLiveRegression.capture("guest-connection-screen");
        else if (phase == 1 && mc.f_91074_ != null && ClientWorldSettings.received() && ticks > 40) {
            // Guest must run no integrated server and must not be able to edit world settings.
            require(mc.m_91092_() == null && !ClientWorldSettings.canEdit(), "Guest authority mismatch");
            write("care-guest-ready.json", Map.of("remote", true)); next(2);
        } else if (phase == 2 && exists("care-injuries.json") && ClientPlayerData.bleeding() == 1) {
            write("care-injuries-seen.json", Map.of("nativeBleeding", 1)); next(3);
        } else if (phase == 3 && exists("care-consent-request.json")) { mc.f_91066_.f_92090_.m_7249_(true); next(4); }
        else if (phase == 4 && ticks > 20) { write("care-consent-ready.json", Map.of("ready", true)); next(5); }
        else if (phase == 5 && ClientPlayerData.bleeding() == 0) { mc.f_91066_.f_92090_.m_7249_(false);
            write("care-bleeding-healed.json", Map.of("nativeBleeding", 0)); next(6); }
        else if (phase == 6 && exists("care-splint-request.json")) { SurvivalCampLiveRegression.equip("lastdays:med_splint"); next(7); }
        else if (phase == 7 && ticks > 20) { interact("LDHost"); write("care-splint-sent.json", Map.of("sent", true)); next(8); }
        else if (phase == 8 && exists("care-treatment-audit.json")) { release();
            MultiplayerSettingsLiveRegression.capture("guest-partner-care"); awayPoint = findAway();
            write("care-away-target.json", Map.of("point", List.of(awayPoint.f_82479_, awayPoint.f_82480_, awayPoint.f_82481_))); next(9); }
        else if (phase == 9 && walk(awayPoint, false)) { write("care-guest-away.json", Map.of("ready", true)); next(10); }
        else if (phase == 10 && exists("care-pickup-go.json")) next(11);
        else if (phase == 11 && walkToDeath()) next(12);
        else if (phase == 12 && ticks > 40) { write("care-guest-picked.json", Map.of("nativeWalking", true)); next(13); }
        else if (phase == 13 && exists("care-server-audit.json") && ticks > 20) {
            // Guest finishes after checking the remote death flag and that its client inventory
            // matches the host's server-side count.
            JsonObject audit = read("care-server-audit.json");
            require(Boolean.TRUE.equals(proof.get("remoteDeathSeen")), "Native guest did not observe remote death");
            require(MultiplayerLootProbe.clientInventory().equals(MultiplayerLootProbe.counts(audit.getAsJsonObject("guestInventory"))),
                "Guest pickup inventory unsynchronized");
            finish(Map.of("passed", true, "nativePartnerCare", true, "nativeDeathObserved", true,
                "nativeWalkingPickup", true, "inventorySynchronized", true));
        }
    }

    /**
     * Re-reads the marker each call, so a rewritten care-pickup-go.json changes the target. It
     * returns false until atMillis, then walks with the looser settle tolerance.
     */
    static boolean walkToDeath() throws Exception {
        JsonObject go = read("care-pickup-go.json");
        if (System.currentTimeMillis() < go.get("atMillis").getAsLong()) return false;
        JsonArray p = go.getAsJsonArray("point");
        return walk(new Vec3(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()), true);
    }

    // Walks forward with the native key until within 0.65 (settle) or 0.3 blocks horizontally.
    private static boolean walk(Vec3 point, boolean settle) {
        Minecraft mc = mc(); if (mc.f_91074_ == null) return false;
        Vec3 delta = point.m_82546_(mc.f_91074_.m_20182_());
        if (delta.m_165925_() < (settle ? 0.4225 : 0.09)) { mc.f_91066_.f_92085_.m_7249_(false); return true; }
        // Yaw from atan2(-dx, dz): a target straight along +z gives 0 degrees, and one along +x
        // gives -90. Pitch is level.
        mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_))); mc.f_91074_.m_146926_(0.0f);
        mc.f_91066_.f_92085_.m_7249_(true); return false;
    }

    /**
     * Scans a 9x9 block area around the host. It skips blocks whose offset has m_165925_ below 9.0
     * and blocks that fail SpawnSafety. It keeps a block only if the host's box, moved in 20 equal
     * steps along the offset, passes m_45756_ at every step. The nearest survivor is returned.
     */
    private static BlockPos findRespawn(ServerPlayer owner) {
        ServerLevel world = owner.m_284548_();
        ArrayList<BlockPos> candidates = new ArrayList<>();
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            BlockPos block = owner.m_20183_().m_7918_(dx, 0, dz);
            Vec3 point = Vec3.m_82539_(block);
            Vec3 delta = point.m_82546_(owner.m_20182_());
            if (delta.m_165925_() < 9.0 || !SpawnSafety.safeAt(world, block)) continue;
            boolean clear = true;
            // For example step 10 moves the box by half the offset; a single blocked step discards
            // the candidate.
            for (int step = 1; step <= 20; step++) if (!world.m_45756_(owner,
                    owner.m_20191_().m_82383_(delta.m_82490_(step / 20.0)))) { clear = false; break; }
            if (clear) candidates.add(block);
        }
        require(!candidates.isEmpty(), "No safe fixture respawn with unobstructed native return");
        candidates.sort(Comparator.comparingDouble(p -> Vec3.m_82539_(p).m_82557_(owner.m_20182_())));
        return candidates.get(0);
    }

    /**
     * Client-side twin of findRespawn for the guest: nearest loaded point in a 9x9 area around the
     * guest, away from the host, with a clear stepped path.
     */
    private static Vec3 findAway() {
        Minecraft mc = mc();
        AbstractClientPlayer owner = mc.f_91073_.m_6907_().stream()
            .filter(p -> p.m_36316_().getName().equals("LDHost")).findFirst().orElseThrow();
        ArrayList<Vec3> candidates = new ArrayList<>();
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            BlockPos block = mc.f_91074_.m_20183_().m_7918_(dx, 0, dz);
            Vec3 point = Vec3.m_82539_(block);
            // A withdrawal point must be more than 3.3 blocks horizontally from the host (the
            // 3-block reach plus walk()'s 0.3 stopping tolerance), loaded, and above a block with a
            // solid top face.
            if (point.m_82546_(owner.m_20182_()).m_165925_() <= 3.3 * 3.3 || !mc.f_91073_.m_46805_(block)
                    || !mc.f_91073_.m_8055_(block.m_7495_()).m_60783_(mc.f_91073_, block.m_7495_(), Direction.UP)) continue;
            Vec3 delta = point.m_82546_(mc.f_91074_.m_20182_()); boolean clear = true;
            for (int step = 1; step <= 20; step++) if (!mc.f_91073_.m_45756_(mc.f_91074_,
                    mc.f_91074_.m_20191_().m_82383_(delta.m_82490_(step / 20.0)))) { clear = false; break; }
            if (clear) candidates.add(point);
        }
        require(!candidates.isEmpty(), "No loaded unobstructed withdrawal point");
        candidates.sort(Comparator.comparingDouble(p -> p.m_82557_(mc.f_91074_.m_20182_())));
        return candidates.get(0);
    }

    /**
     * Aims at the target and triggers the interaction through the client game mode, after
     * requiring the same reach test the server checks. The held f_92095_ state stays until
     * release().
     */
    static void interact(String target) {
        Minecraft mc = mc();
        AbstractClientPlayer patient = mc.f_91073_.m_6907_().stream()
            .filter(p -> p.m_36316_().getName().equals(target)).findFirst().orElseThrow();
        require(mc.f_91074_.m_20280_(patient) < 9 && mc.f_91074_.m_142582_(patient), "Native patient out of reach");
        // Offset between m_146892_ points. The pitch below is atan2(-dy, horizontal length): a
        // target 1 block higher at horizontal 1 gives -45 degrees.
        Vec3 delta = patient.m_146892_().m_82546_(mc.f_91074_.m_146892_());
        mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
        mc.f_91074_.m_146926_((float) Math.toDegrees(Math.atan2(-delta.f_82480_, Math.hypot(delta.f_82479_, delta.f_82481_))));
        mc.f_91066_.f_92095_.m_7249_(true);
        mc.f_91072_.m_105226_(mc.f_91074_, patient, InteractionHand.MAIN_HAND);
    }

    /**
     * Clears f_92095_ and, if the player is mid-use, calls m_105277_ so the interrupted action is
     * ended on the server.
     */
    static void release() {
        Minecraft mc = mc(); mc.f_91066_.f_92095_.m_7249_(false);
        if (mc.f_91074_ != null && mc.f_91074_.m_6117_()) mc.f_91072_.m_105277_(mc.f_91074_);
    }

    /**
     * Looks up LDGuest by name; a missing guest throws inside the server task and ends in fail().
     */
    private static ServerPlayer guestPlayer() {
        return Objects.requireNonNull(mc().m_91092_().m_6846_().m_11255_("LDGuest"));
    }
    /**
     * Per-id total ignoring NBT (false flag), 0 when the id is absent.
     */
    private static int quantity(ServerPlayer p, String id) {
        return SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(p), false).getOrDefault(id, 0);
    }
    /**
     * NBT-aware counts (true flag), the same keying used by the before and after comparisons.
     */
    private static Map<String, Integer> counts(ServerPlayer p) {
        return SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(p), true);
    }
    /**
     * Pools both inventories and the drop stacks before counting, so items moving between players
     * or drops keep totals the same.
     */
    private static Map<String, Integer> combined(ServerPlayer a,
            ServerPlayer b, List<ItemEntity> drops) {
        ArrayList<ItemStack> all = new ArrayList<>(SurvivalDeathLiveRegression.stacks(a));
        all.addAll(SurvivalDeathLiveRegression.stacks(b));
        drops.forEach(item -> all.add(item.m_32055_()));
        return SurvivalDeathLiveRegression.count(all, true);
    }
    /**
     * Queues work on the integrated server, so only the host can use it. Its exceptions are sent
     * back to the client thread so fail() and the callbacks run there.
     */
    private static void server(Consumer<ServerPlayer> work) {
        mc().m_91092_().execute(() -> {
            try { work.accept(mc().m_91092_().m_6846_().m_11255_("LDHost")); }
            catch (Exception error) { mc().execute(() -> fail(error.toString())); }
        });
    }
    /**
     * Runs a step on the client thread, where the phase fields and files are handled; errors also
     * end in fail().
     */
    private static void complete(Step step) {
        mc().execute(() -> { try { step.run(); } catch (Exception error) { fail(error.toString()); } });
    }
    private interface Step { void run() throws Exception; }
    /**
     * Every phase change zeroes ticks, which sets the base for the ticks thresholds and the
     * timeout.
     */
    private static void next(int p) { phase = p; ticks = 0; }
    /**
     * Only regular files match, and a half-written ".tmp" file has a different name, so it is
     * never seen as a marker.
     */
    private static boolean exists(String name) { return Files.isRegularFile(out.resolve(name)); }
    private static JsonObject read(String name) throws Exception {
        return JsonParser.parseString(Files.readString(out.resolve(name))).getAsJsonObject();
    }
    // Written to a temporary file first so the other client never reads a partial marker.
    private static void write(String name, Object value) throws Exception {
        Path temp = out.resolve(name + ".tmp");
        Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(value));
        // ATOMIC_MOVE throws if the file system cannot rename atomically, which fails the run
        // rather than exposing a partial file.
        Files.move(temp, out.resolve(name), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
    }
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
    /**
     * Guarded so only the first failure is reported. Held inputs are released first, and role and
     * phase are appended, for example "… role=guest carePhase=5".
     */
    private static void fail(String error) {
        if (finished) return; finished = true; release(); mc().f_91066_.f_92090_.m_7249_(false);
        mc().f_91066_.f_92085_.m_7249_(false);
        failure.accept(error + " role=" + role + " carePhase=" + phase);
    }
    /**
     * Releases every held input before reporting success, so the client is not left walking or
     * using an item.
     */
    private static void finish(Map<String, Object> value) {
        finished = true; release(); mc().f_91066_.f_92090_.m_7249_(false); mc().f_91066_.f_92085_.m_7249_(false); success.accept(value);
    }
}
