// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The client: its options, window, renderers and current screen, player and level, and its
 * single-player worlds (saves/&lt;name&gt; under the game folder, each run by an integrated server
 * that the host starts and stops). There is no game loop here: tasks run at once, the frame time
 * is 0 and nothing is drawn.
 */
public class Minecraft {
    /** The host's part of single-player: it starts the integrated server of a world folder (a new world made with created's choices, or null) and stops it. */
    public interface WorldHost {
        IntegratedServer start(Path folder, WorldCreationUiState created);

        void stop(IntegratedServer server);
    }

    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;
    public final File f_91069_;
    public final Options f_91066_;
    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new Gui();
    public final GameRenderer f_91063_ = new GameRenderer();
    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public ClientLevel f_91073_;
    public ClientLevel level;
    public Screen f_91080_;
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget;
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(entityModels);
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager,
            new BlockEntityWithoutLevelRenderer(blockEntityRenderDispatcher, entityModels));
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private IntegratedServer singleplayerServer;
    private boolean running = true;
    public WorldHost worldHost;

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        this.f_91066_ = new Options(gameDirectory);
        this.mainRenderTarget = new TextureTarget(window.m_85441_(), window.m_85442_(), true, f_91002_);
        instance = this;
    }

    public static Minecraft m_91087_() {
        if (instance == null) new Minecraft(new File(System.getProperty("user.dir", ".")));
        return instance;
    }

    /** Sets the player and level the client shows (both the SRG and the named fields). */
    public void m_91156_(ClientLevel level, LocalPlayer player) {
        this.f_91073_ = level;
        this.level = level;
        this.f_91074_ = player;
        this.player = player;
        this.f_91072_ = player == null ? null : new MultiPlayerGameMode(this);
    }

    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (old != null && screen != old) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public void setScreen(Screen screen) {
        m_91152_(screen);
    }

    public void execute(Runnable task) {
        task.run();
    }

    public void m_5741_() {
        window.m_85378_(window.m_85385_(f_91066_.m_231928_().m_231551_(), false));
        mainRenderTarget.m_83941_(window.m_85441_(), window.m_85442_(), f_91002_);
        if (f_91080_ != null) f_91080_.m_6574_(this, window.m_85445_(), window.m_85446_());
    }

    public boolean m_91104_() {
        return singleplayerServer != null && f_91080_ != null && f_91080_.m_7043_();
    }

    public float m_91296_() {
        return 0.0F;
    }

    public void m_91395_() {
        running = false;
    }

    /** False once the client was asked to stop. */
    public boolean isRunning() {
        return running;
    }

    /** Escape in a world with no screen open: the pause screen (its menu unless pauseOnly). */
    public void pauseGame(boolean pauseOnly) {
        if (f_91080_ == null) m_91152_(new PauseScreen(!pauseOnly));
    }

    private Path savesDir() {
        return f_91069_.toPath().resolve("saves");
    }

    /** True when saves/ holds a world folder. */
    public boolean hasSavedWorlds() {
        try (var worlds = Files.list(savesDir())) {
            return worlds.anyMatch(Files::isDirectory);
        } catch (IOException e) {
            return false;
        }
    }

    /** Makes a new world from the create-world screen's choices in a free saves/ folder named after it (" (2)"... when taken), and enters it. */
    public void createWorld(WorldCreationUiState created) {
        String name = created.name();
        for (int n = 2; Files.exists(savesDir().resolve(name)); n++) name = created.name() + " (" + n + ")";
        loadWorld(name, created);
    }

    /** Enters the world in saves/&lt;name&gt; (made when created is given or the folder is new): its integrated server starts and no screen is open. */
    public void loadWorld(String name, WorldCreationUiState created) {
        singleplayerServer = worldHost.start(savesDir().resolve(name), created);
        m_91152_(null);
    }

    /** Save and Quit: the client leaves its world (the logging-out event), the integrated server stops and saves, and the title screen opens. */
    public void disconnect() {
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        m_91156_(null, null);
        IntegratedServer server = singleplayerServer;
        singleplayerServer = null;
        if (server != null) worldHost.stop(server);
        m_91152_(new TitleScreen());
    }

    public Overlay m_91265_() {
        return null;
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public SkinManager m_91109_() {
        return skinManager;
    }

    public MobEffectTextureManager m_91306_() {
        return mobEffectTextures;
    }
}
