// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.village.VillagerTradesEvent;

/** Trade listings by profession and level; the first use of a profession lets mods add theirs through VillagerTradesEvent. */
public class VillagerTrades {
    public static final Map<VillagerProfession, Int2ObjectMap<List<ItemListing>>> f_35627_ = new HashMap<>();

    public interface ItemListing { MerchantOffer m_213663_(Entity trader, RandomSource random); }

    static synchronized List<ItemListing> listings(VillagerProfession profession, int level) {
        Int2ObjectMap<List<ItemListing>> trades = f_35627_.computeIfAbsent(profession, p -> {
            Int2ObjectOpenHashMap<List<ItemListing>> map = new Int2ObjectOpenHashMap<>();
            for (int i = 1; i <= 5; i++) map.put(i, new ArrayList<>());
            MinecraftForge.EVENT_BUS.post(new VillagerTradesEvent(map, p));
            return map;
        });
        return trades.getOrDefault(level, List.of());
    }
}
