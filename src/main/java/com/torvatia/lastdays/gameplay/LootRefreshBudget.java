/*
 * Rations loot refreshes to 64 per server tick: take counts calls per server, starts again at zero
 * when the server's tick counter changes, and refuses once 64 have been granted. A weak map holds
 * the per-server counters.
 */
package com.torvatia.lastdays.gameplay;

import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class LootRefreshBudget {
    private static final WeakHashMap<MinecraftServer, Budget> BUDGETS =
            new WeakHashMap<>();

    private static final class Budget {
        int tick = -1;
        int used;
    }

    public static boolean take(MinecraftServer server) {
        var budget = BUDGETS.computeIfAbsent(server, ignored -> new Budget());
        if (budget.tick != server.m_129921_()) {
            budget.tick = server.m_129921_();
            budget.used = 0;
        }
        if (budget.used >= 64) return false;
        budget.used++;
        return true;
    }
}
