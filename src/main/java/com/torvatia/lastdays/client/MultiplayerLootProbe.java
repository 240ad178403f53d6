/*
 * Runs a two-client loot race against one generated city storage block, driven one tick at a time
 * by tick() through a numbered phase field. The clients are a host that owns the integrated server
 * and a guest, and they coordinate only through JSON files in a shared directory. Server-side
 * checks run as tasks on the server thread through server(), and their results come back through
 * client(), so client-side state is only changed on the client thread. The host then audits that
 * the item totals (with tags) across both players and the container are unchanged. verifyReload
 * later checks in a fresh process that the audited state was saved.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MultiplayerLootProbe {
	/**
	 * Block position of the contested container; phase 0 places the two players at x 602, beside
	 * it at z 30 and z 31.
	 */
	static final BlockPos TARGET = new BlockPos(603, 69, 30);
	private static Path out;
	private static String role;
	/**
	 * Current step of the state machine; next() sets it and resets ticks, so each wait below
	 * counts ticks from the moment its phase began.
	 */
	private static int phase;
	private static int ticks;
	private static int slot;
	private static long goAt;
	private static long cycle;
	private static boolean prepared;
	private static boolean finished;
	/**
	 * Combined tagged item counts for both players plus the container, taken before the race and
	 * compared with a fresh count after it.
	 */
	private static Map<String, Integer> initialAll;
	/**
	 * Fingerprints of the nine container slots as this client saw them once the menu opened, used
	 * to check that host, guest and server agree.
	 */
	private static List<String> beforeSlots;
	/**
	 * Audit entries collected by the host in insertion order; only touched inside client()
	 * callbacks.
	 */
	private static final Map<String, Object> result = new LinkedHashMap<>();
	private static Consumer<Map<String, Object>> success;
	private static Consumer<String> failure;
	private MultiplayerLootProbe() {}

	/**
	 * Called every client tick; it stores the caller's role, directory and callbacks each time,
	 * and once finished is set it returns at once. Any exception thrown by a phase goes to fail.
	 */
	public static void tick(String name, Path directory, Consumer<Map<String, Object>> done, Consumer<String> failed) {
		if (finished) return;
		role = name; out = directory; success = done; failure = failed;
		try { advance(); } catch (Exception error) { fail(error.toString()); }
	}

	private static void advance() throws Exception {
		Minecraft mc = Minecraft.m_91087_();
		// The limit applies per phase because next() resets ticks, so no single phase may wait
		// 1800 ticks or more.
		ticks++; require(ticks < 1800, "Loot probe timed out at " + role + " phase " + phase);
		if (phase == 0) {
			mc.m_91152_(null); mc.f_91066_.f_92090_.m_7249_(false);
			// The prepared flag keeps the host from queueing the setup task again on the ticks
			// before its callback moves the phase to 1.
			if (role.equals("host") && !prepared) {
				prepared = true;
				server(() -> {
					IntegratedServer game = mc.m_91092_();
					ServerLevel world = game.m_129783_(); world.m_46745_(TARGET);
					BlockEntity found = world.m_7702_(TARGET);
					require(found instanceof StorageBlockEntity tile && tile.isWorldContainer(), "Existing generated city container required");
					BlockPos hostSpot = new BlockPos(602, 69, 30), guestSpot = new BlockPos(602, 69, 31);
					require(SpawnSafety.safeAt(world, hostSpot) && SpawnSafety.safeAt(world, guestSpot), "Native city standing positions obstructed");
					for (ServerPlayer player : game.m_6846_().m_11314_()) {
						// A player named LDHost is moved to hostSpot, and every other connected
						// player is moved to guestSpot.
						BlockPos feet = player.m_36316_().getName().equals("LDHost") ? hostSpot : guestSpot;
						LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing player data"));
						// Each of the EQUIPMENT_SLOT_COUNT extra stacks in the player data must be
						// empty, or the probe stops.
						require(IntStream.range(0, LastDaysPlayerData.EQUIPMENT_SLOT_COUNT).allMatch(i -> data.getExtraStack(i).m_41619_()), "Probe expects no hidden equipment");
						player.m_8999_(world, feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 0.0F, 0.0F);
					}
					// The positioned file is written only after the moves, and the guest does not
					// leave phase 0 until that file exists.
					client(() -> { write("loot-positioned.json", Map.of("target", List.of(TARGET.m_123341_(), TARGET.m_123342_(), TARGET.m_123343_()))); next(1); });
				});
			} else if (role.equals("guest") && Files.isRegularFile(out.resolve("loot-positioned.json"))) next(1);
		} else if (phase == 1 && ticks > 40 && mc.f_91074_.m_20238_(Vec3.m_82512_(TARGET)) < 16.0 && mc.f_91073_.m_46805_(TARGET)) {
			VoxelShape shape = mc.f_91073_.m_8055_(TARGET).m_60808_(mc.f_91073_, TARGET);
			// The aim point is the block corner plus the centre of the shape's bounds; for a full
			// cube with centre (0.5, 0.5, 0.5) that is (603.5, 69.5, 30.5).
			Vec3 point = Vec3.m_82528_(TARGET).m_82549_(shape.m_83215_().m_82399_());
			// Extends the ray 0.2 past the aim point along the eye-to-point direction, so the
			// trace ends just inside the shape and does not stop short of it.
			Vec3 end = point.m_82549_(point.m_82546_(mc.f_91074_.m_146892_()).m_82541_().m_82490_(0.2));
			BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(mc.f_91074_.m_146892_(), end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.f_91074_));
			// The trace must hit TARGET itself, with the hit compared against 20.25, which is 4.5
			// squared; anything else in the way fails the probe.
			require(hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(TARGET) && hit.m_82450_().m_82557_(mc.f_91074_.m_146892_()) < 20.25, "Natural container not visible/reachable");
			// The real hit result is handed to the client game-mode object together with the main
			// hand, and phase 2 then waits for the resulting storage menu.
			mc.f_91072_.m_233732_(mc.f_91074_, InteractionHand.MAIN_HAND, hit); next(2);
		} else if (phase == 2 && ticks > 30 && mc.f_91074_.f_36096_ instanceof StorageBlockMenu) {
			// Waits more than 30 ticks with a StorageBlockMenu open so the slot contents have
			// arrived before they are fingerprinted.
			beforeSlots = slots(); MultiplayerSettingsLiveRegression.capture(role + "-loot-before");
			write(role + "-loot-open.json", Map.of("slots", beforeSlots, "menu", mc.f_91074_.f_36096_.f_38840_)); next(3);
		} else if (phase == 3) {
			if (role.equals("host") && Files.isRegularFile(out.resolve("guest-loot-open.json"))) {
				// The host compares its own view of the slots with the guest's open file before
				// any click is scheduled.
				require(beforeSlots.equals(strings(read("guest-loot-open.json").getAsJsonArray("slots"))), "Clients disagree before concurrent click");
				// Phase 4 has no branch, so the host idles there until the server task's callback
				// moves it to phase 5; this keeps phase 3 from starting the task a second time.
				next(4);
				server(() -> {
					ServerLevel world = mc.m_91092_().m_129783_();
					StorageBlockEntity tile = (StorageBlockEntity) world.m_7702_(TARGET);
					ServerPlayer host = player("LDHost"), guest = player("LDGuest");
					// Both server-side menus must hold the very same inventory object as the block
					// entity (a reference comparison), so both clicks race on one container.
					require(host.f_36096_ instanceof StorageBlockMenu && guest.f_36096_ instanceof StorageBlockMenu && host.f_36096_.m_38853_(0).f_40218_ == tile.inventory() && guest.f_36096_.m_38853_(0).f_40218_ == tile.inventory(), "Both real menus must share the same natural inventory");
					slot = -1;
					// Picks the first non-empty slot among 0 to 8; if all nine are empty, slot
					// stays -1 and the next check stops the probe.
					for (int i = 0; i < 9; i++) if (!tile.inventory().m_8020_(i).m_41619_()) { slot = i; break; }
					require(slot >= 0, "Natural container has no loot; no reroll allowed");
					ItemStack stack = tile.inventory().m_8020_(slot).m_41777_(); cycle = tile.lootCycle();
					// The server's own slot fingerprints must match what the host's menu showed.
					initialAll = combined(tile); List<String> baselineSlots = serverSlots(tile); require(baselineSlots.equals(beforeSlots), "Server differs from native menus");
					client(() -> {
						result.put("initialAllWithTags", initialAll); result.put("initialSlots", baselineSlots); result.put("contestedSlot", slot); result.put("contestedStack", fingerprint(stack)); result.put("initialCycle", cycle); result.put("sameServerInventory", true);
						// The click time is set 2000 ms ahead in wall-clock milliseconds, giving
						// the guest time to read loot-go.json before both clients fire.
						goAt = System.currentTimeMillis() + 2_000; write("loot-go.json", Map.of("slot", slot, "atMillis", goAt)); next(5);
					});
				});
			} else if (role.equals("guest") && Files.isRegularFile(out.resolve("loot-go.json"))) {
				// The guest takes the slot and the time from the host's file, so both clients
				// click the same slot at the same wall-clock moment.
				JsonObject go = read("loot-go.json"); slot = go.get("slot").getAsInt(); goAt = go.get("atMillis").getAsLong(); next(5);
			}
		} else if (phase == 5 && System.currentTimeMillis() >= goAt) {
			require(mc.f_91074_.f_36096_ instanceof StorageBlockMenu, "Native storage menu closed before race");
			// The contested slot must still show the fingerprint recorded at open, so the click
			// races on the starting stack.
			require(fingerprint(mc.f_91074_.f_36096_.m_38853_(slot).m_7993_()).equals(beforeSlots.get(slot)), "Contested native stack changed before scheduled attempt");
			long sent = System.currentTimeMillis();
			// A QUICK_MOVE click on the contested slot goes through the client's real menu path,
			// tagged with the menu's id, as a player shift-click would.
			mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, slot, 0, ClickType.QUICK_MOVE, mc.f_91074_);
			write(role + "-loot-click.json", Map.of("slot", slot, "sentMillis", sent, "menu", mc.f_91074_.f_36096_.f_38840_)); next(6);
		} else if (phase == 6 && ticks > 60) {
			// After 60 ticks the contested slot must read empty on each client, whichever client's
			// click the server applied.
			require(mc.f_91074_.f_36096_ instanceof StorageBlockMenu && mc.f_91074_.f_36096_.m_38853_(slot).m_7993_().m_41619_(), "Native contested slot not reconciled");
			MultiplayerSettingsLiveRegression.capture(role + "-loot-after"); next(61);
		} else if (phase == 61 && ticks > 10) {
			// Slots and inventory are recorded before the menu is closed; the host later compares
			// them with the server's state after both closes.
			List<String> remaining = slots(); Map<String, Integer> inventory = clientInventory(); mc.f_91074_.m_6915_();
			write(role + "-loot-closed.json", Map.of("remainingSlots", remaining, "inventoryWithTags", inventory)); next(7);
		} else if (phase == 7 && role.equals("host") && Files.isRegularFile(out.resolve("guest-loot-closed.json")) && ticks > 40) {
			// Moving to phase 8 before queueing the audit keeps later ticks from starting it
			// again, since phase 8 has no branch.
			next(8);
			server(() -> {
				IntegratedServer game = mc.m_91092_(); ServerPlayer host = player("LDHost"), guest = player("LDGuest");
				StorageBlockEntity tile = (StorageBlockEntity) game.m_129783_().m_7702_(TARGET);
				// Each player's open menu must again be the same object as their other menu field,
				// showing that both close packets were processed.
				require(host.f_36096_ == host.f_36095_ && guest.f_36096_ == guest.f_36095_, "Native close packets not processed");
				Map<String, Integer> finalAll = combined(tile);
				// Equal tagged totals across both players and the container mean the race neither
				// copied nor lost items.
				require(finalAll.equals(initialAll), "Combined quantities or NBT duplicated/lost during race");
				require(tile.lootCycle() == cycle, "Occupied container unexpectedly refreshed");
				JsonObject hostClosed = read("host-loot-closed.json"), guestClosed = read("guest-loot-closed.json");
				List<String> remaining = serverSlots(tile);
				require(remaining.equals(strings(hostClosed.getAsJsonArray("remainingSlots"))) && remaining.equals(strings(guestClosed.getAsJsonArray("remainingSlots"))), "Native menus disagreed after race");
				Map<String, Integer> hostInventory = SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(host), true), guestInventory = SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(guest), true);
				require(hostInventory.equals(counts(hostClosed.getAsJsonObject("inventoryWithTags"))) && guestInventory.equals(counts(guestClosed.getAsJsonObject("inventoryWithTags"))), "Predicted client inventory did not reconcile");
				long sentHost = read("host-loot-click.json").get("sentMillis").getAsLong(), sentGuest = read("guest-loot-click.json").get("sentMillis").getAsLong();
				// The two clicks' recorded send times must be within 250 ms of each other, or the
				// race is not counted as concurrent.
				require(Math.abs(sentHost - sentGuest) <= 250, "Clicks were not concurrent within 250ms");
				// These two server calls run after the close checks and before the audit file that
				// verifyReload later reads back.
				game.m_6846_().m_11302_(); game.m_195514_(false, true, true);
				client(() -> {
					result.put("finalAllWithTags", finalAll); result.put("finalSlots", remaining); result.put("hostInventoryWithTags", hostInventory); result.put("guestInventoryWithTags", guestInventory);
					result.put("finalCycle", cycle); result.put("clickDifferenceMillis", Math.abs(sentHost - sentGuest)); result.put("savedAfterNativeClose", true); result.put("fixtureTeleport", true); result.put("target", List.of(TARGET.m_123341_(), TARGET.m_123342_(), TARGET.m_123343_())); result.put("passed", true);
					write("loot-audit.json", result); next(9);
				});
			});
		} else if (phase == 7 && role.equals("guest") && Files.isRegularFile(out.resolve("loot-audit.json"))) {
			// The guest ends with a pass only if the host's audit recorded one; a host failure
			// stops the guest here.
			JsonObject audit = read("loot-audit.json"); require(audit.get("passed").getAsBoolean(), "Server loot audit failed");
			finish(Map.of("passed", true, "nativeMenuReconciled", true, "nativeCloseSent", true));
		} else if (phase == 9 && Files.isRegularFile(out.resolve("guest-result.json"))) finish(result);
	}

	/**
	 * Runs its checks on the server thread against host-result.json from the earlier run, then
	 * compares the live client inventory on the client thread; each failure is reported on the
	 * client thread.
	 */
	public static void verifyReload(Path directory, Consumer<Map<String, Object>> done, Consumer<String> failed) {
		Minecraft mc = Minecraft.m_91087_();
		mc.m_91092_().execute(() -> {
			try {
				JsonObject prior = JsonParser.parseString(Files.readString(directory.resolve("host-result.json"))).getAsJsonObject();
				require(prior.get("passed").getAsBoolean(), "Prior native pair required"); JsonObject audit = prior.getAsJsonObject("loot"); require(audit.get("passed").getAsBoolean(), "Prior native loot audit required");
				IntegratedServer game = mc.m_91092_(); ServerLevel world = game.m_129783_();
				require(world.m_7328_() == 0L && world.m_46805_(TARGET), "Saved city container must load naturally with owner");
				StorageBlockEntity tile = (StorageBlockEntity) world.m_7702_(TARGET);
				require(tile != null && tile.isWorldContainer() && tile.lootCycle() == audit.get("finalCycle").getAsLong(), "Saved container origin/cycle changed");
				require(serverSlots(tile).equals(strings(audit.getAsJsonArray("finalSlots"))), "Saved container rerolled or lost remaining stacks");
				ServerPlayer host = game.m_6846_().m_11255_("LDHost");
				Map<String, Integer> hostInventory = SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(host), true);
				require(hostInventory.equals(counts(audit.getAsJsonObject("hostInventoryWithTags"))), "Owner inventory/NBT changed on reload");
				// The guest is not connected here, so its saved player file, named by the
				// guestUuid from the prior result, is read and parsed directly.
				Path guestFile = game.m_129843_(LevelResource.f_78176_).resolve(prior.get("guestUuid").getAsString() + ".dat");
				CompoundTag guestData = NbtIo.m_128937_(guestFile.toFile());
				// Tag type 10 is the NBT compound type; each entry is turned back into an
				// ItemStack so it can be counted the same way as a live inventory.
				ArrayList<ItemStack> guestStacks = new ArrayList<>(); for (Tag row : guestData.m_128437_("Inventory", 10)) guestStacks.add(ItemStack.m_41712_((CompoundTag) row));
				Map<String, Integer> guestInventory = SurvivalDeathLiveRegression.count(guestStacks, true);
				require(guestInventory.equals(counts(audit.getAsJsonObject("guestInventoryWithTags"))), "Disconnected guest inventory/NBT not persisted");
				// The world's thirst rate rule must read 5 and the destruction rule must be off
				// after the restart.
				require(LastDaysRules.rules(world).m_46215_(LastDaysRules.THIRST_RATE) == 5 && !LastDaysRules.destruction(world), "Native world rules lost on restart");
				Map<String, Object> proof = Map.of("passed", true, "savedSlots", serverSlots(tile), "savedCycle", tile.lootCycle(), "hostInventoryWithTags", hostInventory, "guestInventoryWithTags", guestInventory, "savedOwnerRule", true, "method", "Fresh native owner process after both original JVMs exited; actual loaded city container and owner inventory, disconnected guest's saved player file; guest reconnection not tested");
				mc.execute(() -> { try { require(clientInventory().equals(hostInventory), "Owner inventory not synchronized after reload"); done.accept(proof); } catch (Exception reloadError) { failed.accept(reloadError.toString()); } });
			} catch (Exception error) { mc.execute(() -> failed.accept(error.toString())); }
		});
	}

	static Map<String, Integer> clientInventory() {
		ArrayList<ItemStack> list = new ArrayList<>(); Inventory inv = Minecraft.m_91087_().f_91074_.m_150109_();
		// Only non-empty slots are counted, so an empty inventory gives an empty map.
		for (int i = 0; i < inv.m_6643_(); i++) if (!inv.m_8020_(i).m_41619_()) list.add(inv.m_8020_(i));
		return SurvivalDeathLiveRegression.count(list, true);
	}
	/**
	 * Gives empty stacks a fixed marker and any other stack the string form of its tagged count,
	 * so slot lists from clients, the server and JSON compare as plain strings.
	 */
	static String fingerprint(ItemStack stack) { return stack.m_41619_() ? "empty" : SurvivalDeathLiveRegression.count(List.of(stack), true).toString(); }
	private static List<String> slots() { ArrayList<String> result = new ArrayList<>(); for (int i = 0; i < 9; i++) result.add(fingerprint(Minecraft.m_91087_().f_91074_.f_36096_.m_38853_(i).m_7993_())); return result; }
	static List<String> serverSlots(StorageBlockEntity tile) { ArrayList<String> result = new ArrayList<>(); for (int i = 0; i < 9; i++) result.add(fingerprint(tile.inventory().m_8020_(i))); return result; }
	/**
	 * Counts host stacks, guest stacks and the nine container slots together, so an item that
	 * moves from the container to either player keeps the total the same.
	 */
	private static Map<String, Integer> combined(StorageBlockEntity tile) { ArrayList<ItemStack> all = new ArrayList<>(SurvivalDeathLiveRegression.stacks(player("LDHost"))); all.addAll(SurvivalDeathLiveRegression.stacks(player("LDGuest"))); for (int i = 0; i < 9; i++) all.add(tile.inventory().m_8020_(i)); return SurvivalDeathLiveRegression.count(all, true); }
	/**
	 * Rebuilds a name-to-count map from the JSON written by a client, so it can be compared with a
	 * fresh server-side count.
	 */
	static Map<String, Integer> counts(JsonObject object) { TreeMap<String, Integer> result = new TreeMap<>(); object.entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().getAsInt())); return result; }
	private static List<String> strings(JsonArray array) { ArrayList<String> result = new ArrayList<>(); array.forEach(value -> result.add(value.getAsString())); return result; }
	/**
	 * Fails at once if the named player is not connected.
	 */
	private static ServerPlayer player(String name) { return Objects.requireNonNull(Minecraft.m_91087_().m_91092_().m_6846_().m_11255_(name)); }
	private interface Work { void run() throws Exception; }
	/**
	 * Any exception in a server task is sent back to the client thread before fail runs, so
	 * failure reporting stays on one thread.
	 */
	private static void server(Work work) { Minecraft.m_91087_().m_91092_().execute(() -> { try { work.run(); } catch (Exception error) { client(() -> fail(error.toString())); } }); }
	/**
	 * Skips queued work once finished is set, so callbacks that arrive late cannot write files or
	 * change the phase.
	 */
	private static void client(Work work) { Minecraft.m_91087_().execute(() -> { try { if (!finished) work.run(); } catch (Exception error) { fail(error.toString()); } }); }
	private static void next(int value) { phase = value; ticks = 0; }
	private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
	private static JsonObject read(String name) throws Exception { return JsonParser.parseString(Files.readString(out.resolve(name))).getAsJsonObject(); }
	/**
	 * Writes to a temporary file and renames it atomically, so the other client polling for the
	 * file never reads half-written JSON.
	 */
	private static void write(String name, Object value) throws Exception { Path temp = out.resolve(name + ".tmp"); Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(value)); Files.move(temp, out.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
	/**
	 * Only the first failure is reported; finished then stops tick and any queued client work.
	 */
	private static void fail(String error) { if (!finished) { finished = true; failure.accept(error); } }
	private static void finish(Map<String, Object> value) { finished = true; success.accept(value); }
}
