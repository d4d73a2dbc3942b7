/*
 * Stand-in for Forge (host program): the layout of a config file, its values with their defaults
 * and checks. A loaded file is corrected against the layout; values are read from and written to
 * the file's data.
 */
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import net.minecraftforge.fml.config.IConfigSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A get reads the file's data every time, where Forge caches the value until the config reloads.
 */
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final Map<List<String>, ValueSpec> specs;
    private final Config values = Config.inMemoryUniversal();
    private final Config specTree = Config.inMemoryUniversal();
    private CommentedConfig data;

    private ForgeConfigSpec(Map<List<String>, ValueSpec> specs) {
        this.specs = specs;
        specs.forEach(specTree::set);
    }

    /** The layout as a tree of sections whose leaves are the ConfigValues. */
    public UnmodifiableConfig getValues() { return values; }

    /** The same tree with ValueSpec leaves. */
    public UnmodifiableConfig getSpec() { return specTree; }

    @Override
    public void acceptConfig(CommentedConfig config) {
        specs.forEach((path, spec) -> {
            // A number outside its range falls back to the default here, where Forge clamps it to
            // the nearer bound.
            if (!spec.test(config.get(path))) config.set(path, stored(spec.defaultValue));
            if (spec.comment != null) config.setComment(path, spec.comment);
        });
        data = config;
    }

    public void save() {
        if (data instanceof FileConfig file) file.save();
    }

    private static Object stored(Object value) {
        return value instanceof Enum<?> constant ? constant.name() : value;
    }

    public static class Builder {
        private final Map<List<String>, ValueSpec> specs = new LinkedHashMap<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> prefix = new ArrayList<>();
        private String comment;
        private String translation;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        /**
         * A pending comment is not given to the section, as Forge does, but stays for the next
         * value defined.
         */
        public Builder push(String name) {
            prefix.add(name);
            return this;
        }

        public Builder pop() {
            prefix.remove(prefix.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, Object defaultValue, Predicate<Object> check,
                                                  Function<List<String>, V> value) {
            List<String> path = new ArrayList<>(prefix);
            path.add(name);
            specs.put(path, new ValueSpec(comment, translation, defaultValue, check));
            comment = null;
            translation = null;
            V created = value.apply(path);
            values.add(created);
            return created;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, defaultValue, v -> v instanceof Boolean, BooleanValue::new);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(name, defaultValue, v -> defaultValue.getClass().isInstance(v),
                    path -> new ConfigValue<T>(path, v -> (T) v));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, defaultValue, v -> v instanceof Integer i && i >= min && i <= max, IntValue::new);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            Class<E> type = defaultValue.getDeclaringClass();
            return add(name, defaultValue, v -> type.isInstance(v) || v instanceof String s
                    && java.util.Arrays.stream(type.getEnumConstants()).anyMatch(e -> e.name().equals(s)),
                    path -> new EnumValue<>(path, type));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(specs);
            values.forEach(value -> {
                value.spec = spec;
                spec.values.set(value.path, value);
            });
            return spec;
        }
    }

    public static class ValueSpec {
        private final String comment;
        private final String translationKey;
        private final Object defaultValue;
        private final Predicate<Object> check;

        ValueSpec(String comment, String translationKey, Object defaultValue, Predicate<Object> check) {
            this.comment = comment;
            this.translationKey = translationKey;
            this.defaultValue = defaultValue;
            this.check = check;
        }

        public String getComment() { return comment; }
        public String getTranslationKey() { return translationKey; }
        public boolean test(Object value) { return check.test(value); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Function<Object, T> read;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, Function<Object, T> read) {
            this.path = path;
            this.read = read;
        }

        @Override
        public T get() {
            if (spec.data == null) throw new IllegalStateException("Cannot get config value before config is loaded");
            return read.apply(spec.data.get(path));
        }

        public void set(T value) {
            spec.data.set(path, stored(value));
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path) { super(path, Boolean.class::cast); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path) { super(path, value -> ((Number) value).intValue()); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, Class<E> type) {
            super(path, value -> type.isInstance(value) ? type.cast(value) : Enum.valueOf(type, (String) value));
        }
    }
}
