/*
 * Runs the client variant of the host in the same JVM and checks the link both ways. Input made
 * through the client's game mode, screens, key mappings and clicks must reach the server, and
 * server state such as HUD values, trader offers, craft results and positions must show on the
 * client. Each test begins with show(), which joins the played player at its own x and lays stone
 * under it, and leave() closes any screen and releases both held keys after every test. Results
 * are read from HostStart runs, whose tick and "screen" output list the lines the client shows.
 */
package com.torvatia.lastdays.client;

import static com.torvatia.lastdays.TestPlayers.data;
import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.block.entity.RescueBeaconBlockEntity;
import com.torvatia.lastdays.client.screen.NpcTaskScreen;
import com.torvatia.lastdays.client.screen.RescueBeaconScreen;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.NpcTasks;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.navigation.FieldNavigation;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import example.HostStart;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the played client does reaches the server, and the server's world reaches the client (the start's client variant, in the client JVM). */
class ClientLinkTest {
    /**
     * One client start is made for the class and shared by all its tests, with MC as its game
     * instance.
     */
    private static final HostStart START = TestPlayers.client();
    private static final Minecraft MC = Minecraft.m_91087_();

    /** The played player (the same as ClientScreensAndKeysTest's) at x, z 300, on a stone strip 12 blocks along +x and +z, with no screen open. */
    private static ServerPlayer show(int x) throws Exception {
        // Any screen left open is closed first, so that a newly opened one can be told apart.
        MC.m_91152_(null);
        ServerPlayer player = TestPlayers.join("Client", x, 300);
        ServerLevel level = player.m_284548_();
        // Two stone rows at y 63 cross under the player, running from -2 to 12 along +x at z 300
        // and along +z at x, and the walking test moves along the +x row.
        for (int d = -2; d <= 12; d++) {
            level.m_7731_(new BlockPos(x + d, 63, 300), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(new BlockPos(x, 63, 300 + d), Blocks.f_50069_.m_49966_(), 3);
        }
        // One tick lets the new blocks and the player's position reach the client.
        START.run("tick 1");
        return player;
    }

    @AfterEach
    void leave() {
        MC.m_91152_(null);
        MC.f_91066_.f_92085_.m_7249_(false);
        MC.f_91066_.f_92090_.m_7249_(false);
    }

    private static void click(Screen screen, String label) {
        // Picks the first widget whose message starts with the label, so a shorter label can match
        // a longer text; no match fails the test.
        AbstractWidget button = screen.m_6702_().stream().filter(w -> w instanceof AbstractWidget b && b.m_6035_().getString().startsWith(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        // Clicks one pixel in from the widget's top-left corner with button 0.
        screen.m_6375_(button.m_252754_() + 1, button.m_252907_() + 1, 0);
    }

    private static ItemStack reagent(String id) {
        ItemStack stack = item(id);
        // Adds LaboratoryOrigin = 7 and LaboratoryDimension = overworld to a fresh item, and the
        // beacon test fills its two reagent slots with such stacks.
        stack.m_41784_().m_128356_("LaboratoryOrigin", 7L);
        stack.m_41784_().m_128359_("LaboratoryDimension", "minecraft:overworld");
        return stack;
    }

    @Test
    void rescueBeaconsCallButtonReachesTheServer() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = show(1400);
            BlockPos pos = player.m_20183_().m_7918_(0, 0, 2);
            player.m_284548_().m_7731_(pos, LDBlocks.RESCUE_BEACON.get().m_49966_(), 3);
            RescueBeaconBlockEntity beacon = assertInstanceOf(RescueBeaconBlockEntity.class, player.m_284548_().m_7702_(pos));
            beacon.reagents.m_6836_(0, reagent("lab_virus_sample"));
            beacon.reagents.m_6836_(1, reagent("lab_antidote"));
            // The use goes through the client's game mode against the beacon's position from the
            // UP face, so the server receives it as a real player's use.
            MC.f_91072_.m_233732_(MC.f_91074_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            List<String> opened = START.run("tick 1");
            // The opened beacon screen lists its ready-to-launch line among the client's output.
            assertTrue(opened.contains("  Готов к запуску"), opened.toString());
            click(assertInstanceOf(RescueBeaconScreen.class, MC.f_91080_), "Запустить");
            List<String> told = START.run("tick 1");
            // The server's answer to the button press comes back as a chat line for the player
            // Client.
            assertTrue(told.stream().anyMatch(s -> s.startsWith("[Client] Положите образец и противоядие")), told.toString());
        }
    }

    @Test
    void npcTaskScreenStaysBesideItsNpcAndGivesATask() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = show(1500);
            HumanNpc npc = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(player.m_284548_());
            npc.m_7678_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_(), 90, 0);
            npc.getPersistentData().m_128379_("LastDaysRankNatural", true);
            player.m_284548_().m_7967_(npc);
            try {
                // The key mapping is held across one tick before the interaction and released
                // right after it.
                MC.f_91066_.f_92090_.m_7249_(true);
                START.run("tick 1");
                MC.f_91072_.m_105226_(MC.f_91074_, MC.f_91073_.m_6815_(npc.m_19879_()), InteractionHand.MAIN_HAND);
                MC.f_91066_.f_92090_.m_7249_(false);
                // After 45 ticks the task screen must still be open while the player stands beside
                // its NPC.
                START.run("tick 45");
                NpcTaskScreen screen = assertInstanceOf(NpcTaskScreen.class, MC.f_91080_, "the task screen closed beside its NPC");
                click(screen, "Взять поручение");
                assertFalse(data(player).factions().contract().isEmpty(), "the task screen's button gave no task");
            } finally {
                // Abandons whatever contract the player took and removes the NPC, even when an
                // assertion failed.
                NpcTasks.abandon(player, data(player).factions().contract());
                npc.m_146870_();
            }
        }
    }

    @Test
    void traderOpensTheGameTradeScreenWithItsOffersOnTheClient() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = show(1550);
            player.m_143403_(GameType.CREATIVE);
            HumanNpc trader = LDEntityTypes.NPC_TRADER.get().m_20615_(player.m_284548_());
            trader.m_7678_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_(), 90, 0);
            player.m_284548_().m_7967_(trader);
            try {
                START.run("tick 1");
                MC.f_91072_.m_105226_(MC.f_91074_, MC.f_91073_.m_6815_(trader.m_19879_()), InteractionHand.MAIN_HAND);
                START.run("tick 1");
                MerchantMenu menu = assertInstanceOf(MerchantScreen.class, MC.f_91080_).m_6262_();
                // Offers are compared by each offer's result stack as text and in order, so every
                // offer must match in both item and count.
                assertTrue(menu != player.f_36096_ && !trader.m_6616_().isEmpty(), "no client menu of its own or no offers");
                assertEquals(trader.m_6616_().stream().map(o -> o.m_45368_().toString()).toList(),
                        menu.m_40075_().stream().map(o -> o.m_45368_().toString()).toList(), "the client's offers");
            } finally {
                player.m_6915_();
                player.m_143403_(GameType.SURVIVAL);
                trader.m_146870_();
            }
        }
    }

    @Test
    void hudShowsHealthFoodAndPositionAsTheServerHoldsThem() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = show(1600);
            player.m_150109_().m_6836_(1, item("survival_compass"));
            ItemStack map = item("region_map");
            // A waypoint 30 blocks along +z of the player is written into the map's navigation
            // tag, and both the compass in slot 1 and the map in the off hand are in place before
            // the HUD is read.
            CompoundTag waypoint = FieldNavigation.initialize(player, map);
            waypoint.m_128379_("Waypoint", true);
            waypoint.m_128405_("WaypointX", player.m_146903_());
            waypoint.m_128405_("WaypointZ", player.m_146907_() + 30);
            player.m_21008_(InteractionHand.OFF_HAND, map);
            // Health 10 and food 10 must each show as a line "  50", which is why exactly two such
            // lines are expected.
            player.m_21153_(10F);
            player.m_36324_().m_38705_(10);
            try {
                START.run("tick 5");
                List<String> hud = START.run("screen");
                assertEquals(2, hud.stream().filter("  50"::equals).count(), "health and food: " + hud);
                assertTrue(hud.contains("  Метка карты · 30 м"), hud.toString());
                // Moving 10 along +z brings the player 10 closer to the waypoint, so the shown
                // distance should drop from 30 to 20 m.
                player.m_6021_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 10);
                START.run("tick 5");
                assertTrue(START.run("screen").contains("  Метка карты · 20 м"), "the HUD did not follow the server's position");
            } finally {
                // Full health and food of 20 are restored for later tests.
                player.m_21153_(player.m_21233_());
                player.m_36324_().m_38705_(20);
            }
        }
    }

    @Test
    void heldMovementKeysWalkThePlayedPlayer() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = show(1700);
            double x = player.m_20185_(), z = player.m_20189_();
            // Yaw -90 faces +x, so 20 ticks of holding forward must add more than 2 to x while z
            // stays within 0.01. The 10 extra ticks let the player come to rest before the
            // positions are compared.
            MC.f_91074_.m_146922_(-90F);
            MC.f_91066_.f_92085_.m_7249_(true);
            START.run("tick 20");
            MC.f_91066_.f_92085_.m_7249_(false);
            START.run("tick 10");
            assertTrue(player.m_20185_() > x + 2 && Math.abs(player.m_20189_() - z) < 0.01, "forward with yaw -90 did not walk +x: " + player.m_20182_());
            assertEquals(player.m_20182_(), MC.f_91074_.m_20182_(), "the client's player did not follow");
        }
    }

    /** The menu slot over the client player's own inventory slot index (as the mod's probes find it). */
    private static int own(AbstractContainerMenu menu, int index) {
        // Returns the slot's menu index, not its inventory index.
        return menu.f_38839_.stream().filter(s -> s.f_40218_ == MC.f_91074_.m_150109_() && s.m_150661_() == index).findFirst().orElseThrow().f_40219_;
    }

    @Test
    void inventoryGridClickedOnTheClientsOwnMenuShowsTheServersCraftResult() throws Exception {
        ServerPlayer player = show(1800);
        // Two items in inventory slot 0 and a rag in slot 1 are the recipe's ingredients.
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42398_, 2));
        player.m_150109_().m_6836_(1, item("item_rag"));
        START.run("tick 1");
        // The key command opens the extra inventory on the client, which builds its own menu
        // object.
        START.run("key key.lastdays.open_extra_inventory");
        ExtraInventoryMenu menu = assertInstanceOf(ExtraInventoryMenu.class, MC.f_91074_.f_36096_);
        assertNotSame(player.f_36096_, menu, "the client shows the server's menu");
        // grid is the first personal craft slot and holds the result, and the input cells used
        // below follow it at grid + 1 to grid + 3.
        int grid = IntStream.range(0, menu.f_38839_.size()).filter(menu::isPersonalCraftSlot).findFirst().orElseThrow();
        // A left click picks up both items from slot 0, two right clicks drop one each into grid +
        // 1 and grid + 2, then the rag from slot 1 is picked up and dropped whole into grid + 3.
        int[][] clicks = {{own(menu, 0), 0}, {grid + 1, 1}, {grid + 2, 1}, {own(menu, 1), 0}, {grid + 3, 0}};
        // Each click goes through the client's game mode with the client menu's container id, as a
        // player's click would.
        for (int[] click : clicks) MC.f_91072_.m_171799_(menu.f_38840_, click[0], click[1], ClickType.PICKUP, MC.f_91074_);
        // One tick lets the server work out the craft and send the result back into the client's
        // grid.
        START.run("tick 1");
        assertEquals(item("med_splint").m_41720_(), menu.m_38853_(grid).m_7993_().m_41720_(), "the client's grid shows no result");
    }
}
