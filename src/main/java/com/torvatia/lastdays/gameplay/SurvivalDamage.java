/*
 * Defines the key for the lastdays:bleeding damage type. It builds a DamageSource of that type
 * from a level's registry access on each call, and checks whether a given source has that type.
 */
package com.torvatia.lastdays.gameplay;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

public final class SurvivalDamage {
    public static final ResourceKey<DamageType> BLEEDING = ResourceKey.m_135785_(
            Registries.f_268580_, ResourceLocation.parse("lastdays:bleeding"));

    private SurvivalDamage() {}

    public static DamageSource bleeding(Level level) {
        return new DamageSource(level.m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(BLEEDING));
    }

    public static boolean isBleeding(DamageSource source) {
        // Compares against the BLEEDING key, so a source of that type counts even if bleeding()
        // did not create it.
        return source.m_276093_(BLEEDING);
    }
}
