/*
 * Runs a scripted client check of the shared brewing menu inside one named fixture world, saving
 * screenshots and a pass/fail report. The tick handler steps a stage counter: stage 0 hands setup
 * to the integrated server, stages 1 to 8 click slots and name captures, and stage 9 hands final
 * checks back to the server. The render handler sees a pending capture name, checks client menu
 * state for it, writes a PNG and clears the name, which lets ticking resume. Static fields carry
 * stage, delay and handoff flags between both handlers and the server lambdas, and finish marks
 * the run done and writes result.txt.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalBrewingMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeBrewingVisualProbe {
    /**
     * Off unless the JVM system property is set to true, since Boolean.getBoolean reads a system
     * property.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeBrewingVisualProbe");
    /**
     * A relative default resolves against the process working directory.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeBrewingCaptureDir", "build/brewing-captures"));
    /**
     * Counts every END-phase tick, including ticks spent waiting, so the 2000-tick limit (about
     * 100 seconds at 20 ticks per second) bounds the whole run.
     */
    private static int elapsed;
    /**
     * Delay counter: stages from 1 on act only once it reaches 30, and it is reset after each step
     * and by the stage 0 callback.
     */
    private static int ticks;
    private static int stage;
    private static int captures;
    /**
     * True while a task queued on the server is pending, so later ticks do not queue it again.
     */
    private static boolean waiting;
    private static boolean done;
    /**
     * Non-null means a screenshot is pending; ticking pauses until the render handler clears it.
     */
    private static String capture;
    /**
     * Written and later read only inside server tasks, between stage 0 and stage 9.
     */
    private static BlockPos source;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // After done is set, both handlers return at once.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (++elapsed > 2000) { finish("Timed out"); return; }
        try {
            // Nothing advances until the client has a player, level and server, nothing else is
            // pending, and no capture is waiting.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) return;
            // Only ever runs inside the disposable fixture world
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize()
                    .getFileName().toString().equals("LastDays Native Search Fixture"))
                throw new IllegalStateException("Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            // Stage 0 sets a 640x480 window and a GUI scale of m_85442_ divided by 240, at least
            // 1; a value of 480 gives 2.
            if (stage == 0) {
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                waiting = true;
                UUID uuid = mc.f_91074_.m_20148_();
                // Setup runs on the server thread; client-side stage fields change only through
                // mc.execute back on the client.
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_();
                        ServerPlayer p = server.m_6846_().m_11259_(uuid);
                        ServerLevel level = p.m_284548_();
                        p.m_6915_();
                        LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                        p.m_143403_(GameType.SURVIVAL);
                        p.m_20331_(true);
                        // A missing player data capability throws, which the catch turns into a
                        // failed run.
                        LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(() -> new IllegalStateException("No data"));
                        // Every extra equipment slot is emptied so only the clothing chosen below
                        // provides storage.
                        for (int index = 0; index < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; index++) {
                            data.setExtraStack(index, ItemStack.f_41583_);
                        }
                        p.m_150109_().m_6211_();
                        // Takes the first item, in ITEMS_BY_NAME iteration order, that is clothing
                        // with at least 8 storage slots; none found fails the run.
                        Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get())
                                .filter(item -> item instanceof InventoryClothingItem c && c.storageSlots() >= 8)
                                .findFirst().orElseThrow();
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(
                                ((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
                        // Inventory indices 0 to 4 receive the five staged inputs that stage 2
                        // moves into the stand.
                        for (int index = 0; index < 3; index++) { p.m_150109_().m_6836_(index, PotionUtils.m_43549_(
                                new ItemStack(Items.f_42589_), Potions.f_43599_)); }
                        p.m_150109_().m_6836_(3, new ItemStack(Items.f_42588_));
                        p.m_150109_().m_6836_(4, new ItemStack(Items.f_42593_));
                        // The stand goes two blocks along x from the player; stage 9 reads it back
                        // as a BrewingStandBlockEntity.
                        source = p.m_20183_().m_7918_(2, 0, 0);
                        level.m_7731_(source, Blocks.f_50016_.m_49966_(), 3);
                        level.m_7731_(source, Blocks.f_50255_.m_49966_(), 3);
                        // Simulates using the block from above; the menu that opens must be the
                        // shared brewing menu or setup fails.
                        level.m_8055_(source).m_60664_(level, p, InteractionHand.MAIN_HAND,
                                new BlockHitResult(Vec3.m_82512_(source), Direction.UP, source, false));
                        if (!(p.f_36096_ instanceof SurvivalBrewingMenu))
                            throw new IllegalStateException("Native provider did not open shared brewing");
                        // Back on the client: release the wait and enter stage 1 with the delay
                        // restarted.
                        mc.execute(() -> { waiting = false; stage = 1; ticks = 0; });
                    } catch (Exception failure) { mc.execute(() -> finish(failure.toString())); }
                });
                return;
            }
            // Stages that return early below leave ticks unreset, so after the first 30 ticks they
            // poll every tick.
            if (++ticks < 30) return;
            // Stage 9 closes the container on both sides, then verifies the server-side outcome.
            if (stage == 9) {
                waiting = true;
                UUID uuid = mc.f_91074_.m_20148_();
                mc.f_91074_.m_6915_();
                mc.m_91092_().execute(() -> {
                    try {
                        ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid);
                        p.m_6915_();
                        BrewingStandBlockEntity stand = (BrewingStandBlockEntity)
                                p.m_284548_().m_7702_(source);
                        // Exactly the three results moved to the player in stage 5 must remain;
                        // fewer or more fails.
                        if (SurvivorInventory.count(p, Items.f_42589_) != 3)
                            throw new IllegalStateException("Server lost/duplicated potion results on close");
                        // Stand slots 0 to 4 must all be empty after the brew and the result
                        // moves.
                        for (int index = 0; index < 5; index++) {
                            if (!stand.m_8020_(index).m_41619_())
                                throw new IllegalStateException("Stand recipe inputs/results remain unexpectedly");
                        }
                        // Fuel is read from the stand's saved tag and must equal 19.
                        if (stand.m_187482_().m_128445_("Fuel") != 19) throw new IllegalStateException("Native fuel cost changed");
                        // Indices 6 to 35 were cleared at setup and never staged, so any stack
                        // there fails the run.
                        for (int index = 6; index < 36; index++)
                            if (!p.m_150109_().m_8020_(index).m_41619_()) throw new IllegalStateException("Hidden vanilla inventory write");
                        mc.execute(() -> finish(null));
                    } catch (Exception failure) { mc.execute(() -> finish(failure.toString())); }
                });
                return;
            }
            // Stages 1 to 8 need the client's open menu to be the shared brewing menu; otherwise
            // the tick waits.
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalBrewingMenu menu)) return;
            switch (stage) {
                // Naming a capture hands control to the render handler, which saves it and clears
                // the name.
                case 1 -> { capture = "01-shared-brewing-inputs"; stage = 2; }
                case 2 -> {
                    // For each staged index 0 to 4, finds the menu slot backed by the player
                    // inventory at that index and quick-moves it; if several match, the last wins,
                    // and none fails the run.
                    for (int i = 0; i < 5; i++) {
                        int belt = -1;
                        for (Slot slot : menu.f_38839_) {
                            if (slot.f_40218_ == mc.f_91074_.m_150109_() && slot.m_150661_() == i)
                                belt = slot.f_40219_;
                        }
                        if (belt < 0) throw new IllegalStateException("No visible belt input");
                        click(menu, belt);
                    }
                    stage = 3;
                }
                case 3 -> {
                    // Waits until brewing has started on the client.
                    if (menu.brewingTicks() <= 0) return;
                    capture = "02-native-brewing-progress"; stage = 4;
                }
                case 4 -> {
                    // Waits for brewing to stop and slot 0 to hold the finished potion type.
                    if (menu.brewingTicks() != 0
                            || PotionUtils.m_43579_(menu.m_38853_(0).m_7993_()) != Potions.f_43602_) return;
                    capture = "03-native-recipe-complete"; stage = 5;
                }
                // Quick-moves menu slots 0 to 2, the three results, to the player.
                case 5 -> { for (int i = 0; i < 3; i++) click(menu, i); stage = 6; }
                case 6 -> { capture = "04-potions-in-pockets"; stage = 7; }
                // Halves the GUI scale option, at least 1, so a scale of 2 becomes 1 for the last
                // capture.
                case 7 -> { mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2)); mc.m_5741_(); stage = 8; }
                case 8 -> { capture = "05-large-brewing-window"; stage = 9; }
                default -> {}
            }
            ticks = 0;
        } catch (Exception e) { finish(e.toString()); }
    }

    /**
     * Sends a QUICK_MOVE click with button 0 for the given menu slot through the client's
     * controller, so the server receives an ordinary click.
     */
    private static void click(SurvivalBrewingMenu menu, int slot) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91072_.m_171799_(menu.f_38840_, slot, 0, ClickType.QUICK_MOVE, mc.f_91074_);
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        if (!ENABLED || done || capture == null) return;
        try {
            // Any other open menu throws on this cast and ends the run as a failure.
            SurvivalBrewingMenu menu = (SurvivalBrewingMenu) Minecraft.m_91087_().f_91074_.f_36096_;
            // Checked on every capture: slot 0 must allow only 1 item and slot 4 must reject this
            // item.
            if (menu.m_38853_(0).m_6641_() != 1 || menu.m_38853_(4).m_5857_(new ItemStack(Items.f_42413_)))
                throw new IllegalStateException("Client native slot policy lost");
            // The capture prefix chooses extra checks: 02 needs live brewing and fuel 19, 03 three
            // finished potions, 04 and 05 three pocketed potions and an empty stand.
            if (capture.startsWith("02") && (menu.brewingTicks() <= 0 || menu.fuel() != 19))
                throw new IllegalStateException("Client live brew/fuel not synchronized");
            if (capture.startsWith("03")) {
                for (int i = 0; i < 3; i++) if (PotionUtils.m_43579_(menu.m_38853_(i).m_7993_())
                        != Potions.f_43602_) throw new IllegalStateException("Client recipe output differs");
            }
            if (capture.startsWith("04") || capture.startsWith("05")) {
                if (menu.countAvailable(Items.f_42589_) != 3) throw new IllegalStateException("Client pocket totals differ");
                for (int i = 0; i < 5; i++) if (!menu.m_38853_(i).m_7993_().m_41619_())
                    throw new IllegalStateException("Client stand retained consumed inputs/results");
            }
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            // The image is closed by try-with-resources once the PNG is written.
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            // Clearing capture lets the next tick advance.
            captures++; capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }

    private static void finish(String error) {
        // Set first so both handlers stop even when writing the report fails.
        done = true;
        try { Files.createDirectories(OUT);
            // A full pass writes captures=5, then PASS, then the fixed description line.
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n" + (error == null ? "PASS"
                    : "FAIL: " + error) + "\nNative stand and ordinary recipe ticks, staged materials and normal packets in disposable world; not a survival route.\n");
        } catch (Exception ignored) {}
        Minecraft.m_91087_().m_91395_();
    }
}
