/*
 * Game tests that drive the world-event battle lifecycle and check its persistence rules. The
 * first test builds an arena around a storage block and spawns a real battle. It then walks the
 * battle through its warning, active, settlement and supply phases by calling `advance` and NPC
 * ticks directly, saving and reloading the `WorldEvents` state between stages. The second test
 * loads a hand-written NBT battle whose members never exist in the world. It checks that such a
 * battle stays open while they are absent, does not age while events are disabled, and settles
 * abstractly once without loading chunks. Both tests copy the game rules first and write them back
 * in `finally`, so their rule changes do not leak into other tests.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WorldEventGameTests {
    /**
     * Every check goes through here, and the thrown exception is what fails the game test with the
     * given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * The whole scenario runs inside this one call, because time is moved forward by explicit
     * `advance` and tick calls rather than by waiting on the test clock.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_events")
    public static void battleSaveDeathSupplyAndDisable(GameTestHelper test) {
        ServerLevel level = test.m_177100_();
        GameRules gameRules = LastDaysRules.rules(level);
        // `values` is a copy of the rules taken before any change and is written back into
        // `gameRules` in `finally`.
        GameRules values = gameRules.m_46202_();
        // The live event data is saved as NBT before a fresh `WorldEvents` replaces it under the
        // same key. Battles started here then cannot collide with existing ones, and the saved
        // copy is reloaded at the end.
        CompoundTag originalState = WorldEvents.get(level).m_7176_(new CompoundTag());
        WorldEvents state = new WorldEvents();
        level.m_8895_().m_164855_("lastdays_world_events", state);
        BlockPos spawn = level.m_220360_();
        float angle = level.m_220361_();
        BlockPos center = test.m_177449_(new BlockPos(5, 2, 5));
        // Every cleared position's block state, plus any block entity data, is recorded before it
        // is overwritten so cleanup can rebuild it.
        Map<BlockPos, BlockState> originalBlocks = new HashMap<>();
        Map<BlockPos, CompoundTag> originalBlockEntities = new HashMap<>();
        List<HumanNpc> npcs = new ArrayList<>();
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.LOCAL);
            // The NPC limits are raised so the four event participants are not refused by
            // population caps. Two fighters per side matches the check below that exactly four
            // participants were spawned.
            gameRules.m_46170_(LastDaysRules.NPC_LOCAL_LIMIT).m_151489_(64, level.m_7654_());
            gameRules.m_46170_(LastDaysRules.NPC_WORLD_LIMIT).m_151489_(2048, level.m_7654_());
            gameRules.m_46170_(LastDaysRules.EVENT_FIGHTERS).m_151489_(2, level.m_7654_());
            gameRules.m_46170_(LastDaysRules.EVENT_WARNING).m_151489_(10, level.m_7654_());
            // Move the world spawn away so the arena is not treated as a protected spawn area
            level.m_8733_(center.m_7918_(1000, 0, 1000), 0.0F);
            // A 9 by 9 column around the centre is cleared: the y = -1 layer gets one block and
            // the three layers above get another, giving a uniform arena.
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    for (int y = -1; y <= 2; y++) {
                        BlockPos position = center.m_7918_(x, y, z);
                        originalBlocks.put(position, level.m_8055_(position));
                        BlockEntity old = level.m_7702_(position);
                        if (old != null) originalBlockEntities.put(position, old.m_187480_());
                        level.m_7731_(position, y == -1 ? Blocks.f_50069_.m_49966_()
                                : Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
            level.m_7731_(center, LDBlocks.BLOCKS_BY_NAME.get("block_fridge").get().m_49966_(), 3);
            // The cast relies on `block_fridge` producing a `StorageBlockEntity`.
            StorageBlockEntity storage = (StorageBlockEntity) level.m_7702_(center);
            List<BlockPos> settlement = List.of(center.m_7918_(-3, 0, -2),
                    center.m_7918_(-3, 0, 2), center.m_7918_(3, 0, -2),
                    center.m_7918_(3, 0, 2));
            // An unmarked storage block must not start a battle. It only qualifies after
            // `markWorldContainer`, which the next two lines prove.
            require(!state.start(level, center, settlement), "Personal storage started a battle");
            storage.markWorldContainer();
            require(state.start(level, center, settlement), "Generated supply did not start battle");
            WorldEvents.Battle battle = state.battles().get(0);
            // Participant UUIDs are resolved back to live NPCs; the cast assumes each one was
            // spawned in this level.
            for (UUID id : battle.participants()) npcs.add((HumanNpc) level.m_8791_(id));
            require(npcs.size() == 4 && npcs.stream().allMatch(npc -> !WorldEvents.canFight(npc)),
                    "Warning already allowed event combat");
            // A third start at the same centre must be refused while the centre stays reserved.
            // This keeps one supply from producing a second set of participants.
            require(!state.start(level, center, settlement) && WorldEvents.reserved(level, center),
                    "Event limit/reservation allowed duplicate participants");
            // The state is round-tripped through NBT and the loaded instance re-registered,
            // because `load` returns a new object and later calls must hit the stored one.
            CompoundTag saved = state.m_7176_(new CompoundTag());
            state = WorldEvents.load(saved);
            level.m_8895_().m_164855_("lastdays_world_events", state);
            require(state.battles().get(0).participants().equals(battle.participants()),
                    "Event reload duplicated participant IDs");
            // With events disabled, 1200 ticks of `advance` must leave the battle in `WARNING`. A
            // frozen clock is the rule under test.
            gameRules.m_46170_(LastDaysRules.EVENTS).m_46246_(false, level.m_7654_());
            state.advance(level, 1200);
            require(state.battles().get(0).phase() == WorldEvents.Phase.WARNING,
                    "Disabled event clock kept advancing");
            gameRules.m_46170_(LastDaysRules.EVENTS).m_46246_(true, level.m_7654_());
            state.advance(level, 200);
            require(state.battles().get(0).phase() == WorldEvents.Phase.ACTIVE
                            && npcs.stream().allMatch(WorldEvents::canFight),
                    "Warning failed to start native combat");
            // Health and its cap are raised to 1000 so fighting cannot kill anyone, and any health
            // below 1000 then proves an NPC's own AI landed a hit.
            for (HumanNpc npc : npcs) {
                npc.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
                npc.m_21153_(1000.0F);
            }
            // Ticks stop as soon as any NPC has taken damage, with a 200-tick ceiling.
            for (int tick = 0; tick < 200 && npcs.stream().allMatch(npc -> npc.m_21223_() == 1000.0F); tick++) {
                npcs.forEach(HumanNpc::m_8119_);
            }
            require(npcs.stream().anyMatch(npc -> npc.m_21223_() < 1000.0F),
                    "Event NPC native AI never fought the opposing group");
            HumanNpc trader = LDEntityTypes.NPC_TRADER.get().m_20615_(level);
            trader.m_7678_(center.m_123341_() + 0.5D, center.m_123342_(),
                    center.m_123343_() + 3.5D, 0.0F, 0.0F);
            trader.initializeGear();
            npcs.add(trader);
            trader.m_6616_().get(0).m_45381_();
            HumanNpc bandit = npcs.stream().filter(npc -> npc.kind() == HumanNpc.Kind.BANDIT)
                    .findFirst().orElseThrow();
            // 10000 damage is far above the raised 1000 health, so a `false` result means the hit
            // was refused.
            require(bandit.m_6469_(bandit.m_269291_().m_287172_(), 10000.0F),
                    "Battle participant failed to die");
            // One dead bandit with another still alive must not settle the battle.
            state.advance(level, 20);
            require(state.battles().get(0).phase() == WorldEvents.Phase.ACTIVE,
                    "One casualty incorrectly settled a group battle");
            // Only bandits still alive are hit, so the first one is not damaged again.
            for (HumanNpc npc : npcs) {
                if (npc.kind() == HumanNpc.Kind.BANDIT && npc.m_6084_()) {
                    require(npc.m_6469_(npc.m_269291_().m_287172_(), 10000.0F),
                            "Second battle participant failed to die");
                }
            }
            state.advance(level, 20);
            require(state.battles().get(0).outcome() == WorldEvents.Outcome.SURVIVORS
                    && state.delivery(HumanNpc.Kind.TRADER) == 1L,
                    "Death did not settle battle and supply");
            // Ticking the trader is what applies the delivered supply to its stock.
            trader.m_8119_();
            require(!trader.m_6616_().get(0).m_45380_(), "Victory did not replenish allied trader");
            // The stock is emptied again and the trader saved, so a later restock would show up on
            // the reloaded copy.
            trader.m_6616_().get(0).m_45381_();
            CompoundTag traderSave = trader.m_20240_(new CompoundTag());
            // A reload followed by a repeat death report for the same bandit must not deliver
            // again. The delivery count stays 1, and the trader rebuilt from its save keeps an
            // empty offer after ticking.
            state = WorldEvents.load(state.m_7176_(new CompoundTag()));
            level.m_8895_().m_164855_("lastdays_world_events", state);
            state.killed(bandit.m_20148_());
            state.advance(level, 20);
            HumanNpc replacement = LDEntityTypes.NPC_TRADER.get().m_20615_(level);
            replacement.m_20258_(traderSave);
            replacement.m_8119_();
            require(state.delivery(HumanNpc.Kind.TRADER) == 1L
                            && replacement.m_6616_().get(0).m_45380_(),
                    "Restart/death replay supplied merchant twice");
        } finally {
            // Cleanup runs even when a check throws: spawned NPCs and dropped items within 8
            // blocks are removed first.
            npcs.forEach(Entity::m_146870_);
            for (ItemEntity item : level.m_45976_(ItemEntity.class, new AABB(center).m_82400_(8.0D))) {
                item.m_146870_();
            }
            // Blocks are put back before block entity data, because a block entity exists only
            // after its block is restored.
            originalBlocks.forEach((position, block) -> level.m_7731_(position, block, 3));
            originalBlockEntities.forEach((position, value) -> {
                BlockEntity block = level.m_7702_(position);
                if (block != null) block.m_142466_(value);
            });
            level.m_8733_(spawn, angle);
            gameRules.m_46176_(values, level.m_7654_());
            // The event state saved at the start is reloaded and re-registered, undoing every
            // battle made here.
            level.m_8895_().m_164855_("lastdays_world_events", WorldEvents.load(originalState));
        }
        test.m_177412_();
    }

    /**
     * The state is built straight from NBT and never registered in level storage, so it stays
     * local to this test and only the rules need restoring.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_events")
    public static void unloadedParticipantsDoNotDieAndResolveOnce(GameTestHelper test) {
        ServerLevel level = test.m_177100_();
        GameRules gameRules = LastDaysRules.rules(level);
        GameRules values = gameRules.m_46202_();
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.LOCAL);
            CompoundTag saved = new CompoundTag();
            saved.m_128356_("Clock", 0L);
            // `NextId` is 2 because the single battle below already uses id 1. The 1200 deadline
            // is measured against a clock starting at 0.
            saved.m_128356_("NextId", 2L);
            CompoundTag battle = new CompoundTag();
            battle.m_128356_("Id", 1L);
            battle.m_128365_("Center", NbtUtils.m_129224_(test.m_177449_(new BlockPos(5, 2, 5))));
            battle.m_128359_("Phase", "ACTIVE");
            battle.m_128359_("Outcome", "NONE");
            battle.m_128356_("Deadline", 1200L);
            // Participants with random UUIDs that are never present in the world
            ListTag members = new ListTag();
            // One non-bandit and one bandit member, both marked alive, with random UUIDs.
            for (boolean bandit : new boolean[]{false, true}) {
                CompoundTag member = new CompoundTag();
                member.m_128362_("Id", UUID.randomUUID());
                member.m_128379_("Bandit", bandit);
                member.m_128379_("Alive", true);
                members.add(member);
            }
            battle.m_128365_("Members", members);
            ListTag battles = new ListTag();
            battles.add(battle);
            saved.m_128365_("Battles", battles);
            // The loaded-chunk count is kept to prove later that settlement loaded nothing.
            int chunks = level.m_7726_().m_8482_();
            WorldEvents state = WorldEvents.load(saved);
            // After 20 ticks the missing members must not count as dead: the battle stays `ACTIVE`
            // and neither side has a delivery.
            state.advance(level, 20);
            require(state.battles().get(0).phase() == WorldEvents.Phase.ACTIVE
                            && state.delivery(HumanNpc.Kind.TRADER)
                            + state.delivery(HumanNpc.Kind.BANDIT) == 0L,
                    "Unloaded UUID was treated as death");
            // While disabled, `advance` must not move the clock, so it stays at the 20 from the
            // earlier call.
            gameRules.m_46170_(LastDaysRules.EVENTS).m_46246_(false, level.m_7654_());
            state.advance(level, 1200);
            require(state.m_7176_(new CompoundTag()).m_128454_("Clock") == 20L,
                    "Disabled world event aged offline");
            // Re-enabled, the clock goes from 20 to 1220, past the 1200 deadline. The battle must
            // reach `COOLDOWN` with exactly one delivery to either side and an unchanged chunk
            // count.
            gameRules.m_46170_(LastDaysRules.EVENTS).m_46246_(true, level.m_7654_());
            state.advance(level, 1200);
            require(state.battles().get(0).phase() == WorldEvents.Phase.COOLDOWN
                            && state.delivery(HumanNpc.Kind.TRADER)
                            + state.delivery(HumanNpc.Kind.BANDIT) == 1L
                            && level.m_7726_().m_8482_() == chunks,
                    "Abstract battle did not settle without chunk loading");
            // The outcome is captured so the reload check can require the same winner and no
            // second reward.
            WorldEvents.Outcome outcome = state.battles().get(0).outcome();
            state = WorldEvents.load(state.m_7176_(new CompoundTag()));
            state.advance(level, 20);
            require(state.battles().get(0).outcome() == outcome && state.delivery(HumanNpc.Kind.TRADER)
                            + state.delivery(HumanNpc.Kind.BANDIT) == 1L,
                    "Reload repeated abstract reward");
        } finally {
            // Only the rules need resetting, since nothing was placed in the world.
            gameRules.m_46176_(values, level.m_7654_());
        }
        test.m_177412_();
    }
}
