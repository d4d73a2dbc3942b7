/*
 * Stand-in for Forge (host program): one registered config file of a mod. When the values in the
 * file change on disk it is read again and the mod's bus hears Reloading, as Forge's file watcher
 * does.
 */
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import java.nio.file.Files;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String fileName;
    private CommentedConfig data;

    public ModConfig(Type type, IConfigSpec<?> spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec<?> getSpec() { return spec; }
    public String getFileName() { return fileName; }
    public CommentedConfig getConfigData() { return data; }

    void setConfigData(CommentedConfig data) {
        this.data = data;
        spec.acceptConfig(data);
    }

    /** A file the mod itself saved holds the values already held, so it is not read again. */
    void reloadIfChanged() {
        if (!(data instanceof FileConfig file) || !Files.exists(file.getNioPath())) return;
        CommentedFileConfig disk = CommentedFileConfig.of(file.getNioPath());
        try {
            disk.load();
        } catch (ParsingException unreadable) {
            return;
        }
        if (disk.valueMap().equals(data.valueMap())) return;
        file.load();
        spec.acceptConfig(data);
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(this));
    }
}
