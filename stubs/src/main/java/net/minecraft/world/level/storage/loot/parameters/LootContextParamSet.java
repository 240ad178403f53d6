// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

// The parameters a kind of loot roll must be given.
public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;

    public LootContextParamSet(Set<LootContextParam<?>> required) { this.required = required; }

    public Set<LootContextParam<?>> m_81394_() { return required; }
}
