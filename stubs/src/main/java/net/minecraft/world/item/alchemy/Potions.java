// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Registry;

/** The vanilla potions this mod names; empty is what an untagged bottle holds. */
public final class Potions {
    private Potions() { }

    public static final Potion f_43598_ = reg("empty");
    public static final Potion f_43599_ = reg("water");
    public static final Potion f_43602_ = reg("awkward");
    public static final Potion f_43612_ = reg("swiftness");
    public static final Potion f_43623_ = reg("healing");

    private static Potion reg(String name) { return Registry.m_122961_(Potion.REGISTRY, name, new Potion()); }
}
