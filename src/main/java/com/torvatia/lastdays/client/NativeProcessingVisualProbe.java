/*
 * Runs a scripted client-side self-test, switched on by a system property, that builds two
 * processing blocks in a named test world, opens them through server-side block use, moves items
 * with ordinary quick-move clicks and saves a screenshot at each checkpoint. The tick handler
 * moves a stage counter forward after every 30-tick gap. Server work is posted to the integrated
 * server, and its results are posted back to the client thread, with `waiting` holding progress
 * until then. Setting `capture` hands control to the render handler, which checks the menu
 * contents and writes a PNG before clearing it. `finish` writes a result file and ends the run on
 * the first failure, on the 2000-tick timeout or after the final server check.
 */
package com.torvatia.lastdays.client;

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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

/** Drives real click interactions against both physical processing blocks and captures every required state. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeProcessingVisualProbe {
    /**
     * Read once at class load; unless -Dlastdays.nativeProcessingVisualProbe=true is set, every
     * handler returns immediately.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeProcessingVisualProbe");
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeProcessingCaptureDir", "build/processing-captures"));
    /**
     * Index 0 holds the block opened as kind 0 and index 1 the block opened as kind 1; use() looks
     * positions up by kind, so an index must equal its menu kind.
     */
    private static final BlockPos[] sources = new BlockPos[2];
    /**
     * elapsed counts every end-phase tick toward the timeout; ticks is reset after each stage step
     * to make the 30-tick gap; captures counts the PNGs written and is reported in result.txt.
     */
    private static int elapsed, ticks, stage, captures;
    /**
     * waiting is set while a task is queued on the server and cleared by its client-thread
     * callback; done permanently stops both handlers.
     */
    private static boolean waiting, done;
    /**
     * Name of the pending screenshot; while it is non-null the tick handler pauses so the render
     * handler can check and save that frame.
     */
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase passes, so each client tick advances elapsed exactly once.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With the usual 20 ticks per second, 2000 ticks is about 100 seconds.
        if (++elapsed > 2000) { finish("Timed out"); return; }
        try {
            // Pauses while there is no player, level or integrated server, while m_91265_ returns
            // non-null, or while a server task or a capture is pending.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null || waiting || capture != null) return;
            // The save folder name must match the fixture exactly, because stage 0 clears the
            // player's inventory and places blocks.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString().equals("LastDays Native Search Fixture")) throw new IllegalStateException("Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                mc.m_91268_().m_166447_(640, 480);
                // The scale is window height / 240 with a minimum of 1, so the 480-pixel window
                // set above gives 2. Setting waiting before posting the task stops later ticks
                // from entering stage 0 again.
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240)); mc.m_5741_(); waiting = true;
                UUID uuid = mc.f_91074_.m_20148_(); mc.m_91092_().execute(() -> { try {
                    IntegratedServer server = mc.m_91092_(); ServerPlayer p = server.m_6846_().m_11259_(uuid);
                    ServerLevel level = p.m_284548_();
                    p.m_6915_(); LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL); p.m_143403_(GameType.SURVIVAL); p.m_20331_(true);
                    LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No data"));
                    // Empties every extra equipment slot and the player inventory, so later counts
                    // start from the staged items alone.
                    for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) data.setExtraStack(i, ItemStack.f_41583_); p.m_150109_().m_6211_();
                    // Takes the first registered clothing item with at least 8 storage slots;
                    // orElseThrow fails the run if none qualifies.
                    var clothing = LDItems.ITEMS_BY_NAME.values().stream().map(RegistryObject::get).filter(i -> i instanceof InventoryClothingItem c && c.storageSlots() >= 8).findFirst().orElseThrow();
                    data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
                    // The first grindstone input has damage 200 and two enchantments; ground()
                    // later expects the level-3 one to be removed and the level-1 one to be kept.
                    ItemStack first = new ItemStack(Items.f_42383_); first.m_41721_(200); first.m_41663_(Enchantments.f_44977_, 3); first.m_41663_(Enchantments.f_44963_, 1);
                    ItemStack second = new ItemStack(Items.f_42383_); second.m_41721_(180); p.m_150109_().m_6836_(0, first); p.m_150109_().m_6836_(1, second); p.m_150109_().m_6836_(2, new ItemStack(Items.f_265918_));
                    // base has damage 100, a level-2 enchantment and a custom name, and upgrade()
                    // requires all three on the result.
                    ItemStack base = new ItemStack(Items.f_42388_); base.m_41721_(100); base.m_41663_(Enchantments.f_44986_, 2); base.m_41714_(Component.m_237113_("Мастерской меч")); p.m_150109_().m_6836_(3, base); p.m_150109_().m_6836_(4, new ItemStack(Items.f_42418_));
                    // Both blocks sit two blocks along x from the player, and the second is one
                    // further along z.
                    sources[0] = p.m_20183_().m_7918_(2, 0, 0); sources[1] = p.m_20183_().m_7918_(2, 0, 1);
                    // Flag 3 updates neighbours and sends the change to clients; the first block
                    // is given a floor attach face.
                    level.m_7731_(sources[0], Blocks.f_50623_.m_49966_().m_61124_(GrindstoneBlock.f_53179_, AttachFace.FLOOR), 3); level.m_7731_(sources[1], Blocks.f_50625_.m_49966_(), 3);
                    // Opens kind 0 on the server, and stage 1 is set only through the callback
                    // posted once that menu exists.
                    use(p, 0); mc.execute(() -> { waiting = false; stage = 1; ticks = 0; });
                } catch (Exception e) { mc.execute(() -> finish(e.toString())); } }); return;
            }
            // Each later stage waits 30 ticks after the last so the menu can sync and the screen
            // can render.
            if (++ticks < 30) return;
            // The screen is closed on the client and then on the server before counting, so any
            // items still held by the menu are dealt with before totals are read.
            if (stage == 16) { waiting = true; UUID uuid = mc.f_91074_.m_20148_(); mc.f_91074_.m_6915_(); mc.m_91092_().execute(() -> {
                try { ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid); p.m_6915_();
                    // Expects one ground item, one upgraded item and none of the three smithing
                    // inputs left.
                    if (SurvivorInventory.count(p, Items.f_42383_) != 1 || SurvivorInventory.count(p, Items.f_42393_) != 1 || SurvivorInventory.count(p, Items.f_42388_) != 0 || SurvivorInventory.count(p, Items.f_42418_) != 0 || SurvivorInventory.count(p, Items.f_265918_) != 0) throw new IllegalStateException("Server close service totals differ");
                    // Slots 6 to 35 must stay empty; the staged items started in slots 0–4, so any
                    // stack there means a write outside the visible belt.
                    for (int i = 6; i < 36; i++) if (!p.m_150109_().m_8020_(i).m_41619_()) throw new IllegalStateException("Hidden native inventory write");
                    mc.execute(() -> finish(null));
                } catch (Exception e) { mc.execute(() -> finish(e.toString())); }
            }); return; }
            // Stages 1 to 15 need the processing menu open; otherwise the tick waits while elapsed
            // still counts toward the timeout.
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalProcessingMenu menu)) return;
            // Odd stages set capture, so the following frame is checked and saved in rendered()
            // before the next action stage runs.
            switch (stage) {
                case 1 -> { capture = "01-grindstone-inputs"; stage = 2; }
                case 2 -> { fromBelt(menu, 0); fromBelt(menu, 1); stage = 3; }
                case 3 -> { capture = "02-native-grindstone-result"; stage = 4; }
                case 4 -> { click(menu, menu.resultSlot()); stage = 5; }
                case 5 -> { capture = "03-ground-item-in-pockets"; stage = 6; }
                // open() sets waiting and leaves stage at 6, so this case does not run again; its
                // callback moves the stage to 7.
                case 6 -> { open(1, 7); }
                case 7 -> { capture = "04-smithing-inputs"; stage = 8; }
                case 8 -> { fromBelt(menu, 2); fromBelt(menu, 3); fromBelt(menu, 4); stage = 9; }
                case 9 -> { capture = "05-native-upgrade-result"; stage = 10; }
                case 10 -> { click(menu, menu.resultSlot()); stage = 11; }
                case 11 -> { capture = "06-both-pocket-results"; stage = 12; }
                // Halves the current GUI scale with a minimum of 1, for example 2 becomes 1;
                // captures 07 and 08 use it.
                case 12 -> { mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2)); mc.m_5741_(); stage = 13; }
                case 13 -> { capture = "07-large-smithing-window"; stage = 14; }
                case 14 -> { open(0, 15); }
                case 15 -> { capture = "08-large-grindstone-window"; stage = 16; }
            }
            // Runs after every case, including open(), whose callback resets ticks again when it
            // lands.
            ticks = 0;
        } catch (Exception e) { finish(e.toString()); }
    }

    /**
     * Simulates a main-hand use on the top face at the block's centre, then requires the server
     * player's open menu to be a processing menu of the same kind.
     */
    private static void use(ServerPlayer p, int kind) {
        BlockPos pos = sources[kind];
        p.m_284548_().m_8055_(pos).m_60664_(p.m_284548_(), p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        if (!(p.f_36096_ instanceof SurvivalProcessingMenu menu) || menu.kind() != kind) throw new IllegalStateException("Native service provider/payload differs");
    }

    /**
     * Same pattern as stage 0: on the server it closes the current menu and uses the block of the
     * given kind, and only then moves the client to stage next.
     */
    private static void open(int kind, int next) { Minecraft mc = Minecraft.m_91087_(); waiting = true; UUID uuid = mc.f_91074_.m_20148_(); mc.m_91092_().execute(() -> {
        try { ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid); p.m_6915_(); use(p, kind); mc.execute(() -> { waiting = false; stage = next; ticks = 0; }); } catch (Exception e) { mc.execute(() -> finish(e.toString())); }
    }); }

    /**
     * Finds the menu slot backed by the player's inventory at container index `index` and
     * quick-moves it by its menu slot number; it throws if the menu shows no such slot.
     */
    private static void fromBelt(SurvivalProcessingMenu menu, int index) { Minecraft mc = Minecraft.m_91087_(); for (Slot slot : menu.f_38839_) if (slot.f_40218_ == mc.f_91074_.m_150109_() && slot.m_150661_() == index) { click(menu, slot.f_40219_); return; } throw new IllegalStateException("No visible belt slot"); }
    /**
     * Sends a button-0 quick-move click for the menu's container id through the client game mode,
     * so the server receives an ordinary click.
     */
    private static void click(SurvivalProcessingMenu menu, int slot) { Minecraft mc = Minecraft.m_91087_(); mc.f_91072_.m_171799_(menu.f_38840_, slot, 0, ClickType.QUICK_MOVE, mc.f_91074_); }
    /**
     * Passes only for the ground item type with damage below 180, the level-3 enchantment gone and
     * the level-1 enchantment still present.
     */
    private static void ground(ItemStack stack) { if (!stack.m_150930_(Items.f_42383_) || stack.m_41773_() >= 180 || EnchantmentHelper.m_44843_(Enchantments.f_44977_, stack) != 0 || EnchantmentHelper.m_44843_(Enchantments.f_44963_, stack) != 1) throw new IllegalStateException("Client grinding recipe/curse differs"); }
    /**
     * Requires the result item type with damage still at 100, the custom name and the level-2
     * enchantment carried over from base.
     */
    private static void upgrade(ItemStack stack) { if (!stack.m_150930_(Items.f_42393_) || stack.m_41773_() != 100 || !stack.m_41786_().getString().equals("Мастерской меч") || EnchantmentHelper.m_44843_(Enchantments.f_44986_, stack) != 2) throw new IllegalStateException("Client smithing upgrade metadata differs"); }

    @SubscribeEvent public static void rendered(ScreenEvent.Render.Post event) {
        if (!ENABLED || done || capture == null) return; try {
            SurvivalProcessingMenu menu = (SurvivalProcessingMenu) Minecraft.m_91087_().f_91074_.f_36096_;
            // Menu slot 2 is checked as the grindstone result and slot 3 as the smithing result.
            if (capture.startsWith("02")) ground(menu.m_38853_(2).m_7993_());
            if (capture.startsWith("05")) upgrade(menu.m_38853_(3).m_7993_());
            // From capture 03 on, the pockets must hold exactly one ground item, and from 06 on
            // also exactly one upgraded item; every matching stack must pass the same checks.
            if (capture.startsWith("03") || capture.startsWith("06") || capture.startsWith("07") || capture.startsWith("08")) { if (menu.countAvailable(Items.f_42383_) != 1) throw new IllegalStateException("Ground item missing from pockets"); menu.f_38839_.forEach(s -> { if (s.m_7993_().m_150930_(Items.f_42383_)) ground(s.m_7993_()); }); if (!capture.startsWith("03")) { if (menu.countAvailable(Items.f_42393_) != 1) throw new IllegalStateException("Upgrade missing from pockets"); menu.f_38839_.forEach(s -> { if (s.m_7993_().m_150930_(Items.f_42393_)) upgrade(s.m_7993_()); }); }
                // Every menu slot from 0 to resultSlot must be empty, showing that the inputs were
                // consumed and the result was moved out.
                for (int i = 0; i <= menu.resultSlot(); i++) if (menu.m_38853_(i).m_6657_()) throw new IllegalStateException("Service retained consumed inputs/result"); }
            // The frame is read from the main render target and written as the capture name plus
            // .png under OUT.
            event.getGuiGraphics().m_280262_(); Files.createDirectories(OUT); try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) { image.m_85066_(OUT.resolve(capture + ".png")); }
            // Clearing capture lets the tick handler resume.
            captures++; capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }

    /**
     * Sets done first so neither handler runs again, then writes the capture count and PASS or
     * FAIL with the error; write failures are ignored and m_91395_ is called either way.
     */
    private static void finish(String error) { done = true; try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n" + (error == null ? "PASS" : "FAIL: " + error) + "\nNative physical services with ordinary click packets; staged inputs in disposable world, not a survival route.\n"); } catch (Exception ignored) {} Minecraft.m_91087_().m_91395_(); }
}
