/*
 * Runs a remote client, as the administrator when role is "host" and as a guest otherwise, through
 * a check that a dedicated server owns the world rules. It advances one step per call, and static
 * phase and tick counters persist between calls. After joining, both roles verify the received
 * rules and the editor's button state. The guest then sends a change the server must reject, which
 * it observes through chat, while the host waits for the guest's rejection file and sets
 * thirstRate to 6 through the editor. Both then wait for the new value and the server audit file
 * before reporting success; any thrown exception ends the run through failure.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.client.screen.WorldSettingsScreen;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Native client proving SERVER world authority through a real dedicated endpoint. */
public final class DedicatedClientProbe {
    private static int phase;
    private static int ticks;
    private static int attempts;
    /**
     * Set only by chat, and read by the guest in phase 2.
     */
    private static boolean rejected;
    private static boolean finished;
    private DedicatedClientProbe() {
    }
    public static void chat(String message) {
        // Boolean.getBoolean is false when the property is absent, so rejections are noticed only
        // in regression runs.
        if (Boolean.getBoolean("lastdays.dedicatedClientRegression") && message.startsWith("Настройка отклонена:")) rejected = true;
    }
    public static void tick(String role, Path out, Consumer<Map<String, Object>> success, Consumer<String> failure) {
        if (finished) return;
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            boolean administrator = role.equals("host");
            ticks++;
            // The per-phase limit is 2,400 calls, since next resets ticks.
            require(ticks < 2_400, "Dedicated client timeout phase=" + phase);
            // There is no return here. Even so, the phase 0 branch cannot connect in the same
            // call, because next has just reset ticks and ticks > 40 fails.
            if (phase == 1 && minecraft.f_91080_ instanceof DisconnectedScreen disconnected) {
                require(attempts < 3, "Dedicated client disconnected: " + disconnected.m_142562_().getString());
                minecraft.m_91152_(new TitleScreen());
                next(0);
            }
            if (phase == 0 && ticks > 40 && minecraft.f_91080_ instanceof TitleScreen
                    && minecraft.m_91265_() == null && Files.isRegularFile(out.resolve("dedicated-ready.json"))) {
                String address = "127.0.0.1:" + read(out, "dedicated-ready.json").get("port").getAsInt();
                attempts++;
                ConnectScreen.m_278792_(minecraft.f_91080_, minecraft, ServerAddress.m_171864_(address),
                        new ServerData("Owned dedicated acceptance", address, true), false);
                next(1);
            } else if (phase == 1 && minecraft.f_91074_ != null && minecraft.f_91073_ != null
                    && ClientWorldSettings.received() && ticks > 40
                    && (!administrator || ClientWorldSettings.canEdit())) {
                require(minecraft.m_91092_() == null, "Dedicated client unexpectedly hosts a server");
                require(ClientWorldSettings.canEdit() == administrator, "Dedicated authority differs from expected role");
                // Expects the saved server rules: thirstRate 5, lootMinutes 45, destruction off
                // and pvp on.
                require(ClientWorldSettings.integer("thirstRate") == 5 && ClientWorldSettings.integer("lootMinutes") == 45
                        && !ClientWorldSettings.bool("destruction") && ClientWorldSettings.bool("pvp"),
                        "Saved SERVER rules did not reach remote client");
                minecraft.m_91152_(new WorldSettingsScreen(null));
                press("Мир");
                // The map-destruction button's f_93623_ flag, the one press requires, must match
                // the role: set for the host and clear for the guest.
                require(find("Разрушение карты:").f_93623_ == administrator, "Dedicated editor authority wrong");
                MultiplayerSettingsLiveRegression.capture(role + "-dedicated-rules");
                write(out, role + "-dedicated-connected.json", Map.of("uuid", minecraft.f_91074_.m_20148_().toString(),
                        "remote", true, "canEdit", administrator));
                // The guest asks to turn destruction on; the server is expected to refuse, which
                // the chat hook records.
                if (!administrator) LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("destruction", 1));
                next(2);
            } else if (phase == 2 && !administrator && rejected) {
                write(out, "dedicated-guest-rejected.json", Map.of("serverRejectionReceived", true));
                next(3);
            } else if (phase == 2 && administrator
                    && Files.isRegularFile(out.resolve("dedicated-guest-rejected.json"))) {
                // The host verifies the guest's attempt left destruction off before making its own
                // change.
                require(!ClientWorldSettings.bool("destruction"), "Guest changed dedicated world protection");
                press("Припасы");
                EditBox input = minecraft.f_91080_.m_6702_().stream()
                        .filter(widget -> widget instanceof EditBox box && box.m_6035_().getString().equals("Расход воды / сек"))
                        .map(EditBox.class::cast).findFirst().orElseThrow();
                input.m_94144_("6");
                // The apply button is matched by having the same m_252907_ value as the input box
                // and the label "Задать", which ties it to that box's row.
                Button apply = minecraft.f_91080_.m_6702_().stream().filter(widget -> widget instanceof Button button
                                && button.m_252907_() == input.m_252907_() && button.m_6035_().getString().equals("Задать"))
                        .map(Button.class::cast).findFirst().orElseThrow();
                require(apply.f_93623_, "Dedicated administrator numerical editor disabled");
                apply.m_5691_();
                next(3);
            } else if (phase == 3 && ClientWorldSettings.integer("thirstRate") == 6) {
                require(ClientWorldSettings.canEdit() == administrator && !ClientWorldSettings.bool("destruction"),
                        "Dedicated rules/authority drift");
                write(out, role + "-dedicated-updated.json", Map.of("thirstRate", 6, "canEdit", administrator,
                        "protected", true));
                next(4);
            } else if (phase == 4 && Files.isRegularFile(out.resolve("dedicated-client-audit.json")) && ticks > 20) {
                require(read(out, "dedicated-client-audit.json").get("passed").getAsBoolean(), "Dedicated server audit failed");
                finished = true;
                // The host reports the guest rejection as received without checking it itself,
                // because it reached phase 2 only after the guest's rejection file existed.
                success.accept(Map.of("passed", true, "remoteClient", true, "canEdit", administrator,
                        "uuid", minecraft.f_91074_.m_20148_().toString(), "nativeEditorAuthority", true,
                        "guestRejectionReceived", administrator || rejected, "adminChangeReceived", true,
                        "thirstRate", 6));
            }
        } catch (Exception error) {
            finished = true;
            failure.accept(error.toString());
        }
    }
    /**
     * Returns the first button whose label starts with the prefix. If there is none, orElseThrow
     * throws, and tick reports it as a failure.
     */
    private static Button find(String prefix) {
        return Minecraft.m_91087_().f_91080_.m_6702_().stream()
                .filter(widget -> widget instanceof Button button && button.m_6035_().getString().startsWith(prefix))
                .map(Button.class::cast).findFirst().orElseThrow();
    }
    private static void press(String prefix) {
        Button button = find(prefix);
        require(button.f_93623_, "Disabled dedicated UI button: " + prefix);
        button.m_5691_();
    }
    private static void next(int value) {
        phase = value;
        ticks = 0;
    }
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
    private static JsonObject read(Path out, String file) throws Exception {
        return JsonParser.parseString(Files.readString(out.resolve(file))).getAsJsonObject();
    }
    /**
     * The temporary file is moved into place atomically, so the other processes never see a
     * partial JSON file.
     */
    private static void write(Path out, String file, Object value) throws Exception {
        Path temp = out.resolve(file + ".tmp");
        Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(value));
        Files.move(temp, out.resolve(file), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
