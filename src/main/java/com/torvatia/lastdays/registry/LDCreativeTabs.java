/*
 * Builds the mod's ten creative tabs from a JSON catalogue bundled under assets. load() reads the
 * catalogue once, at class initialisation, into immutable Tab records. Each tab field then finds
 * its Tab by id and registers a deferred supplier that resolves entry ids against the name maps of
 * LDItems and LDBlocks.
 */
package com.torvatia.lastdays.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.item.RetiredItems;
import com.torvatia.lastdays.maintenance.GearMaintenanceItem;
import com.torvatia.lastdays.maintenance.SimpleGear;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class LDCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "lastdays");
    /**
     * block is true when the catalogue row's source is "block", and it makes resolve look in
     * LDBlocks' item map instead of LDItems'.
     */
    public record Entry(String id, boolean block) {}
    public record Tab(String id, String icon, List<Entry> items) {}
    /**
     * This must stay above the tab fields, because static fields initialise in text order and
     * tab() reads CATALOG while the fields below are assigned.
     */
    private static final List<Tab> CATALOG = load();
    /**
     * Each tab names the one declared before it as previous, which chains their order; weapons has
     * no previous and is placed after a built-in tab instead.
     */
    public static final RegistryObject<CreativeModeTab> WEAPONS_TAB = tab("weapons", null);
    public static final RegistryObject<CreativeModeTab> AMMUNITION = tab("ammunition", "weapons");
    public static final RegistryObject<CreativeModeTab> ATTACHMENTS = tab("attachments", "ammunition");
    public static final RegistryObject<CreativeModeTab> CLOTHING_TAB = tab("clothing", "attachments");
    public static final RegistryObject<CreativeModeTab> MEDICINE = tab("medicine", "clothing");
    public static final RegistryObject<CreativeModeTab> FOOD_AND_DRINK = tab("food_and_drink", "medicine");
    public static final RegistryObject<CreativeModeTab> TOOLS = tab("tools", "food_and_drink");
    public static final RegistryObject<CreativeModeTab> TRANSPORT = tab("transport", "tools");
    public static final RegistryObject<CreativeModeTab> BLOCKS = tab("blocks", "transport");
    public static final RegistryObject<CreativeModeTab> ITEMS = tab("items", "blocks");
    private LDCreativeTabs() {}
    public static void register(IEventBus bus) { TABS.register(bus); }
    private static RegistryObject<CreativeModeTab> tab(String id, String previous) {
        // A tab id absent from the catalogue throws NoSuchElementException here, during class
        // initialisation.
        var data = CATALOG.stream().filter(t -> t.id().equals(id)).findFirst().orElseThrow();
        return TABS.register(id, () -> {
            // The icon id is looked up in the block-item map only for the blocks tab and in the
            // item map for every other tab, so each icon must exist in that map.
            var builder = CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup.lastdays." + id))
                    .m_257737_(() -> new ItemStack(resolve(new Entry(data.icon(), id.equals("blocks")))));
            if (previous == null) builder.withTabsBefore(CreativeModeTabs.f_256797_);
            else builder.withTabsBefore(ResourceLocation.fromNamespaceAndPath("lastdays", previous));
            return builder.m_257501_((parameters, output) -> data.items().forEach(e -> {
                        // Block entries are always shown. An item entry is dropped if
                        // RetiredItems, GearMaintenanceItem.legacyKit or SimpleGear.retired
                        // reports it, so such ids can stay in the catalogue without appearing.
                        if (!e.block() && (RetiredItems.contains(e.id())
                                || GearMaintenanceItem.legacyKit(e.id())
                                || SimpleGear.retired(e.id()))) return;
                        output.m_246326_(resolve(e));
                    }))
                    .m_257652_();
        });
    }
    private static Item resolve(Entry entry) {
        var registry = entry.block() ? LDBlocks.BLOCK_ITEMS_BY_NAME : LDItems.ITEMS_BY_NAME;
        var value = registry.get(entry.id());
        // A missing id throws each time a tab's icon or contents are built, not when the catalogue
        // loads.
        if (value == null) throw new IllegalStateException("Missing creative item: " + entry.id());
        return value.get();
    }
    private static List<Tab> load() {
        try (var stream = LDCreativeTabs.class.getResourceAsStream(
                "/assets/lastdays/content/creative_inventory.json")) {
            if (stream == null) throw new IllegalStateException("Missing creative inventory catalogue");
            var root = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            var tabs = new ArrayList<Tab>();
            var used = new HashSet<String>();
            for (JsonElement value : root.getAsJsonArray("tabs")) {
                var data = value.getAsJsonObject();
                var entries = new ArrayList<Entry>();
                // Groups only organise the JSON: their items are flattened into one list per tab,
                // in file order. For example, the row {"id":"x","source":"block"} becomes
                // Entry("x", true), and any other source gives false.
                for (JsonElement group : data.getAsJsonArray("groups"))
                    for (JsonElement item : group.getAsJsonObject().getAsJsonArray("items")) {
                        var row = item.getAsJsonObject();
                        var entry = new Entry(row.get("id").getAsString(), row.get("source").getAsString().equals("block"));
                        // used spans every tab and both sources, so one id appearing twice, even
                        // once as a block and once as an item, aborts loading.
                        if (!used.add(entry.id()))
                            throw new IllegalStateException("Duplicate creative item: " + entry.id());
                        entries.add(entry);
                    }
                tabs.add(new Tab(data.get("id").getAsString(), data.get("icon").getAsString(), List.copyOf(entries)));
            }
            return List.copyOf(tabs);
        } catch (IOException ex) { throw new IllegalStateException("Cannot read creative catalogue", ex); }
    }
}
