// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.state.properties;

// A door/trapdoor material: whether a hand can open it.
public record BlockSetType(String name, boolean f_278463_) {
    public static final BlockSetType f_271132_ = new BlockSetType("iron", false);
    public static final BlockSetType OAK = new BlockSetType("oak", true);
}
