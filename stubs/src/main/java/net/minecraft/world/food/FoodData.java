// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;

/** Hunger: food level 0-20, saturation up to the food level, exhaustion that drains them, healing and starving. */
public class FoodData {
    private int foodLevel = 20, tickTimer, lastFoodLevel = 20;
    private float saturationLevel = 5.0F, exhaustionLevel;

    public void m_38707_(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }
    public void m_38712_(Item item, ItemStack stack, LivingEntity entity) {
        FoodProperties food = stack.getFoodProperties(entity);
        if (food != null) m_38707_(food.m_38744_(), food.m_38745_());
    }
    public void m_38711_(Player player) {
        Difficulty difficulty = player.m_9236_().m_46791_();
        lastFoodLevel = foodLevel;
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else if (difficulty != Difficulty.PEACEFUL) foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean regen = player.m_9236_().m_46469_().m_46207_(GameRules.f_46139_);
        if (regen && saturationLevel > 0.0F && player.m_36325_() && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float f = Math.min(saturationLevel, 6.0F);
                player.m_5634_(f / 6.0F);
                m_38703_(f);
                tickTimer = 0;
            }
        } else if (regen && foodLevel >= 18 && player.m_36325_()) {
            if (++tickTimer >= 80) { player.m_5634_(1.0F); m_38703_(6.0F); tickTimer = 0; }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                if (player.m_21223_() > 10.0F || difficulty == Difficulty.HARD || player.m_21223_() > 1.0F && difficulty == Difficulty.NORMAL)
                    player.m_6469_(player.m_269291_().m_269064_(), 1.0F);
                tickTimer = 0;
            }
        } else tickTimer = 0;
    }
    public int m_38702_() { return foodLevel; }
    public void m_38703_(float exhaustion) { exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }
    public void m_38705_(int food) { foodLevel = food; }
    public void m_38717_(float saturation) { saturationLevel = saturation; }
    public void m_38715_(CompoundTag tag) {
        // Only the presence of foodLevel is checked here; Minecraft also requires it to be a
        // numeric tag.
        if (!tag.m_128441_("foodLevel")) return;
        foodLevel = tag.m_128451_("foodLevel"); tickTimer = tag.m_128451_("foodTickTimer");
        saturationLevel = tag.m_128457_("foodSaturationLevel"); exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
    }
    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel); tag.m_128405_("foodTickTimer", tickTimer);
        tag.m_128350_("foodSaturationLevel", saturationLevel); tag.m_128350_("foodExhaustionLevel", exhaustionLevel);
    }
}
