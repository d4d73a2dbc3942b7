/*
 * Keeps the world's preset settings in <directory>/settings.json with a version that every commit
 * raises by one. A missing file reads as version 0 holding the defaults; a file that can't be read
 * or holds settings out of range (Gson reports either as a RuntimeException) fails with
 * IOException. A commit writes a temporary file and moves it over settings.json, and only while
 * the file still holds the expected version.
 */
package com.sx.sporeaimod;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class GameplayPresetFileStore {
    private static final Gson GSON = new Gson();

    private final Path directory;
    private final GameplayPresetRules.Settings defaults;

    public GameplayPresetFileStore(Path directory, GameplayPresetRules.Settings defaults) {
        this.directory = directory;
        this.defaults = defaults;
    }

    public synchronized GameplayPresetTransaction.Versioned read() throws IOException {
        Path file = directory.resolve("settings.json");
        if (!Files.exists(file)) return new GameplayPresetTransaction.Versioned(0L, defaults);
        try {
            var stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    GameplayPresetTransaction.Versioned.class);
            if (stored == null || stored.settings() == null) throw new IOException("empty preset file " + file);
            return stored;
        } catch (RuntimeException error) {
            throw new IOException("unreadable preset file " + file, error);
        }
    }

    public synchronized void backup(GameplayPresetTransaction.Versioned original) throws IOException {
        write("settings.json.bak", original);
    }

    public synchronized boolean commit(GameplayPresetTransaction.Versioned expected,
                                       GameplayPresetRules.Settings target) throws IOException {
        if (read().version() != expected.version()) return false;
        write("settings.json", new GameplayPresetTransaction.Versioned(expected.version() + 1, target));
        return true;
    }

    private void write(String name, GameplayPresetTransaction.Versioned value) throws IOException {
        Files.createDirectories(directory);
        Path temporary = directory.resolve(name + ".tmp");
        Files.writeString(temporary, GSON.toJson(value), StandardCharsets.UTF_8);
        Files.move(temporary, directory.resolve(name), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
