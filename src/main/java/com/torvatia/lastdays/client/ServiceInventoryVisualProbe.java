/*
 * Runs a scripted capture of the service screens in a fixture world, and only when the
 * lastdays.serviceInventoryVisualProbe system property is set. The client tick handler moves
 * through numbered stages. Setup work runs on the integrated server thread and reports back
 * through mc.execute, and the static waiting flag pauses the tick handler until that report
 * arrives. Each stage checks the synchronized menu state, then either presses a menu button or
 * names a capture. The render-post handler saves that capture as a PNG and clears it. Any
 * exception, the 1800-tick timeout or the final stage calls finish, which writes result.txt and
 * sets done so both handlers go idle.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.TechnicianRepairScreen;
import com.torvatia.lastdays.client.screen.WeaponToolkitScreen;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.maintenance.GearParts;
import com.torvatia.lastdays.maintenance.ModularWeaponParts;
import com.torvatia.lastdays.maintenance.TechnicianRepair;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.TechnicianRepairMenu;
import com.torvatia.lastdays.menu.WeaponToolkitMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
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
public final class ServiceInventoryVisualProbe {
    /**
     * Boolean.getBoolean reads a JVM system property, so the probe stays off unless the game is
     * launched with -Dlastdays.serviceInventoryVisualProbe=true, and both handlers return early
     * otherwise.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.serviceInventoryVisualProbe");
    /**
     * The relative default resolves against the process working directory;
     * lastdays.serviceCaptureDir overrides it.
     */
    private static final Path OUT = Path.of(
            System.getProperty("lastdays.serviceCaptureDir", "build/service-captures"));
    /**
     * The next scripted step; 0 is setup, steps 1 to 13 run while a service menu is open, and any
     * higher value ends the run as PASS.
     */
    private static int stage;
    /**
     * Ticks since the last step ran, reset to 0 after each step; a step runs only once this
     * reaches 25.
     */
    private static int ticks;
    /**
     * Counts every END-phase tick, including ticks skipped while waiting, so the timeout also
     * catches a stalled server task or a screen that never opens.
     */
    private static int elapsed;
    private static int captures;
    /**
     * The repair quote computed on the server; pockets are funded with price + 1 coins, so a
     * correct payment leaves exactly one coin, which requireTechnician(1) checks.
     */
    private static int price;
    /**
     * True while a task scheduled on the server thread is still pending; the tick handler does
     * nothing until that task posts its stage change back.
     */
    private static boolean waiting;
    private static boolean done;
    /**
     * PartId of the spare barrel, set by the server task and compared on the client to find the
     * same stack in a synchronized pocket slot.
     */
    private static UUID donorId;
    /**
     * Name of the screenshot still owed; while non-null, the tick handler idles so no stage
     * advances before rendered has written the file.
     */
    private static String capture;

    /**
     * An id missing from LDItems.ITEMS_BY_NAME makes get return null and throws
     * NullPointerException, which the surrounding catch turns into a FAIL result.
     */
    private static ItemStack item(String id) {
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each client tick advances the script at most once.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (++elapsed > 1800) {
            finish("Timed out at stage " + stage);
            return;
        }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) return;
            // The integrated server's level directory must be named exactly LastDays Service
            // Fixture, because stage 0 wipes the player's inventory and equipment.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath()
                    .normalize().getFileName().toString().equals("LastDays Service Fixture"))
                throw new IllegalStateException("Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                // Stage 0 fixes the window size and GUI scale so every capture is taken under the
                // same layout; for example, a value of 480 from m_85442_ gives scale 480 / 240 =
                // 2, and the result is never below 1.
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_()
                        / 240));
                mc.m_5741_();
                mc.m_91152_(null);
                waiting = true;
                // The UUID is read on the client thread and used inside the server task to look up
                // the matching ServerPlayer.
                UUID uuid = mc.f_91074_.m_20148_();
                mc.m_91092_().execute(() -> {
                    try {
                        IntegratedServer server = mc.m_91092_();
                        ServerPlayer p = server.m_6846_().m_11259_(uuid);
                        // This runs on the server thread. It applies the LOCAL preset and turns
                        // off the NPCS and INFECTED rules so nothing else acts during the staged
                        // transactions.
                        LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                        GameRules rules = LastDaysRules.rules(p.m_9236_());
                        rules.m_46170_(LastDaysRules.NPCS).m_46246_(false, server);
                        rules.m_46170_(LastDaysRules.INFECTED).m_46246_(false, server);
                        p.m_143403_(GameType.SURVIVAL);
                        p.m_20331_(true);
                        // The inventory is cleared and hotbar slot 0 is selected, and the
                        // carried-item packet tells the client which slot is selected.
                        p.m_150109_().m_6211_();
                        p.m_150109_().f_35977_ = 0;
                        p.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(0));
                        LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(() -> new IllegalStateException("No data"));
                        data.clearEquipment();
                        // Keyed by equipment slot index and sorted, so firstKey later gives the
                        // lowest slot. For each slot, the storage clothing item with the most
                        // storage slots wins; for example, items with 4 and 8 slots for the same
                        // type leave the 8-slot one. A negative index from firstSlotOfType is
                        // skipped.
                        TreeMap<Integer, net.minecraft.world.item.Item> selected = new TreeMap<>();
                        for (RegistryObject<net.minecraft.world.item.Item> reg : LDItems.ITEMS_BY_NAME.values()) {
                            Object registered = reg.get();
                            if (registered instanceof InventoryClothingItem clothing
                                    && clothing.storageSlots() > 0) {
                                int slotIndex = EquipmentSlotCatalog.firstSlotOfType(clothing.slotType());
                                net.minecraft.world.item.Item old = selected.get(slotIndex);
                                if (slotIndex >= 0 && (old == null
                                        || ((InventoryClothingItem) old).storageSlots()
                                                < clothing.storageSlots())) selected.put(slotIndex, clothing);
                            }
                        }
                        for (Map.Entry<Integer, net.minecraft.world.item.Item> entry : selected.entrySet())
                            data.setExtraStack(entry.getKey(), new ItemStack(entry.getValue()));
                        // The target gun gets condition 5000, a part id and a ServicePayload
                        // marker in its magazine state; requireTechnician later checks that the
                        // marker survives repair.
                        ItemStack gun = item("weapon_akm");
                        GearCondition.setAll(gun, 5000);
                        GearParts.ensureId(gun);
                        WeaponMagazineState.edit(gun).m_128359_("ServicePayload", "preserved");
                        // A barrel donor with condition 8500 goes into pocket slot 0 of the
                        // lowest-indexed carrier. If no clothing item qualified, firstKey throws
                        // and the run fails.
                        ItemStack donor = ModularWeaponParts.create(gun, "barrel", 8500);
                        donorId = donor.m_41783_().m_128342_("PartId");
                        ItemStack carrier = data.getExtraStack(selected.firstKey());
                        new ItemStackInventory(carrier, ((InventoryClothingItem) carrier.m_41720_())
                                .storageSlots()).m_6836_(0, donor);
                        // The toolkit goes in the main hand and the gun in the off hand, and
                        // inventory slots 1 to 5 get full stacks of one vanilla item.
                        p.m_21008_(InteractionHand.MAIN_HAND, item("tool_weapon_toolkit"));
                        p.m_21008_(InteractionHand.OFF_HAND, gun);
                        for (int i = 1; i < 6; i++) p.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64));
                        p.f_36095_.m_38946_();
                        NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, who)
                                -> new WeaponToolkitMenu(id, inv), Component.m_237115_("toolkit.lastdays.title")));
                        // The stage change is posted back to the client thread, which owns stage,
                        // ticks and waiting; errors are posted the same way to finish.
                        mc.execute(() -> { stage = 1; ticks = 0; waiting = false; });
                    } catch (Exception error) { mc.execute(() -> finish(error.toString())); }
                });
            } else if (mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu) {
                // Each step waits 25 ticks after the previous one so that server synchronization
                // and rendering can catch up.
                if (++ticks < 25) return;
                switch (stage) {
                    // Steps that set capture also set the next stage, and the tick handler then
                    // idles until rendered has saved the image.
                    case 1 -> { requireToolkit(0); capture = "01-toolkit-pockets"; stage = 2; }
                    case 2 -> {
                        WeaponToolkitMenu menu = (WeaponToolkitMenu) mc.f_91074_.f_36096_;
                        int slot = -1;
                        // Finds the donor by PartId among the synchronized slots, keeping the last
                        // match. An index below 2, including the default -1, fails the run;
                        // otherwise the donor is quick-moved.
                        for (Slot cell : menu.f_38839_)
                            if (cell.m_7993_().m_41782_()
                                    && cell.m_7993_().m_41783_().m_128403_("PartId")
                                    && cell.m_7993_().m_41783_().m_128342_("PartId").equals(donorId))
                                slot = cell.f_40219_;
                        if (slot < 2) throw new IllegalStateException("No synchronized pocket donor");
                        mc.f_91072_.m_171799_(menu.f_38840_, slot, 0,
                                ClickType.QUICK_MOVE, mc.f_91074_);
                        stage = 3;
                    }
                    case 3 -> {
                        WeaponToolkitMenu menu = requireToolkit(0);
                        // The quick move must have placed the barrel in the donor input.
                        if (menu.donor().m_41619_()) throw new IllegalStateException("Donor did not reach service input");
                        capture = "02-toolkit-donor"; stage = 4;
                    }
                    // Presses menu button 1. Stage 5 then expects status 2, an empty donor slot
                    // and the target barrel at the donor's 8500.
                    case 4 -> { mc.f_91072_.m_105208_(mc.f_91074_.f_36096_.f_38840_, 1); stage = 5; }
                    case 5 -> {
                        WeaponToolkitMenu menu = requireToolkit(2);
                        if (!menu.donor().m_41619_() || GearCondition.value(menu.target(), "barrel") != 8500)
                            throw new IllegalStateException("Install was not synchronized");
                        capture = "03-toolkit-installed"; stage = 6;
                    }
                    case 6 -> {
                        WeaponToolkitMenu menu = requireToolkit(2);
                        // A fixture with no scrollable pocket rows fails here. Otherwise, button
                        // SCROLL_BUTTON_BASE + max selects the last row; for example, 3 scroll
                        // rows give base + 3.
                        if (menu.storageMaxScrollRows() == 0)
                            throw new IllegalStateException("No scroll fixture");
                        mc.f_91072_.m_105208_(menu.f_38840_, ExtraInventoryMenu.SCROLL_BUTTON_BASE + menu.storageMaxScrollRows());
                        stage = 7;
                    }
                    case 7 -> {
                        WeaponToolkitMenu menu = requireToolkit(2);
                        // Requires the scroll offset to equal the maximum and the main-hand item's
                        // damage to be exactly 1 at this point.
                        if (menu.storageScrollRowOffset() != menu.storageMaxScrollRows()
                                || mc.f_91074_.m_21205_().m_41773_() != 1)
                            throw new IllegalStateException("Scroll state row="
                                    + menu.storageScrollRowOffset() + " max=" + menu.storageMaxScrollRows()
                                    + " toolDamage=" + mc.f_91074_.m_21205_().m_41773_());
                        capture = "04-toolkit-scrolled"; stage = 8;
                    }
                    // Returns before ticks is reset. openTechnician sets waiting, and its server
                    // task later sets stage 9 and ticks 0.
                    case 8 -> { openTechnician(); return; }
                    case 9 -> {
                        TechnicianRepairMenu menu = requireTechnician(0);
                        // The menu's quote must match the server-computed price, and the client
                        // must count the price + 1 coins placed in the pockets.
                        if (menu.price() != price
                                || TechnicianRepair.money(mc.f_91074_) != price + 1)
                            throw new IllegalStateException("Pocket payment quote not synchronized");
                        capture = "05-technician-quote"; stage = 10;
                    }
                    // Presses button 0. requireTechnician(1) then checks that one coin remains,
                    // that the target's condition is 10000 and that the payload is preserved.
                    case 10 -> { mc.f_91072_.m_105208_(mc.f_91074_.f_36096_.f_38840_, 0); stage = 11; }
                    case 11 -> { requireTechnician(1); capture = "06-technician-paid"; stage = 12; }
                    case 12 -> {
                        // Halves the GUI scale value read by m_231551_, with a floor of 1 (for
                        // example, 2 becomes 1), to capture the same screen at another size.
                        mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2)); mc.m_5741_(); stage = 13;
                    }
                    case 13 -> { requireTechnician(1); capture = "07-technician-large"; stage = 14; }
                    default -> { finish(null); return; }
                }
                // Reset after every step that does not return, so the next step waits another 25
                // ticks.
                ticks = 0;
            }
        } catch (Exception error) { finish(error.toString()); }
    }

    /**
     * Throws unless the client has a WeaponToolkitMenu open, a WeaponToolkitScreen is displayed
     * and the menu reports the given status.
     */
    private static WeaponToolkitMenu requireToolkit(int status) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91074_.f_36096_ instanceof WeaponToolkitMenu menu)
                || !(mc.f_91080_ instanceof WeaponToolkitScreen) || menu.status() != status)
            throw new IllegalStateException("Expected toolkit state " + status);
        return menu;
    }

    private static TechnicianRepairMenu requireTechnician(int status) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91074_.f_36096_ instanceof TechnicianRepairMenu menu)
                || !(mc.f_91080_ instanceof TechnicianRepairScreen) || menu.status() != status)
            throw new IllegalStateException("Expected technician state " + status);
        // Status 1 also checks the result of payment: one coin left, target condition 10000 and
        // the ServicePayload tag still equal to preserved.
        if (status == 1 && (TechnicianRepair.money(mc.f_91074_) != 1
                || GearCondition.condition(menu.target()) != 10_000
                || !WeaponMagazineState.read(menu.target()).m_128461_("ServicePayload").equals("preserved")))
            throw new IllegalStateException("Repair lost money, target or ammunition payload");
        return menu;
    }

    /**
     * Server-side staging for the technician steps. It prices the stack from m_21206_, funds the
     * pockets with price + 1 coins, spawns a villager and opens a repair menu bound to that
     * villager's entity id.
     */
    private static void openTechnician() {
        waiting = true;
        Minecraft mc = Minecraft.m_91087_();
        UUID uuid = mc.f_91074_.m_20148_();
        mc.m_91092_().execute(() -> {
            try {
                IntegratedServer server = mc.m_91092_();
                ServerPlayer p = server.m_6846_().m_11259_(uuid);
                p.m_6915_();
                price = TechnicianRepair.price(p.m_21206_());
                LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .orElseThrow(() -> new IllegalStateException("No data"));
                ItemStack carrier = ItemStack.f_41583_;
                // The last equipment slot holding an InventoryClothingItem becomes the carrier. If
                // no slot holds one, carrier stays empty and the cast below throws, which fails
                // the run.
                for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++)
                    if (data.getExtraStack(i).m_41720_() instanceof InventoryClothingItem)
                        carrier = data.getExtraStack(i);
                ItemStackInventory pockets = new ItemStackInventory(carrier,
                        ((InventoryClothingItem) carrier.m_41720_()).storageSlots());
                int amount = price + 1;
                // Fills empty pockets from the last slot backwards, each up to the money item's
                // maximum stack size; for example, price 99 with a maximum of 64 puts 64 coins in
                // one slot and 36 in the next. Any remaining amount means there were too few empty
                // pockets.
                for (int i = pockets.m_6643_() - 1; i >= 0 && amount > 0; i--)
                    if (pockets.m_8020_(i).m_41619_()) {
                        ItemStack cash = item("misc_money");
                        int count = Math.min(amount, cash.m_41741_()); cash.m_41764_(count);
                        pockets.m_6836_(i, cash); amount -= count;
                    }
                if (amount > 0) throw new IllegalStateException("Not enough fixture pockets for payment");
                // The villager is given a profession, configured and placed 0.75 blocks along z
                // from the player. Its entity id is passed both to the server menu and in the
                // open-screen buffer, so the client side can build the matching menu.
                Villager npc = EntityType.f_20492_.m_20615_(p.m_284548_());
                npc.m_34375_(npc.m_7141_().m_35565_(VillagerProfession.f_35599_));
                npc.m_21557_(true); npc.m_21530_();
                npc.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_() + 0.75);
                p.m_284548_().m_7967_(npc);
                NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, who)
                        -> new TechnicianRepairMenu(id, inv, npc.m_19879_()),
                        Component.m_237115_("technician.lastdays.title")),
                        buffer -> buffer.writeInt(npc.m_19879_()));
                mc.execute(() -> { stage = 9; ticks = 0; waiting = false; });
            } catch (Exception error) { mc.execute(() -> finish(error.toString())); }
        });
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        // Runs after every screen render, but does work only while a capture name is pending.
        if (!ENABLED || done || capture == null) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu))
                throw new IllegalStateException("No shared service inventory");
            // Counts the menu's slots that belong to the player inventory with an index below 36.
            // Exactly 6 are required, so a menu exposing the full vanilla inventory rows fails.
            int belts = 0;
            for (net.minecraft.world.inventory.Slot slot : menu.f_38839_)
                if (slot.f_40218_ == mc.f_91074_.m_150109_()
                        && slot.m_150661_() < 36) belts++;
            if (belts != 6) throw new IllegalStateException("Service exposes vanilla inventory rows");
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            // Reads the main render target into an image and saves it as the capture name plus
            // .png; try-with-resources closes the image.
            try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            // Clearing capture releases the tick handler for the next stage.
            captures++; capture = null;
        } catch (Exception error) { finish(error.toString()); }
    }

    /**
     * done is set first so neither handler runs again, even if writing fails, and write errors are
     * ignored. result.txt records the capture count, then PASS when error is null or FAIL with the
     * message.
     */
    private static void finish(String error) {
        done = true;
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nDisposable staged service transactions, not a survival route.\n");
        } catch (Exception ignored) {}
        Minecraft.m_91087_().m_91395_();
    }
}
