/*
 * Runs a scripted acceptance pass through the mod's horse and llama menu when a system property
 * enables it, saving screenshots and a pass or fail result file. `tick` runs at the end of each
 * client tick and advances a stage counter. Along the way it stages the player and two animals on
 * the integrated server thread, opens each animal through `open`, moves items with ordinary menu
 * clicks via `move` and `click`, and checks the synced menu with `require`. Setting `capture`
 * hands off to `rendered`, which saves the next screen render and clears the name, while `waiting`
 * holds ticks until a queued server task reports back. All state is static, and `finish` records
 * the outcome and stops further work.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalHorseMenu;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.item.ItemEntity;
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

/**
 * Client-only acceptance fixture/capturer for the native horse/llama menu.
 *
 * <p>Slot clicks go through the ordinary inventory click packets. Only the
 * input items and the two animals are staged, and only in the guarded
 * disposable acceptance world.</p>
 */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeAnimalVisualProbe {
    /**
     * Read once at class load; unless the system property is "true", both handlers return
     * immediately.
     */
    private static final boolean ENABLED = Boolean.getBoolean(
            "lastdays.nativeAnimalVisualProbe");
    /**
     * Screenshots and result.txt go here; the relative default resolves against the process
     * working directory.
     */
    private static final Path OUT = Path.of(System.getProperty(
            "lastdays.nativeAnimalCaptureDir",
            "build/animal-captures"));
    /**
     * Index 0 is the horse and index 1 the llama. UUIDs feed server-side lookups through
     * serverAnimal, while entityIds let stage 1 check that both animals reached the client level.
     */
    private static final UUID[] animals = new UUID[2];
    private static final int[] entityIds = new int[2];
    /**
     * elapsed counts every handled tick for the overall timeout; ticks is a per-stage delay
     * counter reset on each stage change; stage selects the step; captures counts written images
     * for result.txt.
     */
    private static int elapsed, ticks, stage, captures;
    /**
     * waiting stays true from queuing a server task until that task posts its result back; done
     * permanently disables both handlers once finish runs.
     */
    private static boolean waiting, done;
    /**
     * A non-null value names a pending screenshot, and tick pauses until rendered writes it and
     * sets it back to null.
     */
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // The 2000-tick limit counts every END tick, including those spent waiting on the server
        // or on a capture, so any stalled stage ends as a timeout failure.
        if (++elapsed > 2000) finish("Timed out");
        else
        try {
            // Pauses while any of these client or server references are missing, while a server
            // task is pending, or while a screenshot is still unwritten.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) return;
            // Any save folder other than the fixture world raises here, and the outer catch turns
            // that into a failure through finish before anything is staged.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath()
                    .normalize().getFileName().toString()
                    .equals("LastDays Native Search Fixture"))
                throw new IllegalStateException("Refuses non-test world");
            mc.f_91066_.f_92126_ = false;

            // Stage 0 waits 100 ticks, sizes the window to 640x480 and sets the scale option to
            // window value / 240 with a floor of 1 (480 / 240 gives 2). It then stages the world
            // on the server thread.
            if (stage == 0) {
                if (++ticks < 100) return;
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1,
                        mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                // Set before queuing so that later ticks skip until the server task posts stage 1
                // back.
                waiting = true;
                UUID uuid = mc.f_91074_.m_20148_();
                // This block runs on the integrated server thread; it changes the static fields
                // only through mc.execute, so they are still updated on the client thread.
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_();
                        ServerPlayer p = server.m_6846_().m_11259_(uuid);
                        ServerLevel level = p.m_284548_();
                        p.m_6915_();
                        LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                        p.m_143403_(GameType.SURVIVAL);
                        p.m_20331_(true);
                        // Clears the player's inventory and discards item entities within 6 blocks
                        // so that the final count checks see only the staged items.
                        p.m_150109_().m_6211_();
                        level.m_45976_(ItemEntity.class,
                                p.m_20191_().m_82400_(6.0)).forEach(Entity::m_146870_);
                        LastDaysPlayerData data = p.getCapability(
                                LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(() -> new IllegalStateException("No data"));
                        // Empties every extra equipment slot before exactly one clothing item is
                        // placed.
                        for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++)
                            data.setExtraStack(i, ItemStack.f_41583_);
                        // Takes the first registered clothing item with at least 8 storage slots;
                        // orElseThrow fails the run if none exists. It goes into the first
                        // equipment slot of its own type.
                        Item clothing = LDItems.ITEMS_BY_NAME.values().stream()
                                .map(entry -> entry.get())
                                .filter(item -> item instanceof InventoryClothingItem c
                                        && c.storageSlots() >= 8)
                                .findFirst().orElseThrow();
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(
                                ((InventoryClothingItem) clothing).slotType()),
                                new ItemStack(clothing));
                        // Inventory slots 0 to 3 receive the four inputs. The seven-item stack
                        // gets a custom name so stage 12 can confirm that the name survives the
                        // trip through llama cargo.
                        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42450_));
                        p.m_150109_().m_6836_(1, new ItemStack(Items.f_42651_));
                        p.m_150109_().m_6836_(2, new ItemStack(Items.f_42197_));
                        ItemStack apples = new ItemStack(Items.f_42410_, 7);
                        apples.m_41714_(Component
                                .m_237113_("Запас в пути"));
                        p.m_150109_().m_6836_(3, apples);

                        Horse horse = EntityType.f_20457_.m_20615_(level);
                        Llama llama = EntityType.f_20466_.m_20615_(level);
                        // Configures the llama by saving its tag, setting Strength to 5 and
                        // ChestedHorse to true, then loading the tag back.
                        var tag = llama.m_20240_(new CompoundTag());
                        tag.m_128405_("Strength", 5);
                        tag.m_128379_("ChestedHorse", true);
                        llama.m_20258_(tag);
                        // Pre-fills slot 514 with a three-item stack, and the run fails if that
                        // slot rejects it. Stage 6 expects this stack at menu slot 16, and stage 9
                        // moves it out.
                        require(llama.m_141942_(514).m_142104_(
                                new ItemStack(Items.f_42616_, 3)),
                                "Last native llama cargo slot unavailable");
                        // Places the horse one block and the llama two blocks along x from the
                        // player, owned by the player's UUID, then records each one's UUID and
                        // network id.
                        for (int i = 0; i < 2; i++) {
                            AbstractHorse animal = i == 0 ? horse : llama;
                            animal.m_146884_(p.m_20182_().m_82520_(i + 1, 0.0, 0.0));
                            animal.m_21557_(true);
                            animal.m_20242_(true);
                            animal.m_20331_(true);
                            animal.m_30651_(true);
                            animal.m_30586_(uuid);
                            require(level.m_7967_(animal),
                                    "Fixture animal not added");
                            animals[i] = animal.m_20148_();
                            entityIds[i] = animal.m_19879_();
                        }
                        // Stage 1 begins only after staging succeeds; resetting ticks makes the
                        // 25-tick delay below start fresh.
                        mc.execute(() -> { waiting = false; stage = 1; ticks = 0; });
                    } catch (Exception error) {
                        // The exception is caught on the server thread, but finish is handed to
                        // the client thread like every other state change.
                        mc.execute(() -> finish(error.toString()));
                    }
                });
                return;
            }
            // From stage 1 on, each step waits 25 ticks after the last stage change, giving server
            // changes and menu syncs time to arrive.
            if (++ticks < 25) return;

            if (stage == 1) {
                // Waits until both recorded ids resolve to horse entities in the client level,
                // then opens the horse with stage 2 as the next stage.
                if (mc.f_91073_.m_6815_(entityIds[0]) instanceof AbstractHorse
                        && mc.f_91073_.m_6815_(entityIds[1]) instanceof AbstractHorse)
                    open(0, 2);
                return;
            }
            // Final check on the server thread: the client and server players run m_6915_, then
            // persisted animal slots and player totals are compared against the expected results
            // of the scripted moves.
            if (stage == 16) {
                waiting = true;
                UUID uuid = mc.f_91074_.m_20148_();
                mc.f_91074_.m_6915_();
                mc.m_91092_().execute(() -> {
                    try {
                        ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid);
                        p.m_6915_();
                        AbstractHorse horse = serverAnimal(0);
                        AbstractHorse llama = serverAnimal(1);
                        // The horse must hold the first two inputs in slots 400 and 401 and the
                        // llama the third in slot 401, while llama slots 500 and 514 must be
                        // empty.
                        require(horse.m_6254_() && horse.m_7481_()
                                && horse.m_141942_(400).m_142196_().m_150930_(Items.f_42450_)
                                && horse.m_141942_(401).m_142196_().m_150930_(Items.f_42651_)
                                && llama.m_141942_(401).m_142196_().m_150930_(Items.f_42197_)
                                && llama.m_141942_(500).m_142196_().m_41619_()
                                && llama.m_141942_(514).m_142196_().m_41619_(),
                                "Native persisted animal equipment/cargo differs");
                        // The three equipped inputs must be gone from the player, while the
                        // three-item cargo stack and all seven named items must be back in the
                        // player's possession.
                        require(SurvivorInventory.count(p, Items.f_42450_) == 0
                                && SurvivorInventory.count(p, Items.f_42651_) == 0
                                && SurvivorInventory.count(p, Items.f_42197_) == 0
                                && SurvivorInventory.count(p, Items.f_42616_) == 3
                                && SurvivorInventory.count(p, Items.f_42410_) == 7,
                                "Server owned/source totals differ");
                        // Inventory indices 6 through 35 must still be empty after all transfers.
                        for (int i = 6; i < 36; i++)
                            require(p.m_150109_().m_8020_(i).m_41619_(),
                                    "Hidden inventory write");
                        horse.m_146870_();
                        llama.m_146870_();
                        // Both animals are discarded before PASS is reported.
                        mc.execute(() -> finish(null));
                    } catch (Exception error) {
                        mc.execute(() -> finish(error.toString()));
                    }
                });
                return;
            }
            // Every remaining stage needs the mod's horse menu open on the client; until then the
            // tick returns without resetting ticks.
            if (!(mc.f_91074_.f_36096_ instanceof SurvivalHorseMenu menu))
                return;

            // Check stages verify the synced menu and request a screenshot; action stages click
            // and move on at once; stages 5, 13 and 15 go through open, which sets the next stage
            // asynchronously.
            switch (stage) {
                case 2 -> {
                    require(menu.animalSlotCount() == 2 && menu.horse() != null
                            && menu.m_38853_(0).m_6659_()
                            && menu.m_38853_(1).m_6659_(),
                            "Horse source/payload/entity sync");
                    capture = "01-horse-equipment-window";
                    stage = 3;
                }
                // Shift-clicks the first two inputs from the player's inventory into the horse
                // menu.
                case 3 -> { move(menu, Items.f_42450_); move(menu, Items.f_42651_); stage = 4; }
                case 4 -> {
                    require(menu.m_38853_(0).m_7993_().m_150930_(Items.f_42450_)
                            && menu.m_38853_(1).m_7993_().m_150930_(Items.f_42651_),
                            "Native horse equipment sync");
                    capture = "02-equipped-native-horse";
                    stage = 5;
                }
                case 5 -> open(1, 6);
                case 6 -> {
                    // A chested llama at strength 5 shows 17 animal slots: slot 0 inactive, slot 1
                    // active, and slot 16 holding the three-item stack from slot 514.
                    require(menu.animalSlotCount() == 17
                            && !menu.m_38853_(0).m_6659_()
                            && menu.m_38853_(1).m_6659_()
                            && menu.m_38853_(16).m_7993_().m_41613_() == 3,
                            "Max-strength llama slots/predicates differ");
                    capture = "03-max-llama-cargo";
                    stage = 7;
                }
                // Shift-clicks the third input and the seven-item stack; stage 8 expects them in
                // slots 1 and 2.
                case 7 -> { move(menu, Items.f_42197_); move(menu, Items.f_42410_); stage = 8; }
                case 8 -> {
                    require(menu.m_38853_(1).m_7993_().m_150930_(Items.f_42197_)
                            && menu.m_38853_(2).m_7993_().m_41613_() == 7,
                            "Native llama carpet/cargo sync");
                    capture = "04-carpet-and-cargo";
                    stage = 9;
                }
                // Shift-clicks the last cargo slot; stage 10 expects slot 16 empty with all 3
                // items still counted by the menu.
                case 9 -> { click(menu, 16, ClickType.QUICK_MOVE); stage = 10; }
                case 10 -> {
                    require(!menu.m_38853_(16).m_6657_()
                            && menu.countAvailable(Items.f_42616_) == 3,
                            "Last native cargo/pocket transfer failed");
                    capture = "05-last-cargo-cell-transfer";
                    stage = 11;
                }
                // Picks up the seven-item stack from slot 2 onto the cursor.
                case 11 -> { click(menu, 2, ClickType.PICKUP); stage = 12; }
                case 12 -> {
                    require(menu.m_142621_().m_150930_(Items.f_42410_)
                            && menu.m_142621_().m_41613_() == 7
                            && menu.m_142621_().m_41786_().getString()
                                .equals("Запас в пути"),
                            "Cargo cursor item/metadata differs");
                    // Halves the current scale option with a floor of 1, so 2 becomes 1, before
                    // capturing the cursor view.
                    mc.f_91066_.m_231928_().m_231514_(Math.max(1,
                            mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_();
                    capture = "06-second-scale-cargo-cursor";
                    stage = 13;
                }
                // Reopens the horse while the stack is still on the cursor; stage 14 expects all
                // seven items to be counted afterwards.
                case 13 -> open(0, 14);
                case 14 -> {
                    require(menu.animalSlotCount() == 2
                            && menu.m_38853_(0).m_7993_().m_150930_(Items.f_42450_)
                            && menu.m_38853_(1).m_7993_().m_150930_(Items.f_42651_)
                            && menu.countAvailable(Items.f_42410_) == 7
                            && menu.countAvailable(Items.f_42616_) == 3,
                            "Close lost animal equipment or cursor belongings");
                    capture = "07-horse-persistence";
                    stage = 15;
                }
                // Jumps to 17 because 16 is the final server check, which is handled before this
                // switch.
                case 15 -> open(1, 17);
                case 17 -> {
                    require(menu.animalSlotCount() == 17
                            && menu.m_38853_(1).m_7993_().m_150930_(Items.f_42197_)
                            && !menu.m_38853_(2).m_6657_()
                            && !menu.m_38853_(16).m_6657_(),
                            "Llama persisted cargo/carpet differs");
                    capture = "08-llama-persistence";
                    stage = 16;
                }
            }
            // Reached after any handled stage, including one with no matching case, so the next
            // step again waits 25 ticks.
            ticks = 0;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    /**
     * Resolves the stored UUID in the server's m_129783_ level; it is called only from inside
     * server-thread tasks.
     */
    private static AbstractHorse serverAnimal(int index) {
        Minecraft mc = Minecraft.m_91087_();
        return (AbstractHorse) mc.m_91092_().m_129783_().m_8791_(animals[index]);
    }

    /**
     * Queues a server task that runs m_213583_ on the chosen animal for the player. If no
     * SurvivalHorseMenu results, the run fails; otherwise the stage moves to next with ticks
     * reset.
     */
    private static void open(int index, int next) {
        Minecraft mc = Minecraft.m_91087_();
        waiting = true;
        UUID uuid = mc.f_91074_.m_20148_();
        mc.m_91092_().execute(() -> {
            try {
                ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid);
                p.m_6915_();
                serverAnimal(index).m_213583_(p);
                require(p.f_36096_ instanceof SurvivalHorseMenu,
                        "Native animal kept vanilla inventory");
                mc.execute(() -> { waiting = false; stage = next; ticks = 0; });
            } catch (Exception error) {
                mc.execute(() -> finish(error.toString()));
            }
        });
    }

    /**
     * Shift-clicks the first menu slot that is backed by the player's inventory and holds the
     * item, and throws if no such slot exists.
     */
    private static void move(SurvivalHorseMenu menu, Item item) {
        Minecraft mc = Minecraft.m_91087_();
        for (Slot slot : menu.f_38839_)
            if (slot.f_40218_ == mc.f_91074_.m_150109_()
                    && slot.m_7993_().m_150930_(item)) {
                click(menu, slot.f_40219_, ClickType.QUICK_MOVE);
                return;
            }
        throw new IllegalStateException("Missing belt input " + item);
    }

    /**
     * Sends the click through f_91072_ with the menu's container id and button 0.
     */
    private static void click(SurvivalHorseMenu menu, int slot, ClickType type) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91072_.m_171799_(menu.f_38840_, slot, 0, type, mc.f_91074_);
    }

    /**
     * Each failed check throws, and the caller's catch converts the message into a FAIL result
     * through finish.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        // Runs after a screen render only while a screenshot name is pending.
        if (!ENABLED || done || capture == null) return;
        try {
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_()
                    .m_91385_())) {
                // Saves the image as the capture name plus .png; try-with-resources releases the
                // image afterwards.
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            captures++;
            // Clearing the name lets tick resume the script.
            capture = null;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    private static void finish(String error) {
        // Set first so neither handler acts again, even if writing the result fails.
        done = true;
        try {
            Files.createDirectories(OUT);
            // result.txt holds the capture count and PASS, or FAIL with the error text; write
            // failures are ignored.
            Files.writeString(OUT.resolve("result.txt"), "captures="
                    + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nActual native horse/llama with ordinary inventory packets; staged inputs/entities only in guarded disposable world.\n");
        } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }
}
