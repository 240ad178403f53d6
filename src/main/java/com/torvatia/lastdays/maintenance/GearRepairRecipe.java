/*
 * Crafting repair: a grid holding exactly one supported piece of gear and one lastdays weapon or
 * clothing kit yields a copy of the gear with some of its damage removed. All matching happens in
 * target, so matches and assemble accept the same grids. The overrides route the base Container
 * signatures to these methods by casting to CraftingContainer.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.registry.LDRecipes;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class GearRepairRecipe extends CustomRecipe {
    public GearRepairRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    /**
     * The grid is invalid if it holds a second gear item, a gear stack larger than 1, any other
     * item, or a second kit.
     */
    private static ItemStack target(CraftingContainer grid) {
        ItemStack gear = ItemStack.f_41583_;
        ItemStack kit = ItemStack.f_41583_;
        for (int i = 0; i < grid.m_6643_(); i++) {
            ItemStack stack = grid.m_8020_(i);
            if (stack.m_41619_()) continue;
            if (GearCondition.supports(stack)) {
                if (!gear.m_41619_() || stack.m_41613_() != 1) return ItemStack.f_41583_;
                gear = stack;
            } else {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (id == null || !id.m_135827_().equals("lastdays")
                        || (!id.m_135815_().startsWith("kit_weapon_")
                        && !id.m_135815_().startsWith("kit_clothing_"))
                        || !kit.m_41619_()) return ItemStack.f_41583_;
                kit = stack;
            }
        }
        // Gear at condition 0, gear at the full 10000, or a weapon that WeaponMagazineState
        // reports as busy is not repairable here.
        if (gear.m_41619_() || kit.m_41619_() || GearCondition.condition(gear) <= 0
                || GearCondition.condition(gear) >= 10000
                || WeaponMagazineState.busy(gear)) {
            return ItemStack.f_41583_;
        }
        String id = ForgeRegistries.ITEMS.getKey(kit.m_41720_()).m_135815_();
        // The kit kind must match the gear kind: weapon kits only with weapons, clothing kits only
        // with non-weapon gear.
        return id.startsWith("kit_weapon_") == GearCondition.weapon(gear)
                ? gear : ItemStack.f_41583_;
    }

    public boolean matches(CraftingContainer grid, Level level) {
        return !target(grid).m_41619_();
    }

    public ItemStack assemble(CraftingContainer grid, RegistryAccess registries) {
        ItemStack source = target(grid);
        if (source.m_41619_()) return ItemStack.f_41583_;
        // Works on a copy, leaving the grid stack untouched. The copy is migrated first, then its
        // damage is reduced using repairPercent from the simple rules.
        ItemStack result = source.m_41777_();
        SimpleGear.migrate(result);
        result.m_41721_(SimpleGearMath.repairDamage(result.m_41773_(),
                result.m_41776_(), GearCondition.RULES.getAsJsonObject("simple")
                        .get("repairPercent").getAsInt()));
        return result;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Room for the gear and one kit.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return LDRecipes.GEAR_REPAIR.get();
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return assemble((CraftingContainer) container, access);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }
}
