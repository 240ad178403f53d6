/*
 * Two game tests drive StoryGroups and StoryService through fake players that each hold a radio
 * item, and check group creation, joining, leaving, shared progress, persistence, death policies
 * and join limits. Each test first saves the stored group data and installs an empty StoryGroups
 * under DATA_ID. It also copies the game rules, plus either the blocks it edits or the game time.
 * A finally block puts all of these back, so a failed check still leaves the world as it was.
 * Checks go through require, and helper.succeed runs only after every check has passed.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.network.StoryActionPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerEvents;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Deterministic group lifecycle checks.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class StoryGroupGameTests {
    /**
     * A false condition throws, which fails the game test with the given message and skips the
     * rest of the body.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Each call makes a distinct player with a random UUID, so membership and join throttling
     * never carry over between players or runs. The player stands in survival mode at the block's
     * x centre, two and a half blocks toward +z.
     */
    private static FakePlayer player(ServerLevel level, String name, BlockPos pos) {
        FakePlayer fake = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        fake.setGameMode(GameType.SURVIVAL);
        fake.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 2.5D);
        fake.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LDItems.ITEMS_BY_NAME.get("item_radio").get()));
        return fake;
    }

    /** Exercises shared membership and effects, one-time assembly, restart recovery, leave, and both death policies. */
    @GameTest(template = "weapon_test_empty", timeoutTicks = 100, batch = "lastdays_story_groups")
    public static void groupPersistenceSharedAssemblyLeaveAndDeath(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GameRules rules = LastDaysRules.rules(level);
        GameRules oldRules = rules.copy();
        BlockPos site = helper.absolutePos(new BlockPos(5, 2, 5));
        FakePlayer alpha = player(level, "StoryAlpha", site);
        FakePlayer beta = player(level, "StoryBeta", site);
        // The existing group data is saved before it is replaced so the finally block can reload
        // it.
        CompoundTag originalData = StoryGroups.get(alpha).save(new CompoundTag());
        StoryGroups groups = new StoryGroups();
        // An empty instance goes under the same key so groups from other runs cannot affect the
        // checks.
        level.getDataStorage().set(StoryGroups.DATA_ID, groups);
        HashMap<BlockPos, BlockState> originalBlocks = new HashMap<>();
        HashMap<BlockPos, CompoundTag> originalBlockData = new HashMap<>();
        try {
            LastDaysRules.apply(level.getServer(), LastDaysRules.Preset.COOP);
            // Clears a 3 by 5 by 4 box (60 positions) around the site: a stone floor at y-1 and
            // air above. Each block state and any block entity NBT is recorded before it is
            // overwritten.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 3; z++) for (int y = -1; y <= 2; y++) {
                BlockPos changed = site.offset(x, y, z);
                originalBlocks.put(changed, level.getBlockState(changed));
                BlockEntity existing = level.getBlockEntity(changed);
                if (existing != null) originalBlockData.put(changed, existing.saveWithFullMetadata());
                level.setBlock(changed, y == -1 ? Blocks.STONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), 3);
            }
            // A utility crate marked as a world container stands at the site, which is the block
            // that StoryService.visit is called on.
            level.setBlock(site, LDBlocks.BLOCKS_BY_NAME.get("block_utility_crate").get().defaultBlockState(), 3);
            ((StorageBlockEntity) level.getBlockEntity(site)).markWorldContainer();

            // The second create must fail because group(alpha) now finds alpha's group.
            require(groups.create(alpha) && !groups.create(alpha), "Duplicate group creation succeeded");
            String code = groups.group(alpha).code();
            require(groups.join(beta, code) && groups.group(beta).size() == 2, "Invitation failed to add peer");
            // The first visit must be refused before the laboratory is done, yet beta must already
            // see the broadcast as heard because both share one progress.
            require(!StoryService.visit(alpha, site) && StoryService.progress(beta).laboratory().heard(),
                    "Group bypassed laboratory or did not share broadcast");
            // Only alpha's laboratory object is changed, so completion seen through beta shows the
            // two share state.
            LaboratoryProgress lab = StoryService.progress(alpha).laboratory();
            lab.locate(site.offset(0, 18, -53), level.dimension().location().toString());
            lab.enter();
            lab.collect(false);
            lab.collect(true);
            require(StoryService.progress(beta).laboratory().complete(), "Laboratory recovery did not propagate to peer");
            require(StoryService.visit(alpha, site) && StoryService.progress(beta).stage() == 1
                    && StoryService.progress(beta).workshop().equals(site), "Peer did not share visited workshop");

            // Both players carry the same materials: 4 redstone, 3 iron and 2 copper in slots 1 to
            // 3.
            for (FakePlayer worker : List.of(alpha, beta)) {
                worker.getInventory().setItem(1, new ItemStack(Items.REDSTONE, 4));
                worker.getInventory().setItem(2, new ItemStack(Items.IRON_INGOT, 3));
                worker.getInventory().setItem(3, new ItemStack(Items.COPPER_INGOT, 2));
            }
            // Alpha's assembly succeeds and beta's is refused. Beta keeps all 4 redstone, so the
            // cost is charged once, and beta still reads stage 2.
            require(StoryService.assemble(alpha) && !StoryService.assemble(beta)
                    && beta.getInventory().countItem(Items.REDSTONE) == 4 && StoryService.progress(beta).stage() == 2,
                    "Shared assembly duplicated cost or progress");

            // A save and load round trip stands in for a restart. Clearing beta's pointer then
            // forces group() to find beta by scanning member sets and to restore the pointer.
            groups = StoryGroups.load(groups.save(new CompoundTag()));
            level.getDataStorage().set(StoryGroups.DATA_ID, groups);
            beta.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.story().setGroup(null));
            require(StoryService.progress(beta).stage() == 2 && groups.group(beta).code().equals(code),
                    "Membership/pointer recovery failed after restart");

            // A new player at personal stage 3 is ahead of the group's stage 2, so the regression
            // rule in join must refuse it.
            FakePlayer ahead = player(level, "AdvancedStory", site);
            ahead.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
                CompoundTag current = new CompoundTag();
                current.putInt("Stage", 3);
                data.story().load(current);
            });
            require(!groups.join(ahead, code), "Joining regressed a later personal chapter");

            // Leaving with keepProgress copies the group's stage 2 into beta's own progress, and
            // alpha is left as the only member.
            require(groups.leave(beta, true) && StoryService.progress(beta).stage() == 2
                    && groups.group(beta) == null && groups.group(alpha).size() == 1,
                    "Leaving lost completed chapter or stale membership");
            FakePlayer arrival = player(level, "StoryGamma", site);
            require(groups.join(arrival, code), "Third participant could not join shared chapter");

            // The clone reuses alpha's UUID, and group membership is keyed by UUID. With
            // KEEP_STORY as set by the COOP preset, a death clone must keep the group and stage 2.
            FakePlayer clonedKeep = new FakePlayer(level, new GameProfile(alpha.getUUID(), "AlphaRespawn"));
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(clonedKeep, alpha, true));
            require(groups.group(clonedKeep) != null && StoryService.progress(clonedKeep).stage() == 2,
                    "Default death lost party story");
            // With KEEP_STORY off, a death clone must leave the group and drop to stage 0, while
            // arrival keeps the group and its stage 2 alone.
            rules.getRule(LastDaysRules.KEEP_STORY).set(false, level.getServer());
            FakePlayer reset = new FakePlayer(level, new GameProfile(clonedKeep.getUUID(), "AlphaReset"));
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(reset, clonedKeep, true));
            require(groups.group(reset) == null && StoryService.progress(reset).stage() == 0
                    && groups.group(arrival).size() == 1 && StoryService.progress(arrival).stage() == 2,
                    "Reset-on-death lost surviving party progress or kept dead membership");

            // The invite packet must encode and decode to an equal value. The pooled-style buffer
            // is reference counted, so it is released in finally.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                StoryActionPacket packet = new StoryActionPacket(3, code);
                StoryActionPacket.encode(packet, buffer);
                require(packet.equals(StoryActionPacket.decode(buffer)), "Invitation packet corrupted code");
            } finally {
                buffer.release();
            }
        } finally {
            // Block states are restored first, because setBlock replaces block entities. Saved NBT
            // is then loaded into whatever block entity each position has afterwards.
            originalBlocks.forEach((position, state) -> level.setBlock(position, state, 3));
            originalBlockData.forEach((position, data) -> {
                BlockEntity restored = level.getBlockEntity(position);
                if (restored != null) restored.load(data);
            });
            rules.assignFrom(oldRules, level.getServer());
            // Reloading from the snapshot taken at the start puts back the group data that was
            // replaced.
            level.getDataStorage().set(StoryGroups.DATA_ID, StoryGroups.load(originalData));
        }
        helper.succeed();
    }

    /** Verifies configurable size, invite throttling, spectator ineligibility, cleanup, and Story off-switch. */
    @GameTest(template = "weapon_test_empty", timeoutTicks = 100, batch = "lastdays_story_groups")
    public static void groupCapacityCodeThrottleAndAuthority(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GameRules rules = LastDaysRules.rules(level);
        GameRules oldRules = rules.copy();
        // The starting game time is kept because the test moves the clock forward to pass the join
        // cooldown.
        long gameTime = level.getGameTime();
        ServerLevelData worldData = (ServerLevelData) level.getLevelData();
        BlockPos pos = helper.absolutePos(new BlockPos(5, 2, 5));
        FakePlayer alpha = player(level, "CapacityAlpha", pos);
        FakePlayer beta = player(level, "CapacityBeta", pos);
        CompoundTag originalData = StoryGroups.get(alpha).save(new CompoundTag());
        StoryGroups groups = new StoryGroups();
        level.getDataStorage().set(StoryGroups.DATA_ID, groups);
        try {
            LastDaysRules.apply(level.getServer(), LastDaysRules.Preset.COOP);
            // A size of 1 makes the creator's one-member group already full.
            rules.getRule(LastDaysRules.STORY_GROUP_SIZE).set(1, level.getServer());
            require(groups.create(alpha), "Capacity-one group could not be created");
            String code = groups.group(alpha).code();
            // The failed join is still recorded in JOIN_TIMES, which sets up the throttle check
            // below.
            require(!groups.join(beta, code), "Configured group cap ignored");
            rules.getRule(LastDaysRules.STORY_GROUP_SIZE).set(3, level.getServer());
            // Raising the cap to 3 removes the size limit, so only the under-100-tick cooldown can
            // refuse this second attempt.
            require(!groups.join(beta, code), "Repeated invite bypassed join throttle");
            // Moving the clock 100 ticks gives now minus previous equal to 100, which is not below
            // 100, so the next join is allowed.
            worldData.setGameTime(gameTime + 100L);
            require(groups.join(beta, code) && groups.group(beta).size() == 2, "Join did not recover after cooldown");
            FakePlayer invalid = player(level, "InvalidCode", pos);
            // "ZZZZZZ" fails the six-character uppercase hex pattern, so no member is added.
            require(!groups.join(invalid, "ZZZZZZ") && groups.group(invalid) == null, "Malformed invite added a member");
            FakePlayer spectator = player(level, "SpectatorParty", pos);
            spectator.setGameMode(GameType.SPECTATOR);
            require(!groups.join(spectator, code), "Spectator joined story group");
            // An ordinary member's attempt to change the world group limit must be refused.
            require(!WorldSettings.apply(beta, "storyGroupSize", 16), "Ordinary member changed world group limit");
            // With Story off, create fails through eligible, but leave does not check eligibility,
            // so a member can still get out.
            rules.getRule(LastDaysRules.STORY).set(false, level.getServer());
            FakePlayer disabled = player(level, "DisabledParty", pos);
            require(!groups.create(disabled), "Disabled story created a new party");
            require(groups.leave(beta, true) && groups.group(alpha).size() == 1, "Disabled story trapped a member inside party");
        } finally {
            // The clock goes back first, then the rules and the stored group data are restored.
            worldData.setGameTime(gameTime);
            rules.assignFrom(oldRules, level.getServer());
            level.getDataStorage().set(StoryGroups.DATA_ID, StoryGroups.load(originalData));
        }
        helper.succeed();
    }
}
