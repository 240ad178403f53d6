// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// Slots 0-2 bottles, 3 ingredient, 4 fuel (blaze powder gives 20 brews).
public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    private int brewTime, fuel;
    private final ContainerData dataAccess = new ContainerData() {
        @Override public int m_6413_(int index) { return index == 0 ? brewTime : index == 1 ? fuel : 0; }
        @Override public void m_8050_(int index, int value) { if (index == 0) brewTime = value; else if (index == 1) fuel = value; }
        @Override public int m_6499_() { return 2; }
    };

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BREWING_STAND, pos, state, 5); }

    @Override protected String name() { return "brewing"; }

    // Refuels from blaze powder and counts a brew down while an ingredient and a bottle are present.
    public static void m_155285_(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        ItemStack fuelStack = stand.m_8020_(4);
        if (stand.fuel <= 0 && fuelStack.m_150930_(Items.f_42593_)) {
            stand.fuel = 20;
            fuelStack.m_41774_(1);
        }
        // Any ingredient with any bottle counts as ready in this stub, whereas vanilla also
        // requires a brewing recipe for that ingredient and those bottles.
        boolean ready = !stand.m_8020_(3).m_41619_() && (!stand.m_8020_(0).m_41619_() || !stand.m_8020_(1).m_41619_() || !stand.m_8020_(2).m_41619_());
        // When the countdown reaches zero, only the ingredient is used up and the bottles stay as
        // they were, whereas vanilla turns them into the brewed potions.
        if (stand.brewTime > 0) {
            if (!ready) stand.brewTime = 0;
            else if (--stand.brewTime == 0) stand.m_8020_(3).m_41774_(1);
        } else if (ready && stand.fuel > 0) {
            stand.fuel--;
            stand.brewTime = 400;
        }
        stand.m_6596_();
    }

    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return new BrewingStandMenu(id, inventory, this, dataAccess); }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_("BrewTime", (short) brewTime);
        tag.m_128344_("Fuel", (byte) fuel);
    }
    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        brewTime = tag.m_128448_("BrewTime");
        fuel = tag.m_128445_("Fuel");
    }
}
