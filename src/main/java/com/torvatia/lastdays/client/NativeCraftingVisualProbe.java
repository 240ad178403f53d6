/*
 * Runs a scripted crafting-menu scenario on the client, paced by ticks, and records screenshots
 * plus a result file. tick advances a stage counter, clicks menu slots and posts setup and
 * verification tasks to the integrated server thread. render saves each pending image after
 * checking the menu contents expected for it. The static flags waiting, capture and done are
 * shared by both handlers and the server callbacks: tick pauses while a server task or an image is
 * outstanding and stops for good once finish sets done.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.EquipmentStorageSlot;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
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
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Runtime evidence capture only; disabled in normal play. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeCraftingVisualProbe {
    /**
     * Read once when the class loads; when false, both handlers return at once and nothing else
     * runs.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeCraftingVisualProbe");
    /**
     * Directory for the PNG captures and result.txt, resolved against the working directory when
     * the default is used.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeCraftingCaptureDir", "build/crafting-captures"));
    /**
     * elapsed counts every END-phase tick for the timeout; ticks counts ticks since the last stage
     * advance; stage selects the step; captures is the number of saved images reported by finish.
     */
    private static int elapsed, ticks, stage, captures;
    /**
     * waiting is true while a posted server task has not yet replied; done blocks every later tick
     * and render call.
     */
    private static boolean waiting, done;
    /**
     * Name of the image still to be saved; while it is non-null, tick makes no progress until
     * render clears it.
     */
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances the counters once.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // elapsed is never reset, so the whole run fails with a timeout after 1800 counted ticks,
        // whatever stage it has reached.
        if (++elapsed > 1800) { finish("Timed out"); return; }
        try {
            // Skips the tick while the player, level or integrated server is absent, while
            // m_91265_ returns non-null, or while a server reply or capture is pending.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null || waiting || capture != null) return;
            // Only the last component of the world directory path is compared, and any other name
            // throws, which the outer catch turns into a failed finish.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString().equals("LastDays Native Search Fixture")) {
                throw new IllegalStateException("Refuses non-test world");
            }
            mc.f_91066_.f_92126_ = false;
            // Stage 0 runs once: it changes client settings, then posts the server setup with
            // waiting set, so later ticks skip until the reply arrives.
            if (stage == 0) {
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_()/240));
                // The UUID is read on the client thread before posting, and the server task looks
                // its own player up by it.
                mc.m_5741_(); waiting = true; UUID uuid = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> { try {
                    IntegratedServer server = mc.m_91092_();
                    ServerPlayer p = server.m_6846_().m_11259_(uuid); ServerLevel level = p.m_284548_();
                    LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL); p.m_143403_(GameType.SURVIVAL); p.m_20331_(true);
                    p.m_21153_(p.m_21233_()); p.m_150109_().m_6211_();
                    LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing player data"));
                    // Clears every equipment slot from 0 to EQUIPMENT_SLOT_COUNT - 1 so no earlier
                    // contents affect the counts checked later.
                    for (int i=0;i<LastDaysPlayerData.EQUIPMENT_SLOT_COUNT;i++) data.setExtraStack(i, ItemStack.f_41583_);
                    // Picks the registered clothing item with the most storage slots; if none is
                    // registered, orElseThrow fails and the run finishes with that error.
                    Item item = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get()).filter(entry -> entry instanceof InventoryClothingItem)
                        .max(Comparator.comparingInt(entry -> ((InventoryClothingItem) entry).storageSlots())).orElseThrow();
                    InventoryClothingItem clothing = (InventoryClothingItem) item; ItemStack garment = new ItemStack(item);
                    ItemStackInventory pockets = new ItemStackInventory(garment, clothing.storageSlots());
                    // Puts two items in pocket index 0, then equips the garment in the first
                    // equipment slot of its type.
                    pockets.m_6836_(0, new ItemStack(Items.f_42647_, 2)); data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment);
                    // Places the block one step along +x with flag 3, then opens that block's menu
                    // for the player; it must turn out to be a SurvivalCraftingMenu.
                    BlockPos pos = p.m_20183_().m_7918_(1,0,0); level.m_7731_(pos, Blocks.f_50091_.m_49966_(), 3);
                    p.m_5893_(level.m_8055_(pos).m_60750_(level, pos));
                    if (!(p.f_36096_ instanceof SurvivalCraftingMenu)) throw new IllegalStateException("Native table did not open shared crafting");
                    // Stage fields change only on the client thread; resetting ticks restarts the
                    // 30-tick wait before stage 1.
                    mc.execute(() -> { waiting=false; stage=1; ticks=0; }); } catch (Exception e) { mc.execute(() -> finish(e.toString())); }
                });
                return;
            }
            // Each later step waits at least 30 ticks after the previous advance, giving the
            // server and client time to synchronize.
            if (++ticks < 30) return;
            // Stage 15 is tested before the open-menu check, so it still runs after stage 13 has
            // closed the screen.
            if (stage == 15) {
                waiting = true; UUID uuid = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> { try { ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid); ExtraInventoryMenu inventory = new ExtraInventoryMenu(-1, p.m_150109_());
                    // A fresh ExtraInventoryMenu over the server inventory must report counts of
                    // 4, 1, 4 and 4 for these four items, and inventory indices 6 to 35 must stay
                    // empty.
                    if (inventory.countAvailable(Items.f_42398_) != 4 || inventory.countAvailable(Items.f_42788_) != 1 || inventory.countAvailable(Items.f_42590_) != 4 || inventory.countAvailable(Items.f_42787_) != 4) throw new IllegalStateException("Server close lost crafted contents / remainders");
                    for (int i=6;i<36;i++) if (!p.m_150109_().m_8020_(i).m_41619_()) throw new IllegalStateException("Hidden inventory write"); mc.execute(() -> finish(null)); } catch (Exception e) { mc.execute(() -> finish(e.toString())); } });
                return;
            }
            // With no crafting menu open, tick returns without resetting ticks, so the stage is
            // retried on the next tick.
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalCraftingMenu menu)) return;
            switch (stage) {
                case 1 -> { capture = "01-shared-workbench"; stage=2; }
                // Finds the EquipmentStorageSlot holding the pocket item, keeping the last match,
                // and picks its stack up.
                case 2 -> { int pocket = -1; for (Slot slot : menu.f_38839_) if (slot instanceof EquipmentStorageSlot && slot.m_7993_().m_150930_(Items.f_42647_)) pocket = slot.f_40219_; if (pocket < 0) throw new IllegalStateException("No visible pocket planks"); click(pocket, 0, ClickType.PICKUP); stage=3; }
                // Right-clicks (button 1) on grid slots 1 and 4, placing one of the held items in
                // each; the 02 check then expects four of the output item in slot 0.
                case 3 -> { click(1, 1, ClickType.PICKUP); click(4, 1, ClickType.PICKUP); stage=4; }
                case 4 -> { capture = "02-manual-recipe"; stage=5; }
                // Shift-clicking output slot 0 crafts the result; the 03 check requires all 4 to
                // land in the personal inventory.
                case 5 -> { click(0, 0, ClickType.QUICK_MOVE); stage=6; }
                case 6 -> { capture = "03-crafted-sticks"; stage=7; }
                case 7 -> { waiting = true; UUID uuid = mc.f_91074_.m_20148_(); mc.m_91092_().execute(() -> { try { ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid); SurvivalCraftingMenu serverMenu = (SurvivalCraftingMenu) p.f_36096_;
                    // Puts 2 of the item in each of grid slots 1, 2, 4 and 5 directly on the
                    // server menu, then calls m_38946_ on it before replying.
                    for (int i : new int[]{1,2,4,5}) serverMenu.m_38853_(i).m_5852_(new ItemStack(Items.f_42787_,2)); serverMenu.m_38946_(); mc.execute(() -> { stage=8; ticks=0; waiting=false; }); } catch (Exception e) { mc.execute(() -> finish(e.toString())); } }); }
                case 8 -> { capture = "04-bottle-recipe"; stage=9; }
                // Picks up the output and drops it into the menu slot backed by the player
                // inventory at container index 0; the option value is then halved with a floor of
                // 1, so 4 becomes 2 and 1 stays 1.
                case 9 -> { click(0, 0, ClickType.PICKUP); int belt = -1; for (Slot slot : menu.f_38839_) if (slot.f_40218_ == mc.f_91074_.m_150109_() && slot.m_150661_() == 0) belt = slot.f_40219_; if (belt < 0) throw new IllegalStateException("No belt destination"); click(belt, 0, ClickType.PICKUP); mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_()/2)); mc.m_5741_(); stage=10; }
                case 10 -> { capture = "05-crafted-remainders"; stage=11; }
                // The 06 check after this requires grid slots 1 to 9 to be empty and four of the
                // grid item back in the personal inventory.
                case 11 -> { mc.f_91072_.m_105208_(menu.f_38840_, 0); stage=12; }
                case 12 -> { capture = "06-returned-materials"; stage=13; }
                case 13 -> { mc.f_91074_.m_6915_(); stage=15; }
                default -> throw new IllegalStateException("Unknown stage");
            }
            // ticks is reset only after a switch stage completes without throwing.
            ticks = 0;
        } catch (Exception e) { finish(e.toString()); }
    }

    /**
     * Acts on whatever menu the player has open, using that menu's container id.
     */
    private static void click(int slot, int button, ClickType type) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, slot, button, type, mc.f_91074_);
    }

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event) {
        // render does work only while a capture is pending.
        if (!ENABLED || done || capture == null) return;
        try {
            // Each prefix check throws before any image is written, so a mismatch ends the run
            // through finish and leaves no PNG.
            Minecraft mc = Minecraft.m_91087_(); if (!(mc.f_91074_.f_36096_ instanceof SurvivalCraftingMenu menu)) throw new IllegalStateException("Wrong crafting screen");
            ExtraInventoryMenu belongings = menu.personalInventory();
            if (capture.startsWith("02") && (!menu.m_38853_(0).m_7993_().m_150930_(Items.f_42398_) || menu.m_38853_(0).m_7993_().m_41613_() != 4)) throw new IllegalStateException("Manual recipe client output mismatch");
            if (capture.startsWith("03") && belongings.countAvailable(Items.f_42398_) != 4) throw new IllegalStateException("Crafted sticks escaped client pockets");
            if (capture.startsWith("04") && !menu.m_38853_(0).m_7993_().m_150930_(Items.f_42788_)) throw new IllegalStateException("Bottle recipe output mismatch");
            if ((capture.startsWith("05") || capture.startsWith("06")) && (belongings.countAvailable(Items.f_42788_) != 1 || belongings.countAvailable(Items.f_42590_) != 4)) throw new IllegalStateException("Remainders client synchronization failed");
            if (capture.startsWith("06")) { for (int i=1;i<=9;i++) if (!menu.m_38853_(i).m_7993_().m_41619_()) throw new IllegalStateException("Return left grid contents"); if (belongings.countAvailable(Items.f_42787_) != 4) throw new IllegalStateException("Return lost bottles"); }
            event.getGuiGraphics().m_280262_(); Files.createDirectories(OUT);
            // The image is written as the capture name plus .png and closed by try-with-resources;
            // clearing capture lets tick move on.
            try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) { image.m_85066_(OUT.resolve(capture + ".png")); }
            captures++; capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }
    /**
     * done is set first so both handlers stop even if writing the file fails; write errors are
     * ignored, and m_91395_ is called in every case.
     */
    private static void finish(String error) { done = true; try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n" + (error == null ? "PASS" : "FAIL: " + error) + "\nStaged workstation in disposable fixture; not survival route.\n"); } catch (Exception ignored) {} Minecraft.m_91087_().m_91395_(); }
}
