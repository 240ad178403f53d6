/*
 * Tests the worldgen extension API in three ways: finding providers in jars named by a system
 * property, the rules an Engine enforces while providers register, and the order in which hooks,
 * overrides and the original generator run. Discovery fails inside WorldgenApi's static
 * initialisation, so isolated() loads the whole test class path again in a new class loader with
 * the property set. The plug-in test then runs plugged() in that copy, where the exporter writes
 * snapshots through the discovered Plugin. The other tests build Engine objects directly from
 * inline providers, with a Context whose blocks are all air and refuse every write.
 */
package com.torvatia.lastdays.api.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.api.worldgen.WorldgenApi.Context;
import com.torvatia.lastdays.api.worldgen.WorldgenApi.Engine;
import com.torvatia.lastdays.api.worldgen.WorldgenApi.Hook;
import com.torvatia.lastdays.api.worldgen.WorldgenApi.Next;
import com.torvatia.lastdays.api.worldgen.WorldgenApi.Registrar;
import com.torvatia.lastdays.world.structure.StructureSnapshotExporter;
import com.torvatia.lastdays.worldgen.PNWLandscapeSampler;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;

class WorldgenApiTest {
    /**
     * Jars and exported snapshots go here, so files written inside the isolated copy can be read
     * back in this JVM.
     */
    private static final Path DIR = Path.of("target/test-run/worldgen-api");
    /**
     * The property discovery reads; it is set only while isolated() runs.
     */
    private static final String JARS = "lastdays.worldgen.extensionJars";

    /** The plug-in: a hook on the metro entrance, an override of the abandoned house, and terrain height. */
    public static final class Plugin implements WorldgenApi.Provider {
        /**
         * Static, so each class loader's copy of Plugin keeps its own log, and plugged() reads the
         * one in its own loader.
         */
        public static final List<String> LOG = new ArrayList<>();
        @Override public String id() { return "qtest:plugin"; }
        @Override public String version() { return "2.5"; }
        @Override public void register(Registrar registrar) {
            registrar.hook("lastdays:metro_entrance", new Hook() {
                @Override public void before(Context c) {
                    // Records the target, seed, origin, parameters and the block at 0,0,0 before
                    // placement; the test expects air there at this point.
                    LOG.add("before " + c.target() + " " + c.seed() + " " + c.originX() + "," + c.originY() + "," + c.originZ() + " " + c.parameters() + " " + c.blocks().get(0, 0, 0));
                }
                @Override public void after(Context c, boolean placed) { LOG.add("after " + placed + " " + c.blocks().get(0, 0, 0)); }
            });
            // Never calls original, so the exported house holds only this glass block at 1,2,3.
            registrar.override("lastdays:abandoned_house", (c, original) -> c.blocks().set(1, 2, 3, "minecraft:glass"));
            // Adds seed times 1000 to the height it is given: seed 7 gives base + 7000.
            registrar.terrainHeight((seed, x, z, height) -> height + (int) seed * 1000);
        }
    }

    /** Runs in a class loader of its own, where the plug-in jar is discovered. */
    public static Map<String, Object> plugged() throws Exception {
        // Both exports use seed 7; the second one reaches the abandoned_house override.
        StructureSnapshotExporter.main(new String[] {"metro_entrance", "7", DIR.resolve("metro_entrance.json").toString()});
        StructureSnapshotExporter.main(new String[] {"abandoned_cottage", "7", DIR.resolve("house.json").toString()});
        // Only JDK types are returned (String, List, Integer), which both loaders share through
        // the platform loader; the log is copied so that later additions cannot change the result.
        return Map.of("log", List.copyOf(Plugin.LOG), "height", PNWLandscapeSampler.forSeed(7).terrainHeight(100, 200, 64));
    }

    private interface Call<T> { T in(ClassLoader loader) throws Exception; }

    /** A fresh copy of the test class path with the jars property set, so the engine's one-time discovery happens there and not in this JVM's shared copy. */
    private static <T> T isolated(String jars, Call<T> call) throws Exception {
        List<URL> urls = new ArrayList<>();
        // Each class path entry becomes a URL; with the platform loader as parent, no test or mod
        // class is shared with the caller's loader.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(entry).toUri().toURL());
        // Set before anything in the copy loads, so discovery in the copy sees it.
        System.setProperty(JARS, jars);
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            return call.in(loader);
        } finally {
            // Cleared even when the call throws, so later tests in this JVM see no jars property.
            System.clearProperty(JARS);
        }
    }

    private static Throwable discoveryFailure(String jars) {
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> isolated(jars, loader -> loader.loadClass(WorldgenApi.class.getName()).getMethod("engine").invoke(null)));
        // engine() is called reflectively in the copy, so a discovery failure arrives as
        // InvocationTargetException around ExceptionInInitializerError; the cause under that is
        // the error the tests check.
        return assertInstanceOf(ExceptionInInitializerError.class, thrown.getCause()).getCause();
    }

    private static Path jar(String name, String descriptor) throws Exception {
        Files.createDirectories(DIR);
        Path jar = DIR.resolve(name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // A null descriptor writes only readme.txt, so the jar has no service file; otherwise
            // the descriptor text becomes the service file for WorldgenApi.Provider.
            out.putNextEntry(new JarEntry(descriptor == null ? "readme.txt" : "META-INF/services/" + WorldgenApi.Provider.class.getName()));
            out.write(String.valueOf(descriptor).getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    private static JsonObject json(String file) throws Exception { return JsonParser.parseString(Files.readString(DIR.resolve(file))).getAsJsonObject(); }

    /**
     * The apiVersion parameter lets the tests offer an unsupported version; the shorter overload
     * below uses WorldgenApi.VERSION.
     */
    private static WorldgenApi.Provider provider(String id, int api, Consumer<Registrar> body) {
        return new WorldgenApi.Provider() {
            @Override public String id() { return id; }
            @Override public int apiVersion() { return api; }
            @Override public void register(Registrar registrar) { body.accept(registrar); }
        };
    }

    private static WorldgenApi.Provider provider(String id, Consumer<Registrar> body) { return provider(id, WorldgenApi.VERSION, body); }

    private static Context context(String target) {
        // Seed 9 and origin 1,2,3; the origin appears in failure messages as "at 1,2,3".
        return Context.create(target, 9, 1, 2, 3, new WorldgenApi.Blocks() {
            @Override public String get(int x, int y, int z) { return "minecraft:air"; }
            @Override public boolean writable(int x, int y, int z) { return false; }
            @Override public boolean set(int x, int y, int z, String state) { return false; }
        }, Map.of());
    }

    private static Hook recorder(String name, List<String> log) {
        return new Hook() {
            @Override public void before(Context c) { log.add(name + " before"); }
            @Override public void after(Context c, boolean placed) { log.add(name + " after " + placed); }
            @Override public void failed(Context c, Throwable failure) { log.add(name + " failed " + failure.getMessage()); }
        };
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPluginJarHooksOverridesAndLiftsTerrainOnTheModsPlacementPath() throws Exception {
        // The service file names Plugin, which the copy then loads from its own class path.
        Path jar = jar("plugin.jar", Plugin.class.getName() + "\n");
        Map<String, Object> run = isolated(jar.toString(), loader -> {
            var plugged = loader.loadClass(WorldgenApiTest.class.getName()).getMethod("plugged");
            plugged.setAccessible(true);
            return (Map<String, Object>) plugged.invoke(null);
        });

        JsonObject entrance = json("metro_entrance.json");
        // Finds the snapshot's block at 0,0,0; the after hook must have seen that same id, which
        // shows it ran after placement.
        String corner = entrance.getAsJsonArray("blocks").asList().stream().map(b -> b.getAsJsonObject())
                .filter(b -> b.get("x").getAsInt() == 0 && b.get("y").getAsInt() == 0 && b.get("z").getAsInt() == 0).findFirst().orElseThrow().get("id").getAsString();
        assertEquals(List.of("before lastdays:metro_entrance 7 0,0,0 {serviceStoresVersion=1} minecraft:air", "after true " + corner), run.get("log"));
        assertNotEquals("minecraft:air", corner);
        assertEquals("[{\"x\":1,\"y\":2,\"z\":3,\"id\":\"minecraft:glass\"}]", json("house.json").get("blocks").toString());

        // The snapshot names the plug-in jar only by the SHA-256 of its bytes, hashed here the
        // same way.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar)));
        assertEquals(JsonParser.parseString("{\"apiVersion\":1,\"providers\":[{\"id\":\"qtest:plugin\",\"version\":\"2.5\"}],\"overrides\":[\"lastdays:abandoned_house\"],"
                + "\"terrainHeight\":\"qtest:plugin\",\"externalArtifacts\":[\"" + sha + "\"]}"), entrance.get("worldgenExtensions"));

        // The jars property was never set when this JVM's engine ran discovery, so it holds no
        // providers.
        assertFalse(WorldgenApi.engine().active(), "the plug-in leaked into the shared engine");
        // The base height comes from this JVM's sampler; the copy's height adds 7 * 1000 through
        // the plug-in.
        assertEquals(PNWLandscapeSampler.forSeed(7).terrainHeight(100, 200, 64) + 7000, run.get("height"));
    }

    @Test
    void discoveryRefusesJarsThatOfferNoProvider() throws Exception {
        // Three cases: a jar with no service file, a service file holding only a comment line, and
        // a path that does not exist.
        assertTrue(discoveryFailure(jar("bare.jar", null).toString()).getMessage().startsWith("No worldgen provider descriptor in "));
        assertEquals("Explicit worldgen extensions contain no providers", discoveryFailure(jar("empty.jar", "# none\n").toString()).getMessage());
        assertEquals("Unable to load worldgen extension jars", discoveryFailure(DIR.resolve("missing.jar").toString()).getMessage());
    }

    @Test
    void registrationRules() {
        Registrar[] kept = new Registrar[1];
        new Engine(List.of(provider("a:one", r -> kept[0] = r)));
        // A registrar kept past register() refuses hooks once the constructor has finished.
        assertEquals("Registration is closed: a:one", assertThrows(IllegalStateException.class, () -> kept[0].hook("t:x", new Hook() { })).getMessage());

        Consumer<Registrar> none = r -> { };
        // The remaining cases are a duplicate provider ID, API version 2, and a provider ID or
        // override target without a namespace.
        assertEquals("Duplicate worldgen provider: a:one", assertThrows(IllegalArgumentException.class, () -> new Engine(List.of(provider("a:one", none), provider("a:one", none)))).getMessage());
        assertEquals("Unsupported worldgen API from a:one", assertThrows(IllegalArgumentException.class, () -> new Engine(List.of(provider("a:one", 2, none)))).getMessage());
        assertEquals("Expected namespaced worldgen ID: One", assertThrows(IllegalArgumentException.class, () -> new Engine(List.of(provider("One", none)))).getMessage());
        assertEquals("Expected namespaced worldgen ID: x", assertThrows(IllegalArgumentException.class, () -> new Engine(List.of(provider("a:one", r -> r.override("x", (c, o) -> true))))).getMessage());
        Consumer<Registrar> both = r -> { r.override("t:x", (c, o) -> true); r.terrainHeight((s, x, z, h) -> h); };
        // The providers are named in ID order although b:two is listed first; when a pair clashes
        // on both an override and the terrain height, the override is reported.
        assertEquals("Conflicting worldgen override t:x: a:one and b:two", assertThrows(IllegalArgumentException.class, () -> new Engine(List.of(provider("b:two", both), provider("a:one", both)))).getMessage());
        assertEquals("Conflicting terrain height overrides: a:one and b:two", assertThrows(IllegalArgumentException.class,
                () -> new Engine(List.of(provider("b:two", r -> r.terrainHeight((s, x, z, h) -> h)), provider("a:one", r -> r.terrainHeight((s, x, z, h) -> h))))).getMessage());
    }

    @Test
    void generationOrderFailuresAndTheOriginalsGuard() {
        List<String> log = new ArrayList<>();
        int[] vanillaRuns = {0};
        Next[] leaked = new Next[1];
        // Listed as b, c, a; the logs below show a:one's hooks running before b:two's.
        Engine engine = new Engine(List.of(
                provider("b:two", r -> {
                    r.hook("t:x", recorder("b", log));
                    r.override("t:x", (c, original) -> !original.generate());
                    r.hook("t:boom", recorder("b", log));
                    r.hook("t:boom", new Hook() { @Override public void before(Context c) { throw new IllegalArgumentException("boom"); } });
                    r.override("t:twice", (c, original) -> original.generate() && original.generate());
                    r.override("t:leak", (c, original) -> { leaked[0] = original; return true; });
                    r.terrainHeight((seed, x, z, h) -> { throw new ArithmeticException(); });
                }),
                provider("c:three", r -> r.hook("t:boom", recorder("c", log))),
                provider("a:one", r -> { r.hook("t:x", recorder("a", log)); r.hook("t:boom", recorder("a", log)); })));

        // b's override negates what the original returns, so the original's true becomes false,
        // and both hooks get placed=false; after hooks run in the reverse of before order.
        assertFalse(engine.generate(context("t:x"), () -> ++vanillaRuns[0] > 0));
        assertEquals(List.of("a before", "b before", "b after false", "a after false"), log);
        assertEquals(1, vanillaRuns[0]);

        log.clear();
        // b's second hook throws in before, so c's hook never starts, and only the hooks whose
        // before ran (b, then a) are told of the failure.
        IllegalStateException boom = assertThrows(IllegalStateException.class, () -> engine.generate(context("t:boom"), () -> ++vanillaRuns[0] > 0));
        assertEquals("Worldgen t:boom failed in b:two at 1,2,3", boom.getMessage());
        assertEquals("boom", boom.getCause().getMessage());
        assertEquals(List.of("a before", "b before", "b failed boom", "a failed boom"), log);

        // The second original.generate() throws; the engine wraps it, and the cause keeps the
        // original message.
        assertEquals("Original generator called twice: t:twice", assertThrows(IllegalStateException.class, () -> engine.generate(context("t:twice"), () -> true)).getCause().getMessage());
        // vanillaRuns stays 1 from here: boom failed before generating, twice used its own
        // supplier, and leak's override never calls the original.
        assertTrue(engine.generate(context("t:leak"), () -> ++vanillaRuns[0] > 0));
        // The Next kept from the override throws once generate() has returned.
        assertThrows(IllegalStateException.class, leaked[0]::generate);
        assertEquals(1, vanillaRuns[0]);
        // The terrain height provider's failure is wrapped with its ID and the x,z asked for.
        assertEquals("Worldgen height provider b:two failed at 4,5", assertThrows(IllegalStateException.class, () -> engine.terrainHeight(1, 4, 5, 64)).getMessage());

        List<Integer> alone = new ArrayList<>(), shared = new ArrayList<>();
        // Runs once with a:one alone and once with 0:first added, which is ordered before a:one
        // and draws in its own before hook; a:one's two draws must match in both runs.
        for (List<Integer> into : List.of(alone, shared)) {
            Hook drawer = new Hook() {
                @Override public void before(Context c) { into.add(c.random().nextInt()); }
                @Override public void after(Context c, boolean placed) { into.add(c.random().nextInt()); }
            };
            List<WorldgenApi.Provider> providers = new ArrayList<>(List.of(provider("a:one", r -> r.hook("t:r", drawer))));
            if (into == shared) providers.add(provider("0:first", r -> r.hook("t:r", new Hook() { @Override public void before(Context c) { c.random().nextInt(); } })));
            new Engine(providers).generate(context("t:r"), () -> true);
        }
        assertEquals(alone, shared, "another provider's draws shifted this one's stream");
        assertNotEquals(alone.get(0), alone.get(1), "the stream restarted between before and after");
    }
}
