// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The hopper has five slots but never moves items, unlike Minecraft's hopper.
 */
public class HopperBlockEntity extends BaseContainerBlockEntity {
    public HopperBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.HOPPER, pos, state, 5); }

    @Override protected String name() { return "hopper"; }
    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return new HopperMenu(id, inventory, this); }
}
