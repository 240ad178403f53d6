// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.ForgeEventFactory;

public class Wolf extends TamableAnimal implements NeutralMob {
    private DyeColor collar = DyeColor.RED;
    private int angerTime;
    private UUID angerTarget;

    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder m_30425_() { return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22276_, 8.0).m_22268_(Attributes.f_22281_, 2.0); }
    /**
     * Minecraft's wolf also has goals to sit when ordered, leap at targets, beg, avoid llamas,
     * attack what its owner attacks and hunt prey; this stub registers none of them.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(1, new FloatGoal(this));
        f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.0, true));
        f_21345_.m_25352_(6, new FollowOwnerGoal(this, 1.0, 10.0F, 2.0F));
        f_21345_.m_25352_(7, new BreedGoal(this, 1.0));
        f_21345_.m_25352_(8, new WaterAvoidingRandomStrollGoal(this, 1.0));
        f_21345_.m_25352_(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this));
        f_21346_.m_25352_(3, new HurtByTargetGoal(this));
    }
    public DyeColor m_30428_() { return collar; }
    public void m_30397_(DyeColor color) { collar = color; }
    @Override public boolean m_6898_(ItemStack stack) { return stack.m_41720_().m_41472_() && stack.m_41720_().m_41473_().m_38746_(); }
    @Override public int m_6784_() { return angerTime; }
    @Override public void m_7870_(int ticks) { angerTime = ticks; }
    @Override public UUID m_6120_() { return angerTarget; }
    @Override public void m_6925_(UUID target) { angerTarget = target; }
    @Override public void m_6825_() { m_7870_(400 + m_217043_().m_188503_(380)); }
    @Override public void m_6710_(LivingEntity target) {
        super.m_6710_(target);
        if (m_5448_() != null && !m_21824_()) { m_6925_(m_5448_().m_20148_()); if (angerTime <= 0) m_6825_(); }
    }
    /**
     * Minecraft turns damage from sources that are neither players nor arrows into (amount + 1) /
     * 2, so 5 becomes 3; this stub passes the amount through unchanged.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        m_21839_(false);
        return super.m_6469_(source, amount);
    }
    @Override public void m_8107_() {
        super.m_8107_();
        if (!m_9236_().f_46443_ && angerTime > 0 && --angerTime == 0) m_21662_();
    }
    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Minecraft may answer CONSUME on the client, and its tame wolf also takes dye to recolour
        // the collar. This stub always returns PASS on the client and has no dye handling.
        if (m_9236_().f_46443_) return InteractionResult.PASS;
        if (m_21824_()) {
            // A hurt pet eats its food and heals by the food's nutrition.
            if (m_6898_(stack) && m_21223_() < m_21233_()) {
                FoodProperties food = stack.getFoodProperties(this);
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                m_5634_(food == null ? 1.0F : food.m_38744_());
                return InteractionResult.SUCCESS;
            }
            if (m_21830_(player) && !m_6898_(stack)) { m_21839_(!m_21827_()); m_21573_().m_26573_(); m_6710_(null); return InteractionResult.SUCCESS; }
        } else if (stack.m_150930_(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("bone"))) && !m_21660_()) {
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            if (m_217043_().m_188503_(3) == 0 && !ForgeEventFactory.onAnimalTame(this, player)) {
                m_21828_(player); m_21573_().m_26573_(); m_6710_(null); m_21839_(true); m_9236_().m_7605_(this, (byte) 7);
            } else m_9236_().m_7605_(this, (byte) 6);
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }
    @Override public Wolf m_142606_(ServerLevel level, AgeableMob partner) {
        Wolf pup = EntityType.f_20499_.m_20615_(level);
        if (pup != null && m_21805_() != null) { pup.m_21816_(m_21805_()); pup.m_7105_(true); }
        return pup;
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("CollarColor", collar.ordinal()); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("CollarColor")) collar = DyeColor.values()[Math.floorMod(tag.m_128451_("CollarColor"), DyeColor.values().length)]; }
}
