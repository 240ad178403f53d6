package com.torvatia.lastdays.item;

import com.torvatia.lastdays.client.render.LegacyStorageItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Block item for storage blocks with a legacy model; it draws through LegacyStorageItemRenderer.
 */
public final class LegacyStorageBlockItem extends BlockItem {
    public LegacyStorageBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Every stack draws with the one instance from LegacyStorageItemRenderer.getInstance.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return LegacyStorageItemRenderer.getInstance();
            }
        });
    }
}
