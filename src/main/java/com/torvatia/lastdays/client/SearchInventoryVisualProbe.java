/*
 * Runs a scripted capture from client ticks when the lastdays.searchInventoryVisualProbe property
 * is true. tick steps a stage counter: stage 0 posts setup to the integrated server, which clears
 * equipment, equips a garment with at least 8 storage slots, fills a chest and opens its menu.
 * Later stages wait on the storage screen, request one capture, halve the scale option, and
 * request a second. rendered checks the synchronized menu and saves each requested screenshot.
 * finish writes result.txt on success, failure or timeout, and then makes a final call on the
 * Minecraft instance.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.client.screen.StorageBlockScreen;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

/**
 * Test-only probe: in the dedicated fixture world it stages a storage block,
 * opens its menu from the server side and captures the screen at two GUI scales.
 */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class SearchInventoryVisualProbe {
    /**
     * This is read once when the class loads. When it is false, every handler returns at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean(
            "lastdays.searchInventoryVisualProbe");
    /**
     * Both the screenshots and result.txt go here, and the lastdays.searchCaptureDir property can
     * override it.
     */
    private static final Path OUT = Path.of(System.getProperty(
            "lastdays.searchCaptureDir", "build/search-captures"));
    /**
     * ticks counts END ticks since the last stage step, and elapsed counts all END ticks toward
     * the 1800 limit.
     */
    private static int ticks;
    private static int elapsed;
    private static int stage;
    private static int captures;
    /**
     * waiting covers the pending server setup, and capture names the screenshot rendered must
     * write next. While either is set, tick does not advance.
     */
    private static boolean waiting;
    private static boolean done;
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // This is counted before any readiness check, so the limit also covers loading and waiting
        // on the server.
        if (++elapsed > 1800) {
            finish("Timed out");
            return;
        }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) return;
            // Setup runs only when the world directory is named LastDays Search Fixture. Any other
            // world fails through finish.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_)
                    .toAbsolutePath().normalize().getFileName().toString()
                    .equals("LastDays Search Fixture")) {
                throw new IllegalStateException("Refuses non-test world");
            }
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                // The scale value is the window reading divided by 240, with a minimum of 1; for
                // example, 960 gives 4.
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                // Only the UUID crosses threads, and the server looks the player up again on its
                // own thread.
                waiting = true;
                UUID id = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> {
                    try {
                        var server = mc.m_91092_();
                        var p = server.m_6846_().m_11259_(id);
                        var level = p.m_284548_();
                        LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                        p.m_143403_(GameType.SURVIVAL);
                        p.m_20331_(true);
                        var data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(() -> new IllegalStateException("No data"));
                        // All extra slots are emptied, so the storage slots come from the one
                        // garment equipped below.
                        for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) {
                            data.setExtraStack(i, ItemStack.f_41583_);
                        }
                        p.m_150109_().m_6211_();
                        // This takes the first registered clothing item with at least 8 storage
                        // slots, and orElseThrow fails the run if there is none. The item goes
                        // into the first slot of its own slot type.
                        var carrier = LDItems.ITEMS_BY_NAME.values().stream()
                                .map(r -> r.get())
                                .filter(i -> i instanceof InventoryClothingItem c
                                        && c.storageSlots() >= 8).findFirst().orElseThrow();
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(
                                ((InventoryClothingItem) carrier).slotType()), new ItemStack(carrier));
                        // The chest goes 2 along x from the player. rendered later verifies the
                        // 5-count stack placed in slot 0.
                        BlockPos pos = p.m_20183_().m_7918_(2, 0, 0);
                        level.m_7731_(pos, LDBlocks.BLOCKS_BY_NAME
                                .get("block_wooden_chest").get().m_49966_(), 3);
                        var tile = (StorageBlockEntity) level.m_7702_(pos);
                        tile.inventory().m_6836_(0, new ItemStack(Items.f_42410_, 5));
                        tile.inventory().m_6836_(1, new ItemStack(Items.f_42416_, 3));
                        tile.inventory().m_6836_(2, new ItemStack(
                                LDItems.ITEMS_BY_NAME.get("sword_knife").get()));
                        NetworkHooks.openScreen(p, new SimpleMenuProvider((n, inv, who) ->
                                new StorageBlockMenu(n, inv, tile.inventory(), tile),
                                Component.m_237113_("Ящик")), pos);
                        // The stage change and any server error are both posted back, so these
                        // static fields are written only on the client thread.
                        mc.execute(() -> {
                            stage = 1;
                            ticks = 0;
                            waiting = false;
                        });
                    } catch (Exception e) {
                        mc.execute(() -> finish(e.toString()));
                    }
                });
                return;
            }
            // From stage 1 on, nothing advances until the storage screen is open.
            if (!(mc.f_91080_ instanceof StorageBlockScreen)) return;

            // Each stage waits 30 ticks on that screen before acting.
            if (++ticks < 30) return;
            switch (stage) {
                case 1 -> {
                    capture = "01-search-small";
                    stage = 2;
                }
                case 2 -> {
                    // The option is halved with a minimum of 1, so 4 becomes 2 and 1 stays 1. The
                    // second capture follows 30 ticks later.
                    mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_();
                    stage = 3;
                }
                case 3 -> {
                    capture = "02-search-large";
                    stage = 4;
                }
                // Stage 4 ends the run with a null error, which writes PASS.
                default -> {
                    finish(null);
                    return;
                }
            }
            ticks = 0;
        } catch (Exception e) {
            finish(e.toString());
        }
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        if (!ENABLED || done || capture == null) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            // The run fails unless the client menu has 9 external slots, 5 items in slot 0 and at
            // least 8 storage slots.
            if (!(mc.f_91074_.f_36096_ instanceof StorageBlockMenu menu)
                    || menu.externalSlotCount() != 9 || menu.m_38853_(0).m_7993_().m_41613_() != 5
                    || menu.storageSlotCount() < 8) {
                throw new IllegalStateException("Expected synchronized storage and garment missing");
            }
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            // The image is closed after saving. capture is cleared only on success, which lets
            // tick continue.
            try (NativeImage img = Screenshot.m_92279_(mc.m_91385_())) {
                img.m_85066_(OUT.resolve(capture + ".png"));
            }
            ++captures;
            capture = null;
        } catch (Exception e) {
            finish(e.toString());
        }
    }

    private static void finish(String error) {
        // done is set first, so no handler acts again. File errors are swallowed, so the final
        // call still runs.
        done = true;
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures
                    + "\n" + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nStaged search window in disposable copied world, not a route playtest.\n");
        } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }
}
