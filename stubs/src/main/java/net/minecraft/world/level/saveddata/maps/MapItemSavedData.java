// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

// A map item's picture: 128x128 colour indices around a centre, at a scale, maybe locked.
public class MapItemSavedData extends SavedData {
    public final int f_77885_;
    public final int f_77886_;
    public final ResourceKey<Level> f_77887_;
    public final byte f_77890_;
    public byte[] f_77891_ = new byte[16384];
    public final boolean f_77892_;
    private final boolean trackingPosition, unlimitedTracking;

    private MapItemSavedData(int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking, boolean locked, ResourceKey<Level> dimension) {
        f_77885_ = x; f_77886_ = z; f_77890_ = scale; f_77892_ = locked; f_77887_ = dimension;
        this.trackingPosition = trackingPosition; this.unlimitedTracking = unlimitedTracking;
    }

    // A new map centred on the map-grid cell holding (x, z) at this scale.
    public static MapItemSavedData m_164780_(double x, double z, byte scale, boolean trackingPosition, boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int cx = (int) Math.floor((x + 64.0) / size) * size + size / 2 - 64;
        int cz = (int) Math.floor((z + 64.0) / size) * size + size / 2 - 64;
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128359_("dimension", f_77887_.m_135782_().toString());
        tag.m_128405_("xCenter", f_77885_);
        tag.m_128405_("zCenter", f_77886_);
        tag.m_128344_("scale", f_77890_);
        // Banner and frame markers are not written here; Minecraft saves them next to the colours.
        tag.m_128382_("colors", f_77891_);
        tag.m_128379_("trackingPosition", trackingPosition);
        tag.m_128379_("unlimitedTracking", unlimitedTracking);
        tag.m_128379_("locked", f_77892_);
        return tag;
    }

    public MapItemSavedData locked() {
        MapItemSavedData copy = new MapItemSavedData(f_77885_, f_77886_, f_77890_, trackingPosition, unlimitedTracking, true, f_77887_);
        // Only the colours are copied into the locked map; Minecraft also copies its markers.
        copy.f_77891_ = f_77891_.clone();
        copy.m_77762_();
        return copy;
    }

    public MapItemSavedData scaled(int steps) {
        return m_164780_(f_77885_, f_77886_, (byte) Math.max(0, Math.min(4, f_77890_ + steps)), trackingPosition, unlimitedTracking, f_77887_);
    }

    public boolean m_164803_(int x, int z, byte color) {
        byte old = f_77891_[x + z * 128];
        if (old == color) return false;
        f_77891_[x + z * 128] = color;
        // This only marks the data dirty; Minecraft also flags the changed pixel so players
        // holding the map receive it.
        m_77762_();
        return true;
    }
}
