// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

/** Input, fuel and result over four progress values (lit time, lit duration, cooking progress, cooking total). */
public abstract class AbstractFurnaceMenu extends RecipeBookMenu<Container> {
    private final Container container;
    private final ContainerData data;
    protected final Level f_38955_;
    private final RecipeType<? extends Recipe<?>> recipeType;

    protected AbstractFurnaceMenu(MenuType<?> type, RecipeType<? extends Recipe<?>> recipeType, int id, Inventory inventory) {
        this(type, recipeType, id, inventory, new SimpleContainer(3), new SimpleContainerData(4));
    }
    protected AbstractFurnaceMenu(MenuType<?> type, RecipeType<? extends Recipe<?>> recipeType, int id, Inventory inventory,
                                  Container container, ContainerData data) {
        // Unlike Minecraft, which throws for a container under three slots or data under four
        // values, this stub checks neither.
        super(type, id);
        this.recipeType = recipeType;
        this.container = container;
        this.data = data;
        this.f_38955_ = inventory.f_35978_.m_9236_();
        m_38897_(new Slot(container, 0, 56, 17));
        m_38897_(new FurnaceFuelSlot(this, container, 1, 56, 53));
        m_38897_(new FurnaceResultSlot(inventory.f_35978_, container, 2, 116, 35));
        addPlayerSlots(inventory, 8, 84);
        m_38884_(data);
    }

    protected boolean m_38977_(ItemStack stack) {
        return f_38955_.m_7465_().m_44015_(recipeType, new SimpleContainer(stack), f_38955_).isPresent();
    }
    protected boolean m_38988_(ItemStack stack) { return AbstractFurnaceBlockEntity.m_58399_(stack); }

    public int m_38995_() {
        int progress = data.m_6413_(2), total = data.m_6413_(3);
        return total != 0 && progress != 0 ? progress * 24 / total : 0;
    }
    public int m_38996_() {
        int duration = data.m_6413_(1);
        return data.m_6413_(0) * 13 / (duration == 0 ? 200 : duration);
    }
    public boolean m_38997_() { return data.m_6413_(0) > 0; }

    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); }

    @Override public ItemStack m_7648_(Player player, int index) {
        // Input, fuel and result all empty into the player's slots from the end; Minecraft does so
        // only for the result, filling from the start otherwise.
        if (index < 3) return quickMove(player, index, 3, 2, 0, 0);
        ItemStack stack = f_38839_.get(index).m_7993_();
        if (m_38977_(stack)) return quickMove(player, index, 3, 2, 0, 1);
        if (m_38988_(stack)) return quickMove(player, index, 3, 2, 1, 2);
        return quickMove(player, index, 3, 2, 0, 0);
    }

    /** Recipe-book ingredient count: there is no recipe book here. */
    @Override public void m_5816_(StackedContents contents) { }
    @Override public boolean m_6032_(Recipe<? super Container> recipe) { return recipe.m_5818_(container, f_38955_); }
    @Override public int m_6635_() { return 1; }
    @Override public int m_6656_() { return 1; }
    @Override public int m_6653_() { return 3; }
}
