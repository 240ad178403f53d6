/*
 * Tours civic buildings with a single throwaway server player. Each walk list becomes an
 * undirected graph of nodes relative to the origin, and storage bins are grouped by the node they
 * are approached from. A depth-first traversal from the street entrance walks each edge out and
 * back. Doors along straight runs are opened through the door's own use call. Every bin reached is
 * sampled for loot and has one item moved through InventoryTransferProbe. Original door states and
 * bin contents are written back afterwards, and the probe throws if a restore does not match.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Tours all bespoke civic rooms with the authoritative player collision and storage GUI. */
public final class CivicGameplayProbe {
	private final ServerLevel level;
	private final ServerPlayer player;
	/**
	 * Holds the pre-tour state of each door half. It is filled with putIfAbsent, so a second
	 * opening of the same door never overwrites the original. It is cleared per civic and written
	 * back in tour's finally block.
	 */
	private final Map<BlockPos, BlockState> doors = new LinkedHashMap<>();
	/**
	 * Item ids seen in generated loot, keyed by kind/room/table. The TreeMap and TreeSet keep the
	 * report sorted.
	 */
	private final Map<String, Set<String>> samples = new TreeMap<>();
	/**
	 * These counters accumulate across all civics of one check call and feed its summary.
	 */
	private int walks, containers, transfers, doorUses;

	/**
	 * A block offset from the civic origin. Record equality lets it key the graph, the visited set
	 * and the bin map.
	 */
	private record Node(int x, int y, int z) {
	}

	private CivicGameplayProbe(ServerLevel level) {
		this.level = level;
		this.player = new ServerPlayer(level.m_7654_(), level,
				new GameProfile(UUID.randomUUID(), "CivicProbe"));
		player.m_274367_(0.6F);
	}

	/**
	 * The one probe instance, and so the one player, is reused for every civic in the list.
	 * samplesPerContainer reports the fixed trial count used in loot.
	 */
	public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> civics) {
		var probe = new CivicGameplayProbe(level);
		for (var civic : civics) probe.tour(civic);
		var result = new LinkedHashMap<String, Object>();
		result.put("passed", true);
		result.put("civics", civics.size());
		result.put("noJumpWalks", probe.walks);
		result.put("jumpInput", false);
		result.put("stepHeight", probe.player.m_274421_());
		result.put("containers", probe.containers);
		result.put("menuTransfers", probe.transfers);
		result.put("doorUses", probe.doorUses);
		result.put("samplesPerContainer", 16);
		result.put("sampledItemsByRoomAndTable", probe.samples);
		result.put("method", "continuous DFS tour from street entrance and back; native Entity.move, DoorBlock.use and storage menus; original doors and inventories restored");
		return result;
	}

	/**
	 * Centres the position on the block in x and z but keeps y at the block's floor, which matches
	 * the player's feet.
	 */
	private Vec3 pos(int[] origin, Node node) {
		return new Vec3(origin[0] + node.x + 0.5, origin[1] + node.y, origin[2] + node.z + 0.5);
	}

	private void tour(Map<String, Object> civic) {
		int[] origin = (int[]) civic.get("origin"), entrance = (int[]) civic.get("entrance");
		// The entrance is given in world coordinates, while walks and approaches are relative.
		// Subtracting the origin puts the start node in the same space.
		Node start = new Node(entrance[0] - origin[0], entrance[1] - origin[1], entrance[2] - origin[2]);
		Map<Node, List<Node>> graph = new LinkedHashMap<>();
		for (int[] walk : (List<int[]>) civic.get("walks")) {
			Node one = new Node(walk[0], walk[1], walk[2]), two = new Node(walk[3], walk[4], walk[5]);
			// Each walk adds the edge in both directions. A walk listed twice adds duplicate
			// neighbours, and visit skips them through its edge-key set.
			graph.computeIfAbsent(one, ignored -> new ArrayList<>()).add(two);
			graph.computeIfAbsent(two, ignored -> new ArrayList<>()).add(one);
		}
		Map<Node, List<Map<String, Object>>> bins = new HashMap<>();
		for (var bin : (List<Map<String, Object>>) civic.get("storage")) {
			int[] approach = (int[]) bin.get("approach");
			bins.computeIfAbsent(new Node(approach[0], approach[1], approach[2]),
					ignored -> new ArrayList<>()).add(bin);
		}
		// The previous civic's doors were already restored, so only this tour's doors are tracked.
		doors.clear();
		player.m_146884_(pos(origin, start));
		player.m_6853_(true);
		try {
			Set<Node> visited = new HashSet<>();
			Set<String> edges = new HashSet<>();
			visit(civic, origin, start, graph, bins, visited, edges);
			// Every graph node and every bin approach must be reached. The start is always marked
			// visited, so a start that is not a graph node makes the sizes differ and throws here.
			if (visited.size() != graph.size() || !visited.containsAll(bins.keySet()))
				throw new IllegalStateException("Disconnected civic rooms " + civic.get("kind"));
			// Every edge is walked back after its subtree, so a complete tour ends at the entrance
			// within 0.01 blocks.
			if (player.m_20182_().m_82554_(pos(origin, start)) > 0.01)
				throw new IllegalStateException("Civic tour did not return to street");
		} finally {
			// This runs even when the tour threw. A second pass re-reads each position to confirm
			// the write held. A throw here replaces any exception from the tour.
			doors.forEach((at, state) -> level.m_7731_(at, state, 2));
			doors.forEach((at, state) -> {
				if (!state.equals(level.m_8055_(at)))
					throw new IllegalStateException("Civic door restoration failed " + at);
			});
		}
	}

	/**
	 * Edge keys join the two Node strings in sorted order, so A to B and B to A share one key and
	 * each edge is walked once out and once back. Recursion happens between those two moves, so
	 * the player returns to node before the next neighbour. Bins at a node are looted only on its
	 * first entry.
	 */
	private void visit(Map<String, Object> civic, int[] origin, Node node,
			Map<Node, List<Node>> graph, Map<Node, List<Map<String, Object>>> bins,
			Set<Node> visited, Set<String> edges) {
		if (visited.add(node))
			for (var bin : bins.getOrDefault(node, List.of())) loot(civic, origin, bin);
		for (Node next : graph.getOrDefault(node, List.of())) {
			String first = node.toString(), second = next.toString();
			String key = first.compareTo(second) < 0 ? first + second : second + first;
			if (!edges.add(key)) continue;
			move(origin, node, next);
			visit(civic, origin, next, graph, bins, visited, edges);
			move(origin, next, node);
		}
	}

	/**
	 * Acts only on a DoorBlock whose f_52727_ value is not TRUE. An upper half is redirected to
	 * the block below. Both halves are recorded before the use call, and both must read TRUE
	 * afterwards. The player must stand within 3 blocks of the lower half's centre.
	 */
	private void open(BlockPos at) {
		BlockState state = level.m_8055_(at);
		if (!(state.m_60734_() instanceof DoorBlock door)
				|| Boolean.TRUE.equals(state.m_61143_(DoorBlock.f_52727_))) return;
		if (state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) at = at.m_7495_();
		state = level.m_8055_(at);
		doors.putIfAbsent(at, state);
		doors.putIfAbsent(at.m_7494_(), level.m_8055_(at.m_7494_()));
		if (player.m_20182_().m_82554_(Vec3.m_82512_(at)) > 3) throw new IllegalStateException("Civic door interaction out of reach " + at);
		door.m_6227_(state, level, at, player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(at), Direction.SOUTH, at, false));
		if (!Boolean.TRUE.equals(level.m_8055_(at).m_61143_(DoorBlock.f_52727_))
				|| !Boolean.TRUE.equals(level.m_8055_(at.m_7494_()).m_61143_(DoorBlock.f_52727_)))
			throw new IllegalStateException("Civic door failed to open " + at);
		++doorUses;
	}

	/**
	 * The player must already stand at from, so routes stay continuous. A y change is one walk.
	 * Otherwise the run is split into one-block steps over the larger axis distance using integer
	 * division. For example, (0,0,0) to (3,0,1) visits (1,0,0), (2,0,0) and (3,0,1). Each target
	 * block gets a door check before the player walks into it.
	 */
	private void move(int[] origin, Node from, Node to) {
		if (player.m_20182_().m_82554_(pos(origin, from)) > 0.01)
			throw new IllegalStateException("Discontinuous civic route " + from);
		if (from.y != to.y) {
			// Level changes are walked as a single stair segment.
			StairWalkingProbe.walk(player, pos(origin, from), pos(origin, to));
			++walks;
			return;
		}
		int steps = Math.max(Math.abs(from.x - to.x), Math.abs(from.z - to.z));
		Node previous = from;
		for (int index = 1; index <= steps; ++index) {
			Node next = new Node(from.x + (to.x - from.x) * index / steps, from.y,
					from.z + (to.z - from.z) * index / steps);
			open(new BlockPos(origin[0] + next.x, origin[1] + next.y, origin[2] + next.z));
			StairWalkingProbe.walk(player, pos(origin, previous), pos(origin, next));
			previous = next;
		}
		++walks;
	}

	/**
	 * Before sampling, the bin must be visible. A ray from the eye is aimed 0.01 past the point
	 * that m_166067_ gives on the block's shape for the eye offset, and it must hit this exact
	 * block.
	 */
	private void loot(Map<String, Object> civic, int[] origin, Map<String, Object> data) {
		int[] at = (int[]) data.get("at");
		BlockPos pos = new BlockPos(origin[0] + at[0], origin[1] + at[1], origin[2] + at[2]);
		if (!(level.m_7702_(pos) instanceof StorageBlockEntity bin)
				|| !(level.m_8055_(pos).m_60734_() instanceof StorageBlock storage))
			throw new IllegalStateException("Missing civic storage " + pos);
		var eye = player.m_146892_().m_82546_(Vec3.m_82528_(pos));
		var plainShape = level.m_8055_(pos).m_60808_(level, pos);
		Vec3 plainPoint = plainShape.m_166067_(eye)
				.orElseThrow().m_82549_(Vec3.m_82528_(pos));
		var view = level.m_45547_(new ClipContext(player.m_146892_(),
				plainPoint.m_82549_(plainPoint.m_82546_(player.m_146892_()).m_82541_().m_82490_(0.01)),
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		if (view.m_6662_() != HitResult.Type.BLOCK || !view.m_82425_().equals(pos))
			throw new IllegalStateException("Civic storage is hidden from its authored standing place "
					+ pos + " actual=" + view.m_82425_());
		// The saved contents are reset before each trial and restored in finally, so sampling
		// leaves the bin as authored.
		var saved = bin.m_187482_();
		try {
			var table = bin.lootTable(storage.generatedLootTable());
			if (table == null) throw new IllegalStateException("Civic storage lacks loot table " + pos);
			var items = samples.computeIfAbsent(civic.get("kind") + "/" + data.get("room") + "/" + table,
					ignored -> new TreeSet<String>());
			boolean loaded = false;
			// Each of the 16 trials regenerates from the saved state. A second tryGenerateLoot
			// must leave the contents unchanged. Every filled slot of the 27 is recorded. On the
			// first trial with any items, the last filled slot is taken through the menu, once per
			// bin.
			for (int trial = 0; trial < 16; ++trial) {
				bin.m_142466_(saved);
				bin.tryGenerateLoot(level, table);
				var generated = bin.m_187482_();
				bin.tryGenerateLoot(level, table);
				if (!generated.equals(bin.m_187482_()))
					throw new IllegalStateException("Civic loot rerolled on reopening " + pos);
				int taken = -1;
				for (int slot = 0; slot < 27; ++slot) {
					var item = bin.inventory().m_8020_(slot);
					if (!item.m_41619_()) {
						items.add(BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString());
						taken = slot;
					}
				}
				if (taken >= 0 && !loaded) {
					InventoryTransferProbe.take(bin, player, player.m_20182_(), taken);
					loaded = true;
					++transfers;
				}
			}
			if (!loaded) throw new IllegalStateException("Sixteen civic loot samples all empty " + pos);
			++containers;
		} finally {
			bin.m_142466_(saved);
			bin.m_6596_();
			if (!saved.equals(bin.m_187482_()))
				throw new IllegalStateException("Civic inventory restoration failed " + pos);
		}
	}
}
