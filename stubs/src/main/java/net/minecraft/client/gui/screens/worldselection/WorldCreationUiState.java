// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** What the create-world screen will create: game mode, game rules and world type. */
public class WorldCreationUiState {
    private final List<WorldTypeEntry> normalPresets = new ArrayList<>();
    private final List<WorldTypeEntry> altPresets = new ArrayList<>();
    private GameRules gameRules = new GameRules();
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private WorldTypeEntry worldType;

    public List<WorldTypeEntry> m_267815_() {
        return normalPresets;
    }

    public List<WorldTypeEntry> m_267674_() {
        return altPresets;
    }

    public GameRules m_267721_() {
        return gameRules;
    }

    public void m_267656_(GameRules rules) {
        this.gameRules = rules;
    }

    public void m_267576_(WorldTypeEntry type) {
        this.worldType = type;
    }

    public void m_267616_(SelectedGameMode mode) {
        this.gameMode = mode;
    }

    public enum SelectedGameMode { SURVIVAL, HARDCORE, CREATIVE }

    public record WorldTypeEntry(Holder<WorldPreset> f_267398_) {
    }
}
