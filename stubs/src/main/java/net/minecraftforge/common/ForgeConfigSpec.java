// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.util.ArrayList;
import java.util.List;

/** Config entries with defaults and comments, backed by a TOML file once the config is loaded. */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        values.forEach(v -> v.spec = this);
    }

    /** Binds the file: missing or invalid entries get their default and comment, then the file is saved. */
    public void setConfig(CommentedFileConfig config) {
        this.config = config;
        values.forEach(this::correct);
        // Saves on every bind, even when nothing was corrected. Forge saves the file only after
        // the loaded config failed its correctness check and was fixed.
        config.save();
    }

    private <T> void correct(ConfigValue<T> v) {
        Object raw = config.get(v.path);
        if (raw == null || !v.valid(raw)) config.set(v.path, v.store(v.defaultValue));
        if (v.comment != null) config.setComment(v.path, v.comment);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) { return add(new EnumValue<>(path, defaultValue)); }

        private <C extends ConfigValue<?>> C add(C value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(values); }
    }

    public abstract static class ConfigValue<T> implements java.util.function.Supplier<T> {
        final String path;
        final T defaultValue;
        String comment;
        ForgeConfigSpec spec;

        ConfigValue(String path, T defaultValue) { this.path = path; this.defaultValue = defaultValue; }

        abstract boolean valid(Object raw);

        abstract T load(Object raw);

        Object store(T value) { return value; }

        /**
         * Reads the backing config anew on every call. Forge caches the loaded value until the
         * config reloads or the value is set.
         */
        @Override public T get() {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            Object raw = spec.config.get(path);
            return raw != null && valid(raw) ? load(raw) : defaultValue;
        }

        public void set(T value) {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
            spec.config.set(path, store(value));
        }

        public void save() { if (spec != null && spec.config != null) spec.config.save(); }

    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, T defaultValue) { super(path, defaultValue); }

        @Override boolean valid(Object raw) { return load(raw) != null; }

        @Override T load(Object raw) {
            if (defaultValue.getDeclaringClass().isInstance(raw)) return defaultValue.getDeclaringClass().cast(raw);
            for (T c : defaultValue.getDeclaringClass().getEnumConstants()) if (c.name().equalsIgnoreCase(String.valueOf(raw))) return c;
            return null;
        }

        @Override Object store(T value) { return value.name(); }
    }
}
