/*
 * Holds one group's story progression: a stage from 0 to 9, plus the workshop, signal and landing
 * positions, a rescue countdown with its defence, the transport entity and up to 16 escaped
 * players. Package-private event methods move the stage: start 0→1, assembled 2, foundSignal 3,
 * preparedLanding 4, callRescue 5, the countdown reaching zero 6, transportLanded 7,
 * transportDeparting 8, and finishFlight 9 or back to 4. rescueFailed and transportLost also
 * return to 4. save writes everything to a CompoundTag, and load rebuilds it after a full reset,
 * clamping stage, escaped count and countdown.
 */
package com.torvatia.lastdays.gameplay;

import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;

/** Persisted story progression state. */
public final class StoryProgress {
    private UUID group;
    // Story stage, kept in the range 0..9.
    private int stage;
    /**
     * Owned sub-state that is reset, saved and loaded together with this object.
     */
    private final LaboratoryProgress laboratory = new LaboratoryProgress();
    /**
     * Remaining rescue countdown in game ticks, at 20 per second; advanceRescue lowers it in steps
     * of 20.
     */
    private int rescueTicks;
    /**
     * Empty string means no recorded failure; callRescue and reset clear it.
     */
    private String rescueFailure = "";

    public UUID group() { return group; }
    void setGroup(UUID value) { this.group = value; }
    public LaboratoryProgress laboratory() { return laboratory; }
    public String rescueFailure() { return rescueFailure; }

    /**
     * Drops the countdown, transport and defence so a later callRescue starts fresh, and falls
     * back to stage 4.
     */
    void rescueFailed(String reason) {
        rescueFailure = reason;
        rescueTicks = 0;
        transport = null;
        defence.reset();
        stage = 4;
    }
    /**
     * Insertion order is kept so save writes players in the order they escaped; load relies on
     * this when it keeps only the first 16.
     */
    private final LinkedHashSet<UUID> escaped = new LinkedHashSet<>();
    private UUID transport;

    public boolean escaped(UUID player) { return escaped.contains(player); }

    /**
     * Capped at 16 entries, the same limit load applies; further players and duplicates are
     * ignored silently.
     */
    void escapedPlayer(UUID player) { if (escaped.size() < 16) escaped.add(player); }

    void removeEscaped(UUID player) { escaped.remove(player); }

    void transportDeparting() { stage = 8; }
    void transportReturning() { stage = 6; }
    void finishFlight(boolean complete) { transport = null; stage = complete ? 9 : 4; }
    public UUID transport() { return transport; }

    void setTransport(UUID value) { transport = value; }

    void transportLanded() { stage = 7; }

    /**
     * Only stages 6 to 8, the transport phases, fall back to 4; at any other stage only the
     * transport id is cleared.
     */
    void transportLost() {
        transport = null;
        if (stage >= 6 && stage <= 8) stage = 4;
    }
    private final RescueDefence defence = new RescueDefence();
    /**
     * Sentinel meaning no second has been counted yet; it keeps advanceRescue from counting the
     * same tick twice.
     */
    private long lastRescueTick = Long.MIN_VALUE;
    public RescueDefence defence() { return defence; }
    public int rescueTicks() { return rescueTicks; }

    /**
     * Seconds are clamped to 30..3600 and then converted to ticks, e.g. 10 → 30 → 600 ticks and
     * 5000 → 3600 → 72000, which is also load's upper clamp.
     */
    void callRescue(int seconds, int waveSize) {
        rescueFailure = "";
        rescueTicks = Math.max(30, Math.min(3600, seconds)) * 20;
        defence.start(rescueTicks, waveSize);
        stage = 5;
    }

    /**
     * Acts only in stage 5, once per whole second (tick divisible by 20) and once per tick value.
     * The countdown drops only while defence.cleared() holds, so 600 ticks need 30 cleared seconds
     * before stage 6. It returns true whenever the second was processed, even if the countdown did
     * not drop.
     */
    boolean advanceRescue(long tick) {
        if (stage != 5 || tick % 20 != 0 || lastRescueTick == tick) return false;
        lastRescueTick = tick;
        if (defence.cleared()) rescueTicks = Math.max(0, rescueTicks - 20);
        if (rescueTicks == 0) stage = 6;
        return true;
    }

    private BlockPos workshop;
    private String dimension = "";
    private BlockPos landing, marker;
    private String landingDimension = "";

    public BlockPos landing() { return landing; }
    public BlockPos marker() { return marker; }
    public String landingDimension() { return landingDimension; }

    void preparedLanding(BlockPos pos, BlockPos fire, String world) {
        landing = pos.m_7949_();
        marker = fire.m_7949_();
        landingDimension = world;
        stage = 4;
    }
    private BlockPos signal;
    private String signalDimension = "";

    public BlockPos signal() { return signal; }
    public String signalDimension() { return signalDimension; }

    void foundSignal(BlockPos pos, String world) {
        signal = pos.m_7949_();
        signalDimension = world;
        stage = 3;
    }
    public int stage() { return stage; }
    public BlockPos workshop() { return workshop; }
    public String dimension() { return dimension; }

    void start() { if (stage == 0) stage = 1; }

    void visit(BlockPos pos, String world) {
        workshop = pos.m_7949_();
        dimension = world;
    }

    void assembled() { stage = 2; }
    /**
     * Clears every field, which load relies on so that keys absent from the tag keep these
     * defaults.
     */
    public void reset() {
        rescueFailure = "";
        laboratory.reset();
        group = null;
        stage = 0;
        rescueTicks = 0; transport = null; escaped.clear(); defence.reset();
        lastRescueTick = Long.MIN_VALUE;
        workshop = null; dimension = ""; signal = null; signalDimension = "";
        landing = null; marker = null; landingDimension = "";
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Laboratory", laboratory.save());
        tag.m_128405_("Stage", stage);
        ListTag survivors = new ListTag();
        for (UUID id : escaped) {
            CompoundTag survivor = new CompoundTag();
            survivor.m_128362_("Id", id);
            survivors.add(survivor);
        }
        tag.m_128365_("EscapedPlayers", survivors);
        if (transport != null) tag.m_128362_("Transport", transport);
        tag.m_128365_("Defence", defence.save());
        tag.m_128405_("RescueTicks", rescueTicks);
        tag.m_128359_("RescueFailure", rescueFailure);
        tag.m_128356_("RescueLastTick", lastRescueTick);
        if (group != null) tag.m_128362_("Group", group);
        if (workshop != null) {
            tag.m_128365_("Workshop", NbtUtils.m_129224_(workshop));
            tag.m_128359_("Dimension", dimension);
        }
        if (signal != null) {
            tag.m_128365_("Signal", NbtUtils.m_129224_(signal));
            tag.m_128359_("SignalDimension", signalDimension);
        }
        // Landing and marker are written only as a pair, and load reads them only when both keys
        // exist.
        if (landing != null && marker != null) {
            tag.m_128365_("Landing", NbtUtils.m_129224_(landing));
            tag.m_128365_("Marker", NbtUtils.m_129224_(marker));
            tag.m_128359_("LandingDimension", landingDimension);
        }
        return tag;
    }

    /**
     * 10 is the NBT compound type id, so only compound entries that carry an Id are accepted, up
     * to 16 of them.
     */
    public void load(CompoundTag tag) {
        reset();
        rescueFailure = tag.m_128461_("RescueFailure");
        var survivors = tag.m_128437_("EscapedPlayers", 10);
        for (int i = 0; i < Math.min(16, survivors.size()); i++)
            if (survivors.m_128728_(i).m_128403_("Id")) escaped.add(survivors.m_128728_(i).m_128342_("Id"));
        defence.load(tag.m_128469_("Defence"));
        transport = tag.m_128403_("Transport") ? tag.m_128342_("Transport") : null;
        group = tag.m_128403_("Group") ? tag.m_128342_("Group") : null;
        stage = Math.max(0, Math.min(9, tag.m_128451_("Stage")));
        laboratory.load(tag.m_128469_("Laboratory"));
        // When the tag has no Laboratory compound but the stage is already 2 or higher,
        // legacyBypass is applied to the freshly loaded laboratory.
        if (!tag.m_128425_("Laboratory", 10) && stage >= 2) laboratory.legacyBypass();
        // Clamped to 0..72000, the largest value callRescue can produce (3600 s × 20).
        rescueTicks = Math.max(0, Math.min(72_000, tag.m_128451_("RescueTicks")));
        lastRescueTick = tag.m_128441_("RescueLastTick") ? tag.m_128454_("RescueLastTick") : Long.MIN_VALUE;
        if (tag.m_128441_("Workshop")) {
            workshop = NbtUtils.m_129239_(tag.m_128469_("Workshop"));
            dimension = tag.m_128461_("Dimension");
        }
        if (tag.m_128441_("Signal")) {
            signal = NbtUtils.m_129239_(tag.m_128469_("Signal"));
            signalDimension = tag.m_128461_("SignalDimension");
        }
        if (tag.m_128441_("Landing") && tag.m_128441_("Marker")) {
            landing = NbtUtils.m_129239_(tag.m_128469_("Landing"));
            marker = NbtUtils.m_129239_(tag.m_128469_("Marker"));
            landingDimension = tag.m_128461_("LandingDimension");
        }
    }
}
