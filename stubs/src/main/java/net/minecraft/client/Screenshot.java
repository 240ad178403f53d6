// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    /** Nothing is ever drawn here, so the capture is a blank image of the target's size. */
    public static NativeImage m_92279_(RenderTarget target) {
        return new NativeImage(target.f_83915_, target.f_83916_, true);
    }
}
