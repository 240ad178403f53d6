package com.torvatia.lastdays.client;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.client.screen.ClothingPreviewScreen;
import com.torvatia.lastdays.client.screen.StoryJournalScreen;
import com.torvatia.lastdays.client.screen.WorldSettingsScreen;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client side in this JVM: the Minecraft stand-in shows a LocalPlayer of a joined server player, whose packets go out as that player. */
class ClientScreensAndKeysTest {
    private static final Minecraft MC = Minecraft.m_91087_();

    /** A frame that keeps the text drawn into it. */
    private static final class Frame extends GuiGraphics {
        final List<String> text = new ArrayList<>();

        @Override public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) {
            text.add(s);
            return super.m_280056_(font, s, x, y, color, shadow);
        }
    }

    /** Shows the joined player on the client, with no screen left open by what ran before (packets to any player reach this one client). */
    private static ServerPlayer show(String name, int x) throws Exception {
        ServerPlayer player = TestPlayers.join(name, x, 100);
        MC.m_91152_(null);
        ClientLevel level = new ClientLevel();
        MC.m_91156_(level, new LocalPlayer(level, new GameProfile(player.m_20148_(), name), null, null));
        LastDaysNetwork.CHANNEL.setLocalSender(() -> player);
        return player;
    }

    @AfterEach
    void leave() {
        MC.m_91152_(null);
        MC.m_91156_(null, null);
        LastDaysNetwork.CHANNEL.setLocalSender(() -> null);
    }

    private static KeyMapping press(List<KeyMapping> keys, int glfwKey) {
        KeyMapping key = keys.stream().filter(k -> k.m_90832_(glfwKey, 0)).findFirst().orElseThrow();
        KeyMapping.m_90835_(key.getKey());
        return key;
    }

    private static void click(Screen screen, String label) {
        AbstractWidget button = screen.m_6702_().stream().filter(w -> w instanceof AbstractWidget b && b.m_6035_().getString().startsWith(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        screen.m_6375_(button.m_252754_() + 1, button.m_252907_() + 1, 0);
    }

    private static List<String> render(Screen screen) {
        Frame frame = new Frame();
        screen.m_88315_(frame, 0, 0, 0F);
        return frame.text;
    }

    private static AutoCloseable coop(MinecraftServer server) {
        GameRules rules = server.m_129783_().m_46469_(), saved = rules.m_46202_();
        LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
        return () -> rules.m_46176_(saved, server);
    }

    @Test
    void statsOverlayDrawsWhatTheServerSynced() throws Exception {
        ServerPlayer player = show("T10Hud", 900);
        try (AutoCloseable rules = coop(player.m_20194_())) {
            var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(AssertionError::new);
            data.setThirst(8000);
            data.setBleeding(2);
            LastDaysNetwork.syncLocalStats(player);
            List<NamedGuiOverlay> overlays = new ArrayList<>();
            LastDaysHud.registerOverlays(new RegisterGuiOverlaysEvent("lastdays", overlays));
            NamedGuiOverlay stats = overlays.stream().filter(o -> o.id().toString().equals("lastdays:player_stats")).findFirst().orElseThrow();
            Frame frame = new Frame();
            stats.overlay().render(null, frame, 0F, 427, 240);
            assertEquals(List.of("20", "2"), frame.text.subList(0, 2));
            MC.m_91152_(new StoryJournalScreen());
            Frame hidden = new Frame();
            stats.overlay().render(null, hidden, 0F, 427, 240);
            assertTrue(hidden.text.isEmpty(), "the overlay drew over a screen");
        }
    }

    @Test
    void reloadKeyIsRegisteredAndReloadsTheHeldWeaponOnTheServer() throws Exception {
        ServerPlayer player = show("T10Keys", 920);
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, item("weapon_ak74m"));
        player.m_150109_().m_6836_(40, item("ammo_ak74m"));
        MC.f_91074_.m_21008_(InteractionHand.MAIN_HAND, item("weapon_ak74m"));
        List<KeyMapping> keys = new ArrayList<>();
        LastDaysClientEvents.ModBus.registerKeys(new RegisterKeyMappingsEvent(keys));
        assertEquals(5, keys.size());
        KeyMapping reload = press(keys, GLFW.GLFW_KEY_R);
        MC.m_91152_(new StoryJournalScreen());
        LastDaysClientEvents.ForgeBus.onKeyInput(new InputEvent.Key(GLFW.GLFW_KEY_R, 0, GLFW.GLFW_PRESS, 0));
        assertFalse(WeaponMagazineState.busy(player.m_21205_()), "a key pressed behind a screen reached the weapon");
        MC.m_91152_(null);
        LastDaysClientEvents.ForgeBus.onKeyInput(new InputEvent.Key(GLFW.GLFW_KEY_R, 0, GLFW.GLFW_PRESS, 0));
        assertTrue(WeaponMagazineState.busy(player.m_21205_()), "the reload key did not start a reload");
        assertFalse(reload.m_90859_(), "the click was not consumed");
        TestPlayers.start().run("tick 80");
    }

    @Test
    void journalKeyOpensTheJournalWhoseGroupButtonsCreateAndLeaveAGroup() throws Exception {
        ServerPlayer player = show("T10Journal", 940);
        try (AutoCloseable rules = coop(player.m_20194_())) {
            List<KeyMapping> keys = new ArrayList<>();
            WorldSettingsClientEvents.Registration.keys(new RegisterKeyMappingsEvent(keys));
            press(keys, GLFW.GLFW_KEY_F9);
            WorldSettingsClientEvents.Actions.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            StoryJournalScreen journal = assertInstanceOf(StoryJournalScreen.class, MC.f_91080_);
            assertTrue(StoryJournalClient.snapshot().m_128471_("StoryEnabled"), "the server's snapshot did not arrive");
            assertFalse(render(journal).isEmpty());
            click(journal, "Группа");
            click(journal, "Создать группу");
            assertTrue(StoryJournalClient.snapshot().m_128471_("Grouped"));
            assertEquals(6, StoryJournalClient.snapshot().m_128461_("GroupCode").length());
            render(journal);
            click(journal, "Выйти из группы");
            assertFalse(StoryJournalClient.snapshot().m_128471_("Grouped"));
        }
    }

    @Test
    void settingsKeyOpensTheWorldRulesWhoseToggleOnlyAnOperatorMayUse() throws Exception {
        ServerPlayer player = show("T10Rules", 960);
        MinecraftServer server = player.m_20194_();
        try (AutoCloseable rules = coop(server)) {
            List<KeyMapping> keys = new ArrayList<>();
            WorldSettingsClientEvents.Registration.keys(new RegisterKeyMappingsEvent(keys));
            press(keys, GLFW.GLFW_KEY_F8);
            WorldSettingsClientEvents.Actions.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            WorldSettingsScreen screen = assertInstanceOf(WorldSettingsScreen.class, MC.f_91080_);
            screen.tick();
            assertTrue(render(screen).stream().anyMatch(s -> s.startsWith("Изменяет владелец")));
            boolean thirst = server.m_129783_().m_46469_().m_46207_(LastDaysRules.THIRST);
            click(screen, "Жажда");
            assertEquals(thirst, server.m_129783_().m_46469_().m_46207_(LastDaysRules.THIRST), "a player without rights changed a rule");
            TestPlayers.start().run("op T10Rules");
            click(screen, "Мир");
            click(screen, "Режим");
            screen.tick();
            click(screen, "Жажда");
            assertEquals(!thirst, server.m_129783_().m_46469_().m_46207_(LastDaysRules.THIRST));
            screen.tick();
            assertTrue(render(screen).stream().anyMatch(s -> s.startsWith("Изменения сохраняются")));
        }
    }

    @Test
    void wardrobeCommandOpensThePreviewWhoseButtonsStepThroughOutfitsAndItems() throws Exception {
        show("T10Wardrobe", 980);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        ClothingPreviewCommands.register(new RegisterClientCommandsEvent(dispatcher));
        assertEquals(1, dispatcher.execute("ldwardrobe", TestPlayers.start().server().m_129893_()));
        ClothingPreviewScreen preview = assertInstanceOf(ClothingPreviewScreen.class, MC.f_91080_);
        preview.tick();
        String first = render(preview).stream().filter(s -> s.startsWith("1 / ")).findFirst().orElseThrow();
        click(preview, ">");
        assertTrue(render(preview).stream().anyMatch(s -> s.startsWith("2 / ")));
        click(preview, "<");
        click(preview, "<");
        String outfits = first.substring(4, first.indexOf(' ', 4));
        assertTrue(render(preview).stream().anyMatch(s -> s.startsWith(outfits + " / " + outfits + " · ")), "< did not wrap to the last outfit");
        click(preview, "Комплект");
        String item = render(preview).stream().filter(s -> s.startsWith("1 / ")).findFirst().orElseThrow();
        assertInstanceOf(ClothingItem.class, LDItems.ITEMS_BY_NAME.get(item.substring(item.indexOf(" · ") + 3)).get(), item);
    }
}
