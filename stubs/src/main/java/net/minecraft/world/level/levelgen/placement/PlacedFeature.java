// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

// A feature ready to place at an origin.
public class PlacedFeature {
    // Vanilla's freeze_top_layer: in cold columns of the 16x16 area, still water freezes and snow settles on solid tops.
    static {
        Registry<PlacedFeature> registry = BuiltInRegistries.registry(Registries.PLACED_FEATURE);
        Registry.m_122965_(registry, new ResourceLocation("minecraft", "freeze_top_layer"), new PlacedFeature((level, generator, random, origin) -> {
            for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
                int x = origin.m_123341_() + dx, z = origin.m_123343_() + dz;
                BlockPos top = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z), below = top.m_7495_();
                Biome biome = level.m_204166_(top).m_203334_();
                BlockState ground = level.m_8055_(below);
                // Any water block freezes here; Minecraft also needs still water and block light
                // below 10.
                if (biome.m_264600_(below) == Biome.Precipitation.SNOW && ground.m_60713_(Blocks.f_49990_)) level.m_7731_(below, Blocks.ICE.m_49966_(), 2);
                // Here snow needs only a sturdy top below, while Minecraft checks for block light
                // below 10 and whether snow survives there.
                if (biome.m_264600_(top) == Biome.Precipitation.SNOW && level.m_8055_(top).m_60795_() && level.m_8055_(below).m_60783_(level, below, net.minecraft.core.Direction.UP)) {
                    level.m_7731_(top, Blocks.SNOW.m_49966_(), 2);
                    BlockState under = level.m_8055_(below);
                    if (under.m_61138_(SnowyDirtBlock.SNOWY)) level.m_7731_(below, under.m_61124_(SnowyDirtBlock.SNOWY, true), 2);
                }
            }
            return true;
        }));
    }

    public interface Placer { boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin); }

    private final Placer placer;

    public PlacedFeature(Placer placer) { this.placer = placer; }

    public boolean m_226357_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) { return placer.place(level, generator, random, origin); }

    // Places only where the biome at the origin lists this feature.
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Minecraft leaves this to the feature's biome filter, which it checks at each placed
        // position.
        return level.m_204166_(origin).m_203334_().getGenerationSettings().hasFeature(this) && m_226357_(level, generator, random, origin);
    }
}
