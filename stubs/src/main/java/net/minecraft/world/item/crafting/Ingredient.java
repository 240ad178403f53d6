// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Accepts stacks of listed items or of items in a tag. */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(List.of(), null);
    private final List<ItemStack> stacks;
    private final TagKey<Item> tag;

    protected Ingredient(List<ItemStack> stacks, TagKey<Item> tag) {
        this.stacks = stacks;
        this.tag = tag;
    }

    public static Ingredient m_43929_(ItemLike... items) {
        return m_43927_(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }
    public static Ingredient m_43927_(ItemStack... stacks) {
        List<ItemStack> list = Arrays.stream(stacks).filter(stack -> !stack.m_41619_()).toList();
        return list.isEmpty() ? f_43901_ : new Ingredient(list, null);
    }
    public static Ingredient m_204132_(TagKey<Item> tag) { return new Ingredient(List.of(), tag); }

    /** {"item": id}, {"tag": id} or an array of those. */
    public static Ingredient m_43917_(JsonElement json) {
        if (json == null || json.isJsonNull()) throw new IllegalArgumentException("Item cannot be null");
        if (json.isJsonArray()) {
            List<ItemStack> all = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) all.addAll(Arrays.asList(m_43917_(element).m_43908_()));
            // Throws when the entries together yield no item, so an array whose tags are all empty
            // fails here; Minecraft checks only that the array itself has entries.
            if (all.isEmpty()) throw new IllegalArgumentException("Item array cannot be empty, at least one item must be defined");
            // Tag entries are expanded to their current items here, so m_43942_ writes them back
            // as items; Minecraft keeps them as tags.
            return new Ingredient(all, null);
        }
        JsonObject object = json.getAsJsonObject();
        if (object.has("item") && object.has("tag")) throw new IllegalArgumentException("An ingredient entry is either a tag or an item, not both");
        if (object.has("item")) {
            ResourceLocation id = new ResourceLocation(object.get("item").getAsString());
            if (!BuiltInRegistries.f_257033_.m_7804_(id)) throw new IllegalArgumentException("Unknown item '" + id + "'");
            return new Ingredient(List.of(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id))), null);
        }
        if (object.has("tag")) {
            return m_204132_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(object.get("tag").getAsString())));
        }
        throw new IllegalArgumentException("An ingredient entry needs either a tag or an item");
    }

    public ItemStack[] m_43908_() {
        if (tag == null) return stacks.toArray(ItemStack[]::new);
        return BuiltInRegistries.f_257033_.tagValues(tag).stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (tag != null) return !stack.m_41619_() && BuiltInRegistries.f_257033_.tagged(tag, stack.m_41720_());
        if (stacks.isEmpty()) return stack.m_41619_();
        for (ItemStack option : stacks) if (option.m_150930_(stack.m_41720_())) return true;
        return false;
    }

    public boolean m_43947_() { return tag == null && stacks.isEmpty(); }

    public JsonElement m_43942_() {
        if (tag != null) {
            JsonObject object = new JsonObject();
            object.addProperty("tag", tag.location().toString());
            return object;
        }
        JsonArray array = new JsonArray();
        for (ItemStack stack : stacks) {
            JsonObject object = new JsonObject();
            object.addProperty("item", String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())));
            array.add(object);
        }
        return array.size() == 1 ? array.get(0) : array;
    }
}
