/*
 * Declares four block entity types in a DeferredRegister under the "lastdays" namespace and
 * attaches it to an event bus through register. Each type's supplier runs only when the registry
 * fires, and it gathers its valid blocks by matching BlockRegistryCatalog entries to
 * LDBlocks.BLOCKS_BY_NAME, so those blocks must be registered first. Storage entries, model
 * entries other than tents, tent entries and the single rescue beacon make up the four groups, and
 * the model and tent groups never share a block.
 */
package com.torvatia.lastdays.registry;

import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.block.entity.RescueBeaconBlockEntity;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.block.entity.TentBlockEntity;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LDBlockEntityTypes {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "lastdays");

    /**
     * The supplier defers the block lookup, passing the constructor reference and the block array
     * to m_155273_ and then calling m_58966_ with null.
     */
    public static final RegistryObject<BlockEntityType<StorageBlockEntity>> STORAGE =
            BLOCK_ENTITY_TYPES.register("storage", () -> BlockEntityType.Builder
                    .m_155273_(StorageBlockEntity::new, storageBlocks())
                    .m_58966_(null));

    public static final RegistryObject<BlockEntityType<LegacyModelBlockEntity>> LEGACY_MODEL =
            BLOCK_ENTITY_TYPES.register("legacy_model", () -> BlockEntityType.Builder
                    .m_155273_(LegacyModelBlockEntity::new, modelBlocks())
                    .m_58966_(null));

    public static final RegistryObject<BlockEntityType<TentBlockEntity>> TENT =
            BLOCK_ENTITY_TYPES.register("tent", () -> BlockEntityType.Builder
                    .m_155273_(TentBlockEntity::new, behaviorBlocks(BlockRegistryCatalog.BlockBehaviorType.TENT))
                    .m_58966_(null));

    public static final RegistryObject<BlockEntityType<RescueBeaconBlockEntity>> RESCUE_BEACON =
            BLOCK_ENTITY_TYPES.register("rescue_beacon", () -> BlockEntityType.Builder
                    .m_155273_(RescueBeaconBlockEntity::new, LDBlocks.RESCUE_BEACON.get())
                    .m_58966_(null));

    private LDBlockEntityTypes() {
    }

    /**
     * None of the types exist until this has been called with the bus that fires registration.
     */
    public static void register(IEventBus bus) {
        BLOCK_ENTITY_TYPES.register(bus);
    }

    /**
     * Every STORAGE id must be a key in BLOCKS_BY_NAME, since a missing key makes get return null
     * and the chained get throw.
     */
    private static Block[] storageBlocks() {
        List<Block> blocks = BlockRegistryCatalog.storageEntries().stream()
                .map(entry -> LDBlocks.BLOCKS_BY_NAME.get(entry.id()).get())
                .toList();
        return blocks.toArray(Block[]::new);
    }

    private static Block[] modelBlocks() {
        // Tent entries are left out so that they belong only to the TENT type, which
        // behaviorBlocks builds.
        List<Block> blocks = BlockRegistryCatalog.modelEntries().stream()
                .filter(entry -> entry.behavior() != BlockRegistryCatalog.BlockBehaviorType.TENT)
                .map(entry -> LDBlocks.BLOCKS_BY_NAME.get(entry.id()).get())
                .toList();
        return blocks.toArray(Block[]::new);
    }

    /**
     * Only MODEL entries are searched, so a block with the given behaviour but another type is not
     * included.
     */
    private static Block[] behaviorBlocks(BlockRegistryCatalog.BlockBehaviorType behavior) {
        List<Block> blocks = BlockRegistryCatalog.modelEntries().stream()
                .filter(entry -> entry.behavior() == behavior)
                .map(entry -> LDBlocks.BLOCKS_BY_NAME.get(entry.id()).get())
                .toList();
        return blocks.toArray(Block[]::new);
    }
}
