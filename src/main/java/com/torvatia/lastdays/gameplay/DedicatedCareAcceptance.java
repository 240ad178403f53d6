/*
 * Runs a scripted, file-driven check of partner medical care, death and drop pickup on a dedicated
 * server, and does nothing unless the system property lastdays.dedicatedCareRegression is true. At
 * the end of each server tick, tick reads care-command.json from a directory named by another
 * system property, runs its operation once for each new id, verifies state through require, and
 * writes a numbered JSON response. Static fields carry state across ticks: the last handled id, a
 * failure latch, the accumulated proof map, the item counts taken before death, the pre-death
 * player object and the death-drop ids. Later operations read state that earlier ones set, so
 * commands must arrive in the order prepare, no-consent, interrupted, bandaged, splinted, kill,
 * respawn, pickup.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class DedicatedCareAcceptance {
	/**
	 * Boolean.getBoolean reads the system property once, when the class loads, so changing it
	 * later has no effect.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("lastdays.dedicatedCareRegression");
	/**
	 * The session directory and the world directory must each hold a marker file with exactly this
	 * text, trailing newline included.
	 */
	private static final String MARKER = "Owned local multiplayer fixture\n";
	/**
	 * Starts at 0, so a command with id 0 or below never runs, and a command file left unchanged
	 * between ticks is skipped rather than rerun.
	 */
	private static int lastCommand;
	/**
	 * Any exception sets this, and every later tick then returns at once; nothing in this class
	 * clears it.
	 */
	private static boolean failed;
	/**
	 * Insertion order is kept so the audit JSON lists facts in the order they were proved;
	 * splinted writes a partial copy and pickup writes the final one.
	 */
	private static final Map<String, Object> proof = new LinkedHashMap<>();
	/**
	 * Item counts for both players taken in kill, which respawn (together with the loose drops)
	 * and pickup must reproduce exactly.
	 */
	private static Map<String, Integer> before;
	private static Vec3 deathPoint;
	/**
	 * Set in kill; respawn requires the current owner to be a different object and searches for
	 * drops around this old object's box.
	 */
	private static ServerPlayer oldLife;
	/**
	 * Ids of the death drops found in respawn, which pickup looks up again on each retry.
	 */
	private static List<UUID> drops = List.of();

	private DedicatedCareAcceptance() {
	}

	// Executes one numbered command from the fixture directory per tick and writes its JSON response.
	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (!ENABLED || failed || event.phase != TickEvent.Phase.END) return;
		var server = event.getServer();
		var out = Path.of(System.getProperty("lastdays.dedicatedCareDir")).toAbsolutePath().normalize();
		try {
			require(server.m_6982_(), "Dedicated care must run on a dedicated process");
			// A missing marker file makes readString throw, which the catch below turns into a
			// permanent failure.
			require(Files.readString(out.resolve(".owned-session")).equals(MARKER), "Unowned care session");
			var root = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
			// The world must be the server/world folder beside the session directory and must
			// carry its own marker.
			require(root.equals(out.getParent().resolve("server/world")) && Files.readString(root.resolve(".lastdays-multiplayer-acceptance")).equals(MARKER), "Unowned care world");
			var command = out.resolve("care-command.json");
			// No command file yet just means waiting for the client, not an error.
			if (!Files.isRegularFile(command)) return;
			var request = JsonParser.parseString(Files.readString(command)).getAsJsonObject();
			int id = request.get("id").getAsInt();
			// For example, with lastCommand 3, a file with id 3 is skipped and a file with id 4
			// runs.
			if (id <= lastCommand) return;
			// If either player is offline, requireNonNull throws and the run latches as failed.
			var owner = Objects.requireNonNull(server.m_6846_().m_11255_("LDHost"));
			var guest = Objects.requireNonNull(server.m_6846_().m_11255_("LDGuest"));
			require(owner != guest && owner.f_8906_ != null && guest.f_8906_ != null && !(owner instanceof FakePlayer) && !(guest instanceof FakePlayer), "Two real connected players required");
			require(!WorldSettings.canEdit(owner) && !WorldSettings.canEdit(guest), "Care participants must both be ordinary non-operators");
			String operation = request.get("operation").getAsString();
			Map<String, Object> response = new LinkedHashMap<>();
			response.put("passed", true);
			response.put("operation", operation);
			// Each case either passes all its require checks or throws, so the response with
			// passed true is written only when the operation succeeded.
			switch (operation) {
				case "prepare" -> {
					require(LastDaysRules.enabled(owner.m_9236_()) && LastDaysRules.rules(owner.m_9236_()).m_46207_(LastDaysRules.TRAUMA), "Survival/trauma disabled");
					require(quantity(owner, "lastdays:item_rag") == 1 && quantity(guest, "lastdays:med_splint") == 1, "Saved existing medicine missing");
					require(owner.m_20280_(guest) < 9.0 && owner.m_142582_(guest), "Saved players cannot reach each other");
					// Seeds injuries for the partners to treat: the host gets a fracture to be
					// splinted by the guest, and the guest gets bleeding to be bandaged by the
					// host.
					data(owner).setFractured(true);
					data(guest).setBleeding(1);
					LastDaysNetwork.syncLocalStats(owner);
					LastDaysNetwork.syncLocalStats(guest);
					proof.put("dedicatedServer", true); proof.put("twoRealConnections", true); proof.put("bothNonOperators", true);
					proof.put("hostUuid", owner.m_20148_().toString()); proof.put("guestUuid", guest.m_20148_().toString());
					write(out, "care-injuries.json", Map.of("seeded", true));
				}
				// The client attempts the action before sending this command, and the server
				// confirms that bleeding, the rag count and the guest's state are all unchanged.
				case "no-consent" -> { require(data(guest).bleeding() == 1 && quantity(owner, "lastdays:item_rag") == 1 && !guest.m_6144_(), "No-consent treatment changed state"); proof.put("noConsentRejected", true); }
				case "interrupted" -> { require(data(guest).bleeding() == 1 && quantity(owner, "lastdays:item_rag") == 1, "Interrupted treatment changed state"); proof.put("interruptedMedicineRetained", true); }
				// The rag count must drop from 1 to 0 while bleeding drops from 1 to 0, which
				// shows one bandage was used for one treatment.
				case "bandaged" -> { require(data(guest).bleeding() == 0 && quantity(owner, "lastdays:item_rag") == 0, "Bandage was not consumed exactly once"); proof.put("partnerBandageConsumedOnce", true); }
				// Ends the treatment phase by writing a snapshot of the proof gathered so far.
				case "splinted" -> { require(!data(owner).fractured() && quantity(guest, "lastdays:med_splint") == 0, "Splint was not consumed exactly once"); proof.put("partnerSplintConsumedOnce", true); write(out, "care-treatment-audit.json", proof); }
				case "kill" -> {
					// The same distance measure that prepare required to be below 9.0 must now be
					// above it.
					require(owner.m_20280_(guest) > 9.0, "Patient must withdraw before death");
					// An empty loose list means only the two inventories are counted.
					before = combined(owner, guest, List.of());
					oldLife = owner; deathPoint = owner.m_20182_();
					var respawn = findRespawn(owner);
					owner.m_9158_(owner.m_9236_().m_46472_(), respawn, 0, true, false);
					// Nonzero karma, reputation experience and injuries are set just before death
					// so respawn can show that every one of them resets.
					data(owner).setKarma(75); data(owner).reputation().addExperience(300); data(owner).setFractured(true); data(owner).setBleeding(1);
					// Float.MAX_VALUE damage must both be accepted and leave the player dead.
					require(owner.m_6469_(owner.m_269291_().m_287172_(), Float.MAX_VALUE) && owner.m_21224_(), "Actual dedicated death failed");
					proof.put("beforeDeath", before); proof.put("fixtureRespawn", List.of(respawn.m_123341_(), respawn.m_123342_(), respawn.m_123343_()));
				}
				case "respawn" -> {
					// Looking up the same name after respawn yields a new player object, which
					// must be alive and must hold no stacks.
					require(oldLife != null && owner != oldLife && owner.m_6084_() && stacks(owner).isEmpty(), "Respawn retained items or repeated starter");
					require(data(owner).karma() == 0 && data(owner).reputation().experience() == 0 && !data(owner).fractured() && data(owner).bleeding() == 0, "Dedicated life state did not reset");
					// Collects live item entities within 8 blocks of the old body's box whose
					// stack carries the LastDaysDeathBatch tag.
					var loose = owner.m_284548_().m_6443_(ItemEntity.class, oldLife.m_20191_().m_82400_(8.0), item -> item.m_6084_() && item.m_32055_().m_41783_() != null && item.m_32055_().m_41783_().m_128403_("LastDaysDeathBatch"));
					// Conservation check: a stack counted once before death must appear exactly
					// once across both inventories and these drops, neither lost nor doubled.
					require(!loose.isEmpty() && combined(owner, guest, loose).equals(before), "Death lost or duplicated saved item data");
					// Each drop's expiry time must lie after the current game time.
					require(loose.stream().allMatch(item -> item.m_32055_().m_41783_().m_128454_("LastDaysDeathExpires") > server.m_129783_().m_46467_()), "Drop expiry missing");
					drops = loose.stream().map(Entity::m_20148_).toList();
					proof.put("nativeDeathRespawn", true); proof.put("lifeReset", true); proof.put("noRepeatedStarter", true);
					// Tells the client to start walking to the death point 1.5 seconds from now.
					write(out, "care-pickup-go.json", Map.of("atMillis", System.currentTimeMillis() + 1500L, "point", List.of(deathPoint.f_82479_, deathPoint.f_82480_, deathPoint.f_82481_)));
				}
				case "pickup" -> {
					// A drop counts as remaining while its id still resolves to an entity that has
					// not been removed.
					var remaining = drops.stream().map(dropId -> owner.m_284548_().m_8791_(dropId)).filter(Objects::nonNull).filter(entity -> !entity.m_213877_()).toList();
					if (!remaining.isEmpty()) {
						// Direct the client to the nearest safe block where a player's box would touch the drop.
						var item = (ItemEntity) remaining.get(0);
						var candidates = new ArrayList<BlockPos>();
						// Tests the 3x3 ring of blocks at the drop's height around the drop's own
						// block.
						for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
							var pos = item.m_20183_().m_7918_(dx, 0, dz);
							if (SpawnSafety.safeAt(owner.m_284548_(), pos) && owner.m_6095_().m_20680_().m_20393_(Vec3.m_82539_(pos)).m_82377_(0.8, 0.4, 0.8).m_82381_(item.m_20191_())) candidates.add(pos);
						}
						require(!candidates.isEmpty(), "No safe pickup contact point");
						// Of the candidates, the one closest to the item's position is chosen.
						candidates.sort(Comparator.comparingDouble(pos -> Vec3.m_82539_(pos).m_82557_(item.m_20182_())));
						var point = Vec3.m_82539_(candidates.get(0));
						write(out, "care-pickup-go.json", Map.of("atMillis", System.currentTimeMillis(), "point", List.of(point.f_82479_, point.f_82480_, point.f_82481_)));
						// The break still reaches the lastCommand update, so the client must send
						// a new id to retry.
						response.put("retry", true); break;
					}
					// With every drop picked up, the two inventories alone must match the
					// pre-death counts.
					var after = combined(owner, guest, List.of());
					require(after.equals(before), "Concurrent pickup lost or duplicated NBT");
					require(Stream.concat(stacks(owner).stream(), stacks(guest).stream()).noneMatch(stack -> stack.m_41783_() != null && (stack.m_41783_().m_128441_("LastDaysDeathBatch") || stack.m_41783_().m_128441_("LastDaysDeathExpires"))), "Pickup retained death expiry tags");
					proof.put("afterPickup", after); proof.put("hostInventory", counts(stacks(owner))); proof.put("guestInventory", counts(stacks(guest)));
					proof.put("remainingDrops", 0); proof.put("pickupExpiryRemoved", true); proof.put("passed", true);
					proof.put("method", "Real dedicated server and two native remote non-operator clients; existing starter rag/city-looted splint, diagnostic injuries/nearby respawn; native partner interactions, death/respawn button, concurrent keyboard walking pickup; no item injection or fixture teleport");
					write(out, "care-server-audit.json", proof); response.put("retry", false);
				}
				default -> throw new IllegalArgumentException("Unknown acceptance operation");
			}
			lastCommand = id;
			write(out, "care-response-" + id + ".json", response);
		} catch (Exception exception) {
			// Failure is latched before logging so that no further command runs, even if writing
			// the failure file fails.
			failed = true;
			LastDaysMod.LOGGER.error("Dedicated care acceptance failed", exception);
			try {
				// The failure file is written only while the session marker still matches, and any
				// error while writing it is ignored.
				if (Files.isRegularFile(out.resolve(".owned-session")) && Files.readString(out.resolve(".owned-session")).equals(MARKER)) write(out, "care-server-failure.json", Map.of("passed", false, "error", exception.toString()));
			} catch (Exception ignored) {}
		}
	}

	// Nearest safe block at least 3 blocks away horizontally that the player can walk back from without collisions.
	private static BlockPos findRespawn(ServerPlayer owner) {
		// Searches a 9x9 horizontal square of blocks centred on the player's current block.
		var candidates = new ArrayList<BlockPos>();
		var world = owner.m_284548_();
		for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
			var pos = owner.m_20183_().m_7918_(dx, 0, dz);
			var delta = Vec3.m_82539_(pos).m_82546_(owner.m_20182_());
			if (delta.m_165925_() < 9.0 || !SpawnSafety.safeAt(world, pos)) continue;
			boolean clear = true;
			// Tests the player's box at 20 evenly spaced points along the straight line to the
			// candidate; step 10, for example, checks the halfway point.
			for (int step = 1; step <= 20; step++) if (!world.m_45756_(owner, owner.m_20191_().m_82383_(delta.m_82490_(step / 20.0)))) { clear = false; break; }
			if (clear) candidates.add(pos);
		}
		require(!candidates.isEmpty(), "No safe nearby respawn with unobstructed return");
		// Sorting by distance makes the nearest qualifying block win.
		candidates.sort(Comparator.comparingDouble(pos -> Vec3.m_82539_(pos).m_82557_(owner.m_20182_())));
		return candidates.get(0);
	}

	private static LastDaysPlayerData data(ServerPlayer player) {
		// A player without the capability makes this throw IllegalStateException.
		return player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
	}

	/**
	 * Lists every non-empty vanilla inventory slot followed by the mod's extra equipment slots.
	 */
	private static List<ItemStack> stacks(ServerPlayer player) {
		var result = new ArrayList<ItemStack>();
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) if (!player.m_150109_().m_8020_(i).m_41619_()) result.add(player.m_150109_().m_8020_(i));
		for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) if (!data(player).getExtraStack(i).m_41619_()) result.add(data(player).getExtraStack(i));
		return result;
	}

	// Counts stacks by item id and tag, ignoring the death-drop markers.
	private static Map<String, Integer> counts(List<ItemStack> stacks) {
		var result = new TreeMap<String, Integer>();
		for (var stack : stacks) {
			// Key tags are built on a separate tag object so the marker keys can be dropped from
			// it.
			var tag = stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_().m_6426_();
			tag.m_128473_("LastDaysDeathBatch"); tag.m_128473_("LastDaysDeathExpires");
			// Keys are item id plus tag text, so two rag stacks of 1 with equal tags merge into
			// one key with count 2; the TreeMap keeps ordering stable for equals and JSON.
			result.merge(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()) + " " + tag, stack.m_41613_(), Integer::sum);
		}
		return result;
	}

	private static Map<String, Integer> combined(ServerPlayer first, ServerPlayer second, List<ItemEntity> loose) {
		var all = new ArrayList<ItemStack>(stacks(first));
		all.addAll(stacks(second));
		loose.forEach(item -> all.add(item.m_32055_()));
		return counts(all);
	}

	private static int quantity(ServerPlayer player, String id) {
		// Sums the counts of every held stack whose registry id matches, across all slots.
		return stacks(player).stream().filter(stack -> BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().equals(id)).mapToInt(ItemStack::m_41613_).sum();
	}

	private static void require(boolean value, String message) {
		// Every failure path goes through this exception, which tick catches to latch the failure
		// and report it.
		if (!value) throw new IllegalStateException(message);
	}

	private static void write(Path out, String file, Object value) throws Exception {
		var temp = out.resolve(file + ".tmp");
		// Writing to a .tmp file first and then moving it atomically means a reader never sees a
		// half-written file, and an older file is replaced.
		Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(value));
		Files.move(temp, out.resolve(file), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}
}
