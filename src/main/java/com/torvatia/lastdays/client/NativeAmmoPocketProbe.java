/*
 * Drives a scripted client-side check of pocket ammunition, active only when the
 * lastdays.nativeAmmoPocketProbe system property is true and the integrated server's world folder
 * is the named fixture. Each client END tick advances a numbered stage that sends ordinary use,
 * inventory-click, menu and reload packets, then checks client and server inventories. Server-side
 * setup and checks run through server(), and ticks pause until next() clears the waiting flag.
 * Stages that set capture also pause until a render event writes that screenshot. finish() records
 * PASS or the first failure in result.txt under the capture directory.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.combat.WeaponActionManager;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.WeaponInputPacket;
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
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeAmmoPocketProbe {
    /**
     * Boolean.getBoolean is true only when the system property's value is "true", ignoring case,
     * so the probe is off by default.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeAmmoPocketProbe");
    /**
     * A relative default resolves against the game's working directory. finish() and capture()
     * both create it on demand.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeAmmoPocketCaptureDir", "build/ammo-pocket-captures"));
    /**
     * elapsed counts every END tick since start and is never reset, so it sets the overall time
     * limit. ticks is the per-stage delay counter and is reset whenever a stage advances.
     */
    private static int elapsed;
    private static int ticks;
    private static int stage;
    private static int captures;
    private static int capacity;
    /**
     * waiting is true from server() until the server body's next() runs back on the client thread.
     * capture holds the pending screenshot name, and tick() pauses until capture() clears it.
     */
    private static boolean waiting;
    private static boolean done;
    private static String capture;

    private static Item magazine() {
        return LDItems.ITEMS_BY_NAME.get("ammo_ak74m").get();
    }

    private static Item bullet() {
        return LDItems.ITEMS_BY_NAME.get("bullet_5_45x39").get();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Once done is set, by success or failure, every later tick and render callback returns at
        // once, so result.txt is written only once.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The limit is checked before the waiting and capture guards, so a server task that never
        // calls next() still ends the run after 1800 ticks.
        if (++elapsed > 1800) {
            finish("Timed out at " + stage);
            return;
        }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) {
                return;
            }
            // Refuses any world whose folder name differs from the fixture, because the setup
            // below clears the player's inventory and equipment slots.
            require(mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString().equals("LastDays Native Search Fixture"), "Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                // Stage 0 waits 100 ticks before resizing the window to 640x480. The scale is then
                // max(1, 480 / 240) = 2, keeping screenshots the same size between runs.
                if (++ticks < 100) return;
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                server(p -> {
                    p.m_6915_();
                    WeaponActionManager.clear(p);
                    LastDaysRules.apply(p.m_20194_(), LastDaysRules.Preset.LOCAL);
                    p.m_143403_(GameType.SURVIVAL);
                    p.m_20331_(true);
                    p.m_150109_().m_6211_();
                    p.m_284548_().m_45976_(ItemEntity.class, p.m_20191_().m_82400_(6.0D)).forEach(Entity::m_146870_);
                    LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
                    // Empties every extra equipment slot so that only the garment added below can
                    // hold pockets.
                    for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) data.setExtraStack(i, ItemStack.f_41583_);
                    ItemStack mag = new ItemStack(magazine());
                    // capacity is read before the value is set to 3, and later stages compare
                    // round totals against it.
                    capacity = mag.m_41776_();
                    mag.m_41721_(3);
                    mag.m_41784_().m_128359_("PocketAmmoSerial", "native pocket");
                    p.m_150109_().m_6836_(0, mag);
                    p.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_ak74m").get()));
                    // Slots 2 to 5 get filler stacks. Slot 0 holds the magazine and slot 1 the
                    // gun, so verify() can treat slots 6 to 35 as always empty.
                    for (int i = 2; i < 6; i++) p.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64));
                    // Picks the inventory clothing with the most storage slots. orElseThrow fails
                    // the run if the registry has none.
                    InventoryClothingItem clothing = LDItems.ITEMS_BY_NAME.values().stream().map(RegistryObject::get)
                            .filter(InventoryClothingItem.class::isInstance).map(InventoryClothingItem.class::cast)
                            .max(Comparator.comparingInt(InventoryClothingItem::storageSlots)).orElseThrow();
                    ItemStack garment = new ItemStack(clothing);
                    garment.m_41714_(Component.m_237113_("Боезапас"));
                    ItemStackInventory pockets = new ItemStackInventory(garment, clothing.storageSlots());
                    // Fills every pocket, then puts 3 bullets in the last slot and leaves the
                    // second-to-last empty. The only free room is that one slot, where the
                    // magazine lands in stage 6.
                    for (int i = 0; i < pockets.m_6643_(); i++) pockets.m_6836_(i, new ItemStack(Items.f_41905_, 64));
                    pockets.m_6836_(pockets.m_6643_() - 1, new ItemStack(bullet(), 3));
                    pockets.m_6836_(pockets.m_6643_() - 2, ItemStack.f_41583_);
                    data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment);
                    open(p);
                    next(1);
                });
                return;
            }
            // While waiting for the reload to start, poll every tick instead of every 20
            if (++ticks < (stage == 10 ? 1 : 20)) return;
            switch (stage) {
                case 1 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu)) return;
                    // The client must see all 3 pocket bullets and the held magazine's value of 3
                    // before anything is used.
                    require(menu.countAvailable(bullet()) == 3 && mc.f_91074_.m_21205_().m_41773_() == 3, "Initial ammunition sync differs");
                    capture = "01-pocket-bullets"; stage = 2;
                }
                // Closes the screen first so the right-click in stage 3 reaches the held magazine
                // rather than the menu.
                case 2 -> { mc.f_91080_.m_7379_(); stage = 3; }
                case 3 -> { mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND); stage = 4; }
                case 4 -> {
                    // One pocket bullet refilling the magazine is expected to move the value from
                    // 3 to 2. The server check below then needs 2 bullets left in the pockets.
                    require(mc.f_91074_.m_21205_().m_150930_(magazine()) && mc.f_91074_.m_21205_().m_41773_() == 2, "Ordinary right-click refill did not sync");
                    server(p -> {
                        require(p.m_21205_().m_41773_() == 2 && SurvivorInventory.count(p, bullet()) == 2, "Server right-click consumed wrong pocket amount");
                        open(p); next(5);
                    });
                }
                case 5 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu)) return;
                    capture = "02-refilled-from-pocket"; stage = 6;
                }
                case 6 -> {
                    ExtraInventoryMenu menu = (ExtraInventoryMenu) mc.f_91074_.f_36096_;
                    // Belt index 0 holds the magazine and index 1 the gun. Quick-move sends the
                    // magazine into the free pocket slot, and SWAP with button 0 swaps the gun
                    // with hotbar slot 0.
                    int magSlot = belt(menu, 0), gunSlot = belt(menu, 1);
                    mc.f_91072_.m_171799_(menu.f_38840_, magSlot, 0, ClickType.QUICK_MOVE, mc.f_91074_);
                    mc.f_91072_.m_171799_(menu.f_38840_, gunSlot, 0, ClickType.SWAP, mc.f_91074_);
                    stage = 7;
                }
                case 7 -> {
                    ExtraInventoryMenu menu = (ExtraInventoryMenu) mc.f_91074_.f_36096_;
                    // After the two clicks, the gun must be in the main hand, with one magazine
                    // and the two bullets reachable through the menu.
                    require(mc.f_91074_.m_21205_().m_150930_(LDItems.ITEMS_BY_NAME.get("weapon_ak74m").get()) && menu.countAvailable(magazine()) == 1 && menu.countAvailable(bullet()) == 2, "Native inventory packets did not place magazine in pockets/equip gun");
                    capture = "03-magazine-in-pockets"; stage = 8;
                }
                case 8 -> { mc.f_91080_.m_7379_(); stage = 9; }
                // This case returns past the shared reset, so it zeroes ticks itself. Stage 10
                // then polls on every tick so it can catch the short busy window.
                case 9 -> { reload(); stage = 10; ticks = 0; return; }
                case 10 -> {
                    ItemStack gun = mc.f_91074_.m_21205_();
                    // Waits until the reload has begun. The reload must have taken a real magazine
                    // into the Reserved or Incoming entry of the gun's state.
                    if (!WeaponMagazineState.busy(gun)) return;
                    CompoundTag state = WeaponMagazineState.read(gun);
                    require(!WeaponMagazineState.stack(state, "Reserved").m_41619_() || !WeaponMagazineState.stack(state, "Incoming").m_41619_(), "Reload did not reserve actual pocket magazine");
                    // A second reload input sent while the gun is busy. Stage 11 expects the
                    // reserved magazine back in the pockets, with nothing lost or duplicated.
                    reload(); stage = 11;
                }
                case 11 -> {
                    if (WeaponMagazineState.busy(mc.f_91074_.m_21205_())) return;
                    server(p -> {
                        require(SurvivorInventory.count(p, magazine()) == 1 && SurvivorInventory.count(p, bullet()) == 2 && WeaponMagazineState.stack(WeaponMagazineState.read(p.m_21205_()), "Reserved").m_41619_(), "Cancelled reload lost/duplicated pocket magazine");
                        open(p); next(12);
                    });
                }
                case 12 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu)) return;
                    require(menu.countAvailable(magazine()) == 1, "Cancelled magazine missing on client");
                    capture = "04-cancelled-magazine-returned"; stage = 13;
                }
                case 13 -> { mc.f_91080_.m_7379_(); stage = 14; }
                case 14 -> { reload(); stage = 15; }
                case 15 -> {
                    ItemStack gun = mc.f_91074_.m_21205_();
                    if (WeaponMagazineState.busy(gun) || !WeaponMagazineState.chambered(gun)) return;
                    // The gun counts as loaded only when not busy and chambered. The installed
                    // magazine's rounds plus the chambered one must equal capacity minus 2; for
                    // example, capacity 30 needs 27 installed plus 1 chambered, totalling 28.
                    require(WeaponMagazineState.rounds(WeaponMagazineState.installed(gun)) + 1 == capacity - 2, "Client loaded/chambered round total differs");
                    capture = "05-native-loaded-gun"; stage = 16;
                }
                case 16 -> server(p -> {
                    verify(p); open(p); next(17);
                });
                case 17 -> {
                    if (!(mc.f_91074_.f_36096_ instanceof ExtraInventoryMenu menu)) return;
                    require(menu.countAvailable(magazine()) == 0 && menu.countAvailable(bullet()) == 2, "Loaded magazine still exists in client pockets");
                    capture = "06-final-pocket-ownership"; stage = 18;
                }
                case 18 -> { mc.f_91080_.m_7379_(); stage = 19; }
                // The last stage never calls next(), so waiting stays set. finish(null) is queued
                // back onto the client thread.
                case 19 -> server(p -> {
                    verify(p); WeaponActionManager.clear(p); mc.execute(() -> finish(null));
                });
                default -> { }
            }
            ticks = 0;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    private static void verify(ServerPlayer p) {
        ItemStack gun = p.m_21205_();
        ItemStack installed = WeaponMagazineState.installed(gun);
        // The installed magazine must keep the PocketAmmoSerial tag set at setup, no loose
        // magazine may remain, and the 2 leftover bullets must still be counted.
        require(WeaponMagazineState.chambered(gun) && WeaponMagazineState.rounds(installed) + 1 == capacity - 2 && installed.m_41783_().m_128461_("PocketAmmoSerial").equals("native pocket") && SurvivorInventory.count(p, magazine()) == 0 && SurvivorInventory.count(p, bullet()) == 2,
                "Server final owned rounds/magazine NBT differ");
        // Slots 6 to 35 were left empty at setup, so any stack there means ammunition went into
        // the player inventory.
        for (int i = 6; i < 36; i++) require(p.m_150109_().m_8020_(i).m_41619_(), "Hidden ammo write");
    }

    /**
     * Maps a player-inventory index to the menu's own slot number, which is what the click packets
     * need. It throws if the menu shows no slot for that index.
     */
    private static int belt(ExtraInventoryMenu menu, int index) {
        for (Slot slot : menu.f_38839_) {
            if (slot.f_40218_ == Minecraft.m_91087_().f_91074_.m_150109_() && slot.m_150661_() == index) return slot.f_40219_;
        }
        throw new IllegalStateException("No belt slot");
    }

    private static void reload() {
        // The same input both starts a reload and, while one is in progress, drives the cancel
        // case in stage 10.
        LastDaysNetwork.CHANNEL.sendToServer(new WeaponInputPacket((byte) 2, true));
    }

    private static void open(ServerPlayer p) {
        NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, who) -> new ExtraInventoryMenu(id, inv, 999), Component.m_237113_("Боезапас")));
    }

    private static void next(int value) {
        // Queued on the client thread, so stage and waiting change only there, even when called
        // from the server thread.
        Minecraft.m_91087_().execute(() -> { waiting = false; stage = value; ticks = 0; });
    }

    private static void server(Consumer<ServerPlayer> body) {
        Minecraft mc = Minecraft.m_91087_();
        // The UUID is read on the client thread. The server task looks the player up again and
        // fails the run if the player has left.
        UUID uuid = mc.f_91074_.m_20148_();
        waiting = true;
        mc.m_91092_().execute(() -> {
            try {
                ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(uuid);
                require(p != null, "Player left fixture");
                body.accept(p);
            } catch (Exception error) {
                // Exceptions, including failed require checks, are sent back to the client thread,
                // because finish() acts on the client instance.
                mc.execute(() -> finish(error.toString()));
            }
        });
    }

    @SubscribeEvent
    public static void hudRendered(RenderGuiEvent.Post event) {
        // Captures from the HUD pass only when f_91080_ is null. Otherwise screenRendered takes
        // the capture, so one frame is not written twice.
        if (Minecraft.m_91087_().f_91080_ == null) capture(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void screenRendered(ScreenEvent.Render.Post event) {
        capture(event.getGuiGraphics());
    }

    private static void capture(GuiGraphics gui) {
        if (!ENABLED || done || capture == null) return;
        try {
            // Runs on the GuiGraphics before the framebuffer is read into the screenshot image.
            gui.m_280262_();
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            captures++;
            // Clearing capture resumes tick(). captures counts the images written for result.txt.
            capture = null;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    private static void finish(String error) {
        done = true;
        try {
            Files.createDirectories(OUT);
            // Failures while writing the result are swallowed, so the client instance is still
            // reached on the next line even if the directory cannot be written.
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                    + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nNative use/menu/reload packets and ordinary server action ticks; staged ammunition only in guarded disposable world.\n");
        } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }
}
