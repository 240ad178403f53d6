/*
 * Builds each human NPC's identity of rank, display name and outfit index from a JSON resource
 * read once into DATA when the class loads, and answers the rank-dependent combat and equipment
 * values from that same data. The UUID seeds every roll, so choose returns the same State for the
 * same NPC and faction whenever no forced rank changes the result. load restores a saved State, or
 * falls back to choose when the saved rank or name fails its checks. gear, spread, shotDelay,
 * retreatHealth and condition then read the chosen rank's entry; DATA is only ever read, never
 * written.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.entity.HumanNpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/** Per-NPC identity (rank, name and outfit) and the rank-dependent values derived from it. */
public final class NpcIdentity {
    /**
     * Read during class initialisation: a missing or unreadable resource throws here, so the first
     * use of the class fails instead of returning partial data.
     */
    private static final JsonObject DATA = read();
    /**
     * This order is the index order of every weight array; each encounterProgression row must list
     * its weights in the same order.
     */
    private static final String[] RANKS = {"novice", "experienced", "veteran", "master"};

    private NpcIdentity() {}

    /**
     * Record equality compares all three fields, which the save round-trip checks depend on.
     */
    public record State(String rank, String name, int outfit) {
        public CompoundTag save() {
            var tag = new CompoundTag();
            tag.m_128359_("Rank", rank);
            tag.m_128359_("Name", name);
            tag.m_128405_("Outfit", outfit);
            return tag;
        }
    }

    private static JsonObject read() {
        try (InputStream input = NpcIdentity.class.getResourceAsStream("/assets/lastdays/content/npc_identities.json")) {
            if (input == null) throw new IllegalStateException("Missing NPC identities");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Faction key is the enum constant lower-cased with Locale.ROOT, so BANDIT becomes "bandit"
     * whatever the default locale is.
     */
    private static String faction(HumanNpc.Kind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }

    private static JsonObject group(HumanNpc.Kind kind) {
        return DATA.getAsJsonObject("factions").getAsJsonObject(faction(kind));
    }

    private static JsonObject rank(String rank) {
        return DATA.getAsJsonObject("ranks").getAsJsonObject(rank);
    }

    public static State choose(HumanNpc.Kind kind, UUID uuid, String forcedRank) {
        return choose(kind, uuid, forcedRank, -1);
    }

    /**
     * An experience below zero selects the faction's default rank weights instead of a progression
     * stage.
     */
    public static State choose(HumanNpc.Kind kind, UUID uuid, String forcedRank, int experience) {
        // Seeded from the UUID so the same NPC always rolls the same identity.
        RandomSource random = RandomSource.m_216335_(
                uuid.getMostSignificantBits() ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 17));
        int[] encounter = encounterWeights(kind, experience);
        int total = Arrays.stream(encounter).sum();

        // Weighted pick that subtracts each rank's weight until the choice goes negative: with
        // weights {5,3,1,1} and choice 6, 6-5=1 and then 1-3=-2, so the rank is "experienced".
        int choice = random.m_188503_(total);
        String rank = RANKS[0];
        for (int i = 0; i < RANKS.length; i++) {
            choice -= encounter[i];
            if (choice < 0) {
                rank = RANKS[i];
                break;
            }
        }
        // The rank roll above is made even when a rank is forced, so the name draws that follow
        // see the same random sequence and a forced rank keeps the NPC's usual name.
        if (forcedRank != null) rank = forcedRank;

        JsonArray firstNames = DATA.getAsJsonArray("firstNames");
        JsonArray nicknames = group(kind).getAsJsonArray("nicknames");
        String name = firstNames.get(random.m_188503_(firstNames.size())).getAsString()
                + " «" + nicknames.get(random.m_188503_(nicknames.size())).getAsString() + "»";
        // The outfit is an index in [0, variants) into the loadout list of the final rank, the
        // forced one included.
        int variants = group(kind).getAsJsonObject("loadouts").getAsJsonArray(rank).size();
        return new State(rank, name, random.m_188503_(variants));
    }

    /** Rank weights: the experience stage's row when experience is given and the faction has one, else the faction defaults. */
    public static int[] encounterWeights(HumanNpc.Kind kind, int experience) {
        var progression = DATA.getAsJsonObject("encounterProgression");
        // Falls back to the faction's rankWeights when no experience is given or the faction has
        // no progression row.
        if (experience < 0 || !progression.has(faction(kind))) {
            var weights = group(kind).getAsJsonObject("rankWeights");
            int[] legacy = new int[RANKS.length];
            for (int i = 0; i < legacy.length; i++) legacy[i] = weights.get(RANKS[i]).getAsInt();
            return legacy;
        }
        var thresholds = progression.getAsJsonArray("experienceThresholds");
        int stage = 0;
        while (stage + 1 < thresholds.size() && experience >= thresholds.get(stage + 1).getAsInt()) stage++;
        var row = progression.getAsJsonArray(faction(kind)).get(stage).getAsJsonArray();
        int[] result = new int[RANKS.length];
        for (int i = 0; i < result.length; i++) result[i] = row.get(i).getAsInt();
        return result;
    }

    public static State load(CompoundTag saved, HumanNpc.Kind kind, UUID uuid, String forcedRank) {
        String rank = saved.m_128461_("Rank");
        String name = saved.m_128461_("Name");
        // An unknown rank, a blank name or one longer than 80 characters rerolls the whole
        // identity, using the default weights because no experience is passed.
        if (!DATA.getAsJsonObject("ranks").has(rank) || name.isBlank() || name.length() > 80)
            return choose(kind, uuid, forcedRank);
        // A forced rank overrides the saved one; a negative outfit is raised to 0, and gear wraps
        // any index that is too large.
        return new State(forcedRank == null ? rank : forcedRank, name, Math.max(0, saved.m_128451_("Outfit")));
    }

    public static NpcCatalog.Gear gear(HumanNpc.Kind kind, State state) {
        JsonArray choices = group(kind).getAsJsonObject("loadouts").getAsJsonArray(state.rank());
        // floorMod wraps the stored index into range: outfit 5 with 3 choices selects index 2.
        JsonObject loadout = choices.get(Math.floorMod(state.outfit(), choices.size())).getAsJsonObject();
        return NpcCatalog.readGear(loadout);
    }

    /** Number of loadout variants available for one rank of one faction. */
    public static int variantCount(HumanNpc.Kind kind, String rank) {
        return group(kind).getAsJsonObject("loadouts").getAsJsonArray(rank).size();
    }

    /**
     * Yields the plain name, then the translated rank and faction keys, separated by " · ".
     */
    public static Component displayName(HumanNpc.Kind kind, State state) {
        return Component.m_237113_(state.name() + " · ")
                .m_7220_(Component.m_237115_("npc.lastdays.rank." + state.rank()))
                .m_130946_(" · ")
                .m_7220_(Component.m_237115_("npc.lastdays.group." + faction(kind)));
    }

    public static float spread(State state) { return rank(state.rank()).get("spread").getAsFloat(); }
    public static int shotDelay(State state) { return rank(state.rank()).get("shotDelay").getAsInt(); }

    public static double retreatHealth(State state) {
        return rank(state.rank()).get("retreatHealth").getAsDouble();
    }

    /** Stable equipment condition within the rank's range, derived from the UUID. */
    public static int condition(State state, UUID uuid) {
        var data = rank(state.rank());
        int minimum = data.get("conditionMin").getAsInt();
        int maximum = data.get("conditionMax").getAsInt();
        // Stable because a UUID's hash depends only on its bits; floorMod keeps negative hashes in
        // range, so a minimum of 4000 and a maximum of 6000 give a value from 4000 through 6000.
        return minimum + Math.floorMod(uuid.hashCode(), maximum - minimum + 1);
    }
}
