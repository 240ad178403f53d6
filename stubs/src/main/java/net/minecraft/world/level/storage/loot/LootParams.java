// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

// What a loot roll is given: its level and parameters.
public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) { this.level = level; this.params = Map.copyOf(params); }

    public ServerLevel m_287258_() { return level; }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }

        public <T> Builder m_287286_(LootContextParam<T> param, T value) { params.put(param, value); return this; }

        public LootParams m_287235_(LootContextParamSet set) {
            // Only required parameters are checked, and only the first missing one is named.
            // Minecraft also rejects parameters outside the set's allowed ones.
            for (LootContextParam<?> required : set.m_81394_())
                if (!params.containsKey(required)) throw new IllegalArgumentException("Missing required parameters: " + required);
            return new LootParams(level, params);
        }
    }
}
