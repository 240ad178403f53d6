// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.armortrim;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A material and pattern worn on armor, kept in the stack's Trim tag. */
public class ArmorTrim {
    private final Holder<TrimMaterial> material;
    private final Holder<TrimPattern> pattern;

    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    public Holder<TrimMaterial> m_266210_() { return material; }
    public Holder<TrimPattern> m_266429_() { return pattern; }

    /**
     * Unlike Minecraft, the access argument is ignored and ids are looked up in built-in
     * registries, and the stack need not be in the trimmable armor tag.
     */
    public static Optional<ArmorTrim> m_266285_(RegistryAccess access, ItemStack stack) {
        CompoundTag trim = stack.m_41737_("Trim");
        if (trim == null) return Optional.empty();
        Optional<? extends Holder<TrimMaterial>> material = holder(TrimMaterials.REGISTRY_KEY, trim.m_128461_("material"));
        Optional<? extends Holder<TrimPattern>> pattern = holder(TrimPatterns.REGISTRY_KEY, trim.m_128461_("pattern"));
        if (material.isEmpty() || pattern.isEmpty()) return Optional.empty();
        return Optional.of(new ArmorTrim(material.get(), pattern.get()));
    }
    private static <T> Optional<Holder.Reference<T>> holder(ResourceKey<Registry<T>> registry, String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) return Optional.empty();
        return BuiltInRegistries.<T>registry(registry).m_203636_(ResourceKey.m_135785_(registry, location));
    }

}
