/*
 * Runs two server game tests of the caravan event in WorldEvents. Each test installs fresh event
 * state and a LastDaysRules preset, then drives the event through advance calls and entity ticks
 * and checks outcomes with require. A finally block restores the snapshotted rules, event data and
 * other world changes even when a check throws. The first test builds two storage endpoints,
 * starts a real caravan, pauses and resumes it through the CARAVANS rule, and checks that exactly
 * one delivery survives reloads. The second hand-builds saved NBT for an active caravan to test
 * cargo receipts, drops on carrier death and interception.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class CaravanGameTests {
    /**
     * Throws rather than returning, so a failed check aborts the test with its message while the
     * surrounding finally block still restores the world.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Plays a full caravan journey between two generated storage blocks and checks each step. A
     * private endpoint must be refused, and a bandit's death must not count as arrival. A disabled
     * rule must freeze the carrier, and arrival must pay out once and strip the cargo tags,
     * including after the event state is saved and reloaded.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_caravan")
    public static void nativeJourneyCargoPersistenceAndDelivery(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        var rules = LastDaysRules.rules(world);
        GameRules oldRules = rules.m_46202_();
        // The current event state is saved to NBT so the finally block can reload it; a blank
        // WorldEvents is then registered under the same data key so the only battle is the one
        // this test starts.
        CompoundTag oldState = WorldEvents.get(world).m_7176_(new CompoundTag());
        WorldEvents state = new WorldEvents();
        world.m_8895_().m_164855_("lastdays_world_events", state);
        BlockPos source = helper.m_177449_(new BlockPos(5, 2, 5));
        // Destination lies 20 blocks along x from the source, inside the cleared box built below.
        BlockPos destination = source.m_7918_(20, 0, 0);
        BlockPos oldSpawn = world.m_220360_();
        float oldAngle = world.m_220361_();
        Map<BlockPos, BlockState> oldBlocks = new HashMap<>();
        Map<BlockPos, CompoundTag> oldBlockData = new HashMap<>();
        List<HumanNpc> created = new ArrayList<>();
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.LOCAL);
            // Local and world NPC limits are raised so spawning the caravan's NPCs is not blocked,
            // and a single fighter per event keeps the party small while still needing at least
            // one bandit for the later lookup.
            rules.m_46170_(LastDaysRules.NPC_LOCAL_LIMIT).m_151489_(64, world.m_7654_());
            rules.m_46170_(LastDaysRules.NPC_WORLD_LIMIT).m_151489_(2048, world.m_7654_());
            rules.m_46170_(LastDaysRules.EVENT_FIGHTERS).m_151489_(1, world.m_7654_());
            rules.m_46170_(LastDaysRules.EVENT_WARNING).m_151489_(10, world.m_7654_());
            // Spawn is moved 1000 blocks away on x and z; the old spawn and angle were captured
            // above and are put back in the finally block.
            world.m_8733_(source.m_7918_(1000, 0, 1000), 0);
            // Clears a box 29 by 9 by 4 (1044 positions) from x -4 to 24, covering both endpoints
            // at x 0 and 20 with margin. Each position's chunk is touched and its block state and
            // any block entity data are recorded before overwriting. The y = -1 layer gets a
            // different block from the three layers above.
            for (int x = -4; x <= 24; x++) for (int z = -4; z <= 4; z++) for (int y = -1; y <= 2; y++) {
                BlockPos pos = source.m_7918_(x, y, z);
                world.m_46865_(pos);
                oldBlocks.put(pos, world.m_8055_(pos));
                BlockEntity old = world.m_7702_(pos);
                if (old != null) oldBlockData.put(pos, old.m_187480_());
                world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            for (BlockPos pos : List.of(source, destination)) world.m_7731_(pos, LDBlocks.BLOCKS_BY_NAME.get("block_fridge").get().m_49966_(), 3);
            StorageBlockEntity outbound = (StorageBlockEntity) world.m_7702_(source);
            // Only the source is marked as a world container here, so the first startCaravan must
            // fail on the unmarked destination.
            outbound.markWorldContainer();
            List<BlockPos> patrol = List.of(source.m_7918_(-2, 0, 0), source.m_7918_(2, 0, 0));
            require(!state.startCaravan(world, source, destination, patrol), "Private destination accepted a caravan");
            ((StorageBlockEntity) world.m_7702_(destination)).markWorldContainer();
            require(state.startCaravan(world, source, destination, patrol), "Generated endpoints failed to start caravan");
            WorldEvents.Battle battle = state.battles().get(0);
            // Participants are collected right away so the finally block can discard them even if
            // a later check throws.
            for (UUID id : battle.participants()) created.add((HumanNpc) world.m_8791_(id));
            HumanNpc carrier = (HumanNpc) world.m_8791_(battle.carrier());
            require(carrier != null && battle.kind() == WorldEvents.Kind.CARAVAN && battle.destination().equals(destination), "Caravan lost route or carrier");
            state.advance(world, 200);
            HumanNpc bandit = created.stream().filter(npc -> npc.kind() == HumanNpc.Kind.BANDIT).findFirst().orElseThrow();
            // Kills the bandit with 10,000 damage. The next check requires the battle to stay
            // ACTIVE with no trader delivery, because losing enemies must not complete the
            // journey.
            bandit.m_6469_(bandit.m_269291_().m_287172_(), 10_000f);
            state.advance(world, 20);
            require(state.battles().get(0).phase() == WorldEvents.Phase.ACTIVE && state.delivery(HumanNpc.Kind.TRADER) == 0L,
                    "Enemy death delivered cargo before arrival");
            // Round-trips the carrier through its save and load methods and the event state
            // through NBT, re-registering it, so the rest of the journey runs on reloaded data.
            CompoundTag carrierTag = carrier.m_20240_(new CompoundTag());
            carrier.m_20258_(carrierTag);
            state = WorldEvents.load(state.m_7176_(new CompoundTag()));
            world.m_8895_().m_164855_("lastdays_world_events", state);

            // With CARAVANS off, 20 carrier ticks and a 1200-tick advance must leave the carrier's
            // m_21525_ flag set and movement below 0.1 blocks (squared distance under 0.01), with
            // nothing delivered.
            rules.m_46170_(LastDaysRules.CARAVANS).m_46246_(false, world.m_7654_());
            Vec3 paused = carrier.m_20182_();
            for (int i = 0; i < 20; i++) carrier.m_8119_();
            state.advance(world, 1200);
            require(carrier.m_21525_() && carrier.m_20182_().m_82557_(paused) < 0.01 && state.delivery(HumanNpc.Kind.TRADER) == 0L,
                    "Disabled caravan kept travelling");
            rules.m_46170_(LastDaysRules.CARAVANS).m_46246_(true, world.m_7654_());

            // Runs up to 1000 carrier ticks and advances the event 20 ticks every tenth one, at
            // most 100 advances or 2000 event ticks, stopping once the phase leaves ACTIVE.
            for (int i = 0; i < 1000 && state.battles().get(0).phase() == WorldEvents.Phase.ACTIVE; i++) {
                carrier.m_8119_();
                if (i % 10 == 0) state.advance(world, 20);
            }
            // Squared distance of at most 36 means the carrier ended within 6 blocks of the
            // destination's center; the long message dumps position, target, home, path and phase
            // to diagnose a stalled walk.
            require(state.battles().get(0).outcome() == WorldEvents.Outcome.SURVIVORS
                    && carrier.m_20238_(Vec3.m_82539_(destination)) <= 36.0, "Reloaded courier never walked to destination: pos=" + carrier.m_20182_() + " target=" + carrier.m_5448_() + " home=" + carrier.m_21534_() + " radius=" + carrier.m_21535_() + " path=" + carrier.m_21573_().m_26570_() + " phase=" + state.battles().get(0).phase() + " outcome=" + state.battles().get(0).outcome());
            require(state.delivery(HumanNpc.Kind.TRADER) == 1L, "Arrival failed to replenish survivor trade");
            // No inventory slot may still hold a stack tagged LastDaysCaravanCargo after arrival.
            for (int i = 0; i < carrier.m_35311_().m_6643_(); i++) {
                ItemStack stack = carrier.m_35311_().m_8020_(i);
                require(!stack.m_41782_() || !stack.m_41783_().m_128441_("LastDaysCaravanCargo"), "Delivered cargo remained in owned pockets");
            }

            // Reloading and advancing again must leave the trader delivery count at 1, so the
            // completed reward is kept in saved data rather than replayed.
            state = WorldEvents.load(state.m_7176_(new CompoundTag()));
            state.advance(world, 20);
            require(state.delivery(HumanNpc.Kind.TRADER) == 1L, "Caravan reward replayed after restart");
        } finally {
            // Cleanup discards the created NPCs and every item entity within 8 blocks of the
            // source, then restores block states before block entity data, since setting a block
            // state can replace its block entity. Spawn, rules and event data are restored last.
            created.forEach(Entity::m_146870_);
            for (ItemEntity item : world.m_45976_(ItemEntity.class, new AABB(source).m_82400_(8))) item.m_146870_();
            oldBlocks.forEach((pos, old) -> world.m_7731_(pos, old, 3));
            oldBlockData.forEach((pos, data) -> {
                BlockEntity entity = world.m_7702_(pos);
                if (entity != null) entity.m_142466_(data);
            });
            world.m_8733_(oldSpawn, oldAngle);
            rules.m_46176_(oldRules, world.m_7654_());
            world.m_8895_().m_164855_("lastdays_world_events", WorldEvents.load(oldState));
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_caravan")
    public static void unloadedCargoReceiptIsConsumedOnceOnReturn(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        var rules = LastDaysRules.rules(world);
        GameRules oldRules = rules.m_46202_();
        CompoundTag oldState = WorldEvents.get(world).m_7176_(new CompoundTag());
        HumanNpc courier = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(world);
        Set<UUID> oldItems = new HashSet<>();
        // UUIDs of item entities already in the world are recorded so drop counts and cleanup
        // ignore them.
        for (Entity entity : world.m_8583_()) if (entity instanceof ItemEntity) oldItems.add(entity.m_20148_());
        BlockPos source = helper.m_177449_(new BlockPos(5, 2, 5));
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.LOCAL);
            world.m_8895_().m_164855_("lastdays_world_events", new WorldEvents());
            courier.m_146884_(Vec3.m_82539_(source));
            courier.initializeGear();
            courier.m_21557_(true);
            // The carrier's persistent battle id and the cargo stack's tag both equal the battle
            // Id 17 written below; the receipt checks depend on these matching.
            courier.getPersistentData().m_128356_("LastDaysSupplyBattle", 17L);
            ItemStack cargo = new ItemStack(LDItems.ITEMS_BY_NAME.get("med_bandage").get(), 4);
            cargo.m_41784_().m_128356_("LastDaysCaravanCargo", 17L);
            courier.m_35311_().m_19173_(cargo);
            CompoundTag tag = new CompoundTag();
            // NextId is one above the only battle id. A deadline of 1 lets the first 20-tick
            // advance resolve the battle, as the following check expects.
            tag.m_128356_("NextId", 18L);
            CompoundTag battle = new CompoundTag();
            battle.m_128356_("Id", 17L);
            battle.m_128359_("Kind", "CARAVAN");
            battle.m_128359_("Phase", "ACTIVE");
            battle.m_128359_("Outcome", "NONE");
            battle.m_128356_("Deadline", 1L);
            battle.m_128365_("Center", NbtUtils.m_129224_(source));
            battle.m_128365_("Destination", NbtUtils.m_129224_(source.m_7918_(20, 0, 0)));
            battle.m_128362_("Carrier", courier.m_20148_());
            ListTag members = new ListTag();
            CompoundTag member = new CompoundTag();
            member.m_128362_("Id", courier.m_20148_());
            member.m_128379_("Alive", true);
            members.add(member);
            // The enemy member has a random UUID that matches no entity and is already dead, so
            // the battle resolves without any enemy being loaded.
            CompoundTag unloadedEnemy = new CompoundTag();
            unloadedEnemy.m_128362_("Id", UUID.randomUUID());
            unloadedEnemy.m_128379_("Bandit", true);
            unloadedEnemy.m_128379_("Alive", false);
            members.add(unloadedEnemy);
            battle.m_128365_("Members", members);
            ListTag battles = new ListTag();
            battles.add(battle);
            tag.m_128365_("Battles", battles);
            WorldEvents state = WorldEvents.load(tag);
            // Chunk count is recorded so the check can require that resolving the battle loaded no
            // chunks. It also requires one trader delivery and exactly one PendingCargo entry.
            int loadedChunks = world.m_7726_().m_8482_();
            state.advance(world, 20);
            require(state.delivery(HumanNpc.Kind.TRADER) == 1L
                    && state.m_7176_(new CompoundTag()).m_128437_("PendingCargo", 10).size() == 1
                    && world.m_7726_().m_8482_() == loadedChunks, "Unloaded successful caravan lost its cargo receipt");
            // After a reload, one courier tick must consume the receipt and strip the four tagged
            // bandages, leaving one bandage that the later message treats as ordinary supplies.
            state = WorldEvents.load(state.m_7176_(new CompoundTag()));
            world.m_8895_().m_164855_("lastdays_world_events", state);
            courier.m_8119_();
            require(state.m_7176_(new CompoundTag()).m_128437_("PendingCargo", 10).isEmpty(),
                    "Returned carrier did not acknowledge delivery");
            require(courier.m_35311_().m_18947_(LDItems.ITEMS_BY_NAME.get("med_bandage").get()) == 1,
                    "Delivered package duplicated physical medicine");
            // A further save, load and tick must not remove that bandage or raise the delivery
            // count, so a receipt is used only once.
            CompoundTag roundTrip = courier.m_20240_(new CompoundTag());
            courier.m_20258_(roundTrip);
            courier.m_8119_();
            require(courier.m_35311_().m_18947_(LDItems.ITEMS_BY_NAME.get("med_bandage").get()) == 1
                            && state.delivery(HumanNpc.Kind.TRADER) == 1L,
                    "Delivery replay consumed ordinary supplies or replenished twice");

            // These compounds are the same objects already nested in tag, so editing them changes
            // the next load. The enemy is now alive with a deadline of 1200, which leaves the
            // carrier's death to settle the battle.
            unloadedEnemy.m_128379_("Alive", true);
            battle.m_128356_("Deadline", 1200L);
            state = WorldEvents.load(tag);
            world.m_8895_().m_164855_("lastdays_world_events", state);
            ItemStack missing = new ItemStack(LDItems.ITEMS_BY_NAME.get("med_bandage").get(), 4);
            missing.m_41784_().m_128356_("LastDaysCaravanCargo", 17L);
            courier.m_35311_().m_19173_(missing);
            require(courier.m_6469_(courier.m_269291_().m_287172_(), 10_000f), "Cargo carrier failed to die");
            state.advance(world, 20);
            require(state.delivery(HumanNpc.Kind.TRADER) == 0L && state.delivery(HumanNpc.Kind.BANDIT) == 1L
                    && state.battles().get(0).outcome() == WorldEvents.Outcome.BANDITS,
                    "Carrier loss failed to reward the intercepting faction");
            // Sums the stack sizes of new item entities within 3 blocks that carry cargo tag 17.
            // The required total of exactly 4 rules out both lost and duplicated cargo.
            int droppedPackages = world.m_45976_(ItemEntity.class, new AABB(source).m_82400_(3)).stream()
                    .filter(item -> !oldItems.contains(item.m_20148_()) && item.m_32055_().m_41782_()
                            && item.m_32055_().m_41783_().m_128454_("LastDaysCaravanCargo") == 17L)
                    .mapToInt(item -> item.m_32055_().m_41613_()).sum();
            require(droppedPackages == 4, "Undelivered cargo was lost or duplicated on death");

            HumanNpc interceptor = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(world);
            interceptor.m_146884_(Vec3.m_82539_(source));
            interceptor.initializeGear();
            interceptor.m_21557_(true);
            // Skip battle ids whose seeded roll for this position comes out as zero.
            long stolenId = 17L;
            while (new Random(stolenId ^ source.m_121878_()).nextInt(3) == 0) stolenId++;
            // The same tag is reused for the interception case, with the new id, the interceptor
            // as carrier and member, a deadline of 1 again, and a second living enemy copied from
            // the first.
            battle.m_128356_("Id", stolenId);
            battle.m_128362_("Carrier", interceptor.m_20148_());
            battle.m_128356_("Deadline", 1L);
            member.m_128362_("Id", interceptor.m_20148_());
            CompoundTag interceptorEnemy = unloadedEnemy.m_6426_();
            interceptorEnemy.m_128362_("Id", UUID.randomUUID());
            members.add(interceptorEnemy);
            ItemStack stolen = new ItemStack(LDItems.ITEMS_BY_NAME.get("med_bandage").get(), 4);
            stolen.m_41784_().m_128356_("LastDaysCaravanCargo", stolenId);
            interceptor.m_35311_().m_19173_(stolen);
            // After the battle resolves as BANDITS, a reload plus one interceptor tick must remove
            // the four stolen bandages tagged with the new id, leaving one.
            state = WorldEvents.load(tag);
            state.advance(world, 20);
            require(state.battles().get(0).outcome() == WorldEvents.Outcome.BANDITS,
                    "Abstract interception fixture did not resolve against courier");
            state = WorldEvents.load(state.m_7176_(new CompoundTag()));
            world.m_8895_().m_164855_("lastdays_world_events", state);
            interceptor.m_8119_();
            require(interceptor.m_35311_().m_18947_(LDItems.ITEMS_BY_NAME.get("med_bandage").get()) == 1,
                    "Abstractly stolen cargo remained on the returning carrier");
            // The interceptor is discarded here because the finally block only removes the courier
            // and item entities that did not exist before the test.
            interceptor.m_146870_();
        } finally {
            courier.m_146870_();
            for (ItemEntity item : world.m_45976_(ItemEntity.class, new AABB(source).m_82400_(4))) {
                if (!oldItems.contains(item.m_20148_())) item.m_146870_();
            }
            rules.m_46176_(oldRules, world.m_7654_());
            world.m_8895_().m_164855_("lastdays_world_events", WorldEvents.load(oldState));
        }
        helper.m_177412_();
    }
}
