/*
 * Runs a scripted client-and-server check of returned item containers, one stage at a time, in a
 * world whose folder name must match the fixture name. The client tick handler advances the stage
 * counter. Each server-side step goes through server(), which sets waiting so the tick handler
 * idles until next() sets the following stage back on the client thread. Setting capture hands a
 * file name to the render handler, which saves a screenshot and clears the field, and ticking
 * pauses until it does. Every failure path and the final stage end in finish(), which records the
 * result, sets done and calls m_91395_.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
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

/**
 * Client probe for consumed-container return.  It drinks two honey bottles,
 * moves the empty bottles from the pockets to the belt, then fills one from a
 * water cauldron, taking screenshots and checking client and server state.
 */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeContainerReturnProbe {

    /**
     * Boolean.getBoolean is true only when the system property holds "true" (case-insensitive),
     * and it is read once at class load.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("lastdays.nativeContainerReturnProbe");
    /**
     * A relative default resolves against the game's working directory.
     */
    private static final Path OUT = Path.of(System.getProperty(
            "lastdays.nativeContainerReturnCaptureDir", "build/native-container-captures"));

    /**
     * Counts every END-phase tick after the probe starts, including ticks spent waiting or
     * capturing, so it bounds the whole run rather than one stage.
     */
    private static int elapsed;
    /**
     * Per-stage delay counter, reset by next() and after each completed switch pass.
     */
    private static int ticks;
    private static int stage;
    private static int captures;
    /**
     * True from the moment server() queues work until next() runs on the client thread; a failing
     * server step leaves it set, but finish has set done by then.
     */
    private static boolean waiting;
    private static boolean done;
    /**
     * Non-null while a screenshot is pending; tick does nothing until rendered() writes it and
     * resets the field to null.
     */
    private static String capture;
    /**
     * Written on the server thread in stage 12 and read by the client in stage 13 and by verify(),
     * which only run after next(13) has been processed.
     */
    private static BlockPos cauldron;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // 1,800 ticks is 90 seconds at the usual 20 client ticks per second; the result file
        // reports the stage reached.
        if (++elapsed > 1_800) {
            finish("Timed out at " + stage);
            return;
        }
        try {
            // Waits while the player, level or server is missing, while m_91265_ is non-null,
            // while a server step is pending or while a screenshot is queued.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) return;
            // Checked on every active tick, so any mismatch throws and finish records a FAIL
            // before any setup clears inventories or places blocks.
            require(mc.m_91092_().m_129843_(LevelResource.f_78182_)
                    .toAbsolutePath().normalize().getFileName().toString()
                    .equals("LastDays Native Search Fixture"), "Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                // Stage 0 waits 100 ticks before resizing the window to 640 by 480 and setting the
                // option to m_85442_ / 240 with a floor of 1, so 480 gives 2 and anything below
                // 480 gives 1.
                if (++ticks < 100) return;
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1,
                        mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                server(player -> {
                    player.m_6915_();
                    LastDaysRules.apply(player.m_20194_(), LastDaysRules.Preset.LOCAL);
                    player.m_143403_(GameType.SURVIVAL);
                    player.m_20331_(true);
                    player.m_150109_().m_6211_();
                    // Removing item entities within 6 blocks lets verify() treat any later entity
                    // in that box as a dropped or duplicated container.
                    player.m_284548_().m_45976_(ItemEntity.class,
                                    player.m_20191_().m_82400_(6.0D))
                            .forEach(Entity::m_146870_);
                    LastDaysPlayerData data = player.getCapability(
                            LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
                    for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) {
                        data.setExtraStack(i, ItemStack.f_41583_);
                    }
                    // Picks the clothing item with the most storage slots and equips it in the
                    // first equipment slot of its type; orElseThrow fails the run if none is
                    // registered.
                    Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(RegistryObject::get)
                            .filter(i -> i instanceof InventoryClothingItem)
                            .max(Comparator.comparingInt(i -> ((InventoryClothingItem) i).storageSlots()))
                            .orElseThrow();
                    data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(
                            ((InventoryClothingItem) clothing).slotType()), new ItemStack(clothing));
                    // Slot 0 holds the two-item stack being drunk, and slots 1 to 5 are filled
                    // with a different item, so main-inventory slots 6 to 35 stay empty unless a
                    // returned container leaks there, which hidden() and hiddenClient() check.
                    player.m_150109_().m_6836_(0, new ItemStack(Items.f_42787_, 2));
                    for (int i = 1; i < 6; i++) {
                        player.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64));
                    }
                    player.m_36324_().m_38705_(10);
                    open(player);
                    next(1);
                });
                return;
            }
            // Polled every tick with no delay, so it reacts as soon as the held stack drops from 2
            // to 1 after the first drink started in stage 3.
            if (stage == 4 && mc.f_91074_.m_21205_().m_150930_(Items.f_42787_)
                    && mc.f_91074_.m_21205_().m_41613_() == 1) {
                // hiddenClient runs before the server step, so a client-side placement into slots
                // 6 to 35 is caught even if the server never made it.
                release();
                hiddenClient();
                server(player -> {
                    require(player.m_21205_().m_41613_() == 1
                            && SurvivorInventory.count(player, Items.f_42590_) == 1,
                            "First native honey return differs on server");
                    hidden(player);
                    open(player);
                    next(5);
                });
                return;
            }
            // After the last item is consumed, the returned container itself occupies the hand;
            // the server must then count exactly 2 of them.
            if (stage == 8 && mc.f_91074_.m_21205_().m_150930_(Items.f_42590_)) {
                release();
                hiddenClient();
                server(player -> {
                    require(player.m_21205_().m_150930_(Items.f_42590_)
                            && SurvivorInventory.count(player, Items.f_42590_) == 2,
                            "Last honey container ownership differs");
                    hidden(player);
                    open(player);
                    next(9);
                });
                return;
            }
            // Stages from here on wait 20 ticks each; a case that returns early skips the reset on
            // the last line, so it retries on the next tick instead of waiting another 20.
            if (++ticks < 20) return;
            switch (stage) {
                case 1 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu)) return;
                    capture = "01-native-honey-input";
                    stage = 2;
                }
                case 2 -> { mc.f_91080_.m_7379_(); stage = 3; }
                // Leaves the use in progress; stage 4 or 8 finishes it once the held count
                // changes.
                case 3 -> { drink(); stage = 4; }
                case 5 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu)) return;
                    require(menu.countAvailable(Items.f_42590_) == 1,
                            "First empty bottle missing in native client pockets");
                    capture = "02-stacked-honey-return";
                    stage = 6;
                }
                case 6 -> { mc.f_91080_.m_7379_(); stage = 7; }
                case 7 -> { drink(); stage = 8; }
                case 9 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu)) return;
                    require(menu.countAvailable(Items.f_42590_) == 2,
                            "Two consumed honey bottles did not yield two containers");
                    capture = "03-two-empty-containers";
                    stage = 10;
                }
                case 10 -> {
                    ExtraInventoryMenu menu = (ExtraInventoryMenu) mc.f_91074_.f_36096_;
                    // Shift-clicks the belt slot holding the empty container so it moves into the
                    // pocket slots and merges with the first one.
                    mc.f_91072_.m_171799_(menu.f_38840_, belt(menu), 0,
                            ClickType.QUICK_MOVE, mc.f_91074_);
                    stage = 11;
                }
                case 11 -> {
                    ExtraInventoryMenu menu = (ExtraInventoryMenu) mc.f_91074_.f_36096_;
                    int source = -1;
                    // Looks for a non-player-inventory slot holding exactly 2 empty containers;
                    // when several match, the last one found is used.
                    for (Slot slot : menu.f_38839_) {
                        if (slot.f_40218_ != mc.f_91074_.m_150109_()
                                && slot.m_7993_().m_150930_(Items.f_42590_)
                                && slot.m_7993_().m_41613_() == 2) source = slot.f_40219_;
                    }
                    require(source >= 0 && mc.f_91074_.m_21205_().m_41619_(),
                            "Native shift did not merge empty containers in pockets");
                    // Two PICKUP clicks take the merged stack from the pocket slot and put it into
                    // the belt slot, which stage 12 checks as a held stack of 2.
                    mc.f_91072_.m_171799_(menu.f_38840_, source, 0,
                            ClickType.PICKUP, mc.f_91074_);
                    mc.f_91072_.m_171799_(menu.f_38840_, belt(menu), 0,
                            ClickType.PICKUP, mc.f_91074_);
                    stage = 12;
                }
                case 12 -> {
                    require(mc.f_91074_.m_21205_().m_150930_(Items.f_42590_)
                            && mc.f_91074_.m_21205_().m_41613_() == 2,
                            "Native pocket-to-belt transfer failed");
                    mc.f_91080_.m_7379_();
                    server(player -> {
                        // Clears a 2-by-2 space at x+1 and x+2 and places the cauldron at x+2 with
                        // level 2, so one fill should leave it at level 1.
                        cauldron = player.m_20183_().m_7918_(2, 0, 0);
                        // Clear the space in front of the player before placing the cauldron
                        for (int x = 1; x <= 2; x++) for (int y = 0; y <= 1; y++) {
                            player.m_284548_().m_7731_(player.m_20183_().m_7918_(x, y, 0),
                                    Blocks.f_50016_.m_49966_(), 3);
                        }
                        player.m_284548_().m_7731_(cauldron, Blocks.f_152476_.m_49966_()
                                .m_61124_(LayeredCauldronBlock.f_153514_, 2), 3);
                        next(13);
                    });
                }
                case 13 -> {
                    require(mc.f_91073_.m_8055_(cauldron).m_60713_(Blocks.f_152476_),
                            "Native cauldron did not synchronize");
                    // Uses the held stack on the cauldron's centre, aiming at its top face.
                    mc.f_91072_.m_233732_(mc.f_91074_, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.m_82512_(cauldron), Direction.UP, cauldron, false));
                    stage = 14;
                }
                case 14 -> {
                    // Filling takes one container from the stack of 2; the filled one must go to
                    // the pockets, not the hidden slots.
                    require(mc.f_91074_.m_21205_().m_150930_(Items.f_42590_)
                            && mc.f_91074_.m_21205_().m_41613_() == 1,
                            "Native fill changed wrong client hand amount");
                    hiddenClient();
                    server(player -> {
                        verify(player);
                        open(player);
                        next(15);
                    });
                }
                case 15 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu)) return;
                    // ItemStack.m_41728_ also compares tags, so a bottle without the water potion
                    // data fails this check.
                    ItemStack expected = PotionUtils.m_43549_(new ItemStack(
                            Items.f_42589_), Potions.f_43599_);
                    require(ItemStack.m_41728_(expected,
                            menu.findFirstAvailable(s -> s.m_150930_(Items.f_42589_))),
                            "Native filled bottle missing water NBT in client pockets");
                    capture = "04-filled-container-in-pockets";
                    stage = 16;
                }
                case 16 -> {
                    // Halves the option with a floor of 1: 2 gives 1, 3 gives 1, and 1 stays 1.
                    mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_();
                    stage = 17;
                }
                case 17 -> { capture = "05-second-gui-scale"; stage = 18; }
                case 18 -> { mc.f_91080_.m_7379_(); stage = 19; }
                // Waiting is left set here, so the final stage never repeats before finish runs.
                case 19 -> server(player -> { verify(player); mc.execute(() -> finish(null)); });
            }
            ticks = 0;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    private static void drink() {
        Minecraft mc = Minecraft.m_91087_();
        // Pressing the key mapping keeps the use going across ticks; the single use call alone
        // would not keep it held.
        mc.f_91066_.f_92095_.m_7249_(true);
        mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
    }

    private static void release() {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92095_.m_7249_(false);
        // Ends any use still in progress when m_6117_ reports true, after the key is released.
        if (mc.f_91074_.m_6117_()) mc.f_91072_.m_105277_(mc.f_91074_);
    }

    private static void verify(ServerPlayer player) {
        // Expected totals after the two drinks and one fill: one empty container, none of the
        // drink, one filled bottle and a cauldron at level 1.
        require(SurvivorInventory.count(player, Items.f_42590_) == 1
                && SurvivorInventory.count(player, Items.f_42787_) == 0
                && SurvivorInventory.count(player, Items.f_42589_) == 1
                && player.m_284548_().m_8055_(cauldron).m_61143_(LayeredCauldronBlock.f_153514_) == 1,
                "Final native container/source totals differ");
        require(player.m_284548_().m_45976_(ItemEntity.class,
                        player.m_20191_().m_82400_(6.0D)).isEmpty(),
                "Unexpected native container drop/duplicate");
        hidden(player);
    }

    private static int belt(ExtraInventoryMenu menu) {
        // Returns the menu index of the first slot backed by the client player's inventory whose
        // container index is 0, which stage 0 filled with the drink stack.
        for (Slot slot : menu.f_38839_) {
            if (slot.f_40218_ == Minecraft.m_91087_().f_91074_.m_150109_()
                    && slot.m_150661_() == 0) return slot.f_40219_;
        }
        throw new IllegalStateException("No active belt slot");
    }

    private static void hiddenClient() {
        // Slots 6 to 35 were empty after setup, so any item here means a container went to the
        // main inventory instead of the pockets.
        for (int i = 6; i < 36; i++) {
            require(Minecraft.m_91087_().f_91074_.m_150109_().m_8020_(i).m_41619_(),
                    "Predicted hidden client item " + i);
        }
    }

    private static void hidden(ServerPlayer player) {
        for (int i = 6; i < 36; i++) {
            require(player.m_150109_().m_8020_(i).m_41619_(), "Native hidden server item " + i);
        }
    }

    private static void open(ServerPlayer player) {
        // Opened from the server so the client receives the menu; stages 1, 5, 9 and 15 wait until
        // the client's open menu is an ExtraInventoryMenu.
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inventory, menuPlayer) -> new ExtraInventoryMenu(id, inventory),
                Component.m_237113_("Тара")));
    }

    private static void server(Consumer<ServerPlayer> body) {
        Minecraft mc = Minecraft.m_91087_();
        // The UUID is read on the client thread and the player is looked up again on the server
        // thread, so a player who left fails the step.
        UUID uuid = mc.f_91074_.m_20148_();
        waiting = true;
        mc.m_91092_().execute(() -> {
            try {
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(uuid);
                require(player != null, "Player left fixture");
                body.accept(player);
            } catch (Exception error) {
                // Server-side failures are passed back to the client thread before finish runs.
                mc.execute(() -> finish(error.toString()));
            }
        });
    }

    private static void next(int value) {
        // Runs on the client thread so stage, waiting and ticks never change during a tick.
        Minecraft.m_91087_().execute(() -> {
            waiting = false;
            stage = value;
            ticks = 0;
        });
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        if (!ENABLED || done || capture == null) return;
        try {
            // Only fires after a screen renders, so every capture stage keeps a screen open until
            // the image is written.
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            captures++;
            // Clearing capture here is what lets tick resume.
            capture = null;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    private static void require(boolean ok, String why) {
        // The exception reaches the catch block of tick, server or rendered, each of which turns
        // it into a FAIL.
        if (!ok) throw new IllegalStateException(why);
    }

    private static void finish(String error) {
        // Setting done first stops both handlers before the key is released and the result
        // written.
        done = true;
        Minecraft.m_91087_().f_91066_.f_92095_.m_7249_(false);
        try {
            Files.createDirectories(OUT);
            // Write errors are swallowed, so a run whose result file cannot be written still
            // reaches m_91395_.
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error) + "\n"
                    + "Native honey use countdown, inventory clicks and cauldron use; staged inputs only in guarded disposable world.\n");
        } catch (Exception ignored) {}
        Minecraft.m_91087_().m_91395_();
    }
}
