// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /**
     * The banner entry creates a plain BlockEntity and lists no valid blocks, unlike Minecraft,
     * whose banner type builds BannerBlockEntity for the banner blocks.
     */
    public static final BlockEntityType<BlockEntity> f_58935_ = vanilla("banner", Builder.m_155273_((pos, state) -> new BlockEntity(BlockEntityType.f_58935_, pos, state)));
    static final BlockEntityType<ChestBlockEntity> CHEST = vanilla("chest", Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_));
    static final BlockEntityType<ChestBlockEntity> TRAPPED_CHEST = vanilla("trapped_chest", Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50325_));
    static final BlockEntityType<BarrelBlockEntity> BARREL = vanilla("barrel", Builder.m_155273_(BarrelBlockEntity::new, Blocks.f_50618_));
    static final BlockEntityType<ShulkerBoxBlockEntity> SHULKER_BOX = vanilla("shulker_box", Builder.m_155273_(ShulkerBoxBlockEntity::new, Blocks.f_50524_));
    static final BlockEntityType<EnderChestBlockEntity> ENDER_CHEST = vanilla("ender_chest", Builder.m_155273_(EnderChestBlockEntity::new, Blocks.f_50265_));
    static final BlockEntityType<SignBlockEntity> SIGN = vanilla("sign", Builder.m_155273_(SignBlockEntity::new, Blocks.f_50095_));
    static final BlockEntityType<FurnaceBlockEntity> FURNACE = vanilla("furnace", Builder.m_155273_(FurnaceBlockEntity::new, Blocks.f_50094_, Blocks.f_50619_, Blocks.f_50620_));
    static final BlockEntityType<BrewingStandBlockEntity> BREWING_STAND = vanilla("brewing_stand", Builder.m_155273_(BrewingStandBlockEntity::new, Blocks.f_50255_));
    static final BlockEntityType<LecternBlockEntity> LECTERN = vanilla("lectern", Builder.m_155273_(LecternBlockEntity::new, Blocks.f_50624_));
    static final BlockEntityType<HopperBlockEntity> HOPPER = vanilla("hopper", Builder.m_155273_(HopperBlockEntity::new, Blocks.f_50332_));
    static final BlockEntityType<DispenserBlockEntity> DISPENSER = vanilla("dispenser", Builder.m_155273_(DispenserBlockEntity::new, Blocks.f_50061_));
    static final BlockEntityType<DispenserBlockEntity> DROPPER = vanilla("dropper", Builder.m_155273_(DispenserBlockEntity::new, Blocks.f_50286_));
    static final BlockEntityType<BeaconBlockEntity> BEACON = vanilla("beacon", Builder.m_155273_(BeaconBlockEntity::new, Blocks.f_50273_));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    private BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) { this.factory = factory; this.validBlocks = validBlocks; }

    private static <T extends BlockEntity> BlockEntityType<T> vanilla(String name, Builder<T> builder) {
        Registry<BlockEntityType<?>> registry = BuiltInRegistries.registry(Registries.BLOCK_ENTITY_TYPE);
        return Registry.m_122965_(registry, new ResourceLocation("minecraft", name), builder.m_58966_(null));
    }

    /**
     * This builds an entity for any state, whereas Minecraft's create returns null when the
     * state's block is not one of the type's valid blocks.
     */
    public T m_155264_(BlockPos pos, BlockState state) { return factory.m_155267_(pos, state); }
    /**
     * An empty block set accepts every block here, while Minecraft's isValid only checks the set,
     * so an empty set there accepts none.
     */
    public boolean m_155262_(BlockState state) { return validBlocks.isEmpty() || validBlocks.contains(state.m_60734_()); }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) { this.factory = factory; this.validBlocks = validBlocks; }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) { return new Builder<>(factory, Set.of(blocks)); }

        public BlockEntityType<T> m_58966_(com.mojang.datafixers.types.Type<?> dataType) { return new BlockEntityType<>(factory, validBlocks); }
    }

    @FunctionalInterface public interface BlockEntitySupplier<T extends BlockEntity> { T m_155267_(BlockPos pos, BlockState state); }
}
