// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** One player's advancement progress; kept per server and player UUID, so it outlives a respawned player object. A completed advancement gives its recipe rewards. */
public class PlayerAdvancements {
    /**
     * Progress lives only in memory; Minecraft also saves it to the player's advancements file.
     */
    private static final Map<MinecraftServer, Map<UUID, PlayerAdvancements>> ALL = new WeakHashMap<>();
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    public static synchronized PlayerAdvancements of(MinecraftServer server, ServerPlayer player) {
        PlayerAdvancements advancements = ALL.computeIfAbsent(server, s -> new HashMap<>()).computeIfAbsent(player.m_20148_(), u -> new PlayerAdvancements());
        advancements.player = player;
        return advancements;
    }
    public AdvancementProgress m_135996_(Advancement advancement) { return progress.computeIfAbsent(advancement, AdvancementProgress::new); }
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress progress = m_135996_(advancement);
        boolean wasDone = progress.m_8193_(), granted = progress.m_8196_(criterion);
        // Only recipe rewards are given; Minecraft also grants experience, loot and function
        // rewards.
        if (!wasDone && progress.m_8193_()) player.recipeBook().addRecipes(advancement.recipes());
        return granted;
    }

    /** The inventory-changed trigger: a criterion whose item predicates each match a stack the player holds is granted. */
    public void inventoryChanged(Iterable<Advancement> advancements) {
        for (Advancement advancement : advancements) for (String name : advancement.criteria()) {
            JsonObject criterion = advancement.criterion(name);
            if (criterion == null || !"minecraft:inventory_changed".equals(criterion.get("trigger").getAsString()) || m_135996_(advancement).done(name)) continue;
            JsonObject conditions = criterion.getAsJsonObject("conditions");
            boolean all = true;
            if (conditions != null && conditions.has("items"))
                for (JsonElement predicate : conditions.getAsJsonArray("items")) all &= holds(predicate.getAsJsonObject());
            if (all) m_135988_(advancement, name);
        }
    }

    /**
     * Only item ids are compared; Minecraft's item predicates also test tags, counts, durability,
     * enchantments and NBT.
     */
    private boolean holds(JsonObject predicate) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_() && (!predicate.has("items") || predicate.getAsJsonArray("items").asList().stream()
                    .anyMatch(id -> id.getAsString().equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString())))) return true;
        }
        return false;
    }
}
