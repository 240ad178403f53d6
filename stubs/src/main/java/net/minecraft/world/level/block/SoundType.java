// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType f_56742_ = new SoundType("stone");
    public static final SoundType f_56736_ = new SoundType("wood");
    public static final SoundType f_56743_ = new SoundType("metal");
    public static final SoundType f_56739_ = new SoundType("gravel");
    public static final SoundType f_56740_ = new SoundType("grass");

    private final SoundEvent hitSound;

    /**
     * Only the hit sound exists; Minecraft also stores break, step, place and fall sounds.
     */
    private SoundType(String name) { hitSound = SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + name + ".hit")); }

    public SoundEvent m_56778_() { return hitSound; }
}
