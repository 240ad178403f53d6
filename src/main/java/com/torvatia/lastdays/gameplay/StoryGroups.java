/*
 * World-saved data maps group ids to groups. Each group has a six-character hex invite code,
 * member UUIDs in joining order, and one StoryProgress shared by all its members. Each player's
 * personal progress holds a pointer to its group id. group() checks that pointer against the
 * member sets and repairs it by scanning, so the member sets decide membership. progress() copies
 * the group's state into the caller's personal progress on every read. The mutating methods call
 * setDirty so the data is written out, and load applies the same group and member caps and code
 * rules that create and join use.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.RescueHelicopterEntity;
import com.torvatia.lastdays.player.LastDaysCapabilities;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent story groups whose members share one story progress. */
public final class StoryGroups extends SavedData {
    /**
     * This is the key under which the data lives in a level's data storage, and it also names its
     * save file.
     */
    public static final String DATA_ID = "lastdays_story_groups";

    /** Shared story state of one group; members are kept in joining order. */
    public static final class Group {
        final UUID id;
        final String code;
        /**
         * Members are stored by UUID, so a respawned player object with the same UUID stays a
         * member.
         */
        final LinkedHashSet<UUID> members = new LinkedHashSet<>();
        /**
         * This copy's own group pointer is cleared in both create and load.
         */
        final StoryProgress progress = new StoryProgress();

        Group(UUID id, String code) { this.id = id; this.code = code; }

        public String code() { return code; }

        public int size() { return members.size(); }
    }

    private final LinkedHashMap<UUID, Group> groups = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Cooldowns are keyed by the player object and held weakly, so a new object such as a
     * respawned player starts with no cooldown. The map is static, so load does not reset it.
     */
    private static final WeakHashMap<ServerPlayer, Long> JOIN_TIMES = new WeakHashMap<>();

    /**
     * Always reads the overworld's storage, loading the saved data or starting an empty set the
     * first time.
     */
    public static StoryGroups get(ServerPlayer player) {
        return player.getServer().overworld().getDataStorage().computeIfAbsent(
                StoryGroups::load, StoryGroups::new, DATA_ID);
    }

    /**
     * Throws when the player has no LastDays data capability instead of returning null.
     */
    private static StoryProgress personal(ServerPlayer player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing player data")).story();
    }

    /** Independent of Story enabled so a disabled world cannot trap progress inside a group. */
    public Group group(ServerPlayer player) {
        // Fast path: the pointer is trusted only if that group still lists the player. Otherwise
        // every group is scanned and the pointer is rewritten, or cleared when no group is found.
        StoryProgress mine = personal(player);
        Group candidate = groups.get(mine.group());
        if (candidate != null && candidate.members.contains(player.getUUID())) return candidate;
        for (Group group : groups.values()) {
            if (group.members.contains(player.getUUID())) {
                mine.setGroup(group.id);
                return group;
            }
        }
        mine.setGroup(null);
        return null;
    }

    public static int limit(ServerPlayer player) {
        // The configured group size, bounded by the 1 to 16 range passed here.
        return LastDaysRules.bounded(player.level(), LastDaysRules.STORY_GROUP_SIZE, 1, 16);
    }

    public StoryProgress progress(ServerPlayer player) {
        Group group = group(player);
        if (group == null) return personal(player);
        // The personal copy mirrors the group on each read. The pointer is set again after the
        // load so the copied group state, which has its own pointer cleared, cannot detach the
        // player.
        personal(player).load(group.progress.save());
        personal(player).setGroup(group.id);
        return group.progress;
    }

    /** Only living non-spectators in a story-enabled world may create or join groups. */
    private boolean eligible(ServerPlayer player) {
        return StoryService.enabled(player) && player.isAlive() && !player.isSpectator();
    }

    public boolean create(ServerPlayer player) {
        // Refuses ineligible or escaped players, players already in a group, and new groups once
        // 128 exist, the same cap that load applies.
        if (!eligible(player) || personal(player).escaped(player.getUUID()) || group(player) != null || groups.size() >= 128) return false;
        String code = null;
        for (int tries = 0; tries < 16; tries++) {
            // Picks a random 24-bit value padded to six uppercase hex digits, so 703710 becomes
            // "0ABCDE". Up to 16 tries look for a code no other group uses, and creation fails if
            // all of them collide.
            String candidate = String.format(Locale.ROOT, "%06X", RANDOM.nextInt(1 << 24));
            if (groups.values().stream().noneMatch(group -> group.code.equals(candidate))) { code = candidate; break; }
        }
        if (code == null) return false;
        Group group = new Group(UUID.randomUUID(), code);
        group.members.add(player.getUUID());
        // The new group starts from the creator's own progress.
        group.progress.load(personal(player).save());
        group.progress.setGroup(null);
        groups.put(group.id, group);
        personal(player).setGroup(group.id);
        setDirty();
        return true;
    }

    /** Throttles invitation probes; every attempt counts towards the cooldown. */
    public boolean join(ServerPlayer player, String code) {
        long now = player.level().getGameTime();
        // The timestamp is stored before any other check, so every attempt, even a failed one,
        // restarts the 100-tick window. A previous time later than now, as after the clock moves
        // back, is not throttled.
        Long previous = JOIN_TIMES.put(player, now);
        if (previous != null && now >= previous && now - previous < 100L) return false;
        if (!eligible(player) || group(player) != null || code == null || !code.matches("[0-9A-F]{6}")) return false;
        Group group = groups.values().stream().filter(candidate -> candidate.code.equals(code)).findFirst().orElse(null);
        // Groups at stage 9 and groups at the size limit accept no one.
        if (group == null || group.progress.stage() == 9 || group.members.size() >= limit(player)) return false;
        // A player already further along than the group cannot join, so joining never regresses progress.
        if (personal(player).stage() > group.progress.stage()
                || (personal(player).stage() == group.progress.stage()
                && personal(player).laboratory().phase() > group.progress.laboratory().phase())) return false;
        // The joiner's personal progress is not changed here; the next progress() call copies the
        // group state over it.
        group.members.add(player.getUUID());
        personal(player).setGroup(group.id);
        setDirty();
        return true;
    }

    public boolean leave(ServerPlayer player, boolean keepProgress) {
        Group group = group(player);
        // Members cannot leave while riding a rescue helicopter in phase 2.
        if (group == null || player.getVehicle() instanceof RescueHelicopterEntity helicopter && helicopter.phase() == 2) return false;
        if (keepProgress) {
            // Keeping progress copies the group's state into the leaver before detaching. An
            // escaped leaver's flight is then finished, and at stages 5 to 8 the leaver's defence
            // call and transport are reset.
            personal(player).load(group.progress.save());
            if (personal(player).escaped(player.getUUID())) personal(player).finishFlight(true);
            if (personal(player).stage() >= 5 && personal(player).stage() <= 8) {
                personal(player).defence().forkCall();
                personal(player).transportLost();
            }
        }
        personal(player).setGroup(null);
        group.members.remove(player.getUUID());
        // The leaver's escape record is removed. If the group is at stage 4 and every remaining
        // member has escaped, the flight finishes so the departure cannot hold the others back.
        group.progress.removeEscaped(player.getUUID());
        if (!group.members.isEmpty() && group.progress.stage() == 4
                && group.members.stream().allMatch(group.progress::escaped)) group.progress.finishFlight(true);
        // A group left with no members is deleted.
        if (group.members.isEmpty()) groups.remove(group.id);
        setDirty();
        // Only remaining members who are online are resent their state; the leaver was already
        // removed from the set.
        for (UUID id : group.members) {
            ServerPlayer member = player.getServer().getPlayerList().getPlayer(id);
            if (member != null) StoryService.send(member, false);
        }
        return true;
    }

    /** Marks the group data as changed. */
    public void changed() { setDirty(); }

    /** Resends story state to every online member, or to the player alone when not in a group. */
    public void syncMembers(ServerPlayer player) {
        Group group = group(player);
        if (group == null) {
            StoryService.send(player, false);
            return;
        }
        for (UUID id : group.members) {
            ServerPlayer member = player.getServer().getPlayerList().getPlayer(id);
            if (member != null) StoryService.send(member, false);
        }
    }

    public static StoryGroups load(CompoundTag tag) {
        StoryGroups data = new StoryGroups();
        ListTag list = tag.getList("Groups", Tag.TAG_COMPOUND);
        HashSet<UUID> assigned = new HashSet<>();
        HashSet<String> codes = new HashSet<>();
        // Reads at most 128 groups and 16 members per group. An entry is skipped if it has no id,
        // repeats an earlier id, has a code that is not six uppercase hex digits, or repeats a
        // code. A UUID is kept only in the first group that lists it, and groups with no valid
        // members are dropped.
        for (int i = 0; i < Math.min(128, list.size()); i++) {
            CompoundTag value = list.getCompound(i);
            if (!value.hasUUID("Id") || data.groups.containsKey(value.getUUID("Id")) || !value.getString("Code").matches("[0-9A-F]{6}")
                    || !codes.add(value.getString("Code"))) continue;
            Group group = new Group(value.getUUID("Id"), value.getString("Code"));
            group.progress.load(value.getCompound("Progress"));
            group.progress.setGroup(null);
            ListTag members = value.getList("Members", Tag.TAG_COMPOUND);
            for (int m = 0; m < Math.min(16, members.size()); m++) {
                CompoundTag member = members.getCompound(m);
                if (member.hasUUID("Id") && assigned.add(member.getUUID("Id"))) group.members.add(member.getUUID("Id"));
            }
            if (!group.members.isEmpty()) data.groups.put(group.id, group);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        // Writes groups and members in map and set order, which load reads back to keep joining
        // order.
        for (Group group : groups.values()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("Id", group.id);
            value.putString("Code", group.code);
            value.put("Progress", group.progress.save());
            ListTag members = new ListTag();
            for (UUID id : group.members) {
                CompoundTag member = new CompoundTag();
                member.putUUID("Id", id);
                members.add(member);
            }
            value.put("Members", members);
            list.add(value);
        }
        tag.put("Groups", list);
        return tag;
    }
}
