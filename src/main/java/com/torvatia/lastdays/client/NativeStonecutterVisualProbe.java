/*
 * Runs a scripted visual check of the survival processing menu that a placed block opens, in a
 * named fixture world, only when a system property enables it. Each client tick end advances a
 * stage counter. Stage 0 hands setup to the integrated server thread, which resets the player's
 * loadout, places and uses the block, and reports back on the client thread. Later stages, spaced
 * 25 ticks apart, move inputs, page and select recipes through simulated screen clicks, and assert
 * the menu's state. They request screenshots by setting a name that the render hook writes as a
 * PNG, and finish records the outcome in result.txt.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.SurvivalProcessingScreen;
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
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeStonecutterVisualProbe {
    /**
     * Off unless the JVM is started with this property set to true; both handlers return at once
     * when it is false.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("lastdays.nativeStonecutterVisualProbe");
    /**
     * Output directory, relative to the working directory unless overridden; screenshots and
     * result.txt both go here, and it is created on demand.
     */
    private static final Path OUT = Path.of(
            System.getProperty("lastdays.nativeStonecutterCaptureDir",
                    "build/stonecutter-captures"));
    /**
     * elapsed counts every END tick and caps the run at 1800; ticks spaces the stages; stage is
     * the script position; captures counts written images.
     */
    private static int elapsed;
    private static int ticks;
    private static int stage;
    private static int captures;
    /**
     * waiting holds the tick loop while a server task is pending; done stops both handlers for
     * good after finish; capture is a pending image name, and while it is non-null ticking also
     * pauses.
     */
    private static boolean waiting;
    private static boolean done;
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // The timeout counts skipped ticks too, so a stalled server task or a menu that never
        // opens still ends the run after 1800 ticks.
        if (++elapsed > 1800) {
            finish("Timed out");
            return;
        }
        try {
            // Any of these conditions skips the tick, which keeps steps strictly sequential:
            // nothing advances until a server task has replied or the pending image is written.
            if (mc.f_91074_ == null
                    || mc.f_91073_ == null
                    || mc.m_91092_() == null
                    || mc.m_91265_() != null
                    || waiting
                    || capture != null) {
                return;
            }
            // The save folder name must match the fixture exactly; otherwise the throw lands in
            // the outer catch and the run ends as FAIL before setup clears any inventory.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath()
                    .normalize().getFileName().toString()
                    .equals("LastDays Native Search Fixture")) {
                throw new IllegalStateException("Refuses non-test world");
            }
            mc.f_91066_.f_92126_ = false;

            if (stage == 0) {
                // The option gets max(1, m_85442_ / 240): a result of 480 gives 2, and anything
                // under 480 gives 1.
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(
                        Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                // Set before scheduling so the following ticks return early instead of starting
                // setup again.
                waiting = true;
                // Read on the client thread; the server task uses it to find its own player
                // object.
                UUID uuid = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_();
                        ServerPlayer p = server.m_6846_().m_11259_(uuid);
                        ServerLevel level = p.m_284548_();
                        p.m_6915_();

                        // Reset the player to a known survival loadout with staged stonecutter inputs.
                        LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                        p.m_143403_(GameType.SURVIVAL);
                        p.m_20331_(true);
                        LastDaysPlayerData data = p.getCapability(
                                        LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(() ->
                                        new IllegalStateException("No player data"));
                        // Every extra equipment slot is emptied before one clothing item is
                        // granted, so nothing from a previous run remains.
                        for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) {
                            data.setExtraStack(i, ItemStack.f_41583_);
                        }
                        p.m_150109_().m_6211_();
                        // Picks the first registered InventoryClothingItem with at least 8 storage
                        // slots, or fails setup if none qualifies, and puts it in the first slot
                        // of its type.
                        Item clothing =
                                LDItems.ITEMS_BY_NAME.values().stream()
                                        .map(entry -> entry.get())
                                        .filter(item -> item instanceof InventoryClothingItem c
                                                && c.storageSlots() >= 8)
                                        .findFirst()
                                        .orElseThrow();
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(
                                        ((InventoryClothingItem) clothing).slotType()),
                                new ItemStack(clothing));
                        // Stages three f_41905_ in total (1 in slot 0, 2 in slot 2) plus one
                        // f_151035_ in slot 1.
                        p.m_150109_().m_6836_(0, new ItemStack(Items.f_41905_, 1));
                        p.m_150109_().m_6836_(1, new ItemStack(Items.f_151035_));
                        p.m_150109_().m_6836_(2, new ItemStack(Items.f_41905_, 2));

                        // The block goes two blocks along +x from the player's block position, and
                        // is then used with a top-face hit at its centre, the way a player would
                        // use it.
                        BlockPos pos = p.m_20183_().m_7918_(2, 0, 0);
                        level.m_7731_(pos, Blocks.f_50679_.m_49966_(), 3);
                        level.m_8055_(pos).m_60664_(
                                level,
                                p,
                                InteractionHand.MAIN_HAND,
                                new BlockHitResult(
                                        Vec3.m_82512_(pos),
                                        Direction.UP,
                                        pos,
                                        false));
                        AbstractContainerMenu container = p.f_36096_;
                        // The server-side container must be a SurvivalProcessingMenu of kind 3;
                        // any other menu fails setup.
                        if (!(container instanceof SurvivalProcessingMenu menu)
                                || menu.kind() != 3) {
                            throw new IllegalStateException("Physical stonecutter not adapted");
                        }
                        // The statics are read by the tick handler, so they change only on the
                        // client thread.
                        mc.execute(() -> {
                            waiting = false;
                            stage = 1;
                            ticks = 0;
                        });
                    } catch (Exception e) {
                        // Server-thread failures are passed to the client thread, so finish runs
                        // on the thread that owns the probe state.
                        mc.execute(() -> finish(e.toString()));
                    }
                });
                return;
            }

            // ticks is reset at the end of each stage, giving click packets and menu sync 25 ticks
            // to settle; a closed or different menu just stalls until the timeout.
            if (++ticks < 25) return;
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalProcessingMenu menu)
                    || menu.kind() != 3) {
                return;
            }
            switch (stage) {
                case 1 -> {
                    capture = "01-stonecutter-input";
                    stage = 2;
                }
                case 2 -> {
                    move(menu, Items.f_41905_);
                    stage = 3;
                }
                case 3 -> {
                    // select may only turn a page, so this stage repeats every 25 ticks until the
                    // recipe button itself is clicked.
                    if (select(menu, Items.f_41922_)) stage = 4;
                }
                case 4 -> {
                    // Slot 1 is the result slot; its preview must be the f_41922_ item with a
                    // count of 2.
                    require(menu.m_38853_(1).m_7993_().m_150930_(Items.f_41922_)
                                    && menu.m_38853_(1).m_7993_().m_41613_() == 2,
                            "Native slab preview");
                    capture = "02-slab-recipe-page";
                    stage = 5;
                }
                case 5 -> { // Taking the result consumes one ingredient and creates two slabs.
                    click(menu, 1);
                    stage = 6;
                }
                case 6 -> {
                    // After taking the result, the menu must count two f_41922_ and the input slot
                    // 0 must be empty.
                    require(menu.countAvailable(Items.f_41922_) == 2
                            && !menu.m_38853_(0).m_6657_(), "Owned slab/cost");
                    move(menu, Items.f_41905_);
                    stage = 7;
                }
                case 7 -> {
                    if (select(menu, Items.f_42371_)) stage = 8;
                }
                case 8 -> {
                    require(menu.m_38853_(1).m_7993_().m_150930_(Items.f_42371_),
                            "Native stair preview");
                    capture = "03-stair-recipe-page";
                    stage = 9;
                }
                case 9 -> { // Collecting once takes the whole staged batch.
                    click(menu, 1);
                    stage = 10;
                }
                case 10 -> {
                    // The slab count staying at 2 and slot 0 being empty show that the single
                    // collect used up the moved stack without affecting earlier outputs.
                    require(menu.countAvailable(Items.f_41922_) == 2
                                    && menu.countAvailable(Items.f_42371_) == 2
                                    && !menu.m_38853_(0).m_6657_(),
                            "Owned batch outputs");
                    capture = "04-pocket-results";
                    stage = 11;
                }
                // Does nothing except add one more 25-tick gap after the capture.
                case 11 -> stage = 12;
                case 12 -> {
                    move(menu, Items.f_151035_);
                    stage = 13;
                }
                case 13 -> {
                    // More than 9 recipes guarantees a second page, since select places nine
                    // recipes on each page; button 10 is the next-page control.
                    require(menu.cuttingRecipes().size() > 9, "Paging input has too few recipes");
                    action(10);
                    stage = 14;
                }
                case 14 -> {
                    // The client must see page 1 here, showing that the page change came back from
                    // the server.
                    require(menu.recipePage() == 1, "Second page did not synchronize");
                    capture = "05-second-recipe-page";
                    stage = 15;
                }
                case 15 -> {
                    // Halves the option with a floor of 1 (2 gives 1, 3 gives 1), then calls
                    // m_5741_ so the next image is taken at the other scale.
                    mc.f_91066_.m_231928_().m_231514_(Math.max(
                            1,
                            mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_();
                    stage = 16;
                }
                case 16 -> {
                    capture = "06-second-gui-scale";
                    stage = 17;
                }
                case 17 -> { // Close the still-open window, then verify only pockets changed.
                    // waiting is never cleared after this; the server task always ends by calling
                    // finish, so no later stage runs.
                    waiting = true;
                    UUID uuid = mc.f_91074_.m_20148_();
                    mc.f_91074_.m_6915_();
                    mc.m_91092_().execute(() -> {
                        try {
                            ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid);
                            p.m_6915_();
                            // The server-side totals must be two of each output, no f_41905_ left,
                            // and the f_151035_ back.
                            require(SurvivorInventory.count(p, Items.f_41922_) == 2
                                            && SurvivorInventory.count(p, Items.f_42371_) == 2
                                            && SurvivorInventory.count(p, Items.f_41905_) == 0
                                            && SurvivorInventory.count(p, Items.f_151035_) == 1,
                                    "Server close totals");
                            // Inventory slots 6 to 35 must still be empty; slots 0 to 5 are not
                            // checked.
                            for (int i = 6; i < 36; i++) {
                                require(p.m_150109_().m_8020_(i).m_41619_(),
                                        "Hidden inventory write");
                            }
                            mc.execute(() -> finish(null));
                        } catch (Exception e) {
                            mc.execute(() -> finish(e.toString()));
                        }
                    });
                }
            }
            // Reset after every stage that ran, including ones where select only turned a page, so
            // the spacing restarts each time.
            ticks = 0;
        } catch (Exception e) {
            finish(e.toString());
        }
    }

    /**
     * Finds the first cutting recipe whose result matches output and clicks a page or recipe
     * button. Example: index 12 while on page 0 gives 12 / 9 = 1 > 0, so button 10 is clicked and
     * false is returned. On page 1 the button is 12 % 9 = 3, and true is returned.
     */
    private static boolean select(SurvivalProcessingMenu menu, Item output) {
        Minecraft mc = Minecraft.m_91087_();
        int index = -1;
        for (int i = 0; i < menu.cuttingRecipes().size(); i++) {
            if (menu.cuttingRecipes().get(i)
                    .m_8043_(mc.f_91073_.m_9598_()).m_150930_(output)) {
                index = i;
                break;
            }
        }
        require(index >= 0, "Native recipe missing");
        // Page toward the recipe first; only a recipe button on the current page selects it.
        int button = menu.recipePage() < index / 9 ? 10
                : menu.recipePage() > index / 9 ? 9 : index % 9;
        action(button);
        return button < 9;
    }

    /**
     * Buttons 0 to 8 form a 3x3 grid at left+272+col*18 and top+92+row*18; 9 and 10 sit on row 158
     * at x 276 and 304. Example: button 5 gives (left+308, top+110). The press must be accepted
     * before the matching release is sent.
     */
    private static void action(int button) {
        Minecraft mc = Minecraft.m_91087_();
        require(mc.f_91080_ instanceof SurvivalProcessingScreen, "Wrong service screen");
        SurvivalProcessingScreen screen = (SurvivalProcessingScreen) mc.f_91080_;
        int x = screen.getGuiLeft() + (button == 9 ? 276
                : button == 10 ? 304 : 272 + (button % 3) * 18);
        int y = screen.getGuiTop() + (button >= 9 ? 158 : 92 + (button / 3) * 18);
        require(screen.m_6375_(x, y, 0), "Recipe control rejected click");
        screen.m_6348_(x, y, 0);
    }

    /**
     * Scans from slot 2, skipping the input slot 0 and the result slot 1, and quick-moves the
     * first stack of the item; it throws if no such stack is shown.
     */
    private static void move(SurvivalProcessingMenu menu, Item item) {
        for (int i = 2; i < menu.f_38839_.size(); i++) {
            if (menu.m_38853_(i).m_7993_().m_150930_(item)) {
                click(menu, i);
                return;
            }
        }
        throw new IllegalStateException("Missing visible input " + item);
    }

    private static void click(SurvivalProcessingMenu menu, int slot) {
        Minecraft mc = Minecraft.m_91087_();
        // Sends a QUICK_MOVE click with button 0 for the menu's container id through the normal
        // client click path.
        mc.f_91072_.m_171799_(menu.f_38840_, slot, 0, ClickType.QUICK_MOVE, mc.f_91074_);
    }

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        // Does nothing unless a capture name is pending.
        if (!ENABLED || done || capture == null) return;
        try {
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            // The image is closed by try-with-resources after it is written to <capture>.png.
            try (NativeImage image =
                    Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            // capture is cleared only after a successful write, which lets the tick loop resume; a
            // failed write ends the run instead.
            captures++;
            capture = null;
        } catch (Exception e) {
            finish(e.toString());
        }
    }

    /**
     * Sets done first so both handlers stop even if writing fails. result.txt holds the count,
     * then PASS or "FAIL: " plus the message, then a fixed line, e.g. "captures=6" and "PASS".
     * Write errors are ignored so the final m_91395_ call still runs.
     */
    private static void finish(String error) {
        done = true;
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve("result.txt"),
                    "captures=" + captures + "\n"
                            + (error == null ? "PASS" : "FAIL: " + error) + "\n"
                            + "Native physical stonecutter and ordinary click packets, "
                            + "staged inputs only in disposable world.\n");
        } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }
}
