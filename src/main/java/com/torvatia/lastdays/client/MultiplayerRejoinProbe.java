/*
 * Runs a saved-world LAN rejoin check as a per-tick state machine. The same class plays either the
 * host or the guest, depending on the role string passed to tick. The two processes coordinate
 * only through JSON files in a shared directory. The host publishes a port in
 * rejoin-host-ready.json, the guest connects and records what it sees in
 * rejoin-guest-observed.json, and the host's server thread audits that into
 * rejoin-server-audit.json, which the guest then checks. All state is static: a phase number, a
 * tick counter that restarts on every phase change, and a finished latch that stops all work after
 * the first success or failure.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.WorldSettings;
import com.torvatia.lastdays.menu.StorageBlockMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

public final class MultiplayerRejoinProbe {
    /**
     * Current step of the state machine. Host and guest use the same numbers with different
     * meanings.
     */
    private static int phase;
    /**
     * Counts ticks since the last phase change. It serves both as a settle delay before acting and
     * as the per-phase timeout.
     */
    private static int ticks;
    /**
     * Once set, tick returns immediately, so only one outcome is ever reported.
     */
    private static boolean finished;
    private static Path out;
    private static String role;
    private static Consumer<Map<String, Object>> success;
    private static Consumer<String> failure;

    private MultiplayerRejoinProbe(){}

    /**
     * Called every client tick. The role, directory and callbacks are reassigned on every call, so
     * the latest arguments always win. Any exception thrown on this thread is reported through
     * fail.
     */
    public static void tick(String launchRole, Path directory, Consumer<Map<String, Object>> ok, Consumer<String> ko){
        if(finished) return;
        role = launchRole; out = directory; success = ok; failure = ko;
        try { advance(); } catch (Exception error) { fail(error.toString()); }
    }

    private static void advance() throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        ticks++;
        // Because next resets ticks, the 2400-tick limit applies to each phase separately, not to
        // the whole run.
        require(ticks < 2400, "Native rejoin timeout at "+role+" phase "+phase);
        // Logs progress every 200 ticks while waiting.
        if(ticks % 200 == 0) LastDaysMod.LOGGER.info("Native rejoin role={} phase={} screen={} player={}",
                role,phase,mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getSimpleName(),mc.f_91074_!=null);
        if(role.equals("guest")) { guest(); return; }
        // Host phase 0 waits over 40 ticks and for the world settings to arrive before checking
        // the earlier run's results.
        if(phase == 0 && ticks > 40 && ClientWorldSettings.received()) {
            JsonObject prior = read("host-result.json");
            // Both the overall result and its loot section from the previous run must have passed,
            // since they supply the expected UUIDs, inventories and slots.
            require(prior.get("passed").getAsBoolean() && prior.getAsJsonObject("loot").get("passed").getAsBoolean(),
                    "Prior native loot pair required");
            require(ClientWorldSettings.canEdit() && ClientWorldSettings.integer("thirstRate") == 5
                    && !ClientWorldSettings.bool("destruction"), "Saved owner rules changed");
            IntegratedServer host = mc.m_91092_(); host.m_129985_(false);
            // This port is the one passed to the LAN publication call below and handed to the
            // guest through the ready file.
            int port = HttpUtil.m_13939_();
            require(host.m_7386_(GameType.SURVIVAL, false, port), "Saved LAN publication failed");
            require(!host.m_6846_().m_11316_(),"LAN granted general cheats");
            // The ready file is written before the phase advances, so the guest never sees a
            // phase-1 host without a port.
            write("rejoin-host-ready.json", Map.of("port",port)); next(1);
        } else if(phase == 1 && Files.isRegularFile(out.resolve("rejoin-guest-observed.json"))) {
            // The phase moves to 2 before the server task is queued, so later ticks do not queue
            // it again. Phase 2 has no branch, so the host just waits while the timeout keeps
            // counting.
            next(2); mc.m_91092_().execute(() -> {
                try {
                    IntegratedServer server=mc.m_91092_(); ServerLevel worldLevel=server.m_129783_();
                    ServerPlayer host=server.m_6846_().m_11255_("LDHost"),guest=server.m_6846_().m_11255_("LDGuest");
                    JsonObject prior=read("host-result.json"), loot=prior.getAsJsonObject("loot"),observed=read("rejoin-guest-observed.json");
                    require(host!=null&&guest!=null&&guest.f_8906_!=null&&!(guest instanceof FakePlayer),"Rejoined real guest required");
                    require(guest.m_20148_().toString().equals(prior.get("guestUuid").getAsString())
                            &&host.m_20148_().toString().equals(prior.get("hostUuid").getAsString()),"Profile identity changed on rejoin");
                    require(WorldSettings.canEdit(host)&&!WorldSettings.canEdit(guest),"Saved world guest gained edit rights");
                    Map<String,Integer> hostInventory=SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(host),true),
                            guestInventory=SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(guest),true);
                    // Each inventory must match the counts saved by the earlier run. The guest's
                    // inventory must also match what the guest client observed, so server, save
                    // and client all agree.
                    require(hostInventory.equals(MultiplayerLootProbe.counts(loot.getAsJsonObject("hostInventoryWithTags")))
                            &&guestInventory.equals(MultiplayerLootProbe.counts(loot.getAsJsonObject("guestInventoryWithTags"))),
                            "Rejoin lost/duplicated saved inventories or starter kit");
                    require(guestInventory.equals(MultiplayerLootProbe.counts(observed.getAsJsonObject("inventoryWithTags"))),
                            "Rejoined native guest inventory not synchronized");
                    require(worldLevel.m_46805_(MultiplayerLootProbe.TARGET)
                            &&worldLevel.m_7702_(MultiplayerLootProbe.TARGET) instanceof StorageBlockEntity,"Saved city container not loaded");
                    StorageBlockEntity container=(StorageBlockEntity)worldLevel.m_7702_(MultiplayerLootProbe.TARGET);
                    // An unchanged loot cycle shows the container was not rerolled when it
                    // reloaded.
                    require(container.isWorldContainer()&&container.lootCycle()==loot.get("finalCycle").getAsLong(),"Container origin/cycle changed on rejoin");
                    // This is an identity comparison. The guest's open menu must wrap the very
                    // inventory object held by the loaded block entity.
                    require(guest.f_36096_ instanceof StorageBlockMenu&&guest.f_36096_.m_38853_(0).f_40218_==container.inventory(),
                            "Guest did not reopen the real saved container");
                    List<String> slots=MultiplayerLootProbe.serverSlots(container);
                    // The server's slot list must equal both the final slots saved earlier and the
                    // slots the guest read from its open menu.
                    require(slots.equals(strings(loot.getAsJsonArray("finalSlots")))&&slots.equals(strings(observed.getAsJsonArray("remainingSlots"))),
                            "Native reopen rerolled or desynchronized remaining loot");
                    Map<String,Object> audit=Map.of("passed",true,"sameGuestUuid",true,"twoRealConnections",true,
                            "guestInventoryWithTags",guestInventory,"hostInventoryWithTags",hostInventory,"remainingSlots",slots,
                            "cycle",container.lootCycle(),"noRepeatedStarter",true,"guestCanEdit",false);
                    // The audit write and phase change run on the client thread, because the
                    // static state is otherwise only touched from client ticks. Errors from the
                    // server task are sent back to that thread as well.
                    mc.execute(() -> {
                        try { write("rejoin-server-audit.json",audit); next(3); } catch(Exception e){fail(e.toString());}
                    });
                } catch(Exception e){mc.execute(()->fail(e.toString()));}
            });
        } else if(phase == 3 && Files.isRegularFile(out.resolve("rejoin-guest-result.json"))) {
            // The guest's result file must report a pass before the host moves to the disconnect
            // check.
            require(read("rejoin-guest-result.json").get("passed").getAsBoolean(),"Rejoined guest failed"); next(4);
        } else if(phase == 4 && ticks > 40) {
            // Phase 5 has no branch. The host idles there until the server task calls finish or
            // fail.
            next(5); mc.m_91092_().execute(() -> {
                try {
                    // The guest must no longer appear in the player list, which confirms it
                    // disconnected after finishing.
                    require(mc.m_91092_().m_6846_().m_11255_("LDGuest")==null,"Rejoined guest did not disconnect");
                    JsonObject audit=read("rejoin-server-audit.json");
                    mc.execute(() -> finish(Map.of("passed",true,"serverAudit",audit,"guestDisconnected",true,
                            "method","Fresh independent native JVMs on the saved LAN world; no fixture teleport, item injection or preset reset; actual guest reopen and synchronized saved inventory")));
                } catch(Exception e){mc.execute(()->fail(e.toString()));}
            });
        }
    }

    private static void guest() throws Exception {
        Minecraft mc=Minecraft.m_91087_();
        // The guest waits on the title screen with no other screen pending until the host's ready
        // file appears.
        if(phase==0&&ticks>40&&mc.f_91080_ instanceof TitleScreen&&mc.m_91265_()==null
                &&Files.isRegularFile(out.resolve("rejoin-host-ready.json"))) {
            // Connects over loopback using the port the host wrote.
            String address="127.0.0.1:"+read("rejoin-host-ready.json").get("port").getAsInt();
            ConnectScreen.m_278792_(mc.f_91080_,mc,ServerAddress.m_171864_(address),new ServerData("Owned saved LAN",address,true),false);
            next(1);
        } else if(phase==1&&mc.f_91074_!=null&&mc.f_91073_!=null&&ClientWorldSettings.received()&&ticks>40) {
            // With no integrated server in this process and the expected profile name, the client
            // is confirmed as a separate remote connection.
            require(mc.m_91092_()==null&&mc.f_91074_.m_36316_().getName().equals("LDGuest"),"Guest is not separate remote client");
            require(!ClientWorldSettings.canEdit()&&!ClientWorldSettings.bool("destruction")&&ClientWorldSettings.integer("thirstRate")==5,"Rejoined guest rules changed");
            JsonObject prior=read("host-result.json");
            require(mc.f_91074_.m_20148_().toString().equals(prior.get("guestUuid").getAsString()),"Native guest UUID changed");
            require(MultiplayerLootProbe.clientInventory().equals(MultiplayerLootProbe.counts(
                            prior.getAsJsonObject("loot").getAsJsonObject("guestInventoryWithTags"))),
                    "Native guest duplicated/lost inventory or starter kit");
            BlockPos target=MultiplayerLootProbe.TARGET;
            // The target must be loaded and within the distance threshold of the player before any
            // ray cast.
            require(mc.f_91073_.m_46805_(target)&&mc.f_91074_.m_20238_(Vec3.m_82512_(target))<16,"Guest saved city position lost");
            Vec3 point=Vec3.m_82528_(target).m_82549_(mc.f_91073_.m_8055_(target)
                    .m_60808_(mc.f_91073_,target).m_83215_().m_82399_());
            // Extends the ray a short way past the aim point, away from the eye, so the cast ends
            // beyond the block surface instead of stopping short of it.
            Vec3 reachEnd=point.m_82549_(point.m_82546_(mc.f_91074_.m_146892_()).m_82541_().m_82490_(.2));
            BlockHitResult hit=mc.f_91073_.m_45547_(new ClipContext(mc.f_91074_.m_146892_(),reachEnd,
                    ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,mc.f_91074_));
            // The cast must hit a block at exactly the target position, and within the reach
            // threshold from the eye.
            require(hit.m_6662_()==HitResult.Type.BLOCK&&hit.m_82425_().equals(target)
                            &&hit.m_82450_().m_82557_(mc.f_91074_.m_146892_())<20.25,"Saved medical container unreachable on rejoin");
            // Interacts with the hit block using the main hand, then waits in phase 2 for the menu
            // to open.
            mc.f_91072_.m_233732_(mc.f_91074_,InteractionHand.MAIN_HAND,hit); next(2);
        } else if(phase==2&&ticks>30&&mc.f_91074_.f_36096_ instanceof StorageBlockMenu) {
            java.util.ArrayList<String> slots=new java.util.ArrayList<>();
            // Reads the first nine slots of the open menu as fingerprints, in order. The host
            // compares these against its own slot list.
            for(int slot=0;slot<9;slot++) slots.add(MultiplayerLootProbe.fingerprint(mc.f_91074_.f_36096_.m_38853_(slot).m_7993_()));
            write("rejoin-guest-observed.json",Map.of("inventoryWithTags",MultiplayerLootProbe.clientInventory(),"remainingSlots",slots));
            MultiplayerSettingsLiveRegression.capture("guest-rejoined-container"); next(3);
        } else if(phase==3&&ticks>20&&Files.isRegularFile(out.resolve("rejoin-server-audit.json"))) {
            require(read("rejoin-server-audit.json").get("passed").getAsBoolean(),"Saved server audit failed");
            mc.f_91074_.m_6915_(); finish(Map.of("passed",true,"remoteClient",true,"sameUuid",true,
                    "savedInventoryReceived",true,"savedContainerReopened",true,"noRepeatedStarter",true,"guestCanEdit",false));
        }
    }

    /**
     * Converts a JSON array of strings into a list in its original order.
     */
    private static List<String> strings(JsonArray array){ArrayList<String> out=new ArrayList<>();array.forEach(value->out.add(value.getAsString()));return out;}
    /**
     * Reads a JSON file from the shared directory and parses it as an object. A missing or
     * malformed file throws, which ends the run through fail.
     */
    private static JsonObject read(String name)throws Exception{return JsonParser.parseString(Files.readString(out.resolve(name))).getAsJsonObject();}
    /**
     * Writes to a temporary file first and then moves it into place atomically. The other process
     * polls with isRegularFile, so it never reads a half-written file. If the filesystem cannot
     * move atomically, the move throws.
     */
    private static void write(String name,Object value)throws Exception{Path temp=out.resolve(name+".tmp");Files.writeString(temp,new GsonBuilder().setPrettyPrinting().create().toJson(value));Files.move(temp,out.resolve(name),java.nio.file.StandardCopyOption.REPLACE_EXISTING,java.nio.file.StandardCopyOption.ATOMIC_MOVE);}
    /**
     * Resetting ticks here makes every phase's delays and timeout start from zero.
     */
    private static void next(int value){phase=value;ticks=0;}
    private static void require(boolean value,String text){if(!value)throw new IllegalStateException(text);}
    /**
     * Only the first failure is reported. Later ones are ignored because of the latch.
     */
    private static void fail(String text){if(finished)return;finished=true;failure.accept(text);}
    /**
     * Sets the latch before notifying, so later ticks stop immediately.
     */
    private static void finish(Map<String,Object> value){finished=true;success.accept(value);}
}
