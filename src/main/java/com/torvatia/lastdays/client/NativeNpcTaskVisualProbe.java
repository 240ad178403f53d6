/*
 * Runs a scripted client-side check of the NPC task flow when a system property enables it. It
 * stages a fixture NPC and pocket supplies in one named test world, clicks the task screen's real
 * buttons, checks the synchronized snapshot and the server-side state at each step, and saves
 * screenshots. The tick handler advances a stage counter. Server work goes through server(), which
 * sets waiting until next() clears it on the client thread. A stage that wants a picture sets
 * capture, and tick stays idle until the render handler has written it. Any failed check,
 * exception or timeout ends the run in finish.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.NpcTaskScreen;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.FactionProgress;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.gameplay.NpcTasks;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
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
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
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
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeNpcTaskVisualProbe {
    /**
     * Off unless the JVM is started with this boolean property set to true, so both handlers
     * return at once in normal play.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeNpcTaskVisualProbe");
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeNpcTaskCaptureDir", "build/npc-task-captures"));
    /**
     * Static run state shared by both handlers and the helpers. The stage values do not run in
     * numeric order: 0, 1, 2, 10, 3, 4, 11, 12, 5, 6, 7, 8, 9.
     */
    private static int elapsed;
    private static int ticks;
    private static int stage;
    private static int captures;
    private static int npcId;
    private static boolean waiting;
    private static boolean done;
    private static String capture;
    private static HumanNpc source;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Counts every enabled END tick, including ticks spent waiting, so a run that stalls
        // anywhere stops after 1800 ticks.
        if (++elapsed > 1800) { finish("Timed out"); return; }
        try {
            // Nothing advances while a server task is pending or a screenshot is still queued.
            // Together with the flag checks this keeps the steps strictly in sequence.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null || waiting || capture != null) return;
            // Only ever runs inside the dedicated fixture world, since it wipes the player's state.
            require(mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString()
                    .equals("LastDays Native Search Fixture"), "Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            // Stage 0 waits 100 ticks. Every later stage waits 25 ticks, because next() and the
            // end of tick reset ticks.
            if (stage == 0) { if (++ticks < 100) return;
                // Math.max keeps the value at 1 when the divided dimension is below 240, for
                // example 200 / 240 = 0 becomes 1.
                mc.m_91268_().m_166447_(640, 480); mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_(); server(player -> { player.m_6915_(); LastDaysRules.apply(player.m_20194_(), LastDaysRules.Preset.LOCAL);
                    player.m_143403_(GameType.SURVIVAL); player.m_20331_(true); player.m_150109_().m_6211_();
                    player.m_284548_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(6)).forEach(Entity::m_146870_);
                    LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
                    // Progression starts from reset values with karma 0, so the totals checked in
                    // stage 9 come only from this one task.
                    data.factions().reset(); data.reputation().reset(); data.setKarma(0);
                    for (int slot = 0; slot < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; slot++) data.setExtraStack(slot, ItemStack.f_41583_);
                    // The first six slots are filled to 64 so task rewards cannot land there;
                    // stage 9 checks that they are unchanged.
                    for (int slot = 0; slot < 6; slot++) player.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
                    // Pick the clothing item with the most pockets so the task items fit next to the filler stacks.
                    Item item = LDItems.ITEMS_BY_NAME.values().stream().map(RegistryObject::get).filter(value -> value instanceof InventoryClothingItem)
                            .max(Comparator.comparingInt(value -> ((InventoryClothingItem) value).storageSlots())).orElseThrow();
                    // The garment with the largest storageSlots is chosen. It needs at least two
                    // cells, because the last two are overwritten below.
                    InventoryClothingItem clothing = (InventoryClothingItem) item;
                    ItemStack garment = new ItemStack(item); garment.m_41714_(Component.m_237113_("Припасы курьера"));
                    ItemStackInventory pockets = new ItemStackInventory(garment, clothing.storageSlots());
                    // Every pocket cell is filled first, so the only task items present are the
                    // ones placed in the last two cells.
                    for (int cell = 0; cell < pockets.m_6643_(); cell++) pockets.m_6836_(cell, new ItemStack(Items.f_41905_, 64));
                    // Three rags match the Progress == 3 check in stage 3, which proves that items
                    // held in pockets count toward the task.
                    ItemStack rags = new ItemStack(NpcCatalog.item("item_rag"), 3); rags.m_41784_().m_128359_("TaskInventory", "native delivery");
                    // Money starts at 60, and the later checks expect 64, four more than staged
                    // here.
                    pockets.m_6836_(pockets.m_6643_() - 1, rags); pockets.m_6836_(pockets.m_6643_() - 2, new ItemStack(NpcCatalog.item("misc_money"), 60));
                    data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment);
                    // The NPC is spawned 0.75 blocks along z from the player, and its entity id is
                    // kept so the client can wait for it in stage 1.
                    source = LDEntityTypes.NPC_TRADER.get().m_20615_(player.m_284548_());
                    require(source != null, "NPC creation failed"); source.m_146884_(player.m_20182_().m_82520_(0, 0, 0.75));
                    source.m_21557_(true); source.m_20242_(true); source.m_20331_(true); source.m_21530_(); source.initializeGear();
                    source.getPersistentData().m_128379_("LastDaysRankNatural", true);
                    // next(1) runs only after the entity has been added; if require throws,
                    // server() reports the failure instead.
                    require(player.m_284548_().m_7967_(source), "Fixture NPC did not enter world"); npcId = source.m_19879_(); next(1);
                }); return;
            }
            if (++ticks < 25) return;
            if (stage == 1) {
                // The client may not have received the new entity yet, so this stage retries each
                // tick until the id resolves to a HumanNpc.
                if (!(mc.f_91073_.m_6815_(npcId) instanceof HumanNpc)) return;
                server(player -> { require(NpcTasks.open(player, source), "Native NPC task open refused"); next(2); }); return;
            }
            if (stage == 7) {
                if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu)) return;
                // The client menu must show the completed exchange: no rags left, money at 64 and
                // one bandage as reward.
                require(menu.countAvailable(NpcCatalog.item("item_rag")) == 0
                        && menu.countAvailable(NpcCatalog.item("misc_money")) == 64
                        && menu.countAvailable(NpcCatalog.item("med_bandage")) == 1,
                        "Client rewards or payment did not synchronize"); capture = "05-rewards-in-pockets"; stage = 8; ticks = 0; return;
            }
            // This runs only after the stage-7 screenshot has been saved, because tick returns
            // while capture is set.
            if (stage == 8) { require(mc.f_91080_ != null, "Pocket screen missing"); mc.f_91080_.m_7379_(); stage = 9; ticks = 0; return; }
            if (stage == 9) {
                server(player -> {
                    // Repeats the client-side counts on the server player and checks that the task
                    // stock is 1, matching the Stock value seen in stage 5.
                    require(NpcTasks.available(player, source) == 1
                            && SurvivorInventory.count(player, NpcCatalog.item("item_rag")) == 0
                            && SurvivorInventory.count(player, NpcCatalog.item("misc_money")) == 64
                            && SurvivorInventory.count(player, NpcCatalog.item("med_bandage")) == 1,
                            "Closed task/pocket ownership differs");
                    LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
                    // The expected values come from a single completed task against the reset
                    // state from stage 0.
                    require(data.factions().contract().isEmpty()
                                    && data.factions().trust(FactionProgress.Group.SURVIVORS) == 10
                                    && data.reputation().experience() == 20
                                    && data.karma() == 2,
                            "Task progression differs");
                    for (int slot = 0; slot < 6; slot++) require(player.m_150109_().m_8020_(slot).m_150930_(Items.f_41905_)
                            && player.m_150109_().m_8020_(slot).m_41613_() == 64, "Full belt changed");
                    // Slots 6 to 35 were cleared in stage 0 and must still be empty, so no reward
                    // was written outside the pockets.
                    for (int slot = 6; slot < 36; slot++) require(player.m_150109_().m_8020_(slot).m_41619_(), "Hidden inventory write");
                    // next is not called here, so waiting stays true and no further stage runs
                    // before finish records PASS.
                    source.m_146870_(); mc.execute(() -> finish(null));
                }); return;
            }
            // Every remaining stage works on the task screen and idles until it is open.
            if (!(mc.f_91080_ instanceof NpcTaskScreen)) return;
            CompoundTag snapshot = ClientNpcTasks.snapshot();
            switch (stage) {
                case 2 -> { require(snapshot.m_128461_("Active").isEmpty() && snapshot.m_128471_("CanTalk"), "Initial task snapshot differs");
                    capture = "01-available-task"; stage = 10; }
                case 10 -> { press("Взять поручение"); stage = 3; }
                // The snapshot may lag behind the button press, so this returns without resetting
                // ticks and checks again each tick.
                case 3 -> { if (!snapshot.m_128461_("Active").equals("survivor_rags")) return;
                    require(snapshot.m_128451_("Progress") == 3 && snapshot.m_128471_("CanComplete"), "Task progress ignored pocket supplies");
                    capture = "02-pocket-progress"; stage = 4; }
                // Halves the current value with a floor of 1, for example 4 becomes 2 and 1 stays
                // 1.
                case 4 -> { mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2)); mc.m_5741_(); stage = 11; }
                // This screenshot is taken after the scale change has had 25 ticks to settle.
                case 11 -> { capture = "03-second-gui-scale"; stage = 12; }
                case 12 -> { press("Сдать"); stage = 5; }
                // The run waits until the active task clears, which shows the hand-in was
                // accepted.
                case 5 -> { if (!snapshot.m_128461_("Active").isEmpty()) return;
                    require(snapshot.m_128451_("Stock") == 1 && snapshot.m_128451_("Cooldown") > 0, "Native task completion snapshot differs");
                    capture = "04-task-complete"; stage = 6; }
                // After the button press, the pocket menu is opened from the server side and the
                // run moves to stage 7.
                case 6 -> { press("Готово"); server(player -> { player.m_6915_();
                    NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inv, who) -> new ExtraInventoryMenu(id, inv, 999),
                            Component.m_237113_("Карманы"))); next(7); }); }
                default -> {}
            }
            // Only stages that finished their work reach this reset. Early returns keep the old
            // count, so they re-check each tick without another 25-tick wait.
            ticks = 0;
        } catch (Exception error) { finish(error.toString()); }
    }

    private static void server(Consumer<ServerPlayer> body) {
        // The UUID is read on the client thread, and the matching server player is looked up on
        // the server thread. waiting is set before posting so tick stops advancing.
        Minecraft mc = Minecraft.m_91087_(); UUID uuid = mc.f_91074_.m_20148_(); waiting = true;
        mc.m_91092_().execute(() -> { try {
            // A failure on the server thread is passed back to the client thread, so finish always
            // runs there.
            ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(uuid); require(player != null, "Player left fixture"); body.accept(player);
        } catch (Exception error) { mc.execute(() -> finish(error.toString())); } });
    }

    /**
     * Posted to the client thread so waiting, stage and ticks change only on the thread that reads
     * them in tick.
     */
    private static void next(int nextStage) { Minecraft.m_91087_().execute(() -> { waiting = false; stage = nextStage; ticks = 0; }); }

    private static void press(String message) {
        var screen = Minecraft.m_91087_().f_91080_;
        // Takes the first Button whose label matches exactly and whose two flags are set.
        for (var child : screen.m_6702_()) if (child instanceof Button button && button.f_93624_ && button.f_93623_
                && button.m_6035_().getString().equals(message)) {
            // Clicks the centre of the button, for example x 100 and width 50 give 125.
            double x = button.m_252754_() + button.m_5711_() / 2.0, y = button.m_252907_() + button.m_93694_() / 2.0;
            // The first call must return true, and the second call follows it at the same point.
            require(screen.m_6375_(x, y, 0), "Task button click rejected"); screen.m_6348_(x, y, 0); return;
        }
        // Thrown when no button matches. tick's catch turns this into a FAIL result.
        throw new IllegalStateException("Task button unavailable: " + message);
    }

    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        if (!ENABLED || done || capture == null) return; try {
            // Files are written only while a capture name is pending. captures counts each PNG
            // that is saved.
            event.getGuiGraphics().m_280262_(); Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) { image.m_85066_(OUT.resolve(capture + ".png")); }
            captures++; capture = null;
        } catch (Exception error) { finish(error.toString()); }
    }

    private static void finish(String error) {
        // done is set first, so neither handler acts again even if writing the file fails; errors
        // in writing are ignored.
        done = true; try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.txt"), "captures=" + captures
                + "\n" + (error == null ? "PASS" : "FAIL: " + error)
                + "\nActual task buttons/packets; NPC, supplies and full-belt constraints staged only in guarded disposable world.\n");
        } catch (Exception ignored) {}
        Minecraft.m_91087_().m_91395_();
    }
}
