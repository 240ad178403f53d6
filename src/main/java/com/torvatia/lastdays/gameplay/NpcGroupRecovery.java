/*
 * Keeps a per-level saved record of ordinary-city leaders that died and who took over from each.
 * The removed handler feeds recordDeath when a leader entity leaves a server level with reason
 * KILLED. resolve then walks the records from a group's leader UUID to the current head, letting
 * the first qualifying live member claim an open vacancy and take over its group slots. The map is
 * written to and read back from a list of compound rows in m_7176_ and load.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Saved record of dead NPC group leaders and the members who succeeded them. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class NpcGroupRecovery extends SavedData {
    /**
     * slots holds the dead leader's group slot count; successor stays null until a member claims
     * the vacancy in resolve.
     */
    private record Vacancy(int slots, UUID successor) {}

    /**
     * Keyed by dead leader UUID; nothing here removes entries, so a chain of successive deaths
     * stays walkable.
     */
    private final HashMap<UUID, Vacancy> deaths = new HashMap<>();

    public static NpcGroupRecovery get(ServerLevel level) {
        return level.m_8895_().m_164861_(NpcGroupRecovery::load, NpcGroupRecovery::new, "lastdays_npc_group_recovery");
    }

    public void recordDeath(HumanNpc dead) {
        // Recorded only for the current leader of an ordinary city that has an origin, and only
        // when m_6084_ is false.
        if (!dead.city().ordinary() || dead.city().origin() == null || dead.m_6084_()
                || !dead.m_20148_().equals(dead.city().leader())) return;
        // putIfAbsent keeps an existing entry, so recording the same death twice cannot wipe a
        // successor already claimed; m_77762_ runs only when a new entry went in.
        if (deaths.putIfAbsent(dead.m_20148_(), new Vacancy(dead.city().groupSlots(), null)) == null) m_77762_();
    }

    /** Records group leaders that were killed and removed from a server level. */
    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof HumanNpc npc
                && npc.m_146911_() == Entity.RemovalReason.KILLED) get(level).recordDeath(npc);
    }

    /** Follows the succession chain from a leader; the first live member to reach an unclaimed vacancy inherits it. */
    public UUID resolve(HumanNpc member, UUID leader) {
        HashSet<UUID> visited = new HashSet<>();
        // visited stops a successor cycle, and the UUID seen twice is returned; a null leader
        // returns null.
        while (leader != null && visited.add(leader)) {
            Vacancy vacancy = deaths.get(leader);
            // No death record means this UUID is the current head.
            if (vacancy == null) return leader;
            if (vacancy.successor() == null) {
                // A member failing either check gets the dead leader's UUID back unchanged,
                // leaving the vacancy open for another member.
                if (!member.m_6084_() || !member.city().ordinary()) return leader;
                // Example: A died with successor B, and B died unclaimed; resolve(C, A) steps A to
                // B, C claims B's vacancy and B's slots, and C's UUID is returned.
                deaths.put(leader, new Vacancy(vacancy.slots(), member.m_20148_()));
                member.city().inheritGroupSlots(vacancy.slots());
                m_77762_();
                return member.m_20148_();
            }
            leader = vacancy.successor();
        }
        return leader;
    }

    public static NpcGroupRecovery load(CompoundTag tag) {
        NpcGroupRecovery data = new NpcGroupRecovery();
        for (Tag raw : tag.m_128437_("Deaths", 10)) {
            CompoundTag row = (CompoundTag) raw;
            // Rows without Leader are skipped; slots are clamped to 1..4, so 0 loads as 1 and 9 as
            // 4.
            if (row.m_128403_("Leader")) data.deaths.put(row.m_128342_("Leader"), new Vacancy(
                    Math.max(1, Math.min(4, row.m_128451_("Slots"))),
                    row.m_128403_("Successor") ? row.m_128342_("Successor") : null));
        }
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        deaths.forEach((leader, vacancy) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Leader", leader);
            row.m_128405_("Slots", vacancy.slots());
            // Successor is left out while unclaimed, and load reads its absence back as null.
            if (vacancy.successor() != null) row.m_128362_("Successor", vacancy.successor());
            rows.add(row);
        });
        tag.m_128365_("Deaths", rows);
        return tag;
    }
}
