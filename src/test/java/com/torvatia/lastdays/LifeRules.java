/*
 * Turns the mod's survival rules on for one test on the server that TestPlayers.start() boots. The
 * constructor sets both world limits and spawn grace to zero and switches off safe spawn, the
 * starter kit, events, bosses, rescues, caravans and stray dogs. Use it in try-with-resources so
 * close() runs.
 */
package com.torvatia.lastdays;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;

/** The survival mode switched on for one test with the world's own spawners and arrival steps quiet; close() restores every rule. */
public final class LifeRules implements AutoCloseable {
    private final MinecraftServer server;
    private final GameRules rules, saved;

    public LifeRules() throws Exception {
        server = TestPlayers.start().server();
        rules = LastDaysRules.rules(server.m_129783_());
        // Taken before the set chain below; close() hands this object back to the rules.
        saved = rules.m_46202_();
        set(LastDaysRules.ENABLED, true).set(LastDaysRules.SAFE_SPAWN, false).set(LastDaysRules.STARTER_KIT, false)
            .set(LastDaysRules.SPAWN_GRACE, 0).set(LastDaysRules.INFECTED_WORLD_LIMIT, 0).set(LastDaysRules.NPC_WORLD_LIMIT, 0)
            .set(LastDaysRules.EVENTS, false).set(LastDaysRules.BOSSES, false).set(LastDaysRules.RESCUES, false)
            .set(LastDaysRules.CARAVANS, false).set(LastDaysRules.STRAY_DOGS, false);
    }

    /**
     * A boolean argument picks this overload and an int argument picks the next one; each returns
     * this so calls chain.
     */
    public LifeRules set(GameRules.Key<GameRules.BooleanValue> key, boolean value) {
        rules.m_46170_(key).m_46246_(value, server);
        return this;
    }

    public LifeRules set(GameRules.Key<GameRules.IntegerValue> key, int value) {
        rules.m_46170_(key).m_151489_(value, server);
        return this;
    }

    @Override public void close() { rules.m_46176_(saved, server); }
}
