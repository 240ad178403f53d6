// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** No frame is ever set up here, so the camera stays at the origin looking along its identity rotation. */
public class Camera {
    private final Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private final Quaternionf rotation = new Quaternionf();
    private float yRot;

    public Vec3 m_90583_() {
        return position;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    public float m_90590_() {
        return yRot;
    }
}
