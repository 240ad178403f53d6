/*
 * Forge game tests for the faction task and standing logic, each run through
 * GameTestEntityChunks.runRegion around relative position (2,2,2). Each test body builds a
 * FakePlayer and HumanNpc instances through the shared helpers, applies the COOP preset, then
 * calls NpcTasks, ReputationEvents and the player clone handler directly and checks the results
 * with require. require throws IllegalStateException on the first failed check. Rules are captured
 * first and handed back in finally, and the test's NPCs get m_146870_ there, so a failed check
 * still runs that teardown.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.player.LastDaysPlayerEvents;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class FactionTaskGameTests {
	/**
	 * Throwing aborts the test body at the first false check, which skips the final h.m_177412_()
	 * call but still runs the caller's finally block.
	 */
	private static void require(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}

	/**
	 * Each call makes a new random UUID, so players built in one test have distinct identities and
	 * separate capability data.
	 */
	private static FakePlayer player(GameTestHelper h, String name) {
		FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), name));
		player.m_143403_(GameType.SURVIVAL);
		player.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2))));
		return player;
	}

	private static LastDaysPlayerData data(FakePlayer player) {
		return player.getCapability(LastDaysCapabilities.PLAYER_DATA)
				.orElseThrow(() -> new IllegalStateException("No player ledger"));
	}

	/**
	 * TRADER and any kind not listed fall to the default branch and get the trader entity type.
	 * The NPC is placed one block along x from the player and gets its gear before the flag below
	 * is set.
	 */
	private static HumanNpc npc(GameTestHelper h, FakePlayer player, HumanNpc.Kind kind) {
		EntityType<HumanNpc> npcType = switch (kind) {
			case SURVIVOR -> LDEntityTypes.NPC_SURVIVOR.get();
			case BANDIT -> LDEntityTypes.NPC_BANDIT.get();
			case MILITARY -> LDEntityTypes.NPC_MILITARY.get();
			default -> LDEntityTypes.NPC_TRADER.get();
		};
		HumanNpc npc = npcType.m_20615_(h.m_177100_());
		npc.m_146884_(player.m_20182_().m_82520_(1.0, 0.0, 0.0));
		npc.initializeGear();
		// Marks the NPC as naturally spawned so it counts for rank and faction logic
		npc.getPersistentData().m_128379_("LastDaysRankNatural", true);
		return npc;
	}

	/**
	 * Entities whose UUID appears in the snapshot from ids are left alone; every other entity in
	 * the level gets m_146870_. This covers infected spawned inside hunt that were never kept in a
	 * variable.
	 */
	private static void cleanup(GameTestHelper h, Set<UUID> ids) {
		ArrayList<Entity> cleanup = new ArrayList<>();
		for (Entity entity : h.m_177100_().m_8583_()) {
			if (!ids.contains(entity.m_20148_())) cleanup.add(entity);
		}
		cleanup.forEach(Entity::m_146870_);
	}

	/**
	 * Snapshot of every entity UUID in the level, taken before the test spawns anything it wants
	 * cleanup to catch.
	 */
	private static Set<UUID> ids(GameTestHelper h) {
		HashSet<UUID> ids = new HashSet<>();
		for (Entity entity : h.m_177100_().m_8583_()) ids.add(entity.m_20148_());
		return ids;
	}

	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 240, m_177043_ = "lastdays_faction_delivery")
	public static void atomicDeliveryReturnToNewNpcFiniteStockAndTrading(GameTestHelper h) {
		GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> delivery(h));
	}

	/**
	 * The issuer, other and replacement NPCs share one contract id to show that stock and
	 * cooldowns are keyed by NPC UUID, not by contract. before is taken from rules.m_46202_()
	 * ahead of the preset, and finally passes it to m_46176_.
	 */
	private static void delivery(GameTestHelper h) {
		ServerLevel world = h.m_177100_();
		GameRules rules = LastDaysRules.rules(world);
		GameRules before = rules.m_46202_();
		FakePlayer player = player(h, "FactionCourier");
		LastDaysPlayerData state = data(player);
		HumanNpc issuer = npc(h, player, HumanNpc.Kind.TRADER);
		HumanNpc other = npc(h, player, HumanNpc.Kind.SURVIVOR);
		HumanNpc replacement = npc(h, player, HumanNpc.Kind.TRADER);
		HumanNpc military = npc(h, player, HumanNpc.Kind.MILITARY);
		try {
			LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
			require(NpcTasks.accept(player, issuer, "survivor_rags"), "Neutral issuer refused delivery");
			// Every one of the 36 slots is filled with 64 of Items.f_41905_, then slot 0 is
			// overwritten with 3 rags. With no other slot freed, the first completion attempt must
			// fail without touching the saved ledger, and the issuer's stock stays at 2.
			for (int slot = 0; slot < 36; slot++) player.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
			player.m_150109_().m_6836_(0, new ItemStack(NpcCatalog.item("item_rag"), 3));
			CompoundTag ledger = state.factions().save();
			require(!NpcTasks.complete(player, issuer, "survivor_rags")
					&& ledger.equals(state.factions().save())
					&& NpcTasks.available(player, issuer) == 2, "Failed exchange consumed ledger or stock");
			// Only after slot 1 is set to ItemStack.f_41583_ is completion expected to succeed. It
			// spends one unit of the issuer's stock, 2 to 1, and the survivor's stock must stay at
			// 2.
			player.m_150109_().m_6836_(1, ItemStack.f_41583_);
			require(NpcTasks.complete(player, issuer, "survivor_rags")
					&& NpcTasks.available(player, issuer) == 1
					&& NpcTasks.available(player, other) == 2, "Completion spent another issuer's stock");
			require(!other.canTrade(player), "Trade unlocked before sufficient trust");

			// The issuer now refuses the same contract, while the survivor can still issue it.
			// This shows a cooldown is per issuing NPC.
			require(!NpcTasks.accept(player, issuer, "survivor_rags")
					&& NpcTasks.accept(player, other, "survivor_rags"), "Issuer cooldown blocked unrelated NPC");
			// restored is a separate copy taken from the save at this point. It is reused at the
			// end to check next-day stock, so later changes to state do not affect it.
			FactionProgress restored = new FactionProgress();
			restored.load(state.factions().save());
			require(restored.contract().equals("survivor_rags")
					&& restored.cooldown(issuer.m_20148_()) > 0
					&& restored.cooldown(other.m_20148_()) == 0, "Save lost issuer identity or independent cooldown");

			// The survivor that issued the current contract gets m_146870_ first. Turning the
			// contract in to the replacement trader must still pay out and charge the survivor's
			// stock, 2 to 1, not the replacement's. After both completions the expected SURVIVORS
			// trust is 20.
			other.m_146870_();
			player.m_150109_().m_6836_(0, new ItemStack(NpcCatalog.item("item_rag"), 3));
			player.m_150109_().m_6836_(2, ItemStack.f_41583_);
			require(NpcTasks.complete(player, replacement, "survivor_rags")
					&& state.factions().trust(FactionProgress.Group.SURVIVORS) == 20,
					"Missing issuer stranded a personal contract");
			require(NpcTasks.available(player, other) == 1
					&& NpcTasks.available(player, replacement) == 2
					&& state.factions().cooldown(other.m_20148_()) > 0,
					"Turn-in used recipient's stock instead of issuer's");
			// A second turn-in of the same contract must fail, so one accept yields one reward.
			require(!NpcTasks.complete(player, replacement, "survivor_rags"), "Duplicate reward");
			require(replacement.canTrade(player) && !military.canTrade(player),
					"Independent faction trade unlock changed");
			// Trader access is expected at the trust already earned, while military access needs a
			// separate +40 on the MILITARY group. It then exposes three offers through m_6616_.
			state.factions().addTrust(FactionProgress.Group.MILITARY, 40);
			require(military.canTrade(player) && military.m_6616_().size() == 3,
					"Military standing did not unlock finite arsenal");
			// The day index is the m_46467_ value floor-divided by 24,000, plus one for the next
			// day. For example 30,000 gives day 1, so day 2 is checked. The issuer had 1 stock in
			// restored, and 2 is expected there, meaning stock refills per day.
			require(restored.stock(issuer.m_20148_(), Math.floorDiv(world.m_46467_(), 24_000L) + 1L) == 2,
					"Next-day personal stock did not refresh");
		} finally {
			issuer.m_146870_();
			other.m_146870_();
			replacement.m_146870_();
			military.m_146870_();
			rules.m_46176_(before, world.m_7654_());
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 240, m_177043_ = "lastdays_faction_hunt")
	public static void naturalHuntUniqueKillsSavedProgressPauseAndRewards(GameTestHelper h) {
		GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> hunt(h));
	}

	/**
	 * ids is taken after the giver spawns, so cleanup spares the giver and catches every infected
	 * spawned below.
	 */
	private static void hunt(GameTestHelper h) {
		ServerLevel world = h.m_177100_();
		GameRules rules = LastDaysRules.rules(world);
		GameRules before = rules.m_46202_();
		FakePlayer player = player(h, "FactionScout");
		HumanNpc giver = npc(h, player, HumanNpc.Kind.SURVIVOR);
		Set<UUID> ids = ids(h);
		try {
			LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
			require(NpcTasks.accept(player, giver, "survivor_hunt"), "Hunt was not issued");
			InfectedEntity first = LDEntityTypes.INFECTED.get().m_20615_(world);
			first.getPersistentData().m_128379_("LastDaysRankNatural", true);
			// The damage call is followed by a second, explicit LivingDeathEvent for the same
			// entity. The count must still be 1, so one entity is credited at most once.
			first.m_6469_(world.m_269111_().m_269075_(player), 10_000);
			NpcTasks.death(new LivingDeathEvent(first, world.m_269111_().m_269075_(player)));
			require(data(player).factions().kills() == 1, "Repeated death credited twice");
			first.m_146870_();
			// This infected lacks the LastDaysRankNatural flag, and the kill must not add
			// progress.
			InfectedEntity egg = LDEntityTypes.INFECTED.get().m_20615_(world);
			egg.m_6469_(world.m_269111_().m_269075_(player), 10_000);
			require(data(player).factions().kills() == 1, "Artificial infected farmed hunt progress");
			egg.m_146870_();
			// A second FakePlayer with the same profile gets the first player's saved data. This
			// shows hunt progress survives a save and load: two more natural kills bring the count
			// to 3. Completion is then expected to give 37 experience and SURVIVORS trust 10.
			FakePlayer loaded = new FakePlayer(world, player.m_36316_());
			loaded.m_143403_(GameType.SURVIVAL);
			loaded.m_146884_(player.m_20182_());
			data(loaded).load(data(player).save());
			for (int i = 0; i < 2; i++) {
				InfectedEntity infected = LDEntityTypes.INFECTED.get().m_20615_(world);
				infected.getPersistentData().m_128379_("LastDaysRankNatural", true);
				infected.m_6469_(world.m_269111_().m_269075_(loaded), 10_000);
				infected.m_146870_();
			}
			require(data(loaded).factions().kills() == 3 && NpcTasks.complete(loaded, giver, "survivor_hunt")
					&& data(loaded).reputation().experience() == 37
					&& data(loaded).factions().trust(FactionProgress.Group.SURVIVORS) == 10,
					"Saved hunt lost progress or wrong completion bonus");
			int cooldown = data(loaded).factions().cooldown();
			// With NPC_TASKS off, a player tick must leave the cooldown unchanged. Once it is back
			// on, one END-phase tick lowers it by exactly one.
			rules.<GameRules.BooleanValue>m_46170_(LastDaysRules.NPC_TASKS).m_46246_(false, world.m_7654_());
			NpcTasks.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, loaded));
			require(data(loaded).factions().cooldown() == cooldown, "Disabled tasks advanced cooldown");
			rules.<GameRules.BooleanValue>m_46170_(LastDaysRules.NPC_TASKS).m_46246_(true, world.m_7654_());
			NpcTasks.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, loaded));
			require(data(loaded).factions().cooldown() == cooldown - 1, "Task cooldown did not resume");

			// A save with no Factions tag and DataVersion 15 must load with an empty contract and
			// zero trust rather than made-up values.
			CompoundTag migrated = data(loaded).save();
			migrated.m_128473_("Factions");
			migrated.m_128405_("DataVersion", 15);
			LastDaysPlayerData legacy = new LastDaysPlayerData();
			legacy.load(migrated);
			require(legacy.factions().contract().isEmpty()
					&& legacy.factions().trust(FactionProgress.Group.SURVIVORS) == 0, "Old save invented standing or task");
		} finally {
			giver.m_146870_();
			cleanup(h, ids);
			rules.m_46176_(before, world.m_7654_());
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 240, m_177043_ = "lastdays_faction_life")
	public static void independentStandingHostilityAndDeathPolicy(GameTestHelper h) {
		GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> standing(h));
	}

	/**
	 * Karma and the SURVIVORS trust counter are checked step by step here. Killing a survivor
	 * gives -25 to both, and a repeated death event leaves that unchanged. Killing a bandit with
	 * REPUTATION off gives +2 SURVIVORS, to -23, and MILITARY 1, with no experience.
	 */
	private static void standing(GameTestHelper h) {
		ServerLevel world = h.m_177100_();
		GameRules rules = LastDaysRules.rules(world);
		GameRules before = rules.m_46202_();
		FakePlayer player = player(h, "FactionLife");
		LastDaysPlayerData state = data(player);
		Set<UUID> ids = ids(h);
		HumanNpc citizen = npc(h, player, HumanNpc.Kind.SURVIVOR);
		try {
			LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
			HumanNpc victim = npc(h, player, HumanNpc.Kind.SURVIVOR);
			victim.m_6469_(world.m_269111_().m_269075_(player), 10_000);
			require(state.karma() == -25
					&& state.factions().trust(FactionProgress.Group.SURVIVORS) == -25, "Murder did not affect independent standing");
			ReputationEvents.death(new LivingDeathEvent(victim, world.m_269111_().m_269075_(player)));
			require(state.factions().trust(FactionProgress.Group.SURVIVORS) == -25, "Repeated murder changed standing twice");
			victim.m_146870_();
			state.setKarma(0);
			rules.<GameRules.BooleanValue>m_46170_(LastDaysRules.REPUTATION).m_46246_(false, world.m_7654_());
			HumanNpc enemy = npc(h, player, HumanNpc.Kind.BANDIT);
			enemy.m_6469_(world.m_269111_().m_269075_(player), 10_000);
			require(state.factions().trust(FactionProgress.Group.SURVIVORS) == -23
					&& state.factions().trust(FactionProgress.Group.MILITARY) == 1
					&& state.reputation().experience() == 0, "Standing depended on enabled rank system");
			enemy.m_146870_();
			rules.<GameRules.BooleanValue>m_46170_(LastDaysRules.REPUTATION).m_46246_(true, world.m_7654_());
			// After -20, SURVIVORS trust is -43, and with karma 0 the citizen's m_6779_ must be
			// true. After +200 it is 157, and with karma -30 m_6779_ must be false. Turning
			// FACTION_RELATIONS off makes it true again, ignoring standing.
			state.factions().addTrust(FactionProgress.Group.SURVIVORS, -20);
			require(citizen.m_6779_(player), "Hostile standing ignored neutral karma");
			state.factions().addTrust(FactionProgress.Group.SURVIVORS, 200);
			state.setKarma(-30);
			require(!citizen.m_6779_(player), "High standing did not create faction truce");
			rules.<GameRules.BooleanValue>m_46170_(LastDaysRules.FACTION_RELATIONS).m_46246_(false, world.m_7654_());
			require(citizen.m_6779_(player), "Disabled standing overrode base factions");
			rules.<GameRules.BooleanValue>m_46170_(LastDaysRules.FACTION_RELATIONS).m_46246_(true, world.m_7654_());

			state.setKarma(0);
			require(NpcTasks.accept(player, citizen, "survivor_hunt"), "Could not create lifecycle contract");
			FakePlayer respawn = player(h, "FactionReset");
			// The Clone event is built with true as its third argument. The respawned copy must
			// start with zero SURVIVORS trust and no contract.
			LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(respawn, player, true));
			require(data(respawn).factions().trust(FactionProgress.Group.SURVIVORS) == 0
					&& data(respawn).factions().contract().isEmpty(), "Death retained per-life standing or contract");
			// With KEEP_FACTION_TRUST on, the clone is expected to carry SURVIVORS trust of 100,
			// lower than the 157 that the adjustments above add up to. The contract and experience
			// must still be left behind.
			rules.<GameRules.BooleanValue>m_46170_(LastDaysRules.KEEP_FACTION_TRUST).m_46246_(true, world.m_7654_());
			FakePlayer preserved = player(h, "FactionPreserved");
			LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(preserved, player, true));
			require(data(preserved).factions().trust(FactionProgress.Group.SURVIVORS) == 100
					&& data(preserved).factions().contract().isEmpty()
					&& data(preserved).reputation().experience() == 0,
					"Explicit standing inheritance copied task or rank");
		} finally {
			citizen.m_146870_();
			cleanup(h, ids);
			rules.m_46176_(before, world.m_7654_());
		}
		h.m_177412_();
	}
}
