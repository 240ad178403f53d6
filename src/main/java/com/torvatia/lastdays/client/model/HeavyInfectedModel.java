/*
 * Poses the heavy infected in two steps. It first runs the shared infected arm posing, then
 * overwrites arm and body pitch for attack phases 1 to 3. Any other phase keeps the inherited
 * pose.
 */
package com.torvatia.lastdays.client.model;

import com.torvatia.lastdays.entity.HeavyInfectedEntity;

import net.minecraft.client.model.geom.ModelPart;

public final class HeavyInfectedModel extends LegacyInfectedModel<HeavyInfectedEntity> {
    public HeavyInfectedModel(ModelPart root) {
        super(root);
    }

    @Override
    public void m_6973_(
        HeavyInfectedEntity entity,
        float walk,
        float amount,
        float age,
        float yaw,
        float pitch
    ) {
        super.m_6973_(entity, walk, amount, age, yaw, pitch);
        // Override the arm and body pitch according to the attack phase.
        if (entity.phase() == 1) {
            // Phase 1 sets both arm parts to -3.05 and sets f_102810_ to 0.12.
            f_102811_.f_104203_ = f_102812_.f_104203_ = -3.05F;
            f_102810_.f_104203_ = 0.12F;
        } else if (entity.phase() == 2) {
            // Phase 2 changes only the arms, so f_102810_ keeps whatever the superclass left
            // there.
            f_102811_.f_104203_ = f_102812_.f_104203_ = -0.35F;
        } else if (entity.phase() == 3) {
            f_102811_.f_104203_ = f_102812_.f_104203_ = 0.10F;
            f_102810_.f_104203_ = 0.20F;
        }
    }
}
