// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Named tags; reads of a missing key or a key of another kind give the kind's empty value. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * Keys stay in insertion order here, but Minecraft backs a compound with a hash map, so its
     * key iteration and write order do not follow insertion.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    Map<String, Tag> entries() { return tags; }

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    @Override public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    public Set<String> m_128431_() { return tags.keySet(); }

    public int m_128440_() { return tags.size(); }

    public boolean m_128456_() { return tags.isEmpty(); }

    public Tag m_128365_(String key, Tag value) { if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key); return tags.put(key, value); }

    public Tag put(String key, Tag value) { return m_128365_(key, value); }

    public void m_128344_(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }

    public void m_128376_(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }

    public void m_128405_(String key, int v) { tags.put(key, IntTag.valueOf(v)); }

    public void putInt(String key, int v) { m_128405_(key, v); }

    public void m_128356_(String key, long v) { tags.put(key, LongTag.valueOf(v)); }

    public void m_128350_(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }

    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }

    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }

    public void putString(String key, String v) { m_128359_(key, v); }

    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }

    public void putBoolean(String key, boolean v) { m_128379_(key, v); }

    public void m_128382_(String key, byte[] v) { tags.put(key, new ArrayTags.Bytes(v)); }

    public void m_128385_(String key, int[] v) { tags.put(key, new ArrayTags.Ints(v)); }

    public void m_128388_(String key, long[] v) { tags.put(key, new ArrayTags.Longs(v)); }

    public void m_128362_(String key, UUID id) { m_128385_(key, NbtUtils.uuidInts(id)); }

    public void putUUID(String key, UUID id) { m_128362_(key, id); }

    public boolean m_128403_(String key) { return tags.get(key) instanceof ArrayTags.Ints a && a.v().length == 4; }

    public boolean hasUUID(String key) { return m_128403_(key); }

    /** Throws when the key holds no UUID, as a missing UUID is an error for callers. */
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof ArrayTags.Ints a) || a.v().length != 4) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4, but found " + tags.get(key));
        return NbtUtils.uuidOf(a.v());
    }

    public UUID getUUID(String key) { return m_128342_(key); }

    public Tag m_128423_(String key) { return tags.get(key); }

    private byte kind(String key) { Tag t = tags.get(key); return t == null ? 0 : t.m_7060_(); }

    public boolean m_128441_(String key) { return tags.containsKey(key); }

    public boolean m_128425_(String key, int type) {
        int id = kind(key);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    public byte m_128445_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7063_(); }

    public short m_128448_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7053_(); }

    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7047_(); }

    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7046_(); }

    public float m_128457_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7057_(); }

    public double m_128459_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7061_(); }

    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }

    public String getString(String key) { return m_128461_(key); }

    public byte[] m_128463_(String key) { return tags.get(key) instanceof ArrayTags.Bytes a ? a.v() : new byte[0]; }

    public int[] m_128465_(String key) { return tags.get(key) instanceof ArrayTags.Ints a ? a.v() : new int[0]; }

    public long[] m_128467_(String key) { return tags.get(key) instanceof ArrayTags.Longs a ? a.v() : new long[0]; }

    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public CompoundTag getCompound(String key) { return m_128469_(key); }

    /** The list under the key if its elements are of the given kind (an empty stored list always matches). */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    public ListTag getList(String key, int type) { return m_128437_(key, type); }

    public void m_128473_(String key) { tags.remove(key); }

    /** Copies the other tag's entries in; nested compounds merge instead of being replaced. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(e.getKey(), e.getValue().m_6426_());
        }
        return this;
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        // Keys print in map order here, where Minecraft's text form sorts them before printing.
        return tags.entrySet().stream().map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : StringTag.quote(e.getKey())) + ":" + e.getValue())
            .collect(Collectors.joining(",", "{", "}"));
    }
}
