/*
 * Non-bouncing explosive that arms after ARM_TICKS consecutive ticks with m_20096_() holding. Once
 * armed, it explodes with power 5.0 when a qualifying LivingEntity is inside a slightly widened
 * box around it and a block ray to that entity misses. Leaving the ground disarms it and restarts
 * the count. The armed flag and progress are saved, and progress is clamped on load. The static
 * canPlace lets callers test a spot before spawning a mine there.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LegacyMineEntity extends LegacyExplosiveEntity {
    private static final int ARM_TICKS = 60;
    private static final float EXPLOSION_POWER = 5.0F;

    private boolean armed;
    private int armProgress;

    public LegacyMineEntity(EntityType<? extends LegacyMineEntity> type, Level level) {
        super(type, level);
    }

    public LegacyMineEntity(Level level, LivingEntity owner) {
        super(LDEntityTypes.MINE.get(), owner, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ || this.m_213877_()) return;
        // Any tick off the ground resets arming, so a mine knocked loose must again spend 60
        // grounded ticks before it can trigger.
        if (!this.m_20096_()) {
            this.armed = false;
            this.armProgress = 0;
            return;
        }
        // Pre-increment: the 60th grounded tick sets armed, and the target scan below already runs
        // on that same tick.
        if (!this.armed && ++this.armProgress >= ARM_TICKS) this.armed = true;
        if (!this.armed) return;
        // Candidates come from the mine's box grown by 0.12 sideways and 0.08 vertically. m_6084_
        // must hold and m_5833_ must not, Players for whom m_7500_ holds are skipped, and when the
        // owner is a HumanNpc only entities that pass its m_6779_ count.
        for (LivingEntity target : this.m_9236_().m_6443_(
                LivingEntity.class,
                this.m_20191_().m_82377_(0.12, 0.08, 0.12),
                entity -> entity.m_6084_()
                        && !entity.m_5833_()
                        && (!(entity instanceof Player player) || !player.m_7500_())
                        && (!(this.m_19749_() instanceof HumanNpc npc) || npc.m_6779_(entity))
        )) {
            // The ray runs from 0.08 above the mine to 0.1 above the target, stops at block
            // colliders and ignores fluids, so a target behind a block does not set it off.
            ClipContext clip = new ClipContext(
                    this.m_20182_().m_82520_(0, 0.08, 0),
                    target.m_20182_().m_82520_(0, 0.1, 0),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    this
            );
            BlockHitResult hit = this.m_9236_().m_45547_(clip);
            if (hit.m_6662_() == HitResult.Type.MISS) {
                // The first candidate with a MISS result triggers the explosion; the return skips
                // the remaining candidates.
                explode();
                return;
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Armed", this.armed);
        tag.m_128405_("ArmProgress", this.armProgress);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.armed = tag.m_128471_("Armed");
        // An out-of-range stored progress is clamped to 0..ARM_TICKS, so at most it is one tick
        // short of arming if the flag was false.
        this.armProgress = Math.max(0, Math.min(ARM_TICKS, tag.m_128451_("ArmProgress")));
    }

    @Override
    protected Item m_7881_() {
        return LDItems.ITEMS_BY_NAME.get("item_mine").get();
    }

    @Override
    protected void m_6532_(HitResult result) {
    }

    @Override
    protected boolean bounces() {
        return false;
    }

    /**
     * Builds a box the size of the mine type standing on position. The spot passes only if: the
     * block position passes m_46805_; the box passes m_45772_; the same box lowered by 0.04 fails
     * m_45772_; the fluid state there is m_76178_; and no LegacyMineEntity lies within the box
     * grown by 0.3.
     */
    public static boolean canPlace(Level level, Vec3 position) {
        EntityType<LegacyMineEntity> type = LDEntityTypes.MINE.get();
        double radius = type.m_20678_() * 0.5;
        AABB box = new AABB(
                position.f_82479_ - radius,
                position.f_82480_,
                position.f_82481_ - radius,
                position.f_82479_ + radius,
                position.f_82480_ + type.m_20679_(),
                position.f_82481_ + radius
        );
        return level.m_46805_(BlockPos.m_274446_(position))
                && level.m_45772_(box)
                && !level.m_45772_(box.m_82386_(0, -0.04, 0))
                && level.m_6425_(BlockPos.m_274446_(position)).m_76178_()
                && level.m_45976_(LegacyMineEntity.class, box.m_82400_(0.3)).isEmpty();
    }

    private void explode() {
        this.detonate(EXPLOSION_POWER);
    }
}
