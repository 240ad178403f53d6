/*
 * Registers a single recipe serializer, gear_repair, which creates GearRepairRecipe instances
 * through its constructor reference.
 */
package com.torvatia.lastdays.registry;

import com.torvatia.lastdays.maintenance.GearRepairRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LDRecipes {
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "lastdays");

    public static final RegistryObject<SimpleCraftingRecipeSerializer<GearRepairRecipe>> GEAR_REPAIR =
            SERIALIZERS.register("gear_repair", () -> new SimpleCraftingRecipeSerializer<>(GearRepairRecipe::new));

    /**
     * The deferred register is private, so this call is the only way gear_repair reaches the
     * registry. Recipes naming lastdays:gear_repair depend on it having run.
     */
    public static void register(IEventBus bus) {
        SERIALIZERS.register(bus);
    }
}
