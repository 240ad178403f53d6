/*
 * Runs a remote client through a scripted care scenario, advancing one step per call to tick, and
 * coordinates with a fixture server and a partner client through JSON files in the given
 * directory. Static fields keep the phase, the per-phase tick count, connection attempts and
 * command bookkeeping across calls. Because of that, tick must be called repeatedly until done or
 * fail has fired once. Each server operation goes through request, which writes care-command.json
 * and parks the run in phase 90 until the matching response file appears, then resumes at the
 * stored phase. Every failed check throws IllegalStateException, which the catch block turns into
 * one failure report that includes the phase.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Native remote doctor: bandage, splint, native death, respawn and pickup. */
public final class DedicatedCareClientProbe {
    /**
     * ticks counts calls since the last phase change. commandId grows by one per request and names
     * the awaited response file. afterResponse is the phase resumed once that response arrives,
     * and pickupTrips bounds pickup retries.
     */
    private static int phase, ticks, attempts, commandId, afterResponse, pickupTrips;
    private static boolean finished;
    private static java.nio.file.Path out;
    /**
     * Holds the most recent server response; phase 18 reads its retry flag.
     */
    private static JsonObject lastResponse;
    private DedicatedCareClientProbe() {}
    public static void tick(Path directory, Consumer<Map<String, Object>> done, Consumer<String> fail) {
        // Once finished is set, by success or by failure, every later call returns at once;
        // nothing here resets the static state.
        if (finished) return;
        // out is reassigned on every call, so the file helpers always resolve against the latest
        // directory.
        out = directory;
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            ticks++;
            // Phase 1 (connecting and joining) may take 4,800 ticks and every other phase 2,400.
            // Because next resets ticks, the limit applies per phase, so a phase 90 wait fails on
            // its 2,400th call without a response.
            require(ticks < (phase == 1 ? 4_800 : 2_400), "Dedicated doctor timeout phase=" + phase);
            if (ticks % 200 == 0) LastDaysMod.LOGGER.info("Dedicated doctor phase={} screen={}", phase,
                    minecraft.f_91080_ == null ? "none" : minecraft.f_91080_.getClass().getSimpleName());
            // Checked before any phase logic, so a fixture crash aborts the run even during the
            // phase 90 wait.
            require(!exists("care-server-failure.json"),
                    "Dedicated fixture server failed: " + (exists("care-server-failure.json") ? read("care-server-failure.json") : ""));
            // The response must carry passed=true or the run fails; on success control jumps to
            // the phase recorded by request.
            if (phase == 90) {
                if (exists("care-response-" + commandId + ".json")) {
                    lastResponse = read("care-response-" + commandId + ".json");
                    require(lastResponse.get("passed").getAsBoolean(), "Dedicated operation rejected");
                    next(afterResponse);
                }
                return;
            }
            // On disconnect, the client goes back to the title screen and phase 0 to reconnect.
            // Since attempts grows on each connect, at most three connections are tried.
            if (phase == 1 && minecraft.f_91080_ instanceof DisconnectedScreen disconnected) {
                require(attempts < 3, "Remote doctor disconnected: " + disconnected.m_142562_().getString());
                minecraft.m_91152_(new TitleScreen());
                next(0);
                return;
            }
            // These phases press one key mapping of f_91066_ on every tick and phases 10 and 11
            // press another. The phase 11 branch and the catch block set f_92090_ back to false.
            if (phase == 4 || phase == 7 || phase == 9) minecraft.f_91066_.f_92095_.m_7249_(true);
            if (phase == 10 || phase == 11) minecraft.f_91066_.f_92090_.m_7249_(true);
            if (phase == 0 && ticks > 40 && minecraft.m_91265_() == null
                    && minecraft.f_91080_ instanceof TitleScreen && exists("care-ready.json")) {
                attempts++; String address = "127.0.0.1:" + read("care-ready.json").get("port").getAsInt();
                ConnectScreen.m_278792_(minecraft.f_91080_, minecraft, ServerAddress.m_171864_(address),
                        new ServerData("Owned dedicated care", address, true), false);
                next(1);
            } else if (phase == 1 && minecraft.f_91074_ != null && minecraft.f_91073_ != null
                    && ClientWorldSettings.received() && ticks > 40 && exists("care-guest-ready.json")) {
                // No local server (m_91092_ null) and no edit rights, so the doctor acts as a
                // remote non-operator.
                require(minecraft.m_91092_() == null && !ClientWorldSettings.canEdit(),
                        "Doctor must be remote non-operator");
                write("care-host-ready.json", Map.of("remote", true, "uuid", minecraft.f_91074_.m_20148_().toString(),
                        "canEdit", false));
                request("prepare", 2);
            } else if (phase == 2 && exists("care-injuries-seen.json")) {
                SurvivalCampLiveRegression.equip("lastdays:item_rag"); next(3);
            } else if (phase == 3 && ticks > 20) { MultiplayerCareProbe.interact("LDGuest"); next(4); }
            else if (phase == 4 && ticks > 25) { MultiplayerCareProbe.release(); request("no-consent", 5); }
            else if (phase == 5) { write("care-consent-request.json", Map.of("ready", true)); next(6); }
            else if (phase == 6 && exists("care-consent-ready.json")) { MultiplayerCareProbe.interact("LDGuest"); next(7); }
            else if (phase == 7 && ticks > 25) { MultiplayerCareProbe.release(); request("interrupted", 8); }
            else if (phase == 8 && ticks > 20) { MultiplayerCareProbe.interact("LDGuest"); next(9); }
            else if (phase == 9 && exists("care-bleeding-healed.json")) { MultiplayerCareProbe.release(); request("bandaged", 10); }
            else if (phase == 10 && ticks > 20) { write("care-splint-request.json", Map.of("ready", true)); next(11); }
            else if (phase == 11 && !ClientPlayerData.fractured() && exists("care-splint-sent.json")) {
                minecraft.f_91066_.f_92090_.m_7249_(false); request("splinted", 12);
            }
            else if (phase == 12 && exists("care-guest-away.json")) request("kill", 13);
            else if (phase == 13 && minecraft.f_91080_ instanceof DeathScreen && ticks > 30) {
                MultiplayerSettingsLiveRegression.capture("host-coop-death"); next(14);
            } else if (phase == 14 && ticks > 20 && minecraft.f_91080_ instanceof DeathScreen screen) {
                // Clicks the first active button whose label equals the localized respawn text. If
                // none matches, the phase stays at 14 until the timeout.
                for (GuiEventListener widget : screen.m_6702_()) if (widget instanceof Button button && button.f_93623_
                        && button.m_6035_().getString().equals(Component.m_237115_("deathScreen.respawn").getString())) { button.m_5691_(); next(15); return; }
            } else if (phase == 15 && minecraft.f_91074_ != null && minecraft.f_91074_.m_6084_()
                    && !(minecraft.f_91080_ instanceof DeathScreen) && ticks > 40) {
                // After respawn, karma, reputation experience and bleeding must all be zero and
                // the fracture flag false.
                require(ClientPlayerData.karma() == 0 && ClientPlayerData.reputationExperience() == 0
                        && !ClientPlayerData.fractured() && ClientPlayerData.bleeding() == 0, "Remote native life state did not reset");
                request("respawn", 16);
            } else if (phase == 16 && MultiplayerCareProbe.walkToDeath()) next(17);
            else if (phase == 17 && ticks > 40 && exists("care-guest-picked.json")) request("pickup", 18);
            else if (phase == 18) { if (lastResponse.get("retry").getAsBoolean()) { require(++pickupTrips <= 12, "Too many native pickup passes"); next(16); } else next(19); }
            else if (phase == 19 && exists("guest-result.json") && ticks > 40) {
                require(read("guest-result.json").get("passed").getAsBoolean(), "Remote partner failed");
                JsonObject audit = read("care-server-audit.json");
                // The client's item counts must equal the counts built from the server audit's
                // hostInventory.
                require(MultiplayerLootProbe.clientInventory().equals(
                        MultiplayerLootProbe.counts(audit.getAsJsonObject("hostInventory"))),
                        "Remote doctor's pickup inventory not synchronized");
                // LinkedHashMap keeps the audit keys in their original order, followed by the
                // three client-side flags.
                var proof = new LinkedHashMap<String, Object>();
                audit.entrySet().forEach(e -> proof.put(e.getKey(), e.getValue()));
                proof.put("remoteClient", true); proof.put("nativeClientLifeReset", true);
                proof.put("clientInventorySynchronized", true);
                finished = true; done.accept(proof);
            }
        } catch (Exception error) {
            // Releases held interaction and clears two key mappings, so no input stays pressed
            // after a failure.
            finished = true; MultiplayerCareProbe.release();
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.f_91066_.f_92090_.m_7249_(false); minecraft.f_91066_.f_92085_.m_7249_(false);
            fail.accept(error + " dedicatedDoctorPhase=" + phase);
        }
    }
    /**
     * Records the resume phase before writing the command, so the phase 90 wait knows both which
     * response id to expect and where to continue.
     */
    private static void request(String operation, int nextPhase) throws Exception {
        commandId++; afterResponse = nextPhase;
        write("care-command.json", Map.of("id", commandId, "operation", operation)); next(90);
    }
    private static void next(int value) { phase = value; ticks = 0; }
    private static boolean exists(String file) { return Files.isRegularFile(out.resolve(file)); }
    private static JsonObject read(String file) throws Exception {
        return JsonParser.parseString(Files.readString(out.resolve(file))).getAsJsonObject();
    }
    /**
     * The temporary file is moved into place atomically, so processes polling the target name
     * never read a half-written file.
     */
    private static void write(String file, Object value) throws Exception {
        java.nio.file.Path temp = out.resolve(file + ".tmp");
        Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(value));
        Files.move(temp, out.resolve(file), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
}
