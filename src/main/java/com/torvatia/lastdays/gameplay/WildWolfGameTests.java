/*
 * Tests the wild-wolf rules twice, once by calling WildWolves directly on an unspawned wolf and
 * once with a real wolf and player inside a built pen. Each test takes the live game rules and a
 * saved copy, changes the rules, and restores the copy on exit whether the test passes or fails.
 * The first test flips one exemption at a time and checks that hunting stops. The second schedules
 * delayed checks, so it hands cleanup to those callbacks rather than running it at once.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Dynamic;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WildWolfGameTests {
	/** Fails the test with the given message when the condition is false. */
	private static void require(boolean value, String failure) {
		if (!value) {
			throw new IllegalStateException(failure);
		}
	}

	/** Checks presets, hunt exemptions, admin-only settings, rule persistence and the biome wolf spawns. */
	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_wolf_rules")
	public static void wolfRulesProtectPetsBabiesAndSpawnGraceAndPersistForAdministrators(GameTestHelper helper) {
		// The finally block hands original back to the live rules, so rule changes made here never
		// outlast the test.
		ServerLevel level = helper.m_177100_(); MinecraftServer server = level.m_7654_();
		GameRules rules = LastDaysRules.rules(level); GameRules original = rules.m_46202_();
		Wolf wolf = EntityType.f_20499_.m_20615_(level);
		FakePlayer survivor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "WolfGuest")) {
			// The two fake players differ only in this override, false for the guest and true for
			// the owner. The authority checks at 211 and 213 rely on that difference.
			@Override public boolean m_20310_(int level) { return false; }
		};
		FakePlayer owner = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "WolfAdmin")) {
			@Override public boolean m_20310_(int level) { return true; }
		};
		try {
			// Every preset must switch hostile wolves on, not just the co-op preset used below.
			for (LastDaysRules.Preset preset : LastDaysRules.Preset.values()) {
				CompoundTag presetSnapshot = WorldSettings.presetSnapshot(preset);
				require(presetSnapshot.m_128471_("aggressiveWolves"),
						"Survival preset omitted hostile wolves");
			}
			// The checks that follow expect the co-op preset to leave both the mod and wolf
			// hunting enabled, because 199 requires a hunt.
			LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
			survivor.m_143403_(GameType.SURVIVAL);
			LastDaysPlayerData data = survivor.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No data"));
			// Grace is zeroed first, or SpawnSafety would exempt the player and 199 would fail for
			// the wrong reason.
			data.setSpawnGraceTicks(0);
			require(WildWolves.hunts(wolf, survivor), "Wild adult did not hunt" + " survival player");
			// Each step from here changes one property and undoes it before the next, so a failed
			// require names exactly one broken exemption.
			wolf.m_7105_(true);
			require(!WildWolves.hunts(wolf, survivor), "Pet joined wild hunt");
			// The negative age of -100 makes the wolf a pup. 204 sets the age back to 0 before the
			// grace check.
			wolf.m_7105_(false); wolf.m_146762_(-100);
			require(!WildWolves.hunts(wolf, survivor), "Pup hunted player");
			wolf.m_146762_(0); data.setSpawnGraceTicks(100);
			require(!WildWolves.hunts(wolf, survivor), "Hunt ignored spawn protection");
			data.setSpawnGraceTicks(0); survivor.m_143403_(GameType.CREATIVE);
			require(!WildWolves.hunts(wolf, survivor), "Hunted creative player");
			survivor.m_143403_(GameType.SPECTATOR);
			require(!WildWolves.hunts(wolf, survivor), "Hunted spectator");
			survivor.m_143403_(GameType.SURVIVAL);
			// The guest is refused even a valid value, 0. The owner is refused 2, which the
			// message treats as out of range.
			require(!WorldSettings.apply(survivor, "aggressiveWolves", 0) && !WorldSettings.apply(owner, "aggressiveWolves", 2),
					"Wolf setting bypassed authority/range");
			require(WorldSettings.apply(owner, "aggressiveWolves", 0) && !WildWolves.hunts(wolf, survivor), "Admin could not pause hunt");
			// Rebuilds rules from their saved tag, so 215 checks the value that would be stored
			// rather than the one in memory.
			GameRules saved = new GameRules(new Dynamic<>(NbtOps.f_128958_, rules.m_46163_()));
			require(!saved.m_46207_(LastDaysRules.AGGRESSIVE_WOLVES), "Wolf toggle did not persist");
			// Wolves are switched back on but the mod is disabled, showing that the enabled rule
			// alone stops hunting.
			rules.m_46170_(LastDaysRules.AGGRESSIVE_WOLVES).m_46246_(true, server);
			rules.m_46170_(LastDaysRules.ENABLED).m_46246_(false, server);
			require(!WildWolves.hunts(wolf, survivor), "Inactive mod changed neutral wildlife");
			// Each of the three biomes must be registered and list a wolf creature spawner whose
			// two group numbers are 1 and 3.
			for (String name : new String[] {"pnw_forest", "pnw_dense_forest", "pnw_hills"}) {
				Biome biome = level.m_9598_().m_175515_(Registries.f_256952_)
						.m_7745_(ResourceLocation.parse("pnw:" + name));
				require(biome != null && biome.m_47518_().m_151798_(MobCategory.CREATURE).m_146338_().stream().anyMatch(spawner ->
						spawner.f_48404_ == EntityType.f_20499_ && spawner.f_48405_ == 1 && spawner.f_48406_ == 3), "Loaded biome lacks natural wolf pack: " + name);
			}
			helper.m_177412_();
		} finally { wolf.m_146870_(); rules.m_46176_(original, server); }
	}

	/** Spawns a real wolf beside a survival player in a walled pen and checks that it targets, moves and bites,
	 *  drops the target once hunting is disabled, and leaves its owner alone when tamed. */
	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 400, m_177043_ = "lastdays_wolf_native_attack")
	public static void nativeWolfFindsWalksAndBitesThenStopsWhenHuntingDisabled(GameTestHelper helper) {
		// The body runs inside this region helper, and the release callback it supplies is the
		// last thing cleanup runs.
		GameTestEntityChunks.withRegion(helper,
				helper.m_177449_(new BlockPos(2, 2, 2)),32,180,release -> {
		ServerLevel level = helper.m_177100_(); MinecraftServer server = level.m_7654_();
		GameRules rules = LastDaysRules.rules(level); GameRules original = rules.m_46202_();
		BlockPos center = helper.m_177449_(new BlockPos(2, 2, 2));
		HashMap<BlockPos, BlockState> saved = new HashMap<>();
		FakePlayer survivor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "WolfSurvivor")) {
			// Never invulnerable, so the wolf's bite can land.
			@Override public boolean m_6673_(DamageSource source) { return false; }
		};
		// A one-element array lets cleanup see the flag set later at 266. Because of it, cleanup
		// removes the player only if the player actually joined.
		Wolf wolf = EntityType.f_20499_.m_20615_(level); boolean[] joinedSurvivor = {false}; boolean deferred = false;
		// Cleanup discards the wolf, removes the player, puts back every saved block, restores the
		// rules and then releases the region, in that order.
		Runnable cleanup = () -> { wolf.m_146870_(); if (joinedSurvivor[0]) level.m_143261_(survivor, Entity.RemovalReason.DISCARDED);
			saved.forEach((position, state) -> level.m_7731_(position, state, 3));
			rules.m_46176_(original, server); release.run(); };
		try {
			// Apply the co-op preset, then switch off trauma only.
			LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
			rules.m_46170_(LastDaysRules.TRAUMA).m_46246_(false, server);
			// Closed pen: one floor layer, walls and roof around an empty interior; old blocks are saved for cleanup.
			for (int x = -5; x <= 8; x++) for (int z = -5; z <= 5; z++) for (int y = -1; y <= 4; y++) {
				BlockPos p = center.m_7918_(x, y, z); saved.put(p, level.m_8055_(p));
				boolean shell = x == -5 || x == 8 || Math.abs(z) == 5 || y == 4;
				level.m_7731_(p, y == -1 ? Blocks.f_50440_.m_49966_()
						: (shell ? Blocks.f_50386_.m_49966_() : Blocks.f_50016_.m_49966_()), 3);
			}
			survivor.m_143403_(GameType.SURVIVAL);
			survivor.m_146884_(Vec3.m_82539_(center.m_7918_(4, 0, 0)));
			// Both values are set to 200 to match startingHealth at 269, so any drop in health
			// means a bite landed.
			survivor.m_21051_(Attributes.f_22276_).m_22100_(200D);
			survivor.m_21153_(200F);
			// Clear spawn grace so the wolf may target the player.
			survivor.getCapability(LastDaysCapabilities.PLAYER_DATA)
					.ifPresent(data -> data.setSpawnGraceTicks(0));
			ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, survivor, 0, "f_8921_");
			// Setting the flag right after the join ensures cleanup removes a player that is
			// really in the level.
			level.m_8834_(survivor); joinedSurvivor[0] = true;
			wolf.m_146884_(Vec3.m_82539_(center));
			// Adding the wolf fires the level-join event, and WildWolves attaches its hunt goal
			// there.
			require(level.m_7967_(wolf), "Wolf did not enter native world");
			// From here on cleanup belongs to the scheduled callbacks. The outer finally runs it
			// only when setup failed before scheduling.
			int startingHealth = 200; deferred = true;
			helper.m_177306_(120L, () -> {
				try {
					// After 120 ticks the wolf must target the survivor, be more than 1 away from
					// center by this distance measure, and have lowered the player's health.
					require(wolf.m_5448_() == survivor && wolf.m_20182_().m_82557_(Vec3.m_82539_(center)) > 1D && survivor.m_21223_() < startingHealth,
					"Native wolf failed acquisition/walk/bite: target=" + wolf.m_5448_() +
					" position=" + wolf.m_20182_() + " health=" + survivor.m_21223_());
					require(SpawnPlacements.m_217074_(EntityType.f_20499_, level, MobSpawnType.NATURAL, center, level.f_46441_),
							"Native wolf placement rejected lit forest ground");
					// With hunting off, the goal's continue check and maintainHunt should drop the
					// recorded target within 10 ticks.
					rules.m_46170_(LastDaysRules.AGGRESSIVE_WOLVES).m_46246_(false, server);
						helper.m_177306_(10L, () -> {
							try {
						require(wolf.m_5448_() == null, "Disabling hunt retained managed player target");
						// Taming the wolf and making the survivor its owner must rule the pair out
						// even before the hunting rule is considered.
						wolf.m_7105_(true); wolf.m_21816_(survivor.m_20148_());
						require(!WildWolves.hunts(wolf, survivor), "Tamed wolf hunted owner");
						helper.m_177412_();
							} finally { cleanup.run(); }
						});
				} catch (RuntimeException failure) { cleanup.run(); throw failure; }
			});
		} finally { if (!deferred) cleanup.run(); }
	});
	}
}
