/*
 * Runs a scripted, client-driven check of a shulker box opened through the mod's shared container
 * menu, active only when a system property is set. On the server thread, tick clears the player,
 * equips pocket clothing and fills a shulker box, then advances one stage at a time on the client,
 * clicking menu slots and requesting screenshots. Stage changes, clicks and screenshot requests
 * happen on the client thread, and server-side work is posted to the server and reports back
 * through mc.execute. rendered checks the client menu and writes each requested PNG, then clears
 * capture so tick can continue. finish stops everything and writes the outcome to result.txt.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.WorldContainerMenu;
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
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeShulkerVisualProbe {
    /**
     * Read once when the class loads; without the property both event handlers return at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeShulkerVisualProbe");
    /**
     * Relative default, so PNGs and result.txt land under the process working directory.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeShulkerCaptureDir", "build/shulker-captures"));
    /**
     * Counts END ticks from the start; past 1600 the run ends with a timeout failure.
     */
    private static int elapsed;
    /**
     * Reset after each stage step, so consecutive steps are at least 30 ticks apart.
     */
    private static int ticks;
    /**
     * 0 is server setup, 1 to 8 are clicks or capture requests, and 9 falls to the default branch
     * for the final server check.
     */
    private static int stage;
    private static int captures;
    /**
     * True while a task posted to the server thread has not yet reported back; tick idles
     * meanwhile.
     */
    private static boolean waiting;
    private static boolean done;
    /**
     * Name of the pending screenshot; tick pauses while it is set and rendered clears it.
     */
    private static String capture;
    /**
     * Written and later read only inside server-thread tasks.
     */
    private static ShulkerBoxBlockEntity box;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Counted before the readiness checks, so a world that never becomes ready still times
        // out.
        if (++elapsed > 1600) {
            finish("Timed out");
            return;
        }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) return;
            // Only ever run inside the disposable fixture world
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString()
                    .equals("LastDays Native Search Fixture")) {
                // Caught below, so the refusal ends the run through finish as a FAIL.
                throw new IllegalStateException("Refuses non-test world");
            }
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                mc.m_91268_().m_166447_(640, 480);
                // Integer-divides the window value by 240 with a floor of 1, so any value below
                // 240 still yields 1.
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                // Set before posting, so the following ticks return early until the server task
                // moves to stage 1.
                waiting = true;
                // Taken on the client thread so the server task can find the same player by UUID.
                UUID id = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_();
                        ServerPlayer p = server.m_6846_().m_11259_(id);
                        ServerLevel level = p.m_284548_();
                        p.m_6915_();
                        LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                        p.m_143403_(GameType.SURVIVAL);
                        p.m_20331_(true);
                        LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(() -> new IllegalStateException("No data"));
                        // Empties every equipment slot so only the clothing chosen below supplies
                        // pockets.
                        for (int slot = 0; slot < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; slot++) data.setExtraStack(slot, ItemStack.f_41583_);
                        p.m_150109_().m_6211_();
                        // First registered clothing item with at least 8 storage slots; if none
                        // exists, orElseThrow reports a FAIL.
                        Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(e -> e.get())
                                .filter(item -> item instanceof InventoryClothingItem c && c.storageSlots() >= 8)
                                .findFirst().orElseThrow();
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
                        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42225_));
                        // The box goes two blocks along x from the player; the block above is set
                        // first.
                        BlockPos pos = p.m_20183_().m_7918_(2, 0, 0);
                        level.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                        level.m_7731_(pos, Blocks.f_50524_.m_49966_(), 3);
                        box = (ShulkerBoxBlockEntity) level.m_7702_(pos);
                        // Slot 0 holds 5 items and slot 26, the last of 27, holds 4; rendered and
                        // the final check expect exactly these counts.
                        box.m_6836_(0, new ItemStack(Items.f_42410_, 5));
                        box.m_6836_(26, new ItemStack(Items.f_42616_, 4));
                        // Simulates the player using the box's top face so the block's own
                        // interaction opens the menu.
                        level.m_8055_(pos).m_60664_(level, p, InteractionHand.MAIN_HAND,
                                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
                        AbstractContainerMenu openMenu = p.f_36096_;
                        // Passes only if the opened menu is a WorldContainerMenu backed by this
                        // very block entity.
                        if (!(openMenu instanceof WorldContainerMenu sharedMenu)
                                || sharedMenu.m_39261_() != box) {
                            throw new IllegalStateException("Native provider did not open shared shulker");
                        }
                        // Posted to the client thread so the client-side statics change only
                        // there.
                        mc.execute(() -> { stage = 1; ticks = 0; waiting = false; });
                    } catch (Exception ex) { mc.execute(() -> finish(ex.toString())); }
                });
                return;
            }
            if (!(mc.f_91074_.f_36096_ instanceof WorldContainerMenu menu)) return;
            if (++ticks < 30) return;
            // Keeps the last menu slot that shows the player's inventory with m_150661_() equal to
            // 0, the inventory slot given the item at setup; case 5 checks that item is still
            // there.
            int belt = -1;
            for (int i = 0; i < menu.f_38839_.size(); i++) {
                if (menu.m_38853_(i).f_40218_ == mc.f_91074_.m_150109_() && menu.m_38853_(i).m_150661_() == 0) belt = i;
            }
            if (belt < 0) throw new IllegalStateException("No visible belt");
            switch (stage) {
                case 1 -> { capture = "01-shulker-small"; stage = 2; }
                // Shift-clicks box slot 0; rendered then expects that slot empty and 5 of its item
                // available through the menu.
                case 2 -> { click(menu, 0, ClickType.QUICK_MOVE); stage = 3; }
                case 3 -> { capture = "02-transfer-into-pockets"; stage = 4; }
                // Shift-clicks the belt item; case 5 throws if it left the belt, so the box must
                // not accept it this way.
                case 4 -> { click(menu, belt, ClickType.QUICK_MOVE); stage = 5; }
                case 5 -> {
                    if (!menu.m_38853_(belt).m_7993_().m_150930_(Items.f_42225_)) throw new IllegalStateException("Shift nested box");
                    // Picks the item up and tries to drop it on box slot 0; since that slot
                    // rejects it, it stays on the cursor, which rendered checks for capture 03.
                    click(menu, belt, ClickType.PICKUP);
                    click(menu, 0, ClickType.PICKUP);
                    stage = 6;
                }
                case 6 -> { capture = "03-rejected-nested-box"; stage = 7; }
                case 7 -> {
                    click(menu, belt, ClickType.PICKUP);
                    // Halves the same option value, floored at 1, so a value of 2 becomes 1 before
                    // the large capture.
                    mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_();
                    stage = 8;
                }
                case 8 -> { capture = "04-shulker-large"; stage = 9; }
                default -> {
                    waiting = true;
                    UUID id = mc.f_91074_.m_20148_();
                    // The menu is closed on the client here and on the server in the task below,
                    // before the totals are compared.
                    mc.f_91074_.m_6915_();
                    mc.m_91092_().execute(() -> {
                        try {
                            ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(id);
                            p.m_6915_();
                            // Expects the player to hold 5 of the moved item and 1 of the belt
                            // item, with box slot 0 empty and slot 26 still at 4.
                            if (SurvivorInventory.count(p, Items.f_42410_) != 5 || SurvivorInventory.count(p, Items.f_42225_) != 1
                                    || !box.m_8020_(0).m_41619_() || box.m_8020_(26).m_41613_() != 4) throw new IllegalStateException("Server close totals failed");
                            // Inventory slots 6 to 35 must stay empty, so moved items may only
                            // land in the pockets or slots 0 to 5.
                            for (int slot = 6; slot < 36; slot++) if (!p.m_150109_().m_8020_(slot).m_41619_()) throw new IllegalStateException("Hidden inventory write");
                            mc.execute(() -> finish(null));
                        } catch (Exception ex) { mc.execute(() -> finish(ex.toString())); }
                    });
                }
            }
            // Reached after every stage step, including the first pass through the default branch.
            ticks = 0;
        } catch (Exception e) { finish(e.toString()); }
    }

    private static void click(WorldContainerMenu menu, int slot, ClickType type) {
        Minecraft mc = Minecraft.m_91087_();
        // Sends the click with the menu's f_38840_ and button 0, so the clicks travel the same
        // path as a player's.
        mc.f_91072_.m_171799_(menu.f_38840_, slot, 0, type, mc.f_91074_);
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        if (!ENABLED || done || capture == null) return;
        try {
            // A different menu type makes this cast throw, which is caught and reported as a FAIL.
            WorldContainerMenu menu = (WorldContainerMenu) Minecraft.m_91087_().f_91074_.f_36096_;
            // The menu must show one page of 27 box slots, and slot 0 must refuse the belt item
            // while accepting the moved one.
            if (menu.externalSlotCount() != 27 || menu.externalPages() != 1
                    || menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42225_))
                    || !menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42410_))) {
                throw new IllegalStateException("Client shulker source/restriction payload failed");
            }
            if (!menu.m_38853_(26).m_7993_().m_150930_(Items.f_42616_) || menu.m_38853_(26).m_7993_().m_41613_() != 4) {
                throw new IllegalStateException("Last source cell not synchronized");
            }
            // Only the first capture expects the original 5 in slot 0; every later one expects the
            // slot empty and 5 counted through countAvailable.
            if (capture.startsWith("01")) {
                if (menu.m_38853_(0).m_7993_().m_41613_() != 5) throw new IllegalStateException("Initial source missing");
            } else if (!menu.m_38853_(0).m_7993_().m_41619_() || menu.countAvailable(Items.f_42410_) != 5) {
                throw new IllegalStateException("Pocket transfer failed");
            }
            if (capture.startsWith("03") && !menu.m_142621_().m_150930_(Items.f_42225_)) {
                throw new IllegalStateException("Nested rejection lost cursor");
            }
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            // Clearing capture lets tick resume counting toward the next stage.
            captures++;
            capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }

    private static void finish(String error) {
        // Set first, so both handlers stop even if writing the result fails; write errors are
        // ignored.
        done = true;
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nNative physical shulker, staged items and normal click packets in disposable world, not a survival route.\n");
        } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }
}
