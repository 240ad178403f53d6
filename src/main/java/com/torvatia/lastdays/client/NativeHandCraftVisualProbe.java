/*
 * Drives a scripted client-side check of the hand-crafting screen when the
 * lastdays.nativeHandCraftVisualProbe system property is true, saving screenshots and a result
 * file. The tick handler steps a stage counter: it first prepares the player on the integrated
 * server thread, then presses screen buttons and clicks slots through the client. The render
 * handler saves the screenshot named by the pending capture field, after checking the menu state
 * that capture expects. A non-null capture or a set waiting flag halts the tick script until the
 * render handler or a server task clears it. An exception, a failed check or 1,800 ticks without
 * finishing ends the run through finish, which records PASS or FAIL and sets done so both handlers
 * stop.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.EquipmentStorageSlot;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.SharedInventoryMenu;
import com.torvatia.lastdays.menu.SurvivalCraftingMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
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

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeHandCraftVisualProbe {
    /**
     * Read once at class load; unless the property is "true" (case-insensitive), both handlers
     * return at once and nothing is written.
     */
    private static final boolean ENABLED = Boolean.getBoolean(
            "lastdays.nativeHandCraftVisualProbe");
    /**
     * A relative default resolves against the process working directory.
     */
    private static final Path OUT = Path.of(System.getProperty(
            "lastdays.nativeHandCraftCaptureDir", "build/hand-craft-captures"));
    /**
     * Counts END-phase ticks while the probe is live, including ticks spent waiting on the server
     * or on a capture; past 1,800 the run fails and reports the current stage.
     */
    private static int elapsed;
    /**
     * Ticks spent at the current stage; it is reset only when a step completes, so a stage that
     * polls for a screen re-checks every tick once 30 is reached.
     */
    private static int ticks;
    /**
     * 0 prepares the server, 1 to 13 drive the screens, and 15 verifies on the server.
     */
    private static int stage;
    private static int captures;
    /**
     * Set while a task is queued on the integrated server; that task clears it, or ends the run,
     * back on the client thread.
     */
    private static boolean waiting;
    private static boolean done;
    /**
     * Name of the screenshot the next post-render event must save; non-null pauses the tick
     * script.
     */
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (++elapsed > 1_800) {
            finish("Timed out at stage " + stage);
            return;
        }
        try {
            // Returning here also skips the ticks counter, so the 30-tick spacing starts only
            // after a capture is saved or a server task reports back.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) return;
            // Only ever run against the dedicated fixture world.
            Path worldPath = mc.m_91092_().m_129843_(LevelResource.f_78182_)
                    .toAbsolutePath().normalize();
            if (!worldPath.getFileName().toString().equals("LastDays Native Search Fixture")) {
                // Thrown before any change is made, so a wrong world ends the run as FAIL
                // untouched.
                throw new IllegalStateException("Refuses non-test world");
            }
            mc.f_91066_.f_92126_ = false;
            // Stage 0 runs on the first eligible tick, without the 30-tick delay.
            if (stage == 0) {
                // A fixed window size keeps captures comparable; the option value is a window
                // dimension divided by 240, never below 1.
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                waiting = true;
                // Read on the client thread so the server task can find the matching ServerPlayer.
                UUID uuid = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_();
                        ServerPlayer player = server.m_6846_().m_11259_(uuid);
                        LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                        player.m_143403_(GameType.SURVIVAL);
                        player.m_20331_(true);
                        player.m_21153_(player.m_21233_());
                        player.m_150109_().m_6211_();
                        var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(() -> new IllegalStateException(
                                        "Missing player data"));
                        // Every equipment slot is emptied so the only worn storage item is the one
                        // equipped below.
                        for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) {
                            data.setExtraStack(i, ItemStack.f_41583_);
                        }
                        // Picks the registered clothing item with the most storage slots; if there
                        // is none, orElseThrow fails and the catch below ends the run.
                        Item itemType = LDItems.ITEMS_BY_NAME.values().stream()
                                .map(object -> object.get())
                                .filter(InventoryClothingItem.class::isInstance)
                                .max(Comparator.comparingInt(item -> ((InventoryClothingItem) item)
                                        .storageSlots()))
                                .orElseThrow();
                        InventoryClothingItem armor = (InventoryClothingItem) itemType;
                        ItemStack stack = new ItemStack(itemType);
                        var storage = new ItemStackInventory(stack, armor.storageSlots());
                        // Six of Items.f_42647_ go into storage slot 0; stage 4 right-clicks one
                        // into each of four grid slots, leaving the two that later counts expect.
                        storage.m_6836_(0, new ItemStack(Items.f_42647_, 6));
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(
                                armor.slotType()), stack);
                        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                                (containerId, inventory, entity) -> new ExtraInventoryMenu(
                                        containerId, inventory),
                                Component.m_237115_("container.lastdays.extra_inventory")));
                        // The shared fields are changed back on the client thread, where both
                        // handlers read them.
                        mc.execute(() -> {
                            stage = 1;
                            ticks = 0;
                            waiting = false;
                        });
                    } catch (Exception exception) {
                        mc.execute(() -> finish(exception.toString()));
                    }
                });
                return;
            }
            if (++ticks < 30) return;
            // Stage 13 closes the screen and sets stage 15, which rechecks on the server that the
            // result and materials reached the personal inventory.
            if (stage == 15) {
                waiting = true;
                UUID uuid = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> {
                    try {
                        ServerPlayer player = mc.m_91092_().m_6846_()
                                .m_11259_(uuid);
                        // The -1 menu is built only to reuse countAvailable against the server's
                        // inventory: one Items.f_41960_ and two Items.f_42647_ must be available.
                        var back = new ExtraInventoryMenu(-1, player.m_150109_());
                        if (back.countAvailable(Items.f_41960_) != 1
                                || back.countAvailable(Items.f_42647_) != 2) {
                            throw new IllegalStateException(
                                    "Server close/back lost inputs or result");
                        }
                        // Indices 6 to 35 of the player inventory must still be empty.
                        for (int i = 6; i < 36; i++) {
                            if (!player.m_150109_().m_8020_(i).m_41619_()) {
                                throw new IllegalStateException("Hidden native inventory write");
                            }
                        }
                        // A null error records PASS.
                        mc.execute(() -> finish(null));
                    } catch (Exception exception) {
                        mc.execute(() -> finish(exception.toString()));
                    }
                });
                return;
            }
            switch (stage) {
                case 1 -> {
                    // Polls until the screen opened in stage 0 appears; the exact class match
                    // excludes subclasses.
                    if (mc.f_91074_.f_36096_.getClass() != ExtraInventoryMenu.class) return;
                    // Called only so a missing or inactive button fails the run before the first
                    // screenshot.
                    button("container.lastdays.hand_craft_button");
                    capture = "01-personal-craft-button";
                    stage = 2;
                }
                case 2 -> {
                    button("container.lastdays.hand_craft_button").m_5691_();
                    stage = 3;
                }
                case 3 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof SurvivalCraftingMenu)) return;
                    capture = "02-two-by-two";
                    stage = 4;
                }
                case 4 -> {
                    // Picks up the whole pocket stack, drops one item into each of slots 1 to 4
                    // with the right button, then returns the rest: 6 minus 4 leaves 2 in the
                    // pocket.
                    int source = pocket();
                    click(source, 0, ClickType.PICKUP);
                    for (int i = 1; i <= 4; i++) click(i, 1, ClickType.PICKUP);
                    click(source, 0, ClickType.PICKUP);
                    stage = 5;
                }
                case 5 -> {
                    capture = "03-hand-recipe";
                    stage = 6;
                }
                case 6 -> {
                    // Shift-clicks slot 0, which capture 03 requires to hold Items.f_41960_;
                    // capture 04 then expects one in the personal inventory.
                    click(0, 0, ClickType.QUICK_MOVE);
                    stage = 7;
                }
                case 7 -> {
                    capture = "04-hand-result";
                    stage = 8;
                }
                case 8 -> {
                    // Puts a single material into slot 1 and returns the rest, so one of the two
                    // sits in the grid; capture 05 after going back still expects two available.
                    int source = pocket();
                    click(source, 0, ClickType.PICKUP);
                    click(1, 1, ClickType.PICKUP);
                    click(source, 0, ClickType.PICKUP);
                    stage = 9;
                }
                case 9 -> {
                    button("container.lastdays.craft_back").m_5691_();
                    stage = 10;
                }
                case 10 -> {
                    if (mc.f_91074_.f_36096_.getClass() != ExtraInventoryMenu.class) return;
                    capture = "05-back-with-materials";
                    stage = 11;
                }
                case 11 -> {
                    // Halves the option value, never below 1 (2 becomes 1, 1 stays 1), and applies
                    // it before reopening the hand-craft screen for capture 06.
                    mc.f_91066_.m_231928_().m_231514_(
                            Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_();
                    button("container.lastdays.hand_craft_button").m_5691_();
                    stage = 12;
                }
                case 12 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof SurvivalCraftingMenu)) return;
                    capture = "06-two-by-two-large";
                    stage = 13;
                }
                case 13 -> {
                    mc.f_91074_.m_6915_();
                    stage = 15;
                }
                default -> throw new IllegalStateException("Unknown stage");
            }
            // Reached only when a step completes, restarting the 30-tick wait for the next stage.
            ticks = 0;
        } catch (Exception exception) {
            finish(exception.toString());
        }
    }

    /**
     * Returns the open menu's index of the first EquipmentStorageSlot holding Items.f_42647_; the
     * index depends on the open menu, so each use looks it up again.
     */
    private static int pocket() {
        for (var slot : Minecraft.m_91087_().f_91074_.f_36096_.f_38839_) {
            if (slot instanceof EquipmentStorageSlot && slot.m_7993_()
                    .m_150930_(Items.f_42647_)) return slot.f_40219_;
        }
        throw new IllegalStateException("Missing visible pocket planks");
    }

    /**
     * Matches the translated label text and requires the f_93623_ flag; throws when none matches,
     * so the tick handler fails the run.
     */
    private static Button button(String key) {
        Minecraft mc = Minecraft.m_91087_();
        String label = Component.m_237115_(key).getString();
        for (var widget : mc.f_91080_.m_6702_()) {
            if (widget instanceof Button button && button.m_6035_().getString()
                    .equals(label) && button.f_93623_) return button;
        }
        throw new IllegalStateException("Missing active widget: " + key);
    }

    /**
     * Slot numbers are indices into the currently open menu, whose f_38840_ id is sent with the
     * click.
     */
    private static void click(int slot, int button, ClickType type) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, slot,
                button, type, mc.f_91074_);
    }

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event) {
        // Does nothing until the tick script names a capture; clearing capture after saving means
        // each capture is written once.
        if (!ENABLED || done || capture == null) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            var menu = mc.f_91074_.f_36096_;
            // Captures 02, 03, 04 and 06 must show a hand-craft SurvivalCraftingMenu with 5
            // external slots and m_6635_ equal to 2; 05 shows the extra inventory screen instead.
            if ((capture.startsWith("02") || capture.startsWith("03")
                    || capture.startsWith("04") || capture.startsWith("06"))
                    && (!(menu instanceof SurvivalCraftingMenu hand) || !hand.handCraft()
                    || hand.externalSlots() != 5 || hand.m_6635_() != 2)) {
                throw new IllegalStateException("Wrong hand crafting dimensions/type");
            }
            if (capture.startsWith("03")
                    && !menu.m_38853_(0).m_7993_().m_150930_(Items.f_41960_)) {
                throw new IllegalStateException("Hand recipe client result mismatch");
            }
            // From 04 on, the client's personal inventory must hold one result and two materials;
            // if the open menu is not a SharedInventoryMenu, the cast fails and so does the run.
            if (capture.startsWith("04") || capture.startsWith("05")
                    || capture.startsWith("06")) {
                var back = ((SharedInventoryMenu) menu).personalInventory();
                if (back.countAvailable(Items.f_41960_) != 1
                        || back.countAvailable(Items.f_42647_) != 2) {
                    throw new IllegalStateException("Hand result/back synchronization failed");
                }
            }
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            // try-with-resources closes the image after the PNG is written.
            try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            captures++;
            capture = null;
        } catch (Exception exception) {
            finish(exception.toString());
        }
    }

    /**
     * done is set first, so neither handler runs again even if writing fails; write errors are
     * ignored, so the final call still runs.
     */
    private static void finish(String error) {
        done = true;
        try {
            Files.createDirectories(OUT);
            // result.txt holds the capture count, then PASS or FAIL with the exception text.
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nStaged hand crafting in disposable world; not survival route.\n");
        } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }
}
