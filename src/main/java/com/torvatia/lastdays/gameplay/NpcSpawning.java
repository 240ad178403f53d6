/*
 * Spawns human NPCs around overworld players on a staggered once-per-second schedule. Each
 * qualifying player gets a turn per configured interval: populateNear takes anchor supply
 * containers 24 to 80 blocks away from suppliesNear, asks NpcHabitats for a kind, and tries floor
 * positions through spawnAt. A successful spawnAt claims the supply's territory and then fills out
 * the group through spawnCompanions and companionAt. supportAt applies similar distance and
 * visibility checks to place bandits for a commander. Caps come from ambientLimit, which shrinks
 * the rule limits to leave room for world events.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.BanditCommanderEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ambient NPC spawning in the overworld. Supply containers in loaded chunks near each
 * player are collected, then nearby floors are tried as spawn points.
 * NPCs never spawn without the NPC game rule enabled.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class NpcSpawning {

	/**
	 * Last game time seen per level, so a repeated or backward tick is ignored. Weak keys let an
	 * unloaded level drop out, and the first tick after a level appears only seeds its entry.
	 */
	private static final WeakHashMap<ServerLevel, Long> LAST_TIME = new WeakHashMap<>();

	private NpcSpawning() {
	}

	/**
	 * Returns anchor supply blocks near a player that are still available and between 24 and
	 * 80 blocks away. They are shuffled and then ordered by distance, with the vertical offset
	 * weighted more heavily.
	 */
	static List<BlockPos> suppliesNear(ServerLevel world, Player player) {
		List<BlockPos> result = new ArrayList<>();
		// Chunk coordinates of the player. Scanning dx and dz over -5..5 covers an 11 by 11 chunk
		// square, which reaches past the 80-block outer radius in every direction.
		int chunkX = player.m_146903_() >> 4;
		int chunkZ = player.m_146907_() >> 4;
		for (int dx = -5; dx <= 5; dx++) {
			for (int dz = -5; dz <= 5; dz++) {
				int cx = chunkX + dx;
				int cz = chunkZ + dz;
				// Chunks that are not already present are skipped rather than loaded.
				if (!world.m_7232_(cx, cz))
					continue;
				LevelChunk chunk = world.m_7726_().m_7131_(cx, cz);
				if (chunk == null)
					continue;
				int inspected = 0;
				for (BlockEntity blockEntity : chunk.m_62954_().values()) {
					// At most 64 block entities per chunk are examined, bounding the cost of
					// crowded chunks. Containers later in the iteration order are never
					// considered.
					if (++inspected > 64)
						break;
					if (!(blockEntity instanceof StorageBlockEntity storage) || !NpcHabitats.isAnchor(storage))
						continue;
					BlockPos supply = blockEntity.m_58899_();
					double distance = player.m_20238_(Vec3.m_82512_(supply));
					// Squared distances are compared, so 576 to 6400 means 24 to 80 blocks.
					if (distance < 24.0 * 24.0 || distance > 80.0 * 80.0
							|| !NpcTerritories.get(world).available(world, supply)
							|| WorldEvents.reserved(world, supply))
						continue;
					result.add(supply.m_7949_());
				}
			}
		}
		// Fisher-Yates shuffle using the level random. Because List.sort is stable, supplies with
		// equal sort keys keep this random order.
		for (int i = result.size() - 1; i > 0; i--) {
			int swap = world.f_46441_.m_188503_(i + 1);
			BlockPos value = result.get(i);
			result.set(i, result.get(swap));
			result.set(swap, value);
		}
		// The key is the squared 3D distance plus four times the squared height difference. A
		// supply 30 blocks away on the player's level scores 900, while one 25 blocks away
		// horizontally and 10 below scores 625 + 100 + 400 = 1125, so it sorts later.
		result.sort(Comparator.comparingDouble(pos -> {
			double dy = pos.m_123342_() - player.m_20186_();
			return player.m_20238_(Vec3.m_82512_(pos)) + dy * dy * 4.0;
		}));
		return result;
	}

	/**
	 * Spawns a bandit supporting the given commander at a validated feet position,
	 * or returns null.
	 */
	public static HumanNpc supportAt(ServerLevel world, BlockPos feet, ServerPlayer anchor,
			BanditCommanderEntity commander, int slot) {
		// Null results when the commander is disabled or the anchor is dead, creative or
		// spectating. It also results when the feet fail the shared safety check or lie more than
		// 8 blocks above or below the anchor.
		if (!commander.enabled() || !anchor.m_6084_() || anchor.m_7500_() || anchor.m_5833_()
				|| !world.m_143340_(feet) || !world.m_46832_(anchor.m_20183_(), feet)
				|| !capacityAt(world, anchor.m_20182_()) || !SpawnSafety.safeAt(world, feet)
				|| Math.abs(feet.m_123342_() - anchor.m_146904_()) > 8)
			return null;
		Vec3 point = Vec3.m_82539_(feet);
		// 576, 6400 and 4096 are 24, 80 and 64 squared. The bandit must be 24 to 80 blocks from
		// the anchor and within 64 of the commander.
		if (anchor.m_20238_(point) < 576.0
				|| anchor.m_20238_(point) > 6400.0
				|| commander.m_20238_(point) > 4096.0)
			return null;
		HumanNpc npc = LDEntityTypes.NPC_BANDIT.get().m_20615_(world);
		if (npc == null)
			return null;
		npc.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, 0.0f, 0.0f);
		// The entity is positioned before these checks so the collision and sight tests use its
		// real bounding box. If the anchor can see it, nothing spawns.
		if (!world.m_45786_(npc) || anchor.m_142582_(npc))
			return null;
		// Any non-spectator player vetoes the spawn in three cases: they are within 24 blocks;
		// they are within 80 blocks and either the feet check fails from their position or they
		// can see the NPC; or their area is over capacity.
		for (ServerPlayer other : world.m_6907_())
			if (!other.m_5833_()
					&& (other.m_20238_(point) < 576.0
							|| other.m_20238_(point) <= 6400.0
									&& (!world.m_46832_(other.m_20183_(), feet) || other.m_142582_(npc))
							|| !capacityAt(world, other.m_20182_())))
				return null;
		npc.initializeGear();
		// Links the bandit to its commander by UUID and slot and marks it as part of the boss
		// encounter. The expiry copies the commander's own when it has one, else the encounter
		// deadline.
		npc.getPersistentData().m_128362_("Commander", commander.m_20148_());
		npc.getPersistentData().m_128405_("CommanderSlot", slot);
		npc.getPersistentData().m_128379_("LastDaysRankNatural", true);
		npc.getPersistentData().m_128379_("LastDaysBossEncounter", true);
		npc.getPersistentData().m_128356_("LastDaysBossExpiry",
				commander.getPersistentData().m_128441_("LastDaysBossExpiry")
						? commander.getPersistentData().m_128454_("LastDaysBossExpiry")
						: BossEncounters.get(world).supportDeadline());
		// The bandit starts with the commander's current target. It is returned only if the level
		// accepted it.
		npc.m_6710_(commander.m_5448_());
		return world.m_7967_(npc) ? npc : null;
	}

	/**
	 * Creates and attempts to add an NPC at a validated feet position. The supply's
	 * territory is recorded only after the entity was added.
	 */
	public static boolean spawnAt(ServerLevel world, BlockPos supply, BlockPos feet, Player anchor,
			HumanNpc.Kind habitatKind) {
		GameRules rules = LastDaysRules.rules(world);
		// The supply must still be a world container that allows the requested kind. It must also
		// be within 8 blocks of the feet (64 squared) and be neither territory-claimed nor
		// reserved by an event.
		if (world.m_46472_() != Level.f_46428_ || !LastDaysRules.enabled(world)
				|| !rules.m_46207_(LastDaysRules.NPCS) || anchor.m_9236_() != world || !anchor.m_6084_()
				|| anchor.m_7500_() || anchor.m_5833_() || !world.m_143340_(feet)
				|| !world.m_46832_(anchor.m_20183_(), feet) || !world.m_46805_(supply)
				|| !(world.m_7702_(supply) instanceof StorageBlockEntity storage)
				|| !storage.isWorldContainer() || !NpcHabitats.allows(habitatKind, storage)
				|| !NpcTerritories.get(world).available(world, supply)
				|| WorldEvents.reserved(world, supply) || supply.m_123331_(feet) > 8.0 * 8.0
				|| !SpawnSafety.safeAt(world, feet))
			return false;
		Vec3 point = Vec3.m_82539_(feet);
		if (anchor.m_20238_(point) < 576.0
				|| anchor.m_20238_(point) > 6400.0)
			return false;
		// Check caps before constructing an entity; a zero limit disables ambient spawning.
		int nearLimit = ambientLimit(world, LastDaysRules.NPC_LOCAL_LIMIT, 64);
		int worldLimit = ambientLimit(world, LastDaysRules.NPC_WORLD_LIMIT, 2048);
		if (nearLimit == 0 || worldLimit == 0)
			return false;
		// Counts live NPCs across the level and stops at the world limit. With a limit of 3,
		// finding the third live NPC aborts the spawn.
		int loaded = 0;
		for (Entity entity : world.m_8583_())
			if (entity instanceof HumanNpc member && member.m_6084_() && ++loaded >= worldLimit)
				return false;
		// No live NPC may already stand within 8 blocks of the supply's block box.
		if (!world.m_6443_(HumanNpc.class, new AABB(supply).m_82400_(8.0), LivingEntity::m_6084_).isEmpty())
			return false;
		// Kinds not listed here fall back to survivor.
		EntityType<HumanNpc> type = switch (habitatKind) {
			case BANDIT -> LDEntityTypes.NPC_BANDIT.get();
			case TRADER -> LDEntityTypes.NPC_TRADER.get();
			case MILITARY -> LDEntityTypes.NPC_MILITARY.get();
			default -> LDEntityTypes.NPC_SURVIVOR.get();
		};
		HumanNpc npc = type.m_20615_(world);
		if (npc == null)
			return false;
		// Random facing between 0 and 360 degrees.
		npc.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, world.f_46441_.m_188501_() * 360.0f, 0.0f);
		if (!world.m_45786_(npc) || anchor.m_142582_(npc))
			return false;
		for (ServerPlayer other : world.m_6907_()) {
			if (other.m_5833_()) {
				continue;
			} else if (other.m_20238_(point) < 576.0) {
				return false;
			} else if (other.m_20238_(point) <= 6400.0 && (!world.m_46832_(other.m_20183_(), feet) || other.m_142582_(npc))) {
				return false;
			}
			// Each non-spectator player's 80-block box, and then the anchor's, must hold fewer
			// live NPCs than the local limit.
			if (world.m_6443_(HumanNpc.class, other.m_20191_().m_82400_(80.0),
					LivingEntity::m_6084_).size() >= nearLimit)
				return false;
		}
		if (world.m_6443_(HumanNpc.class, anchor.m_20191_().m_82400_(80.0),
				LivingEntity::m_6084_).size() >= nearLimit)
			return false;
		// The Forge finalize-spawn hook runs as a natural spawn with the local difficulty, before
		// gear and city setup.
		ForgeEventFactory.onFinalizeSpawn(npc, world, world.m_6436_(feet),
				MobSpawnType.NATURAL, null, null);
		npc.initializeGear();
		// The NPC's city is centred on the supply, with the NPC's own UUID as leader.
		npc.city().configure(supply, npc.m_20148_());
		if (!world.m_7967_(npc))
			return false;
		// The territory is claimed only after the entity exists, so a failed add leaves the supply
		// available. Companions are then placed around the new leader.
		NpcTerritories.get(world).record(supply, world.m_46467_());
		spawnCompanions(world, npc, anchor, supply);
		return true;
	}

	/**
	 * Spawns one group member for the leader at a validated position, or returns a member
	 * that already holds the next slot.
	 */
	public static HumanNpc companionAt(ServerLevel world, HumanNpc leader, Player anchor, BlockPos feet) {
		// Only exact HumanNpc leaders (not subclasses) that are non-traders with a city origin
		// qualify. The spot must be within 16 blocks of the leader (256 squared) and within 8
		// blocks vertically of the anchor.
		if (!leader.m_6084_() || leader.getClass() != HumanNpc.class
				|| leader.kind() == HumanNpc.Kind.TRADER || !leader.enabled()
				|| leader.city().origin() == null || leader.m_9236_() != world
				|| anchor.m_9236_() != world || !anchor.m_6084_()
				|| anchor.m_7500_() || anchor.m_5833_()
				|| !capacityAt(world, anchor.m_20182_())
				|| !world.m_143340_(feet)
				|| !world.m_46832_(leader.m_20183_(), feet)
				|| !world.m_46832_(anchor.m_20183_(), feet)
				|| !SpawnSafety.safeAt(world, feet)
				|| Math.abs(feet.m_123342_() - anchor.m_146904_()) > 8
				|| leader.m_20238_(Vec3.m_82539_(feet)) > 256.0) return null;
		// The current slot count is the index the next member takes. If a member already holds
		// that index, the leader is credited and that member is returned instead of spawning a
		// duplicate.
		int members = leader.city().groupSlots();
		for (Entity entity : world.m_8583_())
			if (entity instanceof HumanNpc member && leader.m_20148_().equals(member.city().leader())
					&& member.city().memberSlot() == members) {
				leader.city().creditFollower();
				return member;
			}
		// The rule value (1 to 4) is limited by the stored group target, with 4 used when none is
		// stored. For example, rule 3 and target 2 give a maximum of 2, so spawning stops once
		// groupSlots reaches 2.
		int maximum = Math.min(LastDaysRules.bounded(world, LastDaysRules.NPC_GROUP_SIZE, 1, 4),
				leader.getPersistentData().m_128441_("LastDaysGroupTarget")
						? leader.getPersistentData().m_128451_("LastDaysGroupTarget") : 4);
		if (members >= maximum) return null;
		Vec3 point = Vec3.m_82539_(feet);
		if (anchor.m_20238_(point) < 576.0
				|| anchor.m_20238_(point) > 6400.0)
			return null;
		// Trader leaders were rejected above, so only bandit, military or survivor types result.
		EntityType<HumanNpc> type = switch (leader.kind()) {
			case BANDIT -> LDEntityTypes.NPC_BANDIT.get();
			case MILITARY -> LDEntityTypes.NPC_MILITARY.get();
			default -> LDEntityTypes.NPC_SURVIVOR.get();
		};
		HumanNpc npc = type.m_20615_(world);
		npc.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, world.f_46441_.m_188501_() * 360.0f, 0.0f);
		if (!world.m_45786_(npc) || anchor.m_142582_(npc))
			return null;
		for (ServerPlayer other : world.m_6907_()) if (!other.m_5833_()) {
			if (other.m_20238_(point) < 576.0
					|| other.m_20238_(point) <= 6400.0
					&& (!world.m_46832_(other.m_20183_(), feet) || other.m_142582_(npc))
					|| !capacityAt(world, other.m_20182_()))
				return null;
		}
		ForgeEventFactory.onFinalizeSpawn(npc, world, world.m_6436_(feet),
				MobSpawnType.NATURAL, null, null);
		npc.initializeGear();
		npc.city().configure(leader.city().origin(), leader.m_20148_());
		// The new member takes the slot index read before the search.
		npc.city().memberSlot(members);
		if (!world.m_7967_(npc)) return null;
		leader.city().creditFollower();
		return npc;
	}

	/**
	 * Picks a group size from the leader's kind and a roll derived from its UUID,
	 * capped by the group size rule.
	 */
	public static int desiredGroupSize(HumanNpc leader) {
		int cap = LastDaysRules.bounded(leader.m_9236_(), LastDaysRules.NPC_GROUP_SIZE, 1, 4);
		// floorMod keeps the roll in 0..3 even for negative hash codes, so a given leader always
		// gets the same size. A bandit with roll 3 wants 3 + 1 = 4 members, and with the rule at 2
		// that is capped to 2.
		int roll = java.lang.Math.floorMod(leader.m_20148_().hashCode(), 4);
		return java.lang.Math.min(cap, switch (leader.kind()) {
			// The leader counts as one of the members.
			case BANDIT -> 3 + roll % 2;
			case MILITARY -> 4;
			case SURVIVOR -> new int[]{1, 1, 2, 3}[roll];
			case TRADER -> 1;
		});
	}

	private static void spawnCompanions(ServerLevel world, HumanNpc leader, Player anchor, BlockPos supply) {
		int target = desiredGroupSize(leader);
		// The target is stored so that companionAt caps later fills to it.
		leader.getPersistentData().m_128405_("LastDaysGroupTarget", target);
		int extra = target - 1;
		// Each extra slot gets up to 12 random spots within 4 blocks horizontally and 1 vertically
		// of the leader, and the first success moves on to the next slot. A slot whose 12 attempts
		// all fail is simply skipped, so a group can end up smaller than its target.
		for (int slot = 0; slot < extra; slot++) for (int attempt = 0; attempt < 12; attempt++) {
			BlockPos candidate = leader.m_20183_().m_7918_(world.f_46441_.m_188503_(9) - 4,
					world.f_46441_.m_188503_(3) - 1, world.f_46441_.m_188503_(9) - 4);
			if (companionAt(world, leader, anchor, candidate) != null) break;
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		// Work happens once per server tick, at END, on the overworld only.
		if (event.phase != TickEvent.Phase.END)
			return;
		ServerLevel world = event.getServer().m_129783_();
		GameRules rules = LastDaysRules.rules(world);
		long gameTime = world.m_46467_();
		Long last = LAST_TIME.put(world, gameTime);
		// Later steps run only every 20 ticks, and never on the first tick seen or on a tick that
		// did not advance.
		if (last == null || gameTime <= last || gameTime % 20L != 0L || !LastDaysRules.enabled(world)
				|| !rules.m_46207_(LastDaysRules.NPCS))
			return;
		int interval = LastDaysRules.bounded(world, LastDaysRules.NPC_SPAWN_SECONDS, 10, 600);
		for (ServerPlayer player : world.m_6907_()) {
			if (!player.m_6084_() || player.m_5833_() || player.m_7500_())
				continue;
			// Each player gets a fixed offset inside the interval, derived from their UUID, which
			// spreads calls apart. With an interval of 30 seconds and an offset of 7, populateNear
			// fires when gameTime mod 600 equals 140.
			int offset = java.lang.Math.floorMod(player.m_20148_().hashCode(), interval);
			if (gameTime % (interval * 20) == offset * 20L)
				populateNear(world, player);
		}
	}

	/**
	 * Tries to spawn one ambient NPC at the supplies near a player.
	 */
	static boolean populateNear(ServerLevel world, Player player) {
		if (world.m_46472_() != Level.f_46428_ || !LastDaysRules.enabled(world)
				|| !LastDaysRules.rules(world).m_46207_(LastDaysRules.NPCS) ||
				player.m_9236_() != world || !player.m_6084_() || player.m_5833_()
				|| player.m_7500_() || !capacityAt(world, player.m_20182_()))
			return false;
		List<BlockPos> supplies = suppliesNear(world, player);
		// Up to the 8 best-ranked supplies and up to 64 floors each are tried, and the first
		// successful spawn ends the pass. A supply for which no kind is chosen is skipped.
		for (int i = 0; i < java.lang.Math.min(8, supplies.size()); i++) {
			BlockPos supply = supplies.get(i);
			StorageBlockEntity storage = (StorageBlockEntity) world.m_7702_(supply);
			HumanNpc.Kind kind = NpcHabitats.choose(storage, world.f_46441_);
			if (kind == null) continue;
			List<BlockPos> floors = SpawnSafety.nearbyFloors(world, supply, world.f_46441_);
			for (int j = 0; j < java.lang.Math.min(64, floors.size()); j++)
				if (spawnAt(world, supply, floors.get(j), player, kind)) return true;
		}
		return false;
	}

	private static int ambientLimit(ServerLevel world, GameRules.Key<GameRules.IntegerValue> key, int maximum) {
		// A rule value of 0 disables spawning outright. When events are on with a nonzero event
		// limit, twice the event fighter count is held back, never dropping below 1. For example,
		// a local limit of 10 with 3 fighters leaves 10 - 6 = 4.
		int value = LastDaysRules.bounded(world, key, 0, maximum);
		if (value == 0) return 0;
		if (!LastDaysRules.rules(world).m_46207_(LastDaysRules.EVENTS)
				|| LastDaysRules.bounded(world, LastDaysRules.EVENT_LIMIT, 0, 4) == 0)
			return value;
		int reserve = LastDaysRules.bounded(world, LastDaysRules.EVENT_FIGHTERS, 1, 4) * 2;
		return java.lang.Math.max(1, value - reserve);
	}

	/** Checks the world-wide and local NPC limits around a position. */
	public static boolean capacityAt(ServerLevel world, Vec3 position) {
		int worldLimit = ambientLimit(world, LastDaysRules.NPC_WORLD_LIMIT, 2048);
		int localLimit = ambientLimit(world, LastDaysRules.NPC_LOCAL_LIMIT, 64);
		if (worldLimit == 0 || localLimit == 0) return false;
		int loaded = 0;
		// Applies the same world-wide count as spawnAt. A box grown 80 blocks around the point (a
		// cube, not a sphere) must then hold fewer live NPCs than the local limit.
		for (Entity entity : world.m_8583_())
			if (entity instanceof HumanNpc member && member.m_6084_() && ++loaded >= worldLimit) return false;
		return world.m_6443_(HumanNpc.class, new AABB(position, position).m_82400_(80.0), LivingEntity::m_6084_).size() < localLimit;
	}
}
