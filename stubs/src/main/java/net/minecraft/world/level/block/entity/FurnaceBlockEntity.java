// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// The furnace, smoker and blast furnace: one block entity kind cooking by the block's recipe type.
public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.FURNACE, pos, state, state.m_60713_(Blocks.f_50620_) ? RecipeType.f_44109_ : state.m_60713_(Blocks.f_50619_) ? RecipeType.f_44110_ : RecipeType.f_44108_);
    }

    @Override protected String name() { return m_58900_().m_60713_(Blocks.f_50620_) ? "blast_furnace" : m_58900_().m_60713_(Blocks.f_50619_) ? "smoker" : "furnace"; }
}
