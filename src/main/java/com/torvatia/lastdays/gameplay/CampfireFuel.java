/*
 * Gives campfire fuel values from a bundled JSON file and keeps a world-wide fuel clock. The JSON
 * is read once, when the class is initialised. ticks() checks the item's exact id first, then the
 * listed tags. The clock lives in saved data on the server's main level: each server tick end
 * measures the game time since the previous call and adds it only while the mod's rules and the
 * campfire fuel rule are on. Callers passing any level read this same shared clock.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class CampfireFuel {
    /**
     * Upper bound for any single fuel value. JSON values are clamped into 0..72000, so 100000
     * becomes 72000 and -5 becomes 0.
     */
    public static final int MAX_TICKS = 72_000;
    /**
     * A missing or unreadable resource throws during class initialisation, so the class fails on
     * first use.
     */
    private static final JsonObject FUELS = load();

    private CampfireFuel() {
    }

    private static JsonObject load() {
        try (InputStream stream = CampfireFuel.class.getResourceAsStream(
                "/assets/lastdays/content/campfire_fuels.json")) {
            if (stream == null) throw new IllegalStateException("Missing campfire fuels");
            return new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An exact id entry under "items" wins over any tag. Tags are tried in the JSON object's
     * order, and the first one that matches returns. Unlisted items and empty stacks give 0.
     */
    public static int ticks(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || stack.m_41619_()) return 0;
        JsonObject items = FUELS.getAsJsonObject("items");
        if (items.has(id.toString())) return Math.max(0, Math.min(MAX_TICKS, items.get(id.toString()).getAsInt()));
        for (Map.Entry<String, JsonElement> entry : FUELS.getAsJsonObject("tags").entrySet()) {
            TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_, ResourceLocation.parse(entry.getKey()));
            if (stack.m_204117_(tag)) return Math.max(0, Math.min(MAX_TICKS, entry.getValue().getAsInt()));
        }
        return 0;
    }

    /**
     * The Long.MIN_VALUE sentinel makes the very first call count 0 elapsed, and a clock moved
     * backwards also counts 0. previous is updated even while the rule is off, so time spent
     * disabled is never credited later. The data is flagged only when time actually passed, so
     * repeated calls in one tick change nothing.
     */
    public static long clock(ServerLevel level) {
        ServerLevel world = level.m_7654_().m_129783_();
        Clock clock = world.m_8895_().m_164861_(
                Clock::load, Clock::new, "lastdays_fire_clock");
        long now = world.m_46467_();
        long elapsed = clock.previous == Long.MIN_VALUE ? 0L :
                Math.max(0L, now - clock.previous);
        clock.previous = now;
        if (LastDaysRules.enabled(world) &&
                LastDaysRules.rules(world).m_46207_(LastDaysRules.CAMPFIRE_FUEL)) {
            clock.ticks += elapsed;
        }
        if (elapsed != 0L) clock.m_77762_();
        return clock.ticks;
    }

    /**
     * ticks is the accumulated fuel time. previous is the last game time seen, or the sentinel if
     * none has been seen yet.
     */
    public static final class Clock extends SavedData {
        private long ticks;
        private long previous = Long.MIN_VALUE;

        public static Clock load(CompoundTag tag) {
            Clock clock = new Clock();
            clock.ticks = Math.max(0L, tag.m_128454_("Ticks"));
            // An absent Previous restores the sentinel. A saved sentinel loads back as the same
            // value, so either way the next call counts no elapsed time.
            clock.previous = tag.m_128441_("Previous") ? tag.m_128454_("Previous") : Long.MIN_VALUE;
            return clock;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128356_("Ticks", ticks);
            tag.m_128356_("Previous", previous);
            return tag;
        }
    }

    /**
     * Runs once per server tick, at the END phase only, which keeps the clock advancing even when
     * no campfire asks for it.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129783_() != null) {
            clock(event.getServer().m_129783_());
        }
    }
}
