/*
 * Drives the local player through a fixed survival route, but only when a system property enables
 * it, and records what happens. Each client tick, tick moves a phase counter through its steps.
 * First it checks the world and seed and sets up rules, difficulty, time, game mode, starter data
 * and spawn on the integrated server. It then walks to each checkpoint along paths planned on the
 * server thread, loots storage menus through quick-move clicks, and crafts camp items at a
 * crafting table. Server work is handed back to the client with mc.execute, and requestPath drops
 * a result if the checkpoint index has moved on. finish runs once, writes result.json and a
 * screenshot, and stops further ticks.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.PlayerStart;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * All progress lives in static fields that nothing resets after finish sets finished, so at most
 * one run happens per class load.
 */
public final class SurvivalRouteLiveRegression {
    /**
     * Read once when the class loads; when false, tick returns at once and nothing else here runs.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.survivalRouteLiveRegression");
    /**
     * A relative default resolves against the working directory; finish creates the directory if
     * it is absent.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.survivalRouteCaptureDir", "survival-route-live"));
    /**
     * A null container marks a walk-only waypoint. When crafting is true, the container is a
     * crafting table and phase 5 follows instead of the looting phases.
     */
    private record Stop(Vec3 feet, BlockPos container, boolean crafting) { Stop(Vec3 feet, BlockPos container) { this(feet, container, false); } }
    /**
     * Filled by the static block in route order; index points at the current stop, and the run
     * ends successfully once index reaches ROUTE.size().
     */
    private static final List<Stop> ROUTE = new ArrayList<>();
    // Checkpoints walked in order; loot stops open the container at the second position, the crafting stop uses a crafting table.
    static { walk(662,70,-14); walk(663,70,-16); walk(660,70,-16); loot(659,70,-15,658,70,-15); walk(660,70,-16); walk(663,70,-16); walk(662,70,-14); walk(662,69,-10); walk(644,69,-10); walk(644,69,11); walk(607,69,11); walk(615,69,23); walk(615,69,26); walk(607,69,26); walk(607,69,38); walk(594,69,38); walk(594,69,35); walk(594,69,32); walk(602,69,32); loot(602,69,32,604,69,34); loot(602,69,30,603,69,30); walk(602,69,32); walk(594,69,32); walk(594,69,35); walk(594,69,38); walk(607,69,38); walk(607,69,26); walk(615,69,26); walk(615,69,23); walk(607,69,11); walk(644,69,11); walk(644,69,-43); walk(619,69,-43); walk(619,69,-74); walk(619,69,-77); walk(619,69,-83); loot(621,69,-83,622,70,-85); loot(621,69,-83,622,70,-81); walk(619,69,-83); loot(611,69,-83,612,70,-85); loot(611,69,-83,612,70,-81); walk(619,69,-83); walk(619,69,-79); walk(627,69,-79); loot(627,69,-83,628,69,-82); loot(627,69,-79,629,69,-78); walk(619,69,-79); ROUTE.add(new Stop(new Vec3(611.5,69.0,-78.5),new BlockPos(610,69,-79),true)); walk(619,69,-79); walk(619,69,-74); }
    /**
     * Centres the feet on the block column: walk(662,70,-14) targets (662.5, 70, -14.5).
     */
    private static void walk(int x,int y,int z){ROUTE.add(new Stop(new Vec3(x+.5,y,z+.5),null));}
    /**
     * The feet target is centred like walk's, while the container keeps the raw block coordinates
     * later passed to interact.
     */
    private static void loot(int x,int y,int z,int cx,int cy,int cz){ROUTE.add(new Stop(new Vec3(x+.5,y,z+.5),new BlockPos(cx,cy,cz)));}
    /**
     * Holds one entry per looted container: its checkpoint index, its coordinates and the per-item
     * gains from that visit only.
     */
    private static final List<Map<String,Object>> VISITS = new ArrayList<>();
    /**
     * Running totals merged from each visit's gains; TreeMap keeps the report keys sorted.
     */
    private static final Map<String,Integer> FOUND = new TreeMap<>();
    /**
     * Per-item totals added by phase 7 each time a crafted result shows up in the inventory.
     */
    private static final Map<String,Integer> CRAFTED = new TreeMap<>();
    /**
     * phase 0 does setup, 1 waits, 2 walks, 3–4 loot, and 5–7 craft. ticks restarts at each phase
     * change, checkpointTicks and settle restart in advance, and before holds the inventory
     * snapshot taken on arrival at a container.
     */
    private static Map<String,Integer> before; private static List<Vec3> path; private static int pathIndex; private static int requiredTents; private static int craftBeforeCount; private static boolean pathRequested; private static int index; private static int phase; private static int ticks; private static int checkpointTicks; private static int settle; private static int doorDelay; private static int totalTicks; private static int startupTicks; private static boolean ready; private static boolean finished; private static boolean campCrafted; private static String craftRecipe;
    private SurvivalRouteLiveRegression(){}
    /**
     * While the world is not loaded, it accepts only the listed warning dialogs, and only if the
     * acceptance marker file exists, then gives up after 2400 ticks. A checkpoint counts as
     * reached at under 0.30 horizontal and 0.65 vertical distance, held for 5 ticks; path nodes
     * use 0.28. Yaw is atan2(-dx,dz), so a node at dx=-1, dz=0 gives 90°. Looting moves one wanted
     * stack from slots 0–8 per pass, then diffs the inventory against before. Crafting repeats
     * tents until the count reaches before plus one, then makes one bonfire if none is held.
     */
    public static void tick(){ if(!ENABLED||finished)return; Minecraft mc=Minecraft.m_91087_(); if(mc.f_91074_==null||mc.f_91073_==null||mc.m_91092_()==null){ if(++startupTicks%200==0) LastDaysMod.LOGGER.info("Survival route startup screen={}",mc.f_91080_==null?"none":mc.f_91080_.m_96636_().getString()); if(mc.f_91080_ instanceof ConfirmScreen s&&s.m_96636_().m_214077_() instanceof TranslatableContents c&&Set.of("selectWorld.warning.experimental.title","selectWorld.warning.deprecated.title","selectWorld.backupQuestion.experimental").contains(c.m_237508_())&&Files.exists(mc.f_91069_.toPath().resolve("saves/LastDays Survival Acceptance/.lastdays-acceptance"))) for(GuiEventListener w:s.m_6702_()) if(w instanceof Button b&&(b.m_6035_().getString().equals(CommonComponents.f_130657_.getString())||b.m_6035_().getString().equals(CommonComponents.f_130659_.getString()))){b.m_5691_();return;} if(startupTicks>2400)finish("World startup stalled at "+(mc.f_91080_==null?"none":mc.f_91080_.m_96636_().getString())); return;} if(!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString().equals("LastDays Survival Acceptance")){finish("Refused non-acceptance world");return;} mc.f_91066_.f_92126_=false; ticks++; checkpointTicks++; if(checkpointTicks>1200){finish("Checkpoint timed out: "+index+" phase="+phase+" feet="+mc.f_91074_.m_20182_()+" next="+(index<ROUTE.size()?ROUTE.get(index):"end"));return;} totalTicks++; if(totalTicks%200==0)LastDaysMod.LOGGER.info("Survival route checkpoint={} phase={} position={}",index,phase,mc.f_91074_.m_20182_()); if(phase==0){phase=1;ticks=0;checkpointTicks=0;mc.f_91066_.m_231984_().m_231514_(4);mc.f_91066_.m_232001_().m_231514_(2);mc.f_91066_.m_92172_();mc.m_91268_().m_166447_(854,480);mc.m_91092_().execute(()->{IntegratedServer is=mc.m_91092_();ServerLevel world=is.m_129783_();var p=is.m_6846_().m_11259_(mc.f_91074_.m_20148_());if(world.m_7328_()!=0L){mc.execute(()->finish("Expected seed 0"));return;}LastDaysRules.apply(is,LastDaysRules.Preset.COOP);var rules=LastDaysRules.rules(world);for(var key:List.of(LastDaysRules.NPCS,LastDaysRules.INFECTED,LastDaysRules.EVENTS,LastDaysRules.BOSSES,LastDaysRules.STORY))rules.m_46170_(key).m_46246_(false,is);is.m_129827_(Difficulty.NORMAL,true);world.m_8615_(6000);world.m_8606_(12000,0,false,false);p.m_143403_(GameType.SURVIVAL);p.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(d->PlayerStart.initialize(p,d));p.m_8999_(world,662.5,69.0,-10.5,180f,0f);LastDaysNetwork.syncAllLocal(p);mc.execute(()->{ready=true;ticks=0;});});} else if(phase==1&&ready&&ticks>40){mc.f_91066_.m_231928_().m_231514_(Math.max(1,mc.m_91268_().m_85442_()/240));mc.m_5741_();mc.m_91152_(null);phase=2;ticks=0;} else if(phase==2){if(index>=ROUTE.size()){finish(null);return;}Stop s=ROUTE.get(index);Vec3 d=s.feet.m_82546_(mc.f_91074_.m_20182_());if(Math.hypot(d.f_82479_,d.f_82481_)<.30&&Math.abs(d.f_82480_)<.65){mc.f_91066_.f_92085_.m_7249_(false);mc.f_91066_.f_92089_.m_7249_(false);if(++settle<5)return;if(s.container==null){advance();return;}before=inventory(mc.f_91074_.m_150109_().f_35974_);if(s.crafting)requiredTents=before.getOrDefault("lastdays:block_tent",0)+1;if(!interact(s.container)){finish("Container has no reachable visible face: "+s.container);return;}phase=s.crafting?5:3;ticks=0;return;}settle=0;if(path==null||pathIndex>=path.size()){mc.f_91066_.f_92085_.m_7249_(false);mc.f_91066_.f_92089_.m_7249_(false);if(!pathRequested)requestPath(s.feet);return;}Vec3 p=path.get(pathIndex);Vec3 dp=p.m_82546_(mc.f_91074_.m_20182_());if(Math.hypot(dp.f_82479_,dp.f_82481_)<.28&&Math.abs(dp.f_82480_)<.65){pathIndex++;return;}mc.f_91074_.m_146922_((float)Math.toDegrees(Math.atan2(-dp.f_82479_,dp.f_82481_)));mc.f_91074_.m_146926_(0f);mc.f_91066_.f_92089_.m_7249_(mc.f_91074_.m_20096_()&&dp.f_82480_>.65&&Math.hypot(dp.f_82479_,dp.f_82481_)<1.5);if(doorDelay--<=0){doorDelay=10;openNearbyDoor();}mc.f_91066_.f_92085_.m_7249_(true);} else if(phase==3&&ticks>10&&mc.f_91074_.f_36096_ instanceof StorageBlockMenu){phase=4;ticks=0;} else if(phase==4&&ticks>5){var m=mc.f_91074_.f_36096_;if(!(m instanceof StorageBlockMenu)){finish("Supply menu closed unexpectedly");return;}for(int i=0;i<9;i++)if(wanted(m.m_38853_(i).m_7993_())){mc.f_91072_.m_171799_(m.f_38840_,i,0,ClickType.QUICK_MOVE,mc.f_91074_);ticks=0;return;}var after=inventory(mc.f_91074_.m_150109_().f_35974_);TreeMap<String,Integer> taken=new TreeMap<>();after.forEach((k,v)->{int d=v-before.getOrDefault(k,0);if(d>0){taken.put(k,d);FOUND.merge(k,d,Integer::sum);}});Stop s=ROUTE.get(index);VISITS.add(Map.of("checkpoint",index,"container",List.of(s.container.m_123341_(),s.container.m_123342_(),s.container.m_123343_()),"taken",taken));mc.f_91074_.m_6915_();mc.m_91152_(null);phase=2;advance();} else if(phase==5&&ticks>10&&mc.f_91074_.f_36096_ instanceof CraftingMenu){var inv=inventory(mc.f_91074_.m_150109_().f_35974_);craftRecipe=inv.getOrDefault("lastdays:block_tent",0)<requiredTents?"block_tent":inv.getOrDefault("lastdays:block_bonfire",0)==0?"block_bonfire":null;if(craftRecipe==null){campCrafted=true;mc.f_91074_.m_6915_();mc.m_91152_(null);phase=2;advance();return;}ResourceLocation id=ResourceLocation.parse("lastdays:"+craftRecipe);if(!mc.f_91074_.m_108631_().m_12711_(id)){finish("Camp recipe was not unlocked naturally: "+id);return;}craftBeforeCount=inv.getOrDefault("lastdays:"+craftRecipe,0);Recipe<?> r=mc.f_91073_.m_7465_().m_44043_(id).orElseThrow();mc.f_91072_.m_105217_(mc.f_91074_.f_36096_.f_38840_,r,false);phase=6;ticks=0;} else if(phase==6&&ticks>10){var m=mc.f_91074_.f_36096_;String out=BuiltInRegistries.f_257033_.m_7981_(m.m_38853_(0).m_7993_().m_41720_()).toString();if(out.equals("lastdays:"+craftRecipe)){mc.f_91072_.m_171799_(m.f_38840_,0,0,ClickType.QUICK_MOVE,mc.f_91074_);phase=7;ticks=0;}else if(ticks>40)finish("Insufficient collected supplies for "+craftRecipe+": "+inventory(mc.f_91074_.m_150109_().f_35974_));} else if(phase==7&&ticks>10){var inv=inventory(mc.f_91074_.m_150109_().f_35974_);if(inv.getOrDefault("lastdays:"+craftRecipe,0)<=craftBeforeCount)return;CRAFTED.merge("lastdays:"+craftRecipe,inv.get("lastdays:"+craftRecipe)-craftBeforeCount,Integer::sum);phase=5;ticks=0;}}
    /**
     * Drops the current path so phase 2 requests a fresh one for the next stop; pathRequested is
     * left alone, so a request still in flight is ignored by its index check.
     */
    private static void advance(){index++;ticks=0;checkpointTicks=0;settle=0;path=null;pathIndex=0;}
    // Plans a path on the server thread with a temporary survivor NPC's navigation, then hands the nodes back to the client.
    private static void requestPath(Vec3 goal){pathRequested=true;Minecraft mc=Minecraft.m_91087_();int checkpoint=index;mc.m_91092_().execute(()->{ServerLevel world=mc.m_91092_().m_129783_();var p=world.m_7654_().m_6846_().m_11259_(mc.f_91074_.m_20148_());HumanNpc planner=LDEntityTypes.NPC_SURVIVOR.get().m_20615_(world);ArrayList<Vec3> result=new ArrayList<>();String error=null;try{planner.m_146884_(p.m_20182_());planner.m_6853_(true);Vec3 target=goal;Vec3 direct=goal.m_82546_(p.m_20182_());if(direct.m_82556_()>64.0){for(int distance:new int[]{6,4,8,2}){Vec3 candidate=p.m_20182_().m_82549_(direct.m_82541_().m_82490_(distance));if(SpawnSafety.safeAt(world,BlockPos.m_274446_(candidate))){target=candidate;break;}}}var path=planner.m_21573_().m_7864_(BlockPos.m_274446_(target),0);if(path==null||!path.m_77403_()){error="No loaded native path to "+target;}else for(int i=0;i<path.m_77398_();i++){var node=path.m_77375_(i);result.add(new Vec3(node.f_77271_+.5,WalkNodeEvaluator.m_77611_(world,new BlockPos(node.f_77271_,node.f_77272_,node.f_77273_)),node.f_77273_+.5));}}finally{planner.m_146870_();}String failure=error;mc.execute(()->{pathRequested=false;if(index!=checkpoint)return;if(failure!=null)finish(failure);else{path=result;pathIndex=0;}});});}
    /**
     * Scans a 5×5 area at foot level and one block above for doors that pass the block-set-type
     * check and have the f_52727_ property false. It only considers doors within squared distance
     * 9 of the player and stops after the first successful interact. Phase 2 calls it every 11
     * ticks while walking.
     */
    static void openNearbyDoor(){Minecraft mc=Minecraft.m_91087_();BlockPos feet=mc.f_91074_.m_20183_();for(int x=-2;x<=2;x++)for(int z=-2;z<=2;z++)for(int y=0;y<=1;y++){BlockPos pos=feet.m_7918_(x,y,z);BlockState state=mc.f_91073_.m_8055_(pos);if(state.m_60734_() instanceof DoorBlock b&&b.m_278711_().f_278463_()&&!state.m_61143_(DoorBlock.f_52727_)&&mc.f_91074_.m_20238_(Vec3.m_82512_(pos))<9&&interact(pos))return;}}
    /**
     * Refuses targets more than 4.5 blocks from the eyes (squared 20.25). The ray runs 0.75 past
     * the block centre, so it stops on whichever face is nearest the player. The hit must be the
     * target itself, or another door block in the same column within one block, such as a door's
     * other half. A false return sends no use packet, and callers treat it as a failure or try the
     * next door.
     */
    static boolean interact(BlockPos pos){Minecraft mc=Minecraft.m_91087_();Vec3 c=Vec3.m_82512_(pos);if(mc.f_91074_.m_146892_().m_82557_(c)>20.25)return false;Vec3 probe=c.m_82549_(c.m_82546_(mc.f_91074_.m_146892_()).m_82541_().m_82490_(.75));BlockHitResult hit=mc.f_91073_.m_45547_(new ClipContext(mc.f_91074_.m_146892_(),probe,ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,mc.f_91074_));if(hit.m_6662_()!=HitResult.Type.BLOCK||mc.f_91074_.m_146892_().m_82557_(hit.m_82450_())>20.25)return false;boolean sameDoor=mc.f_91073_.m_8055_(pos).m_60734_() instanceof DoorBlock&&mc.f_91073_.m_8055_(hit.m_82425_()).m_60734_() instanceof DoorBlock&&hit.m_82425_().m_123341_()==pos.m_123341_()&&hit.m_82425_().m_123343_()==pos.m_123343_()&&Math.abs(hit.m_82425_().m_123342_()-pos.m_123342_())<=1;if(!hit.m_82425_().equals(pos)&&!sameDoor)return false;mc.f_91072_.m_233732_(mc.f_91074_,InteractionHand.MAIN_HAND,hit);return true;}
    /**
     * Empty stacks are never wanted. Otherwise an item qualifies by its food, drink or med id
     * prefix, or by matching one of the five exact ids.
     */
    private static boolean wanted(ItemStack s){if(s.m_41619_())return false;String id=BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString();return id.startsWith("lastdays:food_")||id.startsWith("lastdays:drink_")||id.startsWith("lastdays:med_")||Set.of("lastdays:item_rag","minecraft:stick","lastdays:item_match","lastdays:block_bonfire","lastdays:block_tent").contains(id);}
    /**
     * Counts by registry id across all stacks, skipping empty ones. Two stick stacks of 16 and 5
     * give "minecraft:stick" = 21, and this sum is what the before/after diffs and crafting checks
     * compare.
     */
    static Map<String,Integer> inventory(List<ItemStack> items){TreeMap<String,Integer> out=new TreeMap<>();for(ItemStack s:items)if(!s.m_41619_())out.merge(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString(),s.m_41613_(),Integer::sum);return out;}
    /**
     * Runs only once, because finished blocks repeat calls and also halts tick. It releases the
     * forward and jump keys so the player stops. movementPassed is true only when error is null.
     * The campAndNightAccepted and twoClientsAccepted fields are always written as false.
     * Inventory and recipe entries are added only when a player exists. A failure while writing
     * the report is logged and does not prevent the final client call.
     */
    private static void finish(String error){if(finished)return;finished=true;Minecraft mc=Minecraft.m_91087_();mc.f_91066_.f_92085_.m_7249_(false);mc.f_91066_.f_92089_.m_7249_(false);try{Files.createDirectories(OUT);LinkedHashMap<String,Object> report=new LinkedHashMap<>();report.put("movementPassed",error==null);report.put("error",error);report.put("completedCheckpoints",index);report.put("totalCheckpoints",ROUTE.size());report.put("clientTicks",totalTicks);report.put("found",FOUND);report.put("crafted",CRAFTED);report.put("visits",VISITS);report.put("campCraftedFromCollectedSupplies",campCrafted);if(mc.f_91074_!=null){report.put("inventory",inventory(mc.f_91074_.m_150109_().f_35974_));TreeMap<String,Boolean> recipes=new TreeMap<>();for(String id:List.of("block_tent","block_bonfire","med_splint"))recipes.put(id,mc.f_91074_.m_108631_().m_12711_(ResourceLocation.parse("lastdays:"+id)));report.put("knownCampRecipes",recipes);}report.put("campAndNightAccepted",false);report.put("twoClientsAccepted",false);report.put("method","One controlled initial spawn; native client walking/jumping along loaded navigation paths, visible door/container use and inventory packets; existing default starter kit; no supply injection or container rerolls; advanced enemies/events disabled for base route");Files.writeString(OUT.resolve("result.json"),new GsonBuilder().setPrettyPrinting().create().toJson(report));try(NativeImage image=Screenshot.m_92279_(mc.m_91385_())){image.m_85066_(OUT.resolve("final.png"));}}catch(Exception e){LastDaysMod.LOGGER.error("Survival route report failed",e);}mc.m_91395_();}
}
