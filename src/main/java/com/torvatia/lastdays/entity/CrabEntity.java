/*
 * A small breedable animal. canSpawn limits natural spawns to blocks with either of two block tags
 * underneath, an m_45524_ value above 8 at level 0, and a position whose m_6425_ state is empty.
 * The goals run from floating and panicking down to looking around. Items.f_42406_ both lures the
 * crab and counts as its breeding food, and offspring are created fresh from the registered CRAB
 * type.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.registry.LDEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class CrabEntity extends Animal {
    /**
     * The signature fits a spawn-placement predicate; it tests the block below pos, not the block
     * at pos.
     */
    public static boolean canSpawn(EntityType<CrabEntity> type, ServerLevelAccessor world, MobSpawnType reason, BlockPos pos, RandomSource random) {
        BlockState ground = world.m_8055_(pos.m_7495_());
        return (ground.m_204336_(BlockTags.f_13029_) || ground.m_204336_(BlockTags.f_144274_)) && world.m_45524_(pos, 0) > 8 && world.m_6425_(pos).m_76178_();
    }

    public CrabEntity(EntityType<? extends CrabEntity> type, Level level) {
        super((EntityType)type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from Animal.m_21552_ defaults and overrides two attributes, with 7.5 for f_22276_
        // and 0.07 for f_22279_.
        return Animal.m_21552_().m_22268_(Attributes.f_22276_, 7.5).m_22268_(Attributes.f_22279_, 0.07);
    }

    protected void m_8099_() {
        // Lower numbers take precedence when goals compete for the same flags, so floating and
        // panicking win over breeding, following and wandering.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new PanicGoal(this, 0.2));
        this.f_21345_.m_25352_(2, new BreedGoal(this, 0.8));
        // The tempt item is the same one m_6898_ accepts, so the item that lures a crab can also
        // breed it.
        this.f_21345_.m_25352_(3, new TemptGoal(this, 0.9, Ingredient.m_43929_(new ItemLike[]{Items.f_42406_}), false));
        this.f_21345_.m_25352_(4, new FollowParentGoal(this, 0.8));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.65));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 6.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_42406_);
    }

    @Nullable
    public AgeableMob m_142606_(ServerLevel level, AgeableMob otherParent) {
        return (AgeableMob)((EntityType)LDEntityTypes.CRAB.get()).m_20615_(level);
    }
}
