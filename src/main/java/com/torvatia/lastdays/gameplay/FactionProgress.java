/*
 * Keeps one player's faction state: trust per group, bandit membership and betrayal flags, a
 * per-day set of credited bandit-enemy kill sources, the active contract with its staged route,
 * and per-issuer cooldown history, all saved as NBT. A contract starts with accept, gets its
 * positions from destination and, optionally, a multi-leg route from operation. It counts progress
 * through creditKill or confirmClear, moves between legs with advance, and closes through finish
 * or end, which clear the active fields. tick advances the private clock that cooldown, stock and
 * settle measure ready times against. load clamps most saved numbers and drops the contract unless
 * its id resolves in NpcTaskCatalog and a nonce exists.
 */
package com.torvatia.lastdays.gameplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public final class FactionProgress {
    /**
     * One stage of a multi-leg route: the count needed to clear it and its target position, which
     * may be null since save and load both allow a missing target.
     */
    public record Leg(int required, BlockPos target) {
    }

    /**
     * Trust is stored by ordinal in the trust array and loaded back by index, so reordering or
     * inserting constants moves saved Trust values onto other groups.
     */
    public enum Group {
        SURVIVORS,
        BANDITS,
        MILITARY;

        /**
         * The switch expression has no default, so adding a constant needs a new case here before
         * the code compiles.
         */
        public String title() {
            return switch (this) {
                case SURVIVORS -> "Выжившие";
                case BANDITS -> "Бандиты";
                case MILITARY -> "Военные";
            };
        }
    }

    /**
     * One slot per Group ordinal, each kept within -100..100 by addTrust and by load, which goes
     * through addTrust.
     */
    private final int[] trust = new int[Group.values().length];
    private boolean banditMember;
    private boolean banditBetrayal;
    /**
     * Day whose credits banditCreditSources holds; Long.MIN_VALUE means none yet, so the first
     * real day passed to creditBanditEnemy starts a fresh set.
     */
    private long banditCreditDay = Long.MIN_VALUE;
    private final LinkedHashSet<String> banditCreditSources = new LinkedHashSet<>();
    /**
     * An empty string means no active contract; accept and load set it together with nonce, and
     * finish clears both.
     */
    private String contract = "";
    private UUID nonce;
    private UUID issuer;
    private String issuerName = "";
    private String returnDimension = "";
    private int kills;
    private int required;
    private String dimension = "";
    private BlockPos target;
    private BlockPos returnAt;
    private int stage;
    private int rewardScale = 1;
    /**
     * Counts tick calls; cooldowns are readyAt minus this value, and tick stops it below
     * Long.MAX_VALUE - 1728000 so that clock + 1728000 in settle and load cannot overflow.
     */
    private long clock;
    private String lastContract = "";
    private String lastOutcome = "";
    private String lastReason = "";
    /**
     * Empty for single-target contracts; when operation or load fills it, stage indexes into it.
     */
    private List<Leg> legs = List.of();
    /**
     * Kept in insertion order so settle can evict the oldest entries once there are more than 128.
     */
    private final LinkedHashMap<UUID, Issuer> issuers = new LinkedHashMap<>();

    public boolean banditMember() {
        return banditMember;
    }

    public boolean banditBetrayal() {
        return banditBetrayal;
    }

    /**
     * Betrayal or bandit trust below -20 always blocks; past that gate members pass, and others
     * need karma inside the range, with the bounds taken in either order. Example: karma 10 with
     * bounds 30 and -5 gives the range -5..30 and passes.
     */
    public boolean banditParley(int karma, int minimum, int maximum) {
        return !banditBetrayal && trust(Group.BANDITS) >= -20 && (banditMember || karma >= Math.min(minimum, maximum) && karma <= Math.max(minimum, maximum));
    }

    /**
     * Also requires non-membership and non-negative trust, so trust from -20 to -1 allows parley
     * but not joining.
     */
    public boolean banditAdmission(int karma, int minimum, int maximum) {
        return !banditMember && trust(Group.BANDITS) >= 0 && banditParley(karma, minimum, maximum);
    }

    /**
     * While the betrayal flag is set, membership cannot be turned back on; only reset or a load
     * without the flag clears it.
     */
    public void banditMember(boolean value) {
        banditMember = value && !banditBetrayal;
    }

    public void betrayBandits() {
        banditBetrayal = true;
        banditMember = false;
    }

    /**
     * Returns true when source is newly credited for day. A different day first clears the set;
     * then at most six distinct sources are accepted, and a repeat or a seventh source returns
     * false. The size check runs first, so a full set never grows.
     */
    public boolean creditBanditEnemy(long day, String source) {
        if (day != banditCreditDay) {
            banditCreditDay = day;
            banditCreditSources.clear();
        }
        return banditCreditSources.size() < 6 && banditCreditSources.add(source);
    }

    public UUID issuer() {
        return issuer;
    }

    public String issuerName() {
        return issuerName;
    }

    /**
     * Falls back to the contract dimension when no issuer dimension was recorded.
     */
    public String returnDimension() {
        return returnDimension.isEmpty() ? dimension : returnDimension;
    }

    public void identifyIssuer(String name, String dimensionId) {
        issuerName = name;
        returnDimension = dimensionId;
    }

    public String lastContract() {
        return lastContract;
    }

    public String lastOutcome() {
        return lastOutcome;
    }

    public String lastReason() {
        return lastReason;
    }

    public void outcome(String id, String result, String reason) {
        lastContract = id;
        lastOutcome = result;
        lastReason = reason;
    }

    /**
     * Records the outcome under the current contract id before finish clears it; delay 0 skips
     * settle, so no issuer cooldown is recorded.
     */
    public void end(String result, String reason) {
        outcome(contract, result, reason);
        finish(0, 0);
    }

    public void copyOutcomeFrom(FactionProgress other) {
        outcome(other.lastContract, other.lastOutcome, other.lastReason);
    }

    /**
     * A stored count of 0 or less means unset, so the caller's fallback, such as the catalog
     * amount, applies.
     */
    public int required(int fallback) {
        return required > 0 ? required : fallback;
    }

    public BlockPos target() {
        return target;
    }

    public BlockPos returnAt() {
        return returnAt;
    }

    public String dimension() {
        return dimension;
    }

    public int stage() {
        return stage;
    }

    public int rewardScale() {
        return rewardScale;
    }

    /**
     * True for contracts without legs and on the final leg.
     */
    public boolean lastStage() {
        return legs.isEmpty() || stage >= legs.size() - 1;
    }

    public NpcTaskCatalog.Stage objective(NpcTaskCatalog.Task task) {
        return task.stage(stage);
    }

    /**
     * Sets the first target (null allowed), the return point, the dimension and the count;
     * issuerPosition must be non-null. A later operation call with legs replaces target and
     * required.
     */
    public void destination(BlockPos start, BlockPos issuerPosition, String dimensionId, int amount) {
        target = start == null ? null : start.m_7949_();
        returnAt = issuerPosition.m_7949_();
        dimension = dimensionId;
        required = amount;
    }

    /**
     * Resets to stage 0 and clamps the reward to 1..6, so 9 becomes 6 and 0 becomes 1. With no
     * legs, target and required stay as destination left them.
     */
    public void operation(UUID issuerId, List<Leg> objectives, int reward) {
        issuer = issuerId;
        legs = List.copyOf(objectives);
        stage = 0;
        rewardScale = Math.max(1, Math.min(6, reward));
        if (!legs.isEmpty()) {
            target = legs.get(0).target();
            required = legs.get(0).required();
        }
    }

    /**
     * Zeroes kills and loads the next leg's count and target; returns false and changes nothing on
     * the last stage or when there are no legs.
     */
    public boolean advance() {
        if (lastStage()) {
            return false;
        }
        stage++;
        kills = 0;
        target = legs.get(stage).target();
        required = legs.get(stage).required();
        return true;
    }

    /**
     * position must be non-null; an unchanged position keeps the existing value.
     */
    public void returnAt(BlockPos position) {
        if (!position.equals(returnAt)) {
            returnAt = position.m_7949_();
        }
    }

    public int trust(Group group) {
        return trust[group.ordinal()];
    }

    /**
     * Adds in long arithmetic before clamping to -100..100, so extreme amounts cannot overflow
     * int; for example, trust 90 plus 30 gives 100.
     */
    public void addTrust(Group group, int amount) {
        trust[group.ordinal()] = (int) Math.max(-100L, Math.min(100L, trust(group) + (long) amount));
    }

    public String contract() {
        return contract;
    }

    public UUID nonce() {
        return nonce;
    }

    public int kills() {
        return kills;
    }

    /**
     * Longest remaining cooldown among all recorded issuers, 0 when there are none.
     */
    public int cooldown() {
        return issuers.keySet().stream().mapToInt(this::cooldown).max().orElse(0);
    }

    /**
     * Ticks until the issuer is ready, clamped to 0..1728000; unknown issuers report 0.
     */
    public int cooldown(UUID id) {
        Issuer issuer = issuers.get(id);
        return issuer == null ? 0 : (int) Math.max(0L, Math.min(1728000L, issuer.readyAt() - clock));
    }

    /**
     * Contracts still offered today, out of two: an issuer with no history, or with history from
     * another day, has both; completed 1 on the same day leaves 1.
     */
    public int stock(UUID id, long day) {
        Issuer issuer = issuers.get(id);
        return issuer == null || issuer.day() != day ? 2 : Math.max(0, 2 - issuer.completed());
    }

    /**
     * Records a completion for the current issuer. The ready time becomes clock plus delay clamped
     * to 0..1728000, and the completion count rises by one up to 2, restarting at 1 on a new day.
     * Removing before put moves the issuer to the end of insertion order, so the eviction loop
     * drops the issuers settled longest ago.
     */
    public void settle(long day, int delay) {
        if (issuer == null) {
            return;
        }
        Issuer previous = issuers.remove(issuer);
        int completed = previous == null || previous.day() != day ? 0 : previous.completed();
        issuers.put(issuer, new Issuer(clock + Math.max(0, Math.min(1728000, delay)), day, Math.min(2, completed + 1)));
        while (issuers.size() > 128) {
            issuers.remove(issuers.keySet().iterator().next());
        }
    }

    /**
     * Gives the contract a new random nonce and clears route and issuer data, but leaves target,
     * returnAt, dimension and required untouched until destination replaces them.
     */
    public void accept(String id) {
        contract = id;
        nonce = UUID.randomUUID();
        kills = 0;
        stage = 0;
        issuer = null;
        issuerName = "";
        returnDimension = "";
        legs = List.of();
        rewardScale = 1;
    }

    /**
     * Never counts past required, so kills after the objective is met are ignored.
     */
    public void creditKill(int required) {
        kills = Math.min(required, kills + 1);
    }

    /**
     * Marks the objective complete at once without lowering a higher count.
     */
    public void confirmClear(int required) {
        kills = Math.max(kills, required);
    }

    /**
     * A positive delay settles the cooldown first, because the reset below clears issuer. Trust,
     * bandit state, issuer history and the last outcome survive.
     */
    public void finish(long day, int delay) {
        if (delay > 0) {
            settle(day, delay);
        }
        contract = "";
        nonce = null;
        issuer = null;
        issuerName = "";
        returnDimension = "";
        kills = 0;
        target = null;
        returnAt = null;
        dimension = "";
        required = 0;
        stage = 0;
        legs = List.of();
        rewardScale = 1;
    }

    /**
     * Saturates instead of wrapping, so the clock + 1728000 sums elsewhere stay in range.
     */
    public void tick() {
        if (clock < Long.MAX_VALUE - 1728000L) {
            clock++;
        }
    }

    /**
     * Clears trust, bandit flags, issuer history and the clock, then finish clears the contract;
     * load calls this first to start from defaults.
     */
    public void reset() {
        lastReason = "";
        lastOutcome = "";
        lastContract = "";
        banditMember = false;
        banditBetrayal = false;
        banditCreditDay = Long.MIN_VALUE;
        banditCreditSources.clear();
        Arrays.fill(trust, 0);
        issuers.clear();
        clock = 0;
        finish(0, 0);
    }

    /**
     * Copies trust only; both arrays have one slot per Group because the field is final and sized
     * from Group.values().
     */
    public void copyTrustFrom(FactionProgress other) {
        System.arraycopy(other.trust, 0, trust, 0, trust.length);
    }

    /**
     * Nonce, issuer, target, returnAt and leg targets are written only when non-null; load treats
     * a missing Nonce as no active contract.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("LastContract", lastContract);
        tag.m_128359_("LastOutcome", lastOutcome);
        tag.m_128359_("LastReason", lastReason);
        tag.m_128379_("BanditMember", banditMember);
        tag.m_128379_("BanditBetrayal", banditBetrayal);
        tag.m_128356_("BanditCreditDay", banditCreditDay);
        ListTag credits = new ListTag();
        for (String source : banditCreditSources) {
            credits.add(StringTag.m_129297_(source));
        }
        tag.m_128365_("BanditCreditSources", credits);
        tag.m_128385_("Trust", trust);
        tag.m_128359_("Contract", contract);
        if (nonce != null) {
            tag.m_128362_("Nonce", nonce);
        }
        if (issuer != null) {
            tag.m_128362_("Issuer", issuer);
        }
        tag.m_128405_("Kills", kills);
        tag.m_128405_("Required", required);
        tag.m_128359_("Dimension", dimension);
        if (target != null) {
            tag.m_128356_("Target", target.m_121878_());
        }
        if (returnAt != null) {
            tag.m_128356_("ReturnAt", returnAt.m_121878_());
        }
        tag.m_128359_("IssuerName", issuerName);
        tag.m_128359_("ReturnDimension", returnDimension);
        tag.m_128405_("Stage", stage);
        tag.m_128405_("RewardScale", rewardScale);
        tag.m_128356_("TaskClock", clock);
        ListTag route = new ListTag();
        for (Leg leg : legs) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Required", leg.required());
            if (leg.target() != null) {
                entry.m_128356_("Target", leg.target().m_121878_());
            }
            route.add(entry);
        }
        tag.m_128365_("Legs", route);
        ListTag history = new ListTag();
        issuers.forEach((id, issuer) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Npc", id);
            entry.m_128356_("ReadyAt", issuer.readyAt());
            entry.m_128356_("Day", issuer.day());
            entry.m_128405_("Completed", issuer.completed());
            history.add(entry);
        });
        tag.m_128365_("IssuerHistory", history);
        return tag;
    }

    /**
     * The client copy leaves out per-issuer history and the credited kill sources.
     */
    public CompoundTag clientSnapshot() {
        CompoundTag tag = save();
        tag.m_128473_("IssuerHistory");
        tag.m_128473_("BanditCreditSources");
        return tag;
    }

    /**
     * reset runs first, so any key missing from the tag keeps its default.
     */
    public void load(CompoundTag tag) {
        reset();
        lastContract = tag.m_128461_("LastContract");
        lastOutcome = tag.m_128461_("LastOutcome");
        lastReason = tag.m_128461_("LastReason");
        banditBetrayal = tag.m_128471_("BanditBetrayal");
        // Membership is dropped when the betrayal flag is set, the same rule banditMember(boolean)
        // enforces.
        banditMember = tag.m_128471_("BanditMember") && !banditBetrayal;
        banditCreditDay = tag.m_128441_("BanditCreditDay") ? tag.m_128454_("BanditCreditDay") : Long.MIN_VALUE;
        // 8 = string tag
        for (var entry : tag.m_128437_("BanditCreditSources", 8)) {
            // Restores at most six sources, the same cap creditBanditEnemy keeps.
            if (banditCreditSources.size() >= 6) {
                break;
            }
            String source = entry.m_7916_();
            // Sources longer than 160 characters are skipped.
            if (source.length() <= 160) {
                banditCreditSources.add(source);
            }
        }
        int[] loaded = tag.m_128465_("Trust");
        for (int index = 0; index < Math.min(trust.length, loaded.length); index++) {
            // Going through addTrust clamps each saved value to -100..100; extra saved entries are
            // ignored, and missing ones stay 0 from reset.
            addTrust(Group.values()[index], loaded[index]);
        }
        // Clamped to the same range tick keeps.
        clock = Math.max(0, Math.min(Long.MAX_VALUE - 1728000L, tag.m_128454_("TaskClock")));
        // 10 = compound tag
        for (var entry : tag.m_128437_("IssuerHistory", 10)) {
            // Loads at most 128 issuers, skipping entries without an Npc id; readyAt is clamped to
            // clock..clock+1728000 and completed to 0..2.
            if (issuers.size() >= 128) {
                break;
            }
            CompoundTag value = (CompoundTag) entry;
            if (value.m_128403_("Npc")) {
                issuers.put(value.m_128342_("Npc"), new Issuer(Math.max(clock, Math.min(clock + 1728000, value.m_128454_("ReadyAt"))), value.m_128454_("Day"), Math.max(0, Math.min(2, value.m_128451_("Completed")))));
            }
        }
        // Everything below restores the active contract, so an unknown contract id or a missing
        // nonce leaves the player with none.
        NpcTaskCatalog.Task task = NpcTaskCatalog.find(tag.m_128461_("Contract"));
        if (task == null || !tag.m_128403_("Nonce")) {
            return;
        }
        contract = task.id();
        nonce = tag.m_128342_("Nonce");
        issuer = tag.m_128403_("Issuer") ? tag.m_128342_("Issuer") : null;
        issuerName = tag.m_128461_("IssuerName");
        returnDimension = tag.m_128461_("ReturnDimension");
        dimension = tag.m_128461_("Dimension");
        // 4 = long tag
        target = tag.m_128425_("Target", 4) ? BlockPos.m_122022_(tag.m_128454_("Target")) : null;
        returnAt = tag.m_128425_("ReturnAt", 4) ? BlockPos.m_122022_(tag.m_128454_("ReturnAt")) : null;
        // Clamped to 0..64; a value of 0 lets required(fallback) use the catalog amount.
        required = Math.max(0, Math.min(64, tag.m_128451_("Required")));
        rewardScale = Math.max(1, Math.min(6, tag.m_128451_("RewardScale")));
        ArrayList<Leg> route = new ArrayList<>();
        for (var entry : tag.m_128437_("Legs", 10)) {
            // Reads up to eight legs, with each count clamped to 1..64.
            if (route.size() >= 8) {
                break;
            }
            CompoundTag value = (CompoundTag) entry;
            route.add(new Leg(Math.max(1, Math.min(64, value.m_128451_("Required"))), value.m_128425_("Target", 4) ? BlockPos.m_122022_(value.m_128454_("Target")) : null));
        }
        // The route is used only if its length matches the catalog task's stage count; otherwise
        // legs stay empty and stage stays 0 from reset.
        if (route.size() == task.stages().size()) {
            legs = List.copyOf(route);
            // The saved stage is clamped into the route, and that leg's count and target then
            // replace the top-level values.
            stage = Math.max(0, Math.min(legs.size() - 1, tag.m_128451_("Stage")));
            required = legs.get(stage).required();
            target = legs.get(stage).target();
        }
        // Kills are capped at the stored count, or at the catalog amount for the current stage
        // when none is stored; required 5 with saved kills 9 gives 5.
        kills = Math.max(0, Math.min(required(task.stage(stage).amount()), tag.m_128451_("Kills")));
    }

    /**
     * readyAt is compared against clock, while day and completed drive the two-per-day stock.
     */
    private record Issuer(long readyAt, long day, int completed) {
    }
}
