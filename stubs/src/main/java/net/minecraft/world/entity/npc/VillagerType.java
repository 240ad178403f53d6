// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.npc;

public record VillagerType(String name) {
    public static final VillagerType f_35821_ = new VillagerType("plains");

    @Override public String toString() { return name; }
}
