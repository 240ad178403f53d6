/*
 * Game tests, each of which builds a small scene in the empty "weapon_test_empty" template, spawns
 * an entity and steps it by calling its tick method directly. Checks go through require, which
 * throws IllegalStateException with the failure message. Each test discards its entities before
 * calling m_177412_. Several tests save an entity to a tag, load it into a fresh one and go on
 * stepping, to show that fuse, arming progress and NPC supply counts come through a reload
 * unchanged.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.gameplay.NpcIdentity;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ExplosiveGameTests
{
    private static void require(boolean value,String message){ if(!value) throw new IllegalStateException(message); }

    @GameTest(m_177046_ = "weapon_test_empty",m_177042_ = 100,m_177043_ = "lastdays_explosives")
    public static void sweptWallCollisionAndFusePersistence(GameTestHelper helper){
        // The relative position (3,2,3) is turned into an absolute one before the stone block is
        // placed.
        BlockPos wall = helper.m_177449_(new BlockPos(3,2,3));
        helper.m_177100_().m_46597_(wall,Blocks.f_50069_.m_49966_());
        LegacyGrenadeEntity grenade = LDEntityTypes.GRENADE.get().m_20615_(helper.m_177100_());
        // Starts 1.5 blocks before the wall face moving 3.0 per tick in x, so one tick would carry
        // it past the wall unless the sweep catches it.
        grenade.m_6034_(wall.m_123341_() - 1.5D,wall.m_123342_() + 0.1D,wall.m_123343_() + 0.5D);
        grenade.m_20334_(3.0D,0.0D,0.0D);
        grenade.m_8119_();
        // The box's max x may not pass the wall face beyond a 0.00001 tolerance, and the x
        // velocity must turn negative.
        require(grenade.m_20191_().f_82291_ <= wall.m_123341_() + 0.00001D,"Fast grenade tunneled through a solid wall");
        require(grenade.m_20184_().f_82479_ < 0.0D,"Wall impact did not reflect grenade velocity");
        CompoundTag saved = grenade.m_20240_(new CompoundTag());
        LegacyGrenadeEntity restored = LDEntityTypes.GRENADE.get().m_20615_(helper.m_177100_());
        restored.m_20258_(saved);
        // After one tick the saved fuse must read 1 again after a load into a new grenade.
        require(restored.m_20240_(new CompoundTag()).m_128451_("Fuse") == 1,"Reload reset the grenade fuse");
        grenade.m_146870_(); restored.m_146870_(); helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty",m_177042_ = 100,m_177043_ = "lastdays_explosives")
    public static void mineLandsOnSlabAndPreservesArming(GameTestHelper helper){
        BlockPos slab = helper.m_177449_(new BlockPos(3,2,3));
        helper.m_177100_().m_46597_(slab,Blocks.f_50404_.m_49966_());
        // 0.502 puts the point just above the slab's top at 0.5.
        Vec3 surface = new Vec3(slab.m_123341_() + 0.5D,slab.m_123342_() + 0.502D,slab.m_123343_() + 0.5D);
        require(LegacyMineEntity.canPlace(helper.m_177100_(),surface),"Slab top rejected as support");
        require(!LegacyMineEntity.canPlace(helper.m_177100_(),surface.m_82520_(0,1,0)),"Floating mine accepted");
        LegacyMineEntity mine = LDEntityTypes.MINE.get().m_20615_(helper.m_177100_());
        // Starts one block up and falls at 2 per tick, so a single tick must land it exactly on
        // the slab top.
        mine.m_146884_(surface.m_82520_(0,1,0)); mine.m_20334_(0,-2,0); mine.m_8119_();
        require(Math.abs(mine.m_20186_() - (slab.m_123342_() + 0.5D)) < 0.0001D,"Mine sank through a slab");
        for(int i = 0; i < 28; i++) mine.m_8119_();
        CompoundTag saved = mine.m_20240_(new CompoundTag());
        // One landing tick plus 28 more gives ArmProgress 29, which is still not armed.
        require(!saved.m_128471_("Armed") && saved.m_128451_("ArmProgress") == 29,"Mine armed before sixty grounded ticks");
        LegacyMineEntity restored = LDEntityTypes.MINE.get().m_20615_(helper.m_177100_());
        restored.m_20258_(saved);
        // Another 31 ticks after the reload brings the count to 60, and the mine must then be
        // armed.
        for(int i = 0; i < 31; i++) restored.m_8119_();
        require(restored.m_20240_(new CompoundTag()).m_128471_("Armed"),"Reload lost accumulated arming delay");
        // Swaps the slab for another block state; the next tick must clear Armed.
        helper.m_177100_().m_46597_(slab,Blocks.f_50016_.m_49966_());
        restored.m_8119_();
        require(!restored.m_20240_(new CompoundTag()).m_128471_("Armed"),"Mine remained armed after losing support");
        mine.m_146870_(); restored.m_146870_(); helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty",m_177042_ = 100,m_177043_ = "lastdays_explosives")
    public static void furnitureUsesCollisionSurface(GameTestHelper helper){
        BlockPos pos = helper.m_177449_(new BlockPos(3,2,3));
        BlockState state = LDBlocks.BLOCKS_BY_NAME.get("block_table").get().m_49966_();
        helper.m_177100_().m_46597_(pos,state);
        List<AABB> boxes = state.m_60812_(helper.m_177100_(),pos).m_83299_();
        require(!boxes.isEmpty(),"Table has no physical geometry");
        // The box with the highest max y is the top surface, and the mine is centred over its x
        // and z midpoints.
        AABB box = boxes.stream().max(Comparator.comparingDouble(value -> value.f_82292_)).orElseThrow();
        LegacyMineEntity mine = LDEntityTypes.MINE.get().m_20615_(helper.m_177100_());
        mine.m_6034_(pos.m_123341_() + (box.f_82288_ + box.f_82291_) / 2.0D,pos.m_123342_() + box.f_82292_ + 1.0D,
            pos.m_123343_() + (box.f_82290_ + box.f_82293_) / 2.0D);
        mine.m_20334_(0,-2,0); mine.m_8119_();
        require(Math.abs(mine.m_20186_() - (pos.m_123342_() + box.f_82292_)) < 0.0001D,"Mine ignored the table collision geometry");
        mine.m_146870_(); helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty",m_177042_ = 100,m_177043_ = "lastdays_explosives")
    public static void npcSuppliesDoNotRefillOnReload(GameTestHelper helper){
        HumanNpc npc = LDEntityTypes.NPC_MILITARY.get().m_20615_(helper.m_177100_());
        CompoundTag initial = npc.m_20240_(new CompoundTag());
        // The tag is loaded back after the identity from NpcIdentity.choose for this kind, UUID
        // and "master" is added, so initializeGear sees that identity.
        initial.m_128365_("NpcIdentity",NpcIdentity.choose(npc.kind(),npc.m_20148_(),"master").save());
        npc.m_20258_(initial); npc.initializeGear(); NpcExplosives.tick(npc);
        CompoundTag supplies = npc.getPersistentData().m_128469_("LastDaysExplosives");
        require(supplies.m_128451_("Grenades") == 2 && supplies.m_128451_("Mines") == 1,"Master military firearm loadout missing finite explosives");
        // Empties the stock and sets the cooldown, so a refill on reload would show up as a count
        // above 0.
        supplies.m_128405_("Grenades",0); supplies.m_128405_("Mines",0); supplies.m_128405_("Cooldown",299);
        HumanNpc restored = LDEntityTypes.NPC_MILITARY.get().m_20615_(helper.m_177100_());
        restored.m_20258_(npc.m_20240_(new CompoundTag())); restored.initializeGear(); NpcExplosives.tick(restored);
        CompoundTag loaded = restored.getPersistentData().m_128469_("LastDaysExplosives");
        // A cooldown of 298 shows one decrement from the single tick and no reset.
        require(loaded.m_128451_("Grenades") == 0 && loaded.m_128451_("Mines") == 0 && loaded.m_128451_("Cooldown") == 298,
            "Reload replenished explosives or reset their cooldown");
        npc.m_146870_(); restored.m_146870_(); helper.m_177412_();
    }
}
