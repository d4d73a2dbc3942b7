/*
 * Stand-in for Minecraft (host program): a level's saved data, one file per name at
 * <world>/data/<name>.dat holding the data under "data". A name is read from its file the first
 * time it is asked for, or created when there is none; save writes the entries marked dirty.
 */
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> loaded = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) loaded.computeIfAbsent(name, key -> {
            Path file = folder.resolve(key + ".dat");
            if (!Files.exists(file)) return create.get();
            try {
                return load.apply(NbtIo.m_128937_(file.toFile()).m_128469_("data"));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        });
    }

    public void m_78151_() {
        try {
            for (Map.Entry<String, SavedData> entry : loaded.entrySet()) {
                if (!entry.getValue().dirty(false)) continue;
                CompoundTag root = new CompoundTag();
                root.m_128365_("data", entry.getValue().m_7176_(new CompoundTag()));
                Files.createDirectories(folder);
                NbtIo.writeCompressed(root, folder.resolve(entry.getKey() + ".dat").toFile());
                entry.getValue().dirty(true);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
