/*
 * Drives a scripted merchant trade on the client tick and saves screenshots of the merchant
 * screen, active only when a system property is set and the world folder is the named test
 * fixture. The tick handler advances a stage counter: stage 0 prepares the player and a trader NPC
 * on the integrated server, stages 1–9 and 11 perform clicks or request captures, and stage 10
 * checks the server state afterwards. The render handler takes each requested screenshot and
 * checks the client-side menu first. The two handlers share static state: a pending capture name
 * blocks the tick handler until the render handler clears it, and the waiting flag blocks it while
 * a server task runs. The finish method writes result.txt with a pass or fail line and ends the
 * run.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.SurvivalMerchantMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

/** Property-gated capture probe for the shared merchant screen; runs only in the test fixture world. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeTradeVisualProbe {
    /**
     * Boolean.getBoolean is false unless the property is exactly "true", so a normal launch never
     * runs the probe.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeTradeVisualProbe");
    /**
     * A relative default resolves against the game's working directory.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeTradeCaptureDir", "build/trade-captures"));
    /**
     * Random id given to the spawned trader so stage 10 can look it up on the server and remove
     * it.
     */
    private static UUID fixtureNpc;
    /**
     * Counts every END-phase tick while active; past 1800 ticks (about 90 seconds at 20 ticks per
     * second) the run fails as timed out.
     */
    private static int elapsed;
    /**
     * Ticks since the last stage action; each stage waits 30 ticks before acting.
     */
    private static int ticks;
    private static int stage;
    private static int captures;
    /**
     * True while a task posted to the server thread has not reported back; the tick handler does
     * nothing until then.
     */
    private static boolean waiting;
    private static boolean done;
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances the probe at most once.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (++elapsed > 1800) { finish("Timed out"); return; }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                || mc.m_91265_() != null || waiting || capture != null) return;
            // Any world whose folder name differs throws, which reaches finish as a FAIL instead
            // of editing a real save.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize()
                .getFileName().toString().equals("LastDays Native Search Fixture"))
                throw new IllegalStateException("Refuses non-test world");
            mc.f_91066_.f_92126_ = false;

            if (stage == 0) {
                mc.m_91268_().m_166447_(640, 480);
                // Scale is the window value divided by 240 with a floor of 1, e.g. 480 gives 2.
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_(); waiting = true;
                UUID uuid = mc.f_91074_.m_20148_();
                // Player, rules and NPC changes run on the server thread; results come back
                // through mc.execute so the static fields are only updated on the client thread.
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_(); ServerPlayer p = server.m_6846_().m_11259_(uuid); ServerLevel level = p.m_284548_();
                        LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL); p.m_143403_(GameType.SURVIVAL); p.m_20331_(true);
                        p.m_21153_(p.m_21233_()); p.m_150109_().m_6211_();
                        LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing player data"));
                        // Clears every extra equipment slot so leftover gear cannot change the
                        // pocket layout or money counts checked later.
                        data.setKarma(0); for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) data.setExtraStack(i, ItemStack.f_41583_);
                        // Wear the clothing with the most pockets and put the money in its last pocket slot
                        Item item = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get()).filter(entry -> entry instanceof InventoryClothingItem)
                            .max(Comparator.comparingInt(entry -> ((InventoryClothingItem) entry).storageSlots())).orElseThrow(); InventoryClothingItem clothing = (InventoryClothingItem) item;
                        ItemStack garment = new ItemStack(item); ItemStackInventory pockets = new ItemStackInventory(garment, clothing.storageSlots());
                        // Puts 12 money in the garment's last pocket; buying one bandage should
                        // leave 9, which stages 5 and 10 check.
                        pockets.m_6836_(pockets.m_6643_() - 1, new ItemStack(NpcCatalog.item("misc_money"), 12));
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment);
                        // Takes the first clothing item, in map iteration order, whose slot type
                        // differs from the garment's, and stops after one.
                        for (RegistryObject<Item> entry : LDItems.ITEMS_BY_NAME.values()) if (entry.get() instanceof InventoryClothingItem other && other.slotType() != clothing.slotType()) {
                            data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(other.slotType()), new ItemStack(other)); break;
                        }
                        HumanNpc npc = LDEntityTypes.NPC_TRADER.get().m_20615_(level); fixtureNpc = UUID.randomUUID(); npc.m_20084_(fixtureNpc); npc.m_146884_(p.m_20182_().m_82520_(1, 0, 0));
                        npc.m_21557_(true); npc.m_20331_(true); npc.initializeGear(); if (!level.m_7967_(npc)) throw new IllegalStateException("Fixture NPC did not enter world"); npc.m_7189_(p); npc.m_45301_(p, npc.m_5446_(), 0);
                        // Stage 1 starts only after the server confirms the merchant menu opened;
                        // any exception skips that callback and fails the run.
                        if (!(p.f_36096_ instanceof SurvivalMerchantMenu)) throw new IllegalStateException("NPC did not open shared merchant"); mc.execute(() -> { waiting = false; stage = 1; ticks = 0; });
                    } catch (Exception e) { mc.execute(() -> finish(e.toString())); }
                });
                return;
            }
            // Also applies to stage 10, so the server check waits 30 ticks after the stage 11
            // action.
            if (++ticks < 30) return;
            // Stage 10 is reached from stage 11, after all five captures.
            if (stage == 10) {
                waiting = true; UUID uuid = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> {
                    try {
                        ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid);
                        ExtraInventoryMenu inventory = new ExtraInventoryMenu(-1, p.m_150109_());
                        // Counts through a new menu on the player's inventory: 12 minus 3 paid
                        // leaves 9 money, plus the single bandage bought.
                        if (inventory.countAvailable(NpcCatalog.item("misc_money")) != 9 || inventory.countAvailable(NpcCatalog.item("med_bandage")) != 1) throw new IllegalStateException("Close lost purchase/payment");
                        // Slots 6 to 35 were emptied in stage 0 and must still be empty after the
                        // trade.
                        for (int i = 6; i < 36; i++) if (!p.m_150109_().m_8020_(i).m_41619_()) throw new IllegalStateException("Hidden inventory write");
                        Entity npc = p.m_284548_().m_8791_(fixtureNpc);
                        // Fails unless the trader still exists and no longer holds this player as
                        // its customer.
                        if (!(npc instanceof HumanNpc trader) || trader.m_7962_() != null) throw new IllegalStateException("Fixture trader did not release customer");
                        npc.m_146870_(); mc.execute(() -> finish(null));
                    } catch (Exception e) { mc.execute(() -> finish(e.toString())); }
                });
                return;
            }
            // Waits silently until the client has the merchant menu with at least one offer
            // synced.
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalMerchantMenu menu) || menu.m_40075_().isEmpty()) return;
            // A stage that sets a capture name stops the tick handler until the render handler
            // saves that image.
            switch (stage) {
                case 1 -> { capture = "01-offer-and-pockets"; stage = 2; }
                case 2 -> { mc.f_91072_.m_105208_(menu.f_38840_, 2); stage = 3; }
                case 3 -> { capture = "02-payment-and-result"; stage = 4; }
                case 4 -> { mc.f_91072_.m_171799_(menu.f_38840_, 2, 0, ClickType.QUICK_MOVE, mc.f_91074_); stage = 5; }
                case 5 -> { capture = "03-purchased"; stage = 6; }
                case 6 -> { mc.f_91072_.m_105208_(menu.f_38840_, 1); stage = 7; }
                // Halves the current GUI scale with a floor of 1, e.g. 2 becomes 1, before
                // capturing the next offer.
                case 7 -> { mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2)); mc.m_5741_(); capture = "04-next-offer"; stage = 8; }
                // The button id is the scroll base plus the maximum row count, which stage 9's
                // capture expects as the scroll offset.
                case 8 -> { mc.f_91072_.m_105208_(menu.f_38840_, ExtraInventoryMenu.SCROLL_BUTTON_BASE + menu.storageMaxScrollRows()); stage = 9; }
                case 9 -> { capture = "05-deep-pocket-wallet"; stage = 11; }
                case 11 -> { mc.f_91074_.m_6915_(); stage = 10; }
                default -> throw new IllegalStateException("Unknown stage");
            }
            // Every completed stage restarts the 30-tick wait.
            ticks = 0;
        } catch (Exception e) { finish(e.toString()); }
    }

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event) {
        // Runs after the screen draws, so the saved image shows the frame the checks inspect.
        if (!ENABLED || done || capture == null) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalMerchantMenu menu)) throw new IllegalStateException("Missing shared merchant screen");
            // The payment slot must hold the 3 money and the result slot the bandage before the
            // image is saved.
            if (capture.startsWith("02") && (menu.m_38853_(0).m_7993_().m_41613_() != 3 || !menu.m_38853_(2).m_7993_().m_150930_(NpcCatalog.item("med_bandage")))) throw new IllegalStateException("Payment/result client sync failed");
            if (capture.startsWith("03") && (menu.m_40075_().get(0).m_45371_() != 1 || menu.personalInventory().countAvailable(NpcCatalog.item("med_bandage")) != 1)) throw new IllegalStateException("Purchase/stock client sync failed");
            if (capture.startsWith("04") && menu.selectedOffer() != 1) throw new IllegalStateException("Offer selection not synchronized");
            // After scrolling to the last rows, the 9 money in the last pocket must still be
            // counted.
            if (capture.startsWith("05") && (menu.storageScrollRowOffset() != menu.storageMaxScrollRows() || menu.personalInventory().countAvailable(NpcCatalog.item("misc_money")) != 9)) throw new IllegalStateException("Scrolled wallet client sync failed");
            event.getGuiGraphics().m_280262_(); Files.createDirectories(OUT);
            try (NativeImage img = Screenshot.m_92279_(mc.m_91385_())) { img.m_85066_(OUT.resolve(capture + ".png")); }
            // Clearing the name lets the tick handler go on to the next stage.
            captures++; capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }

    /**
     * Sets done first so both handlers ignore later events; a failed write of result.txt is
     * swallowed so the closing call below still runs.
     */
    private static void finish(String error) {
        done = true;
        try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n" + (error == null ? "PASS" : "FAIL: " + error) + "\nStaged NPC transaction in disposable fixture, not survival route.\n"); } catch (Exception ignored) {}
        Minecraft.m_91087_().m_91395_();
    }
}
