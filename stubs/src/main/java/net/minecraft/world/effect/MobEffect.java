// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public class MobEffect {
    static final ResourceKey<Registry<MobEffect>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("mob_effect"));
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }
    static Registry<MobEffect> registry() { return BuiltInRegistries.registry(REGISTRY); }
    /** Numeric ids start at 1, in registration order. */
    public static MobEffect m_19453_(int id) { return id < 1 || id > registry().size() ? null : registry().m_7942_(id - 1); }
    public static int m_19459_(MobEffect effect) { return registry().m_7447_(effect) + 1; }
    public String m_19481_() {
        ResourceLocation id = registry().m_7981_(this);
        return id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_();
    }
    public net.minecraft.network.chat.Component m_19482_() { return net.minecraft.network.chat.Component.m_237115_(m_19481_()); }
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) {
        // Names the modifier after the class, where Minecraft names it by the effect's description
        // id.
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), getClass().getSimpleName(), amount, op));
        return this;
    }
    public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) {
        modifiers.forEach((a, m) -> {
            AttributeInstance i = map.m_22146_(a);
            if (i == null) return;
            i.m_22130_(m);
            i.m_22125_(new AttributeModifier(m.m_22209_(), m.m_22214_(), m.m_22218_() * (amplifier + 1), m.m_22217_()));
        });
    }
    public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) {
        modifiers.forEach((a, m) -> { AttributeInstance i = map.m_22146_(a); if (i != null) i.m_22130_(m); });
    }
    public boolean m_6584_(int duration, int amplifier) {
        MobEffect e = this;
        int interval = e == MobEffects.f_19605_ ? 50 : e == MobEffects.f_19614_ ? 25 : e == MobEffects.WITHER ? 40 : e == MobEffects.f_19612_ ? 1 : 0;
        // Instant health and damage never count as ticking here; Minecraft ticks them whenever the
        // duration is at least 1.
        if (interval == 0) return false;
        int k = interval >> amplifier;
        return k <= 0 || duration % k == 0;
    }
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Wither hurts with magic damage here rather than Minecraft's wither type, and instant
        // health and damage skip Minecraft's reversal for undead mobs.
        if (this == MobEffects.f_19605_) { if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F); }
        else if (this == MobEffects.f_19614_) { if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F); }
        else if (this == MobEffects.WITHER) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
        else if (this == MobEffects.f_19612_ && entity instanceof Player p) p.m_36399_(0.005F * (amplifier + 1));
        else if (this == MobEffects.HEAL) entity.m_5634_(4 << amplifier);
        else if (this == MobEffects.HARM) entity.m_6469_(entity.m_269291_().m_269425_(), 6 << amplifier);
    }
}
