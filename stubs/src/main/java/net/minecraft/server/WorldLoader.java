// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

// Reads the worldgen data the classpath carries (data/<ns>/worldgen/biome, data/<ns>/dimension_type) into the
// registries, and makes a server's levels from a world preset.
public final class WorldLoader {
    private WorldLoader() {}

    // Every data/<ns>/<folder>/<name>.json on the classpath, by <ns>:<name>.
    public static Map<ResourceLocation, JsonObject> read(String folder) {
        Map<ResourceLocation, JsonObject> out = new TreeMap<>();
        try {
            // Only data folders on the classpath are read; Minecraft's data also comes from the
            // world's data packs.
            Enumeration<URL> roots = WorldLoader.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path data = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            String rel = data.relativize(file).toString().replace('\\', '/');
                            add(out, rel, folder, () -> Files.newInputStream(file));
                        }
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    try (JarFile file = jar.getJarFile()) {
                        for (JarEntry entry : java.util.Collections.list(file.entries())) {
                            if (!entry.getName().startsWith("data/")) continue;
                            add(out, entry.getName().substring(5), folder, () -> file.getInputStream(entry));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private interface Opener { InputStream open() throws IOException; }

    private static void add(Map<ResourceLocation, JsonObject> out, String rel, String folder, Opener opener) throws IOException {
        int slash = rel.indexOf('/');
        if (slash < 0 || !rel.endsWith(".json") || !rel.startsWith(folder + "/", slash + 1)) return;
        String name = rel.substring(slash + folder.length() + 2, rel.length() - 5);
        try (InputStream in = opener.open()) {
            // The first file found for an id wins and later ones are ignored, so tag files of one
            // id are not merged as Minecraft merges them across data packs.
            out.putIfAbsent(new ResourceLocation(rel.substring(0, slash), name), JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        }
    }

    // Registers the biomes and dimension types found in the data (ones already registered are kept).
    public static void loadWorldgen() {
        Registry<PlacedFeature> features = BuiltInRegistries.registry(Registries.PLACED_FEATURE);
        Registry<Biome> biomes = BuiltInRegistries.registry(Registries.f_256952_);
        read("worldgen/biome").forEach((id, json) -> {
            if (biomes.m_7804_(id)) return;
            Map<MobCategory, WeightedRandomList<MobSpawnSettings.SpawnerData>> spawns = new EnumMap<>(MobCategory.class);
            JsonObject spawners = json.has("spawners") ? json.getAsJsonObject("spawners") : new JsonObject();
            for (MobCategory category : MobCategory.values()) {
                JsonArray list = spawners.getAsJsonArray(category.name().toLowerCase(java.util.Locale.ROOT));
                if (list == null) continue;
                List<MobSpawnSettings.SpawnerData> data = new ArrayList<>();
                for (JsonElement e : list) {
                    JsonObject s = e.getAsJsonObject();
                    EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(s.get("type").getAsString()));
                    if (type != null) data.add(new MobSpawnSettings.SpawnerData(type, s.get("weight").getAsInt(), s.get("minCount").getAsInt(), s.get("maxCount").getAsInt()));
                }
                spawns.put(category, WeightedRandomList.m_146332_(data));
            }
            List<HolderSet<PlacedFeature>> steps = new ArrayList<>();
            if (json.has("features")) for (JsonElement step : json.getAsJsonArray("features")) {
                List<Holder<PlacedFeature>> placed = new ArrayList<>();
                for (JsonElement f : step.getAsJsonArray()) {
                    ResourceLocation fid = new ResourceLocation(f.getAsString());
                    // Unknown placed features are dropped here, as are unknown spawner entity
                    // types above; Minecraft fails the biome's load on such references.
                    if (features.m_7804_(fid)) placed.add(features.m_246971_(ResourceKey.m_135785_(Registries.PLACED_FEATURE, fid)));
                }
                steps.add(HolderSet.m_205800_(placed));
            }
            // Only temperature, precipitation, spawners and features are read; Minecraft's biomes
            // also carry downfall, colours and other effects, spawn costs and carvers.
            biomes.register(ResourceKey.m_135785_(Registries.f_256952_, id), new Biome(json.get("temperature").getAsFloat(),
                    !json.has("has_precipitation") || json.get("has_precipitation").getAsBoolean(), new MobSpawnSettings(spawns), new BiomeGenerationSettings(steps)));
        });
        Registry<DimensionType> types = BuiltInRegistries.registry(Registries.f_256787_);
        read("dimension_type").forEach((id, json) -> {
            // Only natural, min_y and height are read; Minecraft's dimension types have many more
            // fields, such as logical height, light and bed rules.
            if (!types.m_7804_(id)) types.register(ResourceKey.m_135785_(Registries.f_256787_, id),
                    new DimensionType(json.get("natural").getAsBoolean(), json.get("min_y").getAsInt(), json.get("height").getAsInt()));
        });
    }

    // Registers the data's damage types and world presets (their dimensions are read by createLevels) and binds the data's tags (data/<ns>/tags/<registry folder>) on every registry;
    // "#" entries take another tag's members, entries marked "required": false may be absent. Returns the data's tag count.
    public static int loadData() {
        Registry<DamageType> damage = BuiltInRegistries.registry(Registries.f_268580_);
        read("damage_type").forEach((id, json) -> {
            // Only message_id and exhaustion are read; Minecraft's damage types also carry
            // scaling, effects and a death message type.
            if (!damage.m_7804_(id)) damage.register(ResourceKey.m_135785_(Registries.f_268580_, id), new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
        });
        Registry<WorldPreset> presets = BuiltInRegistries.registry(Registries.f_256729_);
        for (ResourceLocation id : read("worldgen/world_preset").keySet())
            if (!presets.m_7804_(id)) presets.register(ResourceKey.m_135785_(Registries.f_256729_, id), new WorldPreset());
        int bound = 0;
        for (Registry<?> registry : BuiltInRegistries.all()) bound += bindTags(registry);
        return bound;
    }

    private static <T> int bindTags(Registry<T> registry) {
        String path = registry.key().m_135782_().m_135815_();
        Map<ResourceLocation, JsonObject> json = read("tags/" + (List.of("block", "item", "entity_type", "fluid", "game_event").contains(path) ? path + "s" : path));
        Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
        for (ResourceLocation id : json.keySet()) members(registry, id, json, tags);
        if (!tags.isEmpty()) registry.m_205997_(tags);
        return json.size();
    }

    private static <T> List<Holder<T>> members(Registry<T> registry, ResourceLocation id, Map<ResourceLocation, JsonObject> json, Map<TagKey<T>, List<Holder<T>>> tags) {
        TagKey<T> key = new TagKey<>(registry.key(), id);
        if (tags.containsKey(key)) return tags.get(key);
        List<Holder<T>> out = new ArrayList<>();
        tags.put(key, out);
        JsonObject body = json.get(id);
        if (body == null || !body.has("replace") || !body.get("replace").getAsBoolean()) registry.tagValues(key).forEach(v -> out.add(registry.m_263177_(v)));
        if (body == null) return out;
        for (JsonElement e : body.getAsJsonArray("values")) {
            boolean required = !e.isJsonObject() || !e.getAsJsonObject().has("required") || e.getAsJsonObject().get("required").getAsBoolean();
            String entry = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
            ResourceLocation ref = new ResourceLocation(entry.startsWith("#") ? entry.substring(1) : entry);
            if (entry.startsWith("#")) {
                if (!json.containsKey(ref) && registry.tagValues(new TagKey<>(registry.key(), ref)).isEmpty() && required) throw new IllegalArgumentException("Tag " + id + " needs missing tag " + ref);
                for (Holder<T> h : members(registry, ref, json, tags)) if (!out.contains(h)) out.add(h);
            } else if (registry.m_7804_(ref)) out.add(registry.m_246971_(ResourceKey.m_135785_(registry.key(), ref)));
            else if (required) throw new IllegalArgumentException("Tag " + id + " needs missing entry " + ref);
        }
        return out;
    }

    // Makes the server's levels from a world preset; dimensions whose generator kind is not registered are left out.
    public static void createLevels(MinecraftServer server, ResourceLocation preset, long seed) {
        loadWorldgen();
        JsonObject json = read("worldgen/world_preset").get(preset);
        if (json == null) throw new IllegalArgumentException("Unknown world preset " + preset);
        for (Map.Entry<String, JsonElement> dim : json.getAsJsonObject("dimensions").entrySet())
            createLevel(server, new ResourceLocation(dim.getKey()), dim.getValue().getAsJsonObject(), seed);
        prepareSpawn(server.m_129783_(), 1);
    }

    // Makes a level for each extra dimension the data carries (data/<ns>/dimension/<name>.json), as for a data pack's dimensions.
    public static void createDataDimensions(MinecraftServer server, long seed) {
        loadWorldgen();
        read("dimension").forEach((id, body) -> createLevel(server, id, body, seed));
    }

    // One dimension {type, generator}; left out when its generator kind or dimension type is not registered.
    private static void createLevel(MinecraftServer server, ResourceLocation id, JsonObject body, long seed) {
        JsonObject generator = body.getAsJsonObject("generator");
        Codec<? extends ChunkGenerator> codec = BuiltInRegistries.registry(Registries.f_256783_).m_7745_(new ResourceLocation(generator.get("type").getAsString()));
        DimensionType type = BuiltInRegistries.registry(Registries.f_256787_).m_7745_(new ResourceLocation(body.get("type").getAsString()));
        // An unknown generator kind or dimension type skips the dimension here, whereas Minecraft
        // fails to load the world.
        if (codec == null || type == null) return;
        ChunkGenerator made = codec.parse(JsonOps.INSTANCE, generator).result().orElseThrow(() -> new IllegalArgumentException("Bad generator for " + id));
        server.createLevel(ResourceKey.m_135785_(Registries.f_256858_, id), type, made, seed);
    }

    // As for a new world: the chunks within radius of chunk 0,0 are generated, and the spawn is set on the surface at 0,0.
    private static void prepareSpawn(ServerLevel level, int radius) {
        // Minecraft prepares a far wider area around spawn and searches for a spawn position
        // instead of using the surface at 0,0.
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) level.m_6325_(x, z);
        level.m_8733_(new net.minecraft.core.BlockPos(0, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0), 0F);
    }
}
