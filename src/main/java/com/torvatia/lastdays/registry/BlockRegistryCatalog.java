/*
 * Loads block definitions once, while the class initialises, from the "blocks" array of
 * "content/block_registry.json" into an immutable list of Entry records, and offers filtered views
 * of that list by type, worldgen flag, pool and placement. load reads the file through readJson
 * and builds one Entry per element, filling each absent optional key with a default:
 * RenderShape.MODEL, a null loot table, BlockProperties.DEFAULT, BlockShape.DEFAULT,
 * BlockBehaviorType.NONE or WorldgenSettings.DEFAULT. The nested records keep the raw strings and
 * numbers from the file and turn them into game objects only when their create methods are called.
 * A missing or unreadable file makes class initialisation fail with an IllegalStateException.
 */
package com.torvatia.lastdays.registry;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockRegistryCatalog {
    private static final Gson GSON = new Gson();
    /**
     * Static fields initialise in textual order, so GSON must stay above this line; if it were
     * declared below, load would reach readJson while GSON is still null.
     */
    private static final List<Entry> ENTRIES = load();

    private BlockRegistryCatalog() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    public static List<Entry> storageEntries() {
        // Each call streams the whole list again and returns a new unmodifiable list that keeps
        // the file order; the same holds for the other filtered views below.
        return ENTRIES.stream().filter(entry -> entry.type() == BlockType.STORAGE).toList();
    }

    public static List<Entry> modelEntries() {
        return ENTRIES.stream().filter(entry -> entry.type() == BlockType.MODEL).toList();
    }

    public static List<Entry> abandonedCacheEntries() {
        return ENTRIES.stream().filter(entry -> entry.worldgen().abandonedCache()).toList();
    }

    public static List<Entry> abandonedCacheDebrisEntries() {
        return ENTRIES.stream().filter(entry -> entry.worldgen().abandonedCacheDebris()).toList();
    }

    /**
     * The pool name is matched exactly and case-sensitively against each entry's pools list, and
     * an unknown name yields an empty list rather than an error.
     */
    public static List<Entry> worldgenPoolEntries(String pool) {
        return ENTRIES.stream().filter(entry -> entry.worldgen().pools().contains(pool)).toList();
    }

    /**
     * If several entries list the same placement, the first in file order wins; if none does, this
     * throws instead of returning null.
     */
    public static Entry worldgenPlacementEntry(String placement) {
        return ENTRIES.stream()
                .filter(entry -> entry.worldgen().placements().contains(placement))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing block worldgen placement: " + placement));
    }

    private static List<Entry> load() {
        JsonObject root = readJson("content/block_registry.json");
        List<Entry> entries = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("blocks")) {
            JsonObject object = element.getAsJsonObject();
            // The type string is upper-cased with Locale.ROOT so that, for example, "storage" maps
            // to STORAGE under any default locale; an unknown value makes valueOf throw and aborts
            // the whole load.
            String type = object.get("type").getAsString();
            // Only "id" and "type" are required here; renderShape is not upper-cased, so it must
            // spell a RenderShape constant exactly, while behavior is upper-cased like type.
            entries.add(new Entry(
                    object.get("id").getAsString(),
                    BlockType.valueOf(type.toUpperCase(Locale.ROOT)),
                    object.has("renderShape")
                            ? RenderShape.valueOf(object.get("renderShape").getAsString())
                            : RenderShape.MODEL,
                    object.has("legacyItemRenderer") && object.get("legacyItemRenderer").getAsBoolean(),
                    object.has("lootTable") ? lootTable(object.get("lootTable").getAsString()) : null,
                    object.has("properties") ? parseProperties(object.getAsJsonObject("properties")) : BlockProperties.DEFAULT,
                    object.has("shape") ? parseShape(object.getAsJsonArray("shape")) : BlockShape.DEFAULT,
                    object.has("behavior")
                            ? BlockBehaviorType.valueOf(object.get("behavior").getAsString().toUpperCase(Locale.ROOT))
                            : BlockBehaviorType.NONE,
                    object.has("worldgen") ? parseWorldgen(object.getAsJsonObject("worldgen")) : WorldgenSettings.DEFAULT
            ));
        }
        // The copy is immutable, so callers of entries() cannot change the shared catalog.
        return List.copyOf(entries);
    }

    private static BlockProperties parseProperties(JsonObject object) {
        // Resistance falls back to this strength, not to the default 6.0, so {"strength": 2} gives
        // strength 2 and resistance 2, while an entry with no properties object gets 1.5 and 6.0.
        float strength = object.has("strength")
                ? object.get("strength").getAsFloat()
                : BlockProperties.DEFAULT.strength();
        return new BlockProperties(
                object.has("mapColor") ? object.get("mapColor").getAsString() : BlockProperties.DEFAULT.mapColor(),
                strength,
                object.has("resistance") ? object.get("resistance").getAsFloat() : strength,
                object.has("sound") ? object.get("sound").getAsString() : BlockProperties.DEFAULT.sound(),
                object.has("noOcclusion") && object.get("noOcclusion").getAsBoolean()
        );
    }

    private static BlockShape parseShape(JsonArray array) {
        // The six numbers are read in the order minX, minY, minZ, maxX, maxY, maxZ in sixteenths
        // of a block; only the count is checked, not that each minimum lies below its maximum.
        if (array.size() != 6) {
            throw new IllegalArgumentException("Block shape must contain 6 values");
        }
        return new BlockShape(
                array.get(0).getAsDouble(),
                array.get(1).getAsDouble(),
                array.get(2).getAsDouble(),
                array.get(3).getAsDouble(),
                array.get(4).getAsDouble(),
                array.get(5).getAsDouble()
        );
    }

    private static WorldgenSettings parseWorldgen(JsonObject object) {
        // Absent flags become false and absent lists become empty, matching
        // WorldgenSettings.DEFAULT.
        return new WorldgenSettings(
                object.has("abandonedCache") && object.get("abandonedCache").getAsBoolean(),
                object.has("abandonedCacheDebris") && object.get("abandonedCacheDebris").getAsBoolean(),
                object.has("pools") ? parseStringList(object, "pools") : List.of(),
                object.has("placements") ? parseStringList(object, "placements") : List.of()
        );
    }

    private static List<String> parseStringList(JsonObject object, String key) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : object.getAsJsonArray(key)) {
            values.add(element.getAsString());
        }
        return List.copyOf(values);
    }

    private static ResourceLocation lootTable(String path) {
        // Every loot table is placed in the "lastdays" namespace with the file's string as the
        // path, so "chests/crate" becomes lastdays:chests/crate.
        return ResourceLocation.fromNamespaceAndPath("lastdays", path);
    }

    private static JsonObject readJson(String path) {
        // The path is resolved from the classpath root, below /assets/lastdays/.
        String resourcePath = "/assets/lastdays/" + path;
        try (InputStream stream = BlockRegistryCatalog.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                // Because this throw happens inside the try, the catch below wraps it again, so
                // the missing-file message ends up as the cause of a "Failed to load" exception.
                throw new IllegalStateException("Missing block registry catalog: " + resourcePath);
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, JsonObject.class);
            }
        } catch (Exception exception) {
            // Parse errors, I/O errors and the missing-resource case all surface as one
            // IllegalStateException naming the resource path.
            throw new IllegalStateException("Failed to load block registry catalog: " + resourcePath, exception);
        }
    }

    /**
     * lootTable is null when the JSON entry has no "lootTable" key; the other components are never
     * null, because defaults fill their absent keys.
     */
    public record Entry(
            String id,
            BlockType type,
            RenderShape renderShape,
            boolean legacyItemRenderer,
            ResourceLocation lootTable,
            BlockProperties properties,
            BlockShape shape,
            BlockBehaviorType behavior,
            WorldgenSettings worldgen
    ) {
    }

    public enum BlockType {
        SIMPLE,
        STORAGE,
        MODEL,
        DOOR
    }

    public enum BlockBehaviorType {
        NONE,
        BONFIRE,
        CHAIR,
        LAMPPOST,
        TENT
    }

    public record BlockShape(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        /**
         * The default is the full cube, 0 to 16 on every axis.
         */
        private static final BlockShape DEFAULT = new BlockShape(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);

        /**
         * Each coordinate is divided by 16 before being passed to Shapes.m_83048_, so (2, 0, 2,
         * 14, 10, 14) becomes (0.125, 0, 0.125, 0.875, 0.625, 0.875).
         */
        public VoxelShape create() {
            return Shapes.m_83048_(
                    minX / 16.0D,
                    minY / 16.0D,
                    minZ / 16.0D,
                    maxX / 16.0D,
                    maxY / 16.0D,
                    maxZ / 16.0D
            );
        }
    }

    public record BlockProperties(
            String mapColor,
            float strength,
            float resistance,
            String sound,
            boolean noOcclusion
    ) {
        private static final BlockProperties DEFAULT = new BlockProperties(
                "STONE",
                1.5F,
                6.0F,
                "STONE",
                false
        );

        /**
         * A new Properties object is built on every call, with the map colour, the strength and
         * resistance pair and the sound applied in turn; m_60955_ is added only when noOcclusion
         * is true.
         */
        public BlockBehaviour.Properties create() {
            BlockBehaviour.Properties properties = BlockBehaviour.Properties.m_284310_()
                    .m_284180_(resolveMapColor(mapColor))
                    .m_60913_(strength, resistance)
                    .m_60918_(resolveSound(sound));
            return noOcclusion ? properties.m_60955_() : properties;
        }

        private static MapColor resolveMapColor(String value) {
            // Names are matched exactly, in upper case; an unsupported mapColor or sound passes
            // load unchecked and only throws when create is called.
            return switch (value) {
                case "STONE" -> MapColor.f_283947_;
                case "DIRT" -> MapColor.f_283762_;
                case "PLANT" -> MapColor.f_283915_;
                case "WOOD" -> MapColor.f_283825_;
                default -> throw new IllegalArgumentException("Unsupported block mapColor: " + value);
            };
        }

        private static SoundType resolveSound(String value) {
            return switch (value) {
                case "STONE" -> SoundType.f_56742_;
                case "WOOD" -> SoundType.f_56736_;
                case "METAL" -> SoundType.f_56743_;
                case "GRAVEL" -> SoundType.f_56739_;
                case "GRASS" -> SoundType.f_56740_;
                default -> throw new IllegalArgumentException("Unsupported block sound: " + value);
            };
        }
    }

    public record WorldgenSettings(
            boolean abandonedCache,
            boolean abandonedCacheDebris,
            List<String> pools,
            List<String> placements
    ) {
        /**
         * Used for entries without a "worldgen" object, so they appear in no cache, pool or
         * placement query.
         */
        private static final WorldgenSettings DEFAULT = new WorldgenSettings(false, false, List.of(), List.of());
    }
}
