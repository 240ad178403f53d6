// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13029_ = tag("sand");
    public static final TagKey<Block> f_13035_ = tag("leaves");
    public static final TagKey<Block> f_13079_ = tag("beacon_base_blocks");
    public static final TagKey<Block> f_13082_ = tag("climbable");
    public static final TagKey<Block> f_13090_ = tag("stone_bricks");
    public static final TagKey<Block> f_13102_ = tag("wooden_trapdoors");
    public static final TagKey<Block> f_13105_ = tag("logs_that_burn");
    public static final TagKey<Block> f_13106_ = tag("logs");
    public static final TagKey<Block> f_144274_ = tag("dirt");

    private BlockTags() {
    }

    private static TagKey<Block> tag(String name) { return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name)); }
}
