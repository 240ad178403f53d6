/*
 * Registers the mod's 21 entity types with Forge under the "lastdays" namespace and records each
 * one in an insertion-ordered map keyed by id. Every type goes through one helper that pairs an id
 * with a constructor reference or lambda. The helper builds the EntityType from that id's
 * EntityRegistryCatalog entry only when the deferred supplier runs, after register(bus) has
 * attached ENTITY_TYPES to the bus. Several ids share one entity class and differ only by the Kind
 * value their lambda passes in.
 */
package com.torvatia.lastdays.registry;

import com.torvatia.lastdays.entity.BanditCommanderEntity;
import com.torvatia.lastdays.entity.ChairSeatEntity;
import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.CorpseEntity;
import com.torvatia.lastdays.entity.CrabEntity;
import com.torvatia.lastdays.entity.CrowEntity;
import com.torvatia.lastdays.entity.DogEntity;
import com.torvatia.lastdays.entity.HeavyInfectedEntity;
import com.torvatia.lastdays.entity.HelicopterRocketEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.entity.LegacyGrenadeEntity;
import com.torvatia.lastdays.entity.LegacyMineEntity;
import com.torvatia.lastdays.entity.RescueHelicopterEntity;
import com.torvatia.lastdays.entity.SnailEntity;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * ENTITY_TYPES_BY_NAME is declared above the entity fields because static fields initialise in
 * text order and each registerEntity call puts into the map; moving the map below them would leave
 * it null at that moment. The catalog lookup sits inside the supplier, so the catalog is read when
 * Forge builds the type, not when this class loads. Category, width and height, client tracking
 * range and update interval are taken from that entry, and the final builder call receives the
 * same id used for registration.
 */
public final class LDEntityTypes { public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "lastdays"); public static final Map<String, RegistryObject<? extends EntityType<? extends Entity>>> ENTITY_TYPES_BY_NAME = new LinkedHashMap<>(); private static <T extends Entity> RegistryObject<EntityType<T>> registerEntity(String id, EntityType.EntityFactory<T> factory) { var registered = ENTITY_TYPES.register(id, () -> { var entry = EntityRegistryCatalog.byId(id); return EntityType.Builder.m_20704_(factory, entry.category()).m_20699_(entry.width(), entry.height()).m_20702_(entry.clientTrackingRange()).m_20717_(entry.updateInterval()).m_20712_(id); }); ENTITY_TYPES_BY_NAME.put(id, registered); return registered; } public static final RegistryObject<EntityType<CorpseEntity>> CORPSE = registerEntity("corpse", CorpseEntity::new); public static final RegistryObject<EntityType<SnailEntity>> SNAIL = registerEntity("snail", SnailEntity::new); public static final RegistryObject<EntityType<UtilityVehicleEntity>> UTILITY_VEHICLE = registerEntity("utility_vehicle", UtilityVehicleEntity::new); public static final RegistryObject<EntityType<CrabEntity>> CRAB = registerEntity("crab", CrabEntity::new); public static final RegistryObject<EntityType<CrowEntity>> CROW = registerEntity("crow", CrowEntity::new); public static final RegistryObject<EntityType<HeavyInfectedEntity>> HEAVY_INFECTED = registerEntity("heavy_infected", HeavyInfectedEntity::new); public static final RegistryObject<EntityType<InfectedEntity>> INFECTED = registerEntity("infected", (et, world) -> new InfectedEntity(et, world, InfectedEntity.Kind.NORMAL)); public static final RegistryObject<EntityType<InfectedEntity>> INFECTED_RUNNER = registerEntity("infected_runner", (et, world) -> new InfectedEntity(et, world, InfectedEntity.Kind.RUNNER)); public static final RegistryObject<EntityType<InfectedEntity>> INFECTED_SCREAMER = registerEntity("infected_screamer", (et, world) -> new InfectedEntity(et, world, InfectedEntity.Kind.SCREAMER)); public static final RegistryObject<EntityType<BanditCommanderEntity>> BANDIT_COMMANDER = registerEntity("bandit_commander", BanditCommanderEntity::new); public static final RegistryObject<EntityType<HumanNpc>> NPC_SURVIVOR = registerEntity("npc_survivor", (et, world) -> new HumanNpc(et, world, HumanNpc.Kind.SURVIVOR)); public static final RegistryObject<EntityType<HumanNpc>> NPC_BANDIT = registerEntity("npc_bandit", (et, world) -> new HumanNpc(et, world, HumanNpc.Kind.BANDIT)); public static final RegistryObject<EntityType<HumanNpc>> NPC_TRADER = registerEntity("npc_trader", (et, world) -> new HumanNpc(et, world, HumanNpc.Kind.TRADER)); public static final RegistryObject<EntityType<HumanNpc>> NPC_MILITARY = registerEntity("npc_military", (et, world) -> new HumanNpc(et, world, HumanNpc.Kind.MILITARY)); public static final RegistryObject<EntityType<HelicopterRocketEntity>> HELICOPTER_ROCKET = registerEntity("helicopter_rocket", HelicopterRocketEntity::new); public static final RegistryObject<EntityType<CombatHelicopterEntity>> COMBAT_HELICOPTER = registerEntity("combat_helicopter", CombatHelicopterEntity::new); public static final RegistryObject<EntityType<RescueHelicopterEntity>> RESCUE_HELICOPTER = registerEntity("rescue_helicopter", RescueHelicopterEntity::new); public static final RegistryObject<EntityType<ChairSeatEntity>> CHAIR_SEAT = registerEntity("chair_seat", ChairSeatEntity::new); public static final RegistryObject<EntityType<LegacyGrenadeEntity>> GRENADE = registerEntity("grenade", LegacyGrenadeEntity::new); public static final RegistryObject<EntityType<LegacyMineEntity>> MINE = registerEntity("mine", LegacyMineEntity::new); public static final RegistryObject<EntityType<DogEntity>> DOG = registerEntity("dog", DogEntity::new); private LDEntityTypes() { } public static void register(IEventBus bus) { ENTITY_TYPES.register(bus); } }
