/*
 * Game tests that drive a combat helicopter entity through scripted scenarios and assert each
 * expected state with require. Each public test hands a private body to
 * GameTestEntityChunks.runRegion. That body changes game rules, blocks and saved data inside try,
 * then puts them back in finally. The first body walks one helicopter from warning through firing,
 * blocked flight and ammunition exhaustion to phase 4. The second spawns one from a military chest
 * through BossEncounters and checks the cap, the finite deployment, the rewards and expiry.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class CombatHelicopterGameTests {
    /**
     * Any false condition throws an IllegalStateException carrying the message. The enclosing
     * finally blocks still run, so a failed check does not leave altered blocks or rules behind.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * The region is anchored at the same (2,2,2) offset that ready uses as its base, so the region
     * and the cleared volume line up.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 240, m_177043_ = "lastdays_combat_helicopter")
    public static void finiteSortiesSavePauseRotorSafetyAndRecovery(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 32, () -> ready(helper));
    }

    private static void ready(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        net.minecraft.world.level.GameRules rules = LastDaysRules.rules(level);
        // The snapshot is handed back to m_46176_ in finally, so the COOP preset and the
        // COMBAT_HELICOPTERS toggles below do not leak into other tests.
        var saved = rules.m_46202_();
        BlockPos base = helper.m_177449_(new BlockPos(2, 2, 2));
        CombatHelicopterEntity heli = LDEntityTypes.COMBAT_HELICOPTER.get().m_20615_(level);
        HumanNpc victim = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(level);
        HashMap<BlockPos, BlockState> old = new HashMap<>();
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            // This clears a 21×17×10 box (x −8..12, z −8..8, y 10..19 above base), 3570 positions.
            // Each position's prior state goes into old first, so finally can restore it.
            for (int x = -8; x <= 12; x++) for (int z = -8; z <= 8; z++) for (int y = 10; y <= 19; y++) {
                BlockPos pos = base.m_7918_(x, y, z);
                old.put(pos, level.m_8055_(pos));
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
            heli.configure(base); victim.m_21557_(true);
            victim.m_21051_(Attributes.f_22276_).m_22100_(10000); victim.m_21153_(10000);
            // The victim sits 8 blocks along +x from the helicopter, at the same height.
            victim.m_7678_(heli.m_20185_() + 8, heli.m_20186_(), heli.m_20189_(), 0, 0);
            level.m_7967_(victim);
            // The attack must start in phase 1, and fireAt must fail there, so a warning period
            // always comes before any shot.
            require(heli.beginAttack(victim) && heli.phase() == 1 && !heli.fireAt(victim), "No readable warning before firing");
            CompoundTag data = heli.m_20240_(new CompoundTag());
            CombatHelicopterEntity copy = LDEntityTypes.COMBAT_HELICOPTER.get().m_20615_(level);
            copy.m_20258_(data);
            // Round-trips the helicopter through a CompoundTag. The copy must keep phase 1, 60
            // phaseTicks and all 240 rounds.
            require(copy.phase() == 1 && copy.phaseTicks() == 60 && copy.ammunition() == 240, "Warning did not survive save");
            copy.m_146870_();
            // With COMBAT_HELICOPTERS off, one m_8119_ call must leave phaseTicks at 60 and
            // ammunition at 240, so a disabled sortie is frozen.
            rules.m_46170_(LastDaysRules.COMBAT_HELICOPTERS).m_46246_(false, level.m_7654_());
            heli.m_8119_(); require(heli.phaseTicks() == 60 && heli.ammunition() == 240, "Disabled sortie continued");
            rules.m_46170_(LastDaysRules.COMBAT_HELICOPTERS).m_46246_(true, level.m_7654_());
            // Sixty calls match the 60 phaseTicks counted in the warning and must land exactly in
            // phase 2.
            for (int i = 0; i < 60; i++) heli.m_8119_();
            require(heli.phase() == 2, "Warning did not reach attack phase");
            // One shot spends one round (240 → 239). An immediate second fireAt must be refused,
            // which proves a cadence limit.
            require(heli.fireAt(victim) && heli.ammunition() == 239 && !heli.fireAt(victim), "Shot cadence or consumption invalid");
            // f_19802_ on the victim is zeroed before every call, as it is on the helicopter
            // before each m_6469_ below.
            for (int i = 0; i < 80; i++) { victim.f_19802_ = 0; heli.m_8119_(); }
            // After 80 calls the sortie must have ended in phase 3 with fewer than 239 rounds and
            // with the victim's 10000 reduced, so rounds stay finite but really land.
            require(heli.phase() == 3 && heli.ammunition() < 239 && victim.m_21223_() < 10000, "Sortie had no actual finite attack");
            Vec3 before = heli.m_20182_();
            require(heli.flyToward(before.m_82520_(1, 0, 0)) && heli.m_20182_().m_82557_(before) > 0.01, "Flight did not move");
            BlockPos wall = BlockPos.m_274561_(heli.m_20185_() + 3.5, heli.m_20186_() + 1, heli.m_20189_());
            // putIfAbsent keeps the first recorded state if the wall position already lies in the
            // cleared box, so finally restores the original block rather than air.
            old.putIfAbsent(wall, level.m_8055_(wall));
            level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
            before = heli.m_20182_();
            // With stone 3.5 blocks ahead, a one-block move must be refused and the position must
            // stay exactly equal.
            require(!heli.flyToward(before.m_82520_(1, 0, 0)) && heli.m_20182_().equals(before), "Rotor crossed obstruction");
            level.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
            int chunks = level.m_7726_().m_8482_();
            // A target a million blocks away must be rejected without changing the loaded chunk
            // count.
            require(!heli.flyToward(new Vec3(1000000, 100, 1000000)) && level.m_7726_().m_8482_() == chunks, "Remote flight loaded map");
            data = heli.m_20240_(new CompoundTag());
            // Overwriting the saved fields jumps straight to phase 2 with one round left and shot
            // 0, instead of playing the sortie out.
            data.m_128405_("CombatPhase", 2); data.m_128405_("CombatTicks", 80);
            data.m_128405_("CombatAmmo", 1); data.m_128405_("CombatShot", 0);
            heli.m_20258_(data);
            require(heli.fireAt(victim) && heli.ammunition() == 0, "Last round was not spent");
            // Nine more calls must not refill the empty magazine.
            for (int i = 0; i < 9; i++) heli.m_8119_();
            require(!heli.fireAt(victim), "Ammunition regenerated");
            copy = LDEntityTypes.COMBAT_HELICOPTER.get().m_20615_(level); copy.m_20258_(heli.m_20240_(new CompoundTag()));
            require(copy.ammunition() == 0, "Save replenished ammunition"); copy.m_146870_();
            // Both damage runs start at 360 and apply 10 through the same source; only the phase
            // field differs, 0 versus 4. If phase 0 loses 5, phase 4 must lose more than 5.
            heli.m_21153_(360); data = heli.m_20240_(new CompoundTag()); data.m_128405_("CombatPhase", 0); heli.m_20258_(data);
            heli.f_19802_ = 0; heli.m_6469_(level.m_269111_().m_269264_(), 10);
            float normal = 360 - heli.m_21223_(); heli.m_21153_(360);
            data = heli.m_20240_(new CompoundTag()); data.m_128405_("CombatPhase", 4); heli.m_20258_(data);
            heli.f_19802_ = 0; heli.m_6469_(level.m_269111_().m_269264_(), 10);
            require(360 - heli.m_21223_() > normal, "Recovery did not open vulnerability");
        } finally {
            // Removes both entities, restores every recorded block and then reapplies the saved
            // rules.
            heli.m_146870_(); victim.m_146870_(); old.forEach((p, s) -> level.m_7731_(p, s, 3)); rules.m_46176_(saved, level.m_7654_());
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_combat_helicopter_site")
    public static void markedSiteFiniteDeploymentSavedIdentityRewardsAndExpiry(GameTestHelper helper) {
        // The body runs at offset (−22,2,2), with an extra 240 argument that the first test does
        // not pass.
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(-22, 2, 2)), 32, 240, () -> siteReady(helper));
    }

    private static void siteReady(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_(); net.minecraft.world.level.GameRules rules = LastDaysRules.rules(level);
        var saved = rules.m_46202_();
        // The encounter data is serialized now, and finally registers a fresh load of it under
        // "lastdays_boss_encounters" to undo caps and cooldowns recorded here.
        BossEncounters data = BossEncounters.get(level); CompoundTag oldData = data.m_7176_(new CompoundTag());
        // near lies 52 blocks along −x from base, and the chest 5 blocks along +z from near.
        BlockPos base = helper.m_177449_(new BlockPos(2,2,2)); BlockPos near = base.m_7918_(-52,0,0); BlockPos chest = near.m_7918_(0,0,5);
        HashMap<BlockPos,BlockState> old = new HashMap<>(); HashSet<java.util.UUID> oldEntities = new HashSet<>();
        // Entity UUIDs present before the test limit cleanup and the reward count to entities
        // created here.
        for (Entity entity : level.m_8583_()) oldEntities.add(entity.m_20148_());
        FakePlayer anchor = new FakePlayer(level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "HelicopterAnchor"));
        anchor.m_143403_(net.minecraft.world.level.GameType.SURVIVAL); anchor.m_146884_(Vec3.m_82539_(near));
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            // A boss limit of 1 makes the second spawn attempt below a cap check.
            rules.m_46170_(LastDaysRules.BOSS_LIMIT).m_151489_(1, level.m_7654_());
            // Lays a stone floor at y −1 with air from 0 to 18 across x −52..4 and z −5..5.
            for (int x=-52; x<=4; x++) for (int z=-5; z<=5; z++) for (int y=-1; y<=18; y++) { BlockPos p = base.m_7918_(x,y,z); old.put(p,level.m_8055_(p)); level.m_7731_(p, y==-1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(),3);} 
            // A stone wall four blocks high spans the full z width at x −20.
            for (int z=-5; z<=5; z++) for (int y=0; y<4; y++) level.m_7731_(base.m_7918_(-20,y,z), Blocks.f_50069_.m_49966_(),3);
            level.m_8834_(anchor); level.m_7731_(chest, LDBlocks.BLOCKS_BY_NAME.get("block_military_chest").get().m_49966_(),3);
            // The chest must spawn nothing until markWorldContainer flags it.
            require(data.spawnHelicopterAt(level, chest, base, anchor) == null, "Personal chest spawned helicopter");
            ((StorageBlockEntity)level.m_7702_(chest)).markWorldContainer();
            CombatHelicopterEntity heli = data.spawnHelicopterAt(level, chest, base, anchor);
            require(heli != null && heli.m_21233_() == 360, "Marked military site did not create helicopter");
            // A copy loaded from the saved encounter data must also refuse, so the spawn record
            // persists.
            require(BossEncounters.load(data.m_7176_(new CompoundTag())).spawnHelicopterAt(level, chest, base, anchor) == null, "Saved encounter duplicated helicopter");
            // A different base 3 blocks away still hits the cap of 1.
            require(data.spawnHelicopterAt(level, chest, base.m_7918_(0,0,3), anchor) == null, "Helicopter bypassed cap");
            heli.m_21153_(180); require(heli.beginAttack(anchor), "Helicopter failed to acquire player");
            heli.m_8119_();
            // Exactly two deployments succeed and the third fails, leaving supportCount at 2.
            require(heli.deployAt(base.m_7918_(0,0,3)) && heli.deployAt(base.m_7918_(0,0,-3)) && !heli.deployAt(base.m_7918_(2,0,3)) && heli.supportCount() == 2, "Deployment was not finite");
            CombatHelicopterEntity copy = LDEntityTypes.COMBAT_HELICOPTER.get().m_20615_(level); copy.m_20258_(heli.m_20240_(new CompoundTag()));
            // Reloading must keep the count at 2 and keep refusing further deployment.
            require(copy.supportCount() == 2 && !copy.deployAt(base.m_7918_(2,0,3)), "Save replenished infantry"); copy.m_146870_();
            ArrayList<HumanNpc> soldiers = new ArrayList<>();
            // Soldiers are matched by the helicopter's UUID stored under "Helicopter" in their
            // persistent data.
            for (Entity entity : level.m_8583_()) if (entity instanceof HumanNpc npc && npc.getPersistentData().m_128403_("Helicopter") && npc.getPersistentData().m_128342_("Helicopter").equals(heli.m_20148_())) soldiers.add(npc);
            require(soldiers.size() == 2 && soldiers.stream().allMatch(npc -> npc.ammunition() > 0), "Deployment lacks actual equipped soldiers");
            // Discarding a soldier must not free a slot.
            soldiers.get(0).m_146870_(); require(!heli.deployAt(base.m_7918_(2,0,3)), "Dead soldier was replaced");
            int chunks = level.m_7726_().m_8482_(); BlockPos far = new BlockPos(1000000,100,1000000);
            require(data.spawnHelicopterAt(level, chest, far, anchor) == null && chunks == level.m_7726_().m_8482_(), "Encounter loaded remote map");
            require(heli.m_6469_(level.m_269111_().m_269075_(anchor), 10000), "Helicopter was not defeated");
            // The kill by anchor must grant exactly 40 experience.
            require(anchor.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing rank")).reputation().experience() == 40, "Helicopter kill missing rank reward");
            int bandage=0, ammo=0, scrap=0;
            // This counts new item stacks within 20 blocks of base. Exact totals of 2 bandages, 2
            // ammo and 4 iron ingots catch both missing and duplicated drops.
            for (ItemEntity item : level.m_6443_(ItemEntity.class, new net.minecraft.world.phys.AABB(base).m_82400_(20), item -> !oldEntities.contains(item.m_20148_()))) {
                String id = ForgeRegistries.ITEMS.getKey(item.m_32055_().m_41720_()).m_135815_();
                if (id.equals("med_bandage")) bandage += item.m_32055_().m_41613_();
                if (id.equals("ammo_ak74m")) ammo += item.m_32055_().m_41613_();
                if (id.equals("iron_ingot")) scrap += item.m_32055_().m_41613_();
            }
            require(bandage == 2 && ammo == 2 && scrap == 4, "Helicopter reward missing or duplicated");
            // The helicopter's death must not reopen the site for another spawn.
            require(data.spawnHelicopterAt(level, chest, base, anchor) == null, "Death reset site cooldown");
            CombatHelicopterEntity expired = LDEntityTypes.COMBAT_HELICOPTER.get().m_20615_(level);
            // An encounter flag with expiry 0 must make one m_8119_ call report m_213877_ as true.
            expired.getPersistentData().m_128379_("LastDaysBossEncounter", true); expired.getPersistentData().m_128356_("LastDaysBossExpiry", 0);
            expired.m_8119_(); require(expired.m_213877_(), "Expired helicopter remained active");
        } finally {
            level.m_143261_(anchor, Entity.RemovalReason.DISCARDED);
            ArrayList<Entity> cleanup = new ArrayList<>();
            // Every entity not in the pre-test set is discarded, including the soldiers and
            // dropped items.
            for (Entity entity : level.m_8583_()) if (!oldEntities.contains(entity.m_20148_())) cleanup.add(entity);
            cleanup.forEach(Entity::m_146870_); old.forEach((p,s)->level.m_7731_(p,s,3)); level.m_8895_().m_164855_("lastdays_boss_encounters", BossEncounters.load(oldData)); rules.m_46176_(saved, level.m_7654_());
        }
        helper.m_177412_();
    }
}
