// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

/** Attribute defaults per entity type; filled by the vanilla types and by EntityAttributeCreationEvent. */
public class DefaultAttributes {
    /**
     * Only the types put below or through put have defaults, whereas Minecraft has one for every
     * living entity type.
     */
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    static {
        AttributeSupplier horse = AbstractHorse.m_30627_().m_22265_(), mob = Mob.m_21552_().m_22265_();
        SUPPLIERS.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
        SUPPLIERS.put(EntityType.f_20492_, Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5).m_22268_(Attributes.f_22277_, 48.0).m_22265_());
        SUPPLIERS.put(EntityType.f_20494_, mob);
        SUPPLIERS.put(EntityType.f_20501_, Zombie.m_34328_().m_22265_());
        SUPPLIERS.put(EntityType.f_20558_, Skeleton.createAttributes().m_22265_());
        SUPPLIERS.put(EntityType.f_20509_, mob);
        SUPPLIERS.put(EntityType.f_20510_, Pig.createAttributes().m_22265_());
        SUPPLIERS.put(EntityType.f_20557_, Sheep.createAttributes().m_22265_());
        SUPPLIERS.put(EntityType.f_20499_, Wolf.m_30425_().m_22265_());
        SUPPLIERS.put(EntityType.f_20514_, PolarBear.m_29560_().m_22265_());
        for (EntityType<?> t : new EntityType<?>[] {EntityType.f_20457_, EntityType.f_20560_, EntityType.f_20503_, EntityType.f_20525_, EntityType.f_20502_, EntityType.f_243976_, EntityType.f_20466_, EntityType.f_20488_})
            SUPPLIERS.put(t, horse);
    }

    public static AttributeSupplier m_22297_(EntityType<?> type) { return type == null ? null : SUPPLIERS.get(type); }
    /**
     * A null type throws here, because this map takes no null keys, whereas Minecraft answers
     * false.
     */
    public static boolean m_22301_(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
