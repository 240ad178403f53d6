/*
 * Drives an anvil fixture as a step-by-step state machine on the client tick and saves a checked
 * screenshot at each step. Stage 0 stages the world on the server thread, places the block and
 * opens a SurvivalAnvilMenu. Stages 1–8 then quick-move the two staged stacks, type NAME into the
 * screen's edit box and take the result, each step 30 ticks after the previous one. Whenever
 * `capture` is set, the tick loop pauses until `rendered` validates the menu, writes the PNG and
 * clears it. Stage 9 closes the menu, verifies the server totals and ends the run through
 * `finish`, which also ends it on any exception or timeout.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalAnvilMenu;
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
import net.minecraft.client.gui.components.EditBox;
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

/**
 * Client-side probe that drives a physical anvil in a dedicated test world through ordinary
 * click/rename packets, checks client and server state and saves screenshots of each step.
 */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeAnvilVisualProbe {
    /**
     * Boolean.getBoolean is true only when the system property is the string "true", ignoring
     * case, so the probe does nothing by default.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeAnvilVisualProbe");
    /**
     * A relative default resolves against the working directory; both the PNGs and result.txt go
     * here.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeAnvilCaptureDir", "build/anvil-captures"));
    private static final String NAME = "Походный меч";
    /**
     * `elapsed` counts every END tick for the whole run, while `ticks` counts END ticks since the
     * last stage step and is reset after each one.
     */
    private static int elapsed;
    private static int ticks;
    private static int stage;
    private static int captures;
    /**
     * `waiting` stays true while a server-thread task is pending, and `done` stops both handlers
     * for good once `finish` has run.
     */
    private static boolean waiting, done;
    /**
     * Holds the name of the screenshot still owed; a non-null value blocks further tick stages
     * until `rendered` clears it.
     */
    private static String capture;
    private static int paidCost;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // The counter rises before the waiting/capture checks, so a stalled server task or a
        // capture that never renders still ends the run as "Timed out" after 1600 ticks.
        if (++elapsed > 1600) { finish("Timed out"); return; }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null || waiting || capture != null) return;
            // Throws unless the final path element of the resolved save location is exactly the
            // fixture's name, so the probe never changes another world.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString().equals("LastDays Native Search Fixture")) throw new IllegalStateException("Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                waiting = true;
                UUID uuid = mc.f_91074_.m_20148_();
                // The UUID is read on the client thread and the ServerPlayer is looked up on the
                // server thread, so each side only touches its own objects.
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_();
                        ServerPlayer p = server.m_6846_().m_11259_(uuid); ServerLevel level = p.m_284548_();
                        p.m_6915_(); LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                        p.m_143403_(GameType.SURVIVAL); p.m_20331_(true);
                        p.m_9174_(30);
                        LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No data"));
                        // Clears every extra slot first, so the chosen clothing item is the only
                        // thing equipped there.
                        for (int index = 0; index < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; index++) data.setExtraStack(index, ItemStack.f_41583_);
                        p.m_150109_().m_6211_();
                        // Takes the first registered InventoryClothingItem with at least 8 storage
                        // slots; if none exists, orElseThrow throws and the run fails through
                        // `finish`.
                        Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get())
                                .filter(item -> item instanceof InventoryClothingItem c && c.storageSlots() >= 8).findFirst().orElseThrow();
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
                        // Staged at container indices 0 and 1, which is where stage 2 looks for
                        // them; the 200 set here is the bound that later checks must drop below.
                        ItemStack sword = new ItemStack(Items.f_42383_); sword.m_41721_(200); p.m_150109_().m_6836_(0, sword);
                        p.m_150109_().m_6836_(1, new ItemStack(Items.f_42416_, 2));
                        // The block goes two units along x from the player's position and is then
                        // used with a hit at its centre from above, the same route as a normal
                        // right-click.
                        BlockPos pos = p.m_20183_().m_7918_(2, 0, 0); level.m_7731_(pos, Blocks.f_50322_.m_49966_(), 3);
                        level.m_8055_(pos).m_60664_(level, p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
                        if (!(p.f_36096_ instanceof SurvivalAnvilMenu)) throw new IllegalStateException("Native provider did not open shared anvil");
                        // Stage fields are only changed on the client thread; the counter reset
                        // starts the 30-tick wait for stage 1.
                        mc.execute(() -> { stage = 1; ticks = 0; waiting = false; });
                    } catch (Exception ex) { mc.execute(() -> finish(ex.toString())); }
                });
                return;
            }
            // Stages from 1 onward advance at most once every 30 ticks.
            if (++ticks < 30) return;
            if (stage == 9) {
                waiting = true; UUID uuid = mc.f_91074_.m_20148_(); mc.f_91074_.m_6915_();
                mc.m_91092_().execute(() -> {
                    try {
                        ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid); p.m_6915_();
                        // Compares against 30 minus the cost read at stage 5, e.g. a cost of 3
                        // must leave 27.
                        if (SurvivorInventory.count(p, Items.f_42383_) != 1 || SurvivorInventory.count(p, Items.f_42416_) != 0 || p.f_36078_ != 30 - paidCost) throw new IllegalStateException("Server result/ingredient/XP totals differ on close");
                        // Container indices 6 to 35 must still be empty after the close.
                        for (int index = 6; index < 36; index++) if (!p.m_150109_().m_8020_(index).m_41619_()) throw new IllegalStateException("Hidden native inventory write");
                        mc.execute(() -> finish(null));
                    } catch (Exception ex) { mc.execute(() -> finish(ex.toString())); }
                }); return;
            }
            // `ticks` is not reset here, so once the menu appears the next stage runs on that same
            // tick.
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalAnvilMenu menu)) return;
            switch (stage) {
                case 1 -> { capture = "01-shared-anvil-inputs"; stage = 2; }
                case 2 -> {
                    for (int i = 0; i < 2; i++) {
                        // Finds the menu slot backed by the player's container at index i,
                        // recording its f_40219_; -1 remains if no slot matches.
                        int belt = -1; for (Slot slot : menu.f_38839_) if (slot.f_40218_ == mc.f_91074_.m_150109_() && slot.m_150661_() == i) belt = slot.f_40219_;
                        if (belt < 0) throw new IllegalStateException("No visible belt input"); click(menu, belt);
                    } stage = 3;
                }
                case 3 -> { capture = "02-repair-without-rename-tax"; stage = 4; }
                case 4 -> {
                    EditBox field = mc.f_91080_.m_6702_().stream().filter(widget -> widget instanceof EditBox).map(widget -> (EditBox) widget).findFirst().orElseThrow();
                    field.m_93692_(true); field.m_94144_(NAME); stage = 5;
                }
                // The cost is read before the result is taken, because the later XP checks need
                // it.
                case 5 -> { paidCost = menu.m_39028_(); capture = "03-native-rename-packet"; stage = 6; }
                case 6 -> { click(menu, 2); stage = 7; }
                case 7 -> { capture = "04-repaired-named-pocket-item"; stage = 8; }
                // Halves the option value but keeps it at least 1, e.g. 3 becomes 1 and 1 stays 1.
                case 8 -> { mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2)); mc.m_5741_(); capture = "05-large-anvil-window"; stage = 9; }
            }
            ticks = 0;
        } catch (Exception e) { finish(e.toString()); }
    }

    /**
     * Sends a QUICK_MOVE click with button 0 through f_91072_ for the menu's f_38840_ id.
     */
    private static void click(SurvivalAnvilMenu menu, int slot) {
        Minecraft mc = Minecraft.m_91087_(); mc.f_91072_.m_171799_(menu.f_38840_, slot, 0, ClickType.QUICK_MOVE, mc.f_91074_);
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        // Only runs while a capture is pending, so at most one screenshot is written per stage
        // that sets `capture`.
        if (!ENABLED || done || capture == null) return;
        try {
            // A cast failure lands in the catch below and fails the run.
            SurvivalAnvilMenu menu = (SurvivalAnvilMenu) Minecraft.m_91087_().f_91074_.f_36096_;
            // The preview must cost exactly 2, have a result in slot 2, and show that result below
            // the staged 200.
            if (capture.startsWith("02") && (menu.m_39028_() != 2 || !menu.m_38853_(2).m_6657_() || menu.m_38853_(2).m_7993_().m_41773_() >= 200)) throw new IllegalStateException("Repair preview or translated default-name normalization differs: cost=" + menu.m_39028_());
            if (capture.startsWith("03") && (menu.m_39028_() != 3 || !menu.m_38853_(2).m_7993_().m_41786_().getString().equals(NAME))) throw new IllegalStateException("Native rename packet/cost not synchronized");
            // After the result is taken, the item must sit in the player's belongings with NAME
            // and below 200, and anvil slots 0–2 must all be empty.
            if (capture.startsWith("04") || capture.startsWith("05")) {
                if (menu.countAvailable(Items.f_42383_) != 1 || Minecraft.m_91087_().f_91074_.f_36078_ != 30 - paidCost) throw new IllegalStateException("Client result/XP mismatch");
                if (menu.f_38839_.stream().map(slot -> slot.m_7993_()).noneMatch(stack -> stack.m_150930_(Items.f_42383_) && stack.m_41786_().getString().equals(NAME) && stack.m_41773_() < 200)) throw new IllegalStateException("Named repaired item not visible in belongings");
                for (int i = 0; i < 3; i++) if (menu.m_38853_(i).m_6657_()) throw new IllegalStateException("Anvil retained consumed inputs/result");
            }
            event.getGuiGraphics().m_280262_(); Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) { image.m_85066_(OUT.resolve(capture + ".png")); }
            // Clearing `capture` releases the tick loop for the next stage.
            captures++; capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }

    private static void finish(String error) {
        done = true;
        // Failures while writing the report are swallowed, so m_91395_ below is reached either
        // way.
        try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n" + (error == null ? "PASS" : "FAIL: " + error) + "\nNative physical anvil and ordinary click/rename packets; staged inputs/XP in disposable world, not a survival route.\n"); } catch (Exception ignored) {}
        Minecraft.m_91087_().m_91395_();
    }
}
