/*
 * Drives the client variant of HostStart through console commands (keys, clicks, "screen", "esc",
 * ticks and chat commands) and checks both the text the client prints and the server-side state
 * those actions change. Tests share one client and one player, so each test first calls show with
 * its own x, and leave runs the same reset after every test. coop applies the COOP preset and
 * returns a closer that restores the rules it found, so try-with-resources keeps rule changes from
 * reaching later tests. Printed lines are matched by their stripped start through shows, and
 * labels come through text so they follow the loaded language.
 */
package com.torvatia.lastdays.client;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.client.screen.ClothingPreviewScreen;
import com.torvatia.lastdays.client.screen.StoryJournalScreen;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import example.HostStart;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client side through the start's client variant (in a JVM of its own): its player, keys, client commands, the game's own screens and the screen it prints. */
class ClientScreensAndKeysTest {
    /**
     * Created once when the class loads and shared by every test, so anything a test leaves behind
     * (an open screen, inventory items, player data) reaches the tests after it.
     */
    private static final HostStart START = TestPlayers.client();
    private static final Minecraft MC = Minecraft.m_91087_();

    /** The one player this client plays (the first named at the console), at x on its own floor, with no screen open. */
    private static ServerPlayer show(int x) throws Exception {
        // Runs before the join so the player arrives with no screen open; the reload test shows
        // that a key pressed with a screen open does not reach the weapon.
        MC.m_91152_(null);
        // Each test passes a different x (900 to 1080) at height 100, which keeps the tests'
        // floors apart.
        return TestPlayers.join("Client", x, 100);
    }

    @AfterEach
    void leave() {
        // Repeats the reset after each test, so a test that fails with a screen open does not
        // leave that screen for the next one.
        MC.m_91152_(null);
    }

    private static boolean shows(List<String> printed, String text) {
        // Printed lines are indented (such as "  20"), so each is stripped first; startsWith lets
        // a label match whatever value follows it, any one line is enough, and an empty list gives
        // false.
        return printed.stream().anyMatch(s -> s.strip().startsWith(text));
    }

    private static String text(String key) {
        // Turns a translation key into the string the button shows, so clicks and matches use the
        // client's current text.
        return Component.m_237115_(key).getString();
    }

    /** The title screen: open at boot, or reached from a loaded world through the pause screen's Save and Quit to Title. */
    private static void toTitle() {
        // This branch is the loaded-world case from the doc comment; at boot the title screen is
        // already showing and the branch is skipped.
        if (MC.m_91092_() != null) {
            // Clears any screen first so that "esc" opens the pause screen rather than closing
            // some other screen.
            MC.m_91152_(null);
            START.run("esc");
            START.run("click Save and Quit");
        }
        // Both routes must end on the title screen, otherwise the calling test fails here.
        assertInstanceOf(TitleScreen.class, MC.f_91080_);
    }

    private static AutoCloseable coop(MinecraftServer server) {
        // saved is taken before the preset is applied, so closing restores the values the test
        // started with.
        GameRules rules = server.m_129783_().m_46469_(), saved = rules.m_46202_();
        LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
        // The closer writes saved back into the server's rules; try-with-resources runs it even
        // when an assertion throws.
        return () -> rules.m_46176_(saved, server);
    }

    @Test
    void statsOverlayDrawsWhatTheServerSynced() throws Exception {
        ServerPlayer player = show(900);
        try (AutoCloseable rules = coop(player.m_20194_())) {
            START.run("tick 1"); // a new player's life starts on its first tick under the rules
            var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(AssertionError::new);
            data.setThirst(8000);
            data.setBleeding(2);
            player.m_36324_().m_38705_(20);
            // Pushes the values just set to the client; without this call the HUD would still draw
            // what was last synced.
            LastDaysNetwork.syncLocalStats(player);
            List<String> hud = START.run("screen");
            // Finds the first printed "  20" and requires the very next line to be "  2"; if "
            // 20" is missing, indexOf gives -1 and subList throws instead of failing quietly.
            assertEquals(List.of("  20", "  2"), hud.subList(hud.indexOf("  20"), hud.indexOf("  20") + 2), hud.toString());
            // With a screen open, the overlay rendered below must draw nothing.
            MC.m_91152_(new StoryJournalScreen());
            List<NamedGuiOverlay> overlays = new ArrayList<>();
            // Registers the overlays into a fresh list so the first one can be called directly.
            LastDaysHud.registerOverlays(new RegisterGuiOverlaysEvent("lastdays", overlays));
            List<String> hidden = new ArrayList<>();
            // 427 and 240 are passed as the screen size; the graphics object records text instead
            // of drawing it.
            overlays.get(0).overlay().render(null, new GuiGraphics() {
                // Every string the overlay tries to draw is collected; the test only needs this
                // list to stay empty.
                @Override public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) { hidden.add(s); return 0; }
            }, 0F, 427, 240);
            assertTrue(hidden.isEmpty(), "the overlay drew over a screen");
        }
    }

    @Test
    void reloadKeyReloadsTheHeldWeaponOnTheServerButNotBehindAScreen() throws Exception {
        ServerPlayer player = show(920);
        // Selects slot 0, where the weapon is placed next.
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, item("weapon_ak74m"));
        player.m_150109_().m_6836_(40, item("ammo_ak74m"));
        // Opens the journal so that the reload key below arrives while a screen is showing.
        START.run("key key.lastdays.journal");
        START.run("key key.lastdays.reload_weapon");
        assertFalse(WeaponMagazineState.busy(player.m_21205_()), "a key pressed behind a screen reached the weapon");
        // Closes the journal, so the second press reaches the game.
        MC.m_91152_(null);
        START.run("key key.lastdays.reload_weapon");
        assertTrue(WeaponMagazineState.busy(player.m_21205_()), "the reload key did not start a reload");
        // Lets the reload that was just started run for 80 ticks before the next test uses this
        // player.
        START.run("tick 80");
    }

    @Test
    void extraInventoryAndWeaponAttachmentKeysOpenTheirScreens() throws Exception {
        ServerPlayer player = show(1020);
        assertTrue(START.run("key key.lastdays.open_extra_inventory").contains("Screen ExtraInventoryScreen draws:"));
        // The printed screen only proves the client side; this check proves the server opened the
        // matching menu.
        assertInstanceOf(ExtraInventoryMenu.class, player.f_36096_, "the server opened no extra inventory");
        player.m_6915_();
        MC.m_91152_(null);
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, item("weapon_ak74m"));
        // One tick lets the newly held weapon settle before its attachment key is pressed.
        START.run("tick 1");
        assertTrue(START.run("key key.lastdays.open_weapon_attachments").contains("Screen WeaponAttachmentScreen draws:"));
    }

    @Test
    void zombieRoleKeysSendTheirAbilitiesOnlyForTheRole() throws Exception {
        ServerPlayer player = show(1000);
        var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(AssertionError::new);
        try (AutoCloseable rules = coop(player.m_20194_())) {
            START.run("key key.lastdays.zombie_roar");
            // A survivor's roar key must send nothing, so the cooldown stays at 0.
            assertEquals(0, data.roarCooldown(), "a survivor roared");
            data.setZombieRole(true);
            data.setZombieEnergy(12_000);
            LastDaysNetwork.syncLocalStats(player);
            // The exact reply line, prefixed with the player's name, shows that the ability
            // reached the server and ran there.
            assertTrue(START.run("key key.lastdays.zombie_roar").contains("[Client] Поблизости людей не слышно."));
            // Energy started at 12000, so a value below 11800 means the roar cost more than 200.
            assertTrue(data.roarCooldown() > 0 && data.zombieEnergy() < 11_800);
        } finally {
            // Runs even when an assertion fails, because the same player is reused and a leftover
            // zombie role would change later tests.
            data.setZombieRole(false);
            LastDaysNetwork.syncLocalStats(player);
        }
    }

    @Test
    void journalKeyOpensTheJournalWhoseGroupButtonsCreateAndLeaveAGroup() throws Exception {
        ServerPlayer player = show(940);
        try (AutoCloseable rules = coop(player.m_20194_())) {
            assertTrue(START.run("key key.lastdays.journal").contains("Screen StoryJournalScreen draws:"));
            // The journal key must also bring the server's snapshot, which is read here and after
            // each button.
            assertTrue(StoryJournalClient.snapshot().m_128471_("StoryEnabled"), "the server's snapshot did not arrive");
            START.run("click Группа");
            START.run("click Создать группу");
            assertTrue(StoryJournalClient.snapshot().m_128471_("Grouped"));
            // A created group carries a 6-character code.
            assertEquals(6, StoryJournalClient.snapshot().m_128461_("GroupCode").length());
            START.run("screen");
            START.run("click Выйти из группы");
            assertFalse(StoryJournalClient.snapshot().m_128471_("Grouped"));
        }
    }

    /** The client's player is the single-player world's owner, who may edit (a reader's refusal: LastDaysNetworkTest). */
    @Test
    void settingsKeyOpensTheWorldRulesWhoseToggleTheOwnerUses() throws Exception {
        MinecraftServer server = show(960).m_20194_();
        try (AutoCloseable rules = coop(server)) {
            assertTrue(START.run("key key.lastdays.world_settings").contains("Screen WorldSettingsScreen draws:"));
            assertTrue(shows(START.run("screen"), "Изменения сохраняются"));
            // Read before the click so the test works whichever state the rule starts in.
            boolean thirst = server.m_129783_().m_46469_().m_46207_(LastDaysRules.THIRST);
            START.run("click Жажда");
            assertEquals(!thirst, server.m_129783_().m_46469_().m_46207_(LastDaysRules.THIRST));
            // The label's state word must follow the rule's new value: if the rule was on, the off
            // word is shown.
            assertTrue(shows(START.run("screen"), "Жажда: " + (thirst ? "Выкл" : "Вкл")));
        }
    }

    @Test
    void wardrobeCommandOpensThePreviewWhoseButtonsStepThroughOutfitsAndItems() throws Exception {
        show(980);
        List<String> shown = START.run("as Client /ldwardrobe");
        assertInstanceOf(ClothingPreviewScreen.class, MC.f_91080_);
        // Keeps the first stripped line shaped like "1 / N …", which counts the outfits.
        String first = shown.stream().map(String::strip).filter(s -> s.startsWith("1 / ")).findFirst().orElseThrow();
        assertTrue(shows(START.run("click >"), "2 / "));
        // Two steps back from outfit 2: the first reaches outfit 1, the second wraps to the last.
        START.run("click <");
        START.run("click <");
        // Takes the count between index 4 and the next space; for "1 / 12 · name" this gives "12".
        String outfits = first.substring(4, first.indexOf(' ', 4));
        assertTrue(shows(START.run("screen"), outfits + " / " + outfits + " · "), "< did not wrap to the last outfit");
        START.run("click Комплект");
        // After the outfit/item switch the line reads "1 / N · name", and the text after " · " is
        // looked up as an item name; a name missing from the map ends the test with an exception.
        String item = START.run("screen").stream().map(String::strip).filter(s -> s.startsWith("1 / ")).findFirst().orElseThrow();
        assertInstanceOf(ClothingItem.class, LDItems.ITEMS_BY_NAME.get(item.substring(item.indexOf(" · ") + 3)).get(), item);
    }

    @Test
    void singleplayerMakesANewWorldWithTheLastDaysPresetChosen() throws Exception {
        toTitle();
        // The community button must already be on the title screen.
        assertTrue(START.run("screen").contains("  " + text("button.lastdays.community")));
        START.run("click Singleplayer");
        // The world list appears only in some states; when it does, one more click reaches world
        // creation.
        if (MC.f_91080_ instanceof SelectWorldScreen) START.run("click Create New World");
        // "Last Days" must lead to the mod's new-world screen before the hardcore preset is
        // chosen.
        assertTrue(START.run("click Last Days").contains("Screen NewWorldLastDaysScreen draws:"));
        START.run("click " + text("screen.lastdays.new_world.hardcore"));
        // A short render distance: the new world generates only the chunks around the player.
        int distance = MC.f_91066_.m_231984_().m_231551_();
        MC.f_91066_.m_231984_().m_231514_(2);
        try {
            assertTrue(shows(START.run("click Create New World"), "Started the integrated server"));
            MinecraftServer server = MC.m_91092_();
            // The new world must be saved in the client's saves folder.
            assertTrue(server.m_129843_(LevelResource.f_78182_).getParent().endsWith("saves"));
            // Applies the same preset to a fresh set of rules and compares the whole set, so any
            // rule the preset leaves out or the world changes fails the test.
            GameRules hardcore = new GameRules();
            LastDaysRules.apply(hardcore, LastDaysRules.Preset.HARDCORE);
            assertEquals(hardcore.m_46163_(), server.m_129783_().m_46469_().m_46163_(), "the new world's rules are not the preset's");
            assertTrue(server.m_129783_().m_6106_().m_5466_(), "the hardcore preset made no hardcore world");
            assertInstanceOf(PNWChunkGenerator.class, server.m_129783_().m_7726_().m_8481_(), "the world is not of the Last Days world type");
        } finally {
            // Only when a world actually started: the rules command runs, then the client returns
            // to the title screen for the tests that follow.
            if (MC.m_91092_() != null) {
                START.run("as Client /lastdays rules");
                toTitle();
            }
            // The render distance is restored whether or not the world was created.
            MC.f_91066_.m_231984_().m_231514_(distance);
        }
    }

    @Test
    void pauseScreenLeadsToTheWorldRulesAndTheJournal() throws Exception {
        show(1040);
        assertTrue(START.run("esc").contains("Screen PauseScreen draws:"));
        assertTrue(START.run("click Last Days").contains("Screen WorldSettingsScreen draws:"));
        // Closing the rules screen must go back to the pause screen, not back to the game.
        assertTrue(START.run("esc").contains("Screen PauseScreen draws:"), "the rules did not go back to the pause screen");
        assertTrue(START.run("click " + text("button.lastdays.journal")).contains("Screen StoryJournalScreen draws:"));
    }

    @Test
    void communityButtonListsTheLinksEachBehindAConfirmation() throws Exception {
        show(1050);
        START.run("esc");
        assertTrue(START.run("click " + text("button.lastdays.community")).contains("Screen CommunityScreen draws:"));
        CommunityLinks.Link link = CommunityLinks.all().get(0);
        // Clicking a link's title shows a confirmation that prints its URL on its own indented
        // line.
        assertTrue(START.run("click " + link.titleComponent().getString()).contains("  " + link.url()));
        // Declining returns to the list rather than opening the link.
        assertTrue(START.run("click No").contains("Screen CommunityScreen draws:"));
        assertTrue(START.run("click Back").contains("Screen PauseScreen draws:"));
    }

    @Test
    void openingToLanShowsTheWorldRulesFirstThenPublishes() throws Exception {
        try (AutoCloseable rules = coop(show(1070).m_20194_())) {
            START.run("tick 20");
            START.run("esc");
            assertTrue(START.run("click Open to LAN").contains("Screen LanRulesScreen draws:"));
            // Keeping the current rules moves on to the normal sharing screen, and starting it
            // must report a hosted port in chat.
            assertTrue(START.run("click Оставить текущие правила").contains("Screen ShareToLanScreen draws:"));
            assertTrue(shows(START.run("click Start LAN World"), "[chat] Local game hosted on port "));
        }
    }

    @Test
    void translatedTextsReadAsTheLanguageFileHasThem() throws Exception {
        JsonObject lang;
        // The expected texts are read from the mod's English language file on the classpath, so
        // the test follows any edit made to that file.
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/assets/lastdays/lang/en_us.json"), StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(in).getAsJsonObject();
        }
        ServerPlayer player = show(1080);
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, item("weapon_ak74m"));
        START.run("tick 1");
        assertTrue(START.run("key key.lastdays.toggle_weapon_laser").contains("[Client] " + lang.get("item.lastdays.attachment.no_laser").getAsString()));
        // The count is formatted with 0, the magazine count shown for a weapon with no ammo in the
        // inventory.
        assertTrue(START.run("key key.lastdays.open_weapon_attachments").contains("  " + String.format(lang.get("weapon.lastdays.magazine_count").getAsString(), 0)));
    }
}
