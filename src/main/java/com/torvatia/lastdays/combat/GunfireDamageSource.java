/*
 * Rebuilds a damage source from another's three constructor arguments and adds a headshot flag
 * that callers can read back.
 */
package com.torvatia.lastdays.combat;

import net.minecraft.world.damagesource.DamageSource;

public final class GunfireDamageSource extends DamageSource {
    private final boolean headshot;

    public GunfireDamageSource(DamageSource original, boolean headshot) {
        super(original.m_269150_(), original.m_7640_(), original.m_7639_());
        this.headshot = headshot;
    }

    public boolean headshot() {
        return headshot;
    }
}
