/* Stand-in for Forge (host program): one registered config file of a mod. */
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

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
}
