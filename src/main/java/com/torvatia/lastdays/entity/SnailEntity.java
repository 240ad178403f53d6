/*
 * Defines a slow, breedable animal with one point of health whose goal list floats, panics,
 * breeds, follows a tempting item, follows parents, wanders and looks around. The same item serves
 * as breeding food, and offspring are always new snails from the registry type.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.registry.LDEntityTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class SnailEntity extends Animal {
    public SnailEntity(EntityType<? extends SnailEntity> type, Level level) { super(type, level); }
    /**
     * Max health is 1 and movement speed 0.025; goal speeds below scale this base.
     */
    public static AttributeSupplier.Builder createAttributes() { return Animal.m_21552_().m_22268_(Attributes.f_22276_, 1).m_22268_(Attributes.f_22279_, .025); }
    /**
     * Lower numbers take priority, so floating wins over panic, and panic over breeding or
     * tempting.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new PanicGoal(this, .08));
        f_21345_.m_25352_(2, new BreedGoal(this, .5));
        f_21345_.m_25352_(3, new TemptGoal(this, .55, Ingredient.m_43929_(Items.f_42405_), false));
        f_21345_.m_25352_(4, new FollowParentGoal(this, .55));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, .35));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 6));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }
    /**
     * Matches the item that tempts, so tempting and breeding use one food.
     */
    @Override public boolean m_6898_(ItemStack stack) { return stack.m_150930_(Items.f_42405_); }
    /**
     * The child ignores the other parent and is created from the registered snail type.
     */
    @Nullable @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob otherParent) { return LDEntityTypes.SNAIL.get().m_20615_(level); }
}
