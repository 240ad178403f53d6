/*
 * Runs a scripted, screenshot-producing check of the survival beacon screen, active only when the
 * lastdays.nativeBeaconVisualProbe system property is true and only in the fixture world. The
 * client tick handler advances a numbered stage machine; world changes and server-side assertions
 * are posted to the integrated server thread, which posts the next stage back to the client
 * thread. Setting capture hands off to the screen render handler, which saves a PNG and clears it
 * so the tick handler can continue. Any failed check, exception or timeout ends in finish, which
 * writes result.txt.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.SurvivalBeaconScreen;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalBeaconMenu;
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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeBeaconVisualProbe {
    /**
     * Read once at class load, so the property must be set before the game starts.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeBeaconVisualProbe");
    private static final Path OUT = Path.of(System.getProperty(
            "lastdays.nativeBeaconCaptureDir", "build/beacon-captures"));
    /**
     * Counts every enabled END-phase tick; the run fails once it passes 1800.
     */
    private static int elapsed;
    /**
     * Ticks since the last completed step, reset by each step so steps are spaced apart.
     */
    private static int ticks;
    private static int stage;
    private static int captures;
    /**
     * Beacon position, written and read only on the server thread.
     */
    private static BlockPos source;
    /**
     * True while a posted server task is outstanding; the tick handler does nothing until that
     * task posts back.
     */
    private static boolean waiting;
    private static boolean done;
    /**
     * PNG name of a pending screenshot; non-null pauses the tick handler until rendered saves it.
     */
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so elapsed rises once per client tick.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (++elapsed > 1800) { finish("Timed out"); return; }
        try {
            // Waits while the player, level or integrated server is missing, m_91265_() is
            // non-null, or server work or a screenshot is pending.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) return;
            // Only ever run inside the dedicated fixture world.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath()
                    .normalize().getFileName().toString().equals("LastDays Native Search Fixture"))
                throw new IllegalStateException("Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            // Stage 0 waits 100 ticks, fixes the window at 640x480, derives a GUI scale of
            // m_85442_() / 240 (at least 1), then builds the scene on the server.
            if (stage == 0) {
                if (++ticks < 100) return;
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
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
                        LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(() -> new IllegalStateException("No player data"));
                        // Empties every extra equipment slot so only the chosen clothing is
                        // equipped.
                        for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++)
                            data.setExtraStack(i, ItemStack.f_41583_);
                        p.m_150109_().m_6211_();
                        // Takes the first registered clothing item with at least 8 storage slots;
                        // if none exists, orElseThrow throws and the run fails.
                        Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get())
                                .filter(item -> item instanceof InventoryClothingItem c && c.storageSlots() >= 8)
                                .findFirst().orElseThrow();
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
                        // Slot 0 gets two of the first payment item and slot 1 one of the second;
                        // stages 2 and 9 move these into the beacon.
                        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 2));
                        p.m_150109_().m_6836_(1, new ItemStack(Items.f_42417_));
                        source = p.m_20183_().m_7918_(1, 0, 0);
                        level.m_7731_(source, Blocks.f_50273_.m_49966_(), 3);
                        // Full four-layer base under the beacon, then clear the beam column above it.
                        for (int depth = 1; depth <= 4; depth++)
                            for (int x = -depth; x <= depth; x++)
                                for (int z = -depth; z <= depth; z++)
                                    level.m_7731_(source.m_7918_(x, -depth, z), Blocks.f_50075_.m_49966_(), 3);
                        // Clears from one above the beacon up to, but not including, m_151558_().
                        for (int y = source.m_123342_() + 1; y < level.m_151558_(); y++)
                            level.m_7731_(new BlockPos(source.m_123341_(), y, source.m_123343_()), Blocks.f_50016_.m_49966_(), 3);
                        level.m_45976_(ItemEntity.class, new AABB(source).m_82400_(6.0)).forEach(Entity::m_146870_);
                        use(p);
                        // Stage fields are only changed on the client thread, so the result is
                        // posted back rather than set here.
                        mc.execute(() -> { waiting = false; stage = 1; ticks = 0; });
                    } catch (Exception ex) { mc.execute(() -> finish(ex.toString())); }
                });
                return;
            }
            // Every later step needs at least 25 ticks since the previous one.
            if (++ticks < 25) return;
            // After confirming a selection, stage 7 or 12 waits 120 ticks for world ticks to apply
            // effects, checks them on the server and reopens the beacon.
            if (stage == 7 || stage == 12) {
                if (ticks < 120) return;
                waiting = true; UUID uuid = mc.f_91074_.m_20148_();
                // Worked out on the client thread and captured, so the server task never reads
                // stage.
                int next = stage == 7 ? 8 : 13;
                mc.m_91092_().execute(() -> {
                    try {
                        ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid);
                        if (next == 8) require(p.m_21023_(MobEffects.f_19596_) && p.m_21023_(MobEffects.f_19605_), "Native world ticks did not apply speed/regeneration");
                        else require(p.m_21124_(MobEffects.f_19598_) != null && p.m_21124_(MobEffects.f_19598_).m_19564_() == 1, "Native world ticks did not apply hasteII");
                        use(p);
                        mc.execute(() -> { waiting = false; stage = next; ticks = 0; });
                    } catch (Exception ex) { mc.execute(() -> finish(ex.toString())); }
                });
                return;
            }
            // Stages 1 to 15 only act while the player's open container is a SurvivalBeaconMenu.
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalBeaconMenu menu)) return;
            switch (stage) {
                // Retries each tick until m_39056_() reports 4; this early return skips the ticks
                // reset at the end.
                case 1 -> { if (menu.m_39056_() != 4) return; capture = "01-active-tier-four"; stage = 2; }
                case 2 -> { move(menu, Items.f_42616_); stage = 3; }
                case 3 -> {
                    // Quick-moving the stack of two must leave one in menu slot 0 and one still
                    // available in the personal inventory.
                    require(menu.m_39059_() && menu.m_38853_(0).m_7993_().m_41613_() == 1
                            && menu.personalInventory().countAvailable(Items.f_42616_) == 1, "Payment slot/cost differs");
                    capture = "02-native-payment"; stage = 4;
                }
                // Offsets are relative to the screen's left and top edges and go through action,
                // so a rejected press fails the run.
                case 4 -> { action(273, 69); action(276, 122); stage = 5; }
                case 5 -> { capture = "03-speed-regeneration-selection"; stage = 6; }
                case 6 -> { action(276, 158); stage = 7; }
                case 8 -> {
                    // m_39059_() must now be false, whereas stage 3 required it true before
                    // paying.
                    require(menu.m_39057_() == MobEffects.f_19596_ && menu.m_39058_() == MobEffects.f_19605_ && !menu.m_39059_(),
                            "Paid native source state/reopen differs");
                    capture = "04-persisted-native-effects"; stage = 9;
                }
                // Pays and makes both clicks in one step, unlike the split stages 2 to 4.
                case 9 -> { move(menu, Items.f_42417_); action(291, 69); action(304, 122); stage = 10; }
                case 10 -> { capture = "05-haste-two-selection"; stage = 11; }
                case 11 -> { action(276, 158); stage = 12; }
                case 13 -> {
                    require(menu.m_39057_() == MobEffects.f_19598_ && menu.m_39058_() == MobEffects.f_19598_ && !menu.m_39059_(), "Native hasteII source state differs");
                    // Halves the current scale option value with integer division, at least 1: 3
                    // becomes 1, 1 stays 1.
                    mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_(); stage = 14;
                }
                case 14 -> { capture = "06-second-gui-scale"; stage = 15; }
                case 15 -> {
                    // Closes the container on the client and then on the server; stage stays 15
                    // and waiting stays true, so only finish ends the run.
                    waiting = true; UUID uuid = mc.f_91074_.m_20148_(); mc.f_91074_.m_6915_();
                    mc.m_91092_().execute(() -> {
                        try {
                            ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid); p.m_6915_();
                            // One of the two first items and the single second item should have
                            // been spent, leaving 1 and 0.
                            require(SurvivorInventory.count(p, Items.f_42616_) == 1
                                    && SurvivorInventory.count(p, Items.f_42417_) == 0, "Server payment totals differ");
                            // Setup used only slots 0 and 1, so slots 6 through 35 (30 slots) must
                            // still be empty.
                            for (int i = 6; i < 36; i++) require(p.m_150109_().m_8020_(i).m_41619_(), "Hidden inventory write");
                            mc.execute(() -> finish(null));
                        } catch (Exception ex) { mc.execute(() -> finish(ex.toString())); }
                    });
                }
            }
            ticks = 0;
        } catch (Exception e) { finish(e.toString()); }
    }

    /**
     * Interacts with the block at source from above, as a player using it would, and requires that
     * a SurvivalBeaconMenu opened.
     */
    private static void use(ServerPlayer p) {
        p.m_284548_().m_8055_(source).m_60664_(p.m_284548_(), p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(source), Direction.UP, source, false));
        require(p.f_36096_ instanceof SurvivalBeaconMenu, "Physical beacon not adapted");
    }

    /**
     * Sends a press and then m_6348_ at the same point offset from the screen's corner; the press
     * must return true.
     */
    private static void action(int x, int y) {
        Minecraft mc = Minecraft.m_91087_();
        require(mc.f_91080_ instanceof SurvivalBeaconScreen, "Wrong service screen");
        SurvivalBeaconScreen screen = (SurvivalBeaconScreen) mc.f_91080_;
        require(screen.m_6375_(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0), "Beacon control rejected click");
        screen.m_6348_(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0);
    }

    private static void move(SurvivalBeaconMenu menu, Item item) {
        Minecraft mc = Minecraft.m_91087_();
        // Picks the first menu slot backed by the player's own inventory holding the item and
        // quick-moves it with the menu's container id.
        for (Slot slot : menu.f_38839_) if (slot.f_40218_ == mc.f_91074_.m_150109_() && slot.m_7993_().m_150930_(item)) {
            mc.f_91072_.m_171799_(menu.f_38840_, slot.f_40219_, 0, ClickType.QUICK_MOVE, mc.f_91074_);
            return;
        }
        throw new IllegalStateException("Missing belt payment " + item);
    }

    /**
     * Thrown failures are caught by the calling handler or server task and passed to finish.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        if (!ENABLED || done || capture == null) return;
        try {
            // Called on the GUI graphics before the frame is read.
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            // Reached only after the file is written, so captures counts saved PNGs.
            captures++; capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }

    private static void finish(String error) {
        // Set first so both handlers stop even if writing the result fails.
        done = true;
        try {
            Files.createDirectories(OUT);
            // The first line counts screenshots; the second is PASS when error is null, otherwise
            // FAIL with the message.
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nNative physical beacon and ordinary click packets, staged inputs only in disposable world.\n");
        } catch (Exception ignored) {}
        // Write errors are swallowed above, so this call is still reached.
        Minecraft.m_91087_().m_91395_();
    }
}
