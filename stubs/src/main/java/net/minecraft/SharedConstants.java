// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft;

public class SharedConstants {
    /** Version detection: nothing to detect in the stand-in. */
    public static void m_142977_() {
    }
}
