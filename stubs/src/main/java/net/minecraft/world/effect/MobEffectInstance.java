// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration, amplifier;
    private boolean ambient, visible, showIcon;

    public MobEffectInstance(MobEffectInstance other) { this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }
    /** Takes over a stronger amplifier, or a longer duration at the same amplifier. */
    public boolean m_19558_(MobEffectInstance other) {
        // Unlike Minecraft, a weaker but longer effect is dropped instead of kept hidden to resume
        // later, and the show-icon flag is never taken over.
        boolean changed = false;
        if (other.amplifier > amplifier) { amplifier = other.amplifier; duration = other.duration; changed = true; }
        else if (other.amplifier == amplifier && other.duration > duration) { duration = other.duration; changed = true; }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        return changed;
    }
    /** One tick on the entity; false once the effect has run out. */
    public boolean m_19552_(LivingEntity entity) {
        // A duration of -1 ends the effect here; Minecraft treats -1 as infinite and ticks it
        // without counting down.
        if (duration > 0) {
            if (effect.m_6584_(duration, amplifier)) effect.m_6742_(entity, amplifier);
            duration--;
        }
        return duration > 0;
    }
    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128405_("Id", MobEffect.m_19459_(effect));
        tag.m_128405_("Amplifier", amplifier); tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient); tag.m_128379_("ShowParticles", visible); tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        MobEffect e = MobEffect.m_19453_(tag.m_128451_("Id"));
        return e == null ? null : new MobEffectInstance(e, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"), tag.m_128471_("Ambient"), tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"));
    }
    @Override public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
