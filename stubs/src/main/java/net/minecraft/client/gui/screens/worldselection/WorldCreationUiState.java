// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.WorldLoader;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * What the create-world screen will create: its name, game mode, game rules and world type. The world types are the
 * data's world presets (read when the screen opens): those tagged minecraft:normal, then the others.
 */
public class WorldCreationUiState {
    private final List<WorldTypeEntry> normalPresets = new ArrayList<>();
    private final List<WorldTypeEntry> altPresets = new ArrayList<>();
    private GameRules gameRules = new GameRules();
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private WorldTypeEntry worldType;

    public WorldCreationUiState() {
        WorldLoader.loadData();
        Registry<WorldPreset> presets = BuiltInRegistries.registry(Registries.f_256729_);
        TagKey<WorldPreset> normal = new TagKey<>(Registries.f_256729_, new ResourceLocation("normal"));
        for (var preset : presets.m_6579_())
            (presets.tagged(normal, preset.getValue()) ? normalPresets : altPresets).add(new WorldTypeEntry(presets.m_246971_(preset.getKey())));
    }

    public String name() {
        return "New World";
    }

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

    /** The chosen world type, or null for the host's default. */
    public WorldTypeEntry worldType() {
        return worldType;
    }

    public void m_267576_(WorldTypeEntry type) {
        this.worldType = type;
    }

    public SelectedGameMode gameMode() {
        return gameMode;
    }

    public void m_267616_(SelectedGameMode mode) {
        this.gameMode = mode;
    }

    public enum SelectedGameMode { SURVIVAL, HARDCORE, CREATIVE }

    public record WorldTypeEntry(Holder<WorldPreset> f_267398_) {
    }
}
