/*
 * Runs two server game tests for the infected mobs. The first builds a small arena, adds one mob
 * of each variant beside a sturdy fake player, and checks their attributes, faction hostility,
 * stealth detection, melee blocked by a wall, screams, a save round trip and the rule-driven
 * pause. The second drives InfectedSpawning.spawnAt against the local and world caps, direct sight
 * and a far position. Each test snapshots the game rules before changing them through
 * LastDaysRules. It then restores the rules, removes the entities it added and puts back any
 * blocks it replaced in a finally block, so a failing require still leaves the shared level as it
 * found it.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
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

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class InfectedGameTests {
    /** Checks variant attributes, faction targeting, detection, melee line of sight, screams, saves, and the pause rule. */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_infected")
    public static void nativeTargetingNoiseCombatAndPause(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        // The finally block writes this snapshot back, so the preset and limit changes made below
        // stay inside this test.
        GameRules previous = rules.m_46202_();
        BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
        FakePlayer victim = player(world, pos, "InfectedTarget");
        List<InfectedEntity> mobs = new ArrayList<>();
        // The finally block removes the victim only after the add below has actually run.
        boolean victimAdded = false;
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.LOCAL);
            // This is set after apply so the preset cannot overwrite it; the mobs here are added
            // directly rather than through InfectedSpawning.
            rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(0, world.m_7654_());
            // Lays a 5 by 5 floor at y 1 and clears y 2 to 4 above it, giving open space for the
            // mobs and players.
            for (int x = 1; x <= 5; x++) {
                for (int z = 1; z <= 5; z++) {
                    world.m_7731_(h.m_177449_(new BlockPos(x, 1, z)), Blocks.f_50069_.m_49966_(), 3);
                    for (int y = 2; y <= 4; y++) {
                        world.m_7731_(h.m_177449_(new BlockPos(x, y, z)), Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
            // The attribute is raised before the health value so the victim can hold 1000 health
            // through up to 200 ticks of attacks.
            victim.m_21051_(Attributes.f_22276_).m_22100_(1_000.0D);
            victim.m_21153_(1_000.0F);
            world.m_8834_(victim);
            victimAdded = true;
            // Places the variants at arena x 4, z 2, 3 and 4, using mobs.size() as the offset, and
            // passes 41, 42 and 43 in turn to each mob's random source.
            for (var type : List.of(LDEntityTypes.INFECTED.get(), LDEntityTypes.INFECTED_RUNNER.get(), LDEntityTypes.INFECTED_SCREAMER.get())) {
                InfectedEntity mob = type.m_20615_(world);
                BlockPos at = h.m_177449_(new BlockPos(4, 2, 2 + mobs.size()));
                mob.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0, 0);
                mob.m_217043_().m_188584_(41 + mobs.size());
                world.m_7967_(mob);
                mobs.add(mob);
            }
            // These indices follow the spawn list order above.
            InfectedEntity normal = mobs.get(0);
            InfectedEntity runner = mobs.get(1);
            InfectedEntity screamer = mobs.get(2);
            // The plain variant must have 24 max health, the screamer 20, and the runner must be
            // faster than the plain one.
            require(normal.m_21233_() == 24.0F && screamer.m_21233_() == 20.0F && runner.m_21133_(Attributes.f_22279_) > normal.m_21133_(Attributes.f_22279_), "Variants lack different attributes");
            // Infected must not target each other, survivors and military must not be hostile to
            // each other, and bandits and military must be.
            require(!normal.m_6779_(runner) && !FactionRelations.hostile(FactionRelations.Faction.SURVIVORS, FactionRelations.Faction.MILITARY) && FactionRelations.hostile(FactionRelations.Faction.BANDITS, FactionRelations.Faction.MILITARY), "Faction targeting is inconsistent");
            Player stealth = h.m_246554_();
            // The stealth player stands 12 blocks along +X from the plain mob. Crouching must hide
            // it, standing must expose it, and 100 ticks of spawn grace must hide it again while
            // standing.
            stealth.m_6034_(normal.m_20185_() + 12.0D, normal.m_20186_(), normal.m_20189_());
            stealth.m_20260_(true);
            require(!normal.visibleCandidate(stealth), "Crouching has no detection benefit");
            stealth.m_20260_(false);
            require(normal.visibleCandidate(stealth), "Visible walker ignored");
            stealth.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.setSpawnGraceTicks(100));
            require(!normal.visibleCandidate(stealth), "Spawn protection still attracts infected");

            // The wall at head height at x 3 lies between the plain mob at x 4 and the damage
            // target on the victim's spot at x 2.
            BlockPos wall = h.m_177449_(new BlockPos(3, 3, 2));
            world.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
            Player damageTarget = h.m_246554_();
            damageTarget.m_146884_(victim.m_20182_());
            float health = damageTarget.m_21223_();
            // Melee must fail and leave health unchanged while the wall stands, then land and
            // lower health once the wall is cleared.
            require(!normal.m_7327_(damageTarget) && damageTarget.m_21223_() == health, "Infected attacked through wall");
            world.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
            require(normal.m_7327_(damageTarget) && damageTarget.m_21223_() < health, "Native infected melee caused no damage");

            // Both neighbours must be investigating after the scream, and the 8-block box around
            // the victim must still hold exactly the three added mobs.
            screamer.scream();
            require(normal.investigating() && runner.investigating(), "Scream did not alert existing neighbors");
            require(world.m_45976_(InfectedEntity.class, new AABB(pos).m_82400_(8.0D)).size() == 3, "Scream created extra enemies");
            // Ticks every mob up to 200 times and stops early once all three target the victim.
            for (int tick = 0; tick < 200 && mobs.stream().anyMatch(candidate -> candidate.m_5448_() != victim); tick++) {
                for (InfectedEntity mob : mobs) mob.m_8119_();
            }
            require(mobs.stream().allMatch(candidate -> candidate.m_5448_() == victim), "Native goal selectors never acquired visible player");

            // A fresh screamer loaded from the saved tag must keep its kind and a positive
            // ScreamCooldown left over from the scream above.
            CompoundTag saved = screamer.m_20240_(new CompoundTag());
            InfectedEntity loaded = LDEntityTypes.INFECTED_SCREAMER.get().m_20615_(world);
            loaded.m_20258_(saved);
            require(loaded.kind() == InfectedEntity.Kind.SCREAMER && loaded.m_20240_(new CompoundTag()).m_128451_("ScreamCooldown") > 0, "Screamer state lost on save");
            // The plain mob gets NoAI by hand before the rule pause, so the resume check can see
            // that this flag survives.
            normal.m_21557_(true);
            // Turning the INFECTED rule off and ticking once must set NoAI on every mob and clear
            // its target. Turning it back on must clear NoAI on the runner but not on the plain
            // mob.
            rules.m_46170_(LastDaysRules.INFECTED).m_46246_(false, world.m_7654_());
            mobs.forEach(InfectedEntity::m_8119_);
            require(mobs.stream().allMatch(candidate -> candidate.m_21525_() && candidate.m_5448_() == null), "Disabled infected kept attacking");
            rules.m_46170_(LastDaysRules.INFECTED).m_46246_(true, world.m_7654_());
            mobs.forEach(InfectedEntity::m_8119_);
            require(normal.m_21525_() && !runner.m_21525_(), "Resume overwrote administrative NoAI or left rule pause stuck");
        } finally {
            mobs.forEach(Entity::m_146870_);
            if (victimAdded) world.m_143261_(victim, Entity.RemovalReason.DISCARDED);
            rules.m_46176_(previous, world.m_7654_());
        }
        h.m_177412_();
    }

    /** Proves spawn safety, caps, real death signalling, and cleanup without loading unrelated terrain. */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_infected")
    public static void loadedSpawnLimitsVisibilityAndRank(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_();
        BlockPos feet = h.m_177449_(new BlockPos(2, 2, 2));
        // The anchor stands 30 blocks along -X of the spawn spot, and the wall sits 10 blocks from
        // the anchor, one block up, between them.
        BlockPos pos = feet.m_7918_(-30, 0, 0);
        FakePlayer anchor = player(world, pos, "SpawnAnchor");
        BlockPos wall = pos.m_7918_(10, 1, 0);
        List<InfectedEntity> made = new ArrayList<>();
        // Each replaced block state is recorded before the edit so the finally block can restore
        // the terrain. The existing set holds the UUIDs of infected already present, so that
        // counts and cleanup skip them.
        Map<BlockPos, BlockState> originalBlocks = new HashMap<>();
        Set<UUID> existing = new HashSet<>();
        for (Entity entity : world.m_8583_()) if (entity instanceof InfectedEntity) existing.add(entity.m_20148_());
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.LOCAL);
            world.m_46865_(feet);
            world.m_46865_(wall);
            // Clears a corridor 31 long and 3 high from the anchor to the spot, then gives the
            // spot a floor and two free blocks of height, and places the wall that hides it.
            for (int x = 0; x <= 30; x++) for (int y = 0; y <= 2; y++) {
                BlockPos clear = pos.m_7918_(x, y, 0);
                originalBlocks.put(clear, world.m_8055_(clear));
                world.m_7731_(clear, Blocks.f_50016_.m_49966_(), 3);
            }
            originalBlocks.put(feet.m_7495_(), world.m_8055_(feet.m_7495_()));
            world.m_7731_(feet.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            world.m_7731_(feet, Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(feet.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);

            // The local limit becomes the live count within 80 blocks plus one, so exactly one
            // more spawn fits. For example, 0 existing gives a limit of 1: the first spawnAt
            // succeeds and the second is refused.
            int oldLocal = world.m_6443_(InfectedEntity.class, new AABB(pos).m_82400_(80.0D), LivingEntity::m_6084_).size();
            rules.m_46170_(LastDaysRules.INFECTED_LOCAL_LIMIT).m_151489_(oldLocal + 1, world.m_7654_());
            require(InfectedSpawning.spawnAt(world, feet, anchor), "Safe hidden candidate did not spawn");
            // Only infected within 3 blocks of the spot whose UUID was not recorded at the start
            // count as made.
            made.addAll(world.m_6443_(InfectedEntity.class, new AABB(feet).m_82400_(3.0D), candidate -> !existing.contains(candidate.m_20148_())));
            require(made.size() == 1 && !InfectedSpawning.spawnAt(world, feet, anchor), "Local cap allowed another infected");

            // The local limit is raised to 64, so only the world limit, set to the current live
            // total, can block the next spawn.
            rules.m_46170_(LastDaysRules.INFECTED_LOCAL_LIMIT).m_151489_(64, world.m_7654_());
            int worldCount = 0;
            for (Entity entity : world.m_8583_())
                if (entity instanceof InfectedEntity mob && mob.m_6084_()) worldCount++;
            rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(worldCount, world.m_7654_());
            require(!InfectedSpawning.spawnAt(world, feet, anchor), "World cap ignored");

            InfectedEntity mob = made.get(0);
            // Damage credited to the anchor must kill the mob and leave the anchor with reputation
            // experience of exactly 4.
            require(mob.m_6469_(mob.m_269291_().m_269075_(anchor), 100.0F), "Naturally spawned infected could not be killed");
            require(anchor.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .map(data -> data.reputation().experience() == 4).orElse(false), "Natural custom infected did not reward rank");

            // With the made mob removed and the wall cleared, the probe placed on the spot must be
            // visible to the anchor before spawnAt is expected to refuse.
            mob.m_146870_();
            world.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
            InfectedEntity visibleProbe = LDEntityTypes.INFECTED.get().m_20615_(world);
            visibleProbe.m_146884_(Vec3.m_82539_(feet));
            // Face +X, toward the spawn position.
            anchor.m_146922_(-90.0F);
            require(anchor.m_142582_(visibleProbe), "Visibility test fixture still has an occluder");
            require(!InfectedSpawning.spawnAt(world, feet, anchor), "Enemy appeared in direct sight");

            // Records the loaded chunk count, moves the anchor far away and asks for a spawn 30
            // blocks beyond it. The spawn must fail, and the chunk count must not change.
            int chunks = world.m_7726_().m_8482_();
            BlockPos far = new BlockPos(1_000_000, 100, 1_000_000);
            anchor.m_6034_(far.m_123341_(), far.m_123342_(), far.m_123343_());
            require(!InfectedSpawning.spawnAt(world, far.m_7918_(30, 0, 0), anchor)
                    && chunks == world.m_7726_().m_8482_(), "Spawn probe loaded remote chunks");
        } finally {
            // Removes every infected not recorded at the start, including any left by a failed
            // check, then restores the blocks and rules.
            List<InfectedEntity> cleanup = new ArrayList<>();
            for (Entity entity : world.m_8583_())
                if (entity instanceof InfectedEntity mob && !existing.contains(mob.m_20148_())) cleanup.add(mob);
            cleanup.forEach(Entity::m_146870_);
            originalBlocks.forEach((block, state) -> world.m_7731_(block, state, 3));
            rules.m_46176_(previous, world.m_7654_());
        }
        h.m_177412_();
    }

    /**
     * Fails the running test by throwing with the message whenever the condition is false.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Builds a survival fake player centred on the block, with a new random UUID on each call. It
     * does not add the player to the level; the first test does that itself.
     */
    private static FakePlayer player(ServerLevel world, BlockPos pos, String name) {
        FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), name)) {
            @Override
            public boolean m_6673_(DamageSource source) {
                return false;
            }
        };
        player.m_143403_(GameType.SURVIVAL);
        player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        return player;
    }

}
