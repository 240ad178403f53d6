package com.torvatia.lastdays.animation;

import net.minecraft.world.phys.Vec3;

/** Minecraft arrow flight with the vanilla 0.99 drag and 0.05 gravity for crossbows. */
public final class VanillaArrowFlight {
    public static final float CROSSBOW_SPEED = 3.15f;
    /**
     * Float literals widened to double, so these hold the float approximations of 0.99 and 0.05.
     */
    public static final double AIR_DRAG = 0.99f;
    public static final double GRAVITY = 0.05f;

    public record Frame(Vec3 position, Vec3 velocity) {
    }

    private VanillaArrowFlight() {
    }

    /** Advance one fixed gameplay tick. */
    public static Frame tick(Frame frame) {
        // Position advances by the incoming velocity; AIR_DRAG and GRAVITY change only the
        // returned velocity, taking effect next tick.
        return new Frame(frame.position.m_82549_(frame.velocity),
                frame.velocity.m_82490_(AIR_DRAG).m_82520_(0.0D, -GRAVITY, 0.0D));
    }
}
