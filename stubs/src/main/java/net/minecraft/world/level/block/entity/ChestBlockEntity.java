// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    private final Set<Player> viewers = new HashSet<>();

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(state.m_60713_(Blocks.f_50325_) ? BlockEntityType.TRAPPED_CHEST : BlockEntityType.CHEST, pos, state, 27);
    }

    // How many players have this chest open.
    public static int m_59086_(BlockGetter level, BlockPos pos) {
        return level.m_7702_(pos) instanceof ChestBlockEntity chest ? chest.viewers.size() : 0;
    }

    @Override protected String name() { return "chest"; }
    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return ChestMenu.m_39237_(id, inventory, this); }
    @Override public void m_5856_(Player player) { if (!player.m_5833_()) { viewers.add(player); changed(); } }
    @Override public void m_5785_(Player player) { if (viewers.remove(player)) changed(); }

    // Drops viewers whose open menu no longer shows this chest.
    public void m_155350_() {
        if (viewers.removeIf(p -> !showsThis(p.f_36096_))) changed();
    }

    private boolean showsThis(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu chest && chest.m_39261_() == this || menu != null && menu.f_38839_.stream().anyMatch(slot -> slot.f_40218_ == this);
    }

    /**
     * No open or close sound is played and no lid block event is sent, unlike Minecraft's chest.
     */
    private void changed() {
        if (f_58857_ != null) f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
    }
}
