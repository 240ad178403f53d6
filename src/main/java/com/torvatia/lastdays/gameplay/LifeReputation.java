/*
 * Holds one player's standing for a single life. It tracks a clamped experience total, a window
 * during which aid counts, a one-shot death flag, recent attackers with the tick of their last
 * hit, and the patients already helped. Times are plain longs supplied by callers, so every call
 * must use the same clock. reset clears all fields, and load reads back what save writes while
 * capping list sizes to the runtime limits.
 */
package com.torvatia.lastdays.gameplay;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class LifeReputation {
    /**
     * 120 seconds at 20 ticks each is 2400 ticks, so a hit at 1000 still counts at 3400 but not at
     * 3401.
     */
    public static final int DEFENCE_TICKS = 120 * 20;
    private static final int MAX_AGGRESSORS = 128;
    private static final int MAX_PATIENTS = 256;

    private int experience;
    private long aidEligibleUntil = -1;
    private boolean deathSettled;
    private final HashMap<UUID, Long> aggressors = new HashMap<>();
    private final HashSet<UUID> helped = new HashSet<>();

    public int experience() { return experience; }

    public void addExperience(int value) {
        // The sum is taken in long so it cannot wrap. For example, 999,990 + 50 clamps to
        // 1,000,000, and 10 + (-30) clamps to 0.
        experience = (int) Math.max(0L, Math.min(1_000_000L, (long) experience + value));
    }

    /**
     * An eligible wound opens a 6000-tick window, so a wound at 500 keeps aidEligible true through
     * 6500. An ineligible wound closes the window with -1.
     */
    public void wound(long now, boolean eligible) { aidEligibleUntil = eligible ? now + 6000L : -1L; }
    public boolean aidEligible(long now) { return now >= 0 && aidEligibleUntil >= now; }
    /**
     * Returns true only for a first-time patient while fewer than 256 are stored. Repeat patients,
     * and any new patient once the cap is reached, return false.
     */
    public boolean helped(UUID patient) { return helped.size() < MAX_PATIENTS && !helped.contains(patient) && helped.add(patient); }

    public boolean defendingAgainst(UUID attacker, long now) {
        Long time = aggressors.get(attacker);
        return time != null && now >= time && now - time <= DEFENCE_TICKS;
    }

    /**
     * first is computed before the map changes, so it reports whether this hit opens a new defence
     * window. Stale or future-dated entries are pruned first. If the map is still full, the
     * smallest time is evicted so at most 128 remain.
     */
    public boolean attackedBy(UUID attacker, long now) {
        boolean first = !defendingAgainst(attacker, now);
        aggressors.entrySet().removeIf(e -> now < e.getValue() || now - e.getValue() > DEFENCE_TICKS);
        if (!aggressors.containsKey(attacker) && aggressors.size() >= MAX_AGGRESSORS) {
            var oldest = aggressors.entrySet().stream().min(Map.Entry.comparingByValue()).orElseThrow();
            aggressors.remove(oldest.getKey());
        }
        aggressors.put(attacker, now);
        return first;
    }

    /**
     * Returns true once per life; later calls return false until reset clears the flag.
     */
    public boolean settleDeath() {
        if (deathSettled) return false;
        deathSettled = true;
        return true;
    }

    public void reset() {
        experience = 0;
        aidEligibleUntil = -1;
        deathSettled = false;
        aggressors.clear();
        helped.clear();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Experience", experience);
        tag.m_128356_("AidUntil", aidEligibleUntil);
        tag.m_128379_("DeathSettled", deathSettled);
        ListTag attacks = new ListTag();
        aggressors.forEach((id, time) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", id);
            entry.m_128356_("Time", time);
            attacks.add(entry);
        });
        tag.m_128365_("Aggressors", attacks);
        ListTag patients = new ListTag();
        helped.forEach(id -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", id);
            patients.add(entry);
        });
        tag.m_128365_("Helped", patients);
        return tag;
    }

    public void load(CompoundTag tag) {
        reset();
        // Routing through addExperience clamps any stored value into 0 to 1,000,000.
        addExperience(tag.m_128451_("Experience"));
        aidEligibleUntil = tag.m_128441_("AidUntil") ? tag.m_128454_("AidUntil") : -1;
        deathSettled = tag.m_128471_("DeathSettled");
        ListTag attacks = tag.m_128437_("Aggressors", 10);
        // Only the first 128 aggressors and 256 patients are read. Entries failing the m_128403_
        // check on Player are skipped, and negative times become 0.
        for (int i = 0; i < Math.min(MAX_AGGRESSORS, attacks.size()); i++) {
            CompoundTag entry = attacks.m_128728_(i);
            if (entry.m_128403_("Player")) aggressors.put(entry.m_128342_("Player"), Math.max(0L, entry.m_128454_("Time")));
        }
        ListTag patients = tag.m_128437_("Helped", 10);
        for (int i = 0; i < Math.min(MAX_PATIENTS, patients.size()); i++) {
            CompoundTag entry = patients.m_128728_(i);
            if (entry.m_128403_("Player")) helped.add(entry.m_128342_("Player"));
        }
    }
}
