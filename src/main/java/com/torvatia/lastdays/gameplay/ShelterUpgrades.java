/*
 * Loads the shelter upgrade costs once, when the class is first used, from a bundled JSON
 * resource, and serves them by the number of stages already completed. Each JSON material becomes
 * an Ingredient plus a count. cost() turns a stage into a display string, and plan() passes the
 * same costs to SurvivorInventory.planConsumption for a player. The tool item name is stored as a
 * side effect of read(), which runs in the STAGES initializer, so tool(...) relies on that
 * initializer having already run.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Data-driven material requirements for the shelter upgrade stages. */
public final class ShelterUpgrades {
    /**
     * count always lies in 1..64, because read() rejects anything outside that range.
     */
    public record Material(Ingredient ingredient, int count) {}
    public record Stage(String title, List<Material> materials) {}

    /**
     * Any missing resource, malformed JSON or failed check throws IllegalStateException here, so
     * the class fails to initialize instead of holding partial data.
     */
    private static final List<Stage> STAGES = read();
    /**
     * This field has no initializer because static initializers run in textual order, and an
     * initializer here would overwrite the value that read() has just set.
     */
    private static String tool;

    private ShelterUpgrades() {}

    private static List<Stage> read() {
        try (InputStream stream = ShelterUpgrades.class.getResourceAsStream(
                "/assets/lastdays/content/shelter_upgrades.json")) {
            if (stream == null) throw new IllegalStateException("Missing shelter costs");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            tool = root.get("tool").getAsString();
            var stages = new ArrayList<Stage>();
            for (JsonElement stageElement : root.getAsJsonArray("stages")) {
                JsonObject object = stageElement.getAsJsonObject();
                var materials = new ArrayList<Material>();
                for (JsonElement materialElement : object.getAsJsonArray("materials")) {
                    JsonObject material = materialElement.getAsJsonObject();
                    int count = material.get("count").getAsInt();
                    if (count < 1 || count > 64) throw new IllegalStateException("Invalid shelter cost");
                    // The copy minus "count" is what gets turned into the Ingredient, so the
                    // ingredient object never sees the count field and the parsed tree stays
                    // unchanged.
                    JsonObject match = material.deepCopy();
                    match.remove("count");
                    materials.add(new Material(Ingredient.m_43917_(match), count));
                }
                stages.add(new Stage(object.get("title").getAsString(), List.copyOf(materials)));
            }
            // Exactly four stages are required, so valid stage indices are 0 to 3.
            if (stages.size() != 4) throw new IllegalStateException("Four shelter stages required");
            return List.copyOf(stages);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * completed is used directly as the list index, so any value outside 0..3 throws
     * IndexOutOfBoundsException.
     */
    public static Stage stage(int completed) { return STAGES.get(completed); }
    public static boolean tool(ItemStack stack) { return stack.m_150930_(NpcCatalog.item(tool)); }

    /**
     * Each entry is built from the first element of the ingredient's stack array, then " ×" and
     * the count, and entries are joined with ", ". For example, counts 3 and 2 give "A ×3, B ×2".
     */
    public static String cost(int completed) {
        return stage(completed).materials().stream()
                .map(material -> material.ingredient().m_43908_()[0].m_41786_().getString() + " ×" + material.count())
                .collect(Collectors.joining(", "));
    }

    /**
     * Uses the same stage index as stage(); each Material is re-wrapped as a MaterialCost before
     * SurvivorInventory does the planning.
     */
    public static ExtraInventoryMenu.ConsumptionPlan plan(Player player, int completed) {
        return SurvivorInventory.planConsumption(player, stage(completed).materials().stream()
                .map(cost -> new ExtraInventoryMenu.MaterialCost(cost.ingredient(), cost.count()))
                .toList());
    }
}
