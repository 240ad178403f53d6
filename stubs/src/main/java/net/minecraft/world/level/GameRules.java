// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import com.mojang.serialization.Dynamic;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

// Named rules with typed values; every registered rule has a value in each GameRules set.
public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();
    public static final Key<BooleanValue> f_46131_ = m_46189_("doFireTick", Category.UPDATES, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46132_ = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46133_ = m_46189_("keepInventory", Category.PLAYER, BooleanValue.m_46250_(false));
    public static final Key<BooleanValue> f_46139_ = m_46189_("naturalRegeneration", Category.PLAYER, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46150_ = m_46189_("doWeatherCycle", Category.UPDATES, BooleanValue.m_46250_(true));
    public static final Key<IntegerValue> f_151486_ = m_46189_("playersSleepingPercentage", Category.PLAYER, IntegerValue.m_46312_(100));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() { TYPES.forEach((key, type) -> rules.put(key, type.m_46352_())); }

    // Rules read back from the tag m_46163_ writes (one string per rule name); missing rules keep their default.
    public GameRules(Dynamic<?> dynamic) {
        this();
        // Only a Dynamic whose value is a CompoundTag is read here; Minecraft reads each rule
        // through the Dynamic, whatever its format.
        if (dynamic.getValue() instanceof CompoundTag tag) rules.forEach((key, rule) -> {
            if (tag.m_128441_(key.m_46328_())) rule.m_7377_(tag.m_128461_(key.m_46328_()));
        });
    }

    public static synchronized <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        Value<?> rule = rules.get(key);
        // A rule registered after this set was built gets its default on first read; Minecraft's
        // set would find no value for it.
        if (rule == null && TYPES.containsKey(key)) rules.put(key, rule = TYPES.get(key).m_46352_());
        return (T) rule;
    }
    public <T extends Value<T>> T getRule(Key<T> key) { return m_46170_(key); }
    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }
    public boolean getBoolean(Key<BooleanValue> key) { return m_46207_(key); }
    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); }

    public CompoundTag m_46163_() {
        CompoundTag tag = new CompoundTag();
        rules.forEach((key, rule) -> tag.m_128359_(key.m_46328_(), rule.m_5831_()));
        return tag;
    }

    public GameRules m_46202_() {
        GameRules copy = new GameRules();
        rules.forEach((key, rule) -> copy.rules.get(key).m_7377_(rule.m_5831_()));
        return copy;
    }
    public GameRules copy() { return m_46202_(); }

    // Takes every value of other; changed rules run their callbacks.
    public void m_46176_(GameRules other, MinecraftServer server) {
        for (Key<?> key : TYPES.keySet()) setFrom(key, other, server);
    }

    public void assignFrom(GameRules other, MinecraftServer server) { m_46176_(other, server); }

    @SuppressWarnings("unchecked")
    private <T extends Value<T>> void setFrom(Key<?> key, GameRules other, MinecraftServer server) {
        m_46170_((Key<T>) key).m_5614_(other.m_46170_((Key<T>) key), server);
    }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) { this.id = id; this.category = category; }

        public String m_46328_() { return id; }
        @Override public boolean equals(Object o) { return o instanceof Key<?> k && k.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        final BiConsumer<MinecraftServer, T> callback;

        Type(Function<Type<T>, T> constructor, BiConsumer<MinecraftServer, T> callback) { this.constructor = constructor; this.callback = callback; }

        public T m_46352_() { return constructor.apply(this); }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> f_46360_;

        protected Value(Type<T> type) { f_46360_ = type; }

        @SuppressWarnings("unchecked")
        protected void m_46368_(MinecraftServer server) { if (server != null) f_46360_.callback.accept(server, (T) this); }

        public abstract String m_5831_();
        protected abstract void m_7377_(String text);
        protected abstract void m_5614_(T value, MinecraftServer server);
        @Override public String toString() { return m_5831_(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(Type<BooleanValue> type, boolean value) { super(type); this.value = value; }

        public static Type<BooleanValue> m_46252_(boolean value, BiConsumer<MinecraftServer, BooleanValue> callback) {
            return new Type<>(type -> new BooleanValue(type, value), callback);
        }
        public static Type<BooleanValue> m_46250_(boolean value) { return m_46252_(value, (server, rule) -> {}); }

        public boolean m_46223_() { return value; }
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; m_46368_(server); }
        public void set(boolean value, MinecraftServer server) { m_46246_(value, server); }

        @Override public String m_5831_() { return Boolean.toString(value); }
        @Override protected void m_7377_(String text) { value = Boolean.parseBoolean(text); }
        @Override protected void m_5614_(BooleanValue other, MinecraftServer server) { m_46246_(other.value, server); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(Type<IntegerValue> type, int value) { super(type); this.value = value; }

        public static Type<IntegerValue> m_46294_(int value, BiConsumer<MinecraftServer, IntegerValue> callback) {
            return new Type<>(type -> new IntegerValue(type, value), callback);
        }
        public static Type<IntegerValue> m_46312_(int value) { return m_46294_(value, (server, rule) -> {}); }

        public int m_46288_() { return value; }
        public void m_151489_(int value, MinecraftServer server) { this.value = value; m_46368_(server); }
        public void set(int value, MinecraftServer server) { m_151489_(value, server); }

        @Override public String m_5831_() { return Integer.toString(value); }
        @Override protected void m_7377_(String text) {
            // Text that is not a number keeps the old value here; Minecraft sets the rule to zero.
            try { value = Integer.parseInt(text); } catch (NumberFormatException ignored) { }
        }
        @Override protected void m_5614_(IntegerValue other, MinecraftServer server) { m_151489_(other.value, server); }
    }
}
