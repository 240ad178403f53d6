// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record VillagerProfession(String name) {
    static final ResourceKey<Registry<VillagerProfession>> KEY = ResourceKey.m_135788_(new ResourceLocation("villager_profession"));
    /**
     * Only six professions exist here, and none carries the job-site, requested-item or work-sound
     * data that the game's professions hold.
     */
    public static final VillagerProfession f_35585_ = register("none");
    public static final VillagerProfession f_35586_ = register("armorer");
    public static final VillagerProfession f_35590_ = register("farmer");
    public static final VillagerProfession f_35593_ = register("leatherworker");
    public static final VillagerProfession f_35594_ = register("librarian");
    public static final VillagerProfession f_35599_ = register("weaponsmith");

    private static VillagerProfession register(String name) {
        return Registry.m_122961_(BuiltInRegistries.<VillagerProfession>registry(KEY), name, new VillagerProfession(name));
    }
    @Override public String toString() { return name; }
}
