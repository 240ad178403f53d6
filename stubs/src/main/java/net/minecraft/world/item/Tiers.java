// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

/** Durability and attack bonus of each vanilla tool tier. */
public enum Tiers implements Tier {
    WOOD(59, 0.0F, "oak_planks"), STONE(131, 1.0F, "cobblestone"), IRON(250, 2.0F, "iron_ingot"), DIAMOND(1561, 3.0F, "diamond"),
    GOLD(32, 0.0F, "gold_ingot"), NETHERITE(2031, 4.0F, "netherite_ingot");

    private final int uses;
    private final float damage;
    final String material;

    Tiers(int uses, float damage, String material) {
        this.material = material;
        this.uses = uses;
        this.damage = damage;
    }

    @Override public int m_6609_() { return uses; }
    @Override public float m_6631_() { return damage; }
}
