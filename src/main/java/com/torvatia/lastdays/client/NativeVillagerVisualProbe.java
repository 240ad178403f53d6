/*
 * Runs a scripted client-side trading check against a villager when a system property enables it,
 * and only in a world whose folder has one fixed name. Stage 0 hands setup to the integrated
 * server: it prepares the player, a wallet garment and a villager with two offers, then opens the
 * trading menu. Stages 1 to 16 click through SurvivalMerchantScreen, check menu state and request
 * screenshots, and stage 17 checks the final totals on the server. tick sets capture, and rendered
 * saves the PNG and clears capture; tick pauses while capture or waiting is set. Server tasks post
 * their results back through mc.execute, and finish writes result.txt before calling m_91395_.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.SurvivalMerchantScreen;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.SurvivalMerchantMenu;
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

/** Native villager rendering/screenshot evidence for an existing disposable world. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeVillagerVisualProbe {
    /**
     * Read once at class load; unless the property is "true", both handlers return at once and the
     * probe does nothing.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("lastdays.nativeVillagerVisualProbe");
    /**
     * Holds the PNGs and result.txt; the relative default resolves against the process working
     * directory.
     */
    private static final Path OUT = Path.of(System.getProperty(
            "lastdays.nativeVillagerCaptureDir", "build/villager-captures"));
    /**
     * UUID of the villager spawned in stage 0, which later server tasks use to look it up in the
     * level.
     */
    private static UUID fixtureNpc;
    /**
     * Counts every active END-phase tick across all stages; passing 2000 fails the run with "Timed
     * out".
     */
    private static int elapsed;
    /**
     * Per-stage delay counter, reset after each step, so stage 0 waits 100 ticks and later stages
     * wait 25.
     */
    private static int ticks;
    /**
     * Script step from 0 to 17; each case below moves it on by exactly one.
     */
    private static int stage;
    private static int captures;
    /**
     * Name of the screenshot still pending; tick pauses until rendered writes it and sets this
     * back to null.
     */
    private static String capture;
    /**
     * True from the moment a server task is queued until it posts back on the client thread; tick
     * pauses meanwhile.
     */
    private static boolean waiting;
    private static boolean done;
    /**
     * Cost count of the first offer after discount, read on the server in stage 0 and reused in
     * later checks.
     */
    private static int price;
    /**
     * Cost count of the second offer, recorded in stage 12 for the final payment total.
     */
    private static int secondPrice;
    /**
     * Stat value before any trade; stage 17 expects exactly 3 more, from two purchases of the
     * first offer and one of the second.
     */
    private static int tradeBaseline;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase counts each client tick once.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The timeout is counted before the pause checks below, so a run stuck in waiting or
        // capture still ends.
        if (++elapsed > 2000) {
            finish("Timed out");
            return;
        }
        try {
            // Pauses while there is no player, level or integrated server, while m_91265_() is
            // non-null, or while a server task or screenshot is pending.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) {
                return;
            }
            Path world = mc.m_91092_().m_129843_(LevelResource.f_78182_)
                    .toAbsolutePath().normalize();
            // Only the last path component is compared; any other world throws, and the outer
            // catch turns that into a FAIL.
            if (!world.getFileName().toString().equals("LastDays Native Search Fixture")) {
                throw new IllegalStateException("Refuses non-test world");
            }
            // Reset to false on every active tick, not only once.
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                if (++ticks < 100) {
                    return;
                }
                // Sets the window to 640x480, then sets the option to max(1, m_85442_()/240); for
                // example, 480 gives 2.
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                // Set before queuing the task so the client ticks pause until the task posts stage
                // 1 back.
                waiting = true;
                // Captured on the client thread; the server task resolves its own ServerPlayer
                // from this id instead of touching client objects.
                UUID playerId = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_();
                        ServerPlayer p = server.m_6846_().m_11259_(playerId);
                        ServerLevel level = p.m_284548_();
                        p.m_6915_();
                        // Puts the player into a known state: LOCAL preset, survival mode and
                        // cleared inventory, and drops item entities within 6 blocks so stray
                        // stacks can't change later counts.
                        LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                        p.m_143403_(GameType.SURVIVAL);
                        p.m_20331_(true);
                        p.m_150109_().m_6211_();
                        level.m_45976_(ItemEntity.class,
                                p.m_20191_().m_82400_(6.0D)).forEach(Entity::m_146870_);
                        LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(() -> new IllegalStateException("No data"));
                        // Empties every extra equipment slot before the garments are placed.
                        for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) {
                            data.setExtraStack(i, ItemStack.f_41583_);
                        }
                        // Pick the clothing item with the most storage slots as the wallet
                        Item item = LDItems.ITEMS_BY_NAME.values().stream().map(v -> v.get())
                                .filter(v -> v instanceof InventoryClothingItem)
                                .max(Comparator.comparingInt(v -> ((InventoryClothingItem) v)
                                        .storageSlots())).orElseThrow();
                        // If no clothing item is registered, the orElseThrow above throws, and the
                        // catch reports the failure.
                        InventoryClothingItem clothing = (InventoryClothingItem) item;
                        ItemStack garment = new ItemStack(item);
                        // The wallet is built over the garment stack; 40 of the currency go in its
                        // last slot and 2 of the secondary item in the one before it, so payment
                        // must come from garment storage.
                        ItemStackInventory wallet = new ItemStackInventory(
                                garment, clothing.storageSlots());
                        wallet.m_6836_(wallet.m_6643_() - 1, new ItemStack(Items.f_42616_, 40));
                        wallet.m_6836_(wallet.m_6643_() - 2, new ItemStack(Items.f_42517_, 2));
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(
                                clothing.slotType()), garment);
                        // Also wears the first clothing item, in registry iteration order, whose
                        // slot type differs from the wallet's.
                        for (RegistryObject<Item> entry : LDItems.ITEMS_BY_NAME.values()) {
                            if (entry.get() instanceof InventoryClothingItem other
                                    && other.slotType() != clothing.slotType()) {
                                data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(
                                        other.slotType()), new ItemStack(other));
                                break;
                            }
                        }

                        // The villager is placed 1 block along +x from the player, given
                        // profession data at level 3, and given 70 through m_35546_, which stage 1
                        // reads back as m_40065_().
                        Villager v = new Villager(EntityType.f_20492_, level);
                        fixtureNpc = v.m_20148_();
                        v.m_146884_(p.m_20182_().m_82520_(1.0D, 0.0D, 0.0D));
                        v.m_21557_(true);
                        v.m_20242_(true);
                        v.m_20331_(true);
                        v.m_34375_(new VillagerData(VillagerType.f_35821_,
                                VillagerProfession.f_35594_, 3));
                        v.m_35546_(70);
                        // Cleared so that only the two offers below exist, which matches the
                        // exactly-two-offers check before every later stage.
                        v.m_6616_().clear();
                        ItemStack book = new ItemStack(Items.f_42690_);
                        book.m_41714_(Component.m_237113_("Руководство"));
                        EnchantedBookItem.m_41153_(book,
                                new EnchantmentInstance(Enchantments.f_44986_, 2));
                        // First offer: 8 currency plus 1 secondary item for the named, enchanted
                        // book, with 2 uses, 5 XP and a 0.2 price multiplier.
                        v.m_6616_().add(new MerchantOffer(
                                new ItemStack(Items.f_42616_, 8), new ItemStack(Items.f_42517_),
                                book, 2, 5, 0.2F));
                        // Second offer: 3 currency for 2 of f_42406_, with 3 uses, 2 XP and a 0.0
                        // multiplier, so XP runs 70, 75, 80 and then 82.
                        v.m_6616_().add(new MerchantOffer(
                                new ItemStack(Items.f_42616_, 3), new ItemStack(Items.f_42406_, 2),
                                3, 2, 0.0F));
                        require(level.m_7967_(v), "Villager fixture not added");
                        // Gives a 2400-tick effect and MAJOR_POSITIVE gossip worth 20 for this
                        // player before the menu opens; the price check below requires the first
                        // cost to fall below its base of 8.
                        p.m_7292_(new MobEffectInstance(MobEffects.f_19595_, 2400));
                        v.m_35517_().m_26191_(playerId, GossipType.MAJOR_POSITIVE, 20);
                        // Read before interacting, so only trades in this run count toward the +3.
                        tradeBaseline = p.m_8951_().m_13015_(Stats.f_12988_
                                .m_12902_(Stats.f_12941_));
                        // Opening must give the mod's SurvivalMerchantMenu rather than the vanilla
                        // one.
                        v.m_6071_(p, InteractionHand.MAIN_HAND);
                        require(p.f_36096_ instanceof SurvivalMerchantMenu,
                                "Native villager kept vanilla menu");
                        price = v.m_6616_().get(0).m_45358_().m_41613_();
                        require(price < 8, "Native authorized discount lost");
                        mc.execute(() -> {
                            waiting = false;
                            stage = 1;
                            ticks = 0;
                        });
                    } catch (Exception ex) {
                        // Any setup exception is sent to the client thread so finish runs there.
                        mc.execute(() -> finish(ex.toString()));
                    }
                });
                return;
            }
            if (++ticks < 25) {
                return;
            }
            // Final check on the server: currency must equal 40 - 2*price - secondPrice (for
            // example price 6 and secondPrice 3 leave 25), with 2 books, 0 secondary items and 2
            // of the second result.
            if (stage == 17) {
                waiting = true;
                UUID playerId = mc.f_91074_.m_20148_();
                // m_6915_ is called on both the client player and the ServerPlayer before
                // counting, matching the "Post-close" failure text.
                mc.f_91074_.m_6915_();
                mc.m_91092_().execute(() -> {
                    try {
                        ServerPlayer p = mc.m_91092_().m_6846_()
                                .m_11259_(playerId);
                        p.m_6915_();
                        Villager v = (Villager) p.m_284548_().m_8791_(fixtureNpc);
                        require(SurvivorInventory.count(p, Items.f_42616_)
                                == 40 - 2 * price - secondPrice
                                && SurvivorInventory.count(p, Items.f_42690_) == 2
                                && SurvivorInventory.count(p, Items.f_42517_) == 0
                                && SurvivorInventory.count(p, Items.f_42406_) == 2,
                                "Post-close native payment/result totals differ");
                        // The villager must have a null m_7962_(), 82 XP, 0 uses on the restocked
                        // first offer and 1 use on the second.
                        require(v.m_7962_() == null && v.m_7809_() == 82
                                && v.m_6616_().get(0).m_45371_() == 0 && v.m_6616_().get(1).m_45371_() == 1,
                                "Native XP/stock/customer differs");
                        require(p.m_8951_().m_13015_(Stats.f_12988_
                                .m_12902_(Stats.f_12941_)) == tradeBaseline + 3,
                                "Native trade stat callbacks differ");
                        // Slots 6 to 35 of the vanilla inventory must stay empty, so no purchase
                        // may spill there.
                        for (int i = 6; i < 36; i++) {
                            require(p.m_150109_().m_8020_(i).m_41619_(), "Hidden inventory write");
                        }
                        // The fixture villager is removed only after every check passes, and then
                        // the run is marked PASS.
                        v.m_146870_();
                        mc.execute(() -> finish(null));
                    } catch (Exception ex) {
                        mc.execute(() -> finish(ex.toString()));
                    }
                });
                return;
            }
            // Stages 1 to 16 need the open menu to be SurvivalMerchantMenu with exactly two
            // offers; otherwise ticks is not reset and the step retries every tick.
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalMerchantMenu menu)
                    || menu.m_40075_().size() != 2) {
                return;
            }
            switch (stage) {
                case 1 -> {
                    // Checks level 3, XP 70, both boolean getters, the discounted price and a
                    // scrollable wallet, then requests the first screenshot.
                    require(menu.m_40071_() == 3 && menu.m_40065_() == 70
                                    && menu.m_40076_() && menu.m_40074_()
                                    && menu.m_40075_().get(0).m_45358_().m_41613_() == price
                                    && menu.personalInventory().storageMaxScrollRows() > 0,
                            "Native offers/discount/metadata/wallet sync");
                    capture = "01-native-price-and-xp";
                    stage = 2;
                }
                case 2 -> {
                    // The click at GUI offset (290,120) should fill the payment slots; stage 3
                    // expects price, the secondary item, the book result and an XP value of 5.
                    action(290, 120);
                    stage = 3;
                }
                case 3 -> {
                    require(menu.m_38853_(0).m_7993_().m_41613_() == price
                                    && menu.m_38853_(1).m_7993_().m_150930_(Items.f_42517_)
                                    && menu.m_38853_(2).m_7993_().m_150930_(Items.f_42690_)
                                    && menu.m_40068_() == 5,
                            "Native payment/offer preview");
                    capture = "02-deep-pocket-payment";
                    stage = 4;
                }
                case 4 -> {
                    // A shift-move on result slot 2 buys once; stage 5 expects 1 use, XP 75 and
                    // one book in the personal inventory.
                    click(menu, 2, ClickType.QUICK_MOVE);
                    stage = 5;
                }
                case 5 -> {
                    require(menu.m_40075_().get(0).m_45371_() == 1 && menu.m_40065_() == 75
                                    && menu.personalInventory().countAvailable(Items.f_42690_) == 1,
                            "Native first trade/XP sync");
                    capture = "03-native-purchase-xp";
                    stage = 6;
                }
                case 6 -> {
                    action(290, 120);
                    stage = 7;
                }
                case 7 -> {
                    // A second purchase uses up both uses, so stage 8 expects m_45380_() to be
                    // true, XP 80 and two books.
                    click(menu, 2, ClickType.QUICK_MOVE);
                    stage = 8;
                }
                case 8 -> {
                    require(menu.m_40075_().get(0).m_45380_() && menu.m_40065_() == 80
                                    && menu.personalInventory().countAvailable(Items.f_42690_) == 2,
                            "Native finite stock/XP sync");
                    capture = "04-exhausted-stock";
                    stage = 9;
                }
                case 9 -> {
                    // Calls m_35510_ on the villager on the server; stage 10 expects uses back at
                    // 0 with XP still 80 in the open menu.
                    waiting = true;
                    mc.m_91092_().execute(() -> {
                        try {
                            ((Villager) mc.m_91092_().m_129783_()
                                    .m_8791_(fixtureNpc)).m_35510_();
                            mc.execute(() -> {
                                waiting = false;
                                stage = 10;
                                ticks = 0;
                            });
                        } catch (Exception ex) {
                            mc.execute(() -> finish(ex.toString()));
                        }
                    });
                }
                case 10 -> {
                    require(menu.m_40075_().get(0).m_45371_() == 0 && menu.m_40065_() == 80,
                            "Native restock packet did not reach adopted menu");
                    capture = "05-native-restock";
                    stage = 11;
                }
                case 11 -> {
                    // A different offset, which stage 12 requires to select offer 1.
                    action(304, 140);
                    stage = 12;
                }
                case 12 -> {
                    require(menu.selectedOffer() == 1, "Native offer selection not synchronized");
                    secondPrice = menu.m_40075_().get(1).m_45358_().m_41613_();
                    capture = "06-second-native-offer";
                    stage = 13;
                }
                case 13 -> {
                    action(290, 120);
                    stage = 14;
                }
                case 14 -> {
                    require(menu.m_38853_(0).m_7993_().m_41613_() == secondPrice
                                    && menu.m_38853_(2).m_7993_().m_150930_(Items.f_42406_),
                            "Second native payment/result");
                    // PICKUP on the result slot puts the purchase on the cursor instead of in the
                    // inventory; stage 15 checks 2 of f_42406_ there and XP 82.
                    click(menu, 2, ClickType.PICKUP);
                    stage = 15;
                }
                case 15 -> {
                    require(menu.m_142621_().m_150930_(Items.f_42406_)
                                    && menu.m_142621_().m_41613_() == 2 && menu.m_40065_() == 82,
                            "Native cursor trade/XP");
                    // Halves the option value with a floor of 1 (2 becomes 1), and the screenshot
                    // is taken on a later step.
                    mc.f_91066_.m_231928_().m_231514_(Math.max(1,
                            mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_();
                    stage = 16;
                }
                case 16 -> {
                    capture = "07-second-scale-cursor-purchase";
                    stage = 17;
                }
                // Stage 0 and stage 17 return earlier, so this case is never reached.
                default -> {
                }
            }
            // Reached after every step from stage 1 on, so the next step waits another 25 ticks.
            ticks = 0;
        } catch (Exception ex) {
            // A failed require or any other exception ends the run with its text as the FAIL
            // reason.
            finish(ex.toString());
        }
    }

    /**
     * Sends m_6375_ and then m_6348_ with button 0 at the same point relative to
     * getGuiLeft/getGuiTop, so coordinates stay valid after the scale change; the first call must
     * return true.
     */
    private static void action(int x, int y) {
        Minecraft mc = Minecraft.m_91087_();
        require(mc.f_91080_ instanceof SurvivalMerchantScreen, "Wrong trade screen");
        SurvivalMerchantScreen screen = (SurvivalMerchantScreen) mc.f_91080_;
        require(screen.m_6375_(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0),
                "Trade button rejected click");
        screen.m_6348_(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0);
    }

    private static void click(SurvivalMerchantMenu menu, int slot, ClickType type) {
        Minecraft mc = Minecraft.m_91087_();
        // Passes the menu's f_38840_ id, the slot, button 0 and the click type to m_171799_ on
        // behalf of the local player.
        mc.f_91072_.m_171799_(menu.f_38840_, slot, 0, type, mc.f_91074_);
    }

    /**
     * The thrown message becomes the FAIL reason in result.txt through the callers' catch blocks.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException(why);
        }
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        // Only acts when tick has requested a capture, and only after a screen has rendered.
        if (!ENABLED || done || capture == null) {
            return;
        }
        try {
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(
                    Minecraft.m_91087_().m_91385_())) {
                // Overwrites any earlier file with the same name.
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            // Clearing capture here is what lets tick continue.
            captures++;
            capture = null;
        } catch (Exception e) {
            finish(e.toString());
        }
    }

    private static void finish(String error) {
        // Set first so both handlers stop even if writing the result fails; write errors are
        // ignored.
        done = true;
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nActual native villager; staged inputs/Hero effect/offers and direct native restock only in guarded disposable world. Not a survival route.\n");
        } catch (Exception ignored) {
        }
        // m_91395_ is called whether or not the result file was written.
        Minecraft.m_91087_().m_91395_();
    }
}
