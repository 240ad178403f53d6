// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

// Makes the vanilla registries' contents exist (their holder classes register on load).
public class Bootstrap {
    private static volatile boolean done;

    public static void m_135870_() {
        if (done) return;
        done = true;
        try {
            Class.forName(Blocks.class.getName());
            Class.forName(BlockEntityType.class.getName());
            Class.forName(net.minecraft.world.item.Items.class.getName());
            Class.forName(net.minecraft.world.item.enchantment.Enchantments.class.getName());
            Class.forName(net.minecraft.world.item.alchemy.Potions.class.getName());
            Class.forName(net.minecraft.world.level.levelgen.placement.PlacedFeature.class.getName());
            Class.forName(net.minecraft.world.level.biome.Biomes.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
