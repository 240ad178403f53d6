/*
 * Drives a scripted in-game test of the weapon toolkit, technician repair, oil care, master-level
 * kit trading and clothing parts, but only when a system property enables it. Each client tick,
 * tick() advances a numbered phase. Server state is seeded or checked in tasks queued on the
 * integrated server, and menus are driven through real clicks and packets. While a server task
 * runs, phase is parked at 90, and the task sets the real next phase back on the client thread.
 * Setting capture asks rendered() for a screenshot, and the phase that follows waits until the
 * captures count has grown. Any failed check goes through fail, which writes report.json and ends
 * the client.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.client.screen.TechnicianRepairScreen;
import com.torvatia.lastdays.client.screen.WeaponToolkitScreen;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.maintenance.DetachedPartRepair;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.maintenance.GearParts;
import com.torvatia.lastdays.maintenance.ModularClothingParts;
import com.torvatia.lastdays.maintenance.ModularWeaponParts;
import com.torvatia.lastdays.maintenance.RepairKitRules;
import com.torvatia.lastdays.maintenance.TechnicianRepair;
import com.torvatia.lastdays.menu.TechnicianRepairMenu;
import com.torvatia.lastdays.menu.WeaponToolkitMenu;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;

public final class WeaponToolkitLiveRegression {
    /**
     * Read once when the class loads; when false, both tick() and rendered() return at once, so
     * nothing below runs.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.toolkitLiveRegression");
    /**
     * Screenshots and report.json go here, relative to the working directory unless the property
     * overrides it; the directory is created before each write.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.toolkitCaptureDir", "toolkit-live"));
    /**
     * Every phase change resets ticks to 0, so each "ticks > n" wait and the 1200-tick timeout
     * count from the start of the current phase. technicianId holds the id of the spawned entity;
     * the trader later reuses it.
     */
    private static int phase, ticks, captures, technicianId, technicianPrice, tradeIndex;
    /**
     * The three verified flags are set only by server-side checks, and finish needs all three for
     * a pass.
     */
    private static boolean seeded, finished, careVerified, tradeVerified, clothingVerified;
    /**
     * A non-null capture is a pending screenshot name; rendered() clears it once the image is
     * saved. tradeKit is the registry path of the kit found in the master trades.
     */
    private static String tradeKit, capture;
    private static final List<String> errors = new ArrayList<>();

    private WeaponToolkitLiveRegression() {}

    /**
     * The id must be a key of LDItems.ITEMS_BY_NAME; each call builds a new stack.
     */
    private static ItemStack item(String id) { return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get()); }

    /**
     * At most one phase step runs per call, because every matching branch returns; phases whose
     * conditions are not yet met simply wait for a later tick.
     */
    public static void tick() {
        if (!ENABLED || finished) return;
        Minecraft mc = Minecraft.m_91087_();
        // Waits until the player, the level and the integrated server all exist, since the phases
        // below read or write all three.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
        // Only ever drive the dedicated regression world
        if (!mc.m_91092_().m_129843_(LevelResource.f_78182_)
                .toAbsolutePath().normalize().getFileName().toString().equals("Weapon Lab Regression")) {
            // Going through fail means a refusal still produces a report and stops the client,
            // instead of looping on every tick.
            fail("Refused non-regression world"); return;
        }
        mc.f_91066_.f_92126_ = false; ticks++;
        // Since ticks resets on each phase change, this limit applies to a single phase, not to
        // the whole run.
        if (ticks > 1200) { fail("Timed out at phase " + phase); return; }

        // Phase becomes 1 before the server task is queued, so the next tick cannot queue the
        // seeding a second time. The gun gets a worn barrel at 2,000 and a serial-tagged magazine,
        // so later checks can prove the same magazine survived part swaps.
        if (phase == 0 && mc.f_91080_ == null) { phase = 1; mc.m_91092_().execute(() -> {
            ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
            p.m_143403_(GameType.SURVIVAL); p.m_20331_(true); p.m_150109_().m_6211_();
            p.m_150109_().f_35977_ = 0; ItemStack gun = item("weapon_ak74m");
            GearCondition.set(gun, "barrel", 2_000); WeaponMagazineState.ensureId(gun);
            ItemStack mag = item("ammo_ak74m"); mag.m_41721_(1); mag.m_41784_().m_128359_("Serial", "toolkit-ammo");
            WeaponMagazineState.put(WeaponMagazineState.edit(gun), "Magazine", mag); WeaponMagazineState.edit(gun).m_128379_("Chamber", true);
            p.m_21008_(InteractionHand.MAIN_HAND, item("tool_weapon_toolkit"));
            p.m_21008_(InteractionHand.OFF_HAND, gun);
            // Inventory slot 1 receives a donor barrel at 8,500; phase 5 looks for exactly this
            // slot, and phase 7 expects the gun's barrel to read 8,500 afterwards.
            p.m_150109_().m_6836_(1, ModularWeaponParts.create(item("weapon_ak74n"), "barrel", 8_500));
            // seeded and the tick reset are written on the client thread, the only thread that
            // reads these statics in tick().
            p.f_36095_.m_38946_(); mc.execute(() -> { seeded = true; ticks = 0; });
        }); return;
        }
        // The 10-tick wait lets the seeded inventory reach the client before the main hand is used
        // to open the toolkit.
        if (phase == 1 && seeded && mc.f_91080_ == null && mc.f_91074_.m_21205_().m_150930_(LDItems.ITEMS_BY_NAME.get("tool_weapon_toolkit").get()) && ticks > 10) {
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND); phase = 2; ticks = 0; return;
        }
        // Capture 01 is taken once the toolkit screen has shown for a few ticks; phase 3 then
        // waits for captures to reach 1.
        if (phase == 2 && mc.f_91080_ instanceof WeaponToolkitScreen && ticks > 8) { capture = "01-installed"; phase = 3; ticks = 0; return; }
        if (phase == 3 && capture == null && captures == 1) {
            WeaponToolkitMenu menu = (WeaponToolkitMenu) mc.f_91074_.f_36096_;
            // Button ids are row * 2 to remove and row * 2 + 1 to install; the barrel is row 0
            // here, so 0 removes it and phase 6 sends 1.
            mc.f_91072_.m_105208_(menu.f_38840_, 0); phase = 4; ticks = 0; return;
        }
        if (phase == 4 && mc.f_91080_ instanceof WeaponToolkitScreen && ((WeaponToolkitMenu) mc.f_91074_.f_36096_).status() == 1 && ticks > 4) {
            WeaponToolkitMenu menu = (WeaponToolkitMenu) mc.f_91074_.f_36096_;
            // Status 1 alone is not enough: the client copy of the target must also show an empty
            // barrel, or the server change did not sync.
            if (!ModularWeaponParts.part(menu.target(), "barrel").m_41619_()) { fail("Removal not synchronized"); return; }
            capture = "02-barrel-removed"; phase = 5; ticks = 0; return;
        }
        if (phase == 5 && capture == null && captures == 2) {
            // Picks the menu slot backed by player inventory index 1, where the donor part was
            // placed, and shift-clicks it into the donor slot. orElseThrow throws if the menu
            // exposes no such slot.
            Slot part = mc.f_91074_.f_36096_.f_38839_.stream().filter(s -> s.f_40218_ == mc.f_91074_.m_150109_() && s.m_150661_() == 1).findFirst().orElseThrow();
            mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, part.f_40219_, 0, ClickType.QUICK_MOVE, mc.f_91074_);
            phase = 6; ticks = 0; return;
        }
        if (phase == 6 && mc.f_91080_ instanceof WeaponToolkitScreen && !((WeaponToolkitMenu) mc.f_91074_.f_36096_).donor().m_41619_() && ticks > 4) {
            mc.f_91072_.m_105208_(mc.f_91074_.f_36096_.f_38840_, 1); phase = 7; ticks = 0; return;
        }
        if (phase == 7 && mc.f_91080_ instanceof WeaponToolkitScreen && ((WeaponToolkitMenu) mc.f_91074_.f_36096_).status() == 2 && ticks > 4) {
            WeaponToolkitMenu menu = (WeaponToolkitMenu) mc.f_91074_.f_36096_;
            // The install must copy the donor's 8,500 into the gun and consume the donor slot.
            if (GearCondition.value(menu.target(), "barrel") != 8_500 || !menu.donor().m_41619_()) { fail("Installation not synchronized"); return; }
            capture = "03-donor-installed"; phase = 8; ticks = 0; return;
        }
        if (phase == 8 && capture == null && captures == 3) { mc.f_91074_.m_6915_(); phase = 9; ticks = 0; return; }

        // Server-side audit: exactly one detached part at quality 2,000 (the removed original),
        // toolkit damage of 2 after the two operations, and the magazine's round count, chamber
        // flag and serial all unchanged.
        if (phase == 9 && mc.f_91080_ == null && ticks > 8) { phase = 90; mc.m_91092_().execute(() -> {
            ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
            ItemStack gun = p.m_21206_(), mag = WeaponMagazineState.installed(gun);
            int originals = 0; for (ItemStack s : p.m_150109_().f_35974_) if (DetachedPartRepair.supports(s) && ModularWeaponParts.quality(s) == 2_000) originals += s.m_41613_();
            if (GearCondition.value(gun, "barrel") != 8_500 || originals != 1 || p.m_21205_().m_41773_() != 2
                    || WeaponMagazineState.rounds(mag) != 29 || !WeaponMagazineState.chambered(gun)
                    || !mag.m_41783_().m_128461_("Serial").equals("toolkit-ammo")) {
                mc.execute(() -> fail("Server ownership/ammunition/tool cost mismatch")); return; }
            GearCondition.setAll(gun, 5_000);
            // Money is price + 1, so after paying the quote exactly 1 should remain, which phase
            // 16 checks. Cash is split into stacks of at most 64 from slot 9; for a price of 150,
            // 151 becomes 64, 64 and 23 in slots 9 to 11.
            technicianPrice = TechnicianRepair.price(gun); int money = technicianPrice + 1, slot = 9;
            while (money > 0) { ItemStack cash = item("misc_money"); int n = Math.min(64, money); cash.m_41764_(n); p.m_150109_().m_6836_(slot++, cash); money -= n; }
            // The technician spawns 0.75 blocks from the player on the z axis so the interaction
            // in phase 11 can reach it; its entity id is kept for lookup on the client.
            Villager npc = EntityType.f_20492_.m_20615_(p.m_284548_()); npc.m_34375_(npc.m_7141_().m_35565_(VillagerProfession.f_35599_));
            npc.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_() + .75D); npc.m_21557_(true); npc.m_21530_(); p.m_284548_().m_7967_(npc); technicianId = npc.m_19879_(); p.f_36095_.m_38946_();
            mc.execute(() -> { phase = 10; ticks = 0; });
        }); return; }
        // Waits until the client level resolves that id to a Villager. The key mapping pressed
        // here is released in phase 12 and again in finish.
        if (phase == 10 && mc.f_91080_ == null && mc.f_91073_.m_6815_(technicianId) instanceof Villager && ticks > 10) { mc.f_91066_.f_92090_.m_7249_(true); phase = 11; ticks = 0; return; }
        if (phase == 11 && ticks > 10) { mc.f_91072_.m_105226_(mc.f_91074_, mc.f_91073_.m_6815_(technicianId), InteractionHand.MAIN_HAND); phase = 12; ticks = 0; return; }
        if (phase == 12 && mc.f_91080_ instanceof TechnicianRepairScreen && ticks > 8) {
            mc.f_91066_.f_92090_.m_7249_(false); TechnicianRepairMenu menu = (TechnicianRepairMenu) mc.f_91074_.f_36096_;
            // The quote in the client menu must equal the price the server computed in phase 9.
            if (menu.price() != technicianPrice) { fail("Technician quote not synchronized"); return; }
            capture = "04-technician-quote"; phase = 13; ticks = 0; return;
        }
        // Button 0 accepts the quote; phase 14 expects status 1 and a client condition of 10,000.
        if (phase == 13 && capture == null && captures == 4) { mc.f_91072_.m_105208_(mc.f_91074_.f_36096_.f_38840_, 0); phase = 14; ticks = 0; return; }
        if (phase == 14 && mc.f_91080_ instanceof TechnicianRepairScreen && ((TechnicianRepairMenu) mc.f_91074_.f_36096_).status() == 1 && ticks > 8) {
            if (GearCondition.condition(mc.f_91074_.m_21206_()) != 10_000) { fail("Technician condition not synchronized"); return; }
            capture = "05-technician-repaired"; phase = 15; ticks = 0; return;
        }
        if (phase == 15 && capture == null && captures == 5) { mc.f_91074_.m_6915_(); phase = 16; ticks = 0; return; }
        if (phase == 16 && mc.f_91080_ == null && ticks > 8) { phase = 90; mc.m_91092_().execute(() -> {
            ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
            ItemStack gun = p.m_21206_(), mag = WeaponMagazineState.installed(gun);
            // The technician is removed before the checks, so it is gone whether the checks pass
            // or fail.
            Entity npc = p.m_284548_().m_6815_(technicianId); if (npc != null) npc.m_146870_();
            if (TechnicianRepair.money(p) != 1 || GearCondition.condition(gun) != 10_000 || WeaponMagazineState.rounds(mag) != 29
                    || !WeaponMagazineState.chambered(gun) || !mag.m_41783_().m_128461_("Serial").equals("toolkit-ammo")) {
                mc.execute(() -> fail("Technician payment or payload mismatch")); return; }
            // Sets up the oil care test: overall condition 8,000, oil empty and dirt at 9,000,
            // with an oil kit in the main hand.
            GearCondition.setAll(gun, 8_000); GearCondition.set(gun, "oil", 0); GearCondition.set(gun, "dirt", 9_000);
            p.m_21008_(InteractionHand.MAIN_HAND, item("kit_weapon_oil")); p.f_36095_.m_38946_();
            mc.execute(() -> { phase = 17; ticks = 0; });
        }); return; }
        // Starts only after the client sees both the oil kit and the 8,000 condition, then holds a
        // key mapping and uses the kit.
        if (phase == 17 && mc.f_91080_ == null && mc.f_91074_.m_21205_().m_150930_(item("kit_weapon_oil").m_41720_()) && GearCondition.condition(mc.f_91074_.m_21206_()) == 8_000 && ticks > 8) {
            mc.f_91066_.f_92095_.m_7249_(true); mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND); phase = 18; ticks = 0; return; }
        // Waits at least 60 ticks and until the client condition reads 8,400, the result of one
        // oil application.
        if (phase == 18 && ticks > 60 && GearCondition.condition(mc.f_91074_.m_21206_()) == 8_400) {
            // Releases the held key and stops using the item if use is still active, so no second
            // dose is applied.
            mc.f_91066_.f_92095_.m_7249_(false); if (mc.f_91074_.m_6117_()) mc.f_91072_.m_105277_(mc.f_91074_);
            phase = 90; mc.m_91092_().execute(() -> {
                ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                // After one dose the kit must report 4 uses left, oil 3,000 and dirt 7,000.
                if (RepairKitRules.remaining("kit_weapon_oil", p.m_21205_()) != 4
                        || GearCondition.value(p.m_21206_(), "oil") != 3_000 || GearCondition.value(p.m_21206_(), "dirt") != 7_000) {
                    mc.execute(() -> fail("Native oil use dose or charge mismatch")); return; }
                // tradeIndex is reset so that a failed search leaves no stale index behind.
                careVerified = true; Villager tradeNpc = null; tradeIndex = -1;
                // Reseed master-level candidates until one offers a restoration kit
                for (int salt = 0; salt < 24 && tradeNpc == null; salt++) { Villager v = EntityType.f_20492_.m_20615_(p.m_284548_());
                    // Each candidate is set to level 5 and its random source is reseeded with
                    // salt, so the generated offers differ between the 24 attempts.
                    v.m_34375_(v.m_7141_().m_35565_(VillagerProfession.f_35599_).m_35561_(5)); v.m_217043_().m_188584_(salt);
                    MerchantOffers offers = v.m_6616_(); for (int i = 0; i < offers.size(); ++i) {
                        ResourceLocation k = ForgeRegistries.ITEMS.getKey(offers.get(i).m_45368_().m_41720_());
                        // The break only leaves the offer loop; the outer loop then stops because
                        // tradeNpc is no longer null.
                        if (k != null && k.m_135815_().startsWith("kit_weapon_restore_")) { tradeNpc = v; tradeIndex = i; tradeKit = k.m_135815_(); break; } } }
                if (tradeNpc == null) { mc.execute(() -> fail("Registered master trades never offered a restoration kit")); return; }
                tradeNpc.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_() + .75D); tradeNpc.m_21557_(true); tradeNpc.m_21530_(); p.m_284548_().m_7967_(tradeNpc); technicianId = tradeNpc.m_19879_();
                // All money stacks are zeroed and replaced by 64 + 64 + 1 = 129, so phase 24's
                // check of exactly 1 left holds only if the trade takes both full stacks.
                for (ItemStack s : p.m_150109_().f_35974_) if (s.m_150930_(item("misc_money").m_41720_())) s.m_41764_(0);
                ItemStack cash = item("misc_money"); cash.m_41764_(64); p.m_150109_().m_6836_(9, cash); p.m_150109_().m_6836_(10, cash.m_41777_()); p.m_150109_().m_6836_(11, item("misc_money"));
                p.f_36095_.m_38946_(); mc.execute(() -> { phase = 19; ticks = 0; });
            }); return; }
        if (phase == 19 && mc.f_91080_ == null && mc.f_91073_.m_6815_(technicianId) instanceof Villager && ticks > 10) {
            mc.f_91072_.m_105226_(mc.f_91074_, mc.f_91073_.m_6815_(technicianId), InteractionHand.MAIN_HAND); phase = 20; ticks = 0; return; }
        if (phase == 20 && mc.f_91080_ instanceof MerchantScreen && ticks > 10) {
            // The offer is selected in the client menu and sent to the server, so both sides fill
            // result slot 2, which phase 21 waits on.
            MerchantMenu menu = (MerchantMenu) mc.f_91074_.f_36096_; menu.m_40063_(tradeIndex); menu.m_40072_(tradeIndex);
            mc.m_91403_().m_104955_(new ServerboundSelectTradePacket(tradeIndex)); phase = 21; ticks = 0; return; }
        if (phase == 21 && mc.f_91080_ instanceof MerchantScreen && mc.f_91074_.f_36096_.f_38839_.get(2).m_7993_().m_150930_(item(tradeKit).m_41720_()) && ticks > 8) {
            capture = "06-master-kit-trade"; phase = 22; ticks = 0; return; }
        if (phase == 22 && capture == null && captures == 6) {
            // Shift-clicking result slot 2 makes the purchase through the normal menu path.
            mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, 2, 0, ClickType.QUICK_MOVE, mc.f_91074_); phase = 23; ticks = 0; return; }
        if (phase == 23 && ticks > 10) { mc.f_91074_.m_6915_(); phase = 24; ticks = 0; return; }
        if (phase == 24 && mc.f_91080_ == null && ticks > 10) { phase = 90; mc.m_91092_().execute(() -> {
            ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_()); int boughtKits = 0;
            // A bought kit must report 2 uses left; any other value means a used kit was sold.
            for (ItemStack s : p.m_150109_().f_35974_) if (s.m_150930_(item(tradeKit).m_41720_())) { boughtKits += s.m_41613_(); if (RepairKitRules.remaining(tradeKit, s) != 2) { mc.execute(() -> fail("Trader sold a used repair kit")); return; } }
            // The offer flag is read from the server-side villager after the purchase, before the
            // villager is removed.
            Villager v = (Villager) p.m_284548_().m_6815_(technicianId); boolean stock = v != null && v.m_6616_().get(tradeIndex).m_45380_(); if (v != null) v.m_146870_();
            if (boughtKits != 1 || TechnicianRepair.money(p) != 1 || !stock) { mc.execute(() -> fail("Native kit purchase price/stock/ownership mismatch")); return; }
            // The gun moves to slot 20 to free the off hand for the coat, whose lining is set to
            // 2,000 while everything else is at 10,000.
            tradeVerified = true; ItemStack gun = p.m_21206_(); p.m_150109_().m_6836_(20, gun); ItemStack coat = item("raincoat_green");
            GearCondition.setAll(coat, 10_000); GearCondition.set(coat, "lining", 2_000); GearParts.ensureId(coat);
            p.m_21008_(InteractionHand.OFF_HAND, coat); p.m_21008_(InteractionHand.MAIN_HAND, item("tool_weapon_toolkit"));
            // The donor lining at 8,500 goes into slot 1 again, so phase 29 can reuse the same
            // slot search.
            p.m_150109_().m_6836_(1, ModularClothingParts.create(coat, "lining", 8_500)); p.f_36095_.m_38946_(); mc.execute(() -> { phase = 25; ticks = 0; });
        }); return; }
        if (phase == 25 && mc.f_91080_ == null && mc.f_91074_.m_21205_().m_150930_(item("tool_weapon_toolkit").m_41720_()) && mc.f_91074_.m_21206_().m_150930_(item("raincoat_green").m_41720_()) && ticks > 10) {
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND); phase = 26; ticks = 0; return; }
        if (phase == 26 && mc.f_91080_ instanceof WeaponToolkitScreen && ticks > 8) { capture = "07-clothing-components"; phase = 27; ticks = 0; return; }
        if (phase == 27 && capture == null && captures == 7) { WeaponToolkitMenu menu = (WeaponToolkitMenu) mc.f_91074_.f_36096_;
            // The lining's row sets the button: if it is at index 3, the removal button is 6 and
            // phase 30 sends 7 to install.
            int row = menu.components().indexOf("lining"); if (row < 0) { fail("No clothing insulation in toolkit"); return; }
            mc.f_91072_.m_105208_(menu.f_38840_, row * 2); phase = 28; ticks = 0; return; }
        if (phase == 28 && mc.f_91080_ instanceof WeaponToolkitScreen && ((WeaponToolkitMenu) mc.f_91074_.f_36096_).status() == 1 && ticks > 8) {
            // GearParts.part on the client off-hand coat must be empty after removal.
            if (!GearParts.part(mc.f_91074_.m_21206_(), "lining").m_41619_()) { fail("Clothing removal not synchronized"); return; }
            capture = "08-clothing-lining-removed"; phase = 29; ticks = 0; return; }
        if (phase == 29 && capture == null && captures == 8) { Slot part = mc.f_91074_.f_36096_.f_38839_.stream().filter(s -> s.f_40218_ == mc.f_91074_.m_150109_() && s.m_150661_() == 1).findFirst().orElseThrow();
            mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, part.f_40219_, 0, ClickType.QUICK_MOVE, mc.f_91074_); phase = 30; ticks = 0; return; }
        if (phase == 30 && mc.f_91080_ instanceof WeaponToolkitScreen && !((WeaponToolkitMenu) mc.f_91074_.f_36096_).donor().m_41619_() && ticks > 8) { WeaponToolkitMenu menu = (WeaponToolkitMenu) mc.f_91074_.f_36096_; mc.f_91072_.m_105208_(menu.f_38840_, menu.components().indexOf("lining") * 2 + 1); phase = 31; ticks = 0; return; }
        if (phase == 31 && mc.f_91080_ instanceof WeaponToolkitScreen && ((WeaponToolkitMenu) mc.f_91074_.f_36096_).status() == 2 && ticks > 8) {
            // The coat's lining must now read the donor's 8,500.
            if (GearCondition.value(mc.f_91074_.m_21206_(), "lining") != 8_500) { fail("Clothing installation not synchronized"); return; }
            capture = "09-clothing-lining-installed"; phase = 32; ticks = 0; return; }
        if (phase == 32 && capture == null && captures == 9) { mc.f_91074_.m_6915_(); phase = 33; ticks = 0; return; }
        if (phase == 33 && mc.f_91080_ == null && ticks > 8) { phase = 90; mc.m_91092_().execute(() -> {
            ServerPlayer p = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_()); int salvage = 0;
            // Exactly one lining part at quality 2,000 must exist, the one taken off the coat. The
            // toolkit was replaced in phase 24, so its damage of 2 comes only from these two
            // operations.
            for (ItemStack s : p.m_150109_().f_35974_) if (s.m_150930_(item("part_clothing_lining").m_41720_()) && ModularWeaponParts.quality(s) == 2_000) salvage += s.m_41613_();
            if (salvage != 1 || GearCondition.value(p.m_21206_(), "lining") != 8_500 || p.m_21205_().m_41773_() != 2) { mc.execute(() -> fail("Clothing extraction/reassembly ownership mismatch")); return; }
            // finish runs on the client thread, like every other write to the shared statics.
            clothingVerified = true; mc.execute(WeaponToolkitLiveRegression::finish);
        }); }
    }

    /**
     * Meant to run after a screen renders, so the screenshot includes the finished frame; it does
     * nothing unless a capture is pending and one of the three tested screens is open.
     */
    public static void rendered() {
        if (!ENABLED || finished || capture == null || !(Minecraft.m_91087_().f_91080_ instanceof WeaponToolkitScreen
                || Minecraft.m_91087_().f_91080_ instanceof TechnicianRepairScreen
                || Minecraft.m_91087_().f_91080_ instanceof MerchantScreen)) return;
        try { Files.createDirectories(OUT); try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
            // captures is counted and capture cleared only after the file is written, which
            // unblocks the phase waiting on that count.
            image.m_85066_(OUT.resolve(capture + ".png")); } captures++; capture = null; }
        catch (Exception e) { fail("Screenshot failed: " + e.getMessage()); }
    }

    /**
     * Every failure ends the run at once. If the run has already finished, the error is still
     * added but the report is not rewritten.
     */
    private static void fail(String error) { errors.add(error); finish(); }

    /**
     * A second call does nothing. Both held key mappings are released so they do not stay pressed
     * once the run stops.
     */
    private static void finish() { if (finished) return; finished = true; Minecraft.m_91087_().f_91066_.f_92090_.m_7249_(false); Minecraft.m_91087_().f_91066_.f_92095_.m_7249_(false);
        // A pass needs no errors, all 9 captures and all three verified flags; report.json also
        // stores each flag on its own.
        try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("report.json"), new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("passed", errors.isEmpty() && captures == 9 && careVerified && tradeVerified && clothingVerified, "errors", errors, "captures", captures, "lightCare", careVerified, "nativeTrade", tradeVerified, "clothingParts", clothingVerified, "source", "Real Forge ScreenEvent renders and normal use/menu packets in copied world")));
        } catch (Exception e) { System.err.println(e); }
        // The same verdict is printed with a fixed marker so it can be found in the console
        // output, and then the client is shut down.
        System.out.println("TOOLKIT_LIVE_COMPLETE passed=" + (errors.isEmpty() && captures == 9 && careVerified && tradeVerified && clothingVerified) + " errors=" + errors); Minecraft.m_91087_().m_91395_(); }
}
