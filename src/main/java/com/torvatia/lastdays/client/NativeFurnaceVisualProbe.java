/*
 * Drives a scripted, client-side check of the mod's shared furnace menu: when the
 * lastdays.nativeFurnaceVisualProbe property is set, it stocks a garment's pockets, places three
 * machines and opens each one in turn. The client tick handler walks a numbered stage machine,
 * sending clicks and handing server work to the integrated server thread. The render handler saves
 * a screenshot and checks the synced state whenever a capture name is pending. Both handlers share
 * static flags: `waiting` pauses the ticks until a server callback returns, a non-null `capture`
 * pauses them until the next render, and `done` stops everything after `finish` writes result.txt.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.EquipmentStorageSlot;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.SurvivalFurnaceMenu;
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
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeFurnaceVisualProbe {
	private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeFurnaceVisualProbe");
	private static final Path OUT = Path
			.of(System.getProperty("lastdays.nativeFurnaceCaptureDir", "build/furnace-captures"));
	/**
	 * Indices 0, 1 and 2 hold the machines whose menus report kind 0, 1 and 2; `open` looks the
	 * position up by that kind.
	 */
	private static final BlockPos[] machines = new BlockPos[3];
	/**
	 * Counts every end-phase tick, including paused ones, so the probe gives up after 1800 ticks
	 * whatever stage it is stuck on.
	 */
	private static int elapsed;
	/**
	 * Ticks since the last stage step; each stage waits until this reaches 30.
	 */
	private static int ticks;
	private static int stage;
	private static int captures;
	private static boolean waiting;
	private static boolean done;
	private static String capture;

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (!ENABLED || done || event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// Counted before the readiness checks, so a server callback that never returns still ends
		// in a timeout.
		if (++elapsed > 1800) {
			finish("Timed out");
			return;
		}
		try {
			if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null
					|| waiting || capture != null) {
				return;
			}
			// Only runs when the last part of the world folder's normalized path is the fixture
			// name, because the probe clears the player's inventory and places blocks.
			if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName()
					.toString().equals("LastDays Native Search Fixture")) {
				throw new IllegalStateException("Refuses non-test world");
			}
			mc.f_91066_.f_92126_ = false;
			if (stage == 0) {
				mc.m_91268_().m_166447_(640, 480);
				// Divides by 240 and clamps to at least 1; a value of 480 gives 2, and anything
				// under 240 gives 1.
				mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
				mc.m_5741_();
				waiting = true;
				UUID uuid = mc.f_91074_.m_20148_();
				// Set up the player, a stocked garment and the three machines on the server thread
				mc.m_91092_().execute(() -> {
					try {
						IntegratedServer server = mc.m_91092_();
						ServerPlayer p = (server.m_6846_()).m_11259_(uuid);
						ServerLevel level = p.m_284548_();
						LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
						p.m_143403_(GameType.SURVIVAL);
						p.m_20331_(true);
						p.m_21153_(p.m_21233_());
						p.m_150109_().m_6211_();
						LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
								.orElseThrow(() -> new IllegalStateException("Missing player data"));
						// Empties every equipment slot so the only garment is the one added below.
						for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) {
							data.setExtraStack(i, ItemStack.f_41583_);
						}
						// Picks the clothing item with the most storage slots; `orElseThrow` fails
						// the probe if there is none.
						Item item = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get())
								.filter(entry -> entry instanceof InventoryClothingItem)
								.max(Comparator
										.comparingInt(entry -> ((InventoryClothingItem) entry).storageSlots()))
								.orElseThrow();
						InventoryClothingItem clothing = (InventoryClothingItem) item;
						ItemStack garment = new ItemStack(item);
						ItemStackInventory pockets = new ItemStackInventory(garment,
								clothing.storageSlots());
						// Stocks three pocket slots with 2, 3 and 1 items; the final checks count
						// exactly what the three smelts should leave.
						pockets.m_6836_(0, new ItemStack(Items.f_42579_, 2));
						pockets.m_6836_(1, new ItemStack(Items.f_42413_, 3));
						pockets.m_6836_(2, new ItemStack(Items.f_151050_));
						data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()),
								garment);
						Block[] blocks = { Blocks.f_50094_, Blocks.f_50619_, Blocks.f_50620_ };
						for (int i = 0; i < 3; i++) {
							// The machines sit at x offsets of -2, -3 and -4 from p.m_20183_(), in
							// the same order as `blocks`.
							machines[i] = p.m_20183_().m_7918_(-2 - i, 0, 0);
							level.m_7731_(machines[i], blocks[i].m_49966_(), 3);
						}
						p.m_5893_(level.m_8055_(machines[0]).m_60750_(level, machines[0]));
						if (!(p.f_36096_ instanceof SurvivalFurnaceMenu)) {
							throw new IllegalStateException("Native machine did not open shared menu");
						}
						// Stage, tick and wait state are changed only back on the client thread,
						// so the tick handler never sees a half-finished setup.
						mc.execute(() -> {
							stage = 1;
							ticks = 0;
							waiting = false;
						});
					} catch (Exception e) {
						mc.execute(() -> finish(e.toString()));
					}
				});
				return;
			}
			// A case that returns early skips the reset below, so once 30 ticks have passed a
			// waiting stage is checked again on every tick.
			if (++ticks < 30) {
				return;
			}
			if (stage == 19) {
				waiting = true;
				UUID uuid = mc.f_91074_.m_20148_();
				// Verify the final server-side state of the inventory and the machines
				mc.m_91092_().execute(() -> {
					try {
						ServerPlayer p = (mc.m_91092_().m_6846_()).m_11259_(uuid);
						ExtraInventoryMenu belongings = new ExtraInventoryMenu(-1, p.m_150109_());
						// Each of three `putOne` calls uses one item from the pocket stack of 3,
						// leaving 0; the two smelts from the stack of 2 give 2 results, and the
						// single item gives 1.
						if (belongings.countAvailable(Items.f_42580_) != 2
								|| belongings.countAvailable(Items.f_42416_) != 1
								|| belongings.countAvailable(Items.f_42413_) != 0) {
							throw new IllegalStateException("Server final machine contents mismatch");
						}
						// Every index from 6 through 35 of the player inventory must stay empty.
						for (int i = 6; i < 36; i++) {
							if (!p.m_150109_().m_8020_(i).m_41619_()) {
								throw new IllegalStateException("Hidden native inventory write");
							}
						}
						for (BlockPos pos : machines) {
							AbstractFurnaceBlockEntity machine = (AbstractFurnaceBlockEntity) p.m_284548_()
									.m_7702_(pos);
							// Input slot 0 and result slot 2 must be empty and RecipesUsed must
							// have no entries.
							if (!machine.m_8020_(0).m_41619_() || !machine.m_8020_(2).m_41619_()
									|| !machine.m_187482_().m_128469_("RecipesUsed").m_128456_()) {
								throw new IllegalStateException(
										"Native input/result/XP record not consumed");
							}
						}
						mc.execute(() -> finish(null));
					} catch (Exception e) {
						mc.execute(() -> finish(e.toString()));
					}
				});
				return;
			}
			// Steps run only while the shared machine menu is open; after stage 17 closes it, only
			// the stage 19 branch above still runs.
			if (!(mc.f_91074_.f_36096_ instanceof SurvivalFurnaceMenu menu)) {
				return;
			}
			switch (stage) {
			case 1 -> {
				capture = "01-furnace-pockets";
				stage = 2;
			}
			case 2 -> {
				putOne(Items.f_42579_, 0);
				putOne(Items.f_42413_, 1);
				stage = 3;
			}
			case 3 -> {
				capture = "02-furnace-burning";
				stage = 4;
			}
			case 4 -> {
				// Waits until result slot 2 holds the expected item before asking for the "ready"
				// capture.
				if (!menu.m_38853_(2).m_7993_().m_150930_(Items.f_42580_)) {
					return;
				}
				capture = "03-furnace-ready";
				stage = 5;
			}
			case 5 -> {
				// Shift-clicks the result out of slot 2 so it goes back into the player's storage.
				click(2, 0, ClickType.QUICK_MOVE);
				stage = 6;
			}
			// `open` leaves `stage` alone; the server callback sets it to 7, and `waiting` holds
			// the ticks off until then.
			case 6 -> open(1, 7);
			case 7 -> {
				putOne(Items.f_42579_, 0);
				putOne(Items.f_42413_, 1);
				stage = 8;
			}
			case 8 -> {
				capture = "04-smoker-burning";
				stage = 9;
			}
			case 9 -> {
				if (!menu.m_38853_(2).m_7993_().m_150930_(Items.f_42580_)) {
					return;
				}
				capture = "05-smoker-ready";
				stage = 10;
			}
			case 10 -> {
				click(2, 0, ClickType.QUICK_MOVE);
				stage = 11;
			}
			case 11 -> {
				// Halves the setting with a floor of 1, so 2 becomes 1 and 1 stays 1.
				mc.f_91066_.m_231928_().m_231514_(
						Math.max(1, mc.f_91066_.m_231928_().m_231551_().intValue() / 2));
				mc.m_5741_();
				open(2, 12);
			}
			case 12 -> {
				putOne(Items.f_151050_, 0);
				putOne(Items.f_42413_, 1);
				stage = 13;
			}
			case 13 -> {
				capture = "06-blast-burning";
				stage = 14;
			}
			case 14 -> {
				if (!menu.m_38853_(2).m_7993_().m_150930_(Items.f_42416_)) {
					return;
				}
				capture = "07-blast-ready";
				stage = 15;
			}
			case 15 -> {
				click(2, 0, ClickType.QUICK_MOVE);
				stage = 16;
			}
			case 16 -> {
				capture = "08-final-belongings";
				stage = 17;
			}
			case 17 -> {
				mc.f_91074_.m_6915_();
				// Goes straight to the server-side final check at stage 19.
				stage = 19;
			}
			default -> throw new IllegalStateException("Unknown stage");
			}
			ticks = 0;
		} catch (Exception e) {
			finish(e.toString());
		}
	}

	/**
	 * Uses the last matching pocket slot in the menu, because the loop keeps overwriting `index`
	 * instead of stopping at the first match.
	 */
	private static void putOne(Item item, int target) {
		Minecraft mc = Minecraft.m_91087_();
		int index = -1;
		for (Slot slot : mc.f_91074_.f_36096_.f_38839_) {
			if (slot instanceof EquipmentStorageSlot && slot.m_7993_().m_150930_(item)) {
				index = slot.f_40219_;
			}
		}
		if (index < 0) {
			throw new IllegalStateException("No visible pocket material: " + item);
		}
		// Left-click picks up the whole stack, right-click on the target puts down one item, and
		// the second left-click returns the rest to the same pocket.
		click(index, 0, ClickType.PICKUP);
		click(target, 1, ClickType.PICKUP);
		click(index, 0, ClickType.PICKUP);
	}

	private static void click(int slot, int button, ClickType type) {
		Minecraft mc = Minecraft.m_91087_();
		mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, slot, button, type, mc.f_91074_);
	}

	/**
	 * Opens machine `kind` on the server thread, checks the menu's kind matches, then moves on to
	 * stage `next`; any failure ends the probe.
	 */
	private static void open(int kind, int next) {
		Minecraft mc = Minecraft.m_91087_();
		waiting = true;
		UUID uuid = mc.f_91074_.m_20148_();
		mc.m_91092_().execute(() -> {
			try {
				ServerPlayer p = (mc.m_91092_().m_6846_()).m_11259_(uuid);
				ServerLevel level = p.m_284548_();
				p.m_5893_(level.m_8055_(machines[kind]).m_60750_(level, machines[kind]));
				AbstractContainerMenu activeMenu = p.f_36096_;
				if (!(activeMenu instanceof SurvivalFurnaceMenu menu) || menu.kind() != kind) {
					throw new IllegalStateException("Wrong native machine menu");
				}
				mc.execute(() -> {
					waiting = false;
					stage = next;
					ticks = 0;
				});
			} catch (Exception e) {
				mc.execute(() -> finish(e.toString()));
			}
		});
	}

	@SubscribeEvent
	public static void render(ScreenEvent.Render.Post event) {
		// Runs only while a capture is pending, so each name set by the tick handler leads to one
		// screenshot.
		if (!ENABLED || done || capture == null) {
			return;
		}
		try {
			Minecraft mc = Minecraft.m_91087_();
			if (!(mc.f_91074_.f_36096_ instanceof SurvivalFurnaceMenu menu)) {
				throw new IllegalStateException("Wrong machine screen");
			}
			// A "burning" capture needs the lit flag and positive cooking and burning progress,
			// which shows the client got live values.
			if (capture.endsWith("burning") && (!menu.isLit() || menu.cookingProgress() <= 0
					|| menu.burningProgress() <= 0)) {
				throw new IllegalStateException("Live native progress not synchronized");
			}
			// `&&` binds tighter than `||`, so this fails when a smoker capture shows a kind other
			// than 1 or a blast capture shows a kind other than 2.
			if (capture.contains("smoker") && menu.kind() != 1 || capture.contains("blast") && menu.kind() != 2) {
				throw new IllegalStateException("Machine kind not synchronized");
			}
			// The final belongings capture checks the client-side counts, 2 and 1, against what
			// the server check at stage 19 expects.
			if (capture.startsWith("08")
					&& (menu.personalInventory().countAvailable(Items.f_42580_) != 2
							|| menu.personalInventory().countAvailable(Items.f_42416_) != 1)) {
				throw new IllegalStateException("Client cooked contents not synchronized");
			}
			event.getGuiGraphics().m_280262_();
			Files.createDirectories(OUT);
			try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
				image.m_85066_(OUT.resolve(capture + ".png"));
			}
			captures++;
			// Clearing the name lets the tick handler go on to the next stage.
			capture = null;
		} catch (Exception e) {
			finish(e.toString());
		}
	}

	/**
	 * Called once with null on success, or with a message on the first error; setting `done` first
	 * stops both handlers.
	 */
	private static void finish(String error) {
		done = true;
		try {
			Files.createDirectories(OUT);
			Files.writeString(OUT.resolve("result.txt"),
					"captures=" + captures + "\n" + (error == null ? "PASS" : "FAIL: " + error)
							+ "\nStaged real furnace/smoker/blast processing in disposable world; not survival route.\n");
		} catch (Exception ignored) {
		}
		Minecraft.m_91087_().m_91395_();
	}
}
