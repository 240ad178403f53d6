/*
 * Runs a game test of leader succession across a leader death, a save-and-load round trip, a
 * member kept out of the level during promotion, and a second death. Three survivor NPCs join one
 * group. Between steps the test ticks patrol goals and calls resolve on reloaded copies of the
 * saved record. Rules changed for the test and every spawned entity are undone in the finally
 * block.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NpcGroupRecoveryGameTests {
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_group_recovery")
    public static void removedLeaderSuccessorSaveAndUnloadedMember(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        // The rules are copied before the preset is applied so the finally block can restore them.
        GameRules previous = rules.m_46202_();
        ArrayList<HumanNpc> made = new ArrayList<>();
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            BlockPos origin = helper.m_177449_(new BlockPos(2, 2, 2));
            for (int i = 0; i < 3; i++) {
                HumanNpc npc = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(level);
                npc.m_146884_(Vec3.m_82539_(origin));
                made.add(npc);
                require(level.m_7967_(npc), "Group fixture failed to enter world");
            }
            // The leader, an early member, and a member that will be absent when succession
            // happens.
            HumanNpc leader = made.get(0), first = made.get(1), late = made.get(2);
            leader.city().configure(origin, leader.m_20148_());
            // Two followers are credited before the leader dies; the successor is later required
            // to hold 3 group slots.
            leader.city().creditFollower();
            leader.city().creditFollower();
            first.city().configure(origin, leader.m_20148_());
            late.city().configure(origin, leader.m_20148_());

            // late is saved to a tag and removed, so it is not in the level when first is
            // promoted; it returns from this tag at the reload step.
            CompoundTag lateSaved = late.m_20240_(new CompoundTag());
            late.m_146870_();
            // A random UUID has no death record, so resolve returns it unchanged and the patrol
            // tick must keep it as first's leader.
            UUID missing = UUID.randomUUID();
            first.city().configure(origin, missing);
            first.city().patrolGoal().m_8037_();
            require(missing.equals(first.city().leader()), "Unloaded leader triggered promotion");
            first.city().configure(origin, leader.m_20148_());

            // The leader dies from real damage, then is removed with reason KILLED, which is the
            // case the removed handler records.
            require(leader.m_6469_(level.m_269111_().m_287172_(), 10000.0F) && !leader.m_6084_(), "Leader did not die from real damage");
            leader.m_142687_(Entity.RemovalReason.KILLED);
            require(level.m_8791_(leader.m_20148_()) == null, "Dead leader remains loaded");

            // The record is reloaded through save and load before any successor exists, to show
            // that an open vacancy survives and first can claim it.
            NpcGroupRecovery pending = NpcGroupRecovery.load(NpcGroupRecovery.get(level).m_7176_(new CompoundTag()));
            require(first.m_20148_().equals(pending.resolve(first, leader.m_20148_())), "Death before succession was lost on reload");
            first.city().patrolGoal().m_8037_();
            require(first.m_20148_().equals(first.city().leader()), "Removed dead leader stalled patrol");
            require(first.city().groupSlots() == 3, "Promotion reset consumed group slots");

            CompoundTag saved = NpcGroupRecovery.get(level).m_7176_(new CompoundTag());
            NpcGroupRecovery restored = NpcGroupRecovery.load(saved);
            HumanNpc loaded = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(level);
            made.add(loaded);
            loaded.m_20258_(lateSaved);
            // loaded still names the original leader, so the saved successor must send it on to
            // first.
            require(first.m_20148_().equals(restored.resolve(loaded, loaded.city().leader())), "Unloaded member lost saved successor");
            loaded.city().patrolGoal().m_8037_();
            require(first.m_20148_().equals(loaded.city().leader()), "Late member split group after reload");

            // The second death opens first's own vacancy; loaded must take it over while the group
            // keeps 3 slots instead of refilling them.
            require(first.m_6469_(level.m_269111_().m_287172_(), 10000.0F) && !first.m_6084_(), "Successor did not die");
            first.m_142687_(Entity.RemovalReason.KILLED);
            loaded.city().patrolGoal().m_8037_();
            require(loaded.m_20148_().equals(loaded.city().leader()) && loaded.city().groupSlots() == 3, "Second death broke succession or replenished slots");
            NpcGroupRecovery chain = NpcGroupRecovery.load(NpcGroupRecovery.get(level).m_7176_(new CompoundTag()));
            // From the original leader the reloaded chain runs leader, then first, then loaded.
            require(loaded.m_20148_().equals(chain.resolve(loaded, leader.m_20148_())), "Saved succession chain lost original group");
            helper.m_177412_();
        } finally {
            // Spawned entities are removed and the rules restored even when a require call throws.
            made.forEach(Entity::m_146870_);
            rules.m_46176_(previous, level.m_7654_());
        }
    }
}
