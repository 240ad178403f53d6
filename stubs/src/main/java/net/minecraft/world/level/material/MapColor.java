// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor f_283947_ = new MapColor();
    public static final MapColor f_283762_ = new MapColor();
    public static final MapColor f_283915_ = new MapColor();
    public static final MapColor f_283825_ = new MapColor();

    private MapColor() {}
}
