/*
 * Plays the story chain on a booted server under the coop preset and checks the stage number after
 * each step. The radio starts the story; the laboratory steps are driven on the progress object;
 * using a utility crate records the workshop; the journal button assembles once components are
 * carried; a military chest far enough from the workshop records the signal; and the radio on a
 * pad beside a fuelled, burning bonfire records the landing and marker. The level field is set by
 * that test and read by floor, place and use. A second test checks that a carried rescue beacon
 * completes the transmitter step once the four earlier journey steps are awarded.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.client.screen.StoryJournalScreen;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.StoryActionPacket;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import example.HostStart;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StorySitesTest {
    /**
     * Set at the start of the story test; floor, place and use read it, so they only work after
     * that assignment.
     */
    private ServerLevel level;

    /** A stone floor between the corners (the default level is a void), its chunks loaded. */
    private void floor(BlockPos from, BlockPos to) {
        for (BlockPos p : BlockPos.m_121940_(from, to)) {
            level.m_46865_(p);
            level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        }
    }

    private void place(BlockPos pos, String block) {
        level.m_7731_(pos, LDBlocks.BLOCKS_BY_NAME.get(block).get().m_49966_(), 3);
        ((StorageBlockEntity) level.m_7702_(pos)).markWorldContainer();
    }

    private static void stand(ServerPlayer player, BlockPos site) {
        // Centre of the site's cell in x, two blocks further south, at the site's height.
        player.m_6034_(site.m_123341_() + .5, site.m_123342_(), site.m_123343_() + 2.5);
    }

    private void use(ServerPlayer player, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Calls the block's use handler directly, as a hit on the top face at the block centre.
        state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    private static void radioOn(ServerPlayer player, BlockPos pos) {
        // Uses the held item on the top face of pos, the same way a click on that block would.
        player.m_21205_().m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    /** Opens the journal (which asks the server for a fresh snapshot) and presses its main action button. */
    private static void pressJournalAction() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new StoryJournalScreen());
        // Picks the button by its label; orElseThrow fails the test if the journal shows no such
        // button.
        mc.f_91080_.m_6702_().stream().filter(c -> c instanceof Button b && b.m_6035_().getString().equals("Открыть GPS"))
                .map(c -> (Button) c).findFirst().orElseThrow().m_5691_();
    }

    @Test
    void workshopJournalAssemblySignalAndLandingAdvanceTheStory() throws Exception {
        HostStart start = HostStart.boot();
        level = start.server().m_129783_();
        // A copy of the current rules is kept in saved and applied again in finally, so the preset
        // does not outlast the test.
        GameRules rules = LastDaysRules.rules(level), saved = rules.m_46202_();
        start.run("as Story /lastdays rules");
        ServerPlayer player = start.server().m_6846_().m_11255_("Story");
        // near is 20 and signal 48 blocks east of the workshop; pad lies 20 south of signal and
        // fire 4 east of pad.
        BlockPos workshop = new BlockPos(300, 100, 300), signal = workshop.m_7918_(48, 0, 0), near = workshop.m_7918_(20, 0, 0);
        BlockPos pad = signal.m_7918_(0, 0, 20), fire = pad.m_7918_(4, 0, 0);
        try {
            LastDaysRules.apply(start.server(), LastDaysRules.Preset.COOP);
            // The floor runs from (-4,-1,-4) to (80,-1,30) around the workshop, which covers every
            // site including fire at (52,0,20); the block under pad is part of it.
            floor(workshop.m_7918_(-4, -1, -4), workshop.m_7918_(80, -1, 30));
            place(workshop, "block_utility_crate");
            place(near, "block_military_chest");
            place(signal, "block_military_chest");
            stand(player, workshop);
            // Without a radio in hand the story does not start.
            assertFalse(StoryService.start(player), "started without a radio");
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(LDItems.ITEMS_BY_NAME.get("item_radio").get()));
            // Using the radio in the air starts the story at stage 1.
            player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            StoryProgress story = StoryService.progress(player);
            assertEquals(1, story.stage());
            // The laboratory is located 18 up and 53 north of the workshop in the same dimension,
            // then entered and collected with both flag values, all directly on the progress
            // object.
            story.laboratory().locate(workshop.m_7918_(0, 18, -53), level.m_46472_().m_135782_().toString());
            story.laboratory().enter();
            story.laboratory().collect(false);
            story.laboratory().collect(true);

            use(player, workshop);
            assertEquals(workshop, story.workshop());
            LastDaysNetwork.CHANNEL.setLocalSender(() -> player);
            // Action 1 is sent through the local channel with player as sender; with no components
            // carried the stage stays at 1.
            LastDaysNetwork.CHANNEL.sendToServer(new StoryActionPacket(1));
            assertEquals(1, story.stage(), "assembled without the components");
            // Four, three and two of three different items in slots 1 to 3.
            player.m_150109_().m_6836_(1, new ItemStack(Items.f_42451_, 4));
            player.m_150109_().m_6836_(2, new ItemStack(Items.f_42416_, 3));
            player.m_150109_().m_6836_(3, new ItemStack(Items.f_151052_, 2));
            pressJournalAction();
            // Pressing the journal button advances to stage 2, and the loop below shows every one
            // of those stacks was used up.
            assertEquals(2, story.stage());
            for (var item : List.of(Items.f_42451_, Items.f_42416_, Items.f_151052_)) assertEquals(0, player.m_150109_().m_18947_(item));

            stand(player, near);
            use(player, near);
            // A chest 20 blocks from the workshop is refused and one 48 blocks away is accepted,
            // so the minimum distance lies between the two.
            assertEquals(2, story.stage(), "signal accepted within signalMinDistance of the workshop");
            stand(player, signal);
            use(player, signal);
            assertEquals(3, story.stage());
            assertEquals(signal, story.signal());

            BlockState lit = LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get().m_49966_().m_61124_(LegacyBonfireBlock.LIT, true);
            level.m_7731_(fire, lit, 3);
            radioOn(player, pad.m_7495_());
            // A lit bonfire with no fuel does not mark the pad.
            assertEquals(3, story.stage(), "an unfuelled fire marked the pad");
            LegacyModelBlockEntity bonfire = (LegacyModelBlockEntity) level.m_7702_(fire);
            // After 2400 fuel, the lit state placed again and burning started on the campfire
            // clock, the same radio use moves the story to stage 4.
            bonfire.addFuel(2400);
            level.m_7731_(fire, lit, 3);
            bonfire.startBurning(CampfireFuel.clock(level));
            radioOn(player, pad.m_7495_());
            assertEquals(4, story.stage());
            assertEquals(pad, story.landing());
            assertEquals(fire, story.marker());
        } finally {
            // Clears the local sender, closes the screen, resets the story, turns the four placed
            // blocks back to air and restores the saved rules, even when an assertion failed.
            LastDaysNetwork.CHANNEL.setLocalSender(() -> null);
            Minecraft.m_91087_().m_91152_(null);
            StoryService.progress(player).reset();
            for (BlockPos p : List.of(workshop, near, signal, fire)) level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            rules.m_46176_(saved, start.server());
        }
    }

    @Test
    void aCarriedRescueBeaconCountsOnceTheOtherItemStepsAreDone() throws Exception {
        ServerPlayer player = TestPlayers.join("Beacon", 2040, 0);
        // The enabled rule is on only inside this block and is restored when it closes.
        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            for (JourneyProgress.Step step : List.of(JourneyProgress.Step.RADIO, JourneyProgress.Step.COMPASS,
                    JourneyProgress.Step.FIREARM, JourneyProgress.Step.GPS)) JourneyProgress.award(player, step);
            player.m_150109_().m_6836_(1, new ItemStack(LDBlocks.RESCUE_BEACON_ITEM.get()));
            // A hundred ticks give the server time to look at the player's inventory and notice
            // the beacon.
            TestPlayers.tick(100);
            assertTrue(JourneyProgress.done(player, JourneyProgress.Step.TRANSMITTER), "the carried beacon was not noticed");
        }
    }
}
