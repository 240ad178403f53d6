// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The one store per registry: every registry key maps to a single {@link MappedRegistry}, made on first use. */
public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> ROOT = new LinkedHashMap<>();
    public static final Registry<Block> f_256975_ = registry(Registries.f_256747_);
    public static final Registry<Item> f_257033_ = registry(Registries.f_256913_);
    public static final Registry<EntityType<?>> f_256780_ = registry(Registries.ENTITY_TYPE);

    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) ROOT.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<Registry<Object>>) k));
    }

    /** Every registry made so far, blocks then items first and the rest by name (the order register events fire in). */
    public static synchronized List<Registry<?>> all() {
        List<Registry<?>> out = new ArrayList<>(ROOT.values());
        out.sort(Comparator.comparing((Registry<?> r) -> r.key() == Registries.f_256747_ ? 0 : r.key() == Registries.f_256913_ ? 1 : 2)
            .thenComparing(r -> r.key().m_135782_().toString()));
        return out;
    }
}
