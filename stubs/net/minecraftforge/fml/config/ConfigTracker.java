/*
 * Stand-in for Forge (host program): the registered configs by type. Loading one opens its TOML
 * file as Forge does, synchronous and autosaving, and hands it to the config's spec.
 */
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<ModConfig.Type, Set<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);

    public Map<ModConfig.Type, Set<ModConfig>> configSets() { return configSets; }

    public void trackConfig(ModConfig config) {
        configSets.computeIfAbsent(config.getType(), type -> new LinkedHashSet<>()).add(config);
    }

    /** Reads again every loaded config file whose values changed on disk. */
    public void reloadChanged() {
        configSets.values().forEach(configs -> configs.forEach(ModConfig::reloadIfChanged));
    }

    public void loadConfigs(ModConfig.Type type, Path directory) {
        for (ModConfig config : configSets.getOrDefault(type, Set.of())) {
            Path file = directory.resolve(config.getFileName());
            try {
                Files.createDirectories(directory);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(file).sync().autosave().preserveInsertionOrder().build();
            data.load();
            config.setConfigData(data);
            data.save();
        }
    }
}
