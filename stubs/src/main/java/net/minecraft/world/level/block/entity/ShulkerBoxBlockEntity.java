// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlockEntity extends BaseContainerBlockEntity {
    /**
     * Unlike the game's class, this stub keeps no dye color and no lid-opening state; it only sets
     * up a 27-slot container.
     */
    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SHULKER_BOX, pos, state, 27); }

    @Override protected String name() { return "shulkerBox"; }
    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return new ShulkerBoxMenu(id, inventory, this); }
}
