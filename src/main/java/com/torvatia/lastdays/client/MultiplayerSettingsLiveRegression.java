/*
 * Runs a scripted two-client multiplayer acceptance check from the client tick, with a system
 * property choosing the host or guest role and a phase counter advancing one step per qualifying
 * tick. The host loads its world, applies a preset, opens it to LAN and edits a number; the guest
 * connects, confirms it cannot edit and tries a forbidden change. The two processes coordinate
 * only through small JSON files in the capture directory, each written atomically. Other flags
 * hand every tick to separate probes that report back through a success callback and the shared
 * finish method. Evidence collects in one ordered map that finish writes as the result file.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.client.screen.WorldSettingsScreen;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.WorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.util.FakePlayer;

public final class MultiplayerSettingsLiveRegression {
    /**
     * Empty by default, so ENABLED stays false and every public hook does nothing unless the
     * property is exactly "host" or "guest".
     */
    private static final String ROLE = System.getProperty("lastdays.multiplayerRole", "");
    private static final boolean START = Boolean.getBoolean("lastdays.startAreaRegression");
    private static final boolean REJOIN = Boolean.getBoolean("lastdays.multiplayerRejoinRegression");
    private static final boolean DEDICATED = Boolean.getBoolean("lastdays.dedicatedClientRegression");
    private static final boolean CARE = Boolean.getBoolean("lastdays.multiplayerCareRegression");
    private static final boolean RELOAD = Boolean.getBoolean("lastdays.multiplayerLootReloadRegression");
    private static final boolean LOOT = Boolean.getBoolean("lastdays.multiplayerLootRegression");
    private static final boolean ENABLED = ROLE.equals("host") || ROLE.equals("guest");
    /**
     * Both processes must be given the same directory, because all hand-off files and screenshots
     * are read from and written here.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.multiplayerCaptureDir", "multiplayer-live"));
    /**
     * Insertion order is kept so the report lists evidence in the order it was gathered, with the
     * status fields that finish adds appearing last.
     */
    private static final Map<String, Object> PROOF = new LinkedHashMap<>();
    /**
     * Pending screenshot name. It is set by phases or by capture(), and cleared by rendered only
     * after the PNG is saved.
     */
    private static String capture;
    /**
     * tick counts ticks since the last next() call and gates delays inside a phase; totalTick is
     * never reset and drives the timeout and progress log.
     */
    private static int tick, totalTick, phase;
    /**
     * finished latches the run off; rejection is set from chat; marked keeps the guest from
     * writing its attempt file more than once.
     */
    private static boolean finished, rejection, marked;

    private MultiplayerSettingsLiveRegression() {}

    /**
     * Any exception from a step ends the run as a failure carrying the exception text, so a failed
     * require stops both this tick and all later ticks.
     */
    public static void tick() {
        if (!ENABLED || finished) return;
        try { advance(); } catch (Exception error) { finish(error.toString()); }
    }

    private static void advance() throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        tick++; totalTick++;
        mc.f_91066_.f_92126_ = false;
        // The limit is 4800 ticks, or 9600 for care runs; the message names role and phase so a
        // stalled step is identifiable.
        require(totalTick < (CARE ? 9_600 : 4_800), "Multiplayer timeout at " + ROLE + " phase " + phase);
        if (totalTick % 200 == 0)
            LastDaysMod.LOGGER.info("Multiplayer acceptance role={} phase={} tick={}", ROLE, phase, totalTick);
        // The marker is re-read every tick. A missing file makes readString throw and different
        // content fails require, so either way the run finishes with an error.
        require(Files.readString(OUT.resolve(".owned-session")).equals(
                        "Owned local multiplayer fixture\n"), "Missing fixture session marker");
        // Check order matters: the start-area flag wins over everything, then phase 20 (the loot
        // hand-off), then dedicated, care and rejoin.
        if (START) {
            StartAreaLiveProbe.tick(ROLE, OUT, value -> { PROOF.put("start", value); finish(null); },
                    MultiplayerSettingsLiveRegression::finish);
            return;
        }
        if (phase == 20) {
            MultiplayerLootProbe.tick(ROLE, OUT, value -> {
                PROOF.put("loot", value);
                // After loot the host returns to phase 8 to confirm the guest's disconnect, while
                // the guest reports straight away.
                if (ROLE.equals("host")) next(8); else finish(null);
            }, MultiplayerSettingsLiveRegression::finish);
            return;
        }
        if (DEDICATED) {
            DedicatedClientProbe.tick(ROLE, OUT, value -> {
                PROOF.put("dedicated", value); finish(null);
            }, MultiplayerSettingsLiveRegression::finish);
            return;
        }
        // Guest care runs always delegate here; the host delegates here only for the dedicated
        // care property, otherwise it reaches care() after its world checks.
        if (CARE && (ROLE.equals("guest") || Boolean.getBoolean("lastdays.dedicatedCareRegression"))) {
            care(); return;
        }
        if (REJOIN && ROLE.equals("guest")) {
            rejoin(); return;
        }
        if (ROLE.equals("guest")) { guest(); return; }
        // Until player, level and integrated server all exist the host is still loading, and this
        // branch only answers confirmation dialogs.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) {
            if (totalTick % 200 == 0)
                LastDaysMod.LOGGER.info("Multiplayer host startup screen={}",
                        mc.f_91080_ == null ? "none" : mc.f_91080_.m_96636_().getString());
            // Confirm world-load warnings only for the owned acceptance world
            if (!(mc.f_91080_ instanceof ConfirmScreen confirm)
                    || !(confirm.m_96636_().m_214077_() instanceof TranslatableContents text)
                    || !Set.of("selectWorld.warning.experimental.title",
                    "selectWorld.warning.deprecated.title",
                    "selectWorld.backupQuestion.experimental").contains(text.m_237508_())) return;
            // Dialogs are answered only when this marker exists in the expected save folder, so
            // warnings about any other world are left alone.
            Path marker = mc.f_91069_.toPath().resolve(
                    "saves/LastDays Multiplayer Acceptance/.lastdays-multiplayer-acceptance");
            if (!Files.exists(marker)) return;
            // Clicks the first button whose label matches either shared component label, then
            // stops; with no match it waits for the next tick.
            for (GuiEventListener widget : mc.f_91080_.m_6702_())
                if (widget instanceof Button button && (button.m_6035_().getString()
                        .equals(CommonComponents.f_130657_.getString()) || button.m_6035_()
                        .getString().equals(CommonComponents.f_130659_.getString()))) {
                    button.m_5691_(); return;
                }
            return;
        }
        IntegratedServer game = mc.m_91092_();
        Path root = game.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        // Host steps run only when the server's world folder has the acceptance name and holds the
        // same marker text as the session file.
        require(root.getFileName().toString().equals("LastDays Multiplayer Acceptance")
                        && Files.readString(root.resolve(".lastdays-multiplayer-acceptance")).equals(
                        "Owned local multiplayer fixture\n"), "Refused another host world");
        require(mc.f_91074_.m_36316_().getName().equals("LDHost"), "Unexpected host identity");
        if (CARE) { care(); return; }
        if (REJOIN) { rejoin(); return; }
        if (RELOAD) {
            // Moving to phase 30 before starting verifyReload keeps this branch from starting it
            // again on later ticks.
            if (phase == 0 && tick > 40) {
                next(30);
                MultiplayerLootProbe.verifyReload(OUT, value -> { PROOF.put("reload", value); finish(null); },
                        MultiplayerSettingsLiveRegression::finish);
            }
            return;
        }
        // Host steps wait either on tick counts since entering the phase, giving screens time to
        // build widgets, or on synchronized settings arriving.
        if (phase == 0 && tick > 40) { mc.m_91152_(new WorldSettingsScreen(null)); next(1); }
        else if (phase == 1 && tick > 10 && ClientWorldSettings.received()) {
            require(ClientWorldSettings.canEdit(), "Owner cannot edit rules without LAN cheats");
            press("Пресеты"); next(2);
        } else if (phase == 2 && tick > 10) { press("Кооператив"); next(3); }
        else if (phase == 3 && ClientWorldSettings.matchesPreset(LastDaysRules.Preset.COOP)) {
            PROOF.put("ownerCanEdit", true); PROOF.put("initialRules", rules());
            // Each key is sent as 0; phase 4 then confirms three of them through the synchronized
            // client state before going further.
            for (String key : List.of("npcs", "infected", "bosses", "events", "story", "virus"))
                LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(key, 0));
            next(4);
        } else if (phase == 4 && tick > 40
                && !ClientWorldSettings.bool("npcs")
                && !ClientWorldSettings.bool("infected")
                && !ClientWorldSettings.bool("events")) {
            game.m_129985_(false);
            int port = HttpUtil.m_13939_();
            // Publication must return true and the follow-up flag check must read false, or the
            // run fails before any guest can connect.
            require(game.m_7386_(GameType.SURVIVAL, false, port), "Native LAN publication failed");
            require(!game.m_6846_().m_11316_(), "LAN accidentally granted everyone permission");
            PROOF.put("port", port); PROOF.put("hostUuid", mc.f_91074_.m_20148_().toString());
            PROOF.put("developmentOfflineLan", true);
            // This file is the guest's trigger: guest phase 0 reads the port and connects to the
            // loopback address.
            write("host-ready.json", Map.of("port", port, "hostUuid", mc.f_91074_.m_20148_().toString()));
            mc.m_91152_(new WorldSettingsScreen(null));
            // Setting capture makes the next qualifying render save this screen as
            // host-owner-rules.png.
            press("Мир"); capture = "host-owner-rules"; next(5);
        } else if (phase == 5 && Files.isRegularFile(OUT.resolve("guest-attempted.json")) && tick > 60) {
            // Phase 6 has no branch, so moving there first stops this step from being queued again
            // while the server task is pending; the client callback advances to 7.
            next(6);
            // Player lookups run on the server thread through execute; results and UI work go back
            // to the client thread through client().
            game.execute(() -> {
                try {
                    ServerPlayer owner = game.m_6846_().m_11255_("LDHost");
                    ServerPlayer guest = game.m_6846_().m_11255_("LDGuest");
                    require(owner != null && guest != null && owner != guest && guest.f_8906_ != null
                            && !(guest instanceof FakePlayer), "Two real server connections required");
                    require(WorldSettings.canEdit(owner) && !WorldSettings.canEdit(guest),
                            "Guest has server edit authority");
                    // Confirms the guest's forged destruction=1 packet left the protected setting
                    // off.
                    require(!LastDaysRules.destruction(game.m_129783_()), "Guest forged packet changed protected map");
                    client(() -> {
                        PROOF.put("guestUuid", guest.m_20148_().toString());
                        PROOF.put("twoRealConnections", true);
                        PROOF.put("guestPacketRejected", true);
                        press("Припасы");
                        // The field is found by its label; if it is absent, orElseThrow throws
                        // inside client(), which reports the failure.
                        EditBox input = mc.f_91080_.m_6702_().stream()
                                .filter(c -> c instanceof EditBox box
                                        && box.m_6035_().getString().equals("Расход воды / сек"))
                                .map(c -> (EditBox) c).findFirst().orElseThrow();
                        // The value 5 differs from the guest's expected starting rate of 4, which
                        // is how guest phase 3 recognizes the owner's change.
                        input.m_94144_("5");
                        // The apply button is paired to this field by an equal m_252907_ value as
                        // well as its label, so another row's apply button is not picked.
                        Button apply = mc.f_91080_.m_6702_().stream()
                                .filter(c -> c instanceof Button b && b.m_252907_() == input.m_252907_()
                                        && b.m_6035_().getString().equals("Задать"))
                                .map(c -> (Button) c).findFirst().orElseThrow();
                        require(apply.f_93623_, "Owner numerical editor disabled");
                        apply.m_5691_(); next(7);
                    });
                } catch (Exception error) { client(() -> finish(error.toString())); }
            });
        } else if (phase == 7 && Files.isRegularFile(OUT.resolve(
                LOOT ? "guest-settings-ready.json" : "guest-result.json"))) {
            JsonObject guest = read(LOOT ? "guest-settings-ready.json" : "guest-result.json");
            require(guest.get("passed").getAsBoolean(), "Guest report failed: " + guest);
            require(ClientWorldSettings.integer("thirstRate") == 5, "Owner did not receive accepted change");
            PROOF.put("ownerChangedRate", 5); PROOF.put("finalRules", rules());
            next(LOOT ? 20 : 8);
        } else if (phase == 8 && tick > 60) {
            game.execute(() -> {
                try {
                    require(game.m_6846_().m_11255_("LDGuest") == null,
                            "Guest disconnect not processed");
                    client(() -> { PROOF.put("guestDisconnectAccepted", true); finish(null); });
                } catch (Exception error) { client(() -> finish(error.toString())); }
            });
            next(9);
        }
    }

    /**
     * Guest counterpart of the host steps, driven by the host's files and by the settings the
     * server synchronizes.
     */
    private static void guest() throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        if (phase == 0 && mc.f_91080_ instanceof TitleScreen && Files.isRegularFile(OUT.resolve("host-ready.json"))) {
            JsonObject host = read("host-ready.json");
            String address = "127.0.0.1:" + host.get("port").getAsInt();
            ConnectScreen.m_278792_(mc.f_91080_, mc, ServerAddress.m_171864_(address),
                    new ServerData("Owned Last Days LAN", address, true), false);
            next(1);
        } else if (phase == 1 && mc.f_91074_ != null && mc.f_91073_ != null && ClientWorldSettings.received()) {
            // A null integrated server shows this client is not hosting the world it joined.
            require(mc.m_91092_() == null && mc.f_91074_.m_36316_().getName().equals("LDGuest"),
                    "Guest is not independent remote client");
            // Expected starting state: no edit rights, destruction and building off, and a thirst
            // rate of 4.
            require(!ClientWorldSettings.canEdit()
                            && !ClientWorldSettings.bool("destruction") && !ClientWorldSettings.bool("building")
                            && ClientWorldSettings.integer("thirstRate") == 4,
                    "Guest initial rules mismatch");
            PROOF.put("guestUuid", mc.f_91074_.m_20148_().toString());
            PROOF.put("initialRules", rules()); PROOF.put("independentRemoteClient", true);
            mc.m_91152_(new WorldSettingsScreen(null)); press("Мир"); next(2);
        } else if (phase == 2 && tick > 20) {
            Button button = find("Разрушение карты:"); require(!button.f_93623_, "Guest destruction editor active");
            PROOF.put("guestEditorDisabled", true); capture = "guest-read-only-rules";
            // Sends a change the guest is not allowed to make; the server's refusal arrives as a
            // chat message that chat() turns into the rejection flag.
            LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("destruction", 1)); next(3);
        } else if (phase == 3 && rejection && !marked) {
            marked = true; PROOF.put("serverRejectionReceived", true);
            write("guest-attempted.json", Map.of("guestUuid", mc.f_91074_.m_20148_().toString(),
                    "serverRejectionSeen", true));
        } else if (phase == 3 && ClientWorldSettings.integer("thirstRate") == 5 && tick > 20 && capture == null) {
            require(!ClientWorldSettings.bool("destruction") && !ClientWorldSettings.canEdit(),
                    "Guest authority or protection changed");
            PROOF.put("ownerChangeReceived", true); PROOF.put("finalRules", rules());
            // Host phase 7 reads only the "passed" field of this file before entering the loot
            // probe.
            if (LOOT) { write("guest-settings-ready.json", Map.of("passed", true)); next(20); }
            else finish(null);
        }
    }

    private static void rejoin() { MultiplayerRejoinProbe.tick(ROLE, OUT, value -> { PROOF.put("rejoin", value); finish(null); }, MultiplayerSettingsLiveRegression::finish); }
    private static void care() { MultiplayerCareProbe.tick(ROLE, OUT, value -> { PROOF.put("care", value); finish(null); }, MultiplayerSettingsLiveRegression::finish); }
    /**
     * Lets probes request a screenshot under their own name.
     */
    public static void capture(String name) { capture = name; }
    /**
     * Every message is forwarded to the dedicated probe. The rejection flag is set only for the
     * guest from phase 2 on, and only for the exact message prefix.
     */
    public static void chat(String message) { DedicatedClientProbe.chat(message);
        if (ENABLED && ROLE.equals("guest") && phase >= 2 && message.startsWith("Настройка отклонена:")) rejection = true; }

    /**
     * Snapshot of seven synchronized values used as initial and final evidence; Map.of makes it
     * immutable.
     */
    private static Map<String, Object> rules() {
        return Map.of("enabled", ClientWorldSettings.bool("enabled"),
                "destruction", ClientWorldSettings.bool("destruction"), "building", ClientWorldSettings.bool("building"),
                "pvp", ClientWorldSettings.bool("pvp"), "thirstRate", ClientWorldSettings.integer("thirstRate"),
                "lootMinutes", ClientWorldSettings.integer("lootMinutes"), "canEdit", ClientWorldSettings.canEdit());
    }
    /**
     * Prefix matching lets labels that append a current value still match; the first match wins,
     * and the thrown message names the label that was missing.
     */
    private static Button find(String text) {
        return Minecraft.m_91087_().f_91080_.m_6702_().stream()
                .filter(c -> c instanceof Button b && b.m_6035_().getString().startsWith(text))
                .map(c -> (Button) c).findFirst().orElseThrow(() -> new IllegalStateException("Missing button: " + text));
    }
    /**
     * Refuses disabled buttons, so a permission change on the screen fails the run instead of
     * being clicked silently.
     */
    private static void press(String text) { Button button = find(text); require(button.f_93623_, "Disabled button: " + text); button.m_5691_(); }
    /**
     * Resetting tick makes every delay count from the moment the phase is entered.
     */
    private static void next(int value) { phase = value; tick = 0; }
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
    /**
     * Queued work is skipped if the run finished in the meantime, and its exceptions become
     * failures, not crashes.
     */
    private static void client(Runnable work) { Minecraft.m_91087_().execute(() -> { try { if (!finished) work.run(); } catch (Exception error) { finish(error.toString()); } }); }
    private static JsonObject read(String name) throws Exception { return JsonParser.parseString(Files.readString(OUT.resolve(name))).getAsJsonObject(); }
    private static void write(String name, Object value) throws Exception {
        // Writing to a .tmp file and then moving it atomically means a process polling with
        // isRegularFile never reads half-written JSON; REPLACE_EXISTING lets a rerun overwrite old
        // files.
        Files.createDirectories(OUT); Path temporary = OUT.resolve(name + ".tmp");
        Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(value));
        Files.move(temporary, OUT.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    public static void rendered(boolean afterScreen) {
        // With a screen open, only the call made after the screen is drawn captures, so the
        // picture includes that screen.
        if (!ENABLED || finished || capture == null || Minecraft.m_91087_().f_91080_ != null && !afterScreen) return;
        // The image is closed by try-with-resources, and capture is cleared only after the save
        // succeeds, so a failed save ends the run instead.
        try { Files.createDirectories(OUT); try (NativeImage shot = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_()))
            { shot.m_85066_(OUT.resolve(capture + ".png")); } capture = null; } catch (Exception error) { finish(error.toString()); }
    }
    private static void finish(String error) {
        // Only the first call counts, whichever path reaches it first.
        if (finished) return; finished = true;
        try {
            PROOF.put("passed", error == null); PROOF.put("error", error); PROOF.put("role", ROLE);
            PROOF.put("phase", phase); PROOF.put("clientTicks", totalTick);
            PROOF.put("method", START ? "Dedicated ordinary spawn; bounded native walk and configured starter bottle; not full survival acceptance" :
                    DEDICATED ? "Real dedicated JVM and two remote native clients; native administrator/guest F8, guest request rejection and synchronized numerical edit; not medicine/death/pickup acceptance" :
                    CARE ? "Two independent native clients on an owned saved city copy; found medicine, diagnostic injuries/nearby respawn, native partner interactions and keyboard pickup" :
                    "Separate native JVMs and profiles, isolated seed-0 city copy, developer offline LAN, native F8 preset/editor and actual Forge packets; no guest operator permissions; not a full survival or dedicated-server acceptance");
            // File names are, for example, rejoin-guest-result.json, loot-reload-result.json, or
            // host-result.json for a plain host run.
            write(REJOIN ? "rejoin-" + ROLE + "-result.json" : RELOAD ? "loot-reload-result.json" : ROLE + "-result.json", PROOF);
        } catch (Exception writingError) { LastDaysMod.LOGGER.error("Multiplayer report failed", writingError); }
        // Called whether or not the report was written, once per run because of the finished
        // latch.
        Minecraft.m_91087_().m_91395_();
    }
}
