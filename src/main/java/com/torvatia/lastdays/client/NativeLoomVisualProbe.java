/*
 * Drives an opt-in, client-side visual check of a SurvivalProcessingMenu of kind 4. Each client
 * tick advances a numbered stage machine that first prepares a fixture player on the integrated
 * server, then presses recipe controls and shift-clicks slots the way a user would, asserting the
 * menu contents along the way. A stage requests a screenshot by setting the shared capture name;
 * the post-render handler writes it as a PNG and clears the name, and the tick handler waits while
 * a capture or a server task is pending. Any failure, or the tick limit, ends the run through
 * finish, which writes a result file.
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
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
 * Registered for client-only Forge events, so none of this runs on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeLoomVisualProbe {
    /**
     * Off unless the JVM is started with this system property set to true; both handlers return
     * immediately otherwise.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeLoomVisualProbe");
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeLoomCaptureDir", "build/loom-captures"));
    /**
     * elapsed counts every handled tick for the timeout, ticks counts ticks since the last stage
     * step, waiting is true while a server task is outstanding, and capture holds the pending
     * screenshot name.
     */
    private static int elapsed, ticks, stage, captures; private static boolean waiting, done; private static String capture;

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, and the timeout check runs before the world checks, so a
        // world that never loads still fails after 1800 ticks.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return; Minecraft mc = Minecraft.m_91087_(); if (++elapsed > 1800) { finish("Timed out"); return; }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null || waiting || capture != null) return;
            // Works only in a save folder with exactly this name; the exception is caught below
            // and recorded as a failure.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString().equals("LastDays Native Search Fixture")) throw new IllegalStateException("Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                // The GUI scale becomes the window value divided by 240, with a floor of 1; a
                // value of 480 gives 2.
                mc.m_91268_().m_166447_(640, 480); mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240)); mc.m_5741_(); waiting = true;
                // The fixture is built on the server thread, and waiting keeps the tick handler
                // idle until the callback below clears it.
                UUID uuid = mc.f_91074_.m_20148_(); mc.m_91092_().execute(() -> { try {
                    IntegratedServer server = mc.m_91092_(); ServerPlayer p = server.m_6846_().m_11259_(uuid); ServerLevel level = p.m_284548_(); p.m_6915_();
                    LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL); p.m_143403_(GameType.SURVIVAL); p.m_20331_(true);
                    LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No player data"));
                    // Empties every extra equipment slot and the player's inventory, so the later
                    // count checks see only the items given here.
                    for(int i=0;i<LastDaysPlayerData.EQUIPMENT_SLOT_COUNT;i++) data.setExtraStack(i, ItemStack.f_41583_); p.m_150109_().m_6211_();
                    // Picks the first registered clothing item with at least 8 storage slots; if
                    // there is none, orElseThrow fails and the run is reported as FAIL.
                    Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get()).filter(item -> item instanceof InventoryClothingItem c && c.storageSlots() >= 8).findFirst().orElseThrow();
                    data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
                    ItemStack banner = new ItemStack(Items.f_42660_); banner.m_41714_(Component.m_237113_("Убежище")); p.m_150109_().m_6836_(0, banner);
                    p.m_150109_().m_6836_(1, new ItemStack(Items.f_42497_, 2)); p.m_150109_().m_6836_(2, new ItemStack(Items.f_42720_));
                    // Flag 3 both updates neighbours and sends the change to clients before the
                    // block is used as if clicked from above.
                    BlockPos pos = p.m_20183_().m_7918_(2, 0, 0); level.m_7731_(pos, Blocks.f_50617_.m_49966_(), 3);
                    level.m_8055_(pos).m_60664_(level, p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
                    AbstractContainerMenu container = p.f_36096_; if (!(container instanceof SurvivalProcessingMenu loom) || loom.kind() != 4) throw new IllegalStateException("Physical loom not adapted");
                    // The stage fields belong to the client thread, so both success and failure
                    // are handed back through mc.execute.
                    mc.execute(() -> { waiting = false; stage = 1; ticks = 0; }); } catch (Exception failure) { mc.execute(() -> finish(failure.toString())); } }); return; }
            // Each step waits at least 25 ticks and needs the kind 4 menu to still be open;
            // otherwise it keeps waiting until the timeout.
            if (++ticks < 25 || !(mc.f_91074_.f_36096_ instanceof SurvivalProcessingMenu menu) || menu.kind() != 4) return;
            switch (stage) {
                case 1 -> { capture = "01-loom-inputs"; stage = 2; }
                case 2 -> { move(menu, Items.f_42660_); move(menu, Items.f_42497_); stage = 3; }
                // More than 18 choices means a third page exists, so button 10 moves forward to
                // page 1.
                case 3 -> { require(menu.choiceCount() > 18, "Missing pattern pages"); action(10); stage = 4; }
                case 4 -> { require(menu.recipePage()==1, "Pattern page not synchronized"); capture = "02-second-pattern-page"; stage = 5; }
                // select may only turn a page, so this stage repeats every 25 ticks until a grid
                // button is pressed.
                case 5 -> { if (select(menu, menu.choiceCount()-1)) stage = 6; }
                case 6 -> { ItemStack result = menu.m_38853_(3).m_7993_(); require(patterns(result).size()==1 && result.m_41786_().getString().equals("Убежище"), "Native named pattern preview"); capture = "03-native-pattern-result"; stage = 7; }
                case 7 -> { click(menu, 3); stage = 8; }
                // One banner left and one of the two dye items left in input slot 1 show that the
                // first craft consumed exactly one of each.
                case 8 -> { require(menu.countAvailable(Items.f_42660_)==1 && menu.m_38853_(1).m_7993_().m_41613_()==1, "Owned banner or dye cost"); move(menu, Items.f_42660_); move(menu, Items.f_42720_); stage = 9; }
                // The second pattern entry must be "flo", layered on top of the first.
                case 9 -> { ItemStack result = menu.m_38853_(3).m_7993_(); require(menu.choiceCount()==1 && patterns(result).size()==2 && patterns(result).m_128728_(1).m_128461_("Pattern").equals("flo"), "Native flower template preview"); capture = "04-native-template-result"; stage = 10; }
                case 10 -> { click(menu, 3); stage = 11; }
                case 11 -> { require(menu.countAvailable(Items.f_42660_)==1 && !menu.m_38853_(0).m_6657_() && !menu.m_38853_(1).m_6657_() && menu.m_38853_(2).m_7993_().m_150930_(Items.f_42720_), "Owned layered banner or template cost"); capture = "05-pocket-banner-template-retained"; stage = 12; }
                case 12 -> { mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_()/2)); mc.m_5741_(); stage = 13; }
                case 13 -> { capture = "06-second-gui-scale"; stage = 14; }
                case 14 -> { waiting = true; UUID uuid = mc.f_91074_.m_20148_(); mc.m_91092_().execute(() -> { try {
                    ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid); SurvivalProcessingMenu active = (SurvivalProcessingMenu) p.f_36096_;
                    // Scans the server-side menu from slot 4 and keeps the last banner found, then
                    // checks that both layers and the name survived.
                    ItemStack banner=ItemStack.f_41583_; for(int i=4;i<active.f_38839_.size();i++) if(active.m_38853_(i).m_7993_().m_150930_(Items.f_42660_)) banner=active.m_38853_(i).m_7993_(); require(patterns(banner).size()==2 && banner.m_41786_().getString().equals("Убежище"), "Server layered banner/name lost"); p.m_6915_();
                    require(SurvivorInventory.count(p, Items.f_42660_)==1 && SurvivorInventory.count(p, Items.f_42497_)==0 && SurvivorInventory.count(p, Items.f_42720_)==1, "Server close totals");
                    // Slots 6 to 35 must stay empty; only the staged slots may hold items after
                    // closing.
                    for(int i=6;i<36;i++) require(p.m_150109_().m_8020_(i).m_41619_(), "Hidden inventory write"); mc.execute(() -> finish(null)); } catch (Exception failure) { mc.execute(() -> finish(failure.toString())); } }); }
                default -> { }
            }
            // Runs after every step that got past the wait, including a page turn that did not
            // advance the stage.
            ticks=0;
        } catch (Exception e) { finish(e.toString()); }
    }

    /**
     * Tag type 10 selects compound entries; a stack without block entity data gives an empty list,
     * so its size reads as 0.
     */
    private static ListTag patterns(ItemStack stack) { CompoundTag tag = BlockItem.m_186336_(stack); return tag == null ? new ListTag() : tag.m_128437_("Patterns", 10); }

    /**
     * Chooses page-forward (10) or page-back (9) when the target page differs from the current
     * one, otherwise the grid button for index % 9; returns true only for a grid press. For
     * example, index 19 is on page 2: from page 1 it sends 10 and returns false, and on the next
     * pass it sends 1.
     */
    private static boolean select(SurvivalProcessingMenu menu, int index) {
        int button = menu.recipePage() < index / 9 ? 10 : menu.recipePage() > index / 9 ? 9 : index % 9; action(button); return button < 9;
    }

    // Buttons 0-8 are the recipe grid, 9 and 10 turn the page back and forward.
    private static void action(int button) {
        Minecraft mc = Minecraft.m_91087_(); require(mc.f_91080_ instanceof SurvivalProcessingScreen, "Wrong service screen");
        // Grid buttons sit on a 3×3 grid of 18-pixel cells from offset (272, 92), so button 4 is
        // at (290, 110); the page buttons are at y 158, with x 276 for back and 304 for forward.
        // The screen must accept the press before the same point is passed to its second handler.
        SurvivalProcessingScreen screen = (SurvivalProcessingScreen) mc.f_91080_; int x=screen.getGuiLeft()+(button==9?276:button==10?304:272+button%3*18), y=screen.getGuiTop()+(button>=9?158:92+button/3*18); require(screen.m_6375_(x,y,0), "Recipe control rejected click"); screen.m_6348_(x,y,0);
    }
    /**
     * Slots 0 to 3 are the input and result slots, so the search starts at 4 and shift-clicks the
     * first matching stack.
     */
    private static void move(SurvivalProcessingMenu menu, Item item) { for(int i=4;i<menu.f_38839_.size();i++) if(menu.m_38853_(i).m_7993_().m_150930_(item)) { click(menu, i); return; } throw new IllegalStateException("Missing visible input " + item); }
    /**
     * Sends a QUICK_MOVE click with the menu's container id, the same packet a shift-click would
     * send.
     */
    private static void click(SurvivalProcessingMenu menu, int slot) { Minecraft mc=Minecraft.m_91087_(); mc.f_91072_.m_171799_(menu.f_38840_, slot, 0, ClickType.QUICK_MOVE, mc.f_91074_); }
    private static void require(boolean ok, String why) { if(!ok) throw new IllegalStateException(why); }
    /**
     * Saves the framebuffer after the GUI draws, then clears capture so the tick handler can
     * continue.
     */
    @SubscribeEvent public static void rendered(ScreenEvent.Render.Post event) { if(!ENABLED || done || capture==null) return; try { event.getGuiGraphics().m_280262_(); Files.createDirectories(OUT); try(NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) { image.m_85066_(OUT.resolve(capture+".png")); } captures++; capture=null; } catch(Exception e) { finish(e.toString()); } }
    /**
     * Sets done first so both handlers stop; errors while writing the file are ignored so the
     * final client call still runs.
     */
    private static void finish(String error) { done=true; try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.txt"), "captures="+captures+"\n"+(error==null?"PASS":"FAIL: "+error)+"\nNative physical loom and ordinary click packets, staged inputs only in disposable world.\n"); } catch(Exception ignored) {} Minecraft.m_91087_().m_91395_(); }
}
