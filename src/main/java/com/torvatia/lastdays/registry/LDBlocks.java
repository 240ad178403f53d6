/*
 * Registers the mod's blocks and their block items with Forge under the "lastdays" namespace, and
 * keeps name-keyed maps of the results for lookups elsewhere. Three blocks are declared by hand.
 * Every other block comes from BlockRegistryCatalog, whose entries are sent by type to one of four
 * helpers; each helper registers a block and a matching item under the same id and records both in
 * the maps. Construction is deferred: each supplier runs only when the registries fire after
 * register(bus), so the maps hold RegistryObject handles whose get() works only after that point.
 */
package com.torvatia.lastdays.registry;

import com.torvatia.lastdays.block.FlashlightLightBlock;
import com.torvatia.lastdays.block.LamppostLightBlock;
import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.LegacyChairBlock;
import com.torvatia.lastdays.block.LegacyIronDoorBlock;
import com.torvatia.lastdays.block.LegacyLamppostBlock;
import com.torvatia.lastdays.block.LegacyModelBlock;
import com.torvatia.lastdays.block.LegacyTentBlock;
import com.torvatia.lastdays.block.LegacyWaterPumpBlock;
import com.torvatia.lastdays.block.RescueBeaconBlock;
import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.item.LegacyModelBlockItem;
import com.torvatia.lastdays.item.LegacyStorageBlockItem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static initialisation runs in text order, so both maps exist before the static block fills them,
 * and RESCUE_BEACON is assigned before the rescue_beacon item supplier captures it. LAMPPOST_LIGHT
 * and FLASHLIGHT_LIGHT get no item and are left out of both maps, so name lookups miss them.
 * rescue_beacon is put into the maps by hand because it does not pass through the catalog loop.
 * The beacon's properties take a per-state function that yields 12 while ACTIVE is true and 0
 * otherwise.
 */
public final class LDBlocks { public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "lastdays"); public static final DeferredRegister<Item> BLOCK_ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "lastdays"); public static final Map<String, RegistryObject<Block>> BLOCKS_BY_NAME = new LinkedHashMap<>(); public static final Map<String, RegistryObject<Item>> BLOCK_ITEMS_BY_NAME = new LinkedHashMap<>(); public static final RegistryObject<Block> LAMPPOST_LIGHT = BLOCKS.register("block_lamppost_light", () -> new LamppostLightBlock(BlockBehaviour.Properties.m_284310_())); public static final RegistryObject<Block> FLASHLIGHT_LIGHT = BLOCKS.register("flashlight_light", () -> new FlashlightLightBlock(BlockBehaviour.Properties.m_284310_())); public static final RegistryObject<Block> RESCUE_BEACON = BLOCKS.register("rescue_beacon", () -> new RescueBeaconBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.5F).m_60955_().m_60953_(s -> s.m_61143_(RescueBeaconBlock.ACTIVE) ? 12 : 0))); public static final RegistryObject<Item> RESCUE_BEACON_ITEM = BLOCK_ITEMS.register("rescue_beacon", () -> new BlockItem(RESCUE_BEACON.get(), new Item.Properties().m_41487_(1))); static { BLOCKS_BY_NAME.put("rescue_beacon", RESCUE_BEACON); BLOCK_ITEMS_BY_NAME.put("rescue_beacon", RESCUE_BEACON_ITEM); for (BlockRegistryCatalog.Entry entry : BlockRegistryCatalog.entries()) { switch (entry.type()) { case SIMPLE -> registerSimpleBlock(entry); case STORAGE -> registerStorageBlock(entry); case MODEL -> registerLegacyModelBlock(entry); case DOOR -> registerDoorBlock(entry); } } } private LDBlocks() { } public static void register(IEventBus bus) { BLOCKS.register(bus); BLOCK_ITEMS.register(bus); } private static void registerSimpleBlock(BlockRegistryCatalog.Entry entry) { var id = entry.id(); RegistryObject<Block> block = BLOCKS.register(id, () -> new Block(entry.properties().create())); RegistryObject<Item> item = BLOCK_ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties())); BLOCKS_BY_NAME.put(id, block); BLOCK_ITEMS_BY_NAME.put(id, item); } private static void registerStorageBlock(BlockRegistryCatalog.Entry entry) { var id = entry.id(); RegistryObject<Block> block = BLOCKS.register(id, () -> new StorageBlock(entry.properties().create(), entry.lootTable(), entry.renderShape(), id)); RegistryObject<Item> item = BLOCK_ITEMS.register(id, () -> createStorageBlockItem(entry, block.get())); BLOCKS_BY_NAME.put(id, block); BLOCK_ITEMS_BY_NAME.put(id, item); } private static void registerLegacyModelBlock(BlockRegistryCatalog.Entry entry) { var id = entry.id(); RegistryObject<Block> block = BLOCKS.register(id, () -> createLegacyModelBlock(entry)); RegistryObject<Item> item = BLOCK_ITEMS.register(id, () -> createLegacyModelBlockItem(entry, block.get())); BLOCKS_BY_NAME.put(id, block); BLOCK_ITEMS_BY_NAME.put(id, item); } private static void registerDoorBlock(BlockRegistryCatalog.Entry entry) { var id = entry.id(); RegistryObject<Block> block = BLOCKS.register(id, () -> new LegacyIronDoorBlock(entry.properties().create().m_60955_())); RegistryObject<Item> item = BLOCK_ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties())); BLOCKS_BY_NAME.put(id, block); BLOCK_ITEMS_BY_NAME.put(id, item); } private static Block createLegacyModelBlock(BlockRegistryCatalog.Entry entry) { return switch (entry.behavior()) { case BONFIRE -> new LegacyBonfireBlock(entry.properties().create(), entry.renderShape(), entry.shape().create(), entry.id()); case CHAIR -> new LegacyChairBlock(entry.properties().create(), entry.renderShape(), entry.shape().create(), entry.id()); case LAMPPOST -> new LegacyLamppostBlock(entry.properties().create(), entry.renderShape(), entry.shape().create(), entry.id()); case TENT -> new LegacyTentBlock(entry.properties().create(), entry.renderShape(), entry.shape().create(), entry.id()); case NONE -> entry.id().equals("block_well") ? new LegacyWaterPumpBlock(entry.properties().create(), entry.renderShape(), entry.shape().create(), entry.id()) : new LegacyModelBlock(entry.properties().create(), entry.renderShape(), entry.shape().create(), entry.id()); }; } private static BlockItem createStorageBlockItem(BlockRegistryCatalog.Entry entry, Block block) { return entry.legacyItemRenderer() ? new LegacyStorageBlockItem(block, new Item.Properties()) : new BlockItem(block, new Item.Properties()); } private static BlockItem createLegacyModelBlockItem(BlockRegistryCatalog.Entry entry, Block block) { return entry.legacyItemRenderer() ? new LegacyModelBlockItem(block, new Item.Properties()) : new BlockItem(block, new Item.Properties()); } }
