// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

// Loot tables by id, read from the classpath's data folders on first use; a missing table is the empty one.
public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    public LootTable m_278676_(ResourceLocation id) {
        return tables.computeIfAbsent(id, key -> {
            String path = "/data/" + key.m_135827_() + "/" + LootDataType.f_278413_.m_278763_() + "/" + key.m_135815_() + ".json";
            try (InputStream in = LootDataManager.class.getResourceAsStream(path)) {
                if (in == null) return LootTable.f_79105_;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                return LootTable.parse(key, json);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <T> T m_278667_(LootDataId<T> id) {
        if (id.f_278383_() != LootDataType.f_278413_) return null;
        return (T) m_278676_(id.f_278500_());
    }
}
