/*
 * Drives a scripted client test, one step per client tick, in a world whose save folder must be
 * named "LastDays Native Search Fixture". tick advances a stage counter. Steps that touch the
 * server player go through server(), which sets waiting so ticks pause until next() runs on the
 * client thread and sets the following stage. Steps that need a picture set capture, which stalls
 * tick until rendered writes the PNG and clears it. Every ending goes through finish, which writes
 * the capture count and PASS or the failure text to result.txt and then calls m_91395_.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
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

/** Client probe: equips native armor/shield in the fixture save, recovers them through the extra inventory GUI and captures screenshots. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeEquipmentRecoveryProbe {
    /**
     * Off unless the JVM is started with this system property set to true, so both handlers return
     * at once in normal play.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeEquipmentRecoveryProbe");
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeEquipmentRecoveryCaptureDir",
            "build/native-equipment-captures"));
    /**
     * Order matters: each of the first four entries is placed in inventory slot i in stage 0 and
     * must come back to belt slot i. The last entry is the same item as the shield created in
     * stage 0 and is handled when index is 4.
     */
    private static final Item[] ITEMS = { Items.f_42468_, Items.f_42469_, Items.f_42470_,
            Items.f_42471_, Items.f_42740_ };
    /**
     * elapsed counts every END tick for the timeout; ticks counts ticks since the last step; index
     * walks through ITEMS in stages 1 to 6.
     */
    private static int elapsed, ticks, stage, captures, index;
    private static boolean waiting, done;
    private static String capture;

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // Only END phase ticks count, so each client tick advances the script at most once.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        // 1200 ticks is the whole budget, and the message records which stage stalled.
        Minecraft mc = Minecraft.m_91087_(); if (++elapsed > 1200) { finish("Timed out at " + stage); return; }
        try {
            // Nothing runs while the world or player is missing, m_91265_ is non-null, a server
            // step is pending or a screenshot is owed. elapsed still grows, so a stall here ends
            // in the timeout.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null || waiting || capture != null) return;
            // Checked on every tick, so a world switch mid-run fails the probe rather than
            // changing a different save.
            require(mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize()
                    .getFileName().toString().equals("LastDays Native Search Fixture"), "Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                // Waits 100 ticks after the world is ready. It returns without resetting ticks
                // because next(1) resets it on the client thread.
                if (++ticks < 100) return;
                mc.m_91268_().m_166447_(640, 480); mc.f_91066_.m_231928_().m_231514_(2); mc.m_5741_();
                server(player -> { player.m_6915_(); player.m_143403_(GameType.SURVIVAL);
                    player.m_20331_(true); player.m_150109_().m_6211_();
                    var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
                    // Empties every extra equipment slot first, so any item later found in the
                    // menu can only come from the stacks staged below.
                    for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) data.setExtraStack(i, ItemStack.f_41583_);
                    for (int i = 0; i < 4; i++) player.m_150109_().m_6836_(i, new ItemStack(ITEMS[i]));
                    ItemStack shield = new ItemStack(Items.f_42740_);
                    // Stage 9 reads this tag back from slot 4, proving the same stack was moved
                    // rather than recreated.
                    shield.m_41784_().m_128359_("RecoverySerial", "native-offhand");
                    player.m_21008_(InteractionHand.OFF_HAND, shield); player.f_36095_.m_38946_();
                    next(1);
                }); return;
            }
            // Later stages wait 12 ticks between steps. A return inside the switch skips the reset
            // below, so a waiting step polls every tick after that.
            if (++ticks < 12) return;
            switch (stage) {
                // Selects hotbar slot index and uses the held item, so the item leaves the belt
                // through the game's use path rather than by direct placement.
                case 1 -> { if (mc.f_91080_ != null) mc.f_91080_.m_7379_(); mc.f_91074_.m_150109_().f_35977_ = index;
                    mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND); stage = 2; }
                case 2 -> { require(mc.f_91074_.m_150109_().m_8020_(index).m_41619_(), "Actual armor use did not empty belt");
                    // After all four are used, the server must show slots 36 to 39 filled before
                    // it opens the extra inventory menu. next(3) then releases the client.
                    if (++index < 4) stage = 1; else server(player -> { for (int i = 36; i < 40; i++)
                        require(!player.m_150109_().m_8020_(i).m_41619_(), "Native armor source empty");
                        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inv, p) -> new ExtraInventoryMenu(id, inv),
                                Component.m_237113_("Снаряжение"))); next(3); }); }
                // Keeps polling until the client's open menu is an ExtraInventoryMenu.
                case 3 -> { if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu)) return;
                    // For every staged item, its slot must reject a stack of Items.f_41905_ and
                    // return true from m_8010_ for the player. find throws if the item is not
                    // visible.
                    for (Item item : ITEMS) { Slot slot = menu.m_38853_(find(menu, item)); require(!slot.m_5857_(
                            new ItemStack(Items.f_41905_)) && slot.m_8010_(mc.f_91074_), "Client native recovery authority differs"); }
                    capture = "01-native-equipment-visible"; index = 0; stage = 4; }
                // Slots are looked up by content on each step instead of by fixed menu numbers.
                case 4 -> { ExtraInventoryMenu menu = (ExtraInventoryMenu)mc.f_91074_.f_36096_; int slot = find(menu, ITEMS[index]);
                    // Entries 0 to 3 are picked up onto the cursor and placed in stage 5. Entry 4
                    // uses QUICK_MOVE and goes straight to the check in stage 6.
                    mc.f_91072_.m_171799_(menu.f_38840_, slot, 0, index == 4 ? ClickType.QUICK_MOVE : ClickType.PICKUP, mc.f_91074_);
                    stage = index == 4 ? 6 : 5; }
                case 5 -> { ExtraInventoryMenu menu = (ExtraInventoryMenu)mc.f_91074_.f_36096_;
                    require(menu.m_142621_().m_150930_(ITEMS[index]), "Native cursor recovery failed");
                    // Finds the menu slot backed by the player's inventory whose container index
                    // equals index, which is belt slot index. If several match, the last one wins.
                    int target = -1; for (Slot slot : menu.f_38839_) if (slot.f_40218_ == mc.f_91074_.m_150109_() && slot.m_150661_() == index) target = slot.f_40219_;
                    require(target >= 0, "Missing belt destination"); mc.f_91072_.m_171799_(menu.f_38840_, target, 0, ClickType.PICKUP, mc.f_91074_); stage = 6; }
                // Belt slot index must hold the item and the cursor must be empty. Its source must
                // be empty too: 39 - index for entries 0 to 3 (0 → 39, 3 → 36), and slot 40 for
                // entry 4.
                case 6 -> { require(mc.f_91074_.m_150109_().m_8020_(index).m_150930_(ITEMS[index]) && mc.f_91074_.f_36096_.m_142621_().m_41619_(),
                        "Recovered client item missing"); require(mc.f_91074_.m_150109_().m_8020_(index < 4 ? 39 - index : 40).m_41619_(),
                        "Client still holds recovered native equipment"); if (++index < ITEMS.length) stage = 4; else { capture = "02-recovered-equipment"; stage = 7; } }
                // Sets the GUI scale option to 1 and calls m_5741_, so the next capture shows the
                // same screen at another scale.
                case 7 -> { mc.f_91066_.m_231928_().m_231514_(1); mc.m_5741_(); stage = 8; }
                case 8 -> { capture = "03-second-gui-scale"; stage = 9; }
                // Server check: slots 0 to 4 each hold exactly one of the matching item, and slots
                // 5 to 40 are empty.
                case 9 -> { mc.f_91080_.m_7379_(); server(player -> { for (int i = 0; i < ITEMS.length; i++) {
                        // Checks the server copy rather than the client view, so a move seen only
                        // on the client fails. A count of 1 also rules out duplication.
                        require(player.m_150109_().m_8020_(i).m_150930_(ITEMS[i]) && player.m_150109_().m_8020_(i).m_41613_() == 1,
                                "Server recovered item missing/duplicated"); }
                        for (int i = 5; i <= 40; i++) require(player.m_150109_().m_8020_(i).m_41619_(), "Inaccessible server equipment remains");
                        // After recovery, slot 4 holds the last ITEMS entry, so this confirms that
                        // its tag travelled with it.
                        require("native-offhand".equals(player.m_150109_().m_8020_(4).m_41783_().m_128461_("RecoverySerial")), "Offhand metadata lost");
                        // finish is posted to the client thread because this lambda runs on the
                        // server thread.
                        mc.execute(() -> finish(null)); }); }
            }
            ticks = 0;
        } catch (Exception error) { finish(error.toString()); }
    }
    /**
     * Scans slots in menu order and returns the index of the first one whose stack matches item;
     * throws when none matches.
     */
    private static int find(ExtraInventoryMenu menu, Item item) {
        for (Slot slot : menu.f_38839_) if (slot.m_7993_().m_150930_(item)) return slot.f_40219_;
        throw new IllegalStateException("Missing visible " + item);
    }
    /**
     * Runs body on the server thread for the local player, looked up by UUID. waiting stays true
     * until body calls next or a failure calls finish, so tick does nothing in between.
     */
    private static void server(Consumer<ServerPlayer> body) {
        Minecraft mc = Minecraft.m_91087_(); UUID uuid = mc.f_91074_.m_20148_(); waiting = true;
        mc.m_91092_().execute(() -> { try { ServerPlayer player = mc.m_91092_().m_6846_()
                .m_11259_(uuid); require(player != null, "Player left fixture"); body.accept(player); }
                catch (Exception error) { mc.execute(() -> finish(error.toString())); } });
    }
    /**
     * Posted to the client thread so that stage, waiting and ticks are only changed there,
     * alongside tick.
     */
    private static void next(int value) { Minecraft.m_91087_().execute(() -> { waiting = false; stage = value; ticks = 0; }); }
    @SubscribeEvent public static void rendered(ScreenEvent.Render.Post event) {
        // Fires after any screen renders, so captures are only taken while a screen is open.
        if (!ENABLED || done || capture == null) return;
        try { event.getGuiGraphics().m_280262_(); Files.createDirectories(OUT); try (NativeImage image =
            Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) { image.m_85066_(OUT.resolve(capture + ".png")); }
            // capture is cleared only after the file is written, which is what lets tick continue.
            // A failure ends the run.
            captures++; capture = null; } catch (Exception error) { finish(error.toString()); }
    }
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }
    /**
     * done is set first so both handlers stop. Write errors are swallowed so m_91395_ is still
     * reached.
     */
    private static void finish(String error) { done = true; try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.txt"),
        "captures=" + captures + "\n" + (error == null ? "PASS" : "FAIL: " + error) + "\nStaged armor/shield in guarded disposable save; actual armor use and native container clicks.\n"); }
        catch (Exception ignored) {} Minecraft.m_91087_().m_91395_(); }
}
