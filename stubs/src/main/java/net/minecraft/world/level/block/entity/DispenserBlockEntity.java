// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// Serves the dispenser and the dropper: nine slots behind a 3x3 menu.
public class DispenserBlockEntity extends BaseContainerBlockEntity {
    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(state.m_60713_(Blocks.f_50286_) ? BlockEntityType.DROPPER : BlockEntityType.DISPENSER, pos, state, 9);
    }

    @Override protected String name() { return m_58903_() == BlockEntityType.DROPPER ? "dropper" : "dispenser"; }
    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return new DispenserMenu(id, inventory, this); }
}
