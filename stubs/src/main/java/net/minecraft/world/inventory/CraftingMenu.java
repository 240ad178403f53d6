// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** A 3x3 crafting table: the result follows the grid through the level's recipes. */
public class CraftingMenu extends RecipeBookMenu<CraftingContainer> {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        // The game passes its crafting menu type here; this stub passes null.
        super(null, id);
        this.access = access;
        this.player = inventory.f_35978_;
        m_38897_(new ResultSlot(player, craftSlots, resultSlots, 0, 124, 35));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) m_38897_(new Slot(craftSlots, column + row * 3, 30 + column * 18, 17 + row * 18));
        }
        addPlayerSlots(inventory, 8, 84);
    }

    /** Recomputes the result slot from the grid (server side only); the menu's next broadcast sends it to the client, as the game's set-slot packet does. */
    protected static void m_150546_(AbstractContainerMenu menu, Level level, Player player, CraftingContainer grid, ResultContainer result) {
        if (level.f_46443_ || !(player instanceof ServerPlayer server)) return;
        ItemStack crafted = ItemStack.f_41583_;
        Optional<CraftingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level);
        // The game also leaves the slot empty when the crafted item is not enabled by the level's
        // feature flags; this stub keeps any recipe output.
        if (recipe.isPresent() && result.m_40135_(level, server, recipe.get())) crafted = recipe.get().m_5874_(grid, level.m_9598_());
        result.m_6836_(0, crafted);
    }

    @Override public void m_6199_(Container container) {
        access.m_6721_((level, pos) -> {
            m_150546_(this, level, player, craftSlots, resultSlots);
            return null;
        });
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        access.m_6721_((level, pos) -> {
            m_150411_(player, craftSlots);
            return null;
        });
    }

    @Override public boolean m_6875_(Player player) { return stillNear(access, player); }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index == 0) {
            access.m_6721_((level, pos) -> {
                f_38839_.get(0).m_7993_().m_41720_().m_7836_(f_38839_.get(0).m_7993_(), level, player);
                return null;
            });
        }
        return quickMove(player, index, 10, 0, index < 10 ? 0 : 1, index < 10 ? 0 : 10);
    }
    @Override public boolean m_5882_(ItemStack stack, Slot slot) { return slot.f_40218_ != resultSlots && super.m_5882_(stack, slot); }

    @Override public void m_5816_(StackedContents contents) { craftSlots.m_5809_(contents); }
    @Override public boolean m_6032_(Recipe<? super CraftingContainer> recipe) { return recipe.m_5818_(craftSlots, player.m_9236_()); }
    @Override public int m_6635_() { return craftSlots.m_39347_(); }
    @Override public int m_6656_() { return craftSlots.m_39346_(); }
    @Override public int m_6653_() { return 10; }
}
