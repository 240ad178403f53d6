/*
 * Runs a scripted client test of a cartography-style processing menu in one named test world. The
 * client tick handler advances a stage counter. Each stage waits 25 ticks, clicks menu slots,
 * checks preview or output stacks, or asks for a screenshot. Setup and final checks run on the
 * integrated server through execute, and their results are posted back to the client thread. The
 * tick handler and the render handler share state through capture: tick sets a file name, and the
 * render handler writes the image and clears it, so stages pause until each screenshot is saved.
 * Every path ends in finish, which writes a result file.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalProcessingMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side test probe that drives the cartography menu through a fixed sequence of stages,
 * captures screenshots along the way and writes a result file before stopping the client.
 */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeCartographyVisualProbe {
    /**
     * Nothing in this class runs unless this system property is "true".
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("lastdays.nativeCartographyVisualProbe");
    private static final Path OUT = Path.of(
            System.getProperty("lastdays.nativeCartographyCaptureDir",
                    "build/cartography-captures"));
    /**
     * Counts every end-phase tick since the probe started, including waits, and bounds the whole
     * run.
     */
    private static int elapsed;
    /**
     * Ticks since the last stage step; reset after each step so each stage is spaced 25 ticks from
     * the previous one.
     */
    private static int ticks;
    private static int stage;
    private static int captures;
    /**
     * Map ids recorded during the run; the final server checks look up saved map data by these
     * ids.
     */
    private static int originalId;
    private static int scaledId;
    private static int lockedId;
    /**
     * Set while a task queued on the server is pending, so client ticks do nothing until its
     * callback resets it or calls finish.
     */
    private static boolean waiting;
    private static boolean done;
    /**
     * Name of the screenshot still to be written by the render handler; non-null pauses stage
     * progression.
     */
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // 1800 is a hard cap across all stages, so a stuck wait or a missing menu still produces a
        // FAIL result.
        if (++elapsed > 1800) {
            finish("Timed out");
            return;
        }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) {
                return;
            }
            // The save folder name must match the fixture exactly; otherwise the setup below,
            // which clears the player's inventory and places a block, never runs.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_)
                    .toAbsolutePath().normalize().getFileName().toString()
                    .equals("LastDays Native Search Fixture")) {
                throw new IllegalStateException("Refuses non-test world");
            }
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                mc.m_91268_().m_166447_(640, 480);
                // Sets the option to m_85442_() divided by 240, but never below 1; for example, a
                // result of 480 gives 2.
                mc.f_91066_.m_231928_().m_231514_(Math.max(1,
                        mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                // Set before queuing the server task so the next client ticks return early instead
                // of re-entering stage 0.
                waiting = true;
                UUID uuid = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_();
                        ServerPlayer p = server.m_6846_().m_11259_(uuid);
                        ServerLevel level = p.m_284548_();
                        p.m_6915_();
                        LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                        p.m_143403_(GameType.SURVIVAL);
                        p.m_20331_(true);
                        var data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(() -> new IllegalStateException("No player data"));
                        // Empties every extra equipment slot so the only storage comes from the
                        // clothing equipped below.
                        for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) {
                            data.setExtraStack(i, ItemStack.f_41583_);
                        }
                        p.m_150109_().m_6211_();
                        // Takes the first registered clothing item with at least 8 storage slots,
                        // and throws if there is none, so the run gets a pocket inventory to hold
                        // the maps and materials.
                        var clothing = LDItems.ITEMS_BY_NAME.values().stream()
                                .map(entry -> entry.get())
                                .filter(item -> item instanceof InventoryClothingItem c
                                        && c.storageSlots() >= 8)
                                .findFirst().orElseThrow();
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(
                                ((InventoryClothingItem) clothing).slotType()),
                                new ItemStack(clothing));
                        ItemStack map = MapItem.m_42886_(level, 200, -200,
                                (byte) 0, true, false);
                        originalId = MapItem.m_151131_(map);
                        // Mark one pixel so later checks can tell whether the original map was altered
                        MapItem.m_42853_(map, level).m_164803_(1, 2, (byte) 31);
                        // Inventory slots 0 to 3 receive the map and three single material stacks
                        // that the later stages move into the menu.
                        p.m_150109_().m_6836_(0, map);
                        p.m_150109_().m_6836_(1, new ItemStack(Items.f_42676_));
                        p.m_150109_().m_6836_(2, new ItemStack(Items.f_42516_));
                        p.m_150109_().m_6836_(3, new ItemStack(Items.f_42027_));
                        // Places the block two blocks along x from the player and interacts with
                        // it as if hitting its top face, which must open the adapted menu checked
                        // next.
                        BlockPos pos = p.m_20183_().m_7918_(2, 0, 0);
                        level.m_7731_(pos, Blocks.f_50621_.m_49966_(), 3);
                        level.m_8055_(pos).m_60664_(level, p, InteractionHand.MAIN_HAND,
                                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
                        if (!(p.f_36096_ instanceof SurvivalProcessingMenu menu)
                                || menu.kind() != 2) {
                            throw new IllegalStateException("Physical cartography not adapted");
                        }
                        // Stage changes are posted to the client thread because stage, ticks and
                        // waiting are read by the client tick handler.
                        mc.execute(() -> {
                            waiting = false;
                            stage = 1;
                            ticks = 0;
                        });
                    } catch (Exception error) {
                        // Errors on the server thread are likewise handed to the client thread, so
                        // finish and the client stop run there.
                        mc.execute(() -> finish(error.toString()));
                    }
                });
                return;
            }
            if (++ticks < 25) {
                return;
            }
            // Stages only advance while the adapted menu of kind 2 is open; otherwise the tick is
            // skipped and ticks keeps growing until the menu appears or the timeout fires.
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalProcessingMenu menu)
                    || menu.kind() != 2) {
                return;
            }
            switch (stage) {
                case 1 -> { capture = "01-cartography-inputs"; stage = 2; }
                case 2 -> { move(menu, Items.f_42573_, originalId); move(menu, Items.f_42676_, null); stage = 3; }
                // Two maps in slot 2 show that the copy preview uses one map and one material.
                case 3 -> { require(menu.m_38853_(2).m_7993_().m_41613_() == 2, "Copy preview");
                    capture = "02-copy-preview"; stage = 4; }
                case 4 -> { click(menu, 2); stage = 5; }
                // After the copy is taken, two owned maps with the original id are expected; one
                // of them goes back into the input for scaling.
                case 5 -> { require(menu.countAvailable(Items.f_42573_) == 2, "Owned copies");
                    move(menu, Items.f_42573_, originalId); move(menu, Items.f_42516_, null); stage = 6; }
                case 6 -> { require(menu.m_38853_(2).m_7993_().m_41784_()
                        .m_128441_("map_scale_direction"), "Scale preview");
                    capture = "03-scale-preview"; stage = 7; }
                case 7 -> { click(menu, 2); stage = 8; }
                // The scaled map is the owned map whose id differs from the original, and it
                // becomes the input for locking.
                case 8 -> { scaledId = otherMap(menu, originalId); move(menu, Items.f_42573_, scaledId);
                    move(menu, Items.f_42027_, null); stage = 9; }
                case 9 -> { require(menu.m_38853_(2).m_7993_().m_41784_()
                        .m_128441_("map_to_lock"), "Lock preview");
                    capture = "04-lock-preview"; stage = 10; }
                case 10 -> { click(menu, 2); stage = 11; }
                case 11 -> { lockedId = otherMap(menu, originalId);
                    // Locking must produce an id different from the scaled one, and exactly two
                    // maps, the original and the locked copy, must remain owned.
                    require(lockedId != scaledId && menu.countAvailable(Items.f_42573_) == 2, "Owned processed maps");
                    capture = "05-retained-pocket-maps"; stage = 12; }
                case 12 -> {
                    // Halves the option read back from the same setter used in stage 0, never
                    // below 1, so for example 2 becomes 1; stage 13 then captures at the new
                    // scale.
                    mc.f_91066_.m_231928_().m_231514_(Math.max(1,
                            mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_();
                    stage = 13;
                }
                case 13 -> {
                    capture = "06-second-gui-scale";
                    stage = 14;
                }
                case 14 -> {
                    waiting = true;
                    UUID uuid = mc.f_91074_.m_20148_();
                    // Closed on both sides before checking, so no stack is left in the menu's
                    // input slots when the server counts inventory.
                    mc.f_91074_.m_6915_();
                    // Final verification runs against the server-side state
                    mc.m_91092_().execute(() -> {
                        try {
                            ServerPlayer p = mc.m_91092_()
                                    .m_6846_().m_11259_(uuid);
                            p.m_6915_();
                            ServerLevel level = p.m_284548_();
                            require(SurvivorInventory.count(p, Items.f_42573_) == 2,
                                    "Server retained map count");
                            for (Item item : new Item[]{Items.f_42676_,
                                    Items.f_42516_, Items.f_42027_}) {
                                require(SurvivorInventory.count(p, item) == 0,
                                        "Unconsumed material");
                            }
                            MapItemSavedData original = MapItem.m_151128_(originalId, level);
                            MapItemSavedData scaled = MapItem.m_151128_(scaledId, level);
                            MapItemSavedData locked = MapItem.m_151128_(lockedId, level);
                            // Index 257 is the pixel marked at (1, 2) during setup, since 1 + 2 *
                            // 128 = 257 in a 128-wide color array; value 31 proves the original's
                            // colors were left alone.
                            require(original.f_77890_ == 0 && !original.f_77892_
                                    && original.f_77891_[257] == 31, "Original map mutated");
                            // The scaled and locked maps must share f_77890_ 1 and differ only in
                            // f_77892_, and the next check requires identical colors.
                            require(scaled.f_77890_ == 1 && !scaled.f_77892_
                                    && locked.f_77890_ == 1 && locked.f_77892_,
                                    "Processed server map data");
                            require(Arrays.equals(
                                    scaled.f_77891_, locked.f_77891_),
                                    "Locked map colors differ");
                            // Slots 6 to 35 must stay empty, so the probe fails if the menu wrote
                            // any output into that part of the player inventory.
                            for (int i = 6; i < 36; i++) {
                                require(p.m_150109_().m_8020_(i).m_41619_(),
                                        "Hidden inventory write");
                            }
                            mc.execute(() -> finish(null));
                        } catch (Exception error) {
                            mc.execute(() -> finish(error.toString()));
                        }
                    });
                }
                default -> { }
            }
            // Only reached after a stage step; early returns keep the tick counter running.
            ticks = 0;
        } catch (Exception e) {
            finish(e.toString());
        }
    }

    /**
     * Returns the id of the first visible owned map, from slot 3 onward, that is not excluded, and
     * fails if that map still has a pending scale or lock tag.
     */
    private static int otherMap(SurvivalProcessingMenu menu, int excluded) {
        // Slots 0 to 2 are the menu's processing slots; slot 2 is read elsewhere as the result
        // preview.
        for (int i = 3; i < menu.f_38839_.size(); i++) {
            ItemStack stack = menu.m_38853_(i).m_7993_();
            if (stack.m_150930_(Items.f_42573_) && !Objects.equals(MapItem.m_151131_(stack), excluded)) {
                require(!stack.m_41784_().m_128441_("map_scale_direction")
                        && !stack.m_41784_().m_128441_("map_to_lock"),
                        "Unprocessed owned map");
                return MapItem.m_151131_(stack);
            }
        }
        throw new IllegalStateException("Processed map absent");
    }

    /**
     * Moves one matching stack from the visible owned slots into the menu input; a null id matches
     * any stack of the item.
     */
    private static void move(SurvivalProcessingMenu menu, Item item, Integer id) {
        for (int i = 3; i < menu.f_38839_.size(); i++) {
            ItemStack stack = menu.m_38853_(i).m_7993_();
            if (stack.m_150930_(item) && (id == null || Objects.equals(MapItem.m_151131_(stack), id))) {
                if (item == Items.f_42573_ && stack.m_41613_() > 1) {
                    // Split off a single map into the input slot
                    Minecraft mc = Minecraft.m_91087_();
                    // With a stack of 2, button 1 with PICKUP picks up half, which is one map, and
                    // the left click on slot 0 puts it down in the input.
                    mc.f_91072_.m_171799_(menu.f_38840_, i, 1,
                            ClickType.PICKUP, mc.f_91074_);
                    mc.f_91072_.m_171799_(menu.f_38840_, 0, 0,
                            ClickType.PICKUP, mc.f_91074_);
                } else {
                    click(menu, i);
                }
                return;
            }
        }
        throw new IllegalStateException("Missing visible input " + item);
    }

    /**
     * Sends a shift-click packet for the slot, which either moves a stack in or takes the result
     * from slot 2.
     */
    private static void click(SurvivalProcessingMenu menu, int slot) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91072_.m_171799_(menu.f_38840_, slot, 0,
                ClickType.QUICK_MOVE, mc.f_91074_);
    }

    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException(why);
        }
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        if (!ENABLED || done || capture == null) {
            return;
        }
        try {
            // Called before reading the framebuffer so the image includes what this frame drew.
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(
                    Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            captures++;
            // Clearing capture lets the tick handler resume; captures is counted only after the
            // file is written.
            capture = null;
        } catch (Exception e) {
            finish(e.toString());
        }
    }

    private static void finish(String error) {
        // Set first so both event handlers stop even if writing the result fails.
        done = true;
        try {
            Files.createDirectories(OUT);
            // A full successful run writes captures=6 followed by PASS; any failure writes FAIL
            // with the exception text.
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nNative physical cartography and ordinary click packets, staged"
                    + " inputs only in disposable world.\n");
        } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }
}
