/*
 * A game test that drives one fake character through the whole story flow on a cleared patch
 * beside a utility crate. It covers radio start, the laboratory chapter, the crate as workshop,
 * transmitter assembly with obstruction, distance and cost checks, save and load, death cloning
 * under both story-keeping settings, the story toggle, the settings permission check and journal
 * packet round-trip. Each step relies on the state the previous one left behind. Blocks, block
 * entity data and game rules are captured first and restored in a finally block, so a failed
 * require still leaves the world as found.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.network.StorySnapshotPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.player.LastDaysPlayerEvents;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class StoryGameTests {
    /**
     * Throwing ends the test with the message as its failure reason.
     */
    private static void require(final boolean value, final String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177043_ = "lastdays_story", m_177042_ = 100)
    public static void nativeRadioWorkshopAssemblySaveAndDeath(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final var worldRules = LastDaysRules.rules(level);
        // Captured before any rule change so the finally block can restore every rule, including
        // KEEP_STORY and STORY toggled below.
        final GameRules previousRules = worldRules.m_46202_();
        final BlockPos workshop = helper.m_177449_(new BlockPos(5, 2, 5));
        final Map<BlockPos, BlockState> oldBlocks = new HashMap<>();
        final Map<BlockPos, CompoundTag> oldTiles = new HashMap<>();
        final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "StoryCharacter"));
        player.m_143403_(GameType.SURVIVAL);
        // The player stands at the block centre in x, 2.5 blocks along z from the crate, inside
        // the cleared area.
        player.m_6034_(workshop.m_123341_() + 0.5D, workshop.m_123342_(), workshop.m_123343_() + 2.5D);
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            // Clears 3 × 5 × 4 = 60 positions (x −1..1, z −1..3, y −1..2), placing Blocks.f_50069_
            // on the y = −1 layer and Blocks.f_50016_ elsewhere. Each old state, and any block
            // entity tag, is saved first for restoration.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 3; z++) {
                    for (int y = -1; y <= 2; y++) {
                        final BlockPos pos = workshop.m_7918_(x, y, z);
                        oldBlocks.put(pos, level.m_8055_(pos));
                        final BlockEntity old = level.m_7702_(pos);
                        if (old != null) {
                            oldTiles.put(pos, old.m_187480_());
                        }
                        level.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
            level.m_7731_(workshop, LDBlocks.BLOCKS_BY_NAME.get("block_utility_crate").get().m_49966_(), 3);

            // With no radio held, start must refuse.
            require(!StoryService.start(player), "Character started without a radio");
            final ItemStack radio = new ItemStack(LDItems.ITEMS_BY_NAME.get("item_radio").get());
            player.m_21008_(InteractionHand.MAIN_HAND, radio);
            require(radio.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_().m_19077_()
                    && StoryService.progress(player).stage() == 1, "Native radio failed to start story");
            // A crate not yet marked as a world container must not be accepted as a workshop.
            require(!StoryService.visit(player, workshop), "Private tool crate became story workshop");
            ((StorageBlockEntity) level.m_7702_(workshop)).markWorldContainer();
            // Even once marked, the visit must fail while the laboratory chapter is only heard,
            // and no workshop may be stored.
            require(StoryService.progress(player).laboratory().heard() && !StoryService.visit(player, workshop)
                            && StoryService.progress(player).workshop() == null,
                    "Radio did not open laboratory chapter or workshop skipped it");
            final var laboratory = StoryService.progress(player).laboratory();
            // Completes the laboratory chapter in order: locate at offset (0, 18, −53) in this
            // level's dimension, enter, then both collect calls.
            laboratory.locate(workshop.m_7918_(0, 18, -53), level.m_46472_().m_135782_().toString());
            laboratory.enter();
            laboratory.collect(false);
            laboratory.collect(true);
            // Using the crate block itself, hit at its centre from above, must register it as the
            // workshop. Assembly must still fail, since no components are held yet.
            require(level.m_8055_(workshop).m_60734_().m_6227_(level.m_8055_(workshop), level, workshop,
                            player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(workshop), Direction.UP, workshop, false))
                            .m_19077_() && StoryService.progress(player).workshop().equals(workshop) && !StoryService.assemble(player),
                    "Native storage interaction bypassed story or component cost");

            // Slots 1–3 get 4, 3 and 2 of the three component items; the later checks expect all
            // of them to be consumed.
            player.m_150109_().m_6836_(1, new ItemStack(Items.f_42451_, 4));
            player.m_150109_().m_6836_(2, new ItemStack(Items.f_42416_, 3));
            player.m_150109_().m_6836_(3, new ItemStack(Items.f_151052_, 2));
            // This block sits one above the crate and one step toward the player; while it is
            // present, assembly must fail.
            final BlockPos obstruction = workshop.m_7918_(0, 1, 1);
            level.m_7731_(obstruction, Blocks.f_50069_.m_49966_(), 3);
            require(!StoryService.assemble(player), "Assembly ignored obstruction");
            level.m_7731_(obstruction, Blocks.f_50016_.m_49966_(), 3);
            final Vec3 local = player.m_20182_();
            // Moving 12 blocks along x must defeat assembly; the player is then returned to the
            // saved position.
            player.m_146884_(local.m_82520_(12.0D, 0.0D, 0.0D));
            require(!StoryService.assemble(player), "Remote story action bypassed proximity");
            player.m_146884_(local);
            require(StoryService.assemble(player) && StoryService.progress(player).stage() == 2,
                    "Valid protected-map workshop did not assemble transmitter");
            // All three components must reach zero, while the main hand still holds the same radio
            // instance.
            require(player.m_150109_().m_18947_(Items.f_42451_) == 0
                    && player.m_150109_().m_18947_(Items.f_42416_) == 0
                    && player.m_150109_().m_18947_(Items.f_151052_) == 0
                    && player.m_21205_() == radio, "Recipe consumed wrong items");
            // The same stock again; a second assembly must fail and leave the first item's count
            // at 4.
            player.m_150109_().m_6836_(1, new ItemStack(Items.f_42451_, 4));
            player.m_150109_().m_6836_(2, new ItemStack(Items.f_42416_, 3));
            player.m_150109_().m_6836_(3, new ItemStack(Items.f_151052_, 2));
            require(!StoryService.assemble(player) && player.m_150109_().m_18947_(Items.f_42451_) == 4,
                    "Repeated action consumed components twice");

            final LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(() -> new IllegalStateException("Missing data"));
            // Loading into the same data object checks that save writes stage and workshop in a
            // form load reads back.
            final CompoundTag saved = data.save();
            data.load(saved);
            require(data.story().stage() == 2 && data.story().workshop().equals(workshop),
                    "Story save lost stage or workshop");
            final FakePlayer heir = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "StorySuccessor"));
            // The true flag marks the clone as a death; with default rules the heir keeps stage 2.
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(heir, player, true));
            require(StoryService.progress(heir).stage() == 2, "Default death lost character story");
            // With KEEP_STORY off, cloning the heir must reset the story to stage 0.
            worldRules.m_46170_(LastDaysRules.KEEP_STORY).m_46246_(false, level.m_7654_());
            final FakePlayer reset = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "StoryReset"));
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(reset, heir, true));
            require(StoryService.progress(reset).stage() == 0, "Configured death failed to reset story");
            // reset holds a copy of the radio so the STORY toggle alone decides the next two
            // starts. A stage of 1 afterwards shows the copy brought over no milestone.
            reset.m_21008_(InteractionHand.MAIN_HAND, radio.m_41777_());
            worldRules.m_46170_(LastDaysRules.STORY).m_46246_(false, level.m_7654_());
            require(!StoryService.start(reset), "Disabled story still progressed");
            worldRules.m_46170_(LastDaysRules.STORY).m_46246_(true, level.m_7654_());
            require(StoryService.start(reset) && StoryService.progress(reset).stage() == 1,
                    "Transferred radio copied another character's completed milestone");
            // reset is a plain FakePlayer, and it must not be able to change the story world
            // setting.
            require(!WorldSettings.apply(reset, "story", 0), "Ordinary character changed world story rules");
            final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            // The buffer is released even if encoding, decoding or the require throws.
            try {
                final StorySnapshotPacket packet = new StorySnapshotPacket(StoryService.snapshot(reset), true);
                StorySnapshotPacket.encode(packet, buffer);
                require(packet.equals(StorySnapshotPacket.decode(buffer)), "Journal snapshot lost data");
            } finally {
                buffer.release();
            }
        } finally {
            // Block states go back before tags so each tag loads into the block entity the
            // restored state provides.
            oldBlocks.forEach((pos, state) -> level.m_7731_(pos, state, 3));
            oldTiles.forEach((pos, tag) -> {
                final BlockEntity entity = level.m_7702_(pos);
                if (entity != null) {
                    entity.m_142466_(tag);
                }
            });
            worldRules.m_46176_(previousRules, level.m_7654_());
        }
        // Reached only when no require has thrown, so success is declared after cleanup.
        helper.m_177412_();
    }
}
