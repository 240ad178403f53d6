// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    // Subclasses override one of the two save methods.
    public CompoundTag m_7176_(CompoundTag tag) { return save(tag); }
    public CompoundTag save(CompoundTag tag) { return tag; }

    public void m_77762_() { m_77760_(true); }
    public void setDirty() { m_77762_(); }
    public void m_77760_(boolean dirty) { this.dirty = dirty; }

    // Writes {data: ..., DataVersion} to the file when dirty.
    public void m_77757_(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        m_77760_(false);
    }
}
