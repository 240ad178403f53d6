/*
 * Checks how the human NPC types choose targets and how trading works. The `player` helper
 * prepares a player with a stone floor, a wait past its join protection and 200 health. The `npc`
 * helper spawns an NPC a given number of blocks east of the player and records it in `spawned`. An
 * `@AfterEach` method discards every recorded NPC, so every test's NPCs are removed even when an
 * assertion fails. The tests cover bandits and survivors choosing targets, the trader's shop and
 * purchases, the reasons a trade is refused, restocking, and faction standing.
 */
package com.torvatia.lastdays.entity;

import static com.torvatia.lastdays.TestPlayers.data;
import static com.torvatia.lastdays.TestPlayers.interact;
import static com.torvatia.lastdays.TestPlayers.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.gameplay.FactionProgress;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.gameplay.NpcSupplyTrades;
import com.torvatia.lastdays.menu.SurvivalMerchantMenu;
import com.torvatia.lastdays.registry.LDEntityTypes;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HumanNpcTest {
    /**
     * Holds every NPC this test spawned, for removal after the test.
     */
    private final List<HumanNpc> spawned = new ArrayList<>();

    @AfterEach
    void removeNpcs() { spawned.forEach(HumanNpc::m_146870_); }

    /** A player past its join protection on a stone yard, z=1200 and apart from everyone else's, with health to outlast the NPCs' fire. */
    private static ServerPlayer player(String name, int x) throws Exception {
        ServerPlayer player = TestPlayers.join(name, x, 1200);
        // Lays a 17 by 17 stone floor under the player, 8 blocks out on each side.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++)
            player.m_284548_().m_7731_(player.m_20183_().m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 3);
        // Sixty ticks take the player past its join protection.
        tick(60);
        // Raises maximum health to 200 before setting health to it. Without the raised maximum,
        // health could not go above the default cap.
        player.m_21051_(Attributes.f_22276_).m_22100_(200);
        player.m_21153_(200);
        return player;
    }

    private HumanNpc npc(ServerPlayer player, EntityType<HumanNpc> type, int dx) {
        ServerLevel level = player.m_284548_();
        BlockPos at = player.m_20183_().m_7918_(dx, 0, 0);
        HumanNpc npc = type.m_20615_(level);
        // Puts the NPC at the centre of the block `dx` along x from the player, on the same row.
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        level.m_7967_(npc);
        spawned.add(npc);
        return npc;
    }

    /**
     * Counts how many of the catalog item with this id are in the player's inventory.
     */
    private static int count(ServerPlayer player, String id) { return player.m_150109_().m_18947_(NpcCatalog.item(id)); }

    @Test
    void aBanditHuntsAPlayerWhomASurvivorLeavesAlone() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = player("Target", 500);
            // The bandit stands 6 blocks east of the player and the survivor 6 blocks west.
            HumanNpc bandit = npc(player, LDEntityTypes.NPC_BANDIT.get(), 6), survivor = npc(player, LDEntityTypes.NPC_SURVIVOR.get(), -6);
            bandit.m_20331_(true); // a survivor's shot landing first would turn the bandit on the survivor
            // Waits at most 200 ticks and stops as soon as the player has lost any health.
            for (int t = 0; t < 200 && player.m_21223_() == player.m_21233_(); t++) tick(1);
            assertSame(player, bandit.m_5448_());
            assertTrue(player.m_21223_() < player.m_21233_(), "the bandit never hurt its target");
            assertNotSame(player, survivor.m_5448_());
            // The survivor must not even treat the player as a valid target.
            assertFalse(survivor.m_6779_(player));
        }
    }

    @Test
    void aTraderOpensItsShopAndSellsThroughTheMerchantMenu() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = player("Customer", 600);
            HumanNpc trader = npc(player, LDEntityTypes.NPC_TRADER.get(), 3);
            player.m_150109_().m_36054_(new ItemStack(NpcCatalog.item("misc_money"), 20));
            // The interaction is consumed and a merchant menu opens.
            assertEquals(InteractionResult.CONSUME, interact(player, trader));
            SurvivalMerchantMenu menu = (SurvivalMerchantMenu) player.f_36096_;
            // The player is recorded as the trader's current customer.
            assertSame(player, trader.m_7962_());
            List<String> sold = trader.m_6616_().stream().map(o -> o.m_45368_().m_41720_().toString()).toList();
            List<NpcCatalog.Offer> expected = new ArrayList<>(NpcCatalog.offers(HumanNpc.Kind.TRADER));
            expected.addAll(NpcSupplyTrades.profile(trader).offers());
            // The offers are the catalog's trader offers followed by the supply-trade offers for
            // this trader, in that order.
            assertEquals(expected.stream().map(o -> NpcCatalog.item(o.result()).toString()).toList(), sold);

            MerchantOffer offer = trader.m_6616_().get(0);
            int price = offer.m_45352_().m_41613_();
            String bought = expected.get(0).result();
            // Selects the first offer. The menu fills the payment slot from the player's money.
            menu.m_40072_(0);
            // Slot 0 holds exactly the price, and slot 2 shows the offer's result.
            assertEquals(price, menu.m_38853_(0).m_7993_().m_41613_());
            assertTrue(ItemStack.m_41728_(offer.m_45368_(), menu.m_38853_(2).m_7993_()));
            // Quick-moving the result slot completes the purchase.
            assertFalse(menu.m_7648_(player, 2).m_41619_());
            // The money goes down by the price, one item is bought and the offer's use count rises
            // to 1.
            assertEquals(20 - price, count(player, "misc_money"));
            assertEquals(1, count(player, bought));
            assertEquals(1, offer.m_45371_());
            player.m_6915_();
            // Closing the menu clears the trader's customer.
            assertNull(trader.m_7962_(), "the trader kept a customer who left");
        }
    }

    @Test
    void tradesAreRefusedOnStandingBusyTradersAndEmptyPursesAndStockReturnsWithTime() throws Exception {
        // Sets restocking to one minute, that is 1200 ticks at 20 ticks a second.
        try (LifeRules rules = new LifeRules().set(LastDaysRules.TRADE_MINUTES, 1)) {
            ServerPlayer player = player("Haggler", 700), other = player("Queue", 705);
            // Moves the second player 2 blocks along z from the first, so both stand close to the
            // trader.
            other.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 2);
            HumanNpc trader = npc(player, LDEntityTypes.NPC_TRADER.get(), 3), survivor = npc(player, LDEntityTypes.NPC_SURVIVOR.get(), -3);
            data(player).setKarma(-1);
            // Karma of -1 is enough for the trader to refuse.
            assertEquals(InteractionResult.FAIL, interact(player, trader), "traded with a player of bad karma");
            assertFalse(player.f_36096_ instanceof SurvivalMerchantMenu);
            data(player).setKarma(0);
            // A survivor refuses at zero trust. After 20 survivor trust has been added, it trades.
            assertEquals(InteractionResult.FAIL, interact(player, survivor), "a survivor traded without trust");
            data(player).factions().addTrust(FactionProgress.Group.SURVIVORS, 20);
            assertEquals(InteractionResult.CONSUME, interact(player, survivor));
            player.m_6915_();
            rules.set(LastDaysRules.TRADING, false);
            // With the trading rule off, even the trader refuses. The rule is switched back on
            // before the next checks.
            assertEquals(InteractionResult.FAIL, interact(player, trader));
            rules.set(LastDaysRules.TRADING, true);

            assertEquals(InteractionResult.CONSUME, interact(player, trader));
            // While the first player is still trading, the trader refuses the second customer.
            // Once that menu closes, the second customer is served.
            assertEquals(InteractionResult.FAIL, interact(other, trader), "a busy trader served a second customer");
            player.m_6915_();
            assertEquals(InteractionResult.CONSUME, interact(other, trader));
            other.m_6915_();
            assertEquals(InteractionResult.CONSUME, interact(player, trader));
            SurvivalMerchantMenu menu = (SurvivalMerchantMenu) player.f_36096_;
            MerchantOffer offer = trader.m_6616_().get(0);
            menu.m_40072_(0);
            // This player was given no money, so quick-moving the result slot buys nothing.
            assertTrue(menu.m_7648_(player, 2).m_41619_(), "sold to an empty purse");
            player.m_6915_();
            while (!offer.m_45380_()) offer.m_45374_();
            // 1150 ticks is still short of the 1200-tick restock time, so the offer stays out of
            // stock.
            tick(1150);
            assertTrue(offer.m_45380_(), "restocked before the rule's minutes");
            // 60 more ticks make 1210, past the minute, so the offer has been restocked.
            tick(60);
            assertFalse(offer.m_45380_(), "no restock after the rule's minutes");
        }
    }

    @Test
    void standingAndBlowsTurnFactionsAgainstAPlayer() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = player("Outcast", 800);
            HumanNpc survivor = npc(player, LDEntityTypes.NPC_SURVIVOR.get(), 4);
            // -40 trust with the survivors turns the survivor against the player within at most
            // 100 ticks.
            data(player).factions().addTrust(FactionProgress.Group.SURVIVORS, -40);
            for (int t = 0; t < 100 && survivor.m_5448_() != player; t++) tick(1);
            assertSame(player, survivor.m_5448_(), "a survivor group that distrusts the player left him alone");
            // Adding 40 again brings trust back to neutral, and one tick is enough for the
            // survivor to drop the target.
            data(player).factions().addTrust(FactionProgress.Group.SURVIVORS, 40);
            tick(1);
            assertNull(survivor.m_5448_(), "kept hunting a player back at neutral standing");

            // Striking the survivor makes it able to attack the player and records who hit it,
            // even at neutral standing.
            player.m_5706_(survivor);
            assertTrue(survivor.m_6779_(player), "a struck survivor did not fight back");
            assertTrue(survivor.attackedBy(player));

            // With faction relations off, karma decides. At -30 karma, a new survivor will attack
            // the player and a bandit will not.
            rules.set(LastDaysRules.FACTION_RELATIONS, false);
            data(player).setKarma(-30);
            HumanNpc stranger = npc(player, LDEntityTypes.NPC_SURVIVOR.get(), -4), bandit = npc(player, LDEntityTypes.NPC_BANDIT.get(), -6);
            assertTrue(stranger.m_6779_(player), "survivors spared a low-karma player");
            assertFalse(bandit.m_6779_(player), "bandits attacked a low-karma player");
            // Creative mode puts the player out of reach as a target. Survival mode is restored
            // afterwards.
            player.m_143403_(GameType.CREATIVE);
            assertFalse(stranger.m_6779_(player), "a creative player was a target");
            player.m_143403_(GameType.SURVIVAL);
        }
    }
}
