/*
 * Runs one long rescue flight scenario as a single game test. It builds a pad above the local
 * terrain with a lit bonfire, drives a captain's story progress until a helicopter spawns, then
 * checks in turn: descent gating, save round trips, party-only boarding with eight seats, the
 * departure countdown, arrival in the haven dimension, a second flight for the member left behind,
 * and recovery from a discarded vehicle. Each check relies on state left by the one before it, so
 * their order matters. Blocks, block entity data, weather, rules and spawned entities are recorded
 * and undone in the finally block.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.entity.RescueHelicopterEntity;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used without a class prefix, so the structure named in the method annotation
 * is looked up as written.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class RescueFlightGameTests {
	/**
	 * Fails the test by throwing; the finally block in the test still runs and restores the level.
	 */
	private static void require(boolean value, String message) {
		if (!value) {
			throw new IllegalStateException(message);
		}
	}

	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_flight")
	public static void descentPauseSaveGroupBoardingCapacityAndMissingTransport(GameTestHelper h) {
		ServerLevel world = h.m_177100_();
		GameRules rules = LastDaysRules.rules(world);
		// Rules as they stood before any change, handed back to m_46176_ at the end.
		GameRules previous = rules.m_46202_();
		BlockPos base = h.m_177449_(new BlockPos(2, 2, 2));
		// Scans the 15 by 15 columns from -7 to 7 around base and raises top to two above the
		// highest heightmap value, so the pad sits above all terrain in that square; m_46865_ is
		// called on each column before its height is read.
		int top = base.m_123342_();
		for (int x = -7; x <= 7; x++) {
			for (int z = -7; z <= 7; z++) {
				world.m_46865_(base.m_7918_(x, 0, z));
				top = Math.max(top, world.m_6924_(Heightmap.Types.MOTION_BLOCKING, base.m_123341_() + x, base.m_123343_() + z) + 2);
			}
		}
		BlockPos feet = new BlockPos(base.m_123341_(), top, base.m_123343_());
		// Four blocks east of the landing point, inside the cleared square.
		BlockPos fire = feet.m_7918_(4, 0, 0);
		// Every position the pad overwrites is recorded here first so the finally block can put it
		// back.
		HashMap<BlockPos, BlockState> original = new HashMap<>();
		HashMap<BlockPos, CompoundTag> tiles = new HashMap<>();
		boolean rain = world.m_46471_();
		boolean thunder = world.m_46470_();
		ArrayList<FakePlayer> players = new ArrayList<>();
		ArrayList<RescueHelicopterEntity> craft = new ArrayList<>();
		// The captain stands five blocks south of the landing point, inside the cleared square but
		// off the spot the vehicle lands on.
		FakePlayer captain = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "FlightCaptain"));
		captain.m_143403_(GameType.SURVIVAL);
		captain.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 5.5);
		players.add(captain);
		try {
			LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
			// A group size of 16 leaves room for all nine players used below; three departure
			// seconds becomes the 60-tick countdown checked later.
			rules.m_46170_(LastDaysRules.STORY_GROUP_SIZE).m_151489_(16, world.m_7654_());
			rules.m_46170_(LastDaysRules.DEPARTURE_SECONDS).m_151489_(3, world.m_7654_());
			world.m_8606_(12000, 0, false, false);
			for (int x = -7; x <= 7; x++) {
				for (int z = -7; z <= 7; z++) {
					// 19 layers over 225 columns, 4275 positions; layer -1, under feet, gets
					// f_50069_ and all others f_50016_, leaving room up to 17 above feet.
					for (int y = -1; y <= 17; y++) {
						BlockPos pos = feet.m_7918_(x, y, z);
						original.put(pos, world.m_8055_(pos));
						if (world.m_7702_(pos) != null) {
							// Data is taken before m_7731_ replaces the block and drops its block
							// entity.
							tiles.put(pos, world.m_7702_(pos).m_187480_());
						}
						world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
					}
				}
			}
			// Lit, fueled with 20000 and started on the campfire clock, so the bonfire stays a
			// valid marker through both flights.
			world.m_7731_(fire, LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get().m_49966_().m_61124_(LegacyBonfireBlock.LIT, true), 3);
			LegacyModelBlockEntity fuel = (LegacyModelBlockEntity) world.m_7702_(fire);
			fuel.addFuel(20000);
			fuel.startBurning(CampfireFuel.clock(world));
			StoryProgress story = StoryService.progress(captain);
			story.preparedLanding(feet, fire, world.m_46472_().m_135782_().toString());
			// advanceRescue then receives 20, 40, … 600, thirty calls, to finish the wait before
			// any transport is requested.
			story.callRescue(30, 0);
			for (int tick = 20; tick <= 600; tick += 20) {
				story.advanceRescue(tick);
			}
			// The party has to exist before tickTransport so the flight is tied to a group.
			require(StoryGroups.get(captain).create(captain), "Captain could not create rescue party");
			world.m_8834_(captain);
			StoryService.tickTransport(captain);
			story = StoryService.progress(captain);
			// The message prints each landing-site check, showing which precondition kept the
			// vehicle from spawning.
			require(story.transport() != null && world.m_8791_(story.transport()) instanceof RescueHelicopterEntity, "Completed waiting did not produce vehicle: stage=" + story.stage() + " active=" + world.m_143340_(feet) + " clear=" + LandingSite.clear(world, feet) + " rotor=" + LandingSite.rotorClear(world, feet) + " marker=" + LandingSite.marker(world, feet, false) + " fuel=" + fuel.fuelTicks() + " pos=" + captain.m_20182_());
			RescueHelicopterEntity helicopter = (RescueHelicopterEntity) world.m_8791_(story.transport());
			craft.add(helicopter);
			StoryService.tickTransport(captain);
			// A second tickTransport must reuse the same transport id, not spawn another vehicle.
			require(story.transport().equals(helicopter.m_20148_()), "Repeated arrival request created different flight");
			require(!helicopter.m_6096_(captain, InteractionHand.MAIN_HAND).m_19077_(), "Boarding allowed during descent");
			// The next three checks each run one m_8119_ with a single blocker: story off, a block
			// at (3, 3, 0) in the rotor space, bonfire unlit. Altitude must stay the same, and
			// each blocker is removed before the next.
			double altitude = helicopter.m_20186_();
			rules.m_46170_(LastDaysRules.STORY).m_46246_(false, world.m_7654_());
			helicopter.m_8119_();
			require(helicopter.m_20186_() == altitude, "Disabled story moved vehicle");
			rules.m_46170_(LastDaysRules.STORY).m_46246_(true, world.m_7654_());
			BlockPos rotorObstacle = feet.m_7918_(3, 3, 0);
			world.m_7731_(rotorObstacle, Blocks.f_50069_.m_49966_(), 3);
			helicopter.m_8119_();
			require(helicopter.m_20186_() == altitude, "Rotor clearance ignored obstacle");
			world.m_7731_(rotorObstacle, Blocks.f_50016_.m_49966_(), 3);
			world.m_7731_(fire, world.m_8055_(fire).m_61124_(LegacyBonfireBlock.LIT, false), 3);
			helicopter.m_8119_();
			require(helicopter.m_20186_() == altitude, "Vehicle descended without marker");
			world.m_7731_(fire, world.m_8055_(fire).m_61124_(LegacyBonfireBlock.LIT, true), 3);
			// Up to 160 updates while phase is 0; the vehicle must then be in phase 1, within 0.01
			// of feet height, with the story at stage 7.
			for (int tick = 0; tick < 160 && helicopter.phase() == 0; tick++) {
				helicopter.m_8119_();
			}
			require(helicopter.phase() == 1 && Math.abs(helicopter.m_20186_() - feet.m_123342_()) < 0.01 && StoryService.progress(captain).stage() == 7, "Vehicle did not land or advance boarding milestone");
			// A separate entity is loaded from the helicopter's saved tag; it is reused below for
			// later save round trips.
			RescueHelicopterEntity loaded = (RescueHelicopterEntity) ((EntityType) LDEntityTypes.RESCUE_HELICOPTER.get()).m_20615_(world);
			loaded.m_20258_(helicopter.m_20240_(new CompoundTag()));
			require(loaded.phase() == 1 && loaded.call().equals(helicopter.call()) && loaded.landing().equals(feet), "Saved vehicle lost landed phase or call");
			// Not in the party and placed at the captain's position, so only membership can
			// explain a refusal.
			FakePlayer outsider = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "FlightOutsider"));
			outsider.m_146884_(captain.m_20182_());
			require(!outsider.m_20329_(helicopter), "Unrelated character boarded group flight");
			require(helicopter.m_6096_(captain, InteractionHand.MAIN_HAND).m_19077_() && captain.m_20202_() == helicopter, "Native interaction did not board captain");
			// The captain is already aboard, so members 0 to 6 fill seats two to eight and must
			// board, while member 7, stored as players index 8, must be refused; boarded == i < 7
			// encodes exactly this.
			for (int i = 0; i < 8; i++) {
				FakePlayer member = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "FlightMember" + i));
				member.m_143403_(GameType.SURVIVAL);
				member.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 5.5);
				players.add(member);
				require(StoryGroups.get(captain).join(member, StoryGroups.get(captain).group(captain).code()), "Party member could not join");
				world.m_8834_(member);
				boolean boarded = member.m_20329_(helicopter);
				require(boarded == i < 7, "Vehicle capacity was not eight");
			}
			// m_7332_ sets each passenger's position; eight distinct vectors in the set means no
			// two passengers share a seat.
			HashSet<Vec3> positions = new HashSet<>();
			for (Entity passenger : helicopter.m_20197_()) {
				helicopter.m_7332_(passenger);
				positions.add(passenger.m_20182_());
			}
			require(positions.size() == 8, "Passenger seats overlap");
			require(StoryService.snapshot(captain).m_128471_("Aboard") && StoryService.snapshot(captain).m_128451_("TransportPassengers") == 8, "Journal did not report actual passengers");
			require(EvacuationHaven.available(world.m_7654_()), "Safe haven dimension was not registered");
			rules.m_46170_(LastDaysRules.DEPARTURE_SECONDS).m_151489_(3, world.m_7654_());
			// Index 8 is the member refused a seat, so neither an outsider nor a party member off
			// the vehicle may launch.
			require(!helicopter.requestDeparture(outsider) && !helicopter.requestDeparture(players.get(8)), "Unboarded character launched flight");
			// Boarding already started the countdown, so the captain's request must return false
			// rather than restart it.
			require(helicopter.departureTicks() > 0 && !helicopter.requestDeparture(captain), "Automatic boarding timer was absent or a menu request restarted it");
			loaded.m_20258_(helicopter.m_20240_(new CompoundTag()));
			// Three configured seconds saved as 60 ticks.
			require(loaded.departureTicks() == 60, "Departure countdown was not saved");
			// 59 updates from 60 leave exactly 1 tick with the vehicle still landed.
			for (int tick = 0; tick < 59; tick++) {
				helicopter.m_8119_();
			}
			require(helicopter.phase() == 1 && helicopter.departureTicks() == 1, "Departure ignored configured countdown");
			// With story off the last tick must survive; after re-enabling, one update takes off,
			// reaching phase 2 and stage 8, and the captain can no longer leave.
			rules.m_46170_(LastDaysRules.STORY).m_46246_(false, world.m_7654_());
			helicopter.m_8119_();
			require(helicopter.departureTicks() == 1, "Disabled story consumed countdown");
			rules.m_46170_(LastDaysRules.STORY).m_46246_(true, world.m_7654_());
			helicopter.m_8119_();
			require(helicopter.phase() == 2 && StoryService.progress(captain).stage() == 8 && !StoryGroups.get(captain).leave(captain, true), "Takeoff milestone or membership lock missing");
			loaded.m_20258_(helicopter.m_20240_(new CompoundTag()));
			require(loaded.phase() == 2 && loaded.m_20240_(new CompoundTag()).m_128451_("FlightTicks") > 0, "Airborne phase did not persist");
			// Up to 180 updates until m_213877_ reports the vehicle gone.
			for (int tick = 0; tick < 180 && !helicopter.m_213877_(); tick++) {
				helicopter.m_8119_();
			}
			require(helicopter.m_213877_(), "Flight did not complete");
			ServerLevel haven = world.m_7654_().m_129880_(EvacuationHaven.DIMENSION);
			// Indexes 0 to 7 are the captain and the seven members who boarded.
			for (int i = 0; i < 8; i++) {
				require(players.get(i).m_9236_() == haven && StoryService.progress(players.get(i)).escaped(players.get(i).m_20148_()), "Actual passenger was not rescued");
			}
			// The refused member stays behind at stage 4, able to call again.
			require(players.get(8).m_9236_() == world && !StoryService.progress(players.get(8)).escaped(players.get(8).m_20148_()) && StoryService.progress(players.get(8)).stage() == 4, "Left-behind member got a win or lost next call");
			require(LastDaysRules.enabled(world) && !LastDaysRules.enabled(haven) && !LastDaysRules.destruction(haven), "Haven changed survival world rules or remained destructive");
			// The haven's damage source is used against the captain; EvacuationHaven.damage must
			// cancel the event.
			LivingAttackEvent attack = new LivingAttackEvent(captain, haven.m_269111_().m_269264_(), 5.0f);
			EvacuationHaven.damage(attack);
			require(attack.isCanceled(), "Haven did not protect rescued player");
			require(StoryService.snapshot(captain).m_128471_("Escaped") && !StoryService.snapshot(captain).m_128471_("CanCall"), "Rescued character could restart shared call");
			FakePlayer survivor = players.get(8);
			// The survivor holds item_radio, and the wait and wave size are set before the call.
			survivor.m_21008_(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("item_radio").get()));
			rules.m_46170_(LastDaysRules.RESCUE_WAIT).m_151489_(30, world.m_7654_());
			rules.m_46170_(LastDaysRules.RESCUE_WAVE_SIZE).m_151489_(0, world.m_7654_());
			require(StoryService.callRescue(survivor), "Left-behind member could not call next flight");
			require(EvacuationHaven.returnToWorld(captain) && captain.m_9236_() == world && StoryService.progress(captain).escaped(captain.m_20148_()), "Voluntary return lost completed rescue");
			// Moved to the corner of the cleared square, away from the landing point.
			captain.m_6034_(feet.m_123341_() + 6.5, feet.m_123342_(), feet.m_123343_() + 6.5);
			StoryProgress next = StoryService.progress(survivor);
			for (int tick = 20; tick <= 600; tick += 20) {
				next.advanceRescue(tick);
			}
			StoryService.tickTransport(survivor);
			RescueHelicopterEntity second = (RescueHelicopterEntity) world.m_8791_(next.transport());
			require(second != null, "Second flight did not arrive");
			craft.add(second);
			// Same landing loop as the first flight; boarding must find a countdown already
			// scheduled.
			for (int tick = 0; tick < 160 && second.phase() == 0; tick++) {
				second.m_8119_();
			}
			require(survivor.m_20329_(second) && second.departureTicks() > 0, "Remaining member could not board automatically scheduled second flight");
			for (int tick = 0; tick < 240 && !second.m_213877_(); tick++) {
				second.m_8119_();
			}
			require(second.m_213877_() && StoryService.progress(survivor).stage() == 9 && StoryService.progress(survivor).escaped(survivor.m_20148_()), "Group did not finish after all members were actually rescued");
			// A save and load round trip of the survivor's progress must still list the captain as
			// escaped, so the roster is kept across both flights.
			CompoundTag savedStory = StoryService.progress(survivor).save();
			StoryService.progress(survivor).load(savedStory);
			require(StoryService.progress(survivor).escaped(captain.m_20148_()), "Rescue roster lost on save");
			// Resets the captain and runs a fresh call to get a third vehicle. The players are
			// dismounted and that vehicle and the first helicopter discarded. tickTransport must
			// then drop the party back to stage 4 with no transport.
			StoryService.progress(captain).reset();
			StoryService.progress(captain).preparedLanding(feet, fire, world.m_46472_().m_135782_().toString());
			StoryService.progress(captain).callRescue(30, 0);
			for (int tick = 20; tick <= 600; tick += 20) {
				StoryService.progress(captain).advanceRescue(tick);
			}
			StoryService.tickTransport(captain);
			RescueHelicopterEntity missing = (RescueHelicopterEntity) world.m_8791_(StoryService.progress(captain).transport());
			require(missing != null, "Recovery fixture did not create a vehicle");
			craft.add(missing);
			missing.m_146870_();
			players.forEach(Entity::m_8127_);
			helicopter.m_146870_();
			StoryService.tickTransport(captain);
			require(StoryService.progress(captain).stage() == 4 && StoryService.progress(captain).transport() == null, "Missing vehicle left party stuck or duplicated transport");
			// A probe at a far coordinate must return false without changing the loaded chunk
			// count.
			int chunks = world.m_7726_().m_8482_();
			require(!LandingSite.rotorClear(world, new BlockPos(1_000_000, 100, 1_000_000)) && chunks == world.m_7726_().m_8482_(), "Rotor probe loaded remote chunks");
		} finally {
			// Each player is dismounted, made to leave the group and removed, so no fake player
			// stays in the level.
			players.forEach(player -> {
				player.m_8127_();
				player.reviveCaps();
				StoryGroups.get(captain).leave(player, true);
				player.m_284548_().m_143261_(player, Entity.RemovalReason.DISCARDED);
			});
			craft.forEach(Entity::m_146870_);
			// Block states go back first because m_7731_ recreates block entities; saved data is
			// then loaded into the new ones.
			original.forEach((position, state) -> world.m_7731_(position, state, 3));
			tiles.forEach((position, tag) -> {
				BlockEntity tile = world.m_7702_(position);
				if (tile != null) {
					tile.m_142466_(tag);
				}
			});
			world.m_8606_(0, 0, rain, thunder);
			rules.m_46176_(previous, world.m_7654_());
		}
		// Reached only when every require passed and cleanup ran.
		h.m_177412_();
	}
}
