// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;

/** One input; the stonecutting recipes it matches are listed and a button picks the result. */
public class StonecutterMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final DataSlot selectedRecipeIndex = DataSlot.m_39401_();
    private final Level level;
    private List<StonecutterRecipe> recipes = new ArrayList<>();
    private ItemStack input = ItemStack.f_41583_;
    private final Container container = new SimpleContainer(1) {
        @Override public void m_6596_() {
            super.m_6596_();
            StonecutterMenu.this.m_6199_(this);
        }
    };
    private final ResultContainer resultContainer = new ResultContainer();
    private final Slot inputSlot;

    public StonecutterMenu(int id, Inventory inventory) { this(id, inventory, ContainerLevelAccess.f_39287_); }
    public StonecutterMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        // The menu type is null here; in Minecraft this menu is built with the stonecutter menu
        // type.
        super(null, id);
        this.access = access;
        this.level = inventory.f_35978_.m_9236_();
        inputSlot = m_38897_(new Slot(container, 0, 20, 33));
        m_38897_(new Slot(resultContainer, 1, 143, 33) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
            @Override public void m_142406_(Player player, ItemStack stack) {
                // Taking a result here skips two things Minecraft also does on take: it does not
                // award the used recipe and it does not play the cutting sound.
                stack.m_41720_().m_7836_(stack, player.m_9236_(), player);
                ItemStack taken = inputSlot.m_6201_(1);
                if (!taken.m_41619_()) setupResultSlot();
                super.m_142406_(player, stack);
            }
        });
        addPlayerSlots(inventory, 8, 84);
        m_38895_(selectedRecipeIndex);
        selectedRecipeIndex.m_6422_(-1);
    }

    public int m_40338_() { return selectedRecipeIndex.m_6501_(); }
    public List<StonecutterRecipe> m_40339_() { return recipes; }

    @Override public boolean m_6366_(Player player, int id) {
        if (id < 0 || id >= recipes.size()) return false;
        selectedRecipeIndex.m_6422_(id);
        setupResultSlot();
        return true;
    }

    @Override public void m_6199_(Container changed) {
        ItemStack stack = inputSlot.m_7993_();
        if (!stack.m_150930_(input.m_41720_())) {
            input = stack.m_41777_();
            recipes = stack.m_41619_() ? new ArrayList<>() : level.m_7465_().m_44056_(RecipeType.f_44112_, container, level);
            selectedRecipeIndex.m_6422_(-1);
            resultContainer.m_6836_(1, ItemStack.f_41583_);
        }
    }

    private void setupResultSlot() {
        int selected = selectedRecipeIndex.m_6501_();
        if (!recipes.isEmpty() && selected >= 0 && selected < recipes.size() && !inputSlot.m_7993_().m_41619_()) {
            StonecutterRecipe recipe = recipes.get(selected);
            resultContainer.m_6029_(recipe);
            resultContainer.m_6836_(1, recipe.m_5874_(container, level.m_9598_()));
        } else {
            resultContainer.m_6836_(1, ItemStack.f_41583_);
        }
        m_38946_();
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        resultContainer.m_8016_(1);
        access.m_6721_((lvl, pos) -> {
            m_150411_(player, container);
            return null;
        });
    }

    @Override public boolean m_6875_(Player player) { return stillNear(access, player, net.minecraft.world.level.block.Blocks.f_50679_); }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index < 2) return quickMove(player, index, 2, 1, 0, 0);
        ItemStack stack = f_38839_.get(index).m_7993_();
        if (!level.m_7465_().m_44056_(RecipeType.f_44112_, new SimpleContainer(stack), level).isEmpty()) return quickMove(player, index, 2, 1, 0, 1);
        return quickMove(player, index, 2, 1, 0, 0);
    }
}
