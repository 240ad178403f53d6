// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

// Pools of weighted entries. Each pool rolls its rolls (a number or {min, max}); an entry is an item
// (optionally with set_count), another table (rolled in its place) or empty. Unknown items are left out of their pool.
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(List.of());
    private final List<Pool> pools;

    private LootTable(List<Pool> pools) { this.pools = pools; }

    private record Range(int min, int max) {
        static Range of(JsonElement json, int fallback) {
            if (json == null) return new Range(fallback, fallback);
            if (json.isJsonPrimitive()) { int v = (int) Math.floor(json.getAsFloat()); return new Range(v, v); }
            JsonObject o = json.getAsJsonObject();
            return new Range((int) Math.floor(o.get("min").getAsFloat()), (int) Math.floor(o.get("max").getAsFloat()));
        }
        int roll(RandomSource random) { return max <= min ? min : min + random.m_188503_(max - min + 1); }
    }
    private record Entry(Item item, ResourceLocation table, int weight, Range count) {}
    private record Pool(Range rolls, List<Entry> entries) {}

    static LootTable parse(ResourceLocation id, JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                String type = entry.get("type").getAsString();
                if (type.equals("minecraft:empty") || type.equals("empty")) { entries.add(new Entry(null, null, weight, new Range(0, 0))); continue; }
                if (type.equals("minecraft:loot_table") || type.equals("loot_table")) { entries.add(new Entry(null, new ResourceLocation(entry.get("name").getAsString()), weight, new Range(1, 1))); continue; }
                if (!type.equals("minecraft:item") && !type.equals("item")) throw new IllegalArgumentException("Unsupported loot entry " + type + " in " + id);
                Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(entry.get("name").getAsString()));
                if (item == null || item == Items.f_41852_) continue;
                Range count = new Range(1, 1);
                // Every function but set_count is skipped and entry conditions are never read,
                // while Minecraft applies both.
                if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                    JsonObject function = f.getAsJsonObject();
                    if (function.get("function").getAsString().endsWith("set_count")) count = Range.of(function.get("count"), 1);
                }
                entries.add(new Entry(item, null, weight, count));
            }
            // bonus_rolls is not read here; Minecraft adds it scaled by the roller's luck.
            pools.add(new Pool(Range.of(pool.get("rolls"), 1), entries));
        }
        return new LootTable(pools);
    }

    public ObjectArrayList<ItemStack> m_287214_(LootParams params, long seed) {
        RandomSource random = RandomSource.m_216335_(seed);
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries.stream().mapToInt(Entry::weight).sum();
            if (total <= 0) continue;
            for (int roll = pool.rolls.roll(random); roll > 0; roll--) {
                int pick = random.m_188503_(total);
                for (Entry entry : pool.entries) {
                    if ((pick -= entry.weight) >= 0) continue;
                    if (entry.table != null) out.addAll(params.m_287258_().m_7654_().m_278653_().m_278676_(entry.table).m_287214_(params, random.m_188505_()));
                    int count = entry.count.roll(random);
                    // A stack above the item's maximum size is added whole; Minecraft splits it
                    // into legal stacks.
                    if (entry.item != null && count > 0) out.add(new ItemStack(entry.item, count));
                    break;
                }
            }
        }
        return out;
    }

    // Rolls the table and puts each stack into a random empty slot of the container.
    public void m_287188_(Container container, LootParams params, long seed) {
        RandomSource random = RandomSource.m_216335_(seed);
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) if (container.m_8020_(i).m_41619_()) empty.add(i);
        Collections.shuffle(empty, new java.util.Random(random.m_188505_()));
        // Each stack goes whole into one slot, and extra stacks are dropped without notice once
        // slots run out. Minecraft spreads stacks over the empty slots and warns when the
        // container overflows.
        for (ItemStack stack : m_287214_(params, seed)) {
            if (empty.isEmpty()) break;
            container.m_6836_(empty.remove(empty.size() - 1), stack);
        }
    }
}
