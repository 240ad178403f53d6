// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

// Saved data of one level by name, read from <dir>/<name>.dat on first use and written back by save().
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data == null && cache.containsKey(name)) return null;
        if (data == null) {
            File file = file(name);
            // A missing file is not cached, so it is looked for again on every call; Minecraft
            // caches the miss as null.
            if (file.exists()) {
                try {
                    data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
                } catch (IOException e) {
                    // A read error throws here, where Minecraft logs it and returns null.
                    throw new UncheckedIOException(e);
                }
                cache.put(name, data);
            }
        }
        return (T) data;
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data != null) return data;
        T made = create.get();
        m_164855_(name, made);
        return made;
    }
    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) { return m_164861_(load, create, name); }

    public void m_164855_(String name, SavedData data) { cache.put(name, data); }
    public void set(String name, SavedData data) { m_164855_(name, data); }

    public void m_78151_() { cache.forEach((name, data) -> { if (data != null) data.m_77757_(file(name)); }); }
}
