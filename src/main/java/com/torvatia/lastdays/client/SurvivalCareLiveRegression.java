/*
 * Drives a scripted client-side regression of egg cooking and splint treatment, one step per
 * client tick, and writes a JSON report. tick() moves a phase counter from 0 to 13. Each phase
 * waits for a tick threshold or a condition, acts through client controls or a task queued on the
 * integrated server, then calls next(). Static fields carry state between phases: the fire
 * position, the counters and the PROOF map. finish() runs once, writes result.json under OUT and
 * calls m_91395_. Nothing runs unless the lastdays.survivalCareLiveRegression property is true.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.gameplay.CampfireFuel;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SurvivalCareLiveRegression {
    /**
     * Both flags are read once at class load from JVM system properties. FIXTURE switches to a
     * seeded fire and seeded supplies, and ENABLED gates tick() entirely.
     */
    private static final boolean FIXTURE = Boolean.getBoolean("lastdays.survivalCareFixtureRegression");
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.survivalCareLiveRegression");
    /**
     * Report directory, resolved against the working directory unless
     * lastdays.survivalCareCaptureDir is set.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.survivalCareCaptureDir", "../survival-care-live-captures"));
    /**
     * Insertion-ordered, so result.json lists proof entries in the order the phases recorded them,
     * followed by the summary keys finish() adds.
     */
    private static final Map<String, Object> PROOF = new LinkedHashMap<>();
    private static BlockPos fire;
    /**
     * ticks counts within the current phase and is reset by next(). totalTicks keeps counting
     * across phases and is only reported.
     */
    private static int phase, ticks, totalTicks;
    private static boolean finished, fixtureReady;
    /**
     * Inventory snapshot taken in phase 0, after any fixture is in place. It is null in the report
     * if the run ends before that.
     */
    private static Map<String, Integer> initial;

    private SurvivalCareLiveRegression() {}

    public static void tick() {
        if (!ENABLED || finished) return;
        Minecraft mc = Minecraft.m_91087_();
        // Until a player, a level and an integrated server all exist, the method returns without
        // counting ticks.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
        String name = mc.m_91092_().m_129843_(LevelResource.f_78182_)
            .toAbsolutePath().normalize().getFileName().toString();
        // Stops with an error as soon as the save folder name differs from the expected acceptance
        // world, before any phase acts.
        if (!name.equals(FIXTURE ? "LastDays Gameplay Regression" : "LastDays Survival Acceptance")) {
            finish("Refused non-acceptance world"); return;
        }
        mc.f_91066_.f_92126_ = false;
        // Because next() resets ticks, this is a per-phase limit of 600 ticks. For example, phase
        // 4 fails if the egg is not flagged cooked within 600 ticks of the restart.
        if (++ticks > 600) { finish("Care timed out at phase " + phase + " inventory="
            + SurvivalRouteLiveRegression.inventory(mc.f_91074_.m_150109_().f_35974_)); return; }
        totalTicks++;

        if (phase == 0 && ticks > 40) {
            if (FIXTURE && !fixtureReady) {
                // next(20) parks the run in phase 20, which no branch handles, so tick() idles
                // while the server task runs. The task's final mc.execute sets fixtureReady and
                // returns to phase 0, which proceeds after another 40 ticks.
                next(20); mc.m_91092_().execute(() -> {
                    IntegratedServer server = mc.m_91092_(); ServerLevel world = server.m_129783_();
                    ServerPlayer player = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
                    LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
                    world.m_46469_().<GameRules.BooleanValue>m_46170_(LastDaysRules.NPCS).m_46246_(false, server);
                    world.m_46469_().<GameRules.BooleanValue>m_46170_(LastDaysRules.INFECTED).m_46246_(false, server);
                    player.m_143403_(GameType.SURVIVAL); player.m_150109_().m_6211_();
                    player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data ->
                        data.resetLife(0, true, false));
                    // Prepares an 8 by 8 area from x and z -3 to 4: one block layer at y 99 and
                    // four layers at y 100 to 103 for the player and the fire.
                    for (int x = -3; x <= 4; ++x) for (int z = -3; z <= 4; ++z) {
                        world.m_7731_(new BlockPos(x, 99, z), Blocks.f_50069_.m_49966_(), 3);
                        for (int y = 100; y < 104; ++y) world.m_7731_(new BlockPos(x, y, z),
                            Blocks.f_50016_.m_49966_(), 3);
                    }
                    fire = new BlockPos(2, 100, 2);
                    world.m_7731_(fire, LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get().m_49966_()
                        .m_61124_(LegacyBonfireBlock.LIT, true), 3);
                    // The cast relies on the bonfire placed just above having a
                    // LegacyModelBlockEntity. Fuel is added before burning starts on the world's
                    // campfire clock.
                    LegacyModelBlockEntity model = (LegacyModelBlockEntity) world.m_7702_(fire);
                    model.addFuel(12_000); model.startBurning(CampfireFuel.clock(world));
                    player.m_8999_(world, 0.5, 100.0, 0.5, 0.0F, 0.0F);
                    // Slots 0 to 2 receive the three stacks the supply check in phase 0 looks for.
                    player.m_150109_().m_6836_(0, new ItemStack(LDItems.ITEMS_BY_NAME.get("food_raw_egg").get()));
                    player.m_150109_().m_6836_(1, new ItemStack(Items.f_42398_, 2));
                    player.m_150109_().m_6836_(2, new ItemStack(LDItems.ITEMS_BY_NAME.get("item_rag").get()));
                    // The player is synced before the ready flag flips on the client thread, so
                    // phase 0 reads the seeded inventory.
                    LastDaysNetwork.syncAllLocal(player); mc.execute(() -> { fixtureReady = true; next(0); });
                });
                return;
            }
            // Without the fixture, the fire position comes from the camp regression's result.json,
            // and any read or parse failure ends the run.
            if (!FIXTURE) try {
                JsonObject previous = JsonParser.parseString(Files.readString(
                    Path.of("../survival-camp-live-captures/result.json"))).getAsJsonObject();
                JsonArray pos = previous.getAsJsonArray("fire");
                fire = new BlockPos(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt());
            } catch (Exception error) { finish("Missing completed camp report: " + error); return; }
            initial = SurvivalRouteLiveRegression.inventory(mc.f_91074_.m_150109_().f_35974_);
            // The route needs one egg, two sticks and a rag already in the inventory.
            if (initial.getOrDefault("lastdays:food_raw_egg", 0) != 1
                || initial.getOrDefault("minecraft:stick", 0) < 2
                || initial.getOrDefault("lastdays:item_rag", 0) < 1) {
                finish("Found supplies missing: " + initial); return;
            }
            // Phase 1 uses the fire with whatever this puts in the main hand.
            SurvivalCampLiveRegression.equip("lastdays:food_raw_egg"); next(1);
        } else if (phase == 1 && ticks > 10) {
            if (!startCooking()) { finish("Cannot start cooking at saved fire"); return; }
            next(2);
        } else if (phase == 2 && ticks >= 40) {
            release(); next(3);
        } else if (phase == 3 && ticks > 20) {
            ItemStack egg = mc.f_91074_.m_21205_();
            // The held egg must still exist and lack the LastDaysCooked flag. Either failure means
            // the interruption did not leave the egg uncooked.
            if (egg.m_41619_() || egg.m_41783_() != null && egg.m_41783_().m_128471_("LastDaysCooked")) {
                finish("Interrupted cooking consumed or finished egg"); return;
            }
            PROOF.put("interruptedEggRetained", true);
            // Reads the creation stamp from the server's copy of the stack and posts it back, so
            // PROOF is only written on the client thread.
            mc.m_91092_().execute(() -> {
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                ItemStack stack = player.m_21205_();
                long created = stack.m_41784_().m_128454_("LastDaysFoodCreated");
                mc.execute(() -> PROOF.put("foodCreatedBefore", created));
            });
            if (!startCooking()) { finish("Cannot restart interrupted cooking"); return; }
            next(4);
        } else if (phase == 4) {
            ItemStack egg = mc.f_91074_.m_21205_();
            if (egg.m_41619_()) { release(); finish("Egg disappeared before cooking completed at tick " + ticks); return; }
            if (egg.m_41783_() != null && egg.m_41783_().m_128471_("LastDaysCooked")) {
                release(); PROOF.put("cookTicksObserved", ticks);
                PROOF.put("cookedNutrition", egg.m_41783_().m_128451_("CookedNutrition"));
                PROOF.put("foodCreatedAfter", egg.m_41783_().m_128454_("LastDaysFoodCreated")); next(5);
            }
        } else if (phase == 5 && ticks > 20) {
            // The splint recipe must be known to the client's recipe book before it is requested
            // into the crafting grid.
            if (!mc.f_91074_.m_108631_().m_12711_(ResourceLocation.parse("lastdays:med_splint"))) {
                finish("Splint recipe unavailable"); return;
            }
            mc.f_91072_.m_105217_(mc.f_91074_.f_36095_.f_38840_, mc.f_91073_.m_7465_()
                .m_44043_(ResourceLocation.parse("lastdays:med_splint")).orElseThrow(), false);
            next(6);
        } else if (phase == 6 && ticks > 10) {
            // Slot 0 of the inventory menu is the crafting result. It is quick-moved out once it
            // holds the splint, and the phase fails if that has not happened after 40 ticks.
            ItemStack output = mc.f_91074_.f_36095_.m_38853_(0).m_7993_();
            if (BuiltInRegistries.f_257033_.m_7981_(output.m_41720_()).toString().equals("lastdays:med_splint")) {
                mc.f_91072_.m_171799_(mc.f_91074_.f_36095_.f_38840_, 0, 0, ClickType.QUICK_MOVE, mc.f_91074_);
                next(7);
            } else if (ticks > 40) { finish("Splint could not be crafted from found supplies"); }
        } else if (phase == 7 && ticks > 20) {
            // Returns quietly until a splint appears, leaving only the phase timeout to end a
            // stalled run.
            if (SurvivalRouteLiveRegression.inventory(mc.f_91074_.m_150109_().f_35974_)
                .getOrDefault("lastdays:med_splint", 0) < 1) return;
            PROOF.put("splintCrafted", true); next(8);
            // The fracture is set on the server and then synced, so phase 8 advances only once the
            // client reports it.
            mc.m_91092_().execute(() -> {
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.setFractured(true));
                LastDaysNetwork.syncLocalStats(player);
            });
        } else if (phase == 8 && ClientPlayerData.fractured()) {
            SurvivalCampLiveRegression.equip("lastdays:med_splint"); next(9);
        } else if (phase == 9 && ticks > 10) {
            // Follows the same hold-then-release pattern as cooking: 40 ticks of use, a release in
            // phase 10, and a check in phase 11.
            mc.f_91066_.f_92095_.m_7249_(true); mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND); next(10);
        } else if (phase == 10 && ticks >= 40) {
            release(); next(11);
        } else if (phase == 11 && ticks > 20) {
            // After the interrupted treatment, the player must still be fractured and hold exactly
            // one splint.
            if (!ClientPlayerData.fractured() || SurvivalRouteLiveRegression.inventory(mc.f_91074_.m_150109_().f_35974_)
                .getOrDefault("lastdays:med_splint", 0) != 1) { finish("Interrupted splint treatment consumed medicine or healed early"); return; }
            PROOF.put("interruptedSplintRetained", true);
            mc.f_91066_.f_92095_.m_7249_(true); mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND); next(12);
        } else if (phase == 12 && !ClientPlayerData.fractured()) {
            release(); PROOF.put("healed", true); next(13);
        } else if (phase == 13 && ticks > 20) {
            Map<String, Integer> result = SurvivalRouteLiveRegression.inventory(mc.f_91074_.m_150109_().f_35974_);
            // Only one splint was crafted, so a count of zero shows that the completed treatment
            // consumed it.
            if (result.getOrDefault("lastdays:med_splint", 0) != 0) { finish("Successful treatment did not consume exactly one splint"); return; }
            finish(null);
        }
    }

    /**
     * Aims at the centre of the fire's shape bounds, holds use, and returns useCampBlock's result.
     * Yaw is atan2(-dx, dz) in degrees: a target along +z gives 0 and one along +x gives -90.
     * Pitch is atan2(-dy, horizontal distance), which is negative for targets above the eyes.
     */
    private static boolean startCooking() {
        Minecraft mc = Minecraft.m_91087_();
        VoxelShape shape = mc.f_91073_.m_8055_(fire).m_60808_(mc.f_91073_, fire);
        Vec3 target = Vec3.m_82528_(fire).m_82549_(shape.m_83215_().m_82399_());
        Vec3 delta = target.m_82546_(mc.f_91074_.m_146892_());
        mc.f_91074_.m_146922_((float)Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
        mc.f_91074_.m_146926_((float)Math.toDegrees(Math.atan2(-delta.f_82480_,
            Math.hypot(delta.f_82479_, delta.f_82481_))));
        mc.f_91066_.f_92095_.m_7249_(true); return SurvivalCampLiveRegression.useCampBlock(fire);
    }

    /**
     * Lets go of use and, if an item use is still in progress, ends it through the game mode.
     */
    private static void release() { Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92095_.m_7249_(false);
        if (mc.f_91074_ != null && mc.f_91074_.m_6117_()) mc.f_91072_.m_105277_(mc.f_91074_); }
    private static void next(int value) { phase = value; ticks = 0; }
    /**
     * Runs only once. A null error means pass. Report write failures are logged rather than
     * thrown, and m_91395_ is called whether or not writing succeeded.
     */
    private static void finish(String error) {
        if (finished) return; finished = true; release();
        Minecraft mc = Minecraft.m_91087_();
        try { Files.createDirectories(OUT); PROOF.put("passed", error == null); PROOF.put("error", error);
            PROOF.put("phase", phase); PROOF.put("clientTicks", totalTicks); PROOF.put("initialInventory", initial);
            if (mc.f_91074_ != null) PROOF.put("finalInventory",
                SurvivalRouteLiveRegression.inventory(mc.f_91074_.m_150109_().f_35974_));
            PROOF.put("diagnosticFixture", FIXTURE); PROOF.put("method", (FIXTURE
                ? "Isolated seeded diagnostic supplies and fire; " : "Saved found egg and camp, no supply injection; ")
                + "native interrupted/restarted cooking; native splint crafting and interrupted/restarted self-treatment; "
                + "fracture seeded as a treatment fixture");
            Files.writeString(OUT.resolve("result.json"), new GsonBuilder().setPrettyPrinting().create().toJson(PROOF));
        } catch (Exception exception) { LastDaysMod.LOGGER.error("Care report failed", exception); }
        mc.m_91395_();
    }
}
