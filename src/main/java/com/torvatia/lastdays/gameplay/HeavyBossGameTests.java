/*
 * Game tests that drive a heavy infected boss by ticking it by hand in a cleared arena and check
 * it against the mod's game rules. Each public test hands a private body to
 * GameTestEntityChunks.runRegion around the absolute position of structure point (2,2,2). Each
 * body snapshots the game rules and the blocks it overwrites, mutates them, checks results through
 * require, and restores everything in a finally block before reporting success. The first test
 * covers the attack cycle, saving a pending windup, the boss rule toggle and walls; the second
 * covers encounter spawning, caps, rewards and expiry.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HeavyInfectedEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class HeavyBossGameTests {
    /**
     * Throws with the given message when the condition is false, and the game test framework
     * reports that as a failure. Unlike a Java assert statement, this check runs whatever the JVM
     * flags.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_heavy")
    public static void telegraphSingleStrikeRecoveryPauseSaveAndWall(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 8, () -> combatReady(helper));
    }

    /**
     * The expected cycle is this: an accepted attack starts a windup in phase 1 with 24 ticks left
     * and deals no damage. While the BOSSES rule is off the countdown stays frozen. After 24
     * enabled ticks the boss is in phase 2, the next tick lands one strike, and 7 ticks later it
     * is in phase 3, where it takes extra damage.
     */
    private static void combatReady(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules.BooleanValue bosses = rules.m_46170_(LastDaysRules.BOSSES);
        // Copies the rules so the finally block can undo the COOP preset and the boss toggle.
        GameRules previous = rules.m_46202_();
        BlockPos feet = helper.m_177449_(new BlockPos(2, 2, 2));
        HeavyInfectedEntity boss = LDEntityTypes.HEAVY_INFECTED.get().m_20615_(world);
        Player player = helper.m_246554_();
        HashMap<BlockPos, BlockState> original = new HashMap<>();
        java.util.ArrayList<Entity> extra = new java.util.ArrayList<>();
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // Clears an area 13 wide on x (-3..9) and 7 deep on z (-3..3). The layer below the
            // feet becomes solid floor and the five layers above become air. Each position is
            // visited once, so the map keeps the true original states for the restore.
            for (int x = -3; x <= 9; x++) for (int z = -3; z <= 3; z++) for (int y = -1; y <= 4; y++) {
                BlockPos pos = feet.m_7918_(x, y, z);
                original.put(pos, world.m_8055_(pos));
                world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            // Centres the boss on the feet block and puts the player 2 blocks east of it, in
            // reach.
            boss.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 0, 0);
            player.m_6034_(boss.m_20185_() + 2.0, boss.m_20186_(), boss.m_20189_());
            float initial = player.m_21223_();
            // The attack call must return true yet leave the player's health unchanged, and max
            // health must be exactly 240.
            require(boss.m_21233_() == 240.0F && boss.m_7327_(player) && boss.phase() == 1
                    && player.m_21223_() == initial, "Heavy began with instant damage or wrong health");
            // Round-trips the boss through NBT into a fresh entity, and the 24-tick windup count
            // must survive.
            var saved = boss.m_20240_(new net.minecraft.nbt.CompoundTag());
            HeavyInfectedEntity copy = LDEntityTypes.HEAVY_INFECTED.get().m_20615_(world);
            copy.m_20258_(saved);
            require(copy.phase() == 1 && copy.phaseTicks() == 24, "Windup did not persist");
            // With bosses disabled, 20 ticks must leave phaseTicks at 24.
            bosses.m_46246_(false, world.m_7654_()); for (int i = 0; i < 20; i++) boss.m_8119_();
            require(boss.phaseTicks() == 24 && player.m_21223_() == initial, "Disabled boss consumed windup");
            bosses.m_46246_(true, world.m_7654_());
            // Exactly 24 ticks use up the windup and reach phase 2, still without damage.
            for (int i = 0; i < 24; i++) boss.m_8119_();
            require(boss.phase() == 2 && player.m_21223_() == initial, "Telegraph dealt damage before charge");
            // The one tick after the telegraph lands the strike. Recording health here lets the
            // next 7 ticks prove there is no second hit.
            boss.m_8119_(); float afterStrike = player.m_21223_();
            for (int i = 0; i < 7; i++) boss.m_8119_();
            require(boss.phase() == 3 && afterStrike < initial && player.m_21223_() == afterStrike,
                    "Charge failed or hit more than once: health=" + player.m_21223_()
                            + " first=" + afterStrike + " initial=" + initial
                            + " boss=" + boss.m_20182_() + " player=" + player.m_20182_()
                            + " target=" + boss.m_5448_());
            // Clears the invulnerability timer so the hit is not ignored. 8 damage must take more
            // than 9 health, showing that recovery amplifies incoming damage.
            boss.f_19802_ = 0; float hp = boss.m_21223_();
            require(boss.m_6469_(world.m_269111_().m_269264_(), 8.0F) && hp - boss.m_21223_() > 9.0F,
                    "Recovery was not vulnerable");
            // Clears the target and ticks 60 times so recovery ends before the boss is placed
            // again.
            boss.m_6710_(null); for (int i = 0; i < 60; i++) boss.m_8119_();
            boss.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 0, 0);
            player.m_6034_(boss.m_20185_() + 2.0, boss.m_20186_(), boss.m_20189_());
            // A block one block east of the feet and one up sits between the boss and the player.
            // The attack must be refused with it there and accepted once it is removed.
            BlockPos wall = feet.m_7918_(1, 1, 0); world.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
            require(!boss.m_7327_(player), "Heavy attacked through wall");
            world.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
            require(boss.m_7327_(player), "Heavy did not start another telegraph");
            // Moves the player 6 blocks west of the boss and resets its invulnerability. Any hit
            // during the next 32 ticks, which cover the 24-tick windup and the strike, would lower
            // its health.
            player.m_6034_(boss.m_20185_() - 6.0, boss.m_20186_(), boss.m_20189_()); player.f_19802_ = 0;
            float escapedHealth = player.m_21223_(); for (int i = 0; i < 32; i++) boss.m_8119_();
            require(player.m_21223_() == escapedHealth, "Evading telegraph still took charge damage");

            // The patient has 100 max health and 100 health, and it is added to the world so a
            // loaded boss can find it by UUID.
            HumanNpc npc = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(world);
            npc.m_7678_(feet.m_123341_() + 2.5, feet.m_123342_(), feet.m_123343_() + 0.5, 0, 0);
            npc.m_21557_(true); npc.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(100.0);
            npc.m_21153_(100.0F); require(world.m_7967_(npc), "Could not register saved-attack patient"); extra.add(npc);
            HeavyInfectedEntity source = LDEntityTypes.HEAVY_INFECTED.get().m_20615_(world);
            source.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 0, 0); extra.add(source);
            // The source boss is never added to the world; it only supplies a saved windup aimed
            // at the patient.
            require(source.m_7327_(npc), "Could not prepare saved windup");
            HeavyInfectedEntity resumed = LDEntityTypes.HEAVY_INFECTED.get().m_20615_(world);
            // Clearing the target after loading leaves only the saved data to identify the victim,
            // so the 32 ticks must hurt the patient and end in phase 3.
            resumed.m_20258_(source.m_20240_(new net.minecraft.nbt.CompoundTag())); resumed.m_6710_(null); extra.add(resumed);
            for (int i = 0; i < 32; i++) resumed.m_8119_();
            require(npc.m_21223_() < 100.0F && resumed.phase() == 3,
                    "Loaded windup failed to resolve its target by UUID");
        } finally {
            // Runs even when a require throws: it discards every spawned entity, puts back each
            // saved block and restores the rules.
            extra.forEach(Entity::m_146870_); boss.m_146870_();
            original.forEach((pos, state) -> world.m_7731_(pos, state, 3));
            rules.m_46176_(previous, world.m_7654_());
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_heavy_spawn")
    public static void markedPointCapSavedIdentityLootRewardAndNoRemoteLoad(GameTestHelper helper) {
        // Uses a region size of 16 because the arena reaches 30 blocks west of the feet.
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> spawnReady(helper));
    }

    /**
     * Checks encounter spawning through BossEncounters.spawnAt. A refused spawn returns null;
     * refusals are tested for an unmarked container, the infected world cap, a reloaded site, the
     * active boss cap, a remote position and the post-death cooldown. A successful spawn is
     * checked for fixed group health, a rank reward and loot.
     */
    private static void spawnReady(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_(); GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_(); BossEncounters data = BossEncounters.get(world);
        // Serializes the current encounter data so the finally block can reinstall a copy loaded
        // from it.
        CompoundTag oldData = data.m_7176_(new CompoundTag()); BlockPos feet = helper.m_177449_(new BlockPos(2, 2, 2));
        BlockPos wing = feet.m_7918_(-30, 0, 0); BlockPos point = wing.m_7918_(0, 0, 5);
        HashMap<BlockPos, BlockState> blocks = new HashMap<>(); java.util.ArrayList<FakePlayer> players = new java.util.ArrayList<>();
        java.util.ArrayList<HeavyInfectedEntity> bosses = new java.util.ArrayList<>();
        java.util.HashSet<java.util.UUID> oldItems = new java.util.HashSet<>();
        // Records existing item entities so drop counting and cleanup ignore items that were
        // already in the world.
        for (Entity entity : world.m_8583_()) if (entity instanceof ItemEntity) oldItems.add(entity.m_20148_());
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // A limit of 1 means that while the first boss lives, any further spawn must be
            // refused.
            rules.m_46170_(LastDaysRules.BOSS_LIMIT).m_151489_(1, world.m_7654_());
            // Clears 34 by 9 columns (x -30..3, z -3..5), floor below and four air layers, saving
            // each original state.
            for (int x = -30; x <= 3; x++) for (int z = -3; z <= 5; z++) for (int y = -1; y <= 3; y++) {
                BlockPos pos = feet.m_7918_(x, y, z); blocks.put(pos, world.m_8055_(pos));
                world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            // Builds a four-high stone wall at x = -20 across z -3..3, leaving z 4 and 5 open.
            for (int z = -3; z <= 3; z++) for (int y = 0; y < 4; y++) world.m_7731_(feet.m_7918_(-20, y, z), Blocks.f_50069_.m_49966_(), 3);
            // Four survival fake players stand at the wing point and are added to the world as the
            // party.
            for (int i = 0; i < 4; i++) {
                FakePlayer player = new FakePlayer(world, new GameProfile(java.util.UUID.randomUUID(), "HeavyParty" + i));
                player.m_143403_(GameType.SURVIVAL); player.m_146884_(Vec3.m_82539_(wing)); players.add(player); world.m_8834_(player);
            }
            // The medical box is placed at point, and spawnAt must refuse while it is not yet
            // marked as a world container.
            FakePlayer anchor = players.get(0); world.m_7731_(point, LDBlocks.BLOCKS_BY_NAME.get("block_medical_box").get().m_49966_(), 3);
            require(data.spawnAt(world, point, feet, anchor) == null, "Personal medical container spawned boss");
            ((StorageBlockEntity) world.m_7702_(point)).markWorldContainer();
            // A world infected limit of 0 must block the boss, while 128 allows it.
            rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(0, world.m_7654_());
            require(data.spawnAt(world, point, feet, anchor) == null, "Boss bypassed overall infected cap");
            rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(128, world.m_7654_());
            HeavyInfectedEntity boss = data.spawnAt(world, point, feet, anchor);
            require(boss != null, "Loaded hidden medical boss did not spawn"); bosses.add(boss);
            // With this four-player party, max health must be fixed at 456, against 240 for the
            // lone boss in the first test.
            require(Math.abs(boss.m_21233_() - 456.0F) < 0.01, "Group health was not fixed at spawn");
            // A copy reloaded from the saved data must still know the site is used.
            BossEncounters restored = BossEncounters.load(data.m_7176_(new CompoundTag()));
            require(restored.spawnAt(world, point, feet, anchor) == null, "Reloaded site spawned duplicate boss");
            // A different position with the same point is refused because of the active boss cap.
            require(data.spawnAt(world, point, feet.m_7918_(0, 0, 2), anchor) == null, "Active boss cap ignored");
            // Compares the loaded chunk count before and after probing a far position, so the
            // probe must return null without loading anything.
            int chunks = world.m_7726_().m_8482_();
            require(data.spawnAt(world, point, new BlockPos(1_000_000, 100, 1_000_000), anchor) == null
                    && chunks == world.m_7726_().m_8482_(), "Boss probe loaded remote chunks");
            // The lethal hit is credited to the anchor player, whose rank experience must then be
            // exactly 20.
            require(boss.m_6469_(world.m_269111_().m_269075_(anchor), 10_000.0F), "Encounter boss did not die");
            require(anchor.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing rank"))
                    .reputation().experience() == 20, "Boss kill did not reward rank once");
            // New items within 4 blocks of the feet are counted by registry path and stack size,
            // and there must be exactly 3 bandages and 1 antiviral.
            List<ItemEntity> drops = world.m_6443_(ItemEntity.class, new AABB(feet).m_82400_(4.0),
                    item -> !oldItems.contains(item.m_20148_()));
            int bandages = 0; int antivirals = 0;
            for (ItemEntity drop : drops) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(drop.m_32055_().m_41720_());
                if (id.m_135815_().equals("med_bandage")) bandages += drop.m_32055_().m_41613_();
                if (id.m_135815_().equals("med_antiviral")) antivirals += drop.m_32055_().m_41613_();
            }
            require(bandages == 3 && antivirals == 1, "Medical reward missing or duplicated");
            require(data.spawnAt(world, point, feet.m_7918_(0, 0, 2), anchor) == null, "Death bypassed site cooldown");
            // An entity tagged as an encounter with expiry 0 must be removed after a single tick.
            HeavyInfectedEntity expired = LDEntityTypes.HEAVY_INFECTED.get().m_20615_(world);
            expired.getPersistentData().m_128379_("LastDaysHeavyEncounter", true);
            expired.getPersistentData().m_128356_("LastDaysBossExpiry", 0L); expired.m_8119_();
            require(expired.m_213877_(), "Expired encounter remained active");
        } finally {
            // Removes the fake players, bosses and new item drops, puts back the blocks, stores a
            // reloaded copy of the old encounter data under its key, and restores the rules.
            players.forEach(player -> world.m_143261_(player, Entity.RemovalReason.DISCARDED));
            bosses.forEach(Entity::m_146870_);
            java.util.ArrayList<Entity> drops = new java.util.ArrayList<>();
            for (Entity entity : world.m_8583_()) if (entity instanceof ItemEntity && !oldItems.contains(entity.m_20148_())) drops.add(entity);
            drops.forEach(Entity::m_146870_); blocks.forEach((pos, state) -> world.m_7731_(pos, state, 3));
            world.m_8895_().m_164855_("lastdays_boss_encounters", BossEncounters.load(oldData)); rules.m_46176_(previous, world.m_7654_());
        }
        // Reached only when no require has thrown.
        helper.m_177412_();
    }
}
