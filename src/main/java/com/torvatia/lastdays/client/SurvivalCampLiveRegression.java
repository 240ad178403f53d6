/*
 * Drives a scripted camp acceptance run through the real client one tick at a time, using a phase
 * number that advances only after each step is checked. Server-side site selection and
 * verification run as tasks on the integrated server and post their results back to the client
 * thread. Placement and use clicks come from rays cast from the player's eye. Findings collect in
 * PROOF and are written to result.json, which a later run reads back to resume an existing owned
 * camp. The external hook calls tick each client tick and rendered after each frame; a frame is
 * the only place queued screenshots are written.
 */
package com.torvatia.lastdays.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.LegacyTentBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.CampData;
import com.torvatia.lastdays.gameplay.CampRules;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SurvivalCampLiveRegression {
	/**
	 * The whole run stays inert unless this JVM system property is true, so tick and rendered
	 * return at once in normal play.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("lastdays.survivalCampLiveRegression");
	/**
	 * Defaults to a directory relative to the working directory; result.json here is both this
	 * run's report and the next run's resume input.
	 */
	private static final Path OUT = Path.of(System.getProperty("lastdays.survivalCampCaptureDir",
			"../survival-camp-live-captures"));
	/**
	 * Insertion order is kept so the JSON report lists keys in the order the steps recorded them.
	 */
	private static final Map<String, Object> PROOF = new LinkedHashMap<>();
	private static BlockPos tent, fire, stand;
	private static List<Vec3> path;
	/**
	 * ticks counts within the current phase and is zeroed by next; totalTicks never resets.
	 * resumePhase stays 0 for a fresh camp.
	 */
	private static int phase, ticks, totalTicks, pathIndex, resumePhase;
	private static boolean finished, sleepSeen;
	private static String pendingCapture;
	private static Map<String, Integer> initial;

	private SurvivalCampLiveRegression() {
	}

	/**
	 * Each branch waits a minimum number of phase ticks so earlier clicks and server updates can
	 * settle, then checks or acts once and advances.
	 */
	public static void tick() {
		if (!ENABLED || finished) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
		// The save folder name must match exactly; any other world ends the run before any input
		// is sent.
		if (!mc.m_91092_().m_129843_(LevelResource.f_78182_)
				.toAbsolutePath().normalize().getFileName().toString()
				.equals("LastDays Survival Acceptance")) {
			finish("Refused non-acceptance world");
			return;
		}
		mc.f_91066_.f_92126_ = false;
		// Because next resets ticks, the 1_200 limit applies to each phase separately, not to the
		// whole run.
		if (++ticks > 1_200) {
			finish("Timed out at camp phase " + phase + " position=" + mc.f_91074_.m_20182_());
			return;
		}
		totalTicks++;
		if (totalTicks % 200 == 0) {
			LastDaysMod.LOGGER.info("Camp acceptance phase={} position={}", phase, mc.f_91074_.m_20182_());
		}
		// Stick and match counts are required even for a fresh camp, since fuel and ignition
		// always need them. The snapshot also becomes the baseline for the later fuel check.
		if (phase == 0 && ticks > 40) {
			initial = SurvivalRouteLiveRegression.inventory(mc.f_91074_.m_150109_().f_35974_);
			if (initial.getOrDefault("minecraft:stick", 0) < 1
					|| initial.getOrDefault("lastdays:item_match", 0) < 1) {
				finish("Saved route gear is insufficient: " + initial);
				return;
			}
			mc.f_91066_.m_231984_().m_231514_(4);
			mc.f_91066_.m_232001_().m_231514_(2);
			mc.f_91066_.m_92172_();
			mc.m_91152_(null);
			next(1);
			// The site search needs server-side level and pathfinding access, so it runs on the
			// server thread; phase 1 idles until that task sets path.
			mc.m_91092_().execute(SurvivalCampLiveRegression::selectSite);
		} else if (phase == 1 && path != null) {
			// Once every waypoint is reached, the item for the step about to start is equipped.
			// Example: a resumed camp with fuel but no flame has resumePhase 8, so the match is
			// equipped and phase 8 follows. A fresh camp (resumePhase 0) equips the tent and goes
			// to phase 2.
			if (pathIndex >= path.size()) {
				stopMoving();
				if (resumePhase == 6) equip("minecraft:stick");
				else if (resumePhase == 8) equip("lastdays:item_match");
				else if (resumePhase == 0) equip("lastdays:block_tent");
				next(resumePhase == 0 ? 2 : resumePhase);
				return;
			}
			Vec3 delta = path.get(pathIndex).m_82546_(mc.f_91074_.m_20182_());
			// A waypoint counts as reached within 0.3 blocks horizontally and 0.65 vertically; the
			// next tick then steers to the following one.
			if (Math.hypot(delta.f_82479_, delta.f_82481_) < .3 && Math.abs(delta.f_82480_) < .65) {
				pathIndex++;
				return;
			}
			// Yaw is atan2(-dx, dz) in degrees; a waypoint one block along +x gives atan2(-1, 0) =
			// -90.
			mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
			mc.f_91074_.m_146926_(0);
			mc.f_91066_.f_92085_.m_7249_(true);
			// Jump is held only when the first player check passes, the waypoint is more than 0.65
			// above, and it is within 1.5 blocks horizontally, i.e. a step up close ahead.
			mc.f_91066_.f_92089_.m_7249_(mc.f_91074_.m_20096_() && delta.f_82480_ > .65
					&& Math.hypot(delta.f_82479_, delta.f_82481_) < 1.5);
		} else if (phase == 2 && ticks > 10) {
			if (!placeOnGround(tent)) {
				finish("Tent ground face is obstructed");
				return;
			}
			next(3);
		} else if (phase == 3 && ticks > 20) {
			if (!(mc.f_91073_.m_8055_(tent).m_60734_() instanceof LegacyTentBlock)) {
				finish("Protected map rejected tent placement");
				return;
			}
			equip("lastdays:block_bonfire");
			next(4);
		} else if (phase == 4 && ticks > 10) {
			if (!placeOnGround(fire)) {
				finish("Fire ground face is obstructed");
				return;
			}
			next(5);
		} else if (phase == 5 && ticks > 20) {
			if (!(mc.f_91073_.m_8055_(fire).m_60734_() instanceof LegacyBonfireBlock)) {
				finish("Protected map rejected bonfire placement");
				return;
			}
			equip("minecraft:stick");
			next(6);
		} else if (phase == 6 && ticks > 10) {
			if (!useCampBlock(fire)) {
				finish("Bonfire cannot be reached for fuel");
				return;
			}
			next(7);
		} else if (phase == 7 && ticks > 20) {
			Map<String, Integer> now = SurvivalRouteLiveRegression.inventory(
					mc.f_91074_.m_150109_().f_35974_);
			// Fuel use must take exactly one stick relative to the baseline. On a resumed run the
			// baseline is the inventory saved in the previous report.
			if (now.getOrDefault("minecraft:stick", 0) != initial.get("minecraft:stick") - 1) {
				finish("Fuel was not consumed once");
				return;
			}
			equip("lastdays:item_match");
			next(8);
		} else if (phase == 8 && ticks > 10) {
			if (!useCampBlock(fire)) {
				finish("Bonfire cannot be reached for ignition");
				return;
			}
			next(9);
		} else if (phase == 9 && ticks > 20) {
			if (!mc.f_91073_.m_8055_(fire).m_61143_(LegacyBonfireBlock.LIT)) {
				finish("Fueled bonfire did not ignite");
				return;
			}
			capture("01-lit-camp");
			next(10);
			// Ownership and fuel are read on the server thread, and the results go back through
			// mc.execute so PROOF is only written on the client thread.
			mc.m_91092_().execute(() -> {
				var server = mc.m_91092_();
				var world = server.m_129783_();
				var player = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
				boolean owned = CampData.get(world).ownedBy(world, tent,
						player.m_20148_(), CampRules.id(world.m_8055_(tent)))
						&& CampData.get(world).ownedBy(world, fire, player.m_20148_(),
						CampRules.id(world.m_8055_(fire)));
				int fuel = ((LegacyModelBlockEntity) world.m_7702_(fire)).fuelTicks();
				world.m_8615_(13_000);
				mc.execute(() -> {
					PROOF.put("bothOwned", owned);
					PROOF.put("burningFuelTicks", fuel);
					if (!owned || fuel <= 0) finish("Camp ownership or fuel absent");
				});
			});
		} else if (phase == 10 && ticks > 30) {
			// This key stays held from here through sleeping and is released when phase 12 sees
			// the wake condition, or in finish.
			mc.f_91066_.f_92090_.m_7249_(true);
			next(11);
		} else if (phase == 11 && ticks > 10) {
			if (!useCampBlock(tent)) {
				finish("Tent cannot be reached for sleep");
				return;
			}
			next(12);
		} else if (phase == 12) {
			// sleepSeen latches on the first tick the player check passes, so the screenshot and
			// proof entry are recorded only once.
			if (mc.f_91074_.m_5803_() && !sleepSeen) {
				sleepSeen = true;
				capture("02-sleeping");
				PROOF.put("sleepSeen", true);
			}
			// Advancing needs sleep to have been seen, the check to be false again, and the clock
			// modulo 24_000 below 12_000. For example, 24_500 gives 500 and passes.
			if (sleepSeen && !mc.f_91074_.m_5803_()
					&& mc.f_91073_.m_46468_() % 24_000L < 12_000L) {
				mc.f_91066_.f_92090_.m_7249_(false);
				next(13);
			} else if (ticks > 200 && !sleepSeen) finish("Real player never entered sleep");
		} else if (phase == 13 && ticks > 40) {
			next(14);
			// Phase 14 is set before the task is queued, so it waits for the posted result instead
			// of queuing the task again.
			mc.m_91092_().execute(() -> {
				var world = mc.m_91092_().m_129783_();
				var player = world.m_7654_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
				boolean respawn = tent.equals(player.m_8961_());
				boolean free = !world.m_8055_(tent).m_61143_(LegacyTentBlock.OCCUPIED);
				var spawn = Player.m_36130_(world, tent,
						player.m_8962_(), false, true);
				boolean safeRespawn = spawn.isPresent()
						&& world.m_45772_(EntityType.f_20532_.m_20680_().m_20393_(spawn.get()));
				boolean safeWake = world.m_45786_(player);
				String wake = player.m_20182_().toString();
				long day = world.m_46468_();
				mc.execute(() -> {
					PROOF.put("safeRespawnResolved", safeRespawn);
					PROOF.put("safeWake", safeWake);
					PROOF.put("wakePosition", wake);
					PROOF.put("respawnAtTent", respawn);
					PROOF.put("tentFreeAfterWake", free);
					PROOF.put("morningDayTime", day);
					capture("03-morning");
					// Each wake check and the morning clock condition must all hold for the final
					// verdict to be true.
					PROOF.put("wakeInvariants", respawn && free && safeRespawn
							&& safeWake && day % 24_000L < 12_000L);
				});
			});
		} else if (phase == 14 && pendingCapture == null && PROOF.containsKey("wakeInvariants")) {
			// Finishing waits until the morning screenshot has been written and the server result
			// has arrived, so the report reflects both.
			finish(Boolean.TRUE.equals(PROOF.get("wakeInvariants"))
					? null : "Wake/respawn invariants failed");
		}
	}

	/**
	 * Runs on the server thread. It first tries to resume a camp recorded in result.json, and
	 * otherwise searches nearby for a fresh tent and fire plot.
	 */
	private static void selectSite() {
		Minecraft mc = Minecraft.m_91087_();
		IntegratedServer server = mc.m_91092_();
		ServerLevel world = server.m_129783_();
		ServerPlayer player = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
		// Any failed precondition is reported through the client thread, keeping finish on the
		// thread that owns the PROOF writes.
		if (world.m_7328_() != 0L || player.m_7500_() || player.m_5833_()
				|| !LastDaysRules.enabled(world) || LastDaysRules.building(world)) {
			mc.execute(() -> finish("Expected saved protected survival route"));
			return;
		}
		// Reusing the saved camp requires both positions to still hold tent and bonfire blocks
		// owned by this player.
		try {
			JsonObject saved = new Gson().fromJson(
					Files.readString(OUT.resolve("result.json")), JsonObject.class);
			if (saved.has("tent") && saved.has("fire")) {
				var savedTent = saved.getAsJsonArray("tent");
				var savedFire = saved.getAsJsonArray("fire");
				BlockPos oldTent = new BlockPos(savedTent.get(0).getAsInt(),
						savedTent.get(1).getAsInt(), savedTent.get(2).getAsInt());
				BlockPos oldFire = new BlockPos(savedFire.get(0).getAsInt(),
						savedFire.get(1).getAsInt(), savedFire.get(2).getAsInt());
				if (world.m_46805_(oldTent) && world.m_46805_(oldFire)
						&& world.m_8055_(oldTent).m_60734_() instanceof LegacyTentBlock
						&& world.m_8055_(oldFire).m_60734_() instanceof LegacyBonfireBlock
						&& CampData.get(world).ownedBy(world, oldTent, player.m_20148_(),
						CampRules.id(world.m_8055_(oldTent)))
						&& CampData.get(world).ownedBy(world, oldFire, player.m_20148_(),
						CampRules.id(world.m_8055_(oldFire)))) {
					int fuel = ((LegacyModelBlockEntity) world.m_7702_(oldFire)).fuelTicks();
					// The resume point follows the fire's state: lit skips to the lit check (9),
					// fueled skips to ignition (8), and otherwise fueling starts (6).
					int resume = world.m_8055_(oldFire).m_61143_(LegacyBonfireBlock.LIT)
							? 9 : fuel > 0 ? 8 : 6;
					TreeMap<String, Integer> oldInitial = new TreeMap<>();
					saved.getAsJsonObject("initialInventory").entrySet()
							.forEach(e -> oldInitial.put(e.getKey(), e.getValue().getAsInt()));
					// A one-point path at the current position makes phase 1 finish on its first
					// check without moving.
					Vec3 start = player.m_20182_();
					mc.execute(() -> {
						tent = oldTent;
						fire = oldFire;
						stand = BlockPos.m_274446_(start);
						path = List.of(start);
						resumePhase = resume;
						initial = oldInitial;
						PROOF.put("tent", coords(oldTent));
						PROOF.put("fire", coords(oldFire));
						PROOF.put("resumedOwnedCamp", true);
					});
					return;
				}
			}
		} catch (Exception ignored) {
			// A fresh first run has no previous result; acquired items can create a real camp.
		}
		// This reads the snapshot phase 0 stored before scheduling this task. A fresh camp needs
		// both placeable items.
		if (initial.getOrDefault("lastdays:block_tent", 0) < 1
				|| initial.getOrDefault("lastdays:block_bonfire", 0) < 1) {
			mc.execute(() -> finish("No saved owned camp and no carried camp items"));
			return;
		}
		BlockState tentState = LDBlocks.BLOCKS_BY_NAME.get("block_tent").get().m_49966_();
		BlockState fireState = LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get().m_49966_();
		// A temporary NPC at the player's position serves only as a pathfinding source for
		// candidate standing spots.
		HumanNpc pathMap = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(world);
		pathMap.m_146884_(player.m_20182_());
		pathMap.m_6853_(true);
		try {
			// Candidates are scanned in square rings of growing radius, 1 to 16, nearest first.
			for (int radius = 1; radius <= 16; radius++) for (int x = -radius; x <= radius; x++)
				for (int z = -radius; z <= radius; z++) {
					// Only cells on the ring's edge are kept; radius 1 yields 8 cells and radius 2
					// yields 16.
					if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
					BlockPos site = player.m_20183_().m_7918_(x, 0, z);
					for (Direction faceTent : List.of(Direction.EAST, Direction.WEST,
							Direction.NORTH, Direction.SOUTH)) {
						// The fire goes three blocks along faceTent from the tent. The standing
						// spot is two blocks along the direction derived from faceTent.
						BlockPos standPos = site.m_5484_(faceTent.m_122427_(), 2);
						BlockPos firePos = site.m_5484_(faceTent, 3);
						if (!world.m_46832_(site, firePos) || !world.m_46805_(standPos)
								|| !CampRules.canPlace(world, site, tentState,
								world.m_8055_(site), player)
								|| !CampRules.canPlace(world, firePos, fireState,
								world.m_8055_(firePos), player)
								|| !SpawnSafety.safeAt(world, standPos)
								|| !clearGroundFaces(world, standPos, site, firePos,
								player.m_20192_())) continue;
						// A candidate is used only if the layout checks, placement rules, spawn
						// safety and ground-face rays all pass, and the route returned for the
						// stand passes its check.
						net.minecraft.world.level.pathfinder.Path route =
								pathMap.m_21573_().m_7864_(standPos, 0);
						if (route == null || !route.m_77403_()) continue;
						List<Vec3> navigation = new ArrayList<>();
						for (int i = 0; i < route.m_77398_(); i++) {
							Node node = route.m_77375_(i);
							// Each node becomes the centre of its block column, at the floor
							// height reported by WalkNodeEvaluator.
							navigation.add(new Vec3(node.f_77271_ + .5, WalkNodeEvaluator.m_77611_(
									world, new BlockPos(node.f_77271_, node.f_77272_, node.f_77273_)),
									node.f_77273_ + .5));
						}
						// The first passing candidate wins; fields are set on the client thread,
						// and phase 1 picks them up when path becomes non-null.
						mc.execute(() -> {
							tent = site;
							fire = firePos;
							stand = standPos;
							path = navigation;
							PROOF.put("tent", coords(site));
							PROOF.put("fire", coords(firePos));
						});
						return;
					}
				}
			mc.execute(() -> finish("No reachable natural camp plot near the saved route"));
		} finally {
			// The helper entity gets its final call whether a site was found, none was, or an
			// exception escaped.
			pathMap.m_146870_();
		}
	}

	private static List<Integer> coords(BlockPos pos) {
		return List.of(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
	}

	/**
	 * Casts 9 rays from a 3x3 grid, offset ±0.25 around the stand at eye height, to both ground
	 * tops (18 rays). Every ray must hit the block below its target on the UP face, so placement
	 * from any nearby eye position should succeed.
	 */
	private static boolean clearGroundFaces(ServerLevel world, BlockPos stand,
			BlockPos tent, BlockPos fire, float eye) {
		for (double x : new double[]{-.25, 0, .25}) for (double z : new double[]{-.25, 0, .25}) {
			Vec3 start = Vec3.m_82539_(stand).m_82520_(x, eye, z);
			for (BlockPos base : List.of(tent, fire)) {
				BlockPos target = base.m_7495_();
				Vec3 face = Vec3.m_82512_(target).m_82520_(0, .5, 0);
				// The ray end is pushed 0.2 past the face centre along the ray, so the clip
				// reaches the surface instead of stopping just short of it.
				Vec3 end = face.m_82549_(face.m_82546_(start).m_82541_().m_82490_(.2));
				BlockHitResult hit = world.m_45547_(new ClipContext(start, end,
						ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, null));
				if (hit.m_6662_() != HitResult.Type.BLOCK || !hit.m_82425_().equals(target)
						|| hit.m_82434_() != Direction.UP) return false;
			}
		}
		return true;
	}

	/**
	 * Aims at the centre of the block's shape bounds, or at the block centre when the shape is
	 * empty. It right-clicks only if the eye ray hits that block.
	 */
	static boolean useCampBlock(BlockPos target) {
		Minecraft mc = Minecraft.m_91087_();
		var shape = mc.f_91073_.m_8055_(target).m_60808_(mc.f_91073_, target);
		Vec3 aim = shape.m_83281_() ? Vec3.m_82512_(target)
				: Vec3.m_82528_(target).m_82549_(shape.m_83215_().m_82399_());
		Vec3 end = aim.m_82549_(aim.m_82546_(mc.f_91074_.m_146892_()).m_82541_().m_82490_(.2));
		BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(mc.f_91074_.m_146892_(), end,
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.f_91074_));
		if (hit.m_6662_() != HitResult.Type.BLOCK || !hit.m_82425_().equals(target)
				|| mc.f_91074_.m_146892_().m_82557_(hit.m_82450_()) > 20.25) return false;
		mc.f_91072_.m_233732_(mc.f_91074_, InteractionHand.MAIN_HAND, hit);
		return true;
	}

	private static boolean placeOnGround(BlockPos target) {
		Minecraft mc = Minecraft.m_91087_();
		BlockPos ground = target.m_7495_();
		Vec3 face = Vec3.m_82512_(ground).m_82520_(0, .5, 0);
		Vec3 end = face.m_82549_(face.m_82546_(mc.f_91074_.m_146892_()).m_82541_().m_82490_(.2));
		BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(mc.f_91074_.m_146892_(), end,
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.f_91074_));
		// The ray details are recorded before the check, so a failed placement report shows where
		// the ray actually landed.
		PROOF.put("lastPlacementRay", Map.of(
				"requested", coords(ground),
				"hit", coords(hit.m_82425_()),
				"block", mc.f_91073_.m_8055_(hit.m_82425_()).toString(),
				"face", hit.m_82434_().toString(),
				"eye", mc.f_91074_.m_146892_().toString()));
		// Placement must target the top face of the block under the requested position, within the
		// same 4.5-block limit.
		if (hit.m_6662_() != HitResult.Type.BLOCK || !hit.m_82425_().equals(ground)
				|| hit.m_82434_() != Direction.UP
				|| mc.f_91074_.m_146892_().m_82557_(hit.m_82450_()) > 20.25) return false;
		mc.f_91072_.m_233732_(mc.f_91074_, InteractionHand.MAIN_HAND, hit);
		return true;
	}

	/**
	 * Searches all 36 inventory slots in order, and the first match wins.
	 */
	static void equip(String id) {
		Minecraft mc = Minecraft.m_91087_();
		for (int i = 0; i < 36; i++) if (BuiltInRegistries.f_257033_.m_7981_(mc.f_91074_.m_150109_()
				.m_8020_(i).m_41720_()).toString().equals(id)) {
			// A match in slots 0-8 is selected directly. A later slot is swap-clicked into hotbar
			// slot 0, which is then selected.
			if (i < 9) mc.f_91074_.m_150109_().f_35977_ = i;
			else {
				mc.f_91072_.m_171799_(mc.f_91074_.f_36095_.f_38840_,
						i, 0, ClickType.SWAP, mc.f_91074_);
				mc.f_91074_.m_150109_().f_35977_ = 0;
			}
			return;
		}
		// Reached only when no slot holds the id, which ends the run with the missing id.
		finish("Missing acquired item: " + id);
	}

	private static void next(int value) {
		phase = value;
		ticks = 0;
	}

	private static void stopMoving() {
		Minecraft mc = Minecraft.m_91087_();
		mc.f_91066_.f_92085_.m_7249_(false);
		mc.f_91066_.f_92089_.m_7249_(false);
	}

	private static void capture(String name) {
		// Capture is deferred to rendered, and phase 14 waits until this is cleared again.
		pendingCapture = name;
	}

	public static void rendered() {
		if (!ENABLED || finished || pendingCapture == null) return;
		try {
			Files.createDirectories(OUT);
			try (NativeImage image = Screenshot.m_92279_(
					Minecraft.m_91087_().m_91385_())) {
				image.m_85066_(OUT.resolve(pendingCapture + ".png"));
			}
			// The pending name is cleared only after the file is written; a failed write ends the
			// run instead.
			pendingCapture = null;
		} catch (Exception error) {
			finish("Capture failed: " + error);
		}
	}

	/**
	 * The finished flag makes this one-shot, so later failures cannot overwrite the first report.
	 */
	private static void finish(String error) {
		if (finished) return;
		finished = true;
		Minecraft mc = Minecraft.m_91087_();
		stopMoving();
		mc.f_91066_.f_92090_.m_7249_(false);
		try {
			Files.createDirectories(OUT);
			// A null error means success, which only phase 14's passing verdict produces.
			PROOF.put("passed", error == null);
			PROOF.put("error", error);
			PROOF.put("phase", phase);
			PROOF.put("clientTicks", totalTicks);
			PROOF.put("initialInventory", initial);
			if (mc.f_91074_ != null) PROOF.put("finalInventory",
					SurvivalRouteLiveRegression.inventory(mc.f_91074_.m_150109_().f_35974_));
			PROOF.put("method", "Saved gear from completed city route; native walking, slot selection, placement, fuel, ignition and sneak-use sleep packets; only night time controlled; no items injected or terrain cleared");
			Files.writeString(OUT.resolve("result.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(PROOF));
		} catch (Exception exception) {
			LastDaysMod.LOGGER.error("Camp report failed", exception);
		}
		// This runs after the report attempt whether or not writing succeeded.
		mc.m_91395_();
	}
}
