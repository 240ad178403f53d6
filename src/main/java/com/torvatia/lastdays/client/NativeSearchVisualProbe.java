/*
 * Runs a staged visual check of the storage screen, driven one client tick at a time and active
 * only when a system property is set. Stage 0 builds a fixture on the integrated server: pocketed
 * garments, a filled double chest and an item dropped on the player. It then opens the chest and
 * hands control back to the client thread. Later stages alternate between a menu click or setting
 * change and a named capture request. The render handler consumes each request by checking the
 * menu state, saving a PNG and sampling empty-slot pixels. finish records PASS or FAIL.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.StorageBlockScreen;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.EquipmentStorageSlot;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ExtraInventorySlot;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.WorldContainerMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeSearchVisualProbe {
	/**
	 * Read once when the class loads; while false, every handler returns at once.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeSearchVisualProbe");
	private static final Path OUT = Path.of(System.getProperty("lastdays.nativeSearchCaptureDir", "build/search-captures"));
	/**
	 * Ticks since the chest screen opened or the last step ran; each step waits until this reaches
	 * 30.
	 */
	private static int ticks = 0;
	/**
	 * Counts every END-phase tick while enabled, for the overall timeout.
	 */
	private static int elapsed = 0;
	private static int stage = 0;
	/**
	 * Counts only the PNGs that passed every check in rendered.
	 */
	private static int captures = 0;
	/**
	 * True while the server-side fixture task is pending, so the tick handler does nothing until
	 * that task posts back.
	 */
	private static boolean waiting = false;
	private static boolean done = false;
	/**
	 * Name of the pending capture, set by tick and cleared by rendered; while non-null, tick does
	 * not advance.
	 */
	private static String capture = null;

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Only the END phase counts, so each client tick advances the sequence at most once.
		if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		elapsed++;
		// 1800 ticks is 90 seconds at the standard 20 ticks per second.
		if (elapsed > 1800) {
			finish("Timed out");
			return;
		}
		try {
			if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null || waiting || capture != null) return;
			// The world folder must carry the fixture's name; otherwise the exception reaches the
			// catch below and finish records FAIL.
			if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString().equals("LastDays Native Search Fixture")) throw new IllegalStateException("Refuses non-test world");
			mc.f_91066_.f_92126_ = false;
			if (stage == 0) {
				mc.m_91268_().m_166447_(640, 480);
				mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
				mc.m_5741_();
				// Set before scheduling so later ticks return early until the server task
				// finishes.
				waiting = true;
				UUID id = mc.f_91074_.m_20148_();
				// The fixture is built on the server thread, and its outcome is posted back
				// through mc.execute so the static fields change only on the client thread.
				mc.m_91092_().execute(() -> {
					try {
						IntegratedServer server = mc.m_91092_();
						ServerPlayer p = server.m_6846_().m_11259_(id);
						ServerLevel level = p.m_284548_();
						LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
						p.m_143403_(GameType.SURVIVAL);
						p.m_20331_(true);
						LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No data"));
						for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) data.setExtraStack(i, ItemStack.f_41583_);
						p.m_150109_().m_6211_();
						TreeMap<Integer, Item> selected = new TreeMap<>();
						// Keeps one garment per first equipment slot of its type, preferring more
						// storage slots; a later item with 4 slots loses to an earlier one with 6,
						// and ties keep the earlier one. A negative slot is skipped.
						for (var entry : LDItems.ITEMS_BY_NAME.values()) if (entry.get() instanceof InventoryClothingItem clothing && clothing.storageSlots() > 0) {
							int slot = EquipmentSlotCatalog.firstSlotOfType(clothing.slotType());
							Item prior = selected.get(slot);
							if (slot >= 0 && (prior == null || ((InventoryClothingItem) prior).storageSlots() < clothing.storageSlots())) selected.put(slot, clothing);
						}
						// Two distinct keys make firstKey and lastKey differ, so the 3-stack and
						// the 6-stack go into different garments.
						if (selected.size() < 2) throw new IllegalStateException("Not enough distinct pocket carriers");
						for (var entry : selected.entrySet()) {
							ItemStack garment = new ItemStack(entry.getValue());
							ItemStackInventory pockets = new ItemStackInventory(garment, ((InventoryClothingItem) entry.getValue()).storageSlots());
							if (entry.getKey().equals(selected.firstKey())) pockets.m_6836_(0, new ItemStack(Items.f_42417_, 3));
							// The 6-stack sits in the last pocket slot, so it only appears once
							// the pockets are scrolled to the bottom, as capture 05 checks.
							if (entry.getKey().equals(selected.lastKey())) pockets.m_6836_(pockets.m_6643_() - 1, new ItemStack(Items.f_42417_, 6));
							data.setExtraStack(entry.getKey(), garment);
						}
						BlockPos pos = p.m_20183_().m_7918_(2, 0, 0);
						ChestBlock chest = (ChestBlock) Blocks.f_50087_;
						BlockState left = chest.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.NORTH).m_61124_(ChestBlock.f_51479_, ChestType.LEFT);
						BlockState right = left.m_61124_(ChestBlock.f_51479_, ChestType.RIGHT);
						level.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
						level.m_7731_(pos.m_122029_().m_7494_(), Blocks.f_50016_.m_49966_(), 3);
						level.m_7731_(pos, left, 3);
						level.m_7731_(pos.m_122029_(), right, 3);
						Container storage = ChestBlock.m_51511_(chest, level.m_8055_(pos), level, pos, false);
						if (storage == null || storage.m_6643_() != 54) throw new IllegalStateException("Fixture double chest did not join");
						storage.m_6211_();
						// Slots 0 and 27 begin the two 27-slot pages, and 53 ends the second page.
						// rendered expects 5 at page 0 slot 0 with slot 26 empty, and 7 plus the
						// third item on page 1.
						storage.m_6836_(0, new ItemStack(Items.f_42410_, 5));
						storage.m_6836_(27, new ItemStack(Items.f_42415_, 7));
						storage.m_6836_(53, new ItemStack(Items.f_42616_, 4));
						// The 2-stack dropped at the player's position is looked for later in the
						// non-chest slots as evidence that it was picked up.
						ItemEntity found = new ItemEntity(level, p.m_20185_(), p.m_20186_(), p.m_20189_(), new ItemStack(Items.f_42416_, 2));
						found.m_32061_();
						found.m_6123_(p);
						p.m_5893_(chest.m_7246_(level.m_8055_(pos), level, pos));
						mc.execute(() -> {
							stage = 1;
							ticks = 0;
							waiting = false;
						});
					} catch (Exception failure) {
						mc.execute(() -> finish(failure.toString()));
					}
				});
				return;
			}
			if (!(mc.f_91080_ instanceof StorageBlockScreen)) return;
			// Each step waits 30 ticks so the screen and synced slots settle before the next
			// action.
			if (++ticks < 30) return;
			// Odd stages request a capture and even stages act. The clicks in stages 2 and 4 must
			// leave page 1 shown for capture 02 and page 0 for 03, as rendered requires. Stage 12
			// ends with PASS.
			switch (stage) {
				case 1: capture = "01-native-small-first"; stage = 2; break;
				case 2: mc.f_91072_.m_105208_(mc.f_91074_.f_36096_.f_38840_, 33); stage = 3; break;
				case 3: capture = "02-native-small-second"; stage = 4; break;
				case 4: mc.f_91072_.m_105208_(mc.f_91074_.f_36096_.f_38840_, 32); stage = 5; break;
				case 5: capture = "03-native-small-return"; stage = 6; break;
				case 6:
					// Halves the current value with a floor of 1: 4 becomes 2, and 1 stays 1.
					mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2));
					mc.m_5741_();
					stage = 7;
					break;
				case 7: capture = "04-native-large-first"; stage = 8; break;
				case 8:
					var menu = (WorldContainerMenu) mc.f_91074_.f_36096_;
					if (menu.storageMaxScrollRows() == 0) throw new IllegalStateException("No garment scroll fixture");
					// Adding the maximum row count to the base id must leave
					// storageScrollRowOffset at that maximum, as rendered checks for capture 05;
					// stage 10 clicks the base id alone.
					mc.f_91072_.m_105208_(menu.f_38840_, ExtraInventoryMenu.SCROLL_BUTTON_BASE + menu.storageMaxScrollRows());
					stage = 9;
					break;
				case 9: capture = "05-pockets-bottom"; stage = 10; break;
				case 10: mc.f_91072_.m_105208_(mc.f_91074_.f_36096_.f_38840_, ExtraInventoryMenu.SCROLL_BUTTON_BASE); stage = 11; break;
				case 11: capture = "06-pockets-return"; stage = 12; break;
				default: finish(null); return;
			}
			ticks = 0;
		} catch (Exception e) {
			finish(e.toString());
		}
	}

	@SubscribeEvent
	public static void rendered(ScreenEvent.Render.Post event) {
		// Runs after the screen has drawn, so the saved frame shows the state produced by the last
		// step.
		if (!ENABLED || done || capture == null) return;
		try {
			Minecraft mc = Minecraft.m_91087_();
			if (!(mc.f_91074_.f_36096_ instanceof WorldContainerMenu menu) || menu.externalSlotCount() != 27 || menu.externalPages() != 2 || menu.storageSlotCount() < 1) throw new IllegalStateException("Expected native double chest and garment missing");
			boolean second = capture.startsWith("02");
			// For capture 02, slot 0 must hold 7 of the page-two item and slot 26 the third item;
			// otherwise slot 0 holds 5 and slot 26 is empty.
			if (menu.externalPage() != (second ? 1 : 0) || !menu.m_38853_(0).m_7993_().m_150930_(second ? Items.f_42415_ : Items.f_42410_) || menu.m_38853_(0).m_7993_().m_41613_() != (second ? 7 : 5) || (second ? !menu.m_38853_(26).m_7993_().m_150930_(Items.f_42616_) : !menu.m_38853_(26).m_7993_().m_41619_())) throw new IllegalStateException("Native page slot synchronization failed: " + capture);
			boolean bottom = capture.startsWith("05");
			boolean iron = false, gold = false;
			// Indexes from 27 on lie outside the shown chest page; gold must be 6 at the bottom
			// capture and 3 otherwise.
			for (int i = 27; i < menu.f_38839_.size(); i++) {
				if (menu.m_38853_(i).m_7993_().m_150930_(Items.f_42416_) && menu.m_38853_(i).m_7993_().m_41613_() == 2) iron = true;
				if (menu.m_38853_(i).m_7993_().m_150930_(Items.f_42417_) && menu.m_38853_(i).m_7993_().m_41613_() == (bottom ? 6 : 3)) gold = true;
			}
			// The pickup check is skipped only for the bottom capture, which instead requires the
			// scroll offset to equal the maximum.
			if (!gold || (bottom ? false : !iron) || (bottom && menu.storageScrollRowOffset() != menu.storageMaxScrollRows())) throw new IllegalStateException("Pocket scroll or ground pickup synchronization failed: " + capture);
			event.getGuiGraphics().m_280262_();
			Files.createDirectories(OUT);
			// The PNG is written before the pixel checks, so a failing frame stays on disk for
			// inspection.
			try (NativeImage img = Screenshot.m_92279_(mc.m_91385_())) {
				img.m_85066_(OUT.resolve(capture + ".png"));
				StorageBlockScreen<?> screen = (StorageBlockScreen<?>) event.getScreen();
				double scale = mc.m_91268_().m_85449_();
				// Every visible empty slot must sample as a light pixel at its centre in the captured frame
				for (Slot slot : menu.f_38839_) {
					if (slot.m_6657_()
							|| slot instanceof ExtraInventorySlot
							|| slot instanceof EquipmentStorageSlot && !menu.isStorageSlotActive(slot.m_150661_())) continue;
					// Slot coordinates plus 8 give the centre in GUI units, then scale converts to
					// pixels: guiLeft 100, slot x 8, scale 2 gives 232.
					int px = (int) ((screen.getGuiLeft() + slot.f_40220_ + 8) * scale);
					int py = (int) ((screen.getGuiTop() + slot.f_40221_ + 8) * scale);
					int color = img.m_84985_(px, py);
					// Each of the low three bytes must be at least 40: 0xFF8B8B8B passes, and
					// 0xFF202020 fails.
					if ((color & 0xff) < 40 || ((color >> 8) & 0xff) < 40 || ((color >> 16) & 0xff) < 40) {
						throw new IllegalStateException("Empty slot invisible in actual framebuffer: index=" + slot.f_40219_ + " at=" + px + "," + py + " color=" + Integer.toHexString(color));
					}
				}
			}
			captures++;
			// Clearing the request lets the tick handler move to the next stage.
			capture = null;
		} catch (Exception e) {
			finish(e.toString());
		}
	}

	private static void finish(String error) {
		// Latched first so neither handler runs again, even if writing the result fails.
		done = true;
		try {
			Files.createDirectories(OUT);
			// A null error means every stage finished; write failures are swallowed so the final
			// client call still runs.
			Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n" + (error == null ? "PASS" : "FAIL: " + error) + "\nStaged search window in disposable copied world, not a route playtest.\n");
		} catch (Exception ignored) {
		}
		Minecraft.m_91087_().m_91395_();
	}
}
