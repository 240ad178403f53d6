// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Vanilla sounds the mod names; each registers itself under minecraft:<name>. */
public class SoundEvents {
    /**
     * This stub registers only the sounds listed in this class, unlike Minecraft's SoundEvents,
     * which registers every vanilla sound when it loads.
     */
    public static final SoundEvent f_11731_ = register("entity.bat.ambient");
    public static final SoundEvent f_11732_ = register("entity.bat.death");
    public static final SoundEvent f_11733_ = register("entity.bat.hurt");
    public static final SoundEvent f_11770_ = register("item.bottle.fill");
    public static final SoundEvent f_11911_ = register("entity.generic.drink");
    public static final SoundEvent f_11912_ = register("entity.generic.eat");
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_11924_ = register("entity.ghast.scream");
    public static final SoundEvent f_11932_ = register("entity.firework_rocket.launch");
    public static final SoundEvent f_11936_ = register("block.fire.ambient");
    public static final SoundEvent f_11937_ = register("block.fire.extinguish");
    public static final SoundEvent f_11942_ = register("item.flintandsteel.use");
    public static final SoundEvent f_11993_ = register("block.gravel.break");
    public static final SoundEvent f_12056_ = register("block.iron_door.open");
    public static final Holder.Reference<SoundEvent> f_12210_ = registerForHolder("block.note_block.pling");
    public static final Holder.Reference<SoundEvent> f_12355_ = registerForHolder("event.raid.horn");
    public static final SoundEvent f_12447_ = register("entity.snowball.throw");
    public static final SoundEvent f_12598_ = register("entity.zombie.ambient");
    public static final SoundEvent f_12599_ = register("entity.zombie.attack_iron_door");
    public static final SoundEvent f_12600_ = register("entity.zombie.attack_wooden_door");
    public static final SoundEvent f_12603_ = register("entity.zombie.death");
    public static final SoundEvent f_12608_ = register("entity.zombie.hurt");
    public static final SoundEvent f_12639_ = register("block.wool.break");

    private static Registry<SoundEvent> registry() { return BuiltInRegistries.registry(Registries.SOUND_EVENT); }

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return Registry.m_122965_(registry(), id, SoundEvent.m_262824_(id));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return registry().register(ResourceKey.m_135785_(Registries.SOUND_EVENT, id), SoundEvent.m_262824_(id));
    }
}
