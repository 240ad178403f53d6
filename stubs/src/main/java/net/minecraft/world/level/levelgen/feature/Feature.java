// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    // The codec reads the feature's configuration from data; features run here come with theirs.
    public Feature(Codec<FC> codec) {}

    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);
}
