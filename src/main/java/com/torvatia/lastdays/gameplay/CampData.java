/*
 * Keeps world saved data of block claims by owner, built shelters, and the access rights and
 * pending invitations owners give guests. Claims and shelters are keyed by dimension id plus
 * packed block position. equipShelter and forgetShelter add and drop the claims on shelter parts,
 * keeping both maps in step. Rights are 4-bit masks: invite stores an offer, and accept turns it
 * into access if it is unexpired and the owner still has a claim. Changes call m_77762_, and load
 * and m_7176_ convert the four maps to and from NBT lists.
 */
package com.torvatia.lastdays.gameplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CampData extends SavedData {
	/**
	 * position is a BlockPos packed into a long; dimension is the level id as a string.
	 */
	private record Location(String dimension, long position) {
	}

	/**
	 * block is the id claimed; owner only answers while the block there still has that id.
	 */
	private record Entry(UUID owner, String block) {
	}

	private final Map<Location, Entry> entries = new HashMap<>();
	public record Shelter(UUID owner, ShelterPlot plot, int stage) {
	}

	/**
	 * Keyed by the location of the plot's anchor.
	 */
	private final Map<Location, Shelter> shelters = new HashMap<>();

	public Shelter shelter(ServerLevel level, BlockPos anchor) {
		return shelters.get(location(level, anchor));
	}

	/**
	 * Scans every shelter and returns the first in this dimension whose plot contains pos, so
	 * overlapping plots resolve by HashMap order.
	 */
	public Shelter shelterAt(ServerLevel level, BlockPos pos) {
		String dimension = level.m_46472_().m_135782_().toString();
		return shelters.entrySet().stream()
				.filter(row -> row.getKey().dimension.equals(dimension) && row.getValue().plot.contains(pos))
				.map(Map.Entry::getValue).findFirst().orElse(null);
	}

	public int shelterCount(UUID owner) {
		return (int) shelters.values().stream().filter(home -> home.owner.equals(owner)).count();
	}

	/**
	 * Replaces any shelter at the same anchor and claims each part with the block id currently
	 * there. For example, stage 3 claims the anchor, bed, bed head, door and the block above the
	 * door.
	 */
	public void equipShelter(ServerLevel level, ShelterPlot plot, UUID owner, int stage) {
		shelters.put(location(level, plot.anchor()), new Shelter(owner, plot, stage));
		for (BlockPos part : shelterParts(plot, stage))
			claim(level, part, owner, CampRules.id(level.m_8055_(part)));
		m_77762_();
	}

	// Blocks that belong to a shelter at the given build stage
	private static List<BlockPos> shelterParts(ShelterPlot plot, int stage) {
		// Stage 1 yields the anchor alone; stage 4 yields six positions.
		ArrayList<BlockPos> parts = new ArrayList<>();
		parts.add(plot.anchor());
		if (stage >= 2) {
			parts.add(plot.bed());
			parts.add(plot.bedHead());
		}
		if (stage >= 3) {
			parts.add(plot.door());
			parts.add(plot.door().m_7494_());
		}
		if (stage >= 4)
			parts.add(plot.bench());
		return parts;
	}

	/**
	 * Walks the stage-4 part list whatever the stored stage. It drops only claims still held by
	 * the shelter's owner, so other players' claims on those spots stay.
	 */
	public void forgetShelter(ServerLevel level, BlockPos anchor) {
		Shelter home = shelters.remove(location(level, anchor));
		if (home == null)
			return;
		for (BlockPos part : shelterParts(home.plot, 4)) {
			Location key = location(level, part);
			Entry placed = entries.get(key);
			if (placed != null && placed.owner.equals(home.owner))
				entries.remove(key);
		}
		m_77762_();
	}

	private record Member(UUID owner, UUID guest) {
	}

	/**
	 * expires is an absolute time value compared against the now passed to invite and accept.
	 */
	private record Offer(int mask, long expires) {
	}

	private final Map<Member, Integer> access = new HashMap<>();
	private final Map<Member, Offer> invitations = new HashMap<>();

	/**
	 * Returns null when the claim's block id no longer matches the block there, so a replaced
	 * block loses its owner.
	 */
	public UUID owner(ServerLevel level, BlockPos pos) {
		Entry entry = entries.get(location(level, pos));
		return entry == null || !entry.block.equals(CampRules.id(level.m_8055_(pos))) ? null : entry.owner;
	}

	/**
	 * Takes a dimension string and does not recheck the block; only tent and white bed claims
	 * count.
	 */
	public UUID restOwner(String dimension, BlockPos pos) {
		Entry entry = entries.get(new Location(dimension, pos.m_121878_()));
		return entry == null || !entry.block.equals("lastdays:block_tent")
				&& !entry.block.equals("minecraft:white_bed") ? null : entry.owner;
	}

	public Set<UUID> owners() {
		return entries.values().stream().map(Entry::owner).collect(Collectors.toUnmodifiableSet());
	}

	public boolean hasCamp(UUID owner) {
		return entries.values().stream().anyMatch(entry -> entry.owner.equals(owner));
	}

	/**
	 * Owners always pass; guests need the right's bit, so mask 0b0101 grants only bits 1 and 4.
	 */
	public boolean permits(UUID owner, UUID guest, CampAccess.Right right) {
		return owner.equals(guest)
				|| (access.getOrDefault(new Member(owner, guest), 0) & right.bit) != 0;
	}

	/**
	 * Rejects self-invites, masks outside 1..15 and owners with no claim. Expired offers are
	 * purged first, and a new offer replaces any pending one for the pair, expiring 12000 after
	 * now.
	 */
	public boolean invite(UUID owner, UUID guest, int mask, long now) {
		if (owner.equals(guest) || mask <= 0 || (mask & ~0xF) != 0 || !hasCamp(owner))
			return false;
		invitations.values().removeIf(offer -> offer.expires < now);
		invitations.put(new Member(owner, guest), new Offer(mask, now + 12_000L));
		m_77762_();
		return true;
	}

	/**
	 * The offer is removed and marked changed even on failure, so an expired or stale offer is
	 * used up. Success replaces any earlier mask for the pair.
	 */
	public boolean accept(UUID owner, UUID guest, long now) {
		Member key = new Member(owner, guest);
		Offer offer = invitations.remove(key);
		m_77762_();
		if (offer == null || offer.expires < now || !hasCamp(owner))
			return false;
		access.put(key, offer.mask);
		return true;
	}

	public void revoke(UUID owner, UUID guest) {
		Member key = new Member(owner, guest);
		access.remove(key);
		invitations.remove(key);
		m_77762_();
	}

	/**
	 * Merges guests with rights and guests with pending offers, so each appears once.
	 */
	public Set<UUID> relatedGuests(UUID owner) {
		HashSet<UUID> result = new HashSet<>();
		access.keySet().forEach(key -> {
			if (key.owner.equals(owner))
				result.add(key.guest);
		});
		invitations.keySet().forEach(key -> {
			if (key.owner.equals(owner))
				result.add(key.guest);
		});
		return Set.copyOf(result);
	}

	/**
	 * Only granted rights appear here, not pending offers.
	 */
	public Map<UUID, Integer> guests(UUID owner) {
		HashMap<UUID, Integer> result = new HashMap<>();
		access.forEach((key, mask) -> {
			if (key.owner.equals(owner))
				result.put(key.guest, mask);
		});
		return Map.copyOf(result);
	}

	/**
	 * Every level passed reaches the same storage through its server, so all dimensions share one
	 * instance named lastdays_camps.
	 */
	public static CampData get(ServerLevel level) {
		return level.m_7654_().m_129783_().m_8895_()
				.m_164861_(CampData::load, CampData::new, "lastdays_camps");
	}

	private static Location location(ServerLevel level, BlockPos pos) {
		return new Location(level.m_46472_().m_135782_().toString(), pos.m_121878_());
	}

	/**
	 * Overwrites any earlier claim at that spot.
	 */
	public void claim(ServerLevel level, BlockPos pos, UUID owner, String block) {
		entries.put(location(level, pos), new Entry(owner, block));
		m_77762_();
	}

	/**
	 * True only when owner and block id both match the stored entry.
	 */
	public boolean ownedBy(ServerLevel level, BlockPos pos, UUID owner, String block) {
		return new Entry(owner, block).equals(entries.get(location(level, pos)));
	}

	// Counts the owner's claims, leaving out the given position and any shelter parts
	public int countExcept(ServerLevel level, BlockPos pos, UUID owner) {
		Location except = location(level, pos);
		// Shelter parts are judged by each shelter's stored stage, and only in the claim's own
		// dimension.
		return (int) entries.entrySet().stream()
				.filter(e -> !e.getKey().equals(except) && e.getValue().owner.equals(owner)
						&& shelters.entrySet().stream()
								.noneMatch(home -> home.getKey().dimension.equals(e.getKey().dimension) && shelterParts(
										home.getValue().plot, home.getValue().stage)
										.contains(BlockPos.m_122022_(e.getKey().position))))
				.count();
	}

	/**
	 * Marks changed only when a claim was actually removed.
	 */
	public void forget(ServerLevel level, BlockPos pos) {
		if (entries.remove(location(level, pos)) != null)
			m_77762_();
	}

	/**
	 * Claim rows without an owner or dimension are skipped. Access and invitation masks are cut to
	 * the low four bits, and zero masks are dropped.
	 */
	public static CampData load(CompoundTag tag) {
		CampData data = new CampData();
		for (Tag value : tag.m_128437_("Camps", 10)) {
			CompoundTag entry = (CompoundTag) value;
			if (entry.m_128403_("Owner") && !entry.m_128461_("Dimension").isEmpty())
				data.entries.put(new Location(entry.m_128461_("Dimension"), entry.m_128454_("Position")),
						new Entry(entry.m_128342_("Owner"), entry.m_128461_("Block")));
		}
		for (Tag value : tag.m_128437_("Access", 10)) {
			CompoundTag row = (CompoundTag) value;
			int mask = row.m_128451_("Rights") & 0xF;
			if (row.m_128403_("Owner") && row.m_128403_("Guest") && mask != 0)
				data.access.put(new Member(row.m_128342_("Owner"), row.m_128342_("Guest")), mask);
		}
		for (Tag value : tag.m_128437_("Invitations", 10)) {
			CompoundTag row = (CompoundTag) value;
			int mask = row.m_128451_("Rights") & 0xF;
			if (row.m_128403_("Owner") && row.m_128403_("Guest") && mask != 0)
				data.invitations.put(new Member(row.m_128342_("Owner"), row.m_128342_("Guest")),
						new Offer(mask, row.m_128454_("Expires")));
		}
		for (Tag value : tag.m_128437_("Shelters", 10)) {
			CompoundTag row = (CompoundTag) value;
			int stage = row.m_128451_("Stage");
			// A shelter needs stage 1..4, a Position of tag type 4 (long) and a plot that
			// ShelterPlot.load accepts.
			if (row.m_128403_("Owner") && !row.m_128461_("Dimension").isEmpty()
					&& row.m_128425_("Position", 4)
					&& stage >= 1 && stage <= 4) {
				BlockPos anchor = BlockPos.m_122022_(row.m_128454_("Position"));
				ShelterPlot plot = ShelterPlot.load(row.m_128469_("Plot"), anchor);
				if (plot != null)
					data.shelters.put(new Location(row.m_128461_("Dimension"), anchor.m_121878_()),
							new Shelter(row.m_128342_("Owner"), plot, stage));
			}
		}
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		entries.forEach((location, entry) -> {
			CompoundTag value = new CompoundTag();
			value.m_128359_("Dimension", location.dimension);
			value.m_128356_("Position", location.position);
			value.m_128362_("Owner", entry.owner);
			value.m_128359_("Block", entry.block);
			list.add(value);
		});
		tag.m_128365_("Camps", list);
		ListTag homes = new ListTag();
		shelters.forEach((location, home) -> {
			CompoundTag row = new CompoundTag();
			row.m_128359_("Dimension", location.dimension);
			row.m_128356_("Position", location.position);
			row.m_128362_("Owner", home.owner);
			row.m_128405_("Stage", home.stage);
			row.m_128365_("Plot", home.plot.save());
			homes.add(row);
		});
		tag.m_128365_("Shelters", homes);
		ListTag members = new ListTag();
		access.forEach((key, mask) -> {
			CompoundTag row = new CompoundTag();
			row.m_128362_("Owner", key.owner);
			row.m_128362_("Guest", key.guest);
			row.m_128405_("Rights", mask);
			members.add(row);
		});
		tag.m_128365_("Access", members);
		ListTag pending = new ListTag();
		invitations.forEach((key, offer) -> {
			CompoundTag row = new CompoundTag();
			row.m_128362_("Owner", key.owner);
			row.m_128362_("Guest", key.guest);
			row.m_128405_("Rights", offer.mask);
			row.m_128356_("Expires", offer.expires);
			pending.add(row);
		});
		tag.m_128365_("Invitations", pending);
		return tag;
	}
}
