// An example start that does the host's part (load the mod, start a server, read a console), since Forge and Minecraft are not available here.
package example;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.DataGenerator;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.lwjgl.glfw.GLFW;

/**
 * Loads the one mod on the classpath and starts a server with it, then runs console lines.
 * Options: "client" (the client variant), "data" (also a data run: the data-generation event, then its providers). System properties: fml.gameDir (default run), level-name
 * (the world's folder, default world; on the client saves/<level-name>), level-type, level-seed. The client opens on the title screen; its integrated server
 * starts when a world is made (the create-world screen) or loaded (the first line that needs a world).
 */
public final class HostStart {
    // As Forge's loader, the mods' mixins are in place before the first game class loads.
    static { MixinLaunch.start(); }

    private static HostStart started;
    private static int testSlot;
    private final Map<String, Integer> counts = new LinkedHashMap<>(), clientCounts = new LinkedHashMap<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private MinecraftServer server;
    private CommandSourceStack console;
    // The client variant's part: the client, its key mappings, overlays and client commands, the player it plays and the screen last printed.
    private Minecraft minecraft;
    private List<KeyMapping> keys;
    private List<NamedGuiOverlay> overlays;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private String played;
    private Screen shown;
    private int recipeCount, chatShown;

    public static void main(String[] args) throws Exception {
        HostStart start = boot(args);
        start.drain().forEach(System.out::println);
        start.counts.forEach((kind, n) -> System.out.println("  " + kind + ": " + n));
        System.out.println("Console ready: type /command, 'as <name> /command', 'op <name>' or 'tick <n>'"
            + (start.minecraft == null ? "" : ", on the client 'key <mapping name>', 'click <label>', 'esc' or 'screen'") + "; end of input stops.");
        if (start.minecraft != null) {
            start.shown(null, true);
            start.drain().forEach(System.out::println);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; start.running() && (line = in.readLine()) != null; ) start.run(line).forEach(System.out::println);
        start.stop().forEach(System.out::println);
    }

    /** Loads the mod and starts the server once per JVM; later calls return the same start. */
    public static synchronized HostStart boot(String... args) throws Exception {
        if (started == null) started = new HostStart(List.of(args).contains("client"), List.of(args).contains("data"));
        return started;
    }

    private HostStart(boolean client, boolean data) throws Exception {
        System.setProperty("fml.gameDir", System.getProperty("fml.gameDir", "run"));
        ClassLoader loader = HostStart.class.getClassLoader();
        List<Class<?>> classes = modClasses(loader);
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst().orElseThrow(() -> new IllegalStateException("No @Mod class"));
        String modId = modClass.getAnnotation(Mod.class).value();
        Bootstrap.m_135870_();
        // Vanilla rules are GameRules' own constants: the mod's rules may already be registered if a caller touched them before boot.
        int vanillaRules = (int) Stream.of(GameRules.class.getDeclaredFields()).filter(f -> f.getType() == GameRules.Key.class).count();
        if (client) minecraft = new Minecraft(FMLPaths.GAMEDIR.get().toFile());
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.get();
        IEventBus modBus = context.getModEventBus();
        modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !List.of(sub.value()).contains(dist) || !(sub.modid().isEmpty() || sub.modid().equals(modId))) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        for (ModConfig config : ModLoadingContext.get().configs())
            if (config.getType() == ModConfig.Type.COMMON || client && config.getType() == ModConfig.Type.CLIENT) config.load();
        for (Field f : Registries.class.getFields()) if (f.getType() == ResourceKey.class) BuiltInRegistries.registry((ResourceKey<Registry<Object>>) f.get(null));
        for (Registry<?> registry : BuiltInRegistries.all()) modBus.post(new RegisterEvent(registry.key(), registry));
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new SpawnPlacementRegisterEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        setup(modBus, new FMLCommonSetupEvent());
        for (Class<?> c : classes) if (c.isAnnotationPresent(GameTestHolder.class)) GameTestRegistry.register(c);
        if (client) client(modBus, modId);
        if (data) {
            DataGenerator generator = new DataGenerator();
            modBus.post(new GatherDataEvent(generator));
            output.add("Data run: finished " + generator.m_123917_());
        }

        for (ModConfig config : ModLoadingContext.get().configs()) if (config.getType() == ModConfig.Type.SERVER) config.load();
        String world = client ? null : startServer(FMLPaths.GAMEDIR.get().resolve(System.getProperty("level-name", "world")), null);
        if (client) {
            minecraft.worldHost = new Minecraft.WorldHost() {
                @Override public IntegratedServer start(Path folder, WorldCreationUiState created) {
                    String started = startServer(folder, created);
                    output.add("Started the integrated server in " + folder + ", " + started + "; " + commandCount() + " commands");
                    return (IntegratedServer) server;
                }

                @Override public void stop(IntegratedServer stopped) { stopServer(); }
            };
            minecraft.m_91152_(new TitleScreen());
        }

        String[][] kinds = {{"blocks", "block"}, {"items", "item"}, {"block entity types", "block_entity_type"}, {"entities", "entity_type"},
            {"menus", "menu"}, {"sounds", "sound_event"}, {"creative tabs", "creative_mode_tab"}, {"recipe serializers", "recipe_serializer"},
            {"chunk generators", "worldgen/chunk_generator"}, {"biome sources", "worldgen/biome_source"}, {"features", "worldgen/feature"}};
        for (String[] kind : kinds) {
            Registry<?> registry = BuiltInRegistries.registry(ResourceKey.m_135788_(new ResourceLocation(kind[1])));
            counts.put(kind[0], (int) registry.m_6566_().stream().filter(id -> !id.m_135827_().equals("minecraft")).count());
        }
        if (server != null) counts.put("recipes", recipeCount);
        counts.put("network messages", NetworkRegistry.channels().stream().mapToInt(SimpleChannel::messageCount).sum());
        counts.put("game rules", new GameRules().m_46163_().m_128440_() - vanillaRules);
        counts.put("event listeners", ((EventBus) modBus).listenerCount() + ((EventBus) MinecraftForge.EVENT_BUS).listenerCount());
        if (server != null) counts.put("commands", commandCount());
        counts.put("game tests", GameTestRegistry.tests().size());
        counts.putAll(clientCounts);
        output.add(0, "Loaded " + modId + " (" + (client ? "client" : "dedicated server") + ") in " + FMLPaths.GAMEDIR.get() + (world == null ? "" : ", " + world) + "; registered:");
    }

    /**
     * Starts the server on the world in folder (the dedicated one at boot; on the client the integrated one, when a world is made or
     * loaded): its data, commands and levels (of the create-world screen's world type, rules and game mode when given, else of the
     * start's level type and seed), the starting and started events and one tick. Returns the level type and what the data held.
     */
    private String startServer(Path folder, WorldCreationUiState created) {
        server = minecraft != null ? new IntegratedServer(folder) : new MinecraftServer(folder, true);
        ServerLifecycleHooks.setCurrentServer(server);
        int tags = WorldLoader.loadData();
        List<Recipe<?>> recipes = new ArrayList<>();
        WorldLoader.read("recipes").forEach((id, json) -> recipes.add(RecipeManager.m_44045_(id, json)));
        server.m_129894_().m_44024_(recipes);
        recipeCount = recipes.size();
        int advancements = (int) WorldLoader.read("advancements").keySet().stream().filter(id -> server.m_129889_().m_136041_(id) != null).count();
        Map<ResourceLocation, ?> lootTables = WorldLoader.read("loot_tables");
        lootTables.keySet().forEach(server.m_278653_()::m_278676_);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_(), server.m_129892_().selection()));
        String levelType = created != null && created.worldType() != null ? created.worldType().f_267398_().m_203543_().orElseThrow().m_135782_().toString()
            : System.getProperty("level-type");
        if (levelType != null) WorldLoader.createLevels(server, new ResourceLocation(levelType), Long.getLong("level-seed", 0L));
        WorldLoader.createDataDimensions(server, Long.getLong("level-seed", 0L));
        if (created != null) {
            server.m_129783_().m_46469_().m_46176_(created.m_267721_(), server);
            ((PrimaryLevelData) server.m_129783_().m_6106_()).setHardcore(created.gameMode() == WorldCreationUiState.SelectedGameMode.HARDCORE);
        }
        console = new CommandSourceStack(message -> output.add(message.getString()), Vec3.f_82478_, server.m_129783_(), 4, "Server", Component.m_237113_("Server"), server, null);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.m_5705_(() -> true);
        return "level type " + (levelType == null ? "default" : levelType) + "; data: " + tags + " tags, " + recipes.size() + " recipes, " + advancements + " advancements, "
            + lootTables.size() + " loot tables";
    }

    private int commandCount() { return server.m_129892_().m_82094_().getRoot().getChildren().size(); }

    /** The server; on the client with no world loaded it first loads saves/<level-name> with the start's settings, as the first line that needs a world does. */
    private MinecraftServer world() {
        if (server == null) minecraft.loadWorld(System.getProperty("level-name", "world"), null);
        return server;
    }

    /** False once the client was asked to stop (as the game closes). */
    private boolean running() { return minecraft == null || minecraft.isRunning(); }

    private static void setup(IEventBus bus, ParallelDispatchEvent event) {
        bus.post(event);
        event.runEnqueuedWork();
    }

    private void client(IEventBus bus, String modId) {
        setup(bus, new FMLClientSetupEvent());
        keys = new ArrayList<>();
        bus.post(new RegisterKeyMappingsEvent(keys));
        overlays = new ArrayList<>();
        bus.post(new RegisterGuiOverlaysEvent(modId, overlays));
        List<PreparableReloadListener> reloadListeners = new ArrayList<>();
        bus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        int[] shaders = {0};
        bus.post(new RegisterShadersEvent(new ResourceProvider() { }) {
            @Override public void registerShader(ShaderInstance shader, java.util.function.Consumer<ShaderInstance> onLoaded) { shaders[0]++; super.registerShader(shader, onLoaded); }
        });
        bus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        bus.post(new EntityRenderersEvent.RegisterRenderers());
        Minecraft mc = Minecraft.m_91087_();
        mc.m_167973_().m_6213_(null);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(new BlockRenderDispatcher(), new ItemInHandRenderer(), mc.m_91304_(), mc.m_167973_());
        mc.m_91290_().m_6213_(context);
        bus.post(new EntityRenderersEvent.AddLayers(mc.m_91290_().playerRenderers(), context));
        clientCounts.put("entity renderers", mc.m_91290_().renderers().size());
        clientCounts.put("layer definitions", LayerDefinitions.EXTRA.size());
        clientCounts.put("key mappings", keys.size());
        clientCounts.put("gui overlays", overlays.size());
        clientCounts.put("menu screens", MenuScreens.count());
        clientCounts.put("shaders", shaders[0]);
        clientCounts.put("client reload listeners", reloadListeners.size());
    }

    /** The mod's classes: every class under the classpath root that holds META-INF/mods.toml but its mixins, loaded but not initialised. */
    private static List<Class<?>> modClasses(ClassLoader loader) throws Exception {
        URI toml = loader.getResource("META-INF/mods.toml").toURI();
        if (toml.getScheme().equals("jar")) try { FileSystems.newFileSystem(toml, Map.of()); } catch (FileSystemAlreadyExistsException ignored) { }
        Path root = Path.of(toml).getParent().getParent();
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (String file : (Iterable<String>) files.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class") && !n.endsWith("-info.class")).sorted()::iterator) {
                String name = file.substring(0, file.length() - 6).replace(root.getFileSystem().getSeparator(), ".");
                if (!MixinLaunch.isMixin(name)) out.add(Class.forName(name, false, loader));
            }
        }
        return out;
    }

    public Map<String, Integer> counts() { return counts; }

    public MinecraftServer server() { return world(); }

    /** Runs one console line, ticks the server, and returns what was sent back meanwhile. */
    public synchronized List<String> run(String line) {
        line = line.strip();
        int ticks = 1;
        KeyMapping pressed = null;
        if (line.startsWith("tick ")) ticks = Integer.parseInt(line.substring(5).strip());
        else if (minecraft != null && line.startsWith("click ")) click(line.substring(6).strip());
        else if (minecraft != null && line.equals("esc")) esc();
        else if (line.startsWith("as ") && line.indexOf(' ', 3) > 0)
            as(player(line.substring(3, line.indexOf(' ', 3))), line.substring(line.indexOf(' ', 3) + 1).strip());
        else if (line.equals("test") || line.startsWith("test ")) gameTests(line.substring(4).strip());
        else if (minecraft != null && line.startsWith("key ")) pressed = press(line.substring(4).strip());
        else if (line.startsWith("op ")) {
            ServerPlayer op = player(line.substring(3).strip());
            server.m_6846_().op(op.m_36316_());
            output.add("Made " + line.substring(3).strip() + " a server operator");
        } else if (!line.isEmpty() && !(minecraft != null && line.equals("screen"))) world().m_129892_().m_230957_(console, line);
        for (int i = 0; i < ticks && running(); i++) {
            if (minecraft != null) {
                clientTick();
                frame(new GuiGraphics(), new GuiGraphics());
            }
            if (server != null) {
                keepLoaded();
                server.m_5705_(() -> true);
            }
        }
        if (minecraft != null) shown(pressed, line.equals("screen") || line.startsWith("click "));
        return drain();
    }

    /** As the server's chunk map does: the chunks within view distance of each player are loaded (the client's render distance on its integrated server). */
    private void keepLoaded() {
        int r = minecraft != null ? minecraft.f_91066_.m_231984_().m_231551_() : server.m_6846_().m_11312_();
        for (ServerPlayer player : server.m_6846_().m_11314_())
            for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) player.m_284548_().m_6325_((player.m_146903_() >> 4) + x, (player.m_146907_() >> 4) + z);
    }

    /**
     * Runs the registered game tests whose name holds filter, one after another, as the game's test server does: each at a
     * position of its own in the overworld, on flat ground with the chunks around it loaded, the server and the test ticked
     * together until it succeeds, fails or reaches its time limit; then its entities and chunks are dropped.
     */
    private void gameTests(String filter) {
        ServerLevel level = world().m_129783_();
        int passed = 0, failed = 0;
        for (Map.Entry<String, Method> test : GameTestRegistry.tests().entrySet()) {
            if (!test.getKey().contains(filter)) continue;
            BlockPos origin = new BlockPos(4096 + 2048 * testSlot++, -61, 4096);
            ChunkPos centre = new ChunkPos(origin);
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int cx = centre.x - 8; cx <= centre.x + 8; cx++) for (int cz = centre.z - 8; cz <= centre.z + 8; cz++) {
                LevelChunk chunk = level.m_6325_(cx, cz);
                for (int x = cx * 16; x < cx * 16 + 16; x++) for (int z = cz * 16; z < cz * 16 + 16; z++) for (int y = -64; y <= -61; y++)
                    chunk.m_6978_(at.m_122178_(x, y, z), (y == -64 ? Blocks.f_50752_ : y == -61 ? Blocks.f_50440_ : Blocks.f_50493_).m_49966_(), false);
            }
            GameTest spec = test.getValue().getAnnotation(GameTest.class);
            int limit = spec.m_177042_() != 100 ? spec.m_177042_() : spec.timeoutTicks();
            GameTestHelper helper = new GameTestHelper(level, origin);
            try {
                test.getValue().setAccessible(true);
                test.getValue().invoke(null, helper);
                for (int tick = 0; tick < limit && !helper.isDone(); tick++) {
                    server.m_5705_(() -> true);
                    helper.tick();
                }
            } catch (InvocationTargetException e) {
                helper.fail(e.getCause());
            } catch (ReflectiveOperationException | RuntimeException | AssertionError e) {
                helper.fail(e);
            }
            Throwable failure = helper.failure();
            if (helper.isDone() && failure == null) passed++; else failed++;
            output.add(helper.isDone() && failure == null ? "PASS " + test.getKey() : "FAIL " + test.getKey() + ": "
                + (failure == null ? "timed out after " + limit + " ticks" : failure.getMessage() != null ? failure.getMessage() : failure.toString()));
            List<ServerPlayer> players = server.m_6846_().m_11314_();
            level.m_6249_(null, new AABB(origin).m_82377_(1024, 512, 1024), e -> !players.contains(e)).forEach(Entity::m_146870_);
            server.m_5705_(() -> true);
            for (int cx = centre.x - 64; cx <= centre.x + 64; cx++) for (int cz = centre.z - 64; cz <= centre.z + 64; cz++) level.m_7726_().unload(new ChunkPos(cx, cz));
        }
        output.add("Game tests: " + passed + " passed, " + failed + " failed");
    }

    /** The named player, who joins on first use and, once dead, respawns on the next line for it (the played one's inventory menu synced to the client again). */
    private ServerPlayer player(String name) {
        ServerPlayer player = world().m_6846_().m_11255_(name);
        if (player == null) server.m_6846_().join(player = new ConsolePlayer(server, name, output));
        else if (player.m_21224_()) {
            player = server.m_6846_().respawn(player, new ConsolePlayer(server, name, output));
            if (name.equals(played)) player.f_36095_.m_150416_(minecraft.f_91074_.f_108617_.menuSynchronizer());
        }
        return player;
    }

    /** Stops the server as at the end of the console (on the client, leaving its world): stopping event, players leave, everything saved. */
    public synchronized List<String> stop() {
        if (minecraft != null && minecraft.m_91092_() != null) minecraft.disconnect();
        else if (minecraft == null) stopServer();
        return drain();
    }

    private void stopServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) server.m_6846_().leave(player);
        server.close();
        if (minecraft != null) output.add("Stopped the integrated server; saved in " + server.m_129843_(LevelResource.f_78182_));
        server = null;
        console = null;
        played = null;
    }

    private List<String> drain() {
        synchronized (output) {
            List<String> out = new ArrayList<>(output);
            output.clear();
            return out;
        }
    }

    /** A player's command line; on the client the first player named is the one it plays (its inventory menu synced to the client), whose lines go through the client commands first. */
    private void as(ServerPlayer player, String command) {
        if (minecraft != null && played == null) {
            played = player.m_36316_().getName();
            ClientPacketListener connection = new ClientPacketListener(() -> server.m_6846_().m_11255_(played));
            ClientLevel level = new ClientLevel(connection);
            minecraft.m_91156_(level, new LocalPlayer(level, new GameProfile(player.m_20148_(), played), connection, new ClientRecipeBook()));
            player.f_36095_.m_150416_(connection.menuSynchronizer());
            for (SimpleChannel channel : NetworkRegistry.channels()) channel.setLocalSender(() -> server.m_6846_().m_11255_(played));
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        }
        String text = command.startsWith("/") ? command.substring(1) : command;
        if (!player.m_36316_().getName().equals(played) || clientCommands.parse(text, player.m_20203_()).getContext().getNodes().isEmpty())
            server.m_129892_().m_230957_(player.m_20203_(), command);
        else try {
            clientCommands.execute(text, player.m_20203_());
        } catch (CommandSyntaxException e) {
            player.m_20203_().m_81352_(Component.m_237113_(e.getMessage()));
        }
    }

    /** Presses the named key mapping as the keyboard does: the open screen gets the key, else the mapping is held and clicked; then the key event. */
    private KeyMapping press(String name) {
        KeyMapping key = keys.stream().filter(k -> k.getName().equals(name)).findFirst().orElse(null);
        if (key == null) output.add("No key mapping " + name);
        else if (minecraft.f_91080_ != null) screenKey(key.getKey().value());
        else {
            key.m_7249_(true);
            KeyMapping.m_90835_(key.getKey());
        }
        if (key != null) MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key.getKey().value(), 0, GLFW.GLFW_PRESS, 0));
        return key;
    }

    /**
     * One client tick: the played player's turn and held keys go to the server, then it takes the server player's
     * inventory and state as the server syncs them, then the tick events around the open screen's tick.
     */
    private void clientTick() {
        ServerPlayer player = played == null ? null : server.m_6846_().m_11255_(played);
        LocalPlayer local = minecraft.f_91074_;
        if (player != null && local != null) {
            local.sendInput(minecraft.f_91066_);
            Inventory from = player.m_150109_(), to = local.m_150109_();
            for (int i = 0; i < from.m_6643_(); i++) if (!ItemStack.m_41728_(from.m_8020_(i), to.m_8020_(i))) to.m_6836_(i, from.m_8020_(i).m_41777_());
            to.f_35977_ = from.f_35977_;
            local.follow(player);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * After a client line: the pressed key is released and what the client added to the chat is printed; when the screen changed (or asked, or
     * after a click), prints its class and the text it draws, or the HUD overlays' text.
     */
    private void shown(KeyMapping pressed, boolean asked) {
        if (pressed != null) {
            pressed.m_7249_(false);
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(pressed.getKey().value(), 0, GLFW.GLFW_RELEASE, 0));
        }
        List<Component> chat = minecraft.f_91065_.m_93076_().messages();
        for (; chatShown < chat.size(); chatShown++) output.add("[chat] " + chat.get(chatShown).getString());
        Screen screen = minecraft.f_91080_;
        if (screen == shown && !asked) return;
        shown = screen;
        List<String> text = new ArrayList<>();
        GuiGraphics frame = new GuiGraphics() {
            @Override public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) {
                if (s != null && !s.isBlank()) text.add(s);
                return super.m_280056_(font, s, x, y, color, shadow);
            }

            @Override public int m_280649_(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) {
                StringBuilder chars = new StringBuilder();
                s.m_13731_((index, style, c) -> {
                    chars.appendCodePoint(c);
                    return true;
                });
                if (!chars.toString().isBlank()) text.add(chars.toString());
                return super.m_280649_(font, s, x, y, color, shadow);
            }
        };
        if (screen != null) frame(new GuiGraphics(), frame);
        else frame(frame, new GuiGraphics());
        output.add(screen == null ? "No screen open; the HUD draws:" : "Screen " + screen.getClass().getSimpleName() + " draws:");
        text.forEach(s -> output.add("  " + s));
    }

    /**
     * One frame as Forge's client draws it (what is drawn is discarded unless the graphics keep it): in a world the HUD into hud, inside
     * RenderGuiEvent.Pre/Post and each overlay's events; then the open screen into screenGraphics, inside ScreenEvent.Render.Pre/Post.
     */
    private void frame(GuiGraphics hud, GuiGraphics screenGraphics) {
        if (minecraft.f_91073_ != null && !MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(minecraft.m_91268_(), hud, 0F))) {
            for (NamedGuiOverlay overlay : Stream.concat(Stream.of(VanillaGuiOverlay.values()).map(VanillaGuiOverlay::type), overlays.stream()).toList())
                if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(minecraft.m_91268_(), hud, 0F, overlay))) {
                    overlay.overlay().render(new ForgeGui(minecraft), hud, 0F, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
                    MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(minecraft.m_91268_(), hud, 0F, overlay));
                }
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(minecraft.m_91268_(), hud, 0F));
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, screenGraphics))) screen.m_88315_(screenGraphics, 0, 0, 0F);
        if (screen != null) MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, screenGraphics));
    }

    /** The open screen gets a key as from the keyboard: Forge's pre-key event, then (unless cancelled) the screen's key press. */
    private void screenKey(int key) {
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(minecraft.f_91080_))) minecraft.f_91080_.m_7933_(key, 0, 0);
    }

    /** Escape as the keyboard presses it: the open screen gets the key (most close), or in a world with no screen open the pause screen opens. */
    private void esc() {
        if (minecraft.f_91080_ != null) screenKey(GLFW.GLFW_KEY_ESCAPE);
        else if (minecraft.f_91073_ != null) minecraft.pauseGame(false);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0));
    }

    /** Clicks the open screen's first widget whose text starts with label as the mouse does at its centre: Forge's pre-click event, press, then release. */
    private void click(String label) {
        Screen screen = minecraft.f_91080_;
        AbstractWidget widget = screen == null ? null : screen.m_6702_().stream().filter(w -> w instanceof AbstractWidget b && b.m_6035_().getString().startsWith(label))
            .map(AbstractWidget.class::cast).findFirst().orElse(null);
        if (widget == null) {
            output.add("No widget " + label + (screen == null ? ": no screen open" : " on " + screen.getClass().getSimpleName()));
            return;
        }
        double x = widget.m_252754_() + widget.m_5711_() / 2.0, y = widget.m_252907_() + widget.m_93694_() / 2.0;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen))) screen.m_6375_(x, y, 0);
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_6348_(x, y, 0);
    }

    /** A player typed in at the console; what is sent to it is printed with its name. */
    private static final class ConsolePlayer extends ServerPlayer {
        private final List<String> output;

        ConsolePlayer(MinecraftServer server, String name, List<String> output) {
            super(server, server.m_129783_(), new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
            this.output = output;
            this.f_8906_ = new ServerGamePacketListenerImpl(server, new Connection(PacketFlow.SERVERBOUND), this) {
                // What the server sends reaches the client that plays this player (no transport here).
                @Override public void m_243119_(Packet<?> packet, PacketSendListener listener) {
                    if (m_36316_().getName().equals(started.played)) started.minecraft.f_91074_.f_108617_.handle(packet);
                }
            };
            ServerLevel level = server.m_129783_();
            m_6034_(level.m_220360_().m_123341_() + 0.5, level.m_220360_().m_123342_(), level.m_220360_().m_123343_() + 0.5);
        }

        @Override public void m_213846_(Component message) { output.add("[" + m_36316_().getName() + "] " + message.getString()); }

        @Override public void m_5661_(Component message, boolean actionBar) { m_213846_(message); }

        /**
         * To the client that plays it: the open screen (a menu the stand-in gives no type to opens nothing there), then
         * the menu's full state and its changes.
         */
        @Override protected void sendOpenScreen(AbstractContainerMenu menu, Component title, byte[] extraData) {
            if (!m_36316_().getName().equals(started.played)) return;
            ClientPacketListener client = started.minecraft.f_91074_.f_108617_;
            MenuType<?> type;
            try {
                type = menu.m_6772_();
            } catch (UnsupportedOperationException e) {
                type = null;
            }
            client.openScreen(menu.f_38840_, type, title, extraData);
            menu.m_150416_(client.menuSynchronizer());
        }

        /** To the client that plays it: the merchant's offers for the menu it opened. */
        @Override public void m_7662_(int containerId, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {
            if (m_36316_().getName().equals(started.played))
                started.minecraft.f_91074_.f_108617_.merchantOffers(containerId, offers, level, xp, showProgress, canRestock);
        }
    }
}
