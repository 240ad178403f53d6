/*
 * Checks faction tasks given by survivor NPCs: taking one, handing items in until it is paid, and
 * how it ends when the issuer is struck or killed or the task is dropped. Each test joins a player
 * on a short stone strip and spawns survivors beside them, which are removed after each test. The
 * tests press the task screen buttons by sending NpcTaskActionPacket as the player's client would.
 * The player's FactionProgress holds the current contract, the last outcome and trust, and the
 * assertions read these after each step.
 */
package com.torvatia.lastdays.gameplay;

import static com.torvatia.lastdays.TestPlayers.data;
import static com.torvatia.lastdays.TestPlayers.interact;
import static com.torvatia.lastdays.TestPlayers.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.NpcTaskActionPacket;
import com.torvatia.lastdays.registry.LDEntityTypes;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FactionTaskTest {
    /**
     * Holds every NPC spawned by issuer so removeNpcs can discard them even when a test fails.
     */
    private final List<HumanNpc> spawned = new ArrayList<>();

    @AfterEach
    void removeNpcs() { spawned.forEach(HumanNpc::m_146870_); }

    private static FactionProgress state(ServerPlayer player) { return data(player).factions(); }

    private static ServerPlayer player(String name, int x) throws Exception {
        ServerPlayer player = TestPlayers.join(name, x, 1300);
        // Nine stone blocks, dx from -4 to 4, under the player's feet give issuers placed up to 4
        // blocks away solid ground; 60 ticks then run before the player is returned.
        for (int dx = -4; dx <= 4; dx++) player.m_284548_().m_7731_(player.m_20183_().m_7918_(dx, -1, 0), Blocks.f_50069_.m_49966_(), 3);
        tick(60);
        return player;
    }

    /** A survivor as the world spawns them (natural rank), standing dx blocks along +x. */
    private HumanNpc issuer(ServerPlayer player, int dx) {
        HumanNpc npc = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(player.m_284548_());
        npc.m_7678_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_(), 0, 0);
        // The tag marks the survivor as naturally ranked, as the world's own spawns are.
        npc.getPersistentData().m_128379_("LastDaysRankNatural", true);
        player.m_284548_().m_7967_(npc);
        spawned.add(npc);
        return npc;
    }

    /** The task screen's button, sent as the player's client sends it; returns what the player was told. */
    private static List<String> act(ServerPlayer player, HumanNpc npc, int action, String task) throws Exception {
        // The local sender must be the player so the server takes the packet as theirs; finally
        // resets it to null so later sends carry no player.
        LastDaysNetwork.CHANNEL.setLocalSender(() -> player);
        try {
            LastDaysNetwork.CHANNEL.sendToServer(new NpcTaskActionPacket(npc.m_19879_(), action, task));
        } finally {
            LastDaysNetwork.CHANNEL.setLocalSender(() -> null);
        }
        // tick(0) collects the lines produced by the packet and returns them.
        return tick(0);
    }

    private static int count(ServerPlayer player, String id) { return player.m_150109_().m_18947_(NpcCatalog.item(id)); }

    @Test
    void aSurvivorsDeliveryTaskIsTakenAndPaidOnDelivery() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = player("Courier", 500);
            HumanNpc npc = issuer(player, 2);
            // With the flag set by m_20260_(true) the interaction is consumed; the flag is cleared
            // before the buttons are used.
            player.m_20260_(true);
            assertEquals(InteractionResult.CONSUME, interact(player, npc));
            player.m_20260_(false);
            // In these tests action 1 takes a task, 2 hands items in and 3 drops it.
            act(player, npc, 1, "survivor_rags");
            assertEquals("survivor_rags", state(player).contract());

            player.m_150109_().m_36054_(new ItemStack(NpcCatalog.item("item_rag"), 2));
            // Two of the three rags needed leave the contract open.
            act(player, npc, 2, "survivor_rags");
            assertEquals("survivor_rags", state(player).contract(), "paid for two rags of three");
            player.m_150109_().m_36054_(new ItemStack(NpcCatalog.item("item_rag"), 1));
            act(player, npc, 2, "survivor_rags");
            // The third rag completes the task: all rags are taken, and the reward is 4 money, 1
            // bandage and 10 survivor trust.
            assertEquals("", state(player).contract());
            assertEquals("COMPLETED", state(player).lastOutcome());
            assertEquals(0, count(player, "item_rag"));
            assertEquals(4, count(player, "misc_money"));
            assertEquals(1, count(player, "med_bandage"));
            assertEquals(10, state(player).trust(FactionProgress.Group.SURVIVORS));

            // Asking the same survivor again straight away is refused during its cooldown, and the
            // player is sent a reason.
            List<String> said = act(player, npc, 1, "survivor_hunt");
            assertEquals("", state(player).contract(), "the same survivor gave a task during its cooldown");
            assertTrue(said.stream().anyMatch(s -> s.startsWith("[Courier]")), "no reason was given: " + said);
        }
    }

    @Test
    void aTaskFailsWhenItsIssuerIsStruckOrDiesAndCanBeDropped() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = player("Deserter", 600);
            HumanNpc first = issuer(player, 2), second = issuer(player, -2), third = issuer(player, 3);
            act(player, first, 1, "survivor_rags");
            assertEquals("survivor_rags", state(player).contract());
            // Striking the issuer fails the open contract at once.
            player.m_5706_(first);
            assertEquals("FAILED", state(player).lastOutcome());
            assertEquals("", state(player).contract());

            act(player, second, 1, "survivor_rags");
            assertEquals("survivor_rags", state(player).contract());
            // A second issuer killed outright also fails the contract it gave.
            second.m_6469_(player.m_284548_().m_269111_().m_269425_(), 1000F);
            assertEquals("", state(player).contract(), "the contract outlived its issuer");
            assertEquals("FAILED", state(player).lastOutcome());

            act(player, third, 1, "survivor_rags");
            // Dropping the task with action 3 cancels it without pay.
            act(player, third, 3, "survivor_rags");
            assertEquals("CANCELLED", state(player).lastOutcome());
            assertEquals(0, count(player, "misc_money"));
        }
    }
}
