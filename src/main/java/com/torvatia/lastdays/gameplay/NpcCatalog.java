/*
 * Loads one JSON object from /assets/lastdays/content/npc_loadouts.json when the class
 * initialises, and answers NPC lookups from it. gear reads a per-kind object into a Gear record,
 * offers reads a per-kind array into Offer records, and item resolves an id through the Forge item
 * registry. A missing resource makes initialisation fail with IllegalStateException.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.entity.HumanNpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/** NPC loadout and trade offer data read from the bundled JSON resource. */
public final class NpcCatalog {
    /**
     * Each field holds an item id string, and is empty when the JSON object omits that key.
     */
    public record Gear(String shirt,String pants,String boots,String hat,String weapon,String magazine,
            String mask,String vest,String backpack) {}
    public static Gear readGear(JsonObject g) {
        return new Gear(text(g,"shirt"),text(g,"pants"),text(g,"boots"),text(g,"hat"),
                text(g,"weapon"),text(g,"magazine"),text(g,"mask"),text(g,"vest"),
                text(g,"backpack"));
    }
    /**
     * An absent key yields an empty string rather than null. A present value must be a JSON
     * primitive, or getAsString throws.
     */
    private static String text(JsonObject g,String k){return g.has(k)?g.get(k).getAsString():"";}
    public record Offer(String cost,int count,String result,int resultCount,int stock) {}

    /**
     * Loaded once during class initialisation, so a failure here surfaces as an initialiser error
     * on first use of the class.
     */
    private static final JsonObject DATA = load();
    private NpcCatalog() {}
    private static JsonObject load() {
        try (InputStream input = NpcCatalog.class.getResourceAsStream("/assets/lastdays/content/npc_loadouts.json")) {
            if (input == null) throw new IllegalStateException("Missing NPC loadouts");
            // The reader wraps the input stream, which try-with-resources closes after parsing.
            return new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException error) { throw new IllegalStateException(error); }
    }

    public static Item item(String id) {
        // Ids without a colon get the lastdays namespace, so "rifle" becomes lastdays:rifle while
        // "minecraft:stick" stays as it is.
        ResourceLocation key = ResourceLocation.parse(id.contains(":") ? id : "lastdays:" + id);
        return Objects.requireNonNull(ForgeRegistries.ITEMS.getValue(key), "Unknown NPC item: " + id);
    }

    /**
     * The enum name is lowercased with Locale.ROOT, so BANDIT looks up the key "bandit".
     */
    public static Gear gear(HumanNpc.Kind kind) { return gear(kind.name().toLowerCase(Locale.ROOT)); }
    public static Gear gear(String key) {
        // A missing key throws NullPointerException with the key in the message.
        JsonObject value = Objects.requireNonNull(DATA.getAsJsonObject(key), "Missing NPC gear: " + key);
        return readGear(value);
    }

    public static List<Offer> offers(HumanNpc.Kind kind) {
        // Any kind other than the three named ones reads traderOffers.
        List<Offer> result = new ArrayList<>(); String key = switch (kind) {
            case BANDIT -> "banditOffers";
            case SURVIVOR -> "survivorOffers";
            case MILITARY -> "militaryOffers";
            default -> "traderOffers";
        };
        for (JsonElement element : DATA.getAsJsonArray(key)) {
            // Every entry needs all five keys, because a missing key makes get return null and the
            // getAs call then throws.
            JsonObject o = element.getAsJsonObject(); result.add(new Offer(o.get("cost").getAsString(),
                    o.get("count").getAsInt(), o.get("result").getAsString(),
                    o.get("resultCount").getAsInt(), o.get("stock").getAsInt()));
        }
        // Returns an unmodifiable list, so callers cannot alter the offers.
        return List.copyOf(result);
    }
}
