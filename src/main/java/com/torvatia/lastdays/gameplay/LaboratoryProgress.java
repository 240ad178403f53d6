/*
 * Tracks one player's laboratory quest as a chain of flags plus a target position and dimension,
 * and derives a numbered phase from them. The mutators enforce the order: enter needs heard and an
 * origin, and collect also needs entered. Once a sample or antidote is held, locate and
 * forgetTarget do nothing, so the target stays fixed. save and load persist the state, and load
 * re-applies the same chain.
 */
package com.torvatia.lastdays.gameplay;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;

public final class LaboratoryProgress {
    private boolean heard;
    private boolean entered;
    private boolean sample;
    private boolean antidote;
    private boolean legacy;
    private BlockPos origin;
    private String dimension = "";

    /**
     * Checks run from the furthest stage down. For example, heard with an origin set and nothing
     * entered gives 2, and legacy alone gives 5 even when heard is false.
     */
    public int phase() {
        if (complete()) return 5;
        if (sample || antidote) return 4;
        if (entered) return 3;
        if (origin != null) return 2;
        return heard ? 1 : 0;
    }
    public boolean heard() { return heard; }
    public boolean entered() { return entered; }
    public boolean sample() { return sample; }
    public boolean antidote() { return antidote; }
    public boolean complete() { return legacy || (sample && antidote); }
    public boolean legacy() { return legacy; }
    public BlockPos origin() { return origin; }
    public String dimension() { return dimension; }
    /**
     * Returns true only on the call that flips heard from false, so callers can act once.
     */
    public boolean hear() { boolean fresh = !heard; heard = true; return fresh; }
    public void locate(BlockPos pos, String world) {
        // A fresh target clears entered, so the new laboratory must be entered again. heard is not
        // required here.
        if (complete() || sample || antidote) return;
        origin = pos.m_7949_();
        dimension = world;
        entered = false;
    }
    public void enter() { if (heard && origin != null) entered = true; }
    public void collect(boolean isAntidote) {
        if (!heard || origin == null || !entered) return;
        if (isAntidote) antidote = true;
        else sample = true;
    }
    public void forgetTarget() {
        if (sample || antidote) return;
        origin = null;
        dimension = "";
        entered = false;
    }
    public void legacyBypass() { legacy = true; }
    public void reset() {
        legacy = false; antidote = false; sample = false; entered = false;
        heard = false; origin = null; dimension = "";
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128379_("Heard", heard);
        tag.m_128379_("Entered", entered);
        tag.m_128379_("Sample", sample);
        tag.m_128379_("Antidote", antidote);
        tag.m_128379_("LegacyBypass", legacy);
        // Origin and Dimension are written only together, and only when a target exists.
        if (origin != null) {
            tag.m_128365_("Origin", NbtUtils.m_129224_(origin));
            tag.m_128359_("Dimension", dimension);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        reset();
        heard = tag.m_128471_("Heard");
        legacy = tag.m_128471_("LegacyBypass");
        // Without a compound Origin or with an empty Dimension, load keeps only heard and legacy.
        // The remaining flags stay cleared.
        if (!tag.m_128425_("Origin", 10) || tag.m_128461_("Dimension").isEmpty()) return;
        origin = NbtUtils.m_129239_(tag.m_128469_("Origin"));
        dimension = tag.m_128461_("Dimension");
        // Each loaded flag also requires the previous one, so an inconsistent tag cannot skip a
        // step.
        entered = heard && tag.m_128471_("Entered");
        sample = entered && tag.m_128471_("Sample");
        antidote = entered && tag.m_128471_("Antidote");
    }
}
