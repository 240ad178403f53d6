/*
 * Mod-bus event handlers that give each custom entity type its attribute map and set spawn rules
 * during loading. The attribute maps come from each class's builder. The four human NPC types
 * share HumanNpc's builder, and the heavy infected shares InfectedEntity's defaults with the other
 * three infected types. Spawn placements replace the rules for dog, snail, crab and crow, and add
 * an alternative cold-mountain condition to one vanilla type.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.gameplay.WinterWildlife;
import com.torvatia.lastdays.registry.LDEntityTypes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LastDaysEntityAttributes {
    private LastDaysEntityAttributes() {
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each put builds the class's attribute builder once, at registration.
        event.put(LDEntityTypes.CORPSE.get(), CorpseEntity.attributes().m_22265_());
        // Dogs reuse the vanilla wolf attribute builder.
        event.put(LDEntityTypes.DOG.get(), Wolf.m_30425_().m_22265_());
        event.put(LDEntityTypes.COMBAT_HELICOPTER.get(),
                CombatHelicopterEntity.attributes().m_22265_());
        event.put(LDEntityTypes.BANDIT_COMMANDER.get(), HumanNpc.createAttributes().m_22265_());
        event.put(LDEntityTypes.NPC_SURVIVOR.get(), HumanNpc.createAttributes().m_22265_());
        event.put(LDEntityTypes.NPC_BANDIT.get(), HumanNpc.createAttributes().m_22265_());
        event.put(LDEntityTypes.NPC_TRADER.get(), HumanNpc.createAttributes().m_22265_());
        event.put(LDEntityTypes.NPC_MILITARY.get(), HumanNpc.createAttributes().m_22265_());
        event.put(LDEntityTypes.SNAIL.get(), SnailEntity.createAttributes().m_22265_());
        event.put(LDEntityTypes.CRAB.get(), CrabEntity.createAttributes().m_22265_());
        event.put(LDEntityTypes.CROW.get(), CrowEntity.createAttributes().m_22265_());
        // The heavy infected is registered with the same base attributes as the other infected
        // types.
        event.put(LDEntityTypes.HEAVY_INFECTED.get(), InfectedEntity.createAttributes().m_22265_());
        event.put(LDEntityTypes.INFECTED.get(), InfectedEntity.createAttributes().m_22265_());
        event.put(LDEntityTypes.INFECTED_RUNNER.get(), InfectedEntity.createAttributes().m_22265_());
        event.put(LDEntityTypes.INFECTED_SCREAMER.get(), InfectedEntity.createAttributes().m_22265_());
    }

    @SubscribeEvent
    public static void registerSpawnPlacements(SpawnPlacementRegisterEvent event) {
        // REPLACE discards any existing placement check for the dog type in favour of
        // DogEntity::canSpawn.
        event.register(LDEntityTypes.DOG.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, DogEntity::canSpawn,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
        // OR keeps the existing check for f_20514_ and accepts WinterWildlife::coldMountainSpawn
        // as an alternative. The null type and heightmap leave the existing ones in place.
        event.register(EntityType.f_20514_, null, null, WinterWildlife::coldMountainSpawn,
                SpawnPlacementRegisterEvent.Operation.OR);
        // Snail and crow use Animal::m_218104_, while the crab uses its own CrabEntity::canSpawn.
        event.register(LDEntityTypes.SNAIL.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Animal::m_218104_,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
        event.register(LDEntityTypes.CRAB.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CrabEntity::canSpawn,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
        event.register(LDEntityTypes.CROW.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Animal::m_218104_,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
    }
}
