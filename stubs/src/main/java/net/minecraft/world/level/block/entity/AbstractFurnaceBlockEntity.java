// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// Slot 0 input, 1 fuel, 2 result; smelts by the level's recipes of its kind.
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    /**
     * Unlike Minecraft's full fuel table, only these items and names ending in _planks, _log or
     * _wood burn here.
     */
    private static final Map<String, Integer> FUEL = Map.of("coal", 1600, "charcoal", 1600, "coal_block", 16000, "stick", 100,
            "blaze_rod", 2400, "lava_bucket", 20000);
    private final RecipeType<? extends Recipe<?>> recipeType;
    private final Map<ResourceLocation, Integer> recipesUsed = new LinkedHashMap<>();
    private int litTime, litDuration, cookingProgress;
    private final ContainerData dataAccess = new ContainerData() {
        @Override public int m_6413_(int index) {
            // Total cook time is fixed at 200 here; Minecraft takes it from the recipe.
            return switch (index) { case 0 -> litTime; case 1 -> litDuration; case 2 -> cookingProgress; case 3 -> 200; default -> 0; };
        }
        @Override public void m_8050_(int index, int value) {
            switch (index) { case 0 -> litTime = value; case 1 -> litDuration = value; case 2 -> cookingProgress = value; default -> { } }
        }
        @Override public int m_6499_() { return 4; }
    };

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<? extends Recipe<?>> recipeType) {
        super(type, pos, state, 3);
        this.recipeType = recipeType;
    }

    public static boolean m_58399_(ItemStack stack) { return burnTime(stack) > 0; }

    static int burnTime(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) return 0;
        String path = id.m_135815_();
        if (path.endsWith("_planks") || path.endsWith("_log") || path.endsWith("_wood")) return 300;
        return FUEL.getOrDefault(path, 0);
    }

    public static void m_155013_(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.litTime > 0;
        if (wasLit) furnace.litTime--;
        ItemStack input = furnace.m_8020_(0), fuel = furnace.m_8020_(1);
        @SuppressWarnings("unchecked")
        Optional<? extends Recipe<?>> recipe = input.m_41619_() ? Optional.empty() : level.m_7465_().m_44015_((RecipeType<Recipe<?>>) furnace.recipeType, furnace, level);
        ItemStack result = recipe.map(r -> r.m_5874_(furnace, level.m_9598_())).orElse(ItemStack.f_41583_);
        boolean fits = !result.m_41619_() && (furnace.m_8020_(2).m_41619_()
                || ItemStack.m_150942_(furnace.m_8020_(2), result) && furnace.m_8020_(2).m_41613_() + result.m_41613_() <= furnace.m_8020_(2).m_41741_());
        if (furnace.litTime <= 0 && fits && burnTime(fuel) > 0) {
            furnace.litTime = furnace.litDuration = burnTime(fuel);
            // Shrunk by one even for a lava bucket; Minecraft puts the bucket remainder back.
            fuel.m_41774_(1);
        }
        if (furnace.litTime > 0 && fits) {
            if (++furnace.cookingProgress >= 200) {
                furnace.cookingProgress = 0;
                ItemStack out = furnace.m_8020_(2);
                if (out.m_41619_()) furnace.m_6836_(2, result.m_41777_()); else out.m_41769_(result.m_41613_());
                input.m_41774_(1);
                furnace.recipesUsed.merge(recipe.get().m_6423_(), 1, Integer::sum);
            }
        } else {
            // Minecraft lowers progress by two per tick when unlit instead of resetting, and also
            // switches the block's lit property; this stub does neither.
            furnace.cookingProgress = 0;
        }
        furnace.m_6596_();
    }

    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return new FurnaceMenu(id, inventory, this, dataAccess); }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_("BurnTime", (short) litTime);
        tag.m_128376_("CookTime", (short) cookingProgress);
        tag.m_128376_("CookTimeTotal", (short) 200);
        CompoundTag used = new CompoundTag();
        recipesUsed.forEach((id, count) -> used.m_128405_(id.toString(), count));
        tag.m_128365_("RecipesUsed", used);
    }
    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        litTime = tag.m_128448_("BurnTime");
        cookingProgress = tag.m_128448_("CookTime");
        litDuration = burnTime(m_8020_(1));
        recipesUsed.clear();
        CompoundTag used = tag.m_128469_("RecipesUsed");
        for (String key : used.m_128431_()) recipesUsed.put(new ResourceLocation(key), used.m_128451_(key));
    }
}
