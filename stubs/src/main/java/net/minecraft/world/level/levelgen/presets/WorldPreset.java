// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.levelgen.presets;

// A named world type: the dimensions and generators a new world gets.
public class WorldPreset {
}
