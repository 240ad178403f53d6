/*
 * Plays a looping sound that follows each combat or rescue helicopter on the client. joined
 * creates one instance whenever such a helicopter enters a client-side level and hands it to the
 * game's sound manager, which then calls m_7788_ repeatedly. Each call moves the sound's
 * coordinates onto the helicopter and eases f_119573_ toward a target picked by the engine check.
 * The sound stops when the helicopter is removed, or when the engine is off and f_119573_ has run
 * down to 0.
 */
package com.torvatia.lastdays.client.audio;

import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.RescueHelicopterEntity;
import com.torvatia.lastdays.registry.LDSoundEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "lastdays",
    value = Dist.CLIENT
)
public final class HelicopterRotorSound extends AbstractTickableSoundInstance {
    /**
     * The helicopter this sound follows. m_7788_ casts anything that is not a
     * CombatHelicopterEntity to RescueHelicopterEntity, so only those two types may be passed.
     */
    private final Entity helicopter;

    public HelicopterRotorSound(Entity helicopter) {
        super(LDSoundEvents.byName("helicopter_rotor").get(), SoundSource.HOSTILE, SoundInstance.m_235150_());
        this.helicopter = helicopter;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        // f_119573_ starts at 0 and only m_7788_ raises it.
        this.f_119573_ = 0F;
        // Rescue helicopters get 0.85 and every other type gets 1.04.
        this.f_119574_ = helicopter instanceof RescueHelicopterEntity ? 0.85F : 1.04F;
        this.f_119575_ = helicopter.m_20185_();
        this.f_119576_ = helicopter.m_20186_();
        this.f_119577_ = helicopter.m_20189_();
    }

    @Override
    public void m_7788_() {
        if (helicopter.m_213877_()) {
            m_119609_();
            return;
        }
        f_119575_ = helicopter.m_20185_();
        // The constructor uses the plain Y coordinate, but every update adds 3.0, so the sound
        // sits 3 blocks above the entity from the first update on.
        f_119576_ = helicopter.m_20186_() + 3.0D;
        f_119577_ = helicopter.m_20189_();
        boolean engine = helicopter instanceof CombatHelicopterEntity c
                ? c.m_6084_()
                : ((RescueHelicopterEntity) helicopter).airframeHealth() > 0;
        // Moves f_119573_ by at most 0.05 per call toward 2.3 or toward 0. Starting from 0 it
        // takes 46 calls (2.3 / 0.05) to reach 2.3.
        f_119573_ = Mth.m_14121_(f_119573_, engine ? 2.3F : 0F, 0.05F);
        // Stopping waits until the level reaches 0, so a failed engine fades out first; while the
        // engine check passes, the sound is kept even at 0.
        if (!engine && f_119573_ <= 0F) {
            m_119609_();
        }
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // f_46443_ limits this to client-side levels. A new instance is created each time a
        // matching entity joins.
        if (event.getLevel().f_46443_ && (event.getEntity() instanceof CombatHelicopterEntity
                || event.getEntity() instanceof RescueHelicopterEntity)) {
            Minecraft.m_91087_().m_91106_().m_120367_(new HelicopterRotorSound(event.getEntity()));
        }
    }
}
