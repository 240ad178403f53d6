/*
 * Tracks body temperature and wetness for survival players. clothing() totals worn gear using
 * profiles read once from a JSON resource, sample() snapshots the player's surroundings, and
 * step() moves wetness and temperature toward a target built from both. update() drives this every
 * twentieth survival tick, resets everything when the feature is off, and keeps the cold slowdown
 * in line with the temperature.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.registries.ForgeRegistries;

public final class ThermalSurvival {public record Clothing(int warmth,int rainProtection){}public record Environment(float biomeTemperature,int altitude,boolean night,boolean raining,boolean sheltered,boolean immersed,boolean fire){}
/**
 * COLD identifies the slowdown modifier so movement() can find and remove exactly the one it
 * added; CLOTHING is filled once at class initialization and only read afterwards.
 */
private static final UUID COLD=UUID.fromString("3429d558-f01c-4418-85a5-c7ca8242fb0e");private static final Map<String,Clothing>CLOTHING=load();
/**
 * A missing resource or a read error becomes IllegalStateException, so class initialization fails.
 * Warmth is clamped to 0..300 and rainProtection to 0..95, so a value of 400 becomes 300 and -5
 * becomes 0.
 */
private static Map<String,Clothing>load(){HashMap<String,Clothing>result=new HashMap<>();try(InputStream stream=ThermalSurvival.class.getResourceAsStream("/assets/lastdays/content/clothing_survival.json")){if(stream==null)throw new IllegalStateException("Missing clothing survival data");JsonObject root=new Gson().fromJson(new InputStreamReader(stream,StandardCharsets.UTF_8),JsonObject.class);root.entrySet().forEach(entry->{JsonObject value=entry.getValue().getAsJsonObject();result.put(entry.getKey(),new Clothing(Math.max(0,Math.min(300,value.get("warmth").getAsInt())),Math.max(0,Math.min(95,value.get("rainProtection").getAsInt()))));});}catch(IOException error){throw new IllegalStateException(error);}return Map.copyOf(result);}
/**
 * Returns null for an id with no profile.
 */
public static Clothing profile(String id){return CLOTHING.get(id);}
/**
 * A stack counts only if its ClothingItem slot type matches its slot's catalog type and its
 * lastdays id has a profile. The worse of outer and lining limits warmth, while the worse of outer
 * and seals limits rain protection. Rain protection is capped at 95, so step() never caps wetness
 * below 5.
 */
public static Clothing clothing(LastDaysPlayerData data){int warmth=0,rain=0;for(int i=0;i<LastDaysPlayerData.EQUIPMENT_SLOT_COUNT;i++){ItemStack stack=data.getExtraStack(i);if(stack.m_41720_()instanceof ClothingItem worn&&worn.slotType()==EquipmentSlotCatalog.entry(i).type()){ResourceLocation id=ForgeRegistries.ITEMS.getKey(stack.m_41720_());Clothing profile=id!=null&&id.m_135827_().equals("lastdays")?CLOTHING.get(id.m_135815_()):null;if(profile!=null){int outer=GearCondition.value(stack,"outer"),lining=GearCondition.value(stack,"lining"),seals=GearCondition.value(stack,"seals");/* The weakest relevant part scales the protection (two percentages, hence /10000). */warmth+=profile.warmth*Math.min(outer,lining)/10000;rain+=profile.rainProtection*Math.min(outer,seals)/10000;}}}return new Clothing(Math.min(560,warmth),Math.min(95,rain));}
public static Environment sample(ServerPlayer player){ServerLevel world=player.m_284548_();BlockPos pos=player.m_20183_();return new Environment(world.m_204166_(pos).m_203334_().m_47554_(),pos.m_123342_(),world.m_46462_(),world.m_46758_(pos),!world.m_45527_(pos),player.m_20069_(),nearFire(player));}
/**
 * Scans a 9x5x9 box, 405 positions, returning at the first fire that visibleFire() accepts; it
 * rejects those beyond 5 blocks, such as (4,0,4) at about 5.7.
 */
public static boolean nearFire(ServerPlayer player){player.m_284548_();BlockPos origin=player.m_20183_();for(int x=-4;x<=4;x++)for(int y=-2;y<=2;y++)for(int z=-4;z<=4;z++)if(visibleFire(player,origin.m_7918_(x,y,z)))return true;return false;}
/**
 * Rejects unloaded chunks, block centres more than 5 blocks away (squared distance over 25) and
 * blocks that heat() refuses. The ray from the eyes to the block centre ignores fluids and passes
 * on no hit or on a hit on the fire itself, so a wall blocks the warmth.
 */
public static boolean visibleFire(Player player,BlockPos pos){Level world=player.m_9236_();BlockPos origin=player.m_20183_();if(!world.m_46805_(pos)||player.m_20238_(Vec3.m_82512_(pos))>25||!RefillableWaterItem.heat(world,pos))return false;/* Every chunk between the player and the fire must be loaded before ray casting. */for(int cx=Math.min(origin.m_123341_()>>4,pos.m_123341_()>>4);cx<=Math.max(origin.m_123341_()>>4,pos.m_123341_()>>4);cx++)for(int cz=Math.min(origin.m_123343_()>>4,pos.m_123343_()>>4);cz<=Math.max(origin.m_123343_()>>4,pos.m_123343_()>>4);cz++)if(!world.m_46805_(new BlockPos(cx<<4,origin.m_123342_(),cz<<4)))return false;BlockHitResult hit=world.m_45547_(new ClipContext(player.m_146892_(),Vec3.m_82512_(pos),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player));return hit.m_6662_()==HitResult.Type.MISS||hit.m_82425_().equals(pos);}
/**
 * In open rain, wetness rises 6 per call up to 100 minus rain protection and eases by 1 when above
 * it: protection 40 caps it at 60, so 57 becomes 60 and 70 becomes 69. The target starts at (biome
 * temperature - 0.8) * 600. It then loses up to 300 for altitude above Y 100, plus the night, rain
 * and wetness penalties. Wetness also strips up to 80% of clothing warmth. Example: 0.2 at Y 64,
 * night, open, dry, warmth 200 gives -360 - 180 + 200 = -340. Temperature moves at most 2 per
 * call, 8 by a fire.
 */
public static void step(LastDaysPlayerData data,Environment e,Clothing clothing){boolean warming=e.fire&&!e.immersed;int wet=data.wetness();if(e.immersed)wet=100;else if(warming)wet=Math.max(0,wet-15);else if(e.raining&&!e.sheltered){int cap=100-clothing.rainProtection;wet=wet<cap?Math.min(cap,wet+6):Math.max(cap,wet-1);}else wet=Math.max(0,wet-(e.sheltered?2:1));data.setWetness(wet);int target=Math.round((e.biomeTemperature-.8f)*600f)-Math.min(300,Math.max(0,e.altitude-100)*3);if(e.night&&!e.sheltered)target-=180;if(e.raining&&!e.sheltered)target-=120;target-=wet*4;int warmth=clothing.warmth*(100-wet*80/100)/100;if(target<0)target=Math.min(0,target+warmth+(e.sheltered?120:0));else target+=warmth/2;/* A fire thaws the player up to neutral at most. */if(warming&&target<0)target=0;target=Math.max(-1000,Math.min(1000,target));int speed=warming?8:2;data.setTemperature(data.temperature()+Math.max(-speed,Math.min(speed,target-data.temperature())));}
/**
 * When disabled, both values reset to 0 and the slowdown is removed. The warning compares
 * temperatures before and after step(), so it appears once when -650 is first reached, not on
 * every step below it. Damage of 1 applies only on a tick where survivalTicks() is 0 and
 * temperature is at least 850 from zero in either direction.
 */
public static void update(ServerPlayer player,LastDaysPlayerData data){boolean enabled=!data.zombieRole()&&LastDaysRules.enabled(player.m_9236_())&&LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.TEMPERATURE)&&!player.m_7500_()&&!player.m_5833_();if(!enabled){data.setTemperature(0);data.setWetness(0);movement(player,false);return;}if(data.survivalTicks()%20==0){int before=data.temperature();step(data,sample(player),clothing(data));if(before>-650&&data.temperature()<=-650&&!(player instanceof FakePlayer))player.m_5661_(Component.m_237113_("Вы сильно замёрзли. Найдите сухую одежду и горящий костёр."),true);if(data.temperature()>650&&LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.THIRST))data.addThirst(2);}movement(player,data.temperature()<=-650);if(data.survivalTicks()==0&&Math.abs(data.temperature())>=850)player.m_6469_(player.m_269291_().m_269264_(),1);}
private static void movement(ServerPlayer player,boolean cold){AttributeInstance speed=player.m_21051_(Attributes.f_22279_);
 // The presence checks keep repeated calls idempotent. The -0.2 MULTIPLY_TOTAL modifier leaves the
 // attribute at 0.8 of its value.
 if(speed==null)return;if(!cold&&speed.m_22111_(COLD)!=null)speed.m_22120_(COLD);else if(cold&&speed.m_22111_(COLD)==null)speed.m_22118_(new AttributeModifier(COLD,"Last Days cold",-.2,AttributeModifier.Operation.MULTIPLY_TOTAL));}
private ThermalSurvival(){}}
