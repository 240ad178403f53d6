// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlockEntity extends BlockEntity {
    public EnderChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.ENDER_CHEST, pos, state); }

    private int openers;

    public boolean m_59282_(Player player) { return Container.m_272074_(this, player); }
    /**
     * This only counts openers, whereas Minecraft also plays the ender chest sounds.
     */
    public void m_155515_(Player player) { if (!player.m_5833_()) openers++; }
    public void m_155522_(Player player) { if (!player.m_5833_() && openers > 0) openers--; }
}
