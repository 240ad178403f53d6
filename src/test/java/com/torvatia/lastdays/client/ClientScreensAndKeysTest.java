package com.torvatia.lastdays.client;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.client.screen.ClothingPreviewScreen;
import com.torvatia.lastdays.client.screen.StoryJournalScreen;
import com.torvatia.lastdays.client.screen.WorldSettingsScreen;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
import example.HostStart;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client side through the start's client variant (in a JVM of its own): its player, keys, client commands and the screen it prints. */
class ClientScreensAndKeysTest {
    private static final HostStart START = boot();
    private static final Minecraft MC = Minecraft.m_91087_();

    private static HostStart boot() {
        try {
            return HostStart.boot("client");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one player this client plays (the first named at the console), at x on its own floor, with no screen open. */
    private static ServerPlayer show(int x) throws Exception {
        MC.m_91152_(null);
        return TestPlayers.join("T10Client", x, 100);
    }

    @AfterEach
    void leave() {
        MC.m_91152_(null);
    }

    private static boolean shows(List<String> printed, String text) {
        return printed.stream().anyMatch(s -> s.strip().startsWith(text));
    }

    private static void click(Screen screen, String label) {
        AbstractWidget button = screen.m_6702_().stream().filter(w -> w instanceof AbstractWidget b && b.m_6035_().getString().startsWith(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        screen.m_6375_(button.m_252754_() + 1, button.m_252907_() + 1, 0);
    }

    private static AutoCloseable coop(MinecraftServer server) {
        GameRules rules = server.m_129783_().m_46469_(), saved = rules.m_46202_();
        LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
        return () -> rules.m_46176_(saved, server);
    }

    @Test
    void statsOverlayDrawsWhatTheServerSynced() throws Exception {
        ServerPlayer player = show(900);
        try (AutoCloseable rules = coop(player.m_20194_())) {
            var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(AssertionError::new);
            data.setThirst(8000);
            data.setBleeding(2);
            LastDaysNetwork.syncLocalStats(player);
            List<String> hud = START.run("screen");
            assertEquals(List.of("  20", "  2"), hud.subList(hud.indexOf("  20"), hud.indexOf("  20") + 2), hud.toString());
            MC.m_91152_(new StoryJournalScreen());
            List<NamedGuiOverlay> overlays = new ArrayList<>();
            LastDaysHud.registerOverlays(new RegisterGuiOverlaysEvent("lastdays", overlays));
            List<String> hidden = new ArrayList<>();
            overlays.get(0).overlay().render(null, new GuiGraphics() {
                @Override public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) { hidden.add(s); return 0; }
            }, 0F, 427, 240);
            assertTrue(hidden.isEmpty(), "the overlay drew over a screen");
        }
    }

    @Test
    void reloadKeyReloadsTheHeldWeaponOnTheServerButNotBehindAScreen() throws Exception {
        ServerPlayer player = show(920);
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, item("weapon_ak74m"));
        player.m_150109_().m_6836_(40, item("ammo_ak74m"));
        START.run("key key.lastdays.journal");
        START.run("key key.lastdays.reload_weapon");
        assertFalse(WeaponMagazineState.busy(player.m_21205_()), "a key pressed behind a screen reached the weapon");
        MC.m_91152_(null);
        START.run("key key.lastdays.reload_weapon");
        assertTrue(WeaponMagazineState.busy(player.m_21205_()), "the reload key did not start a reload");
        START.run("tick 80");
    }

    @Test
    void extraInventoryAndWeaponAttachmentKeysOpenTheirScreens() throws Exception {
        ServerPlayer player = show(1020);
        assertTrue(START.run("key key.lastdays.open_extra_inventory").contains("Screen ExtraInventoryScreen draws:"));
        assertInstanceOf(ExtraInventoryMenu.class, player.f_36096_, "the server opened no extra inventory");
        player.m_6915_();
        MC.m_91152_(null);
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, item("weapon_ak74m"));
        START.run("tick 1");
        assertTrue(START.run("key key.lastdays.open_weapon_attachments").contains("Screen WeaponAttachmentScreen draws:"));
    }

    @Test
    void zombieRoleKeysSendTheirAbilitiesOnlyForTheRole() throws Exception {
        ServerPlayer player = show(1000);
        var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(AssertionError::new);
        try (AutoCloseable rules = coop(player.m_20194_())) {
            START.run("key key.lastdays.zombie_roar");
            assertEquals(0, data.roarCooldown(), "a survivor roared");
            data.setZombieRole(true);
            data.setZombieEnergy(12_000);
            LastDaysNetwork.syncLocalStats(player);
            assertTrue(START.run("key key.lastdays.zombie_roar").contains("[T10Client] Поблизости людей не слышно."));
            assertTrue(data.roarCooldown() > 0 && data.zombieEnergy() < 11_800);
        } finally {
            data.setZombieRole(false);
            LastDaysNetwork.syncLocalStats(player);
        }
    }

    @Test
    void journalKeyOpensTheJournalWhoseGroupButtonsCreateAndLeaveAGroup() throws Exception {
        ServerPlayer player = show(940);
        try (AutoCloseable rules = coop(player.m_20194_())) {
            assertTrue(START.run("key key.lastdays.journal").contains("Screen StoryJournalScreen draws:"));
            StoryJournalScreen journal = assertInstanceOf(StoryJournalScreen.class, MC.f_91080_);
            assertTrue(StoryJournalClient.snapshot().m_128471_("StoryEnabled"), "the server's snapshot did not arrive");
            click(journal, "Группа");
            click(journal, "Создать группу");
            assertTrue(StoryJournalClient.snapshot().m_128471_("Grouped"));
            assertEquals(6, StoryJournalClient.snapshot().m_128461_("GroupCode").length());
            START.run("screen");
            click(journal, "Выйти из группы");
            assertFalse(StoryJournalClient.snapshot().m_128471_("Grouped"));
        }
    }

    /** The client's player is the single-player world's owner, who may edit (a reader's refusal: LastDaysNetworkTest). */
    @Test
    void settingsKeyOpensTheWorldRulesWhoseToggleTheOwnerUses() throws Exception {
        MinecraftServer server = show(960).m_20194_();
        try (AutoCloseable rules = coop(server)) {
            assertTrue(START.run("key key.lastdays.world_settings").contains("Screen WorldSettingsScreen draws:"));
            WorldSettingsScreen screen = assertInstanceOf(WorldSettingsScreen.class, MC.f_91080_);
            assertTrue(shows(START.run("screen"), "Изменения сохраняются"));
            boolean thirst = server.m_129783_().m_46469_().m_46207_(LastDaysRules.THIRST);
            click(screen, "Жажда");
            assertEquals(!thirst, server.m_129783_().m_46469_().m_46207_(LastDaysRules.THIRST));
            assertTrue(shows(START.run("screen"), "Жажда: " + (thirst ? "Выкл" : "Вкл")));
        }
    }

    @Test
    void wardrobeCommandOpensThePreviewWhoseButtonsStepThroughOutfitsAndItems() throws Exception {
        show(980);
        List<String> shown = START.run("as T10Client /ldwardrobe");
        assertInstanceOf(ClothingPreviewScreen.class, MC.f_91080_);
        String first = shown.stream().map(String::strip).filter(s -> s.startsWith("1 / ")).findFirst().orElseThrow();
        click(MC.f_91080_, ">");
        assertTrue(shows(START.run("screen"), "2 / "));
        click(MC.f_91080_, "<");
        click(MC.f_91080_, "<");
        String outfits = first.substring(4, first.indexOf(' ', 4));
        assertTrue(shows(START.run("screen"), outfits + " / " + outfits + " · "), "< did not wrap to the last outfit");
        click(MC.f_91080_, "Комплект");
        String item = START.run("screen").stream().map(String::strip).filter(s -> s.startsWith("1 / ")).findFirst().orElseThrow();
        assertInstanceOf(ClothingItem.class, LDItems.ITEMS_BY_NAME.get(item.substring(item.indexOf(" · ") + 3)).get(), item);
    }
}
