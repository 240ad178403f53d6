// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The NBT format for codecs and dynamics. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();

    protected NbtOps() {
    }

    @Override public Tag empty() { return EndTag.INSTANCE; }

    /**
     * Chooses the kind by boxed type, so 5 gives an IntTag, where Minecraft's createNumeric always
     * makes a DoubleTag.
     */
    @Override public Tag createNumeric(Number v) {
        if (v instanceof Integer i) return IntTag.valueOf(i);
        if (v instanceof Long l) return LongTag.valueOf(l);
        if (v instanceof Float f) return FloatTag.valueOf(f);
        if (v instanceof Byte b) return ByteTag.valueOf(b);
        if (v instanceof Short s) return ShortTag.valueOf(s);
        return DoubleTag.valueOf(v.doubleValue());
    }

    @Override public Tag createString(String value) { return StringTag.m_129297_(value); }

    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf((byte) (value ? 1 : 0)); }

    /** A list of one kind of tag; mixed kinds are wrapped in compounds under "". */
    @Override public Tag createList(Stream<Tag> values) {
        // Minecraft 1.20.1 makes a byte, int or long array tag when the first element is that
        // kind, and it throws on mixed kinds instead of wrapping them.
        List<Tag> all = values.toList();
        boolean mixed = all.stream().map(Tag::m_7060_).distinct().count() > 1;
        List<Tag> out = new ArrayList<>();
        for (Tag t : all) {
            if (!mixed) out.add(t);
            else {
                CompoundTag wrap = new CompoundTag();
                wrap.m_128365_("", t);
                out.add(wrap);
            }
        }
        return new ListTag(out, out.isEmpty() ? 0 : out.get(0).m_7060_());
    }

    @Override public Tag createMap(Map<String, Tag> entries) { return new CompoundTag(new LinkedHashMap<>(entries)); }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.m_8103_()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.m_7916_()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Boolean> getBooleanValue(Tag input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof CollectionTag<?> c ? DataResult.success(c.stream().map(t -> (Tag) t)) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag c ? DataResult.success(new LinkedHashMap<>(c.entries())) : DataResult.error(() -> "Not a map: " + input);
    }

    @Override public String toString() { return "NBT"; }
}
