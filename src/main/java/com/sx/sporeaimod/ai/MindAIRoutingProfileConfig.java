/*
 * Keeps the routing profiles in the config folder, in spore_ai-ai-profiles.json:
 * {"providers": {"<id>": {"displayName", "baseUrl", "model", "apiKey"}},
 * "requests": {"<id>": {"displayName", "maxOutputTokens"}}}. get reads the file again
 * only when it has changed on disk since it was last read or written, and otherwise hands out the
 * same immutable catalog. A missing file is an empty catalog; an unreadable one is logged and read
 * as empty, and entries with an invalid id are skipped. save replaces the file in one move.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraftforge.fml.loading.FMLPaths;

public final class MindAIRoutingProfileConfig {
    public static final String FILE_NAME = "spore_ai-ai-profiles.json";
    private static final MindAIRoutingProfileCatalog EMPTY = new MindAIRoutingProfileCatalog(Map.of(), Map.of());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static MindAIRoutingProfileCatalog loaded = EMPTY;
    private static Path loadedFile;
    private static FileTime loadedTime;

    private record Stored(Map<String, MindAIProviderProfile> providers, Map<String, MindAIRequestProfile> requests) {}

    private MindAIRoutingProfileConfig() {}

    public static synchronized MindAIRoutingProfileCatalog get() {
        Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        FileTime time = modified(file);
        if (!file.equals(loadedFile) || !Objects.equals(time, loadedTime)) {
            loaded = time == null ? EMPTY : read(file);
            loadedFile = file;
            loadedTime = time;
        }
        return loaded;
    }

    public static synchronized void save(MindAIRoutingProfileCatalog catalog) throws IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        Files.writeString(temp, GSON.toJson(new Stored(catalog.providerProfiles(), catalog.requestProfiles())));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        loaded = catalog;
        loadedFile = file;
        loadedTime = modified(file);
    }

    private static MindAIRoutingProfileCatalog read(Path file) {
        try {
            Stored stored = GSON.fromJson(Files.readString(file), Stored.class);
            return stored == null ? EMPTY
                    : new MindAIRoutingProfileCatalog(valid(stored.providers()), valid(stored.requests()));
        } catch (IOException | JsonParseException unreadable) {
            LogUtils.getLogger().warn("AI routing profiles in {} are unreadable ({}); none are used.",
                    file, unreadable.getClass().getSimpleName());
            return EMPTY;
        }
    }

    private static <P> Map<String, P> valid(Map<String, P> stored) {
        Map<String, P> profiles = new LinkedHashMap<>();
        if (stored != null) stored.forEach((id, profile) -> {
            if (MindAIRoutingProfileCatalog.validId(id) && profile != null) profiles.put(id, profile);
        });
        return profiles;
    }

    private static FileTime modified(Path file) {
        try {
            return Files.exists(file) ? Files.getLastModifiedTime(file) : null;
        } catch (IOException unreadable) {
            return null;
        }
    }
}
