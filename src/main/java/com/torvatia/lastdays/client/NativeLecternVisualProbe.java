/*
 * Runs a scripted visual check of the lectern screen. It runs only when the system property
 * lastdays.nativeLecternVisualProbe is true and only in a world folder named "LastDays Native
 * Search Fixture". The client tick handler steps through a stage counter. World setup and
 * inventory checks run on the integrated server thread, and each one posts its next stage back to
 * the client thread. The waiting flag holds the client back while a server task runs. Setting
 * capture passes control to the render handler, which saves a PNG and clears capture. finish
 * records the capture count and PASS or FAIL in result.txt.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.SurvivalLecternMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.LecternScreen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.RegistryObject;

/** Guarded GUI probe that drives the native lectern screen in a disposable test world and saves screenshots. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeLecternVisualProbe {
    /**
     * Read once when the class loads; both event handlers return at once when it is false.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeLecternVisualProbe");
    /**
     * Screenshots and result.txt both go here; the default is relative to the working directory.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeLecternCaptureDir", "build/lectern-captures"));
    /**
     * Counts every END-phase tick from the first one, including waits, so the timeout covers the
     * whole run.
     */
    private static int elapsed;
    /**
     * Per-stage delay counter, reset to zero whenever the stage changes.
     */
    private static int ticks;
    /**
     * Stages run 0 to 8, then 12, 9, 10 and 11, so the numbers are not the execution order.
     */
    private static int stage;
    private static int captures;
    /**
     * True while a server task runs; only that task's client callback clears it.
     */
    private static boolean waiting;
    private static boolean done;
    /**
     * Name of the next screenshot; the tick handler stalls until the render handler clears it.
     */
    private static String capture;
    /**
     * Written on the server thread during setup and read by every later server task and by use.
     */
    private static BlockPos source;
    /**
     * Copy of the book as the lectern holds it; menu, lectern and inventory copies are compared
     * against it tag for tag.
     */
    private static ItemStack expected;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Using only the END phase makes each client tick count once.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) { return; }
        Minecraft mc = Minecraft.m_91087_();
        // At the standard 20 ticks per second, 1800 ticks allows about 90 seconds for the whole
        // run.
        if (++elapsed > 1800) { finish("Timed out"); return; }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null || waiting || capture != null) { return; }
            // Only the last folder name of the save path is compared; any other world fails the
            // run.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString().equals("LastDays Native Search Fixture")) { throw new IllegalStateException("Refuses non-test world"); }
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                if (++ticks < 100) { return; }
                // GUI scale is one window dimension divided by 240 with a floor of 1, so 480 gives
                // a scale of 2.
                mc.m_91268_().m_166447_(640, 480); mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240)); mc.m_5741_(); waiting = true;
                UUID uuid = mc.f_91074_.m_20148_();
                // Setup runs on the server thread; stage 1 is set only after it completes without
                // an exception.
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_();
                        ServerPlayer p = server.m_6846_().m_11259_(uuid); ServerLevel level = p.m_284548_();
                        // Resets the player under the LOCAL preset in survival mode, with an
                        // emptied inventory, so later book counts start from zero.
                        p.m_6915_(); LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL); p.m_143403_(GameType.SURVIVAL); p.m_20331_(true); p.m_150109_().m_6211_();
                        // Discards loose item entities within 6 blocks of the player's bounding
                        // box so they cannot affect the checks.
                        level.m_45976_(ItemEntity.class, p.m_20191_().m_82400_(6.0)).forEach(Entity::m_146870_);
                        var data = p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No data"));
                        for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) { data.setExtraStack(i, ItemStack.f_41583_); }
                        // Takes the first clothing item with at least 8 storage slots in the map's
                        // iteration order; setup fails if there is none.
                        Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(RegistryObject::get).filter(item -> item instanceof InventoryClothingItem c && c.storageSlots() >= 8).findFirst().orElseThrow();
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
                        // Occupy the first six inventory slots; slots 6..35 must stay empty.
                        for (int i = 0; i < 6; i++) { p.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64)); }
                        // The lectern goes one block in the +x direction from the player.
                        source = p.m_20183_().m_7918_(1, 0, 0);
                        level.m_7731_(source, Blocks.f_50624_.m_49966_().m_61124_(LecternBlock.f_54467_, true), 3);
                        LecternBlockEntity tile = (LecternBlockEntity) level.m_7702_(source); ItemStack book = new ItemStack(Items.f_42615_); var tag = book.m_41784_();
                        // A random AuditMarker makes this book unique, so the exact tag
                        // comparisons can tell it from any other written book.
                        tag.m_128359_("title", "Записки выжившего"); tag.m_128359_("author", "Last Days"); tag.m_128359_("AuditMarker", UUID.randomUUID().toString());
                        var pages = new ListTag();
                        // Each page is stored as a serialized text component string, one per
                        // entry.
                        for (String text : List.of("Вода в деревне.", "Ночлег в доме.", "Берегись заражённых.")) { pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(text)))); }
                        // expected is copied after placement so it matches the stack the lectern
                        // actually holds; use then opens the menu.
                        tag.m_128365_("pages", pages); tile.m_59538_(book, p); expected = tile.m_59566_().m_41777_(); use(p);
                        mc.execute(() -> { waiting = false; stage = 1; ticks = 0; });
                    } catch (Exception e) { mc.execute(() -> finish(e.toString())); }
                }); return;
            }
            // Every later stage waits 25 ticks after the previous change before acting.
            if (++ticks < 25) { return; }
            if (stage == 5 || stage == 9 || stage == 11) {
                waiting = true; UUID uuid = mc.f_91074_.m_20148_(); int current = stage;
                mc.m_91092_().execute(() -> {
                    try {
                        ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid);
                        LecternBlockEntity tile = (LecternBlockEntity) p.m_284548_().m_7702_(source);
                        // Setup filled only slots 0 to 5, so any stack in slots 6 to 35 means the
                        // GUI wrote into inventory.
                        for (int i = 6; i < 36; i++) { require(p.m_150109_().m_8020_(i).m_41619_(), "Hidden inventory write"); }
                        // Stage 5 follows the Done press: the lectern must still hold the
                        // unchanged book on page 1 and the player must own none; the lectern is
                        // then reopened for stage 6.
                        if (current == 5) { require(tile.m_59567_() && tile.m_59568_() == 1 && ItemStack.m_41728_(expected, tile.m_59566_()) && SurvivorInventory.count(p, Items.f_42615_) == 0, "Reading close changed native book/page"); use(p); mc.execute(() -> { waiting = false; stage = 6; ticks = 0; }); return; }
                        // Stages 9 and 11 follow the take button: the lectern must be empty, its
                        // block property false, and the player must own exactly one book.
                        require(!tile.m_59567_() && !p.m_284548_().m_8055_(source).m_61143_(LecternBlock.f_54467_) && SurvivorInventory.count(p, Items.f_42615_) == 1, "Take source/owned book totals differ");
                        // Stage 9 opens the pocket screen on the client so stage 10 can inspect it
                        // there.
                        if (current == 9) { p.m_6915_(); NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, who) -> new ExtraInventoryMenu(id, inv), Component.m_237113_("Карманы"))); mc.execute(() -> { waiting = false; stage = 10; ticks = 0; }); return; }
                        // The id of -1 marks a menu built only to scan slots on the server; it is
                        // never sent to the client.
                        p.m_6915_(); ExtraInventoryMenu belongings = new ExtraInventoryMenu(-1, p.m_150109_()); boolean found = false;
                        // Every book found must match expected exactly; the run passes only if at
                        // least one is found.
                        for (Slot slot : belongings.f_38839_) { if (slot.m_7993_().m_150930_(Items.f_42615_)) { require(ItemStack.m_41728_(expected, slot.m_7993_()), "Book pages/metadata lost"); found = true; } }
                        require(found, "Owned book absent after close"); mc.execute(() -> finish(null));
                    } catch (Exception e) { mc.execute(() -> finish(e.toString())); }
                }); return;
            }
            // Client-side counterpart of the stage 9 check; it takes the pocket screenshot and
            // leaves the final server check to stage 11.
            if (stage == 10) { require(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu personal && personal.countAvailable(Items.f_42615_) == 1, "Taken book missing from pocket screen"); capture = "05-book-in-pockets"; stage = 11; ticks = 0; return; }
            // The remaining stages need the lectern screen open; until it is, ticks keeps rising,
            // so the check repeats every tick.
            if (!(mc.f_91080_ instanceof LecternScreen) || !(mc.f_91074_.f_36096_ instanceof LecternMenu menu)) { return; }
            switch (stage) {
                // The client must see the plain vanilla menu class on page 0, even though the
                // server opened SurvivalLecternMenu.
                case 1 -> { require(menu.getClass() == LecternMenu.class && menu.m_39836_() == 0 && ItemStack.m_41728_(expected, menu.m_39835_()), "Native reading screen/book sync differs"); capture = "01-native-reading"; stage = 2; }
                case 2 -> { pageForward(); stage = 3; }
                case 3 -> { require(menu.m_39836_() == 1, "Native next-page packet/data failed"); capture = "02-native-page-two"; stage = 4; }
                case 4 -> { press(Component.m_237115_("gui.done").getString()); stage = 5; }
                case 6 -> { require(menu.m_39836_() == 1, "Reopened native page not retained"); capture = "03-reopened-page-two"; stage = 7; }
                // Halves the current GUI scale with a floor of 1, so 2 becomes 1 and 1 stays 1.
                case 7 -> { mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2)); mc.m_5741_(); stage = 8; }
                // Goes to stage 12 rather than 9, so the take press happens after this screenshot.
                case 8 -> { capture = "04-second-gui-scale"; stage = 12; }
                case 12 -> { press(Component.m_237115_("lectern.take_book").getString()); stage = 9; }
            }
            // Any stage that acted in the switch restarts its 25-tick delay.
            ticks = 0;
        } catch (Exception e) { finish(e.toString()); }
    }

    private static void use(ServerPlayer p) {
        // Simulates a main-hand use on the top face at the centre of the lectern block.
        p.m_284548_().m_8055_(source).m_60664_(p.m_284548_(), p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(source), Direction.UP, source, false));
        // Opening must go through the mod's lectern menu on the server side.
        require(p.f_36096_ instanceof SurvivalLecternMenu, "Physical lectern kept native inventory take path");
    }

    private static void press(String message) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // Matches by translated label and clicks only the first visible, active button with that
        // label.
        for (var child : screen.m_6702_()) { if (child instanceof Button button && button.f_93624_ && button.f_93623_ && button.m_6035_().getString().equals(message)) { click(button); return; } }
        throw new IllegalStateException("Native book button missing: " + message);
    }

    private static void pageForward() {
        PageButton button = null;
        // The visible page button furthest to the right turns forward.
        for (var child : Minecraft.m_91087_().f_91080_.m_6702_()) { if (child instanceof PageButton b && b.f_93624_ && b.f_93623_ && (button == null || b.m_252754_() > button.m_252754_())) { button = b; } }
        require(button != null, "Native next page button missing"); click(button);
    }

    private static void click(Button button) {
        Screen screen = Minecraft.m_91087_().f_91080_; double x = button.m_252754_() + button.m_5711_() / 2.0, y = button.m_252907_() + button.m_93694_() / 2.0;
        // Clicks the button centre with mouse button 0; the release is sent only when the click
        // was accepted.
        require(screen.m_6375_(x, y, 0), "Native book click rejected"); screen.m_6348_(x, y, 0);
    }

    private static void require(boolean ok, String why) { if (!ok) { throw new IllegalStateException(why); } }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        if (!ENABLED || done || capture == null) { return; }
        try {
            // Called on the frame's GuiGraphics after the screen has drawn, before the framebuffer
            // is read.
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            // The image is closed by try-with-resources after it is written as capture.png.
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) { image.m_85066_(OUT.resolve(capture + ".png")); }
            // Clearing capture lets the tick handler resume on its next tick.
            captures++; capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }

    private static void finish(String error) {
        // Set first, so both handlers stop even if writing the result fails.
        done = true;
        // Write errors are ignored so the call below still runs.
        try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n" + (error == null ? "PASS" : "FAIL: " + error) + "\nNative lectern screen/buttons, staged book only in guarded disposable world.\n"); } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }

}
