// Stand-in for NeoForge's config spec: named values with defaults and ranges, kept as "key = value"
// lines in the config file that the mod registers it under.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public void load(Path file) {
        this.file = file;
        Map<String, String> read = new LinkedHashMap<>();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    int equals = line.indexOf('=');
                    if (!line.strip().startsWith("#") && equals > 0) {
                        // Reads plain key = value lines, split at the first '=' with all double
                        // quotes dropped, instead of parsing TOML as NeoForge does.
                        read.put(line.substring(0, equals).strip(), line.substring(equals + 1).strip().replace("\"", ""));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        values.forEach(value -> value.read(read.get(value.name)));
        save();
    }

    public void save() {
        if (file == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            if (value.comment != null) {
                out.append("# ").append(value.comment).append('\n');
            }
            Object current = value.get();
            out.append(value.name).append(" = ").append(current instanceof Enum<?> ? "\"" + current + "\"" : current).append("\n\n");
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static class ConfigValue<T> {
        private final String name;
        private final String comment;
        private final T defaultValue;
        private final Function<String, T> parser;
        private final Function<T, Boolean> valid;
        private T value;

        ConfigValue(String name, String comment, T defaultValue, Function<String, T> parser, Function<T, Boolean> valid) {
            this.name = name;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.valid = valid;
            this.value = defaultValue;
        }

        private void read(String text) {
            try {
                T parsed = text == null ? defaultValue : parser.apply(text);
                value = valid.apply(parsed) ? parsed : defaultValue;
            } catch (RuntimeException exception) {
                value = defaultValue;
            }
        }

        public T get() {
            // Returns the default before load, where NeoForge throws IllegalStateException for a
            // config not yet loaded.
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String name, String comment, boolean defaultValue) {
            // Any text other than true, ignoring case, reads as false rather than falling back to
            // the default as an invalid NeoForge value would.
            super(name, comment, defaultValue, Boolean::parseBoolean, value -> true);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(String name, String comment, int defaultValue, int min, int max) {
            super(name, comment, defaultValue, Integer::parseInt, value -> value >= min && value <= max);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String name, String comment, double defaultValue, double min, double max) {
            super(name, comment, defaultValue, Double::parseDouble, value -> value >= min && value <= max);
        }
    }

    public static final class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String name, String comment, E defaultValue) {
            super(name, comment, defaultValue, text -> Enum.valueOf(defaultValue.getDeclaringClass(), text), value -> true);
        }
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(name, comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(name, comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(name, comment, defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(name, comment, defaultValue));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }
}
