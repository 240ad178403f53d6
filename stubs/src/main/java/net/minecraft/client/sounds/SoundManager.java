// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** No audio is produced here. */
public class SoundManager {
    public void m_120367_(SoundInstance sound) { }
}
