/*
 * Checks two helicopter behaviours: dropping military infantry once the helicopter is damaged, and
 * dropping loot when a player shoots it down. The first test saves the game rules and the
 * boss-encounter data before it starts, then silences every spawner and event that could
 * interfere. It builds a stone floor, places a marked military chest that calls a helicopter, and
 * sets up a target for the helicopter's lock-ons. The `soldiers` helper finds the deployed NPCs by
 * the helicopter UUID they carry. The `finally` block discards every entity the test created,
 * removes the chest and restores the saved rules and encounter data.
 */
package com.torvatia.lastdays.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.BossEncounters;
import com.torvatia.lastdays.gameplay.FactionRelations;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import example.HostStart;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class CombatHelicopterDeployTest {
    private static List<HumanNpc> soldiers(ServerLevel level, CombatHelicopterEntity heli) {
        // Searches every entity in the level. An NPC counts as one of this helicopter's soldiers
        // only if its persistent data holds a "Helicopter" UUID equal to this helicopter's UUID.
        return StreamSupport.stream(level.m_8583_().spliterator(), false).filter(e -> e instanceof HumanNpc npc && npc.getPersistentData().m_128403_("Helicopter")
                && npc.getPersistentData().m_128342_("Helicopter").equals(heli.m_20148_())).map(e -> (HumanNpc) e).toList();
    }

    @Test
    void militarySiteHelicopterDropsTwoSoldiersOnLockOnsBelowHalfHealthAndNoMore() throws Exception {
        HostStart start = HostStart.boot();
        ServerLevel level = start.server().m_129783_();
        // `saved` is a copy of the rules taken before any change, and the `finally` block restores
        // it.
        GameRules rules = LastDaysRules.rules(level), saved = rules.m_46202_();
        // Saves the encounter data to a tag so the `finally` block can rebuild the encounter data
        // from the state before the test.
        CompoundTag encounters = BossEncounters.get(level).m_7176_(new CompoundTag());
        start.run("as Heli /lastdays rules");
        ServerPlayer anchor = start.server().m_6846_().m_11255_("Heli");
        // The chest stands 52 blocks west of the flight point `feet` and 5 blocks south of the
        // player.
        BlockPos feet = new BlockPos(900, 100, 900), near = feet.m_7918_(-52, 0, 0), chest = near.m_7918_(0, 0, 5);
        HumanNpc victim = LDEntityTypes.NPC_BANDIT.get().m_20615_(level);
        CombatHelicopterEntity heli = null;
        try {
            LastDaysRules.apply(start.server(), LastDaysRules.Preset.COOP);
            // Turns off the helicopter's rockets.
            rules.m_46170_(LastDaysRules.HELICOPTER_ROCKETS).m_46246_(false, start.server());
            // The world's spawners stay quiet: a roaming infected could kill a deployed soldier before the count.
            rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(0, start.server());
            rules.m_46170_(LastDaysRules.NPC_WORLD_LIMIT).m_151489_(0, start.server());
            // Turns off events, caravans, stray dogs and rescues.
            for (GameRules.Key<GameRules.BooleanValue> k : List.of(LastDaysRules.EVENTS, LastDaysRules.CARAVANS, LastDaysRules.STRAY_DOGS, LastDaysRules.RESCUES))
                rules.m_46170_(k).m_46246_(false, start.server());
            // The default level is a void: a stone floor under the whole flight area gives ground below the helicopter.
            for (BlockPos p : BlockPos.m_121940_(feet.m_7918_(-80, -1, -80), feet.m_7918_(80, -1, 80))) {
                // Calls the chunk lookup for each position before placing stone there.
                level.m_46865_(p);
                level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
            }
            anchor.m_6034_(near.m_123341_() + .5, near.m_123342_(), near.m_123343_() + .5);
            level.m_7731_(chest, LDBlocks.BLOCKS_BY_NAME.get("block_military_chest").get().m_49966_(), 3);
            ((StorageBlockEntity) level.m_7702_(chest)).markWorldContainer();
            // The player is passed as the anchor for the spawned encounter.
            heli = BossEncounters.get(level).spawnHelicopterAt(level, chest, feet, anchor);
            assertNotNull(heli, "a marked military crate called no helicopter");
            // The bandit is given no AI so it stays eight blocks east of the flight point, where
            // the helicopter can lock on to it.
            victim.m_21557_(true);
            victim.m_20331_(true); // the soldiers' fire must not end the lock-ons early
            victim.m_7678_(feet.m_123341_() + 8.5, feet.m_123342_(), feet.m_123343_() + .5, 0, 0);
            level.m_7967_(victim);
            start.run("tick 100");
            // After 100 ticks at full health, no soldiers may have been dropped.
            assertTrue(soldiers(level, heli).isEmpty(), "deployed at full health");
            // Sets health to 40% of maximum, which is under half, the threshold named in the test.
            heli.m_21153_(heli.m_21233_() * .4f);
            start.run("tick 1200");
            // After 1200 more ticks there must be exactly two soldiers, however many lock-ons
            // happened, and no more.
            assertEquals(2, soldiers(level, heli).size());
            assertTrue(soldiers(level, heli).stream().allMatch(npc -> npc.faction() == FactionRelations.Faction.MILITARY), "deployed no soldiers");
            assertEquals(2, heli.supportCount());
            CombatHelicopterEntity copy = LDEntityTypes.COMBAT_HELICOPTER.get().m_20615_(level);
            // Copies the helicopter through a save and a load.
            copy.m_20258_(heli.m_20240_(new CompoundTag()));
            // The copy must refuse to deploy again, so the fact that it has already deployed is
            // stored in the saved data.
            assertFalse(copy.deployAt(feet), "a reloaded helicopter got its infantry back");
        } finally {
            if (heli != null) soldiers(level, heli).forEach(Entity::m_146870_);
            if (heli != null) heli.m_146870_();
            victim.m_146870_();
            level.m_7731_(chest, Blocks.f_50016_.m_49966_(), 3);
            // Puts back encounter data built from the tag saved at the start, under the name the
            // encounters are stored with.
            level.m_8895_().m_164855_("lastdays_boss_encounters", BossEncounters.load(encounters));
            rules.m_46176_(saved, start.server());
        }
    }

    @Test
    void aHelicopterShotDownByAPlayerDropsItsLootTableAndScrap() throws Exception {
        ServerPlayer gunner = TestPlayers.join("HeliGunner", 1100, 1000);
        ServerLevel level = gunner.m_284548_();
        CombatHelicopterEntity heli = LDEntityTypes.COMBAT_HELICOPTER.get().m_20615_(level);
        heli.m_7678_(gunner.m_20185_() + 10, gunner.m_20186_(), gunner.m_20189_(), 0, 0);
        level.m_7967_(heli);
        // 10,000 damage from a source tied to the gunner kills the helicopter, so the kill is
        // credited to a player.
        assertTrue(heli.m_6469_(level.m_269111_().m_269075_(gunner), 10_000F));
        // Discards the helicopter before counting the items it dropped.
        heli.m_146870_();
        Map<String, Integer> drops = new HashMap<>();
        // Collects the items within 4 blocks of the helicopter's bounding box and removes each one
        // once it is counted.
        for (ItemEntity item : level.m_6443_(ItemEntity.class, heli.m_20191_().m_82400_(4), item -> true)) {
            // Adds up stack counts by registry path, so several item entities of the same item
            // count as one entry.
            drops.merge(ForgeRegistries.ITEMS.getKey(item.m_32055_().m_41720_()).m_135815_(), item.m_32055_().m_41613_(), Integer::sum);
            item.m_146870_();
        }
        // The expected loot is two bandages, two rifle magazines and four iron ingots as scrap.
        // Any other item, or any other count, fails the test.
        assertEquals(Map.of("med_bandage", 2, "ammo_ak74m", 2, "iron_ingot", 4), drops);
    }
}
