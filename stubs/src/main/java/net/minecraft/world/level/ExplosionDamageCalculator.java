// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

// How an explosion treats blocks and entities; the default weighs block resistance.
public class ExplosionDamageCalculator {
}
