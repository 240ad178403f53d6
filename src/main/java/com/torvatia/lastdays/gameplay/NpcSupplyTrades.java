/*
 * Loads specialist supply profiles from a bundled JSON file once, when the class initialises,
 * assigns each trader NPC one profile, and merges that profile's offers into the trader's existing
 * offers. profile stores the chosen id in the NPC's persistent data, so later calls and reloads
 * return the same profile. appendMissing calls profile first. It then drops offers whose results
 * are lastdays items that SimpleGear reports as retired, rewrites repair kit offers, and adds
 * profile offers that are not already present. Offers are matched by item identity rather than by
 * counts, so changed amounts in the JSON do not create duplicates.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.maintenance.SimpleGear;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.registries.ForgeRegistries;

/** Stable specialist stock for trader NPCs. */
public final class NpcSupplyTrades {
    /**
     * Key in the NPC's persistent data that holds its profile id.
     */
    private static final String KEY = "LastDaysSupplySpecialty";

    public record Profile(String id, String title, java.util.List<NpcCatalog.Offer> offers) {}

    /**
     * Loaded eagerly; any invalid entry throws during class initialisation, so a bad resource
     * fails the first use of this class.
     */
    private static final java.util.List<Profile> PROFILES = load();
    private NpcSupplyTrades() {}

    private static java.util.List<Profile> load() {
        try (var stream = NpcSupplyTrades.class.getResourceAsStream("/assets/lastdays/content/npc_supply_trades.json")) {
            if (stream == null) throw new IllegalStateException("Missing NPC supply trades");
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            java.util.ArrayList<Profile> profiles = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement element : root.getAsJsonArray("profiles")) {
                com.google.gson.JsonObject object = element.getAsJsonObject();
                java.util.ArrayList<NpcCatalog.Offer> offers = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement offerElement : object.getAsJsonArray("offers")) {
                    com.google.gson.JsonObject data = offerElement.getAsJsonObject();
                    NpcCatalog.Offer offer = new NpcCatalog.Offer(data.get("cost").getAsString(), data.get("count").getAsInt(), data.get("result").getAsString(), data.get("resultCount").getAsInt(), data.get("stock").getAsInt());
                    // Counts must be 1..64 and stock 1..16; a single out-of-range offer stops the
                    // whole catalogue from loading.
                    if (offer.count() < 1 || offer.count() > 64 || offer.resultCount() < 1 || offer.resultCount() > 64 || offer.stock() < 1 || offer.stock() > 16) throw new IllegalStateException("Invalid NPC supply offer");
                    offers.add(offer);
                }
                String id = object.get("id").getAsString();
                // Ids must be non-blank and unique among the profiles read so far, and each
                // profile needs at least one offer.
                if (id.isBlank() || profiles.stream().anyMatch(profile -> profile.id().equals(id)) || offers.isEmpty()) throw new IllegalStateException("Invalid NPC supply profile: " + id);
                profiles.add(new Profile(id, object.get("title").getAsString(), java.util.List.copyOf(offers)));
            }
            if (profiles.isEmpty()) throw new IllegalStateException("Empty NPC supply profiles");
            return java.util.List.copyOf(profiles);
        } catch (java.io.IOException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Returns null for non-traders. A stored id that matches no current profile falls through to a
     * pick by UUID hash, which is written back, so removing a profile from the JSON reassigns its
     * traders. Example: with 3 profiles and a hash of -7, floorMod gives index 2.
     */
    public static Profile profile(HumanNpc npc) {
        if (npc.kind() != HumanNpc.Kind.TRADER) return null;
        String saved = npc.getPersistentData().m_128461_(KEY);
        for (Profile profile : PROFILES) if (profile.id().equals(saved)) return profile;
        Profile selected = PROFILES.get(Math.floorMod(npc.m_20148_().hashCode(), PROFILES.size()));
        npc.getPersistentData().m_128359_(KEY, selected.id());
        return selected;
    }

    /**
     * Compares items only: the offer's cost stack must be the expected cost item, its second stack
     * must be empty, and its result must be the expected result item. Counts and stock are not
     * compared.
     */
    private static boolean matches(MerchantOffer actual, NpcCatalog.Offer expected) {
        return actual.m_45352_().m_150930_(NpcCatalog.item(expected.cost()))
            && actual.m_45364_().m_41619_()
            && actual.m_45368_().m_150930_(NpcCatalog.item(expected.result()));
    }

    /** Drops retired gear offers, updates repair kit offers and adds only the profile's missing stock. */
    public static void appendMissing(HumanNpc npc, MerchantOffers offers) {
        Profile profile = profile(npc);
        if (profile == null) return;
        // Runs before matching, so retired offers are dropped even when no profile offer replaces
        // them; only items in the lastdays namespace are considered.
        offers.removeIf(offer -> {
            net.minecraft.resources.ResourceLocation id = ForgeRegistries.ITEMS.getKey(offer.m_45368_().m_41720_());
            return id != null && id.m_135827_().equals("lastdays") && SimpleGear.retired(id.m_135815_());
        });
        for (NpcCatalog.Offer offer : profile.offers()) {
            // Existing repair kit offers are rebuilt from their tag with the catalogue cost and a
            // use limit no higher than before. Example: an old limit of 12 with catalogue stock 4
            // becomes 4, while an old limit of 3 stays 3.
            if (offer.result().equals("kit_weapon_repair") || offer.result().equals("kit_clothing_repair")) {
                for (int index = 0; index < offers.size(); index++) {
                    if (matches(offers.get(index), offer)) {
                        MerchantOffer old = offers.get(index);
                        net.minecraft.nbt.CompoundTag tag = old.m_45384_();
                        tag.m_128365_("buy", new ItemStack(NpcCatalog.item(offer.cost()), offer.count()).m_41739_(new net.minecraft.nbt.CompoundTag()));
                        tag.m_128405_("maxUses", Math.min(old.m_45373_(), offer.stock()));
                        offers.set(index, new MerchantOffer(tag));
                    }
                }
            }
            // Skips profile offers already present, so repeated calls (for example on every load)
            // never duplicate stock.
            if (offers.stream().anyMatch(existing -> matches(existing, offer))) continue;
            // New offers use the catalogue stock as their maximum uses, with 0 experience and a
            // 0.0 price multiplier.
            offers.add(new MerchantOffer(new ItemStack(NpcCatalog.item(offer.cost()), offer.count()),
                new ItemStack(NpcCatalog.item(offer.result()), offer.resultCount()), offer.stock(), 0, 0.0F));
        }
    }
}
