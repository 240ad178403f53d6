// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.world.entity.HumanoidArm;

import org.lwjgl.glfw.GLFW;

/** The client's option values and key bindings, read from options.txt at start; save writes them there. */
public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String INVENTORY = "key.categories.inventory";
    public final KeyMapping f_92085_ = key("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping f_92086_ = key("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping f_92087_ = key("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping f_92088_ = key("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping f_92089_ = key("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping f_92090_ = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping f_92093_ = key("key.swapOffhand", GLFW.GLFW_KEY_F, INVENTORY);
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    public boolean f_92062_;
    public boolean f_92126_ = true;
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("guiScale", 0);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("mouseSensitivity", 0.5D);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>("simulationDistance", 12);
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>("mainHand", HumanoidArm.RIGHT);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator =
            new OptionInstance<>("attackIndicator", AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("bobView", true);
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);
    private final File file;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options(File gameDirectory) {
        this.file = new File(gameDirectory, "options.txt");
        for (int i = 0; i < 9; i++) f_92056_[i] = key("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, INVENTORY);
        // As the game starts, the values saved in options.txt are taken.
        if (file.exists()) try {
            // Only the eight values above are read back from the file; key bindings saved in it
            // are not applied, unlike the game's load.
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) for (OptionInstance<?> option : values()) option.read(line);
        } catch (IOException ignored) {
            // An unreadable file leaves the defaults.
        }
    }

    private List<OptionInstance<?>> values() {
        return List.of(guiScale, sensitivity, renderDistance, simulationDistance, mainHand, attackIndicator, bobView, fov);
    }

    private static KeyMapping key(String name, int code, String category) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, code, category);
    }

    public OptionInstance<Integer> m_231928_() {
        return guiScale;
    }

    public OptionInstance<Double> m_231964_() {
        return sensitivity;
    }

    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }

    public OptionInstance<Integer> m_232001_() {
        return simulationDistance;
    }

    public OptionInstance<HumanoidArm> m_232107_() {
        return mainHand;
    }

    public OptionInstance<AttackIndicatorStatus> m_232120_() {
        return attackIndicator;
    }

    public OptionInstance<Boolean> m_231830_() {
        return bobView;
    }

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    /**
     * Only the eight option values and two flags are written here, with no key bindings, whereas
     * the game's save also writes each key binding and its other options.
     */
    public void m_92172_() {
        List<String> lines = new ArrayList<>();
        for (OptionInstance<?> option : values()) {
            lines.add(option.toString());
        }
        lines.add("hideGui:" + f_92062_);
        lines.add("pauseOnLostFocus:" + f_92126_);
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // As in the game, a failed save leaves the options in memory unchanged.
        }
    }
}
