/*
 * A single game test that drives StoryService.inspectSite through a series of player story states
 * around a placed military chest, using a fake player who holds a radio. It clears a small area
 * with a floor layer, records the earlier blocks, tile data and game rules, and restores them in
 * the finally block whatever the outcome. The checks cover an unprepared player, migrated old
 * data, a workshop too close, a blocking wall, distance, a successful decode through the block's
 * own use path, no rewrite after completion, save and copy round trips, the story rule being
 * turned off, a missing radio, and a far probe that must not change the loaded chunk count.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays") @PrefixGameTestTemplate(false)
public final class SignalGameTests {
    /**
     * Throws on failure, which fails the test with the message; the finally block still restores
     * the world.
     */
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_signal")
    public static void nativeSignalProvenanceReachMigrationAndReplay(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_(); GameRules rules = LastDaysRules.rules(world);
        // previous keeps what m_46202_ returns, and the finally block applies it back so the rule
        // changes made here do not leak.
        GameRules previous = rules.m_46202_(); BlockPos site = helper.m_177449_(new BlockPos(5, 2, 5));
        FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "SignalCharacter"));
        // Stands at the block centre, two blocks along z from the site, in reach of the chest with
        // a clear line.
        player.m_143403_(GameType.SURVIVAL); player.m_6034_(site.m_123341_() + .5, site.m_123342_(), site.m_123343_() + 2.5);
        HashMap<BlockPos, BlockState> oldBlocks = new HashMap<>();
        HashMap<BlockPos, CompoundTag> oldTiles = new HashMap<>();
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // Covers x from -1 to 1, z from -1 to 3 and y from -1 to 2, which is 3 × 5 × 4 = 60
            // positions. The y = -1 layer gets one block and the rest get another. Each position's
            // earlier state and tile data are recorded before it is overwritten.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 3; z++) for (int y = -1; y <= 2; y++) {
                BlockPos pos = site.m_7918_(x, y, z); oldBlocks.put(pos, world.m_8055_(pos));
                var tile = world.m_7702_(pos); if (tile != null) oldTiles.put(pos, tile.m_187480_());
                world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            world.m_7731_(site, LDBlocks.BLOCKS_BY_NAME.get("block_military_chest").get().m_49966_(), 3);
            // The cast relies on the placed block creating a StorageBlockEntity.
            StorageBlockEntity storage = (StorageBlockEntity) world.m_7702_(site);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(LDItems.ITEMS_BY_NAME.get("item_radio").get()));
            // With fresh data and a radio in hand, inspection must still return false.
            require(!StoryService.inspectSite(player, site), "Unprepared radio decoded rescue signal");
            var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing data"));
            // A hand-built story tag: Stage 2, Workshop 40 blocks along negative x from the site,
            // and the current dimension's key as text.
            var oldStory = new CompoundTag(); oldStory.m_128405_("Stage", 2);
            oldStory.m_128365_("Workshop", NbtUtils.m_129224_(site.m_7918_(-40, 0, 0)));
            oldStory.m_128359_("Dimension", world.m_46472_().m_135782_().toString());
            // Loading the data with DataVersion 7 and this Story tag exercises the migration path.
            // Stage 2 must survive, and the chest must still be rejected because it is not yet
            // marked.
            var saved = data.save(); saved.m_128405_("DataVersion", 7); saved.m_128365_("Story", oldStory);
            data.load(saved); require(data.story().stage() == 2 && !StoryService.inspectSite(player, site), "Migration lost transmitter or private crate became signal site");
            // After markWorldContainer, a workshop only 8 blocks away must still fail. The
            // 40-block tag reloaded on the next line is the passing case.
            storage.markWorldContainer(); var near = oldStory.m_6426_(); near.m_128365_("Workshop", NbtUtils.m_129224_(site.m_7918_(-8, 0, 0)));
            data.story().load(near); require(!StoryService.inspectSite(player, site), "Signal search skipped travel distance");
            // The wall goes at site + (0, 1, 1), on the side toward the player, so inspection must
            // fail while it stands.
            data.story().load(oldStory); BlockPos wall = site.m_7918_(0, 1, 1); world.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
            require(!StoryService.inspectSite(player, site), "Signal interaction passed through wall");
            // A 12-block shift along x must fail on range. The player is moved back to the
            // original position straight afterwards.
            world.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3); Vec3 position = player.m_20182_(); player.m_146884_(position.m_82520_(12, 0, 0));
            require(!StoryService.inspectSite(player, site), "Remote signal interaction bypassed range"); player.m_146884_(position);
            // Uses the chest through its own block use path. The result must succeed, the stage
            // must become 3, and the signal must equal the site.
            require(world.m_8055_(site).m_60734_().m_6227_(world.m_8055_(site), world, site, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(site), Direction.UP, site, false)).m_19077_()
                    && data.story().stage() == 3 && data.story().signal().equals(site), "Native military container failed to decode signal");
            // A second inspection, and a visit to the workshop position, must both return false so
            // completed progress stays as it is.
            require(!StoryService.inspectSite(player, site) && !StoryService.visit(player, site.m_7918_(-40, 0, 0)), "Repeated inspection rewrote completed progress");
            // Round-trips save and load, then copies into new data. Stage 3 and the signal
            // dimension must survive both.
            data.load(data.save()); var copied = new LastDaysPlayerData();
            copied.copyFrom(data); require(copied.story().stage() == 3 && copied.story().signalDimension().equals(world.m_46472_().m_135782_().toString()), "Signal did not survive save/copy");
            // Loading a copy of the stage-2 tag resets the progress. The story rule is then turned
            // off, and inspection must fail, before the rule is turned back on.
            var fresh = oldStory.m_6426_(); data.story().load(fresh); rules.m_46170_(LastDaysRules.STORY).m_46246_(false, world.m_7654_());
            require(!StoryService.inspectSite(player, site), "Disabled story still decoded signal");
            rules.m_46170_(LastDaysRules.STORY).m_46246_(true, world.m_7654_());
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_); require(!StoryService.inspectSite(player, site), "Signal decoded without radio");
            // The chunk count is taken before the player moves a million blocks away. Probing 2
            // blocks from there must fail and leave the count unchanged.
            int chunks = world.m_7726_().m_8482_(); player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(LDItems.ITEMS_BY_NAME.get("item_radio").get()));
            BlockPos far = new BlockPos(1_000_000, 100, 1_000_000); player.m_146884_(Vec3.m_82539_(far));
            require(!StoryService.inspectSite(player, far.m_7918_(2, 0, 0)) && chunks == world.m_7726_().m_8482_(), "Signal probe loaded remote chunks");
        } finally {
            // Blocks are restored before tile data so the restored entities receive their saved
            // tags. The rules are then reset even if a check failed.
            oldBlocks.forEach((pos, state) -> world.m_7731_(pos, state, 3)); oldTiles.forEach((pos, tag) -> { var tile = world.m_7702_(pos); if (tile != null) tile.m_142466_(tag); });
            rules.m_46176_(previous, world.m_7654_());
        }
        helper.m_177412_();
    }
}
