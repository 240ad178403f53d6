/*
 * Runs a three-wave infected attack on a rescue landing site, identified by a random call UUID,
 * with a per-slot kill bitmask and a count of spawned defenders. Each tick first merges kills from
 * a level-wide ledger, which a death handler fills, then lets nearby defenders damage the beacon,
 * then spawns defenders in a ring around the landing. Spawning is capped by a per-level, per-tick
 * budget shared by all players. A static map holds one status bar per player, rebuilt from story
 * progress each time the status is shown.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.RescueBeaconBlockEntity;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.entity.RescueHelicopterEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bounded helicopter-defence encounter of three waves.  Every recruit carries
 * the call identity and a slot number, so kills are recorded as a bitmask per
 * call and only this call's defenders are counted.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class RescueDefence {
    /**
     * Bit n of defeated marks slot n as killed; slots run from 0 to total()-1, at most 24.
     */
    private UUID call;
    private int duration, size, spawned, defeated;
    private boolean legacyTimed;

    public int spawned() { return spawned; }

    public int total() { return size * 3; }

    public UUID call() { return call; }

    /**
     * Clamps its inputs, so start(100, 12) gives duration 600, size 8 and total 24, with a fresh
     * call and no kills.
     */
    void start(int ticks,int waveSize){call=UUID.randomUUID();duration=Math.max(600,Math.min(72000,ticks));size=Math.max(0,Math.min(8,waveSize)); defeated=0;spawned=0;legacyTimed=false;}

    /**
     * Returns how many defenders may exist so far: a whole number of waves times size.
     */
    int due(int remaining){
        // Older timed saves unlock waves by elapsed time: with duration 600 and 300 remaining,
        // 300*3/600 = 1, so two waves are due.
        if(legacyTimed)return size*Math.min(3,1+Math.max(0,duration-remaining)*3/Math.max(1,duration));
        // Otherwise a wave unlocks only after the previous one dies: size 4 with 5 kills gives
        // 1+5/4 = 2 waves, so 8 are due.
        return size==0?0:size*Math.min(3,1+Integer.bitCount(defeated)/size);
    }

    /**
     * With size 0 both sides are 0, so an empty encounter is already cleared.
     */
    public boolean cleared(){return legacyTimed||total()==Integer.bitCount(defeated);}

    public int wave(){return cleared()?3:Math.min(3,1+Integer.bitCount(defeated)/Math.max(1,size));}

    /**
     * Outside timed mode due ignores its argument; size 4 with 5 kills gives 8-5 = 3 left in the
     * current wave.
     */
    public int remainingWave(){return Math.max(0,due(0)-Integer.bitCount(defeated));}

    /**
     * Keyed by player UUID; entries leave on logout or when the bar is hidden.
     */
    private static final Map<UUID,ServerBossEvent> BARS=new HashMap<>();

    public static void showStatus(ServerPlayer player,StoryProgress story){
        int stage=story.stage();
        // Shown only in stages 5 to 8, in the landing's dimension, within 96 blocks of the landing
        // (9216 = 96²).
        boolean visible=StoryService.enabled(player)&&player.m_6084_()&&!player.m_5833_()&&stage>=5&&stage<=8&&story.landing()!=null&&story.landingDimension().equals(player.m_9236_().m_46472_().m_135782_().toString())&&player.m_20238_(Vec3.m_82512_(story.landing()))<9216;
        if(!visible){ServerBossEvent old=BARS.remove(player.m_20148_());if(old!=null)old.m_7706_();return;}
        // Created on first display and given the player.
        ServerBossEvent bar=BARS.computeIfAbsent(player.m_20148_(),id->{ServerBossEvent created=new ServerBossEvent(Component.m_237119_(),BossEvent.BossBarColor.YELLOW,BossEvent.BossBarOverlay.PROGRESS);created.m_6543_(player);return created;});
        RescueDefence defence=story.defence();String title;float progress=1;
        // While waves are open the bar fills with the share of the current wave still alive.
        if(stage==5&&!defence.cleared()){title="Волна "+defence.wave()+"/3 · врагов: "+defence.remainingWave();if(story.marker()!=null&&player.m_284548_().m_7702_(story.marker()) instanceof RescueBeaconBlockEntity beacon)title+=" · маяк: "+beacon.integrity()+"%";progress=(float)defence.remainingWave()/Math.max(1,defence.size);}
        else if(stage==5){title="До захода вертолёта: "+((story.rescueTicks()+19)/20)+" с";progress=(float)story.rescueTicks()/Math.max(1,defence.duration);}
        else if(stage==6)title="Вертолёт приближается · освободите площадку";
        else if(stage==7&&story.transport()!=null&&player.m_284548_().m_8791_(story.transport()) instanceof RescueHelicopterEntity helicopter){title="Посадка · автоматический вылет через "+((Math.max(0,helicopter.departureTicks())+19)/20)+" с";progress=helicopter.departureTicks()/1200f;}
        else title="Эвакуация · оставайтесь на борту";
        // Progress is clamped to 0..1 because departure ticks or rescue ticks can exceed the
        // divisor.
        bar.m_6456_(Component.m_237113_(title));bar.m_142711_(Math.max(0,Math.min(1,progress)));
    }

    /**
     * Drops the player's bar so the static map does not keep it after logout.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){ServerBossEvent bar=BARS.remove(event.getEntity().m_20148_());if(bar!=null)bar.m_7706_();}

    void refresh(ServerLevel world){
        if(call!=null){
            Casualties data=ledger(world);
            // Kills are ORed in, never cleared, and masked to total() bits: total 24 keeps only
            // bits 0 to 23.
            defeated|=data.kills.getOrDefault(call,0)&((1<<total())-1);
        }
        // With infected disabled the encounter counts as already won.
        if(!LastDaysRules.rules(world).m_46207_(LastDaysRules.INFECTED)||world.m_46791_()==Difficulty.PEACEFUL||LastDaysRules.bounded(world,LastDaysRules.RESCUE_WAVE_SIZE,0,8)==0||LastDaysRules.bounded(world,LastDaysRules.INFECTED_LOCAL_LIMIT,0,64)==0||LastDaysRules.bounded(world,LastDaysRules.INFECTED_WORLD_LIMIT,0,2048)==0){
            // Setting spawned to total() as well keeps eligible() false, so no further spawns
            // start.
            defeated=(1<<total())-1;
            spawned=total();
        }
    }

    /** Per-call bitmask of killed defender slots, stored with the level. */
    private static final class Casualties extends SavedData{
        /**
         * Insertion order is kept, so calls are saved in the order they were first recorded.
         */
        final Map<UUID,Integer> kills=new LinkedHashMap<>();
        /**
         * Rows are compound tags (type 10); a row without a UUID Id is skipped.
         */
        static Casualties load(CompoundTag tag){Casualties data=new Casualties();for(Tag value:tag.m_128437_("Calls",10)){CompoundTag row=(CompoundTag)value;if(row.m_128403_("Id"))data.kills.put(row.m_128342_("Id"),row.m_128451_("Killed"));}return data;}
        @Override public CompoundTag m_7176_(CompoundTag tag){ListTag list=new ListTag();kills.forEach((id,mask)->{CompoundTag row=new CompoundTag();row.m_128362_("Id",id);row.m_128405_("Killed",mask);list.add(row);});tag.m_128365_("Calls",list);return tag;}
    }

    /**
     * Loads the ledger from the level's data storage or creates an empty one on first use.
     */
    private static Casualties ledger(ServerLevel world){return world.m_8895_().m_164861_(Casualties::load,Casualties::new,"lastdays_rescue_casualties");}

    /**
     * Slots below 24 match the widest mask, eight per wave over three waves.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void killed(LivingDeathEvent event){
        if(event.getEntity() instanceof InfectedEntity mob&&mob.m_9236_() instanceof ServerLevel world&&mob.rescueCall()!=null&&mob.rescueSlot()>=0&&mob.rescueSlot()<24){
            Casualties data=ledger(world);
            // merge ORs the slot bit into any existing mask, so a repeated death of the same slot
            // changes nothing.
            data.kills.merge(mob.rescueCall(),1<<mob.rescueSlot(),(a,b)->a|b);
            // Marks the ledger dirty so the new kill is written with the level.
            data.m_77762_();
        }
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (call != null) tag.m_128362_("Call", call);
        // Version 2 lets load tell newer saves from older ones, which lacked it.
        tag.m_128405_("Version", 2); tag.m_128379_("LegacyTimed",legacyTimed); tag.m_128405_("Duration", duration);
        tag.m_128405_("Size", size); tag.m_128405_("Spawned", spawned); tag.m_128405_("Defeated",defeated);
        return tag;
    }

    void load(CompoundTag tag) {
        call = tag.m_128403_("Call") ? tag.m_128342_("Call") : null;
        // Saves without a Version tag fall back to timed waves, but only when they have a call.
        legacyTimed = call != null && (!tag.m_128441_("Version") || tag.m_128471_("LegacyTimed"));
        duration = Math.max(600, Math.min(72000, tag.m_128451_("Duration")));
        // Size must be set before total() is used on the next two lines; without a call it is 0,
        // so spawned and defeated become 0.
        size = call == null ? 0 : Math.max(0, Math.min(8, tag.m_128451_("Size")));
        spawned = Math.max(0, Math.min(total(), tag.m_128451_("Spawned")));
        defeated = tag.m_128451_("Defeated") & ((1 << total()) - 1);
    }

    void ensureCall(){if(call==null)call=UUID.randomUUID();}

    /**
     * A new id makes the ledger's kills and existing defenders of the old id stop counting.
     */
    void forkCall(){if(call!=null)call=UUID.randomUUID();}

    void reset() { call = null;legacyTimed=false; defeated=0;spawned = 0; size = 0; duration = 0; }

    /** Spawn attempts shared by all players of a level within one tick. */
    private static final class Budget { long tick = Long.MIN_VALUE; int used;}
    /**
     * Weak keys let an unloaded level's entry be collected.
     */
    private static final WeakHashMap<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * The counter resets whenever the tick changes; the first 32 calls per level per tick pass,
     * failed spawns included.
     */
    private static boolean budget(ServerLevel world, long tick) { Budget budget = BUDGETS.computeIfAbsent(world, ignored -> new Budget()); if (budget.tick != tick) { budget.tick = tick; budget.used = 0; } return budget.used++ < 32; }

    /**
     * Spawning needs stage 5, open waves, the overworld, infected enabled with nonzero limits, and
     * a live player within 32 blocks of the landing (1024 = 32²).
     */
    private boolean eligible(ServerPlayer player,StoryProgress story){return story.stage()==5&&call!=null&&size>0&&spawned<due(story.rescueTicks())&&StoryService.enabled(player)&&LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.INFECTED)&&player.m_9236_().m_46472_()==Level.f_46428_&&player.m_9236_().m_46791_()!=Difficulty.PEACEFUL&&LastDaysRules.bounded(player.m_9236_(),LastDaysRules.RESCUE_WAVE_SIZE,0,8)>0&&LastDaysRules.bounded(player.m_9236_(),LastDaysRules.INFECTED_LOCAL_LIMIT,0,64)>0&&LastDaysRules.bounded(player.m_9236_(),LastDaysRules.INFECTED_WORLD_LIMIT,0,2048)>0&&story.landing()!=null&&story.landingDimension().equals(player.m_9236_().m_46472_().m_135782_().toString())&&player.m_6084_()&&!player.m_7500_()&&!player.m_5833_()&&player.m_20238_(Vec3.m_82512_(story.landing()))<=1024;}

    boolean spawnAt(ServerPlayer player,StoryProgress story,BlockPos feet){
        if(!eligible(player,story))return false;ServerLevel world=player.m_284548_();
        if(!world.m_46805_(feet)||!world.m_143340_(feet))return false;
        // A defender for this slot already exists, e.g. after a reload.
        for(Entity entity:world.m_8583_()) if(entity instanceof InfectedEntity infected&&call.equals(infected.rescueCall())&&infected.rescueSlot()==spawned){spawned++;return true;}
        // Defenders gather at the beacon marker if there is one, else at the landing.
        BlockPos rally=story.marker()!=null?story.marker():story.landing();
        InfectedEntity mob=InfectedSpawning.recruitDefender(world,rally,call,spawned);
        // A recruit is tried first; a fresh spawn at feet is the fallback, and if both fail
        // spawned stays put and the slot is retried later.
        if(mob==null)mob=InfectedSpawning.spawnDefenderAt(world,feet,player,rally,call,spawned);
        if(mob==null)return false;
        mob.m_21530_();
        spawned++;
        // Noise fires once per wave, on its first slot: with size 4 that is slots 0, 4 and 8.
        if((spawned-1)%size==0)InfectedNoise.emit(world,Vec3.m_82539_(story.landing()),72);
        return true;
    }

    void tick(ServerPlayer player,StoryProgress story,long tick){
        // Refreshing first brings in kills recorded since the last tick, so cleared() and due()
        // are current.
        refresh(player.m_284548_());
        if(story.stage()==5&&!cleared()&&call!=null&&story.marker()!=null){
            ServerLevel world=player.m_284548_();BlockPos marker=story.marker();
            // Only living infected within 80 blocks of the landing are checked, and the next line
            // keeps only this call's.
            for(InfectedEntity mob:world.m_6443_(InfectedEntity.class,new AABB(story.landing()).m_82400_(80),LivingEntity::m_6084_)){
                if(!call.equals(mob.rescueCall()))continue;
                if(remainingWave()<=2)mob.m_146915_(true);
                // A defender must be within 3 blocks of the marker (9 = 3²), and its line of sight
                // must end on the marker block itself, so a wall stops the damage.
                if(mob.m_20238_(Vec3.m_82512_(marker))<=9&&world.m_7702_(marker) instanceof RescueBeaconBlockEntity beacon){
                    BlockHitResult hit=world.m_45547_(new ClipContext(mob.m_146892_(),Vec3.m_82512_(marker),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,mob));
                    if(hit.m_82425_().equals(marker))beacon.attack(call,1);
                }
            }
        }
        if(!eligible(player,story))return;
        ServerLevel world=player.m_284548_();
        int before=spawned;
        // At most 8 tries and 2 spawns per player per tick; the loop also stops once the level's
        // shared budget runs out.
        for(int attempt=0;attempt<8&&spawned-before<2&&eligible(player,story)&&budget(world,tick);attempt++){
            // Candidate columns lie 28 to 44 blocks from the landing at a random angle.
            double angle=world.f_46441_.m_188500_()*Math.PI*2;int distance=28+world.f_46441_.m_188503_(17);
            int x=story.landing().m_123341_()+(int)Math.round(Math.cos(angle)*distance),z=story.landing().m_123343_()+(int)Math.round(Math.sin(angle)*distance);
            BlockPos probe=new BlockPos(x,story.landing().m_123342_(),z);
            if(!world.m_143340_(probe)||!world.m_46805_(probe))continue;
            int top=world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z);
            // The scan goes down from the surface at most 24 blocks, never to the lowest build
            // layer, and stops at the first spot where a spawn succeeds.
            for(int y=top;y>=Math.max(world.m_141937_()+1,top-24);y--){BlockPos feet=new BlockPos(x,y,z);if(SpawnSafety.safeAt(world,feet)&&spawnAt(player,story,feet))break;}
        }
        // The group is told of a change only when at least one defender was added.
        if(spawned>before)StoryGroups.get(player).changed();
    }
}
