/*
 * Loads world generation providers once and lets them register hooks, subsystem overrides and a
 * terrain height override. Discovery uses ServiceLoader on this class's loader, plus any extension
 * jars named in a system property. Each provider gets a Registrar that works only while its
 * register call runs. Generate then runs every hook's before, the override or the vanilla
 * generator, and every after in reverse order. If anything throws, it calls failed on the hooks
 * already entered and rethrows with the owner and position. Each owner gets its own Context with a
 * reproducible random stream.
 */
package com.torvatia.lastdays.api.worldgen;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/** Extension point for world generation providers: hooks, overrides and terrain height. */
public final class WorldgenApi {
    /**
     * The Engine constructor rejects any provider whose apiVersion differs from this number.
     */
    public static final int VERSION = 1;

    private WorldgenApi() { }

    public interface Provider {
        String id();
        default String version() { return "unspecified"; }
        default int apiVersion() { return VERSION; }
        void register(Registrar registrar);
    }

    public interface Registrar {
        void hook(String subsystem, Hook hook);
        void override(String subsystem, Generator generator);
        void terrainHeight(HeightOverride provider);
    }

    public interface Hook {
        default void before(Context context) { }
        default void after(Context context, boolean placed) { }
        default void failed(Context context, Throwable failure) { }
    }

    public interface Blocks {
        String get(int x, int y, int z);
        boolean writable(int x, int y, int z);
        boolean set(int x, int y, int z, String blockState);
    }

    public record Context(String target, long seed, int originX, int originY, int originZ, Blocks blocks,
            Map<String, String> parameters, Random random) {
        public Context {
            // Map.copyOf throws on a null map, key or value, and the stored parameters cannot be
            // modified.
            Objects.requireNonNull(blocks);
            parameters = Map.copyOf(parameters);
        }
        public static Context create(String target, long seed, int originX, int originY, int originZ,
                Blocks blocks, Map<String, String> parameters) {
            // The random stream is seeded with the world seed alone, so every context created with
            // the same seed draws the same numbers.
            return new Context(target, seed, originX, originY, originZ, blocks, parameters, new Random(seed));
        }
        /** Derives a context whose random stream depends on position, target and owner. */
        Context owned(String owner) {
            // Position, target and owner are mixed into the seed, so the same inputs always give
            // the same stream and different owners at one spot get different streams.
            long value = seed ^ ((long) originX * 341873128712L)
                    ^ ((long) originY * 132897987541L) ^ ((long) originZ * 73428767L);
            value ^= hash(target);
            value ^= hash(owner);
            return new Context(target, seed, originX, originY, originZ, blocks, parameters, new Random(value));
        }
    }

    /** 64-bit FNV-1a hash of the UTF-8 bytes. */
    private static long hash(String value) {
        long result = 0xCBF29CE484222325L;
        // Masking with 0xFF stops negative UTF-8 bytes from sign-extending before the XOR.
        for (byte item : value.getBytes(StandardCharsets.UTF_8)) result = (result ^ (item & 0xFFL)) * 0x100000001B3L;
        return result;
    }

    @FunctionalInterface
    public interface Generator { boolean generate(Context context, Next original); }

    @FunctionalInterface
    public interface Next { boolean generate(); }

    @FunctionalInterface
    public interface HeightOverride { int height(long seed, int x, int z, int vanillaHeight); }

    private record Owned<T>(String owner, T value) { }

    public static final class Engine {
        /**
         * Hooks are kept per subsystem in registration order, which follows the sorted provider
         * IDs.
         */
        private final Map<String, List<Owned<Hook>>> hooks = new HashMap<>();
        private final Map<String, Owned<Generator>> overrides = new HashMap<>();
        private final List<Map<String, Object>> providers = new ArrayList<>();
        private Owned<HeightOverride> height;
        private List<String> externalArtifacts = List.of();

        public Engine(Iterable<Provider> providers) {
            List<Provider> ordered = new ArrayList<>();
            providers.forEach(ordered::add);
            // Sorting by ID makes registration order and hook order independent of the order
            // ServiceLoader returns.
            ordered.sort(Comparator.comparing(Provider::id));
            Set<String> seen = new HashSet<>();
            for (Provider provider : ordered) {
                String owner = key(provider.id());
                if (!seen.add(owner)) throw new IllegalArgumentException("Duplicate worldgen provider: " + owner);
                if (provider.apiVersion() != VERSION) throw new IllegalArgumentException("Unsupported worldgen API from " + owner);
                // A one-element array lets the anonymous registrar read a flag that is changed
                // after it is built. Once register returns, a kept registrar throws on every call.
                boolean[] open = {true};
                Registrar registrar = new Registrar() {
                    private void check() { if (!open[0]) throw new IllegalStateException("Registration is closed: " + owner); }
                    @Override public void hook(String subsystem, Hook hook) {
                        check();
                        Engine.this.hooks.computeIfAbsent(key(subsystem), ignored -> new ArrayList<>())
                                .add(new Owned<>(owner, Objects.requireNonNull(hook)));
                    }
                    @Override public void override(String subsystem, Generator generator) {
                        check();
                        // Called only to check the ID format. The subsystem string itself is the
                        // map key.
                        key(subsystem);
                        // The first provider in ID order takes the slot. A second claim throws,
                        // which aborts construction of the whole engine.
                        Owned<Generator> previous = Engine.this.overrides.putIfAbsent(subsystem,
                                new Owned<>(owner, Objects.requireNonNull(generator)));
                        if (previous != null) throw new IllegalArgumentException("Conflicting worldgen override " + subsystem
                                + ": " + previous.owner + " and " + owner);
                    }
                    @Override public void terrainHeight(HeightOverride provider) {
                        check();
                        if (Engine.this.height != null) throw new IllegalArgumentException("Conflicting terrain height overrides: "
                                + Engine.this.height.owner + " and " + owner);
                        Engine.this.height = new Owned<>(owner, Objects.requireNonNull(provider));
                    }
                };
                provider.register(registrar);
                open[0] = false;
                // Map.of throws on null, so a provider whose version() returns null fails here.
                this.providers.add(Map.of("id", owner, "version", provider.version()));
            }
        }

        public boolean active() { return !providers.isEmpty(); }
        public Map<String, Object> describe() {
            // The TreeSet lists override IDs in sorted order.
            return Map.of("apiVersion", VERSION, "providers", List.copyOf(providers),
                    "overrides", new TreeSet<>(overrides.keySet()),
                    "terrainHeight", height == null ? "builtin" : height.owner,
                    "externalArtifacts", externalArtifacts);
        }

        public int terrainHeight(long seed, int x, int z, int vanillaHeight) {
            // With no override, the vanilla height passes through unchanged.
            if (height == null) return vanillaHeight;
            try { return height.value.height(seed, x, z, vanillaHeight); }
            catch (RuntimeException failure) {
                // Runtime failures are wrapped with the owner and column so the failing provider
                // can be identified.
                throw new IllegalStateException("Worldgen height provider " + height.owner + " failed at " + x + "," + z, failure);
            }
        }

        public boolean generate(Context context, BooleanSupplier vanilla) {
            List<Owned<Hook>> observers = hooks.getOrDefault(context.target, List.of());
            Owned<Generator> replacement = overrides.get(context.target);
            // Targets with no hooks and no override skip all bookkeeping and run vanilla directly.
            if (observers.isEmpty() && replacement == null) return vanilla.getAsBoolean();
            List<Owned<Hook>> entered = new ArrayList<>();
            Map<String, Context> contexts = new HashMap<>();
            // Contexts are cached per owner, so one owner's before, after and failed calls share a
            // Context and its random stream.
            Function<String, Context> getContext =
                    owner -> contexts.computeIfAbsent(owner, context::owned);
            // Tracks whose code is running, so the final error names the hook or override that
            // threw.
            String owner = "builtin";
            try {
                // A hook is added to entered before its before runs, so a hook that throws there
                // still receives failed.
                for (Owned<Hook> hook : observers) { owner = hook.owner; entered.add(hook); hook.value.before(getContext.apply(hook.owner)); }
                boolean placed;
                if (replacement == null) { owner = "builtin"; placed = vanilla.getAsBoolean(); }
                else {
                    owner = replacement.owner;
                    boolean[] used = {false};
                    boolean[] live = {true};
                    Thread caller = Thread.currentThread();
                    try {
                        // The Next callback runs vanilla at most once. It works only on the
                        // calling thread and only while generate is in progress, because live is
                        // cleared in the finally block.
                        placed = replacement.value.generate(getContext.apply(replacement.owner), () -> {
                            if (!live[0] || Thread.currentThread() != caller)
                                throw new IllegalStateException("Original generator may only run synchronously during override: " + context.target);
                            if (used[0]) throw new IllegalStateException("Original generator called twice: " + context.target);
                            used[0] = true;
                            return vanilla.getAsBoolean();
                        });
                    } finally { live[0] = false; }
                }
                // The after calls run in reverse of the before order and receive the final placed
                // result.
                for (int index = observers.size() - 1; index >= 0; index--) {
                    Owned<Hook> hook = observers.get(index);
                    owner = hook.owner;
                    hook.value.after(getContext.apply(hook.owner), placed);
                }
                return placed;
            } catch (RuntimeException | Error failure) {
                // If an after call throws, every observer is in entered, so all of them get
                // failed, including those whose after already ran.
                for (int index = entered.size() - 1; index >= 0; index--) {
                    try {
                        Owned<Hook> hook = entered.get(index);
                        hook.value.failed(getContext.apply(hook.owner), failure);
                    } catch (RuntimeException | Error cleanup) {
                        // Exceptions from cleanup are added to the original as suppressed. The
                        // same object is skipped because addSuppressed rejects self-suppression.
                        if (cleanup != failure) failure.addSuppressed(cleanup);
                    }
                }
                // For example, a hook owned by "a:x" that throws in before produces "Worldgen
                // <target> failed in a:x at x,y,z".
                throw new IllegalStateException("Worldgen " + context.target + " failed in " + owner
                        + " at " + context.originX + "," + context.originY + "," + context.originZ, failure);
            }
        }
    }

    private static String key(String key) {
        // Needs a lowercase namespace, a colon, then a path: "mymod:ore/copper" passes, while
        // "MyMod:ore" and "ore" throw.
        if (key == null || !key.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Expected namespaced worldgen ID: " + key);
        return key;
    }

    private static Engine discover() {
        ClassLoader loader = Provider.class.getClassLoader();
        // Jar paths are separated by the platform path separator, ';' on Windows and ':'
        // elsewhere.
        String property = System.getProperty("lastdays.worldgen.extensionJars", "");
        List<URL> urls = new ArrayList<>();
        List<String> hashes = new ArrayList<>();
        try {
            if (!property.isBlank()) {
                for (String value : property.split(Pattern.quote(File.pathSeparator))) {
                    Path path = Path.of(value).toAbsolutePath();
                    // A jar without the provider service descriptor raises
                    // IllegalArgumentException, which the IOException catch does not wrap.
                    try (JarFile jar = new JarFile(path.toFile())) {
                        if (jar.getJarEntry("META-INF/services/" + Provider.class.getName()) == null)
                            throw new IllegalArgumentException("No worldgen provider descriptor in " + path);
                    }
                    urls.add(path.toUri().toURL());
                    // Each jar is recorded by the SHA-256 hex digest of its bytes.
                    hashes.add(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path))));
                }
            }
            // The extension jars load through a child loader whose parent is the API's own loader.
            if (!urls.isEmpty()) loader = new URLClassLoader(urls.toArray(URL[]::new), loader);
            Engine engine = new Engine(ServiceLoader.load(Provider.class, loader));
            // Naming jars that register no provider is treated as an error rather than silently
            // falling back to builtin generation.
            if (!urls.isEmpty() && !engine.active())
                throw new IllegalStateException("Explicit worldgen extensions contain no providers");
            // Sorting makes the reported artifact list independent of the order in the property.
            Collections.sort(hashes);
            engine.externalArtifacts = List.copyOf(hashes);
            return engine;
        } catch (IOException | NoSuchAlgorithmException failure) {
            throw new IllegalStateException("Unable to load worldgen extension jars", failure);
        }
    }

    /**
     * Class initialization runs discover once, on the first engine() call. If it throws, later
     * calls fail with NoClassDefFoundError.
     */
    private static final class Holder { static final Engine ENGINE = discover(); }

    public static Engine engine() { return Holder.ENGINE; }
}
