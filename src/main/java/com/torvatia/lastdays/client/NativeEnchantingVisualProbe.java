/*
 * Runs a scripted client-side test of the survival enchanting menu when a launch property enables
 * it. At the end of each client tick a stage machine advances one step: it stages the world once
 * on the integrated server thread, then clicks slots and enchant buttons on the open
 * SurvivalEnchantingScreen and checks costs and results. A step asks for a screenshot by setting
 * capture; the screen render hook saves the PNG and clears it, and the tick handler stays idle
 * while a capture or server task is pending. finish records PASS or FAIL in result.txt and stops
 * both handlers through the shared static state.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.SurvivalEnchantingScreen;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalEnchantingMenu;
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
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnchantmentTableBlock;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * End-to-end visual/native-input harness for the physical survival enchanter.
 *
 * It is gated by a launch property, stages items only in a disposable local test
 * world, and performs its client actions through ordinary slot clicks and screen buttons.
 * Screenshots capture the native enchanting screen itself.
 */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeEnchantingVisualProbe {
    /**
     * Read once at class load; when false, both event handlers return at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeEnchantingVisualProbe");
    /**
     * Destination for the PNGs and result.txt, resolved against the working directory unless the
     * property gives another folder.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeEnchantingCaptureDir",
            "build/enchanting-captures"));
    /**
     * Counts every END-phase tick, including ticks spent waiting, so a stall in any stage fails
     * the run once it passes 1800.
     */
    private static int elapsed;
    /**
     * Ticks spent in the current stage; it is reset after each step so every later step waits 25
     * ticks.
     */
    private static int ticks;
    private static int stage;
    private static int captures;
    /**
     * Stat value sampled on the server before any enchanting; the final check expects exactly two
     * more.
     */
    private static int enchantBaseline;
    /**
     * True while a task runs on the server thread, so the client does not repeat or race it; the
     * server task clears it, or finish ends the run.
     */
    private static boolean waiting;
    /**
     * Set only by finish; once true, neither handler does anything again.
     */
    private static boolean done;
    /**
     * File name of the pending screenshot; while it is non-null the tick handler does not advance.
     */
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase gives at most one step per tick.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (++elapsed > 1800) { finish("Timed out"); return; }
        try {
            // These returns pause the script until the client is in a local world and any pending
            // server task or screenshot has finished.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) return;
            // Staging wipes inventories and places blocks, so any world folder not named as the
            // fixture throws, and the outer catch turns that into a FAIL.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize()
                    .getFileName().toString().equals("LastDays Native Search Fixture"))
                throw new IllegalStateException("Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                // Stage 0 lets the world settle for 100 ticks before staging.
                if (++ticks < 100) return;
                mc.m_91268_().m_166447_(640, 480);
                // The scale is the value divided by 240 with integer division and never below 1,
                // so any value under 480 gives 1.
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                // Set before the server task is posted so that later ticks do not run stage 0
                // again.
                waiting = true;
                // The UUID is captured on the client thread so the server task can find the
                // matching server player.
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
                        // Empties every extra equipment slot so that nothing worn earlier affects
                        // the counts.
                        for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++)
                            data.setExtraStack(i, ItemStack.f_41583_);
                        p.m_150109_().m_6211_();
                        // Takes the first registered clothing item with at least 8 storage slots,
                        // in the map's iteration order, and fails the run if there is none.
                        Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get())
                                .filter(item -> item instanceof InventoryClothingItem c && c.storageSlots() >= 8).findFirst().orElseThrow();
                        // The worn clothing supplies the storage slots from which move later picks
                        // its inputs.
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
                        // 30 is the level the later checks count down from: 27 after the top offer
                        // and 26 after the book.
                        p.m_9174_(30);
                        enchantBaseline = p.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_12964_));
                        ItemStack sword = new ItemStack(Items.f_42388_);
                        // Stage 5 expects the same value of 100 afterwards, which shows the sword
                        // was enchanted in place rather than replaced.
                        sword.m_41721_(100);
                        sword.m_41714_(Component.m_237113_("Меч убежища"));
                        p.m_150109_().m_6836_(0, sword);
                        // Five of the second input go into slot 1; stage 5 expects 2 left after
                        // the third offer spends 3, and stage 10 expects 1 after the book spends
                        // 1.
                        p.m_150109_().m_6836_(1, new ItemStack(Items.f_42534_, 5));
                        ItemStack book = new ItemStack(Items.f_42517_);
                        book.m_41714_(Component.m_237113_("Журнал"));
                        p.m_150109_().m_6836_(2, book);
                        // The table goes one block along x from the player's position.
                        BlockPos pos = p.m_20183_().m_7918_(1, 0, 0);
                        level.m_7731_(pos, Blocks.f_50201_.m_49966_(), 3);
                        // Clear the shelf positions and the gaps between them and the table, then place the shelves
                        for (BlockPos offset : EnchantmentTableBlock.f_207902_) {
                            level.m_7731_(pos.m_121955_(offset), Blocks.f_50016_.m_49966_(), 3);
                            // Integer halving finds the block between the table and each shelf;
                            // for example, the offset (2,0,1) clears (1,0,0).
                            level.m_7731_(pos.m_7918_(offset.m_123341_() / 2, offset.m_123342_(), offset.m_123343_() / 2), Blocks.f_50016_.m_49966_(), 3);
                        }
                        for (BlockPos offset : EnchantmentTableBlock.f_207902_)
                            level.m_7731_(pos.m_121955_(offset), Blocks.f_50078_.m_49966_(), 3);
                        // Removes dropped item entities near the table so that they cannot be
                        // picked up into the inventory being counted.
                        level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(5.0)).forEach(Entity::m_146870_);
                        // Uses the table from above as the player would; the check below requires
                        // that this opens SurvivalEnchantingMenu.
                        level.m_8055_(pos).m_60664_(level, p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
                        if (!(p.f_36096_ instanceof SurvivalEnchantingMenu))
                            throw new IllegalStateException("Physical enchanting not adapted");
                        // Control returns to the client thread before the client-side statics
                        // change; this resumes the ticks at stage 1.
                        mc.execute(() -> { waiting = false; stage = 1; ticks = 0; });
                    } catch (Exception e) { mc.execute(() -> finish(e.toString())); }
                });
                return;
            }
            // After staging, each step waits 25 ticks so the server sync and screen can catch up.
            if (++ticks < 25) return;
            // Returning here leaves ticks counting, so the step runs on the first tick the menu is
            // open.
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalEnchantingMenu menu)) return;
            switch (stage) {
                case 1 -> { capture = "01-enchanting-inputs"; stage = 2; }
                // The sword is moved first, then the second input, each by a quick move from
                // storage.
                case 2 -> { move(menu, Items.f_42388_); move(menu, Items.f_42534_); stage = 3; }
                case 3 -> {
                    // The third offer must cost 30 and show a clue, which requires the shelves
                    // placed during staging to be counted.
                    require(menu.cost(2) == 30 && menu.clue(2) >= 0 && menu.canEnchant(mc.f_91074_, 2),
                            "Native bookshelf offers/cost sync: cost=" + menu.cost(2)
                            + ", clue=" + menu.clue(2) + ", XP=" + mc.f_91074_.f_36078_
                            + ", lapis=" + menu.m_38853_(1).m_7993_().m_41613_());
                    capture = "02-native-three-offers";
                    stage = 4;
                }
                // Presses the third enchant option, at index 2.
                case 4 -> { action(2); stage = 5; }
                case 5 -> {
                    ItemStack result = menu.m_38853_(0).m_7993_();
                    require(result.m_41793_() && result.m_41773_() == 100 && result.m_41786_().getString().equals("Меч убежища")
                            && menu.m_38853_(1).m_7993_().m_41613_() == 2 && mc.f_91074_.f_36078_ == 27,
                            "Native in-place enchant/cost");
                    capture = "03-enchanted-in-place";
                    stage = 6;
                }
                // Quick-moves the enchanted result out of slot 0 back into storage.
                case 6 -> { click(menu, 0); stage = 7; }
                case 7 -> {
                    // Exactly one sword must remain reachable and slot 0 must be empty, so the
                    // quick move stored the sword and did not drop or duplicate it.
                    require(menu.countAvailable(Items.f_42388_) == 1 && !menu.m_38853_(0).m_6657_(),
                            "Sword not retained in pockets: count=" + menu.countAvailable(Items.f_42388_)
                                    + ", source=" + menu.m_38853_(0).m_7993_()
                                    + ", belt0=" + mc.f_91074_.m_150109_().m_8020_(0)
                                    + ", belt1=" + mc.f_91074_.m_150109_().m_8020_(1));
                    capture = "04-sword-in-pocket";
                    move(menu, Items.f_42517_);
                    stage = 8;
                }
                case 8 -> { require(menu.cost(0) > 0 && menu.canEnchant(mc.f_91074_, 0), "Book offers missing"); capture = "05-book-offers"; stage = 9; }
                case 9 -> { action(0); stage = 10; }
                case 10 -> {
                    ItemStack result = menu.m_38853_(0).m_7993_();
                    require(result.m_150930_(Items.f_42690_) && !EnchantedBookItem.m_41163_(result).isEmpty()
                            && result.m_41786_().getString().equals("Журнал") && mc.f_91074_.f_36078_ == 26
                            && menu.m_38853_(1).m_7993_().m_41613_() == 1, "Native book conversion/cost");
                    capture = "06-native-enchanted-book";
                    stage = 11;
                }
                case 11 -> { click(menu, 0); stage = 12; }
                // Halves the current scale, never below 1 (2 becomes 1), so the same screen is
                // captured at a second scale.
                case 12 -> { mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_().intValue() / 2)); mc.m_5741_(); stage = 13; }
                case 13 -> {
                    require(menu.countAvailable(Items.f_42388_) == 1 && menu.countAvailable(Items.f_42690_) == 1, "Both outputs missing");
                    capture = "07-second-gui-scale";
                    stage = 14;
                }
                case 14 -> {
                    // This is never cleared on the client; the server task ends the run through
                    // finish.
                    waiting = true;
                    UUID uuid = mc.f_91074_.m_20148_();
                    mc.f_91074_.m_6915_();
                    mc.m_91092_().execute(() -> {
                        try {
                            ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid);
                            p.m_6915_();
                            // Server-side totals: one sword, one enchanted book, no plain book,
                            // one of the second input left, and level 26.
                            require(SurvivorInventory.count(p, Items.f_42388_) == 1
                                    && SurvivorInventory.count(p, Items.f_42690_) == 1
                                    && SurvivorInventory.count(p, Items.f_42517_) == 0
                                    && SurvivorInventory.count(p, Items.f_42534_) == 1
                                    && p.f_36078_ == 26, "Server close totals/cost");
                            // One stat increment for each of the two enchants shows that both went
                            // through the native callbacks.
                            require(p.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_12964_)) == enchantBaseline + 2, "Native enchant stat callbacks missing");
                            // Staging used only slots 0–2, so any item in slots 6–35 means the
                            // menu wrote into inventory that should stay hidden.
                            for (int i = 6; i < 36; i++) require(p.m_150109_().m_8020_(i).m_41619_(), "Hidden inventory write");
                            mc.execute(() -> finish(null));
                        } catch (Exception e) { mc.execute(() -> finish(e.toString())); }
                    });
                }
                default -> { }
            }
            // Resets the wait for every step reached, including the default case.
            ticks = 0;
        } catch (Exception e) { finish(e.toString()); }
    }

    private static void action(int button) {
        Minecraft mc = Minecraft.m_91087_();
        require(mc.f_91080_ instanceof SurvivalEnchantingScreen, "Wrong service screen");
        SurvivalEnchantingScreen screen = (SurvivalEnchantingScreen) mc.f_91080_;
        // Options are 24 pixels apart from guiTop+70; option 2, for example, is clicked at
        // guiLeft+290, guiTop+118.
        int x = screen.getGuiLeft() + 290;
        int y = screen.getGuiTop() + 70 + button * 24;
        // The press must report that it was handled before the matching release is sent.
        require(screen.m_6375_(x, y, 0), "Enchant option rejected click");
        screen.m_6348_(x, y, 0);
    }

    private static void move(SurvivalEnchantingMenu menu, Item item) {
        // The search starts at menu slot 2 to skip the two enchanting slots, and it quick-moves
        // the first stack that matches.
        for (int i = 2; i < menu.f_38839_.size(); i++) if (menu.m_38853_(i).m_7993_().m_150930_(item)) { click(menu, i); return; }
        throw new IllegalStateException("Missing visible input " + item);
    }

    private static void click(SurvivalEnchantingMenu menu, int slot) {
        Minecraft mc = Minecraft.m_91087_();
        // A QUICK_MOVE click with button 0 goes through the same path as a player's shift-click on
        // that slot.
        mc.f_91072_.m_171799_(menu.f_38840_, slot, 0, ClickType.QUICK_MOVE, mc.f_91074_);
    }

    /**
     * Throws so that the catch in the caller records the message as the FAIL reason.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        // Runs only while a stage has a screenshot pending.
        if (!ENABLED || done || capture == null) return;
        try {
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            // Try-with-resources closes the native image once it has been saved as capture plus
            // ".png".
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            ++captures;
            // Clearing the name lets the tick handler advance to the next stage.
            capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }

    private static void finish(String error) {
        // Set first so that both handlers stop even if writing the result fails; write errors are
        // swallowed so the run still ends.
        done = true;
        try {
            Files.createDirectories(OUT);
            // result.txt holds the capture count, then PASS, or FAIL with the error text.
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nNative physical enchanting and ordinary click packets, staged inputs only in disposable world.\n");
        } catch (Exception ignored) { }
        Minecraft.m_91087_().m_91395_();
    }
}
