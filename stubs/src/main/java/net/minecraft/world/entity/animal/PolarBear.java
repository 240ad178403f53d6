// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PolarBear extends Animal implements NeutralMob {
    private int angerTime;
    private UUID angerTarget;

    public PolarBear(EntityType<? extends PolarBear> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder m_29560_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 30.0).m_22268_(Attributes.f_22277_, 20.0).m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22281_, 6.0);
    }
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.25, true));
        // Minecraft's bear also panics while on fire; this stub's panic goal runs only for a cub.
        f_21345_.m_25352_(1, new PanicGoal(this, 2.0) { @Override protected boolean m_202729_() { return m_6162_() && super.m_202729_(); } });
        f_21345_.m_25352_(4, new FollowParentGoal(this, 1.25));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Minecraft also adds target goals for defending cubs from players, attacking players it
        // is angry at, hunting foxes and resetting anger. This stub registers only the hurt-by
        // target.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }
    @Override public boolean m_6898_(ItemStack stack) { return false; }
    @Override public int m_6784_() { return angerTime; }
    @Override public void m_7870_(int ticks) { angerTime = ticks; }
    @Override public UUID m_6120_() { return angerTarget; }
    @Override public void m_6925_(UUID target) { angerTarget = target; }
    @Override public void m_6825_() { m_7870_(400 + m_217043_().m_188503_(380)); }
    @Override public void m_6710_(LivingEntity target) {
        super.m_6710_(target);
        if (m_5448_() != null) { m_6925_(m_5448_().m_20148_()); if (angerTime <= 0) m_6825_(); }
    }
    @Override public void m_8107_() {
        super.m_8107_();
        if (!m_9236_().f_46443_ && angerTime > 0 && --angerTime == 0) m_21662_();
    }
    @Override public PolarBear m_142606_(ServerLevel level, AgeableMob partner) { return EntityType.f_20514_.m_20615_(level); }
}
