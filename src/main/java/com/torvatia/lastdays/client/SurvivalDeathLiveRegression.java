/*
 * Drives an automated, tick-by-tick acceptance run of the death cycle inside an integrated-server
 * world, and only when a system property turns it on. `tick` steps through numbered phases: it
 * checks the world and earlier reports, walks the player along server-computed paths, kills the
 * player on the server, presses the death screen's respawn button, checks the new life and walks
 * back to pick up the dropped items, then repeats once more. Server-side checks run on the server
 * thread through `server`, and their results are handed back to the client thread with
 * `mc.execute`, which also picks the next phase. Two event handlers record the drop collection and
 * the post-respawn inventory, `rendered` saves pending screenshots, and `finish` writes the JSON
 * report once.
 */
package com.torvatia.lastdays.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.CampData;
import com.torvatia.lastdays.gameplay.CampRules;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.torvatia.lastdays.gameplay.SurvivalRanks;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered only for the client distribution; the server events below still reach these handlers
 * because the integrated server runs in the same process.
 */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class SurvivalDeathLiveRegression {
    /**
     * Master switch read once at class load; when false, every public entry point returns at once.
     */
    private static final boolean ENABLED =
        Boolean.getBoolean("lastdays.survivalDeathLiveRegression");
    /**
     * Resumes from an earlier report that stopped during walking pickup, instead of starting new
     * deaths.
     */
    private static final boolean RECOVER =
        Boolean.getBoolean("lastdays.survivalDeathRecoverRegression");
    /**
     * Only re-checks the state saved by a passed run; the event handlers ignore events in this
     * mode.
     */
    private static final boolean RELOAD =
        Boolean.getBoolean("lastdays.survivalDeathReloadRegression");
    private static final Path OUT = Path.of(System.getProperty(
        "lastdays.survivalDeathCaptureDir", "survival-death-live"));
    /**
     * Insertion-ordered, so the written report keeps the order in which keys were first added;
     * CYCLES holds one map per death.
     */
    private static final Map<String,Object> PROOF = new LinkedHashMap<>();
    private static final List<Map<String,Object>> CYCLES = new ArrayList<>();
    /**
     * The entry of CYCLES for the death in progress; it is written from client-thread callbacks.
     */
    private static Map<String,Object> cycle;
    private static Map<String,Integer> initial, initialTags;
    private static List<Vec3> path;
    private static Vec3 deathPoint;
    private static BlockPos tent;
    /**
     * Kept only to prove by identity that respawning produced a different player object.
     */
    private static ServerPlayer oldPlayer;
    /**
     * The live drop collection handed over by deathDrops; reset to null before each death so an
     * earlier cycle's drops are never re-used.
     */
    private static Collection<ItemEntity> capturedDrops;
    private static Map<String,Integer> respawnEventInventory;
    private static UUID playerId;
    /**
     * ticks counts calls within the current phase and is reset by next, while totalTicks never
     * resets; phases 10, 12 and 13 have no branch and just wait for a server callback to choose
     * the next phase.
     */
    private static int phase, ticks, totalTicks, pathIndex, pickupTrips;
    private static boolean finished;
    /**
     * Screenshot name waiting for rendered; phases 4 and 8 do not advance while it is set.
     */
    private static String pendingCapture;

    private SurvivalDeathLiveRegression() {}

    /**
     * Each call performs at most one phase step; a phase that needs server work parks in a waiting
     * phase and its callback later sets the real next phase.
     */
    public static void tick() {
        if (!ENABLED || finished) return;
        Minecraft mc = Minecraft.m_91087_();
        // Nothing happens until a local player, a level and an integrated server all exist.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
        Path root = mc.m_91092_().m_129843_(LevelResource.f_78182_)
            .toAbsolutePath().normalize();
        // Stops the run unless the world folder has the expected acceptance name, so no other save
        // is modified.
        if (!root.getFileName().toString().equals("LastDays Survival Acceptance")) {
            finish("Refused another world"); return; }
        // Because next resets ticks, this limit applies to each phase: 1,201 calls spent in one
        // phase end the run as failed.
        if (++ticks > 1_200) { finish("Death acceptance timed out at phase " + phase); return; }
        totalTicks++; mc.f_91066_.f_92126_ = false;
        // Phase 0 waits 40 calls so the world can settle before it is inspected.
        if (phase == 0 && ticks > 40) {
            try {
                // The world must carry the exact ownership marker text, or setup fails.
                if (!Files.readString(root.resolve(".lastdays-acceptance")).equals(
                    "Owned seed-0 copy of build/survival-acceptance/baseline\n"))
                    throw new IllegalStateException("Missing ownership marker");
                // The tent position comes from the camp report, which must have passed.
                JsonObject camp = JsonParser.parseString(Files.readString(
                    Path.of("../survival-camp-live-captures/result.json"))).getAsJsonObject();
                if (!camp.get("passed").getAsBoolean())
                    throw new IllegalStateException("Camp acceptance did not pass");
                JsonArray position = camp.getAsJsonArray("tent");
                tent = new BlockPos(position.get(0).getAsInt(),
                    position.get(1).getAsInt(), position.get(2).getAsInt());
                // A normal run also needs a passed care report that was not a diagnostic fixture;
                // a reload run skips this.
                if (!RELOAD) {
                    JsonObject care = JsonParser.parseString(Files.readString(
                        Path.of("../survival-care-live-captures/result.json"))).getAsJsonObject();
                    if (!care.get("passed").getAsBoolean()
                        || care.get("diagnosticFixture").getAsBoolean())
                        throw new IllegalStateException("Found-supply care acceptance required");
                }
            } catch (Exception error) { finish(error.toString()); return;
            }
            // Phase 10 has no branch, so the client waits here until the server callback below
            // picks phase 1, 6 or finishes.
            playerId = mc.f_91074_.m_20148_(); next(10);
            server(sp -> { ServerLevel level = sp.m_284548_();
                require(level.m_7328_() == 0L && !sp.m_7500_() && !sp.m_5833_()
                    && LastDaysRules.enabled(level), "Expected saved survival city");
                require(!level.m_46469_().m_46207_(GameRules.f_46133_)
                        && level.m_46469_().m_46207_(LastDaysRules.RESET_KARMA),
                    "Expected normal death and reputation reset");
                require(level.m_46469_().m_46207_(LastDaysRules.STARTER_KIT),
                    "Starter kit must remain enabled");
                // The tent must be both the player's respawn position and a camp owned by this
                // player.
                require(tent.equals(sp.m_8961_())
                        && CampData.get(level).ownedBy(
                            level, tent, playerId, CampRules.id(level.m_8055_(tent))),
                    "Saved owned tent/respawn missing");
                // Untagged counts compare item totals; tagged counts also compare item data, with
                // death tags removed.
                LastDaysPlayerData data = data(sp); Map<String,Integer> counts=count(stacks(sp),false), tags=count(stacks(sp),true);
                require(data.lifeInitialized(), "Expected initialized life");
                // Recovery rebuilds the state of the second cycle and goes straight back to
                // walking pickup.
                if (RECOVER) {
                    JsonObject previous = report(OUT.resolve("result-before-pickup-contact-fix.json"));
                    require(!previous.get("passed").getAsBoolean()
                            && previous.get("phase").getAsInt() == 13,
                        "Resume only recorded incomplete walking pickup");
                    // Gson maps the stored cycles into generic maps, so their numbers come back as
                    // doubles.
                    List<Map<String,Object>> entries = new Gson().fromJson(
                        previous.getAsJsonArray("cycles"),
                        new TypeToken<List<Map<String,Object>>>(){}
                            .getType());
                    require(entries.size() == 2
                            && Boolean.TRUE.equals(entries.get(1).get("safeTentRespawn")),
                        "Recorded two deaths/tent respawn required");
                    Map<String,Integer> savedCounts = jsonCounts(
                        previous.getAsJsonObject("initialInventory"));
                    Map<String,Integer> savedTags = jsonCounts(
                        previous.getAsJsonObject("initialItemTags"));
                    JsonArray point = previous.getAsJsonArray("cycles")
                        .get(1).getAsJsonObject().getAsJsonArray("deathPoint");
                    deathPoint = new Vec3(point.get(0).getAsDouble(),
                        point.get(1).getAsDouble(), point.get(2).getAsDouble());
                    // Items still on the ground plus items held must exactly equal the saved
                    // inventory, which proves nothing was lost or added while the run was paused.
                    List<ItemEntity> remaining = drops(sp);
                    List<ItemStack> all = new ArrayList<>(stacks(sp));
                    all.addAll(remaining.stream().map(ItemEntity::m_32055_).toList());
                    require(count(all,false).equals(savedCounts)
                            && count(all,true).equals(savedTags),
                        "Saved pickup lost or added supplies/item data");
                    require(data.karma()==0 && data.reputation().experience()==0
                            && !data.fractured() && data.bleeding()==0,
                        "Saved new life changed");
                    // The path is computed on the server thread, and the client-side fields are
                    // set on the client thread.
                    List<Vec3> nodes = pathToPickup(sp, remaining);
                    mc.execute(() -> { initial=savedCounts; initialTags=savedTags;
                        CYCLES.addAll(entries); cycle=CYCLES.get(1); path=nodes;
                        pathIndex=0; pickupTrips=0;
                        PROOF.put("savedTent", coords(tent));
                        PROOF.put("resumedSavedPickup", true); next(6); });
                    return;
                }
                // The test needs at least one found item to track through death.
                require(!counts.isEmpty(), "No found supplies to test");
                // Reload mode only checks that the inventory, item data and life matched the
                // passed report's final state, then finishes without dying.
                if (RELOAD) {
                    JsonObject previous = report(OUT.resolve("result.json"));
                    require(previous.get("passed").getAsBoolean(),
                        "Previous death acceptance did not pass");
                    require(counts.equals(jsonCounts(previous.getAsJsonObject("finalInventory"))),
                        "Inventory changed or starter kit repeated after reload");
                    require(tags.equals(jsonCounts(previous.getAsJsonObject("finalItemTags"))),
                        "Item data changed after reload");
                    require(data.lifeInitialized() && data.karma()==0 && data.reputation().experience()==0,
                        "Life/reputation changed after reload");
                    require(level.m_45786_(sp), "Reload position intersects terrain");
                    mc.execute(() -> { initial=counts; initialTags=tags;
                        PROOF.put("reloadPassed", true); PROOF.put("savedTent", coords(tent));
                        finish(null); }); return;
                }
                // A normal run walks away from the tent before dying, so the drops land somewhere
                // the respawn has to walk back to.
                List<Vec3> nodes = findDeathPath(sp);
                mc.execute(() -> { initial=counts; initialTags=tags; path=nodes;
                    pathIndex=0; PROOF.put("savedTent", coords(tent)); next(1); });
            });
        } else if (phase == 1 && walk()) { next(2);
        } else if (phase == 2 && ticks > 10) {
            // Each death starts a new cycle; the per-death state is cleared first so later checks
            // see only this death's events.
            cycle = new LinkedHashMap<>(); CYCLES.add(cycle); pickupTrips = 0;
            capturedDrops = null; respawnEventInventory = null; next(3); server(sp -> {
            // Non-zero karma 75, experience 300, a fracture and bleeding 2 are seeded only so that
            // the reset after respawn can be seen.
            LastDaysPlayerData data = data(sp); data.setKarma(75); data.reputation().addExperience(300);
            data.setFractured(true); data.setBleeding(2);
            Map<String,Integer> before=count(stacks(sp),false), tags=count(stacks(sp),true);
            require(before.equals(initial) && tags.equals(initialTags), "Supplies changed before death");
            oldPlayer=sp; deathPoint=sp.m_20182_(); int rank=SurvivalRanks.rank(data.reputation().experience());
            // The call gets Float.MAX_VALUE as its amount; it must succeed and the player must
            // then be reported dead for died to be true.
            boolean died=sp.m_6469_(sp.m_269291_().m_287172_(),Float.MAX_VALUE)&&sp.m_21224_();
            // deathDrops fills capturedDrops during the call above on this same thread, so a null
            // here means no drop event fired for this player.
            require(died&&capturedDrops!=null,"Real death did not produce a drop event");
            // The drops must match the pre-death inventory both by count and by item data once the
            // death tags are removed.
            Map<String,Integer> q=count(capturedDrops.stream().map(ItemEntity::m_32055_).toList(),false), qTags=count(capturedDrops.stream().map(ItemEntity::m_32055_).toList(),true);
            long now=sp.m_284548_().m_7654_().m_129783_().m_46467_();
            // Each drop needs a death batch entry, an expiry later than the current game time and
            // a lifespan equal to the rule's minutes times 1200; for example 5 minutes gives 6000.
            boolean timed=capturedDrops.stream().allMatch(d->d.m_32055_().m_41783_()!=null&&
                d.m_32055_().m_41783_().m_128403_("LastDaysDeathBatch")&&
                d.m_32055_().m_41783_().m_128454_("LastDaysDeathExpires")>now&&
                d.lifespan==sp.m_284548_().m_46469_().m_46215_(LastDaysRules.DEATH_LOOT_MINUTES)*1200);
            require(q.equals(initial)&&qTags.equals(initialTags),"Death event lost or duplicated items/item data"); require(timed,"Death expiry/lifetime missing");
            mc.execute(() -> { cycle.put("beforeInventory", before); cycle.put("beforeRank", rank);
                cycle.put("beforeKarma",75); cycle.put("deathPoint", List.of(deathPoint.f_82479_,deathPoint.f_82480_,deathPoint.f_82481_));
                cycle.put("serverDied", died); cycle.put("droppedInventory", q);
                cycle.put("dropItemTagsPreserved", true); cycle.put("expiryConfigured", true); });
            });
        } else if (phase == 3 && mc.f_91080_ instanceof DeathScreen && ticks > 30 && cycle.containsKey("droppedInventory")) { cycle.put("deathScreenSeen", true); pendingCapture="death-"+CYCLES.size(); next(4);
        } else if (phase == 4 && pendingCapture == null && mc.f_91080_ instanceof DeathScreen screen) {
            // Finds the active button whose label equals the translated respawn text and presses
            // it, as a player would.
            for (GuiEventListener child : screen.m_6702_())
                if (child instanceof Button b && b.f_93623_
                    && b.m_6035_().getString().equals(Component.m_237115_("deathScreen.respawn").getString())) {
                    cycle.put("respawnButtonUsed", true); b.m_5691_(); next(5); break;
                }
        } else if (phase == 5 && mc.f_91074_.m_6084_() && !(mc.f_91080_ instanceof DeathScreen) && ticks > 30) {
            // The client's mirrored stats must already show the reset life, not only the server's
            // copy.
            if (ClientPlayerData.karma()!=0
                    || ClientPlayerData.reputationExperience()!=0
                    || ClientPlayerData.fractured()
                    || ClientPlayerData.bleeding()!=0) {
                finish("Client retained old life stats after respawn"); return; }
            cycle.put("clientLifeReset", true); next(12); server(sp -> { ServerLevel level=sp.m_284548_(); LastDaysPlayerData data=data(sp);
            // atTent also requires a distance value under 36 from the tent's centre.
            Map<String,Integer> empty=count(stacks(sp),false); boolean atTent=tent.equals(sp.m_8961_())&&sp.m_20238_(Vec3.m_82512_(tent))<36;
            require(sp!=oldPlayer&&atTent&&level.m_45786_(sp),"Actual respawn did not create a safe player near the tent");
            // The inventory recorded by the respawn event must exist and be empty, so no starter
            // kit was given again and no equipment was kept.
            require(respawnEventInventory != null && respawnEventInventory.isEmpty(),
                "Respawn event repeated the starter kit or retained equipment");
            // Inventory plus ground drops must still add up to the starting supplies.
            List<ItemStack> all=new ArrayList<>(stacks(sp)); all.addAll(drops(sp).stream().map(ItemEntity::m_32055_).toList());
            require(count(all,false).equals(initial)&&count(all,true).equals(initialTags),"Respawn lost/duplicated gear or granted a second starter kit");
            require(data.lifeInitialized()&&data.karma()==0&&data.reputation().experience()==0&&!data.fractured()&&data.bleeding()==0,"New life retained reputation/trauma"); require(data.spawnGraceTicks()>0,"Respawn protection absent");
            // The path back to the recorded death point is computed before switching to phase 6.
            List<Vec3> nodes=pathTo(sp,BlockPos.m_274446_(deathPoint)); mc.execute(() -> { cycle.put("safeTentRespawn", true); cycle.put("newServerPlayer",true); cycle.put("respawnInventory", empty); cycle.put("karmaAfter", 0); cycle.put("rankAfter", 0); cycle.put("traumaReset", true); cycle.put("lifeInitialized", true); cycle.put("spawnProtection", true); cycle.put("starterKitStillEnabled", true); path=nodes; pathIndex=0; next(6); }); });
        } else if (phase == 6 && walk()) { next(7);
        } else if (phase == 7 && ticks > 40) { next(13); server(sp -> { Map<String,Integer> q=count(stacks(sp),false),qTags=count(stacks(sp),true); List<ItemEntity> d=drops(sp); if(!d.isEmpty()){ require(++pickupTrips<=12,"Too many pickup trips"); List<Vec3> nodes=pathToPickup(sp,d); mc.execute(()->{ path=nodes; pathIndex=0; next(6); }); return; }
            // Everything picked up must equal the starting supplies, and no marked drop may remain
            // nearby.
            require(q.equals(initial)&&qTags.equals(initialTags),"Walking pickup lost or duplicated supplies/item data"); require(drops(sp).isEmpty(),"Death loot remained after pickup");
            // Picked-up stacks must no longer carry either death tag.
            require(stacks(sp).stream().allMatch(s->s.m_41783_()==null||!s.m_41783_().m_128441_("LastDaysDeathBatch")&&!s.m_41783_().m_128441_("LastDaysDeathExpires")),"Pickup retained death expiry tags"); mc.execute(() -> { cycle.put("recoveredInventory", q); cycle.put("recoveredItemTagsPreserved", true); cycle.put("remainingDrops", 0); cycle.put("pickupExpiryTagsRemoved", true);
            // After the first cycle the run goes back to phase 2 for a second death; after the
            // second it stores the final inventory and asks for the last screenshot.
            if (CYCLES.size() < 2) next(2); else { PROOF.put("finalInventory", q); PROOF.put("finalItemTags", qTags); pendingCapture="recovered"; next(8); } }); });
        } else if (phase == 8 && pendingCapture == null) finish(null);
    }

    /**
     * Lowest priority makes this handler run after handlers with higher priority, so the recorded
     * inventory includes anything they add on respawn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (!ENABLED || finished || RELOAD
                || !(event.getEntity() instanceof ServerPlayer player)
                || !player.m_20148_().equals(playerId)) return;
        Map<String,Integer> inventory = count(stacks(player), false);
        respawnEventInventory = inventory;
        Minecraft.m_91087_().execute(() -> cycle.put("respawnEventInventory", inventory));
    }

    @SubscribeEvent
    public static void deathDrops(LivingDropsEvent event) {
        if (ENABLED && !finished && !RELOAD
                && event.getEntity() instanceof ServerPlayer player
                && player.m_20148_().equals(playerId)) capturedDrops = event.getDrops();
    }

    /**
     * The drops list is sorted in place, nearest to the player first, and the first drop with a
     * solvable path decides the route.
     */
    private static List<Vec3> pathToPickup(ServerPlayer player, List<ItemEntity> drops) {
        drops.sort(Comparator.comparingDouble(player::m_20280_));
        for (ItemEntity drop: drops) {
            List<BlockPos> contacts = new ArrayList<>();
            // Tries the 27 blocks in a 3×3×3 cube around the drop's block.
            for(int x=-1;x<=1;x++)for(int z=-1;z<=1;z++)for(int y=-1;y<=1;y++){
                BlockPos candidate=drop.m_20183_().m_7918_(x,y,z);
                // A candidate counts as a contact spot when a player-sized box at its centre,
                // widened by 0.8 horizontally and 0.4 vertically, overlaps the drop's box and the
                // spot passes SpawnSafety.
                AABB contactBox=EntityType.f_20532_.m_20680_()
                    .m_20393_(Vec3.m_82539_(candidate))
                    .m_82377_(.8,.4,.8);
                if (contactBox.m_82381_(drop.m_20191_())
                        && SpawnSafety.safeAt(player.m_284548_(), candidate)) contacts.add(candidate);
            }
            // Contact spots nearest the drop are tried first; a spot whose path fails moves on to
            // the next one, and then to the next drop.
            contacts.sort(Comparator.comparingDouble(c -> Vec3.m_82539_(c)
                .m_82557_(drop.m_20182_())));
            for (BlockPos contact: contacts)
                try { return pathTo(player, contact); } catch(IllegalStateException ignored) {}
        }
        throw new IllegalStateException("No safe loaded walking pickup path");
    }

    /**
     * Searches square rings of radius 8 to 12 around the tent in steps of 2, for example radius 8
     * gives x and z in -8, -6, …, 8, and returns the first safe target that has a path.
     */
    private static List<Vec3> findDeathPath(ServerPlayer player) {
        for (int radius=8; radius<=12; radius++) for (int x=-radius; x<=radius; x+=2)
            for (int z=-radius; z<=radius; z+=2) {
                // Keeps only points on the ring's edge, not the points inside it.
                if(Math.max(Math.abs(x),Math.abs(z))!=radius) continue;
                BlockPos target=tent.m_7918_(x,0,z);
                if(target.m_123331_(tent)<64||!SpawnSafety.safeAt(player.m_284548_(),target)) continue;
                try { return pathTo(player,target); } catch(IllegalStateException ignored) {}
            }
        throw new IllegalStateException("No loaded natural death route away from tent");
    }

    /**
     * Plans a route with the navigation of a temporary survivor NPC placed at the player's
     * position and turns its nodes into walk targets; the finally block always discards the probe,
     * even when planning throws.
     */
    static List<Vec3> pathTo(ServerPlayer player, BlockPos target) {
        ServerLevel level = player.m_284548_();
        HumanNpc probe = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(level);
        try {
            probe.m_146884_(player.m_20182_());
            probe.m_6853_(true);
            net.minecraft.world.level.pathfinder.Path route =
                probe.m_21573_().m_7864_(target, 0);
            // When the far target is not reachable yet, take the first solvable
            // partial route along the straight direction towards it.
            if ((route == null || !route.m_77403_())
                    && player.m_20238_(Vec3.m_82539_(target)) > 64) {
                Vec3 direction =
                    Vec3.m_82539_(target)
                        .m_82546_(player.m_20182_()).m_82541_();
                // Intermediate targets 6, 4, 8 and then 2 blocks along the straight line are tried
                // in that order, skipping unsafe blocks, and the first usable partial route
                // replaces the failed one.
                for (int step : new int[]{6, 4, 8, 2}) {
                    BlockPos intermediate = BlockPos.m_274446_(player.m_20182_().m_82549_(direction.m_82490_(step)));
                    if (!SpawnSafety.safeAt(level, intermediate)) continue;
                    net.minecraft.world.level.pathfinder.Path partial =
                        probe.m_21573_().m_7864_(intermediate, 0);
                    if (partial != null && partial.m_77403_()) { route = partial; break; }
                }
            }
            require(route != null && route.m_77403_(), "No loaded native path to " + target);
            List<Vec3> nodes = new ArrayList<>();
            // Each node becomes the centre of its block in x and z, with y taken from the walk
            // evaluator's floor height at that block.
            for (int index=0; index<route.m_77398_(); index++) {
                Node node = route.m_77375_(index);
                nodes.add(new Vec3(node.f_77271_ + .5,
                    WalkNodeEvaluator.m_77611_(
                        level, new BlockPos(node.f_77271_, node.f_77272_, node.f_77273_)), node.f_77273_ + .5));
            }
            return nodes;
        } finally { probe.m_146870_(); }
    }

    /**
     * Steers the local player one step per call by setting yaw and key states; it returns true
     * only after the last node, when the keys are released.
     */
    private static boolean walk() {
        Minecraft mc=Minecraft.m_91087_();
        if(pathIndex>=path.size()){stopMoving();return true;}
        Vec3 delta=path.get(pathIndex).m_82546_(mc.f_91074_.m_20182_());
        // A node counts as reached within 0.18 horizontally and 0.65 vertically; for example a
        // delta of (0.1, 0.3, 0.1) has a horizontal distance of about 0.141, so the index moves
        // on.
        if(Math.hypot(delta.f_82479_,delta.f_82481_)<.18&&Math.abs(delta.f_82480_)<.65){pathIndex++;return false;}
        // The yaw is atan2(-dx, dz) in degrees: a target straight along +z gives 0°, and one along
        // -x gives 90°.
        mc.f_91074_.m_146922_((float)Math.toDegrees(Math.atan2(-delta.f_82479_,delta.f_82481_)));mc.f_91074_.m_146926_(0);
        mc.f_91066_.f_92085_.m_7249_(true);
        // The second key is held only when the first player check passes, the next node is more
        // than 0.65 higher and it is within 1.5 horizontally.
        mc.f_91066_.f_92089_.m_7249_(mc.f_91074_.m_20096_()&&delta.f_82480_>.65&&Math.hypot(delta.f_82479_,delta.f_82481_)<1.5);return false;
    }

    /**
     * Only living item entities within 32 blocks of the death point that still carry the death
     * batch entry count as remaining loot.
     */
    private static List<ItemEntity> drops(ServerPlayer player){
        return player.m_284548_().m_6443_(ItemEntity.class, new AABB(BlockPos.m_274446_(deathPoint)).m_82400_(32),
            d->d.m_6084_()&&d.m_32055_().m_41783_()!=null&&d.m_32055_().m_41783_().m_128403_("LastDaysDeathBatch"));}
    private static LastDaysPlayerData data(ServerPlayer p){
        return p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(()->new IllegalStateException("Missing player data"));}
    /**
     * Collects every non-empty inventory slot plus the mod's extra equipment slots, because both
     * must survive death and pickup.
     */
    static List<ItemStack> stacks(ServerPlayer p){List<ItemStack>out=new ArrayList<>();
        for(int i=0;i<p.m_150109_().m_6643_();i++)if(!p.m_150109_().m_8020_(i).m_41619_())out.add(p.m_150109_().m_8020_(i));
        LastDaysPlayerData data=data(p); for(int i=0;i<LastDaysPlayerData.EQUIPMENT_SLOT_COUNT;i++)
            if(!data.getExtraStack(i).m_41619_())out.add(data.getExtraStack(i));return out;}
    /**
     * Adds up stack sizes per registry id into a sorted map; for example stacks of 3 and 5 of one
     * item give 8.
     */
    static Map<String,Integer> count(List<ItemStack> stacks,boolean tagged){Map<String,Integer>count=new TreeMap<>();for(ItemStack stack:stacks){
        // Tagged keys add a copy of the stack's tag with both death tags removed, so a drop whose
        // only tag entries were those gets the same "{}" key as an untagged stack.
        String key=BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();if(tagged){CompoundTag tag=stack.m_41783_()==null?new CompoundTag():stack.m_41783_().m_6426_();
            tag.m_128473_("LastDaysDeathBatch");tag.m_128473_("LastDaysDeathExpires");key+=" "+tag;}
        count.merge(key,stack.m_41613_(),Integer::sum);}return count;}
    /**
     * A missing report becomes an IllegalStateException, which the callers turn into a failed run.
     */
    private static JsonObject report(Path path){try{return JsonParser.parseString(Files.readString(path)).getAsJsonObject();}catch(IOException e){throw new IllegalStateException("Missing report "+path,e);}}
    /**
     * Reads each stored count back as an int so it can be compared with the maps made by count.
     */
    private static Map<String,Integer> jsonCounts(JsonObject json){Map<String,Integer>out=new TreeMap<>();json.entrySet().forEach(e->out.put(e.getKey(),e.getValue().getAsInt()));return out;}
    private static List<Integer>coords(BlockPos p){return List.of(p.m_123341_(),p.m_123342_(),p.m_123343_());} private static void require(boolean c,String m){if(!c)throw new IllegalStateException(m);}
    /**
     * Runs the work on the server thread for the player found by playerId; any exception is sent
     * back to the client thread as a failed finish.
     */
    private static void server(Consumer<ServerPlayer> work){Minecraft mc=Minecraft.m_91087_();mc.m_91092_().execute(()->{try{work.accept(mc.m_91092_().m_6846_().m_11259_(playerId));}catch(Exception e){mc.execute(()->finish(e.toString()));}});}
    /**
     * Every phase change resets the per-phase tick counter that the timeout and the waits use.
     */
    private static void next(int value){phase=value;ticks=0;}private static void stopMoving(){Minecraft mc=Minecraft.m_91087_();mc.f_91066_.f_92085_.m_7249_(false);mc.f_91066_.f_92089_.m_7249_(false);}
    /**
     * Saves the pending screenshot; when a screen is open it captures only on calls where gui is
     * true, and clearing pendingCapture lets the waiting phase continue.
     */
    public static void rendered(boolean gui){if(!ENABLED||finished||pendingCapture==null||(Minecraft.m_91087_().f_91080_!=null&&!gui))return;
        try{Files.createDirectories(OUT);try(NativeImage image=Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())){image.m_85066_(OUT.resolve(pendingCapture+".png"));}pendingCapture=null;}catch(Exception e){finish("Capture failed: "+e);}}
    /**
     * Runs only once; it records pass or the error, the phase reached, the totals and all cycles,
     * writes result.json or reload-result.json, and makes its final client call even when writing
     * the report fails.
     */
    private static void finish(String error){if(finished)return;finished=true;stopMoving();Minecraft mc=Minecraft.m_91087_();try{Files.createDirectories(OUT);
        PROOF.put("passed",error==null);PROOF.put("error",error);PROOF.put("phase",phase);PROOF.put("clientTicks",totalTicks);
        PROOF.put("initialInventory",initial);PROOF.put("initialItemTags",initialTags);PROOF.put("cycles",CYCLES);
        PROOF.put("method", RELOAD ? "Reload saved real death/respawn acceptance; no items added" :
            "Found city supplies and saved owned tent; native walking, real server deaths, visible respawn button and walking pickup; karma/rank/trauma seeded solely to verify life reset; no item injection, teleport or terrain clearing");
        Files.writeString(OUT.resolve(RELOAD ? "reload-result.json" : "result.json"),new GsonBuilder().setPrettyPrinting().create().toJson(PROOF));
        }catch(Exception e){LastDaysMod.LOGGER.error("Death acceptance report failed",e);}mc.m_91395_();}
}
