// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> f_268433_ = key("starve");
    ResourceKey<DamageType> f_268441_ = key("magic");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> f_268566_ = key("mob_attack");
    ResourceKey<DamageType> f_268464_ = key("player_attack");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> f_286979_ = key("generic_kill");

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", name)); }

    /** Adds the vanilla damage types (and their tags) that are missing from the given registry. */
    static void bootstrap(Registry<DamageType> registry) {
        // Missing types get their key path as message id and 0.1 exhaustion, unlike Minecraft,
        // whose vanilla types use ids such as inFire and outOfWorld and give several, fall and
        // starve among them, 0.0 exhaustion.
        for (ResourceKey<DamageType> k : List.of(IN_FIRE, ON_FIRE, FALL, f_268433_, f_268441_, GENERIC, f_268566_, f_268464_, EXPLOSION, PLAYER_EXPLOSION, ARROW, THROWN, FELL_OUT_OF_WORLD, f_286979_))
            if (registry.m_203636_(k).isEmpty()) registry.register(k, new DamageType(k.m_135782_().m_135815_(), 0.1F));
        Map<TagKey<DamageType>, List<Holder<DamageType>>> tags = new HashMap<>();
        tag(tags, registry, "bypasses_armor", ON_FIRE, FALL, f_268433_, f_268441_, FELL_OUT_OF_WORLD, f_286979_);
        tag(tags, registry, "bypasses_invulnerability", FELL_OUT_OF_WORLD, f_286979_);
        tag(tags, registry, "is_explosion", EXPLOSION, PLAYER_EXPLOSION);
        tag(tags, registry, "is_projectile", ARROW, THROWN);
        tag(tags, registry, "is_fire", IN_FIRE, ON_FIRE);
        tag(tags, registry, "is_fall", FALL);
        tag(tags, registry, "no_knockback", FALL, f_268433_, f_268441_, FELL_OUT_OF_WORLD, f_286979_, IN_FIRE, ON_FIRE);
        tags.keySet().removeIf(t -> !registry.tagValues(t).isEmpty());
        if (!tags.isEmpty()) registry.m_205997_(tags);
    }

    @SafeVarargs
    private static void tag(Map<TagKey<DamageType>, List<Holder<DamageType>>> tags, Registry<DamageType> registry, String name, ResourceKey<DamageType>... keys) {
        List<Holder<DamageType>> list = new ArrayList<>();
        for (ResourceKey<DamageType> k : keys) list.add(registry.m_246971_(k));
        tags.put(new TagKey<>(Registries.f_268580_, new ResourceLocation("minecraft", name)), list);
    }
}
