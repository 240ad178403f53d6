// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess access) {
        this.types = access.m_175515_(Registries.f_268580_);
        // Minecraft only looks the registry up here, its types and tags coming from data; this
        // stub also registers any missing vanilla types and tags into it.
        DamageTypes.bootstrap(types);
    }

    public DamageSource m_268998_(ResourceKey<DamageType> key) { return new DamageSource(types.m_246971_(key)); }
    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(types.m_246971_(key), direct, causing); }
    public DamageSource m_269264_() { return m_268998_(DamageTypes.GENERIC); }
    public DamageSource m_287172_() { return m_268998_(DamageTypes.f_286979_); }
    public DamageSource m_269387_() { return m_268998_(DamageTypes.IN_FIRE); }
    public DamageSource m_268989_() { return m_268998_(DamageTypes.FALL); }
    public DamageSource m_269064_() { return m_268998_(DamageTypes.f_268433_); }
    public DamageSource m_269425_() { return m_268998_(DamageTypes.f_268441_); }
    public DamageSource m_269333_(LivingEntity mob) { return source(DamageTypes.f_268566_, mob, mob); }
    public DamageSource m_269075_(Player player) { return source(DamageTypes.f_268464_, player, player); }
    public DamageSource m_269418_(Entity arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
