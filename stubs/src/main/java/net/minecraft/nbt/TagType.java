// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

/** Names one tag kind by its id. */
public record TagType<T extends Tag>(int id, String name) {
}
