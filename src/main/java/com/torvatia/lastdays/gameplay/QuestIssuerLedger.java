/*
 * Records, server-wide, which quest issuer ids are watched and which of those have died, under the
 * saved-data name lastdays_quest_issuers. watch and died mark the data dirty only when a set
 * actually changes.
 */
package com.torvatia.lastdays.gameplay;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists watched quest issuers and which of them have died. */
public final class QuestIssuerLedger extends SavedData {
    private final Set<UUID> watched = new HashSet<>();
    private final Set<UUID> dead = new HashSet<>();

    public static QuestIssuerLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(QuestIssuerLedger::load,
                QuestIssuerLedger::new, "lastdays_quest_issuers");
    }

    public void watch(UUID issuer) {
        if (issuer != null && watched.add(issuer)) {
            m_77762_();
        }
    }

    public boolean dead(UUID issuer) {
        return issuer != null && dead.contains(issuer);
    }

    public void died(UUID issuer) {
        // Deaths count only for issuers already watched, which keeps dead a subset of watched;
        // saving writes rows only for watched ids. A null id is never added to watched, so
        // died(null) does nothing.
        if (watched.contains(issuer) && dead.add(issuer)) {
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        for (UUID id : watched) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", id);
            row.m_128379_("Dead", dead.contains(id));
            rows.add(row);
        }
        tag.m_128365_("Issuers", rows);
        return tag;
    }

    public static QuestIssuerLedger load(CompoundTag tag) {
        QuestIssuerLedger data = new QuestIssuerLedger();
        // Only compound rows are read, and rows lacking an Id are skipped.
        for (Tag value : tag.m_128437_("Issuers", 10)) {
            CompoundTag row = (CompoundTag) value;
            if (row.m_128403_("Id")) {
                UUID id = row.m_128342_("Id");
                data.watched.add(id);
                if (row.m_128471_("Dead")) {
                    data.dead.add(id);
                }
            }
        }
        return data;
    }
}
