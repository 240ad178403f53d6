/*
 * Models a flying animal that is either perched or flying, kept as bit 1 of one synced flag byte.
 * Each AI step picks a branch by that bit. The perched branch keeps the crow snapped below the
 * block above it and sends it back to flight when that block stops qualifying, when the level
 * lookup at 4.0 finds something, or when it is hurt on the server. The flying branch steers toward
 * a nearby block that is picked again at random and sometimes perches. The flag byte is saved and
 * restored so the perch state survives a reload.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.registry.LDEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CrowEntity extends Animal
{
    /**
     * Only bit 1 (value 1) is used here, as the sitting flag; setSitting changes that bit alone,
     * so any other bits pass through unchanged.
     */
    private static final EntityDataAccessor<Byte> DATA_FLAGS = SynchedEntityData.m_135353_(
        CrowEntity.class,EntityDataSerializers.f_135027_);

    /**
     * Stays null until the first flying step; handleFlyingAi replaces it when it is missing or
     * invalid, on a 1-in-30 roll, or once the distance value to the crow's block falls below 4.0.
     */
    @Nullable
    private BlockPos flightTarget;

    public CrowEntity(EntityType<? extends CrowEntity> type,Level level){
        super(type,level);
        m_20242_(true);
        // Every new crow starts in flight.
        setSitting(false);
    }

    public static AttributeSupplier.Builder createAttributes(){
        return Animal.m_21552_().m_22268_(
            Attributes.f_22276_,6.0).m_22268_(Attributes.f_22279_,0.25);
    }

    @Override
    protected void m_8097_(){
        super.m_8097_();
        // Registers the byte as 0, so isSitting is false until setSitting or a load changes it.
        f_19804_.m_135372_(DATA_FLAGS,(byte)0);
    }

    public boolean isSitting(){
        return (f_19804_.m_135370_(DATA_FLAGS) & 1) != 0;
    }

    public void setSitting(boolean sitting){
        byte flags = f_19804_.m_135370_(DATA_FLAGS);
        // Read-modify-write of the byte, e.g. flags 6 with sitting true gives 7, and with false
        // gives 6 again.
        f_19804_.m_135381_(DATA_FLAGS,sitting ? (byte)(flags | 1) : (byte)(flags & ~1));
    }

    @Override
    public void m_8119_(){
        super.m_8119_();
        if(isSitting()){
            // Hold still, snapped to the underside of the perch block
            m_20256_(Vec3.f_82478_);
            // Example: with y 64.3 and a value of 0.9 from m_20206_, y becomes 64 + 1 - 0.9 =
            // 64.1, so the crow's top sits at 65.0.
            m_6034_(m_20185_(),Mth.m_14107_(m_20186_()) + 1.0D - m_20206_(),m_20189_());
        }else{
            // In flight, each step keeps the horizontal components of the velocity and scales the
            // vertical one by 0.6.
            m_20256_(m_20184_().m_82542_(1.0D,0.6D,1.0D));
        }
    }

    @Override
    protected void m_8024_(){
        super.m_8024_();
        if(isSitting()){
            handleSittingAi();
        }else{
            handleFlyingAi();
        }
    }

    private void handleSittingAi(){
        // The perch is the position m_7494_ of the crow's own block, which matches the snap in
        // m_8119_ that puts the crow's top at the next whole y.
        BlockPos perch = m_20183_().m_7494_();
        if(!isPerchBlock(perch)){
            leavePerch();
            return;
        }
        // On a 1-in-200 roll, passes a random value in 0..359 to m_5616_.
        if(f_19796_.m_188503_(200) == 0) m_5616_(f_19796_.m_188503_(360));
        if(m_9236_().m_45930_(this,4.0D) != null) leavePerch();
    }

    private void handleFlyingAi(){
        if(flightTarget == null || !isValidFlightTarget(flightTarget)
            || f_19796_.m_188503_(30) == 0 || flightTarget.m_123331_(m_20183_()) < 4.0D){
            // The x and z offsets are the difference of two rolls in 0..6, so they range from -6
            // to 6 and favour 0; the y offset ranges from -4 to 7.
            flightTarget = m_20183_().m_7918_(
                f_19796_.m_188503_(7) - f_19796_.m_188503_(7),
                -4 + f_19796_.m_188503_(12),
                f_19796_.m_188503_(7) - f_19796_.m_188503_(7));
        }
        double dx = flightTarget.m_123341_() + 0.25D - m_20185_();
        double dy = flightTarget.m_123342_() + 0.1D - m_20186_();
        double dz = flightTarget.m_123343_() + 0.25D - m_20189_();
        Vec3 movement = m_20184_();
        // Moves each component 10% of the way toward a fixed speed in the direction of the target:
        // 0.25 horizontally and 0.7 vertically. For example, vx 0 with the target ahead becomes
        // 0.025.
        m_20256_(movement.m_82520_(
            (Math.signum(dx) * 0.25D - movement.f_82479_) * 0.1D,
            (Math.signum(dy) * 0.7D - movement.f_82480_) * 0.1D,
            (Math.signum(dz) * 0.25D - movement.f_82481_) * 0.1D));
        Vec3 adjusted = m_20184_();
        float targetYRot = (float)(Mth.m_14136_(adjusted.f_82481_,adjusted.f_82479_) * 57.2957763671875D) - 90.0F;
        // Adding the wrapped difference keeps the turn in one step and on the short side, and 114
        // then gives the body the same rotation.
        m_146922_(m_146908_() + Mth.m_14177_(targetYRot - m_146908_()));
        f_20883_ = m_146908_();
        // On a 1-in-100 roll the crow perches, but only if the block above passes the same test
        // that the perched branch checks.
        if(f_19796_.m_188503_(100) == 0 && isPerchBlock(m_20183_().m_7494_())) setSitting(true);
    }

    private boolean isValidFlightTarget(BlockPos pos){
        // A target counts as valid only if it is above the level's minimum y and also passes
        // m_46859_.
        return pos.m_123342_() > m_9236_().m_141937_() && m_9236_().m_46859_(pos);
    }

    private boolean isPerchBlock(BlockPos pos){
        return m_9236_().m_8055_(pos).m_60796_(m_9236_(),pos);
    }

    private void leavePerch(){
        setSitting(false);
        m_9236_().m_5898_(null,1025,m_20183_(),0);
    }

    @Override
    public void m_7023_(Vec3 travelVector){
        // When m_21515_ is true, the crow moves by its own velocity and damps it by 0.91 each
        // step, and super's travel logic is skipped.
        if(m_21515_()){
            m_6478_(MoverType.SELF,m_20184_());
            m_20256_(m_20184_().m_82490_(0.91D));
            return;
        }
        super.m_7023_(travelVector);
    }

    @Override
    protected SoundEvent m_7515_(){
        // While perched, 3 rolls in 4 return null, so the crow is mostly silent; in flight the
        // sound is always returned.
        return isSitting() && f_19796_.m_188503_(4) != 0 ? null : SoundEvents.f_11731_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource){
        return SoundEvents.f_11733_;
    }

    @Override
    protected SoundEvent m_5592_(){
        return SoundEvents.f_11732_;
    }

    @Override
    protected float m_6121_(){
        return 0.1F;
    }

    @Override
    public float m_6100_(){
        return super.m_6100_() * 0.95F;
    }

    @Override
    public boolean m_6094_(){
        return false;
    }

    @Override
    public boolean m_6898_(ItemStack stack){
        return false;
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level,AgeableMob otherParent){
        return LDEntityTypes.CROW.get().m_20615_(level);
    }

    @Override
    public boolean m_142535_(float fallDistance,float multiplier,DamageSource damageSource){
        return false;
    }

    @Override
    protected void m_7840_(double y,boolean onGround,BlockState state,BlockPos pos){}

    @Override
    public boolean m_6469_(DamageSource source,float amount){
        if(m_6673_(source)) return false;
        // The m_6673_ check returns first. Only on the server side does a hit clear the perch
        // flag, and it does so before super handles the damage.
        if(!m_9236_().f_46443_ && isSitting()) setSitting(false);
        return super.m_6469_(source,amount);
    }

    @Override
    public void m_7380_(CompoundTag tag){
        super.m_7380_(tag);
        tag.m_128344_("BatFlags",f_19804_.m_135370_(DATA_FLAGS));
    }

    @Override
    public void m_7378_(CompoundTag tag){
        super.m_7378_(tag);
        // Overwrites the whole synced byte, including bits this class never sets.
        f_19804_.m_135381_(DATA_FLAGS,tag.m_128445_("BatFlags"));
    }
}
