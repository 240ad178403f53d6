/*
 * Drives a scripted client-side check of weapon attachments taken from and returned to clothing
 * pockets, then writes screenshots and a PASS or FAIL result file. The client tick handler steps a
 * stage counter: stage 0 prepares the player on the integrated server, and later stages open
 * screens, click overlay controls and check state on client and server. Server work goes through
 * server(), which sets waiting until the body calls next() back on the client thread. Screenshots
 * are requested by setting capture; the screen render handler saves it and clears it, and tick
 * holds off until then.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.render.ClientWeaponHandling;
import com.torvatia.lastdays.client.render.ClientWeaponMotion;
import com.torvatia.lastdays.client.screen.WeaponAttachmentScreen;
import com.torvatia.lastdays.combat.WeaponActionManager;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.gameplay.WeaponAttachments;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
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
import net.minecraftforge.registries.RegistryObject;

/**
 * Runs only when the lastdays.nativeAttachmentPocketProbe system property is true; with it unset
 * both handlers return at once.
 */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeAttachmentPocketProbe {
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeAttachmentPocketProbe");
    /**
     * Directory for PNG captures and result.txt, taken from a system property or else a
     * build-relative default.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeAttachmentPocketCaptureDir",
            "build/attachment-pocket-captures"));
    /**
     * elapsed counts every handled tick for the global timeout, while ticks is the per-stage delay
     * that resets after each completed step. frames counts screen renders so choose() can wait for
     * a drawn frame.
     */
    private static int elapsed, ticks, stage, captures, frames, selectionFrame, selectionY;
    /**
     * waiting blocks tick while a server body is pending; done stops both handlers for good once
     * finish() runs.
     */
    private static boolean waiting, done;
    /**
     * capture is the pending screenshot name; selection is the scope code whose click is still
     * pending in choose().
     */
    private static String capture, selection;
    /**
     * Reference stacks holding the custom names and AttachmentInventory tags, kept for the NBT
     * comparisons in verify().
     */
    private static ItemStack oldPart, newPart;

    /**
     * Maps a catalog code such as PSO to its registered item via the entry's itemId.
     */
    private static Item part(String code) {
        return LDItems.ITEMS_BY_NAME.get(WeaponAttachmentCatalog.byCode(code).itemId()).get();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase only.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // 1800 handled ticks bound the whole run, counted even while waiting; the message records
        // which stage stalled.
        if (++elapsed > 1800) { finish("Timed out at " + stage); return; }
        try {
            // Nothing advances until player, level and integrated server exist, while a server
            // body is pending, or before the last requested screenshot is written.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null
                    || waiting || capture != null) return;
            // The world folder name must match the fixture, since stage 0 wipes inventory,
            // equipment and nearby drops.
            require(mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize()
                    .getFileName().toString().equals("LastDays Native Search Fixture"), "Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                // Stage 0 waits 100 ticks before setup so the world can settle.
                if (++ticks < 100) return;
                // A fixed 640x480 window plus a GUI scale derived from it keeps click coordinates
                // repeatable; for example, if m_85442_() returns 480 the scale becomes 2, and it
                // never drops below 1.
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                server(player -> {
                    player.m_6915_();
                    WeaponActionManager.clear(player);
                    LastDaysRules.apply(player.m_20194_(), LastDaysRules.Preset.LOCAL);
                    player.m_143403_(GameType.SURVIVAL);
                    player.m_20331_(true);
                    player.m_150109_().m_6211_();
                    player.m_284548_().m_45976_(ItemEntity.class,
                            player.m_20191_().m_82400_(6.0)).forEach(Entity::m_146870_);
                    LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                            .orElseThrow(IllegalStateException::new);
                    // Empties each equipment slot so only the garment placed below holds pockets.
                    for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++)
                        data.setExtraStack(i, ItemStack.f_41583_);
                    // The gun goes in hotbar slot 0 and slots 1 to 5 get full filler stacks;
                    // verify() later requires slots 6 to 35 to stay empty.
                    ItemStack gun = new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_ak74m").get());
                    WeaponMagazineState.ensureId(gun);
                    player.m_150109_().m_6836_(0, gun);
                    for (int i = 1; i < 6; i++)
                        player.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64));
                    // Pick the garment with the most pockets and fill every pocket.
                    InventoryClothingItem clothing = LDItems.ITEMS_BY_NAME.values().stream().map(RegistryObject::get)
                            .filter(InventoryClothingItem.class::isInstance).map(InventoryClothingItem.class::cast)
                            .max(Comparator.comparingInt(InventoryClothingItem::storageSlots)).orElseThrow();
                    // Pockets are written through an ItemStackInventory built on the garment
                    // stack, sized by the garment's storageSlots.
                    ItemStack garment = new ItemStack(clothing);
                    ItemStackInventory pockets = new ItemStackInventory(garment, clothing.storageSlots());
                    for (int i = 0; i < pockets.m_6643_(); i++)
                        pockets.m_6836_(i, new ItemStack(Items.f_41905_, 64));
                    // The two parts get distinct names and tags so later checks can tell them
                    // apart and confirm their data survived.
                    oldPart = new ItemStack(part("PSO"));
                    oldPart.m_41714_(Component.m_237113_("Прицел разведчика"));
                    oldPart.m_41784_().m_128359_("AttachmentInventory", "native old");
                    newPart = new ItemStack(part("KOBRA"));
                    newPart.m_41714_(Component.m_237113_("Запасной прицел"));
                    newPart.m_41784_().m_128359_("AttachmentInventory", "native new");
                    // Copies go into the last two pocket cells, replacing fillers there, while
                    // oldPart and newPart stay untouched for comparison.
                    pockets.m_6836_(pockets.m_6643_() - 1, oldPart.m_41777_());
                    pockets.m_6836_(pockets.m_6643_() - 2, newPart.m_41777_());
                    data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment);
                    open(player);
                    // Hands control back to the client at stage 1; until then waiting keeps tick
                    // idle.
                    next(1);
                });
                return;
            }
            // Every later stage waits 25 ticks after the previous completed step; a case that
            // returns early leaves ticks high, so it retries on each following tick.
            if (++ticks < 25) return;
            switch (stage) {
                case 1 -> {
                    // Returns until the server-opened menu reaches the client, then checks that it
                    // sees exactly one of each part.
                    if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu)) return;
                    require(menu.countAvailable(part("PSO")) == 1
                            && menu.countAvailable(part("KOBRA")) == 1, "Initial pocket parts not synchronized");
                    capture = "01-owned-pocket-parts"; stage = 2;
                }
                case 2 -> { mc.f_91080_.m_7379_(); stage = 3; }
                case 3 -> { mc.m_91152_(new WeaponAttachmentScreen()); stage = 4; }
                case 4 -> { if (!ready()) return; capture = "02-overlay-pocket-stock"; stage = 5; }
                case 5 -> { if (!choose("PSO")) return; stage = 6; }
                case 6 -> { apply(); stage = 7; }
                case 7 -> {
                    if (!WeaponAttachmentCatalog.hasAttachment(mc.f_91074_.m_21205_(), "Sight1", "PSO")) return;
                    capture = "03-installed-from-pockets"; stage = 8;
                }
                // After PSO is installed its pocket cell is free; server stock must show PSO 0 and
                // KOBRA 1, and one more full filler stack is inserted so the pockets are full
                // again.
                case 8 -> server(player -> {
                    require(WeaponAttachments.stock(player).get("PSO") == 0
                            && WeaponAttachments.stock(player).get("KOBRA") == 1,
                            "Installed part still counted in server stock");
                    ItemStack fill = new ItemStack(Items.f_41905_, 64);
                    require(SurvivorInventory.insert(player, fill) && fill.m_41619_(),
                            "Could not fill payment-freed pocket cell");
                    next(9);
                });
                case 9 -> {
                    // Waits for the screen to be ready, then calls choose() twice over ticks: the
                    // first scrolls, the second clicks once a frame has been drawn.
                    if (!ready() || !choose("KOBRA")) return;
                    stage = 10;
                }
                case 10 -> { apply(); stage = 11; }
                case 11 -> {
                    if (!WeaponAttachmentCatalog.hasAttachment(mc.f_91074_.m_21205_(), "Sight1", "KOBRA")) return;
                    capture = "04-replaced-stock-updated"; stage = 12;
                }
                // Halves the GUI scale, never below 1, then jumps to stage 20 so the remaining
                // steps run at the second scale before stage 13.
                case 12 -> { mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_(); stage = 20; }
                case 13 -> { apply(); stage = 14; }
                case 14 -> {
                    if (WeaponAttachmentCatalog.attachments(mc.f_91074_.m_21205_()).containsKey("Sight1")) return;
                    capture = "06-removed-with-full-pockets"; stage = 15;
                }
                // Verifies server state after removal and reopens the pocket menu; the stage stays
                // 15 until next(16) arrives, because server() has set waiting.
                case 15 -> { mc.f_91080_.m_7379_(); server(player -> { verify(player); open(player); next(16); }); }
                case 16 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu)) return;
                    require(menu.countAvailable(part("PSO")) == 1
                            && menu.countAvailable(part("KOBRA")) == 0, "Final owned pocket parts differ on client");
                    capture = "07-returned-part-in-pockets"; stage = 17;
                }
                case 17 -> { mc.f_91080_.m_7379_(); stage = 18; }
                // Final stage: verifies once more, discards the dropped part tagged native new,
                // and finishes with a pass on the client thread. next() is never called, and done
                // stops further ticks.
                case 18 -> server(player -> {
                    verify(player);
                    // m_41782_ guards the tag read so untagged drops are skipped.
                    player.m_284548_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(6.0)).stream()
                            .filter(item -> item.m_32055_().m_41782_() && item.m_32055_().m_41783_()
                                    .m_128461_("AttachmentInventory").equals("native new"))
                            .forEach(Entity::m_146870_);
                    mc.execute(() -> finish(null));
                });
                case 20 -> { if (ready()) { capture = "05-second-gui-scale"; stage = 21; } else return; }
                // An empty code picks the none row, so applying at stage 13 should clear Sight1.
                case 21 -> { if (!ready() || !choose("")) return; stage = 13; }
                default -> {}
            }
            // Reached only when a case finishes its step; it restarts the 25-tick delay for the
            // next stage.
            ticks = 0;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    /**
     * True only while the attachment screen is open, the customization motion reports ready and
     * the held weapon is not busy.
     */
    private static boolean ready() {
        return Minecraft.m_91087_().f_91080_ instanceof WeaponAttachmentScreen
                && ClientWeaponMotion.customizationReady()
                && !ClientWeaponHandling.busy(Minecraft.m_91087_().f_91074_.m_21205_());
    }

    // Scrolls the option list to the wanted scope and clicks it on a later call, once a frame has been drawn.
    // An empty code selects the "none" row at the top of the list.
    private static boolean choose(String code) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // A pending selection for the same code clicks only after frames has moved past the frame
        // recorded at scroll time, so the click hits the redrawn list.
        if (selection != null && selection.equals(code)) {
            if (frames <= selectionFrame) return false;
            click(20, selectionY);
            selection = null;
            return true;
        }
        // Row 0 is none and entry i sits at row i + 1; if codes repeat, the last match wins.
        List<WeaponAttachmentCatalog.Entry> entries = WeaponAttachmentCatalog.entries().stream()
                .filter(entry -> entry.slot().equals("Sight1") && entry.accepts("weapon_ak74m")).toList();
        int index = 0;
        if (!code.isEmpty()) {
            index = -1;
            for (int i = 0; i < entries.size(); i++)
                if (entries.get(i).code().equals(code)) index = i + 1;
            require(index > 0, "Missing native scope option");
        }
        // Visible rows come from screen height minus 150 over 22-pixel rows, capped at entries + 1
        // and at least 1. With height 240 and six entries, rows = min(7, 4) = 4.
        int rows = Math.min(entries.size() + 1, Math.max(1, (screen.f_96544_ - 150) / 22));
        // Scrolls just far enough to bring the row into the last visible line; for index 5 with 4
        // rows, offset = 2.
        int offset = Math.max(0, index - rows + 1);
        // Scroll fully to the top first, then down until the option is visible.
        for (int i = 0; i <= entries.size(); i++)
            require(screen.m_6050_(20, 80, 1), "Option list did not accept native wheel input");
        // Each downward notch must also be accepted, or the probe fails.
        for (int i = 0; i < offset; i++)
            require(screen.m_6050_(20, 80, -1), "Option list did not scroll");
        selection = code;
        // Click y is 72 plus visible-row position times 22, plus 9; for index 5 and offset 2 that
        // gives 72 + 66 + 9 = 147.
        selectionY = 72 + (index - offset) * 22 + 9;
        selectionFrame = frames;
        return false;
    }

    /**
     * The apply control is clicked at x 20, 43 pixels above the screen's bottom edge.
     */
    private static void apply() { click(20, Minecraft.m_91087_().f_91080_.f_96544_ - 43); }

    /**
     * Rejects points outside the current screen's bounds before dispatching anything.
     */
    private static void click(double x, double y) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        require(screen != null && x >= 0 && x < screen.f_96543_ && y >= 0 && y < screen.f_96544_,
                "Probe attempted an off-screen control");
        // The first call must report the event handled or the step fails; the second follows at
        // the same point.
        require(screen.m_6375_(x, y, 0), "Native attachment control unavailable at " + x + "," + y);
        screen.m_6348_(x, y, 0);
    }

    /**
     * Server-side end-state check: Sight1 is empty, stock is PSO 1 and KOBRA 0, the part removed
     * with full pockets lies on the ground, and the PSO returned to pockets kept its data.
     */
    private static void verify(ServerPlayer player) {
        require(!WeaponAttachmentCatalog.attachments(player.m_21205_()).containsKey("Sight1")
                && WeaponAttachments.stock(player).get("PSO") == 1 && WeaponAttachments.stock(player).get("KOBRA") == 0,
                "Final server attachment ownership differs");
        // Exactly one item entity within 6 blocks, matching newPart, rules out a lost, hidden or
        // duplicated drop.
        List<ItemEntity> drops = player.m_284548_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(6.0));
        require(drops.size() == 1 && ItemStack.m_41728_(newPart, drops.get(0).m_32055_()),
                "Full removal lost, hid or duplicated named part");
        // A menu with id -1 is built only to search the player's storage for the first available
        // PSO.
        ExtraInventoryMenu inventory = new ExtraInventoryMenu(-1, player.m_150109_());
        require(ItemStack.m_41728_(oldPart, inventory.findFirstAvailable(stack -> stack.m_150930_(part("PSO")))),
                "Replaced old part lost original NBT");
        // Slots 6 to 35 were empty after setup, so any stack there means the attachment flow wrote
        // outside the hotbar and pockets.
        for (int i = 6; i < 36; i++)
            require(player.m_150109_().m_8020_(i).m_41619_(), "Attachment hidden inventory write");
    }

    /**
     * Opens the pocket menu on the client through the network, using 999 as the menu's third
     * constructor argument.
     */
    private static void open(ServerPlayer player) {
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inv, who) -> new ExtraInventoryMenu(id, inv, 999), Component.m_237113_("Детали")));
    }

    // Runs the body on the integrated server thread; the probe waits until the body calls next().
    private static void server(Consumer<ServerPlayer> body) {
        Minecraft mc = Minecraft.m_91087_();
        UUID uuid = mc.f_91074_.m_20148_();
        // Set on the client thread before scheduling, so the next tick already sees it and waits.
        waiting = true;
        mc.m_91092_().execute(() -> {
            try {
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(uuid);
                require(player != null, "Player left fixture");
                body.accept(player);
            } catch (Exception error) {
                // Failures are reported on the client thread, where finish() and the shared state
                // are used.
                mc.execute(() -> finish(error.toString()));
            }
        });
    }

    /**
     * Posted to the client thread so stage, ticks and waiting change there, not on the server
     * thread.
     */
    private static void next(int value) {
        Minecraft.m_91087_().execute(() -> { waiting = false; stage = value; ticks = 0; });
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        if (!ENABLED || done) return;
        // Counts every screen render, even with no capture pending, for choose()'s frame check.
        frames++;
        if (capture == null) return;
        try {
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            // The screenshot is taken from the main render target and the native image is closed
            // after writing capture.png.
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            captures++;
            // Clearing capture lets tick proceed to the next stage.
            capture = null;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    /**
     * Every failed check throws, and tick, the render handler and server() turn that into finish
     * with the message.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    /**
     * Writes the capture count and PASS, or FAIL with the message; errors while writing are
     * ignored so the m_91395_ call at the end still runs.
     */
    private static void finish(String error) {
        done = true;
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nNative attachment overlay mouse actions and stock/action packets; "
                    + "staged parts only in guarded disposable world.\n");
        } catch (Exception ignored) {}
        Minecraft.m_91087_().m_91395_();
    }
}
