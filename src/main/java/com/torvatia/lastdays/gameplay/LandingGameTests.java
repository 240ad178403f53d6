/*
 * Runs one landing scenario as a Forge game test against real blocks in the level. It builds a
 * cleared pad with a floor, loads a story state with a received signal, and checks each
 * landing-site rule: obstacles, roof, ground, rotor space, fire fuel and radio in hand. It then
 * drives the rescue countdown through StoryService with explicit game times and checks it across
 * saves, rule changes, absence, a group and leaving. Every block, block-entity tag, weather flag
 * and game rule it touches is captured first and put back in the finally block, so the shared
 * level is left as it was.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Landing-site checks for real blocks, radio access, chunks, marker, and exact wait duration. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class LandingGameTests {
    /**
     * Throws instead of asserting, so a failed condition ends the test with the given message,
     * which often includes diagnostic values.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Declares the structure template, a timeout of 100 ticks and a named batch; the whole
     * scenario runs synchronously inside this one call.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_landing")
    public static void terrainMarkerFuelNativeRadioSaveAndReplay(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        net.minecraft.world.level.GameRules rules = LastDaysRules.rules(world);
        // Copy of the current rules, assigned back in finally after the COOP preset and the
        // changes to the wait and story rules below.
        net.minecraft.world.level.GameRules old = rules.m_46202_();
        BlockPos origin = helper.m_177449_(new BlockPos(1029, 80, 1029));
        int groundY = origin.m_123342_();
        // Loads every chunk over a 15×15 area so the later site checks, which reject unloaded
        // areas, see real terrain.
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
            world.m_46865_(origin.m_7918_(x, 0, z));
            // Each column's first free height plus two, maximised, keeps the dirt floor at groundY
            // - 1 above all terrain; a top block at y=70 gives height 71, so groundY becomes 73
            // and the floor sits at 72.
            groundY = Math.max(groundY, world.m_6924_(Heightmap.Types.MOTION_BLOCKING, origin.m_123341_() + x, origin.m_123343_() + z) + 2);
        }
        BlockPos pad = new BlockPos(origin.m_123341_(), groundY, origin.m_123343_());
        BlockPos marker = pad.m_7918_(4, 0, 0);
        // Weather flags saved for restoration, since the fixture forces clear weather and marker()
        // rejects a fire that is rained on.
        boolean rain = world.m_46471_(), storm = world.m_46470_();
        java.util.HashMap<BlockPos, BlockState> blocks = new java.util.HashMap<>();
        java.util.HashMap<BlockPos, CompoundTag> entities = new java.util.HashMap<>();
        FakePlayer player = new FakePlayer(world, new com.mojang.authlib.GameProfile(UUID.randomUUID(), "LandingCharacter"));
        player.m_143403_(GameType.SURVIVAL);
        // Stands the survival player at the pad's block centre, three blocks south, so it counts
        // as present at the pad.
        player.m_6034_(pad.m_123341_() + 0.5D, pad.m_123342_(), pad.m_123343_() + 3.5D);
        FakePlayer partner = new FakePlayer(world, new com.mojang.authlib.GameProfile(UUID.randomUUID(), "RescuePartner"));
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // Sets clear weather before the checks, so rain cannot hide the marker.
            world.m_8606_(12000, 0, false, false);
            // Captures state and then rebuilds a 15×15 column from y = -1 to +7: a floor block at
            // -1 and empty space above, giving a flat, open pad.
            for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) for (int y = -1; y <= 7; y++) {
                BlockPos target = pad.m_7918_(x, y, z);
                world.m_46865_(target);
                blocks.put(target, world.m_8055_(target));
                BlockEntity entity = world.m_7702_(target);
                // Only positions that had a block entity get a saved tag; finally loads these tags
                // back after the blocks are restored.
                if (entity != null) entities.put(target, entity.m_187480_());
                world.m_7731_(target, y == -1 ? Blocks.f_50493_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(LDItems.ITEMS_BY_NAME.get("item_radio").get()));
            // Forges stage 3 with a received signal 32 blocks west in this dimension, skipping the
            // story steps that would normally set it.
            CompoundTag forged = new CompoundTag(); forged.m_128405_("Stage", 3);
            forged.m_128365_("Signal", NbtUtils.m_129224_(pad.m_7918_(-32, 0, 0)));
            forged.m_128359_("SignalDimension", world.m_46472_().m_135782_().toString());
            // If the capability is absent nothing is loaded; the later orElseThrow then fails the
            // test with "Missing data".
            player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.story().load(forged));
            // A received signal alone does not prepare a clear pad without a lit marker.
            require(LandingSite.clear(world, pad) && !StoryService.prepareLanding(player, pad), "Invalid clear pad fixture: clear=" + LandingSite.clear(world, pad) + " sky=" + world.m_45527_(pad) + " feet=" + pad + " height=" + world.m_6924_(Heightmap.Types.MOTION_BLOCKING, pad.m_123341_(), pad.m_123343_()));
            // Lighting an empty fire, even on a clear pad, does not qualify as a marker.
            world.m_7731_(marker, LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get().m_49966_().m_61124_(com.torvatia.lastdays.block.LegacyBonfireBlock.LIT, true), 3);
            // The fire is lit but has no fuel yet, so landing preparation must not accept it as a
            // marker.
            require(!StoryService.prepareLanding(player, pad), "Empty lit campfire qualified as signal");
            LegacyModelBlockEntity site = (LegacyModelBlockEntity) world.m_7702_(marker);
            // Adds 2400 fuel ticks, sets LIT again and starts burning from the campfire clock, so
            // marker() still finds it lit after tickFuel updates the fuel.
            site.addFuel(2400);
            world.m_7731_(marker, world.m_8055_(marker).m_61124_(com.torvatia.lastdays.block.LegacyBonfireBlock.LIT, true), 3);
            site.startBurning(CampfireFuel.clock(world));

            BlockPos inside = pad.m_7918_(1, 0, 0);
            // One stone block beside the pad centre, inside the pad radius, must make clear()
            // fail; it is removed at once so later checks start clear.
            world.m_7731_(inside, Blocks.f_50069_.m_49966_(), 3);
            require(!LandingSite.clear(world, pad), "Obstacle inside pad accepted");
            world.m_7731_(inside, Blocks.f_50016_.m_49966_(), 3);

            BlockPos ceiling = pad.m_6630_(7);
            // Seven blocks up, the roof fails clear() even above the configured height, because
            // that column's MOTION_BLOCKING height becomes pad y + 8, above the pad.
            world.m_7731_(ceiling, Blocks.f_50069_.m_49966_(), 3);
            require(!LandingSite.clear(world, pad), "Covered pad accepted");
            world.m_7731_(ceiling, Blocks.f_50016_.m_49966_(), 3);

            BlockPos ground = pad.m_7495_().m_7918_(-1, 0, 0);
            // Replaces one floor block under the pad footprint; the ground check is expected to
            // reject it.
            world.m_7731_(ground, Blocks.f_50450_.m_49966_(), 3);
            require(!LandingSite.clear(world, pad), "Hazardous pad accepted");
            world.m_7731_(ground, Blocks.f_50493_.m_49966_(), 3);

            BlockPos rotorObstacle = pad.m_7918_(3, 3, 0);
            world.m_7731_(rotorObstacle, Blocks.f_50069_.m_49966_(), 3);
            require(LandingSite.clear(world, pad) && !LandingSite.rotorClear(world, pad) && !StoryService.prepareLanding(player, pad), "Survey ignored rotor space outside pad");
            world.m_7731_(rotorObstacle, Blocks.f_50016_.m_49966_(), 3);

            // Now inspect actual terrain/marker proximity with a native radio.
            require(StoryService.inspectSite(player, pad.m_7495_()) && StoryService.progress(player).stage() == 4 && StoryService.progress(player).landing().equals(pad) && StoryService.progress(player).marker().equals(marker), "Native radio inspection did not prepare pad: clear=" + LandingSite.clear(world, pad) + " marker=" + LandingSite.marker(world, pad) + " rain=" + world.m_46471_() + " stage=" + StoryService.progress(player).stage() + " fuel=" + site.fuelTicks() + " player=" + player.m_20182_());
            // The selected pad and its source dimension are saved state.
            LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing data"));
            // Save-and-load round trip through the player data, to prove stage 4 and the landing
            // dimension are persisted.
            data.load(data.save());
            require(data.story().stage() == 4 && data.story().landingDimension().equals(world.m_46472_().m_135782_().toString()), "Pad persistence lost marker or dimension");
            // The pad is already prepared at stage 4, so a second survey must return false and
            // leave the milestone unchanged.
            require(!StoryService.prepareLanding(player, pad), "Repeated pad survey rewrote milestone");

            // A wait of 30 gives the 600 countdown ticks checked below (30 × 20).
            rules.m_46170_(LastDaysRules.RESCUE_WAIT).m_151489_(30, world.m_7654_());
            world.m_7731_(ceiling, Blocks.f_50069_.m_49966_(), 3);
            // A call is refused while a roof covers the pad or the signal fire is out; each
            // condition is undone before the next check.
            require(!StoryService.callRescue(player), "Call ignored new roof");
            world.m_7731_(ceiling, Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(marker, world.m_8055_(marker).m_61124_(com.torvatia.lastdays.block.LegacyBonfireBlock.LIT, false), 3);
            require(!StoryService.callRescue(player), "Call accepted extinguished signal");
            world.m_7731_(marker, world.m_8055_(marker).m_61124_(com.torvatia.lastdays.block.LegacyBonfireBlock.LIT, true), 3);
            // A call requires the radio in hand.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            require(!StoryService.callRescue(player), "Call accepted without radio");
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(LDItems.ITEMS_BY_NAME.get("item_radio").get()));
            // The journal action 5 takes the same eligibility path as a radio call and starts the
            // countdown at stage 5.
            StoryService.action(player, 5); // Journal fallback, using the same eligibility.
            require(StoryService.progress(player).stage() == 5 && StoryService.progress(player).rescueTicks() == 600, "Journal call did not use wait setting");
            // A second call must neither succeed nor reset the running countdown.
            require(!StoryService.callRescue(player) && StoryService.progress(player).rescueTicks() == 600, "Repeated call restarted timer");
            data.load(data.save());
            require(data.story().stage() == 5 && data.story().rescueTicks() == 600, "Waiting progress lost on save");

            // Repeated or reloaded ticks at the same game time must not advance the countdown.
            StoryService.tickRescue(player, 20);
            // The countdown is driven by explicit game times: the first call at time 20 takes 600
            // to 580, and repeating time 20 must not take it further.
            StoryService.tickRescue(player, 20); require(StoryService.progress(player).rescueTicks() == 580, "Duplicate tick accelerated rescue");
            data.load(data.save());
            StoryService.tickRescue(player, 20); require(StoryService.progress(player).rescueTicks() == 580, "Same-tick reload accelerated rescue");
            world.m_7731_(ceiling, Blocks.f_50069_.m_49966_(), 3);
            // Each later time in this block is blocked by one condition (a roof, the disabled
            // STORY rule, absence, an unlit fire), so the count stays at 580.
            StoryService.tickRescue(player, 40); require(StoryService.progress(player).rescueTicks() == 580, "Waiting ignored new roof");
            world.m_7731_(ceiling, Blocks.f_50016_.m_49966_(), 3);
            rules.m_46170_(LastDaysRules.STORY).m_46246_(false, world.m_7654_());
            StoryService.tickRescue(player, 40); require(StoryService.progress(player).rescueTicks() == 580, "Disabled story progressed");
            rules.m_46170_(LastDaysRules.STORY).m_46246_(true, world.m_7654_());
            // A player away from the pad does not advance the countdown.
            player.m_6034_(pad.m_123341_() + 40, pad.m_123342_(), pad.m_123343_());
            StoryService.tickRescue(player, 60); require(StoryService.progress(player).rescueTicks() == 580, "Absent participant progressed");
            player.m_6034_(pad.m_123341_() + 0.5D, pad.m_123342_(), pad.m_123343_() + 3.5D);
            world.m_7731_(marker, world.m_8055_(marker).m_61124_(com.torvatia.lastdays.block.LegacyBonfireBlock.LIT, false), 3);
            StoryService.tickRescue(player, 80); require(StoryService.progress(player).rescueTicks() == 580, "Waiting ignored extinguished signal");
            world.m_7731_(marker, world.m_8055_(marker).m_61124_(com.torvatia.lastdays.block.LegacyBonfireBlock.LIT, true), 3);
            require(StoryGroups.get(player).create(player), "Waiting group could not be created");
            // The partner is moved to the player's position so both members count as present at
            // the pad.
            partner.m_146884_(player.m_20182_());
            require(StoryGroups.get(player).join(partner, StoryGroups.get(player).group(player).code()), "Partner could not join waiting group");
            // Two group members ticking at the same time advance the shared countdown only once.
            StoryService.tickRescue(player, 100); StoryService.tickRescue(partner, 100);
            require(StoryService.progress(player).rescueTicks() == 560 && StoryService.progress(partner).rescueTicks() == 560, "Two participants accelerated shared countdown");
            // Serialises the groups into a fresh tag and loads them into a separate instance,
            // checking the countdown survives in saved form.
            StoryGroups reloaded = StoryGroups.load(StoryGroups.get(player).m_7176_(new CompoundTag()));
            require(reloaded.progress(partner).rescueTicks() == 560, "Group countdown lost on persistence");
            // Jumping from time 100 to 10000 removes only one step (560 to 540), so a gap in game
            // time is not counted as waiting.
            StoryService.tickRescue(player, 10000); require(StoryService.progress(player).rescueTicks() == 540, "Offline time was consumed");
            // From 10020 to 10540 in steps of 20 there are 27 calls; 27 × 20 = 540, so the count
            // ends at 0 and the stage moves to 6.
            for (int tick = 10020; tick <= 10540; tick += 20) StoryService.tickRescue(player, tick);
            require(StoryService.progress(player).stage() == 6 && StoryService.progress(player).rescueTicks() == 0, "Waiting did not finish at configured active duration");
            // A member leaving the group keeps its own waiting progress and gets a new wave identity.
            UUID oldWave = StoryService.progress(player).defence().call();
            // Writes stage 5 with 20 ticks into the partner's progress before it leaves, to check
            // that leaving keeps that value and gives the partner a new wave identity.
            CompoundTag staleLeaver = StoryService.progress(partner).save();
            staleLeaver.m_128405_("Stage", 5); staleLeaver.m_128405_("RescueTicks", 20);
            StoryService.progress(partner).load(staleLeaver);
            StoryGroups.get(player).leave(partner, true);
            require(StoryService.progress(partner).rescueTicks() == 20 && !oldWave.equals(StoryService.progress(partner).defence().call()) && oldWave.equals(StoryService.progress(player).defence().call()), "Leaving group reused shared wave identity or lost waiting progress");
            StoryGroups.get(player).leave(player, true);
            // Loaded-chunk count taken before probing a far position; clear() must return false
            // there without loading any chunk.
            int chunks = world.m_7726_().m_8482_();
            require(!LandingSite.clear(world, new BlockPos(1_000_000, 100, 1_000_000)) && chunks == world.m_7726_().m_8482_(), "Pad probe loaded remote chunks");
        } finally {
            // Both leave calls run even if the members already left, so no group outlives the
            // test.
            StoryGroups.get(player).leave(partner, true);
            StoryGroups.get(player).leave(player, true);
            // Blocks are restored first, because setting a block can create a fresh block entity,
            // and the saved tags are then loaded into those entities.
            blocks.forEach((target, state) -> world.m_7731_(target, state, 3));
            entities.forEach((target, entityData) -> { BlockEntity entity = world.m_7702_(target); if (entity != null) entity.m_142466_(entityData); });
            world.m_8606_(0, 0, rain, storm);
            // Puts back every game rule from the copy taken at the start.
            rules.m_46176_(old, world.m_7654_());
        }
        // Reached only if no require threw, which marks the test as passed.
        helper.m_177412_();
    }
}
