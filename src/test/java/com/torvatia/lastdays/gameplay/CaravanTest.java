/*
 * Runs one caravan world event on a real server level and checks that its courier carries the
 * cargo on foot from one fridge to another. The level's world-events data is saved first and
 * swapped for a fresh WorldEvents under the same key, so only this caravan is tracked. In the
 * finally block every participant is removed and the old data is rebuilt from the save. Bandits in
 * the caravan are killed at once, so the run tests the walk and not the fight.
 */
package com.torvatia.lastdays.gameplay;

import static com.torvatia.lastdays.TestPlayers.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.registry.LDBlocks;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CaravanTest {
    @Test
    void aCaravanCourierWalksItsCargoFromStoreToStore() throws Exception {
        ServerLevel level = TestPlayers.start().server().m_129783_();
        // The data is saved before the swap so the finally block can rebuild the earlier state
        // with WorldEvents.load.
        CompoundTag saved = WorldEvents.get(level).m_7176_(new CompoundTag());
        WorldEvents events = new WorldEvents();
        level.m_8895_().m_164855_("lastdays_world_events", events);
        BlockPos source = new BlockPos(3000, 64, 3000), destination = source.m_7918_(20, 0, 0);
        List<UUID> actors = new ArrayList<>();
        try (LifeRules rules = new LifeRules().set(LastDaysRules.EVENTS, true).set(LastDaysRules.CARAVANS, true)
                .set(LastDaysRules.NPC_WORLD_LIMIT, 2048).set(LastDaysRules.EVENT_FIGHTERS, 1).set(LastDaysRules.EVENT_WARNING, 10)) {
            // Loaded land as round a player (the courier's planner searches only loaded ground), open all round the stores.
            for (int cx = (source.m_123341_() - 80) >> 4; cx <= (destination.m_123341_() + 80) >> 4; cx++)
                for (int cz = (source.m_123343_() - 80) >> 4; cz <= (source.m_123343_() + 80) >> 4; cz++) level.m_6325_(cx, cz);
            // A stone floor one block below the stores, reaching 28 blocks past each of them,
            // gives the courier flat ground all round.
            for (BlockPos p : BlockPos.m_121940_(source.m_7918_(-28, -1, -28), destination.m_7918_(28, -1, 28)))
                level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
            for (BlockPos store : List.of(source, destination)) {
                level.m_7731_(store, LDBlocks.BLOCKS_BY_NAME.get("block_fridge").get().m_49966_(), 3);
                ((StorageBlockEntity) level.m_7702_(store)).markWorldContainer();
            }
            // startCaravan gets the two stores and two points 2 blocks either side of the source,
            // and must report success for the test to go on.
            assertTrue(events.startCaravan(level, source, destination, List.of(source.m_7918_(-2, 0, 0), source.m_7918_(2, 0, 0))));
            WorldEvents.Battle caravan = events.battles().get(0);
            HumanNpc courier = (HumanNpc) level.m_8791_(caravan.carrier());
            actors.addAll(caravan.participants());
            for (UUID id : actors)
                if (level.m_8791_(id) instanceof HumanNpc npc && npc.kind() == HumanNpc.Kind.BANDIT) npc.m_6469_(npc.m_269291_().m_287172_(), 10_000F);
            // Ticks in steps of 20, at most 1200 ticks in all, until the event reaches COOLDOWN.
            for (int t = 0; t < 1200 && events.battles().get(0).phase() != WorldEvents.Phase.COOLDOWN; t += 20) tick(20);
            assertEquals(WorldEvents.Outcome.SURVIVORS, events.battles().get(0).outcome(), "the courier never arrived");
            assertEquals(1L, events.delivery(HumanNpc.Kind.TRADER));
            // A squared distance under 100 means the courier is within 10 blocks of the
            // destination, which rules out an outcome reached without the courier moving.
            assertTrue(courier.m_20238_(Vec3.m_82539_(destination)) < 10 * 10, "arrived without walking: " + courier.m_20182_());
        } finally {
            for (UUID id : actors) if (level.m_8791_(id) != null) level.m_8791_(id).m_146870_();
            level.m_8895_().m_164855_("lastdays_world_events", WorldEvents.load(saved));
        }
    }
}
