// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

// The placed features of a biome, one set per decoration step.
public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());
    private final List<HolderSet<PlacedFeature>> features;

    public BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) { this.features = List.copyOf(features); }

    public List<HolderSet<PlacedFeature>> features() { return features; }

    public boolean hasFeature(PlacedFeature feature) {
        return features.stream().anyMatch(set -> set.stream().anyMatch(h -> h.m_203334_() == feature));
    }
}
