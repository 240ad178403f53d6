/*
 * Server-to-client sync of the local player's survival, trauma, recovery, infection and
 * zombie-role stats. Encode writes all sixteen fields in component order, decode reads them back
 * in that order, and handle spreads them over eight ClientPlayerData update calls.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.ClientPlayerData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Fourteen int fields and two booleans, fractured and zombieRole; the booleans sit at positions
 * five and eleven in the wire order.
 */
public record SyncLocalStatsPacket(int thirst, int temperature, int karma, int bleeding, boolean fractured, int painReliefTicks, int spawnGraceTicks, int wetness, int reputationExperience, int infectionTicks, boolean zombieRole, int zombieEnergy, int pounceCooldown, int roarCooldown, int recoveryTicks, int healingTicks) {
    /**
     * Shorter constructors chain down to the full one, each filling the fields it omits with 0 or
     * false.
     */
    public SyncLocalStatsPacket(int thirst, int temperature, int karma, int bleeding, boolean fractured, int painReliefTicks, int spawnGraceTicks, int wetness, int reputationExperience, int infectionTicks, boolean zombie, int zombieEnergy, int pounceCooldown, int roarCooldown) { this(thirst, temperature, karma, bleeding, fractured, painReliefTicks, spawnGraceTicks, wetness, reputationExperience, infectionTicks, zombie, zombieEnergy, pounceCooldown, roarCooldown, 0, 0); }
    public SyncLocalStatsPacket(int thirst, int temperature, int karma, int bleeding, boolean fractured, int painReliefTicks, int spawnGraceTicks, int wetness, int reputationExperience, int infectionTicks) { this(thirst, temperature, karma, bleeding, fractured, painReliefTicks, spawnGraceTicks, wetness, reputationExperience, infectionTicks, false, 0, 0, 0); }
    public SyncLocalStatsPacket(int thirst, int temperature, int karma, int bleeding, boolean fractured, int painReliefTicks, int spawnGraceTicks, int wetness, int reputationExperience) { this(thirst, temperature, karma, bleeding, fractured, painReliefTicks, spawnGraceTicks, wetness, reputationExperience, 0); }
    public SyncLocalStatsPacket(int thirst, int temperature, int karma, int bleeding, boolean fractured, int painReliefTicks, int spawnGraceTicks, int wetness) { this(thirst, temperature, karma, bleeding, fractured, painReliefTicks, spawnGraceTicks, wetness, 0); }
    public SyncLocalStatsPacket(int thirst, int temperature, int karma, int bleeding, boolean fractured, int painReliefTicks, int spawnGraceTicks) { this(thirst, temperature, karma, bleeding, fractured, painReliefTicks, spawnGraceTicks, 0); }
    public SyncLocalStatsPacket(int thirst, int temperature, int karma, int bleeding, boolean fractured, int painReliefTicks) { this(thirst, temperature, karma, bleeding, fractured, painReliefTicks, 0); }
    /**
     * Example: new SyncLocalStatsPacket(20, 37, 5) passes 0, false, 0 to the six-argument form,
     * and the chain zeroes every later field, leaving zombieRole false.
     */
    public SyncLocalStatsPacket(int thirst, int temperature, int karma) { this(thirst, temperature, karma, 0, false, 0); }

    public static void encode(SyncLocalStatsPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.thirst);
        buffer.m_130130_(packet.temperature);
        buffer.m_130130_(packet.karma);
        buffer.m_130130_(packet.bleeding);
        buffer.writeBoolean(packet.fractured);
        buffer.m_130130_(packet.painReliefTicks);
        buffer.m_130130_(packet.spawnGraceTicks);
        buffer.m_130130_(packet.wetness);
        buffer.m_130130_(packet.reputationExperience);
        buffer.m_130130_(packet.infectionTicks);
        // The zombie block is its flag, then energy, pounce cooldown and roar cooldown, the same
        // order decode expects.
        buffer.writeBoolean(packet.zombieRole); buffer.m_130130_(packet.zombieEnergy); buffer.m_130130_(packet.pounceCooldown); buffer.m_130130_(packet.roarCooldown);
        // Recovery and healing ticks come last on the wire. Any field added later must go at the
        // same position in both encode and decode.
        buffer.m_130130_(packet.recoveryTicks); buffer.m_130130_(packet.healingTicks);
    }

    public static SyncLocalStatsPacket decode(FriendlyByteBuf buffer) {
        return new SyncLocalStatsPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(SyncLocalStatsPacket packet, Supplier<NetworkEvent.Context> context) {
        ClientPlayerData.updateLocalStats(packet.thirst, packet.temperature, packet.karma);
        ClientPlayerData.updateTrauma(packet.bleeding, packet.fractured, packet.painReliefTicks);
        // Handlers run in a different order than the wire layout. Only the read order in decode
        // has to match encode.
        ClientPlayerData.updateRecovery(packet.recoveryTicks, packet.healingTicks);
        ClientPlayerData.updateSpawnGrace(packet.spawnGraceTicks);
        ClientPlayerData.updateWetness(packet.wetness);
        ClientPlayerData.updateReputation(packet.reputationExperience);
        ClientPlayerData.updateInfection(packet.infectionTicks);
        ClientPlayerData.updateZombie(packet.zombieRole, packet.zombieEnergy, packet.pounceCooldown, packet.roarCooldown);
    }
}
