// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData f_63320_ = new UpgradeData();

    private UpgradeData() {}
}
