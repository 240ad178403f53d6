// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Nothing here plays the open or close sounds that Minecraft's barrel plays; only the block's open
 * flag changes.
 */
public class BarrelBlockEntity extends BaseContainerBlockEntity {
    private final Set<Player> viewers = new HashSet<>();

    public BarrelBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BARREL, pos, state, 27); }

    @Override protected String name() { return "barrel"; }
    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return ChestMenu.m_39237_(id, inventory, this); }
    @Override public void m_5856_(Player player) { if (!player.m_5833_() && viewers.add(player)) updateOpen(); }
    @Override public void m_5785_(Player player) { if (viewers.remove(player)) updateOpen(); }

    // Drops viewers whose open menu no longer shows this barrel, then sets the block's open flag.
    public void m_58619_() {
        viewers.removeIf(p -> !(p.f_36096_ instanceof ChestMenu chest && chest.m_39261_() == this)
                && (p.f_36096_ == null || p.f_36096_.f_38839_.stream().noneMatch(slot -> slot.f_40218_ == this)));
        updateOpen();
    }

    private void updateOpen() {
        BlockState state = m_58900_();
        if (f_58857_ != null && state.m_61138_(BarrelBlock.f_49043_) && state.m_61143_(BarrelBlock.f_49043_) != !viewers.isEmpty())
            f_58857_.m_7731_(f_58858_, state.m_61124_(BarrelBlock.f_49043_, !viewers.isEmpty()), 3);
    }
}
