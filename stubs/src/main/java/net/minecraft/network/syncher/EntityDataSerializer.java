// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.syncher;

/** How one kind of synced value is copied (the wire form is not needed without a transport). */
public interface EntityDataSerializer<T> {
    default T m_7020_(T value) { return value; }
}
